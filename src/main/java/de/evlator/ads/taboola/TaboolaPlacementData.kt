/*
 * Holds the Taboola settings parseViewData builds for one placement, including publisher values
 * copied from the general configuration.
 */
package de.evlator.ads.taboola

data class TaboolaPlacementData(
    val pageUrl: String,
    val pageType: String,
    val placementName: String,
    val placementMode: String?,
    val placementType: Int,
    val isNative: Boolean,
    val thumbnailWidth: Int,
    val thumbnailHeight: Int,
    val publisherKey: String?,
    val apiEndPoint: String?,
    val adCount: Int,
    val taboolaAboutUrl: String?,
)
