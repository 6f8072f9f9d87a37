/*
 * Holds the configuration for one Google Ad Manager ad slot: unit id, size, targeting keywords,
 * native flag, prebid and Amazon slot ids, and timing values. Because the constructor is private,
 * instances come only from the nested Builder. Its setters write into one instance, and build()
 * checks that the unit id and size are present before returning it. Equality and hashing cover the
 * same nine fields.
 */
package de.evlator.ads.google

import com.google.android.gms.ads.AdSize
import java.util.Objects

class GamAdSettings private constructor() {

    /**
     * lateinit, so reading it before a Builder sets it throws; build() refuses to return an
     * instance in that state.
     */
    lateinit var adUnitId: String
    lateinit var adSize: AdSize
    var keywords: Map<String, String>? = null
    var isNative = false
    var prebidId: String? = null
    var interval = 0
    var autoCloseSec: Long = 0
    var userInteraction = 0
    var amazonSlotUUID: String? = null


    /**
     * Compares all nine fields with structural ==, so two settings whose nullable fields are all
     * null still match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is GamAdSettings) {
            return false
        }
        val settings = other
        return isNative == settings.isNative && adUnitId == settings.adUnitId && adSize == settings.adSize && keywords == settings.keywords && prebidId == settings.prebidId && interval == settings.interval && autoCloseSec == settings.autoCloseSec && userInteraction == settings.userInteraction && amazonSlotUUID == settings.amazonSlotUUID
    }

    /**
     * Hashes exactly the fields equals compares, so equal settings always produce equal hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            adUnitId,
            adSize,
            keywords,
            isNative,
            prebidId,
            interval,
            autoCloseSec,
            userInteraction,
            amazonSlotUUID
        )
    }

    override fun toString(): String {
        return "$TAG:\n" +
                "adUnitId = $adUnitId\n" +
                "adSite = $adSize\n" +
                "keywords = $keywords\n" +
                "isNative = $isNative\n" +
                "prebidId = $prebidId\n" +
                "interval = $interval\n" +
                "autoCloseSec = $autoCloseSec\n" +
                "userInteraction = $userInteraction\n" +
                "amazonSlotUUID = $amazonSlotUUID"
    }

    companion object {
        private const val TAG = "GamAdSettings"

        class Builder {
            /**
             * Every setter writes into this single object, and build() returns it directly.
             * Setters called after build() therefore change settings already handed out, and
             * repeated build() calls return the same instance.
             */
            private val adSettings = GamAdSettings()

            fun setAdUnitId(id: String): Builder {
                adSettings.adUnitId = id
                return this
            }

            fun setAdSize(size: AdSize): Builder {
                adSettings.adSize = size
                return this
            }

            fun setKeywords(map: Map<String, String>?): Builder {
                adSettings.keywords = map
                return this
            }

            fun setIsNativeAd(isNativeAd: Boolean): Builder {
                adSettings.isNative = isNativeAd
                return this
            }

            fun setPrebidId(prebidId: String?): Builder {
                adSettings.prebidId = prebidId
                return this
            }

            fun setInterval(interval: Int): Builder {
                adSettings.interval = interval
                return this
            }

            fun setAutoCloseSec(autoCloseSec: Long): Builder {
                adSettings.autoCloseSec = autoCloseSec
                return this
            }

            fun setUserInteraction(userInteraction: Int): Builder {
                adSettings.userInteraction = userInteraction
                return this
            }

            fun setAmazonSlotUUID(uuid: String?): Builder {
                adSettings.amazonSlotUUID = uuid
                return this
            }

            /**
             * Throws "Missing parameters" when the unit id is unset or empty, or the size is
             * unset. For example, a Builder given only setAdSize throws here. The isInitialized
             * checks run first so that isEmpty never reads an uninitialized property.
             */
            @Throws(IllegalStateException::class)
            fun build(): GamAdSettings {
                if (!adSettings::adUnitId.isInitialized || adSettings.adUnitId.isEmpty() || !adSettings::adSize.isInitialized) {
                    throw IllegalStateException("Missing parameters")
                }
                return adSettings
            }
        }
    }
}
