/*
 * Callback that receives the Category that was clicked.
 */
package de.evlator.model;

import de.evlator.data.Category;

public interface OnCategoryClickListener {
	void onCategoryClicked(Category category);
}
