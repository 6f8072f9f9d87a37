package de.evlator.ui;

import android.os.Parcelable;

/**
 * Something that is not a view (e.g. an adapter) but keeps state across a recreation: its owner
 * saves and restores it with its own state.
 */
public interface Restoreable {

	/**
	 * @return the state to restore later, or null if there is none
	 */
	Parcelable onSaveInstanceState();

	void onRestoreInstanceState(Parcelable state);
}
