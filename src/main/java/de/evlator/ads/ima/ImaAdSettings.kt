/*
 * Turns a JSON object's ima_ad_tag_url and ima_ad_frequency fields into a settings value compared
 * by both fields. buildImaAdSettings checks the URL before it calls the Builder, so build never
 * throws on that path.
 */
package de.evlator.ads.ima

import org.json.JSONObject

class ImaAdSettings private constructor() {
	lateinit var adTagUrl: String
	var repeat: Int = 0

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ImaAdSettings) return false

		if (adTagUrl != other.adTagUrl) return false
		if (repeat != other.repeat) return false

		return true
	}

	override fun hashCode(): Int {
		var result = adTagUrl.hashCode()
		result = 31 * result + repeat
		return result
	}

	override fun toString(): String {
		return "ImaAdSettings:\n" +
				"adTagUrl = $adTagUrl\n" +
				"repeat = $repeat"
	}

	companion object {

		private const val TAG = "ImaAdSettings"

		fun buildImaAdSettings(jsonObject: JSONObject): ImaAdSettings? {
			val tagUrl = jsonObject.optString("ima_ad_tag_url")
			// A missing frequency yields 0.
			val repeat = jsonObject.optInt("ima_ad_frequency", 0)


			return if (!tagUrl.isNullOrBlank()) {
				Builder()
					.setAdTagUrl(tagUrl)
					.setRepeat(repeat)
					.build()
			} else {
				null
			}
		}

		class Builder {

			/**
			 * Each Builder fills and returns one shared instance, so using a Builder again after
			 * build changes the result already returned.
			 */
			private val adSettings: ImaAdSettings = ImaAdSettings()

			fun setAdTagUrl(adTagUrl: String) =
				this.apply { adSettings.adTagUrl = adTagUrl }

			fun setRepeat(repeat: Int) =
				this.apply { adSettings.repeat = repeat }

			fun build(): ImaAdSettings {
				// Rejects a blank URL; because the constructor is private, the Builder is the only
				// way to create an instance.
				if (adSettings.adTagUrl.isNullOrBlank()) {
					throw IllegalStateException("Missing parameter")
				}

				return adSettings
			}
		}
	}
}
