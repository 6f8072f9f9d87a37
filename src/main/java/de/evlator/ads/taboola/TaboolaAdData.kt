/*
 * Parses one ad object from a streaming JSON reader into a TaboolaAdData, including a nested list
 * of thumbnails. Raw fields are private and are only set inside buildFrom. Title, body, click URL
 * and thumbnail URL are derived from name, branding, url and the first thumbnail. Unknown keys are
 * logged and skipped, and any thrown error yields null.
 */
package de.evlator.ads.taboola

import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException

class TaboolaAdData private constructor() {

	private var type: String? = null
	private var name: String? = null
	private var id: String? = null
	private var created: String? = null
	private var branding: String? = null
	private var duration: Int = 0
	private var views: Int = 0
	private var origin: String? = null
	private var url: String? = null
	val onClickUrl: String?
		get() = url
	/**
	 * The only raw value that can be set from outside; buildFrom never fills it.
	 */
	var taboolaAboutUrl: String? = null
	val onTaboolaClickUrl: String?
		get() = taboolaAboutUrl
	val onDisclosureClickUrl: String?
		get() = null
	private val thumbnailList = mutableListOf<Thumbnail>()
	/**
	 * True when origin equals SPONSORED in any case; a null origin gives false.
	 */
	val isSponsored: Boolean get() = "SPONSORED".equals(origin, true)
	var isDetailView: Boolean = false
	/**
	 * Uses the first thumbnail in document order; with two entries, only the first one's URL is
	 * returned.
	 */
	val thumbnailUrl: String? get() = if (thumbnailList.isNotEmpty()) thumbnailList[0].url else null
	val title: String? get() = name
	val body: String? get() = branding

	data class Thumbnail(val url: String, val width: Int, val height: Int) {
		companion object {
			@JvmStatic
			@Throws(JsonException::class, IOException::class)
			fun buildFrom(reader: JsonReader): Thumbnail? {
				// Unlike the outer buildFrom, this one has no catch, so reader errors reach
				// TaboolaAdData.buildFrom, whose catch turns them into a null ad.
				if (!reader.optBeginObject()) {
					return null
				}

				var url: String? = null
				var width = 0
				var height = 0

				var key: String
				while (reader.hasNext()) {
					key = reader.nextName()
					when (key) {
						"url" -> {
							url = reader.optString(null)
						}
						"width" -> {
							width = reader.optInt(0)
						}
						"height" -> {
							height = reader.optInt(0)
						}
						else -> {
							reader.skipValue()
						}
					}
				}
				reader.endObject()
				// A thumbnail without a usable URL is discarded only after its object has been
				// fully read, so the reader is left past it.
				if (url.isNullOrBlank()) {
					return null
				}
				return Thumbnail(url, width, height)
			}
		}
	}


	companion object {

		private const val TAG = "TaboolaAdData"

		@JvmStatic
		fun buildFrom(reader: JsonReader): TaboolaAdData? {
			return try {
				if (!reader.optBeginObject()) {
					return null
				}

				var type: String? = null
				var name: String? = null
				var id: String? = null
				var created: String? = null
				var branding: String? = null
				var duration = 0
				var views = 0
				var origin: String? = null
				var url: String? = null
				val thumbnailList = mutableListOf<Thumbnail>()
				var key: String

				while (reader.hasNext()) {
					key = reader.nextName()
					when (key) {
						"type" -> {
							type = reader.optString(null)
						}
						"name" -> {
							name = reader.optString(null)
						}
						"id" -> {
							id = reader.optString(null)
						}
						"created" -> {
							created = reader.optString(null)
						}
						"branding" -> {
							branding = reader.optString(null)
						}
						"duration" -> {
							duration = reader.optInt(0)
						}
						"views" -> {
							views = reader.optInt(0)
						}
						"origin" -> {
							origin = reader.optString(null)
						}
						"url" -> {
							url = reader.optString(null)
						}
						"thumbnail" -> {
							// If the value is not an array, no thumbnails are read for this ad.
							if (!reader.optBeginArray()) {
								continue
							}
							while (reader.hasNext()) {
								Thumbnail.buildFrom(reader)?.also { thumbnail ->
									thumbnailList.add(thumbnail)
								}
							}
							reader.endArray()
						}
						else -> {

							TaboolaAdsProvider.log(
								Log.DEBUG,
								TAG,
								"unknown Element found in AdData, name = $key"
							)
							reader.skipValue()

						}
					}
				}

				reader.endObject()

				// only the part before the first '|' is shown as branding
				val brandingWithoutPipe = if (branding != null && branding.contains('|')) {
					// For example, "Brand | extra" becomes "Brand"; branding without a pipe is
					// kept as is, including any surrounding spaces.
					branding.split('|')[0].trim()
				} else {
					branding
				}

				// Fields are copied into a fresh instance only after the whole object has been
				// read, so a failure midway returns null instead of a half-filled ad.
				TaboolaAdData().also {
					it.type = type
					it.name = name
					it.id = id
					it.created = created
					it.branding = brandingWithoutPipe
					it.duration = duration
					it.views = views
					it.origin = origin
					it.url = url
					it.thumbnailList.addAll(thumbnailList)
				}

			} catch (e: Throwable) {
				e.printStackTrace()
				null
			}
		}
	}

}
