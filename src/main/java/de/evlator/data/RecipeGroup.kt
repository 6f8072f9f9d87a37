package de.evlator.data

import android.view.View
import de.evlator.util.Helper

/**
 * A group of recipes.
 *
 * @param name The display name of the group or null if no name was set.
 * @param aRecipeIds The list of references recipe ids this group refers to.
 * @param isShowInMenuEnabled True for adding this group to the side menu list.
 */
class RecipeGroup(
	val name: String?,
	private val aRecipeIds: IntArray,
	val isShowInMenuEnabled: Boolean,
	val isMedia: Boolean = false,
	val viewId: Int = View.generateViewId()
) {

	/**
	 * Returns a copy, so callers cannot change the stored ids. An empty list returns the shared
	 * Helper.EMPTY_INT_ARRAY.
	 */
	val recipeIds: IntArray
		get() = if (aRecipeIds.isEmpty()) {
			Helper.EMPTY_INT_ARRAY!!
		} else {
			aRecipeIds.clone()
		}

	companion object {

		@JvmStatic
		val EMPTY = arrayOf<RecipeGroup>()
	}
}
