/*
 * Callback that receives the MagazineSlider whose more-magazines action was clicked.
 */
package de.evlator.model;

import de.evlator.data.MagazineSlider;

public interface IOnMoreMagazinesClickListener {
	void onMoreMagazinesClicked(MagazineSlider slider);
}
