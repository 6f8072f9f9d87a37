/*
 * Parses one placement object from a streaming JSON reader into a config holding its id, name, ad
 * list and two event strings. Each ad is built by TaboolaAdData.buildFrom on the same reader.
 * Unknown keys are logged and skipped, and any thrown error turns the whole result into null.
 */
package de.evlator.ads.taboola

import android.util.Log
import de.evlator.jsonx.JsonReader

class TaboolaAdConfig private constructor() {

	var placementId: String? = null
	var placementName: String? = null
	val placementsAds = mutableListOf<TaboolaAdData>()
	var placementEventAvailable: String? = null
	var placementEventVisible: String? = null


	companion object {

		private const val TAG = "TaboolaAdConfig"

		@JvmStatic
		fun buildFrom(reader: JsonReader): TaboolaAdConfig? {
			return try {
				// Returns null when the reader does not report an object start here.
				if (!reader.optBeginObject()) {
					return null
				}

				var placementId: String? = null
				var placementName: String? = null
				val placementsAds = mutableListOf<TaboolaAdData>()
				var placementEventAvailable: String? = null
				var placementEventVisible: String? = null

				var key: String

				while (reader.hasNext()) {
					key = reader.nextName()
					when (key) {
						"id" -> {
							placementId = reader.optString(null)
						}
						"name" -> {
							placementName = reader.optString(null)
						}
						"list" -> {
							if (!reader.optBeginArray()) {
								continue
							}
							// Ads for which TaboolaAdData.buildFrom returns null are left out of
							// the list.
							while (reader.hasNext()) {
								TaboolaAdData.buildFrom(reader)?.also { adData ->
									placementsAds.add(adData)
								}
							}
							reader.endArray()
						}
						"events" -> {
							if (!reader.optBeginObject()) {
								continue
							}
							while (reader.hasNext()) {
								key = reader.nextName()

								when (key) {
									"available" -> {
										placementEventAvailable = reader.optString(null)
									}
									"visible" -> {
										placementEventVisible = reader.optString(null)
									}
									else -> {
										TaboolaAdsProvider.log(
											Log.DEBUG,
											TAG,
											"unknown Element found in Placement.events, name = $key"
										)
										reader.skipValue()
									}
								}
							}
							reader.endObject()
						}
						else -> {
							TaboolaAdsProvider.log(
								Log.DEBUG,
								TAG,
								"unknown Element found in Placement, name = $key"
							)
							reader.skipValue()
						}
					}
				}

				reader.endObject()

				// The name is compared ignoring case, so "feed below article" also marks every ad
				// as a detail view.
				if ("Feed below article".equals(placementName, true)) {
					placementsAds.forEach { it.isDetailView = true }
				}

				// A placement without any ad, such as one with an empty or missing list, yields
				// null rather than an empty config.
				if (placementsAds.isEmpty()) {
					return null
				}

				TaboolaAdConfig().also {
					it.placementId = placementId
					it.placementName = placementName
					it.placementsAds.addAll(placementsAds)
					it.placementEventAvailable = placementEventAvailable
					it.placementEventVisible = placementEventVisible
				}

			} catch (e: Throwable) {
				// Errors of any kind are printed and mapped to null, including ones from nested ad
				// parsing.
				e.printStackTrace()
				null
			}
		}
	}

}
