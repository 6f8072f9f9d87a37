/*
 * Static helpers for reaching an activity's support FragmentManager from any Context and for
 * querying or popping its back stack by entry name.
 */
package de.evlator.rezepte;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentHelper {

	private FragmentHelper() {
        // Nothing to do
    }
	
	@Nullable
	public static FragmentManager getSupportFragmentManager(Context ctx) {
        Context cxt = ctx;
        // Unwraps ContextWrapper layers until a FragmentActivity appears; a non-wrapper that is
        // not one ends the search with null.
        while (!(cxt instanceof FragmentActivity)) {
            if (cxt instanceof ContextWrapper) {
                cxt = ((ContextWrapper) cxt).getBaseContext();
            } else {
                return null;
            }
        }
		FragmentActivity act = (FragmentActivity)cxt;
		return act.getSupportFragmentManager();
    }
	
	static boolean hasBackStackEntry(FragmentManager fragmentManager, final String name) {
		int count = fragmentManager.getBackStackEntryCount();
		// Scans from the top entry down and returns on the first name match.
		while (--count >= 0) {
			if (name.equals(fragmentManager.getBackStackEntryAt(count).getName())) {
				return true;
			}
		}
		return false;
	}

	static boolean isTopBackStackEntry(FragmentManager fragmentManager, final String name) {
		int count = fragmentManager.getBackStackEntryCount();
		return count > 0 && name.equals(fragmentManager.getBackStackEntryAt(count - 1).getName());
	}

	static boolean popBackStackEntry(FragmentManager fragmentManager, final String name, boolean inclusive) {
		if (hasBackStackEntry(fragmentManager, name)) {
			// A non-inclusive pop of the entry already on top would change nothing, so that case
			// returns false without popping.
			if (inclusive || !isTopBackStackEntry(fragmentManager, name)) {
				fragmentManager.popBackStack(name, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
				return true;
			}
		}
		return false;
	}

	static boolean popAllBackStackEntries(FragmentManager fragmentManager) {
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0) {
			// An inclusive pop to the bottom entry's id clears the whole stack; this version is
			// asynchronous, while the next method pops immediately.
			fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
		}
		return false;
	}

	static boolean popAllBackStackEntriesImmediate(FragmentManager fragmentManager) {
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0) {
			fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
		}
		return false;
	}
}
