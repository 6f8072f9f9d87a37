package de.evlator.ads.google

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import de.evlator.ads.AbstractBannerContainer
import de.evlator.ads.AdsExtraData
import de.evlator.ads.PlacementData

/**
 * Base of the Google Ad Manager containers. GoogleAdsProvider hands each new container to the SDK's
 * initialization; once that is complete the container requests its ad for the placement it was
 * created with.
 */
abstract class GamAdContainer(context: Context, private val initialPlacement: PlacementData) :
    AbstractBannerContainer(context), OnInitializationCompleteListener {

    override fun onInitializationComplete(status: InitializationStatus) {
        requestAd(initialPlacement)
    }

    /**
     * The placement's keyword map (environment, lokverz, pos, loktitel) and, if given, the
     * request's extra keywords, genre and category go to Ad Manager as custom targeting.
     */
    protected fun addCustomTargeting(builder: AdManagerAdRequest.Builder, settings: GamAdSettings, extra: AdsExtraData?) {
        settings.keywords?.forEach { (key, value) -> builder.addCustomTargeting(key, value) }

        extra?.settings?.let { extraSettings ->
            extraSettings.keywordsGAM?.filterNotNull()?.takeIf { it.isNotEmpty() }?.let { builder.addCustomTargeting("keywords", it) }
            extraSettings.genre?.takeIf { it.isNotBlank() }?.let { builder.addCustomTargeting("genre", it) }
            extraSettings.category?.takeIf { it.isNotBlank() }?.let { builder.addCustomTargeting("category", it) }
        }
    }
}
