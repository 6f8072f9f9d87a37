package de.evlator.ads

import android.content.Context
import android.view.View

abstract class AbstractAdProvider {
    /**
     * Returns null when the provider has no view for the placement.
     */
    abstract fun requestAd(context: Context, placement: PlacementData, extraData: AdsExtraData?): View?
}
