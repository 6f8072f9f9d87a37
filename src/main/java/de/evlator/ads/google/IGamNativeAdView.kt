/*
 * Lets a native ad view receive the GamNativeAdData it displays.
 */
package de.evlator.ads.google

interface IGamNativeAdView {

    fun setNativeAdData(data: GamNativeAdData)
}
