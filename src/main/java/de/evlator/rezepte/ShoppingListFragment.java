/*
 * Shows the shopping list as tabbed pages backed by ShoppingListPagerAdapter and switches to a
 * separate empty view when the list holds no recipes. onViewCreated sets up the toolbar,
 * navigation highlight and pager, registers with ShoppingListVault's observable and syncs the
 * empty state at once; onDestroyView unregisters and drops the view references. Each vault change
 * calls onShoppingListVaultChanged, which adds or removes the empty view by the vault's recipe
 * count.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.lorvanix.eatclub.R;
import de.evlator.data.ShoppingListVault;
import de.evlator.model.ShoppingListPagerAdapter;

public class ShoppingListFragment extends AbstractFragment implements ShoppingListVault.Observer
{
	public static final String TAG = "SHOPPINGLIST";

	private ViewPager aViewPager;
	private TabLayout aTabLayout;
	/**
	 * Non-null only while the empty view is attached to the main container.
	 */
	private View aEmptyView;

	public ShoppingListFragment()
	{
		// Sets the tracking path used by the base class for this screen.
		TAG_TRACKING = "/ShoppingListView";
	}

	public static ShoppingListFragment newInstance()
	{
		return new ShoppingListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_shopping_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Update the NavigationDrawer to highlight the new destination
		final AbstractCoreActivity aCoreActivity = getCoreActivity();
		if (aCoreActivity != null) {
			aCoreActivity.setNavigationItemSelected(R.id.nav_shopping_list, null, true, false);
		}
		setToolbarTitle("Einkaufsliste");
		setToolbarSearchEnabled(false);
		setToolbarMoreOptionsEnabled(false);
		setToolbarBtnCloudEnabled(true);

		final View aRoot = view.findViewById(R.id.root);
		if (aRoot != null) {
			ViewCompat.setTransitionName(aRoot, getTransitionMainName());
		}
		View v = view.findViewById(R.id.tabLayout);
		if (v instanceof TabLayout) {
			aTabLayout = (TabLayout) v;
		}
		v = view.findViewById(R.id.viewPager);
		if (v instanceof ViewPager) {
			aViewPager = (ViewPager) v;
			aViewPager.setAdapter(new ShoppingListPagerAdapter());

			// The TabLayout takes its tabs from the pager adapter's pages.
			aTabLayout.setupWithViewPager(aViewPager, true);
		}

		v = view.findViewById(R.id.tabLayout_shadow);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		// Registration pairs with the unregister in onDestroyView; the direct call that follows
		// applies the current empty state, since no change event may arrive soon.
		ShoppingListVault.sObservable.registerObserver(this);
		onShoppingListVaultChanged();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Dim down the entry in the NavigationDrawer
		final AbstractCoreActivity aCoreActivity = getCoreActivity();
		if (aCoreActivity != null) {
			aCoreActivity.setNavigationItemSelected(R.id.nav_shopping_list, null, false, false);
		}
		ShoppingListVault.sObservable.unregisterObserver(this);

		// Clearing the references lets a later view creation inflate a fresh empty view instead of
		// reusing one that belonged to the destroyed layout.
		aTabLayout = null;
		aViewPager = null;
		aEmptyView = null;
	}

	@Override
	public void onShoppingListVaultChanged()
	{
		// The empty view is inflated only once while the count stays zero, because the aEmptyView
		// check skips repeated change events.
		if (ShoppingListVault.getRecipeCount() == 0) {
			if (aEmptyView == null) {
				final View aParent = getView();
				if (aParent != null) {
					View v = aParent.findViewById(R.id.main_container);
					if (v instanceof ViewGroup) {
						final LayoutInflater aLayoutInflater = LayoutInflater.from(v.getContext());
						final ViewGroup aContainer = (ViewGroup) v;
						// Inflating with the container but without attaching gives the view layout
						// params for that container type, which addView then reuses.
						aEmptyView = aLayoutInflater.inflate(R.layout.shopping_list_empty, aContainer, false);
						// index -1 appends the view at the end
						aContainer.addView(aEmptyView, -1, aEmptyView.getLayoutParams());
					}
				}
			}
		}
		else if (aEmptyView != null) {
			((ViewGroup) aEmptyView.getParent()).removeView(aEmptyView);
			// Detaches the empty view from whatever parent holds it, so the next zero count
			// inflates a new one.
			aEmptyView = null;
		}
	}

	@Override
	public String getTransitionMainName()
	{
		// Builds the transition name from the fragment tag, so each instance added under its own
		// tag gets its own name.
		return getTag() + "_main";
	}
}
