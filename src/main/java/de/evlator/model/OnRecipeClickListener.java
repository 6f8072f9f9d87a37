/*
 * Callback that receives the recipe id, adapter position, all ids, title, image view and a flag.
 */
package de.evlator.model;

import android.widget.ImageView;

public interface OnRecipeClickListener {
	void onRecipeClicked(int rdbId, int position, int[] rdbIds, String sliderTitle, ImageView imageView,
			boolean isTwoPane);
}
