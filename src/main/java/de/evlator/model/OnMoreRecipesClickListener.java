/*
 * Callback that receives recipe ids, a slider title and a slider id.
 */
package de.evlator.model;

public interface OnMoreRecipesClickListener {
	void onMoreRecipesClicked(int[] rdbIds, String sliderTitle, int sliderId);
}
