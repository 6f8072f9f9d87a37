/*
 * Shows the magazines of one MagazineSlider as a grid in a RecyclerView, with an empty-state
 * layout when the adapter reports no items. The slider comes in through the fragment arguments set
 * by newInstance and is restored from the saved-state bundle when the fragment is recreated; its
 * name becomes the toolbar title and the tracking hint. onViewCreated binds an adapter whose
 * clicks open a magazine dialog on a hosting CoreActivity, then calls onRefresh, which expects
 * aRecyclerView to be set already. onDestroyView clears the navigation highlight, removes the
 * empty view and detaches the adapter after a delay.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.eatclub.R;
import de.evlator.data.MagazineInfo;
import de.evlator.data.MagazineSlider;
import de.evlator.model.AppConfigEatClub;
import de.evlator.model.IOnMagazineClickListener;
import de.evlator.model.MagazineRecyclerAdapter;
import de.evlator.model.RecipeFilterRecipeProvider;

public class MagazineListFragment extends AbstractFragment
{
    /**
     * The same key is used in the fragment arguments and in the saved-instance bundle, so both
     * restore paths in onCreate read it the same way.
     */
    private static final String ARG_SLIDER = "a";

    /**
     * newTransaction adds the fragment under this tag, so getTransitionMainName then yields
     * "MagazineListFragment_main".
     */
    static final String TAG = "MagazineListFragment";

    private MagazineSlider magazineSlider;

    private String aTitle;

    private RecyclerView aRecyclerView;
    /**
     * Carried across recreation under the key "state" and written back only when it is non-null.
     */
    private SavedState aState;
    /**
     * Holds the inflated empty-state layout while it is attached to main_container, and is null
     * otherwise.
     */
    private View aEmptyView;

    /**
     * The slider travels in the arguments bundle, so the framework can recreate the fragment with
     * the same slider.
     */
    static MagazineListFragment newInstance(MagazineSlider magazineSlider) {
        MagazineListFragment fragment = new MagazineListFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_SLIDER, magazineSlider);
        fragment.setArguments(arguments);

        return fragment;
    }

    static FragmentTransaction newTransaction(FragmentManager manager, MagazineSlider magazineSlider) {
        return newTransaction(manager, newInstance(magazineSlider));
    }

    /**
     * Replaces whatever is in fragment_container_main and pushes the change onto the back stack;
     * the caller must still commit the returned transaction.
     */
    private static FragmentTransaction newTransaction(FragmentManager manager, Fragment fragment) {
        return manager.beginTransaction()
                .replace(R.id.fragment_container_main, fragment, TAG)
                .addToBackStack(null);
    }

    /**
     * These values are read by AbstractFragment: the navigation item to highlight and the tracking
     * path.
     */
    public MagazineListFragment()
    {
        aNavigationViewId = R.id.nav_magazines;
        TAG_TRACKING = "/MagazinesListView";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so after recreation the slider comes
        // from onSaveInstanceState. If both bundles are null, magazineSlider stays null and aTitle
        // stays unset.
        final Bundle arguments = getArguments();
        // restore instance state
        if (null != savedInstanceState) {
            // we use parcel to transmit data in bundle - thus set the classloader already.
            savedInstanceState.setClassLoader(MagazineSlider.class.getClassLoader());
            magazineSlider = savedInstanceState.getParcelable(ARG_SLIDER);
            aState = savedInstanceState.getParcelable("state");
        } else if (null != arguments) {
            // we use parcelable, thus set classloader on parcelable
            arguments.setClassLoader(MagazineSlider.class.getClassLoader());
            magazineSlider = arguments.getParcelable(ARG_SLIDER);
        }

        if (null != magazineSlider) {
            aTitle = magazineSlider.getName();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (null != aState) {
            outState.putParcelable("state", aState);
        }
        // Saved even when null, so a recreated fragment never falls back to the arguments.
        outState.putParcelable(ARG_SLIDER, magazineSlider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_magazine_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        AbstractCoreActivity activity;
        // The same call with the third argument false in onDestroyView pairs with this one for the
        // lifetime of the view.
        if (null != (activity = getCoreActivity())) {
            activity.setNavigationItemSelected(aNavigationViewId, null, true, false);
        }

        setToolbarTitle(aTitle);
        setToolbarSearchEnabled(false);
        setToolbarFilterEnabled(false);
        setToolbarMoreOptionsEnabled(false);

        View view2;
        // The root view gets the same name that getTransitionMainName reports, so shared-element
        // transitions can find it.
        if (null != (view2 = view.findViewById(R.id.root))) {
            ViewCompat.setTransitionName(view2, getTransitionMainName());
        }

        view2 = view.findViewById(R.id.recyclerView);
        if (view2 instanceof RecyclerView) {
            aRecyclerView = (RecyclerView) view2;
            // A fresh adapter is created for each view, and the old one is detached later by
            // onDestroyView.
            final MagazineRecyclerAdapter adapter = new MagazineRecyclerAdapter(R.layout.magazine_grid_tile);
            adapter.setMagazineClickListener(new IOnMagazineClickListener() {
                @Override
                public void onMagazineClicked(MagazineInfo magazine) {
                    MagazineListFragment.this.onMagazineClicked(magazine);
                }

                @Override
                public void onMagazineClicked(String mid) {
                    // Clicks that carry only an id are resolved through AppConfigEatClub; if the
                    // lookup returns null, onMagazineClicked ignores it.
                    MagazineListFragment.this.onMagazineClicked(AppConfigEatClub.Companion.getMagazineById(mid));
                }
            });
            aRecyclerView.setAdapter(adapter);

            // Fills the adapter for the first time and shows or hides the empty view.
            onRefresh();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        AbstractCoreActivity activity;
        if (null != (activity = getCoreActivity())) {
            activity.setNavigationItemSelected(aNavigationViewId, null, false, false);
        }

        // The empty view belongs to the view hierarchy being destroyed, so it is removed and
        // forgotten; the next onRefresh then inflates a new one into the new hierarchy.
        if (null != aEmptyView) {
            ((ViewGroup) aEmptyView.getParent()).removeView(aEmptyView);
            aEmptyView = null;
        }

        if (null != aRecyclerView) {
            final RecyclerView recyclerView = aRecyclerView;
            // The field is cleared at once, and the local copy keeps the RecyclerView alive for
            // the delayed callback.
            aRecyclerView = null;

            // release the adapter after a delay
            final Handler handler = new Handler(Looper.getMainLooper());
            // Detaches the adapter on the main thread 2000 ms after the view is destroyed.
            handler.postDelayed(() -> recyclerView.setAdapter(null), 2000);
        }
    }

    private void onMagazineClicked(MagazineInfo magazine)
    {
        // Does nothing for a null magazine or when the host activity is not a CoreActivity.
        if (null != magazine && getCoreActivity() instanceof CoreActivity) {
            ((CoreActivity) getCoreActivity()).showMagazineDialog(magazine.getMagazineId());
        }
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();

        // Starts as true, so an adapter of any other type also leads to the empty view.
        boolean isEmpty = true;
        if (aRecyclerView.getAdapter() instanceof MagazineRecyclerAdapter) {
            ((MagazineRecyclerAdapter) aRecyclerView.getAdapter()).update(magazineSlider);
            // Counts the items after update, so the empty check reflects the slider that was just
            // loaded.
            isEmpty = aRecyclerView.getAdapter().getItemCount() == 0;
        }

        // A non-empty result removes the empty view and clears the field, so a later empty refresh
        // inflates it again.
        if (isEmpty) {
            if (null == aEmptyView) {
                View view = getView();
                if (null != view) {
                    view = view.findViewById(R.id.main_container);
                    if (view instanceof ViewGroup) {
                        ViewGroup container = (ViewGroup) view;
                        view = LayoutInflater.from(view.getContext()).inflate(R.layout.recipe_list_empty, container, false);
                        aEmptyView = view;
                        // ViewGroup.LayoutParams.MATCH_PARENT equals -1, which addView treats as
                        // the index for "append last", so the empty view becomes the last child of
                        // main_container.
                        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams());
                    }
                }
            } else {
                // Reuses the view that is already attached instead of inflating a second one.
                aEmptyView.setVisibility(View.VISIBLE);
            }
        } else if (null != aEmptyView) {
            ((ViewGroup) aEmptyView.getParent()).removeView(aEmptyView);
            aEmptyView = null;
        }
    }

    @Override
    public void onRefreshAd()
    {
    }

    @Override
    public void onDestroyAd()
    {
    }

    @Override
    public String getTransitionMainName()
    {
        return getTag() + "_main";
    }

    @Override
    protected String getTrackingInfo()
    {
        StringBuilder buffer = new StringBuilder();
        if (null != aTitle && 0 < aTitle.length()) {
            addToTrackingHint(buffer, "Title", aTitle);
        }

        // Returns null when there is no non-empty title; otherwise the collected hint is closed
        // with ']'.
        return (0 < buffer.length()) ? buffer.append(']').toString() : null;
    }

    /**
     * Parcelable holder for a RecipeFilterRecipeProvider, stored in the bundle under "state".
     */
    public static class SavedState implements android.os.Parcelable
    {
        private RecipeFilterRecipeProvider provider;

        private SavedState()
        {
        }

        private SavedState(Parcel source)
        {
            // Reads the one field in the same order and form that writeToParcel writes it, using
            // the class loader of SavedState.
            provider = source.readParcelable(getClass().getClassLoader());
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeParcelable(provider, 0);
        }

        /**
         * Required by Parcelable, so bundles can rebuild SavedState through the private Parcel
         * constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
