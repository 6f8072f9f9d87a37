/*
 * Represents a static page with an id, an optional title and URL, and a navigation resource id.
 * The page can be written to and read back from an Android Parcel, or built from a JSON object.
 * The parcel constructor must read fields in exactly the order writeToParcel writes them. Equality
 * and hashing cover all four fields, while toString leaves out navResId. fromReader accepts only
 * objects with a non-blank id and leaves navResId at its default.
 */
package de.evlator.data

import android.os.Parcel
import android.os.Parcelable
import de.evlator.jsonx.JsonReader

data class StaticPage(val id: String) : Parcelable {

    var title: String? = null
    var url: String? = null
    /**
     * Stays -1 unless set explicitly, since neither the JSON path nor the primary constructor
     * assigns it.
     */
    var navResId = -1

    /**
     * Reads id, title, url, navResId in writeToParcel's order; the id read is non-null because
     * writeToParcel always writes the non-null id first.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        title = parcel.readString()
        url = parcel.readString()
        navResId = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(url)
        dest.writeInt(navResId)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StaticPage) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (url != other.url) return false
        if (navResId != other.navResId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        // Null title or url contribute 0, so two pages differing only by a null field versus an
        // empty-hash string can collide but still compare unequal.
        result = 31 * result + navResId
        return result
    }

    override fun toString(): String =
            "StaticPage(id='$id', title=$title, url=$url)"

    companion object {

        private const val ARG_ID = "id"
        private const val ARG_TITLE = "title"
        /**
         * The URL comes from the JSON key "contentUrl", not "url".
         */
        private const val ARG_URL = "contentUrl"

        @JvmField
        val CREATOR = object : Parcelable.Creator<StaticPage> {
            override fun createFromParcel(parcel: Parcel): StaticPage = StaticPage(parcel)
            override fun newArray(size: Int): Array<StaticPage?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun fromReader(reader: JsonReader): StaticPage? {
            // When optBeginObject returns false, nothing else is read and no page is produced.
            if (!reader.optBeginObject()) return null

            @Suppress("LocalVariableName")
            var _id: String? = null
            var title: String? = null
            var url: String? = null

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    ARG_ID -> _id = reader.optString(null)
                    ARG_TITLE -> title = reader.optString(null)
                    ARG_URL -> url = reader.optString(null)
                    else -> reader.skipValue()
                }
            }

            // The object is closed before the id check, so the reader is positioned past it even
            // when null is returned.
            reader.endObject()

            // A missing id, a JSON null id or one such as "  " all yield null.
            if (_id.isNullOrBlank()) return null

            return StaticPage(_id).apply {
                this.title = title
                this.url = url
            }
        }
    }
}
