/*
 * Contract for a view that shows one Taboola ad and releases it on destroyAd.
 */
package de.evlator.ads.taboola

interface ITaboolaAdView {
	fun setAdData(adData: TaboolaAdData)
	fun destroyAd()
}
