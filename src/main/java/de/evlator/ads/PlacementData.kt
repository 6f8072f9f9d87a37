/*
 * Describes one ad placement; as a data class, only id and provider take part in equals, hashCode,
 * toString and copy.
 */
package de.evlator.ads

import de.evlator.ads.google.GamAdSettings
import de.evlator.ads.ima.ImaAdSettings
import de.evlator.ads.taboola.TaboolaPlacementData

data class PlacementData(
    val id: String?,
    val provider: Int,
) {

    /**
     * copy() leaves these body properties at their defaults of 0 or null.
     */
    var after: Int = 0
    var repeat: Int = 0
    var idx: Int = 0
    var countRec: Int = 0
    var start: Int = 0
    var end: Int = 0
    var placeholderMaxHeight: Int = 0
    var placeholderMinHeight: Int = 0
    var viewType: Int = 0
    var gamAdSettings: GamAdSettings? = null
    var taboolaAdSettings: TaboolaPlacementData? = null
    var imaAdSettings: ImaAdSettings? = null
    var extraData: AdsExtraData? = null
}
