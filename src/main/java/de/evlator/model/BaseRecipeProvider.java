/*
 * Abstract source of recipe ids for the card adapter. Subclasses supply the count and the id at
 * each position, and the base class turns ids into Recipe objects through DatabaseHelper and
 * builds id arrays. Observers sit in an android.database.Observable created on first registration,
 * and notifyChanged calls them from last registered to first. SimpleRecipeProvider serves a fixed
 * id array and an optional title.
 */
package de.evlator.model;

import de.evlator.data.DatabaseHelper;
import de.evlator.data.Recipe;
import de.evlator.util.Helper;

public abstract class BaseRecipeProvider {
	private Observable aObservable;

	protected final DatabaseHelper aDatabaseHelper;

	protected BaseRecipeProvider() {
		aDatabaseHelper = DatabaseHelper.getInstance();
	}

	public void registerObserver(Observer observer) {
		if (aObservable == null) aObservable = new Observable();
		aObservable.registerObserver(observer);
	}

	/**
	 * Call registerObserver first, because that is where the observable is created.
	 */
	public void unregisterObserver(Observer observer) {
		aObservable.unregisterObserver(observer);
	}

	protected int getObserverCount() {
		// Before any registration this reports 0.
		return aObservable == null ? 0 : aObservable.getObserverCount();
	}

	protected void notifyChanged() {
		if (aObservable != null) aObservable.notifyChanged();
	}

	public abstract int getItemCount();

	/**
	 * Default implementation, returns no date.
	 */
	public int getItemDate(int position) {
		return 0;
	}

	public abstract int getItemId(int position);

	public Recipe getItem(int position) {
		return DatabaseHelper.getRecipe(getItemId(position)) ;
	}

	public boolean isLoading() {
		return false;
	}

	public boolean hasFailure() {
		return false;
	}

	public void refresh() {}

	public String getTitle() {
		return null;
	}

	public int[] getItemIds() {
		final int count = getItemCount();
		// An empty or negative count returns the shared empty constant, not a new array.
		if (count <= 0) return Helper.EMPTY_INT_ARRAY;
		final int[] result = new int[count];
		for (int i = result.length - 1; i >= 0; --i) {
			result[i] = getItemId(i);
		}
		return result;
	}

	public static class SimpleRecipeProvider extends BaseRecipeProvider {
		private final int[] aIds;
		private final String aTitle;

		public SimpleRecipeProvider(int[] ids) {
			this(ids, null);
		}

		public SimpleRecipeProvider(int[] ids, String title) {
			aIds = ids;
			aTitle = title;
		}

		@Override
		public int getItemId(int position) {
			return aIds[position];
		}

		@Override
		public int getItemCount() {
			return aIds.length;
		}

		@Override
		public int[] getItemIds() {
			// Returns the constructor's array itself, so callers share and see the same ids.
			return aIds;
		}

		@Override
		public String getTitle() {
			return aTitle != null ? aTitle : super.getTitle();
		}
	}

	public interface Observer {
		void onRecipeProviderChanged(BaseRecipeProvider provider);
	}

	private class Observable extends android.database.Observable<Observer> {
		private void notifyChanged() {
			// Holds the same lock that the platform Observable uses for register and unregister
			// while it iterates.
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; --i) {
					mObservers.get(i).onRecipeProviderChanged(BaseRecipeProvider.this);
				}
			}
		}

		public int getObserverCount() {
			return mObservers.size();
		}

		/**
		 * Overridden so that observers stay registered even if unregisterAll is called.
		 */
		@Override
		public void unregisterAll() {
			// does nothing
		}

	}

}
