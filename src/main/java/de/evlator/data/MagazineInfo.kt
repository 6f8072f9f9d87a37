package de.evlator.data

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException

/**
 * Wraps data for a magazine info item.
 */
data class MagazineInfo(val magazineId: String) {

	var imageUrl: String? = null
	var imageLink: String? = null

	/**
	 * Overrides the data class equality, which would compare only magazineId. Here imageUrl and
	 * imageLink count too.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is MagazineInfo) {
			return false
		}
		if (magazineId != other.magazineId) {
			return false
		}
		if (imageUrl != other.imageUrl) {
			return false
		}
		if (imageLink != other.imageLink) {
			return false
		}
		return true
	}

	override fun hashCode(): Int {
		var result = magazineId.hashCode()
		result = 31 * result + (imageUrl?.hashCode() ?: 0)
		result = 31 * result + (imageLink?.hashCode() ?: 0)
		return result
	}

	companion object {

		private const val TAG = "MagazineInfo"

		private const val ARG_MAGAZINE_ID = "magazineId"
		/**
		 * The JSON keys differ from the property names: "imgURL" and "imgLink".
		 */
		private const val ARG_IMAGE_URL = "imgURL"
		private const val ARG_IMAGE_LINK = "imgLink"

		/**
		 * Builds an instance of [MagazineInfo] by parsing the given
		 * [JSON reader][JsonReader].
		 *
		 * @param reader The JSON reader, must not be `null`.
		 * @return The [MagazineInfo] instance or `null` if reading failed or
		 * none instance was created.
		 */
		@JvmStatic
		@Throws(JsonException::class, IOException::class)
		fun fromReader(reader: JsonReader): MagazineInfo? {
			if (!reader.optBeginObject()) {
				return null
			}
			var magazineId: String? = null
			var imageUrl: String? = null
			var imageLink: String? = null
			while (reader.hasNext()) {
				when (reader.nextName()) {
					ARG_IMAGE_URL -> imageUrl = reader.optString(null)
					ARG_MAGAZINE_ID -> magazineId = reader.optString(null)
					ARG_IMAGE_LINK -> imageLink = reader.optString(null)
					else -> reader.skipValue()
				}
			}
			// Closes the object before validating, so a rejected item still leaves the reader
			// after it.
			reader.endObject()
			// A missing or blank magazineId yields null instead of an instance.
			if (magazineId.isNullOrBlank()) {
				return null
			}
			return MagazineInfo(magazineId).apply {
				this.imageUrl = imageUrl
				this.imageLink = imageLink
			}
		}
	}
}
