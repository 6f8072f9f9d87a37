/*
 * Holds an external content item, keyed by a required id with three optional text fields. It moves
 * the item between JSON, Parcel and value comparison. fromReader builds it from a JSON object.
 * writeToParcel and the Parcel constructor copy the four strings in one fixed order. equals and
 * hashCode take all four fields into account.
 */
package de.evlator.data

import android.os.Parcel
import android.os.Parcelable
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException

/**
 * Wraps data for an external content item.
 */
data class ExternalContent(val contentId: String) : Parcelable {

	/**
	 * These three fields are declared outside the primary constructor, so the data-class-generated
	 * equals, hashCode and toString would ignore them; the explicit overrides below include them.
	 */
	var title: String? = null
	var menuTitle: String? = null
	var contentUrl: String? = null

	/**
	 * Reads the four strings in the same order writeToParcel writes them; a null content id fails
	 * here with a NullPointerException through !!.
	 */
	constructor(parcel: Parcel) : this(parcel.readString()!!) {
		title = parcel.readString()
		menuTitle = parcel.readString()
		contentUrl = parcel.readString()
	}

	/**
	 * The field order here must match the Parcel constructor; reordering either side shifts every
	 * value into the wrong property.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(contentId)
		dest.writeString(title)
		dest.writeString(menuTitle)
		dest.writeString(contentUrl)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is ExternalContent) {
			return false
		}
		if (contentId != other.contentId) {
			return false
		}
		if (title != other.title) {
			return false
		}
		if (menuTitle != other.menuTitle) {
			return false
		}
		if (contentUrl != other.contentUrl) {
			return false
		}
		return true
	}

	override fun hashCode(): Int {
		// Null fields add 0 at each step, so with only contentId set the result is
		// contentId.hashCode() * 29791, which is 31 cubed.
		var result = contentId.hashCode()
		result = 31 * result + (title?.hashCode() ?: 0)
		result = 31 * result + (menuTitle?.hashCode() ?: 0)
		result = 31 * result + (contentUrl?.hashCode() ?: 0)
		return result
	}

	override fun toString(): String {
		return "ExternalContent(contentId='$contentId', title=$title, menuTitle=$menuTitle, contentUrl=$contentUrl)"
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {

		private const val ARG_CONTENT_ID = "contentId"
		private const val ARG_TITLE = "title"
		private const val ARG_MENU_TITLE = "menuTitle"
		private const val ARG_CONTENT_URL = "contentUrl"

		@JvmField
		val CREATOR: Parcelable.Creator<ExternalContent> =
			object: Parcelable.Creator<ExternalContent> {

				override fun createFromParcel(parcel: Parcel): ExternalContent {
					return ExternalContent(parcel)
				}

				override fun newArray(size: Int): Array<ExternalContent?> {
					return arrayOfNulls(size)
				}
			}

		/**
		 * Builds an instance of [ExternalContent] by parsing the given
		 * [JSON reader][JsonReader].
		 *
		 * @param reader The JSON reader, must not be `null`.
		 * @return The [ExternalContent] instance or `null` if reading failed or
		 * none instance was created.
		 */
		@JvmStatic
		@Throws(JsonException::class, IOException::class)
		fun fromReader(reader: JsonReader): ExternalContent? {
			// Returns null without reading any fields when optBeginObject reports no object start.
			if (!reader.optBeginObject()) {
				return null
			}
			var menuTitle: String? = null
			var contentId: String? = null
			var title: String? = null
			var contentUrl: String? = null
			// Keys may come in any order, an unknown key's value is skipped, and a repeated key
			// keeps the last value read.
			while (reader.hasNext()) {
				when (reader.nextName()) {
					ARG_MENU_TITLE -> menuTitle = reader.optString(null)
					ARG_CONTENT_ID -> contentId = reader.optString(null)
					ARG_TITLE -> title = reader.optString(null)
					ARG_CONTENT_URL -> contentUrl = reader.optString(null)
					else -> reader.skipValue()
				}
			}
			reader.endObject()
			// An item without a usable id is dropped: a missing, null, empty or whitespace-only
			// contentId such as "  " yields null even when the other fields were read.
			if (contentId.isNullOrBlank()) {
				return null
			}
			return ExternalContent(contentId).apply {
				this.title = title
				this.menuTitle = menuTitle
				this.contentUrl = contentUrl
			}
		}
	}
}
