package de.evlator.ads

import android.content.Context
import android.view.View

abstract class AbstractAdProvider {
    /**
     * The return type is non-null, so implementations must always return a view.
     */
    abstract fun requestAd(context: Context, placement: PlacementData, extraData: AdsExtraData): View
}
