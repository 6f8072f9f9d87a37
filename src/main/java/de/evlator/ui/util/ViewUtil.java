/*
 * Recursive searches through a view tree, all depth-first and pre-order, starting with the given
 * view itself. One search returns the first view of a class. The others collect every view of a
 * class, every view with a given tag key set, or every view with a given id into a new LinkedList
 * in visit order.
 */
package de.evlator.ui.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ViewUtil {
	private ViewUtil() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(final View parentView, final Class<T> destClass) {
		// The root is tested before its children, so a match on the given view wins over any
		// descendant.
		if (destClass.isInstance(parentView)) {
			return (T) parentView;
		}
		
		if (parentView instanceof ViewGroup) {
			final ViewGroup viewGroup = ((ViewGroup) parentView);
			final int childCount = viewGroup.getChildCount();
			// Children are searched in index order and the first non-null hit ends the loop; null
			// means no match anywhere below.
			for (int position = 0; position < childCount; position++) { 
				final T found = findViewByClass(viewGroup.getChildAt(position), destClass);
				if (null != found) {
					return found;
				}
			}
		}
		
		return null;
	}

	public static <T> Collection<T> findViewsByClass(final View parentView, final Class<T> destClass) {
		final List<T> destViews = new LinkedList<T>();
		findViewsByClass(parentView, destClass, destViews);

		return destViews;
	}

	@SuppressWarnings("unchecked")
	private static <T> void findViewsByClass(final View parentView, final Class<T> destClass, final Collection<T> destViews) {
		// A matching view is added without visiting its children, so matches nested inside another
		// match are not collected; the tag and id searches below keep descending.
		if (destClass.isInstance(parentView)) {
			destViews.add((T) parentView);
		} else if (parentView instanceof ViewGroup) {
			final ViewGroup viewGroup = ((ViewGroup) parentView);
			final int childCount = viewGroup.getChildCount();
			for (int position = 0; position < childCount; position++) { 
				findViewsByClass(viewGroup.getChildAt(position), destClass, destViews);
			}
		}
	}

	public static Collection<View> findViewsWithTagKey(final View parentView, final int key) {
		final List<View> views = new LinkedList<View>();
		findViewsWithTagKey(parentView, key, views);

		return views;
	}

	private static void findViewsWithTagKey(final View parentView, final int key, final Collection<View> destViews) {
		// Any non-null tag under the key counts, whatever its value.
		if (null != parentView.getTag(key)) {
			destViews.add(parentView);
		}
		
		if (parentView instanceof ViewGroup) {
			final ViewGroup viewGroup = ((ViewGroup) parentView);
			final int childCount = viewGroup.getChildCount();
			for (int position = 0; position < childCount; position++) { 
				findViewsWithTagKey(viewGroup.getChildAt(position), key, destViews);
			}
		}
	}

	public static Collection<View> findViewsById(final View parentView, final int id) {
		final List<View> views = new LinkedList<View>();
		findViewsById(parentView, id, views);

		return views;
	}

	private static void findViewsById(final View parentView, final int id, final Collection<View> views) {
		// Passing View.NO_ID collects every view that has no id.
		if (id == parentView.getId()) {
			views.add(parentView);
		}
		
		if (parentView instanceof ViewGroup) {
			final ViewGroup viewGroup = ((ViewGroup) parentView);
			final int childCount = viewGroup.getChildCount();
			for (int position = 0; position < childCount; position++) { 
				findViewsById(viewGroup.getChildAt(position), id, views);
			}
		}
	}
}
