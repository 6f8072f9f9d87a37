package de.evlator.model

/**
 * Listener interface for state changes in recipe media page view or pager.
 */
interface IOnMediaPageStateChangedListener
{
	/**
	 * Fired when a recipe playlist has finished.
	 * @param recipeId Id of the recipe whose playlist has finished.
	 */
	fun onPlayMediaFinished(recipeId: Int)
}
