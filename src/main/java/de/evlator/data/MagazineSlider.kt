/*
 * Holds a named slider with a list of magazine ids. It moves the slider through a Parcel as the
 * name, then a count, then that many id strings.
 */
package de.evlator.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Wraps data for a magazine slider item.
 */
data class MagazineSlider(val name: String) : Parcelable {

	val magazineIds: MutableList<String> = ArrayList()

	constructor(parcel: Parcel) : this(parcel.readString()!!) {
		// The loop runs exactly as many times as the count read first, for example 3 gives i = 2,
		// 1, 0. Ids are appended in parcel order, so the written order is kept.
		for (i in parcel.readInt() - 1 downTo 0) {
			magazineIds.add(parcel.readString()!!)
		}
		// A count of 0 or less leaves the list empty and throws, so a slider written with no ids
		// cannot be read back.
		if (magazineIds.isEmpty()) {
			throw IllegalStateException("magazineSlider with no magazines in parcel found")
		}
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(name)
		dest.writeInt(magazineIds.size)
		for (magazineId in magazineIds) {
			dest.writeString(magazineId)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {

		private const val TAG = "MagazineSlider"

		@JvmField
		val CREATOR: Parcelable.Creator<MagazineSlider> =
			object: Parcelable.Creator<MagazineSlider> {

				override fun createFromParcel(parcel: Parcel): MagazineSlider {
					return MagazineSlider(parcel)
				}

				override fun newArray(size: Int): Array<MagazineSlider?> {
					return arrayOfNulls(size)
				}
			}
	}
}
