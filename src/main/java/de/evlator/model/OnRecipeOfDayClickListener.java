/*
 * Callback that receives a recipe id, position, image view and two-pane flag.
 */
package de.evlator.model;

import android.widget.ImageView;

public interface OnRecipeOfDayClickListener {
	void onRecipeOfDayClicked(int rdbId, int position, ImageView imageView, boolean isTwoPane);
}
