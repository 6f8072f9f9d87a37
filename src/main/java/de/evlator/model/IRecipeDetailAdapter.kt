/*
 * Declares what a recipe detail adapter must support: a current recipe id, reactions to favorite,
 * rating and subscription changes, and ad management.
 */
package de.evlator.model

import androidx.recyclerview.widget.RecyclerView

interface IRecipeDetailAdapter
{
	fun getRecipeId(): Int

	fun setRecipe(recipeId: Int)

	fun onDestroyAd()

	fun clearAdsFromPager()
	fun loadAdForRecyclerView(root: RecyclerView)

	fun onFavoriteClicked()

	fun onRecipeRatingChanged(recipeId: Int)

	fun onSubscriptionChanged()

	fun onRefreshAd()
}
