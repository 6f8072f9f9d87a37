package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Focus and soft keyboard helpers. Every method accepts null and then does nothing.
 */
public final class SoftInputUtil {
	private SoftInputUtil() {
	}

	/**
	 * Takes the focus from the view, or from the focused view inside it.
	 */
	public static void clearFocus(final View view) {
		if (view == null) return;

		final View focused = view.findFocus();
		if (focused != null) {
			focused.clearFocus();
		} else {
			view.clearFocus();
		}
	}

	/**
	 * Hides the soft keyboard of the view's window.
	 */
	public static void hideSoftKeyboard(final View view) {
		if (view == null) return;

		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Hides the soft keyboard of the view inside the given one that the keyboard is serving, e.g.
	 * an input field in a dialog's layout; of the view's own window if there is none.
	 */
	public static void hideSoftKeyboardRecursive(final View view) {
		if (view == null) return;

		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;

		final View active = findActive(imm, view);
		imm.hideSoftInputFromWindow((active != null ? active : view).getWindowToken(), 0);
	}

	private static View findActive(final InputMethodManager imm, final View view) {
		if (imm.isActive(view)) return view;

		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0, count = group.getChildCount(); i < count; i++) {
				final View active = findActive(imm, group.getChildAt(i));
				if (active != null) return active;
			}
		}
		return null;
	}
}
