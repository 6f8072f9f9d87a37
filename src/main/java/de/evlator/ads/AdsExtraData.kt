/*
 * Wraps a mutable Settings object whose equality and hash cover view type, genre, category,
 * position and the keyword list. Strings match through TextUtils.equals, so two nulls count as
 * equal, and keywords are compared in order, element by element.
 */
package de.evlator.ads

import android.text.TextUtils

class AdsExtraData(val settings: Companion.Settings) {

    companion object {
        private const val TAG = "AdsExtraData"

        /**
         * Order matters: [a, b] and [b, a] differ, and a null element matches only another null.
         */
        private fun <T> isEqual(a: List<T?>?, b: List<T?>?): Boolean {
            when {
                a === b -> // If both are the same instance, or both are null
                    return true

                a == null || b == null -> // If one is null but not both, they are not equal
                    return false

                a.size != b.size -> // If the lists have different lengths, they are not equal
                    return false

                else -> {


                    // The size check above guarantees that zip drops no trailing elements.
                    for (e in a.zip(b)) {
                        if (e.first != e.second) {
                            return false
                        }
                    }


                    return true
                }
            }
        }

        class Settings {

            var viewType = 0
            var genre: String? = null
            var category: String? = null
            var position = 0
            var keywordsGAM: List<String?>? = null

            override fun equals(other: Any?): Boolean {
                if (this === other) return true

                if (other == null || javaClass != other.javaClass) return false

                other as Settings

                if (!isEqual(keywordsGAM, other.keywordsGAM)) {
                    return false
                }
                return viewType == other.viewType &&
                        TextUtils.equals(genre, other.genre) &&
                        TextUtils.equals(category, other.category) &&
                        position == other.position
            }

            override fun hashCode(): Int {
                // Lists hash by their elements, so settings that are equal under equals also share
                // a hash; hashing an array of all five fields keeps that pairing.
                return arrayOf<Any?>(viewType, position, genre, category, keywordsGAM).contentHashCode()
            }
        }
    }
}
