package de.evlator.data

/**
 * A recipe category. This class stores all needed infos about a category
 * item.
 */
@Deprecated("Not in use, icon resId not needed atm")
class RecipeCategory private constructor(
	val id: Int, val name: String? = null, private val iconPath: String? = null, val iconResId: Int = 0,
	val color: Int = 0
) {

	companion object {

		@JvmStatic
		val EMPTY = arrayOf<RecipeCategory>()

		class Builder {

			// data
			private var id = 0
			private var name: String? = null
			private var iconUrl: String? = null
			private var iconRes = 0
			private var color = 0

			// Resets every field to its default so one builder can be reused.
			fun clear() {
				id = 0
				name = null
				color = 0
				iconUrl = null
				iconRes = 0
			}

			fun id(id: Int): Builder {
				this.id = id
				return this
			}

			fun name(name: String?): Builder {
				this.name = name
				return this
			}

			fun iconUrl(iconUrl: String?): Builder {
				this.iconUrl = iconUrl
				return this
			}

			fun iconRes(iconRes: Int): Builder {
				this.iconRes = iconRes
				return this
			}

			fun color(color: Int): Builder {
				this.color = color
				return this
			}

			// An id of 0 or less, including the unset default, gives null.
			fun build(): RecipeCategory? {
				// validate data
				if (id <= 0) {
					return null
				}

				// return Category instance
				return RecipeCategory(
					id, name, iconUrl, iconRes,
					color
				)
			}
		}
	}

	/**
	 * The path is appended directly to the image server URL. For example, base "B" and path
	 * "x.png" give "Bx.png". A null or blank path gives null.
	 */
	val iconUrl: String?
		/**
		 * Returns the Url of the Category icon or null if nope is available.
		 *
		 * @return The icon image url or null.
		 * @see SessionData.getImageServerUrl
		 */
		get() = if (iconPath.isNullOrBlank()) {
			null
		} else {
			SessionData.getImageServerUrl() + iconPath
		}
}
