/*
 * Hosts one main fragment container and routes every kind of navigation into it: drawer taps, deep
 * links, consent-dialog callbacks and purchase updates each either pop back to an existing tagged
 * back-stack entry or replace the container and push a new one. onResume rebuilds the drawer from
 * session recipe groups and app config, refreshes ads, handles any pending deep link once and then
 * shows at most one prompt. adjustFragmentsAndStickyBottomBanner sizes and enables the sticky
 * footer banner according to the type of the fragment on screen. The action field links two calls:
 * onNavigationItemClickedInternal records the tapped id, and onPurchasesUpdated reads it later to
 * resume the shopping-list or login flow with the new subscription state.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import de.lorvanix.eatclub.BuildConfig;
import de.lorvanix.eatclub.R;
import de.evlator.ads.AdsFactory;
import de.evlator.cmp.CMPWrapper;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.ExternalContent;
import de.evlator.data.MagazineSlider;
import de.evlator.data.Recipe;
import de.evlator.data.RecipeGroup;
import de.evlator.data.SessionData;
import de.evlator.data.StaticPage;
import de.evlator.model.AppConfigEatClub;
import de.evlator.model.DeepLinkHandler;
import de.evlator.model.FirebaseUserProvider;
import de.evlator.model.IRecipeDetailAdapter;
import de.evlator.model.RecipeDetailRecyclerAdapter;
import de.evlator.model.RecipeFilter;
import de.evlator.util.Log;
import de.evlator.util.PaymentHelper;

public class CoreActivity extends AbstractCoreActivity {

  private static final String TAG = "CoreActivity";

  /**
   * Id of the last view passed to onNavigationItemClickedInternal, set even when that branch
   * returns early; onPurchasesUpdated resets it to 0 only after acting on nav_shopping_list or
   * nav_login, so any other id simply stays until the next tap.
   */
  private int action;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the superclass onCreate has already finished the activity, no fragment is added.
    if (isFinishing()) {
      return;
    }

    final FragmentManager fm = getSupportFragmentManager();

    // Only on a fresh start; after recreation the FragmentManager restores its fragments itself,
    // and adding here again would put a second StartFragment on top. StartFragment is added
    // without a back-stack entry, so popping all entries always returns to it.
    if (null == savedInstanceState) {
      fm.beginTransaction().add(R.id.fragment_container_main, StartFragment.newInstance(), "START").commit();
    }
  }

  @Override
  public void adjustFragmentsAndStickyBottomBanner() {
    // Runs on the UI thread so callers on any thread can trigger it; adContainer and the fragment
    // views are only touched inside this block.
    runOnUiThread(() -> {
      if (adContainer == null)
        return;

      // The footer is shown only when ads are allowed in general and a sticky-footer position is
      // configured; otherwise the layout is disabled whatever fragment is showing.
      boolean adPosition = AdsFactory.isAdPosition(AdsFactory.VIEW_TYPE_STICKY_FOOTER, 0, 0);
      boolean adsVisible = AdsFactory.allowedToShowAds() && adPosition;

      if (!adsVisible) {
        adContainer.disableLayout();
        return;
      }

      // Without a current fragment or with a fragment whose view is not created yet, the container
      // is left exactly as it was.
      Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
      if (currentFragment == null || currentFragment.getView() == null)
        return;

      // These fragments get no footer, and the delegate views are cleared so no scrolling list
      // stays linked to the banner.
      if (currentFragment instanceof SubscriptionFragment
              || currentFragment instanceof WebViewFragment
              || currentFragment instanceof TestAreaFragment
              || currentFragment instanceof KalturaPlayerFragment
              || currentFragment instanceof MediaPagerFragment) {
        adContainer.disableLayout();
        adContainer.setDelegateViews(null);
      } else if (currentFragment instanceof StartFragment
              || currentFragment instanceof RecipeListFragment
              || currentFragment instanceof RecipeDetailFragment
              || currentFragment instanceof FavoriteListFragment
              || currentFragment instanceof MagazineListFragment
              || currentFragment instanceof MediaListFragment) {
        // The offset depends on the fragment type: start, detail and list fragments each have
        // their own dimension resource.
        int offset = 0;
        if (currentFragment instanceof StartFragment) {
          offset = getResources().getDimensionPixelOffset(R.dimen.sticky_footer_offset_offset_fragment_start);
        } else if (currentFragment instanceof RecipeDetailFragment) {
          offset = getResources().getDimensionPixelOffset(R.dimen.sticky_footer_offset_offset_fragment_detail);
        } else if (currentFragment instanceof RecipeListFragment
                || currentFragment instanceof FavoriteListFragment
                || currentFragment instanceof MagazineListFragment
                || currentFragment instanceof MediaListFragment) {
          offset = getResources().getDimensionPixelOffset(R.dimen.sticky_footer_offset_offset_fragment_list);
        }
        adContainer.setOffset(offset);
        // The banner is tied to the fragment's recyclerView, looked up inside the fragment's own
        // view.
        adContainer.setDelegateView(currentFragment.getView().findViewById(R.id.recyclerView));
        adContainer.enableLayout();
      } else if (currentFragment instanceof ShoppingListFragment
              || currentFragment instanceof RecipeDetailPagerFragment) {
        // These fragments use the detail offset but keep whatever delegate view was set before;
        // any fragment type not named in these branches leaves the container untouched.
        adContainer.setOffset(getResources().getDimensionPixelOffset(R.dimen.sticky_footer_offset_offset_fragment_detail));
        adContainer.enableLayout();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (isFinishing()) {
      return;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (isFinishing()) {
      return;
    }

    // Rebuilt on every resume because recipe groups, external content and subscription state can
    // change while the activity is in the background.
    updateNavigationDrawer();

    final List<Fragment> list = getSupportFragmentManager().getFragments();
    // Takes the most recently added fragment as the current one.
    final Fragment cf = list.get(list.size() - 1);

    // Only these three fragment types get an ad refresh here, and each is cast to
    // AbstractBaseFragment.
    if ((cf instanceof StartFragment) ||
            (cf instanceof RecipeListFragment) ||
            (cf instanceof RecipeDetailPagerFragment)) {
      ((AbstractBaseFragment) cf).onRefreshAd();
    }

    refresh();
    forceAdFull();
    refreshAd();

    final DeepLinkHandler.Companion.DeepLinkData deepLinkData = DeepLinkHandler.getDeepLinkData();

    // A detail deep link opens its recipe as a one-item pager at position 0 with no shared view;
    // an id with no recipe in the database is ignored. A payment deep link opens the subscription
    // view.
    if (deepLinkData instanceof DeepLinkHandler.Companion.DetailDeepLinkData) {
      final Recipe recipe = DatabaseHelper.getRecipe(((DeepLinkHandler.Companion.DetailDeepLinkData) deepLinkData).getRecipeId());
      if (null != recipe) {
        onRecipeClicked(recipe.getId(), 0, new int[]{recipe.getId()}, recipe.getName(), null, true);
      }
    } else if (deepLinkData instanceof DeepLinkHandler.Companion.PaymentDeeplinkData) {
      showSubscriptionView();
    } else if (null != deepLinkData) {
      Log.e(TAG, "Missing impl of DeepLinkData");
    }

    // reset to avoid multiple open of same recipe
    DeepLinkHandler.clearDeepLinkData();

    final FragmentManager fm = getSupportFragmentManager();

    // At most one prompt per resume, in this priority: rating invitation, then consent tool, then
    // the notification permission dialog.
    if (AppContext.shouldShowRatingInfo(this)) {
      RatingInvitationFragment.newInstance().show(fm, "rating_invitation");
    } else if (AppContext.shouldShowConsentTool(this) && CMPWrapper.needShowConsentTool()) {
      CMPWrapper.showConsentToolNative(this);
    }else if(AppContext.shouldShowPostNotificationDialog()){
      AppContext.showPostNotificationDialog(fm);
    }
  }

  /**
   * Rebuilds the dynamic parts of the drawer so that repeated calls give the same result: each run
   * first removes what the previous run inserted, using fixed views as markers.
   */
  private void updateNavigationDrawer() {
    final ViewGroup root = findViewById(R.id.navigation_drawer_buttons);

    int indexRecipesAll = root.indexOfChild(root.findViewById(R.id.nav_recipes_all));
    int indexFavorite = root.indexOfChild(root.findViewById(R.id.nav_favorites));

    // remove previously added recipe group entries from navigation view
    int startIndex = indexRecipesAll + 1;
    int endIndex = indexFavorite;
    // Removes everything strictly between the two markers; for example with nav_recipes_all at
    // index 2 and nav_favorites at 5, indexes 3 and 4 are removed (count 5 - 3 = 2). Adjacent
    // markers remove nothing.
    if (startIndex < endIndex)
      root.removeViews(startIndex, endIndex - startIndex);

    final View.OnClickListener cl = (view) -> onNavigationItemClicked(view);

    // Enabled groups are inserted one after another right behind nav_recipes_all via the
    // pre-incremented index, so the drawer keeps group order. Each button takes the group's view
    // id, which the fallback loop in onNavigationItemClickedInternal matches; media groups use a
    // second button layout.
    for (int i = 0, n = SessionData.getRecipeGroupCount(); i < n; ++i) {
      if (!SessionData.getRecipeGroup(i).isShowInMenuEnabled()) {
        continue;
      }
      int id;
      if (SessionData.getRecipeGroup(i).isMedia()) {
        id = R.layout.navigation_drawer_button_2;
      } else {
        id = R.layout.navigation_drawer_button;
      }
      final View button = getLayoutInflater().inflate(id, root, false);
      button.setId(SessionData.getRecipeGroup(i).getViewId());
      button.setOnClickListener(cl);

      final View text = button.findViewById(R.id.text);

      if (text instanceof TextView) {
        ((TextView) text).setText(SessionData.getRecipeGroup(i).getName());
      }

      root.addView(button, ++indexRecipesAll, button.getLayoutParams());
    }

    int indexExternalDivider = root.indexOfChild(root.findViewById(R.id.nav_divider_external));
    final int indexExtrasDivider = root.indexOfChild(root.findViewById(R.id.nav_divider_extras));

    // Clears the external block from its divider up to, but not including, the extras divider;
    // with no external divider (index -1) nothing is removed.
    if ((indexExternalDivider >= 0) && (indexExternalDivider < indexExtrasDivider))
      root.removeViews(indexExternalDivider, indexExtrasDivider - indexExternalDivider);

    // add divider for external content; the magazines link sits after it too, so the next run
    // removes both
    if (AppConfigEatClub.externalContent.size() > 0 || !AppConfigEatClub.magazines.isEmpty()) {
      final View externalContentDivider = getLayoutInflater().inflate(R.layout.layout_navigation_divider, root, false);
      externalContentDivider.setId(R.id.nav_divider_external);
      // The new divider goes at the extras divider's current index, so it lands just before it and
      // takes that index itself; the magazines and external buttons below are then inserted after
      // it by pre-increment.
      indexExternalDivider = root.indexOfChild(root.findViewById(R.id.nav_divider_extras));
      root.addView(externalContentDivider, indexExternalDivider, externalContentDivider.getLayoutParams());
    }

    // add Magazines link
    if (!AppConfigEatClub.magazines.isEmpty()) {
      final View button = getLayoutInflater().inflate(R.layout.navigation_drawer_button, root, false);

      button.setId(R.id.nav_magazines);
      button.setOnClickListener(cl);

      final View text = button.findViewById(R.id.text);

      if (text instanceof TextView) {
        ((TextView) text).setText("Eat Club Magazine");
      }

      // The magazines button comes directly after the external divider, ahead of any external
      // content buttons.
      root.addView(button, ++indexExternalDivider, button.getLayoutParams());
    }

    // add ExternalContent links
    for (int cnt = AppConfigEatClub.externalContent.size(), i = 0; i < cnt; i++) {
      // Entries with an empty menu title get no button, although the button shows getTitle rather
      // than the menu title.
      if (TextUtils.isEmpty(AppConfigEatClub.externalContent.get(i).getMenuTitle())) {
        continue;
      }
      final View button = getLayoutInflater().inflate(R.layout.navigation_drawer_button, root, false);
      // Every external button shares nav_external_content as id; the content id stored in the tag
      // tells them apart when clicked.
      button.setId(R.id.nav_external_content);
      button.setTag(AppConfigEatClub.externalContent.get(i).getContentId());
      button.setOnClickListener(cl);

      final View text = button.findViewById(R.id.text);

      if (text instanceof TextView) {
        ((TextView) text).setText(AppConfigEatClub.externalContent.get(i).getTitle());
      }
      root.addView(button, ++indexExternalDivider, button.getLayoutParams());
    }

    // show login entry only with a subscription
    View v = root.findViewById(R.id.nav_login);
    if(v!=null){
      if(PaymentHelper.hasAnySubscription()){
        v.setVisibility(View.VISIBLE);
      }else{
        v.setVisibility(View.GONE);
      }
    }

    // remove debug views
    for(int i=root.getChildCount()-1; i >= 0; --i){
      v = root.getChildAt(i);
      if(v != null && (v.getId() == R.id.nav_debug ||  v.getId() == R.id.nav_divider_debug) )
        root.removeViewAt(i);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onNavigationItemClickedInternal(final View view, final boolean isUserInteraction) {
    // Views without an id cannot be dispatched and are ignored.
    if (null == view) {
      return;
    }
    final int id = view.getId();
    if (id == View.NO_ID) {
      return;
    }
    // The drawer is closed 20 ms later, and the open state is checked again because it may have
    // changed in between.
    if ((null != aDrawerLayout) && (null != aDrawerNavigation) && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
      aDrawerLayout.postDelayed(() -> {
        if ((null != aDrawerLayout) && (null != aDrawerNavigation) && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
          aDrawerLayout.closeDrawer(aDrawerNavigation);
        }
      }, 20);
    }

    final FragmentManager fm = getSupportFragmentManager();

    // Branches that need a fragment transaction build it into ft and it is committed once at the
    // end; early returns commit nothing.
    FragmentTransaction ft = null;
    action = id;
    if (id == R.id.nav_start) {
      // Popping all entries leaves only the StartFragment added in onCreate.
      FragmentHelper.popAllBackStackEntries(fm);
    } else if (id == R.id.nav_favorites) {
      // Most branches follow one pattern: nothing happens if the tag is already on top, an
      // existing back-stack entry with that tag is popped back to, and only otherwise is a new
      // fragment pushed under that tag.
      if (FragmentHelper.isTopBackStackEntry(fm, "FAVORITES")) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, "FAVORITES", false)) {
        return;
      }
      // Favorites clears the stack first, so it sits directly above the start screen.
      FragmentHelper.popAllBackStackEntries(fm);
      final FavoriteListFragment flf = FavoriteListFragment.newInstance();
      ft = fm.beginTransaction().replace(R.id.fragment_container_main, flf, "FAVORITES").addToBackStack("FAVORITES");
    } else if (id == R.id.nav_shopping_list) {
      // Without a subscription the unlock dialog is shown instead, after closing any existing one;
      // it is skipped once state is saved because a dialog cannot be shown then.
      if (PaymentHelper.hasAnySubscription()) {
        if (FragmentHelper.isTopBackStackEntry(fm, "SHOPPINGLIST")) {
          return;
        }
        if (FragmentHelper.popBackStackEntry(fm, "SHOPPINGLIST", false)) {
          return;
        }
        final ShoppingListFragment slf = ShoppingListFragment.newInstance();
        ft = fm.beginTransaction().replace(R.id.fragment_container_main, slf, "SHOPPINGLIST").addToBackStack("SHOPPINGLIST");
      }else{
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
          return;
        }

        if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager))
          UnlockSubscribeDialogFragment.closeInstance(fragmentManager);

        UnlockSubscribeDialogFragment.show(fragmentManager, R.string.fragment_unlock_shopping_list_header, R.string.fragment_unlock_shopping_list_text_01);
        return;
      }
    } else if (id == R.id.nav_imprint) {
      final StaticPage page = de.evlator.model.AppConfigEatClub.imprint;

      // All static pages and external content share the single "WebViewFragment" tag; an existing
      // instance is given the new content rather than a second one being created. A null page does
      // nothing.
      if (null != page) {
        final Fragment wv = fm.findFragmentByTag("WebViewFragment");

        if (null != wv) {
          ((WebViewFragment) wv).updateContent(null, page);
          // A back-stack instance has no view: bring it back to show the new content.
          FragmentHelper.popBackStackEntry(fm, "WebViewFragment", false);
          return;
        }
        final WebViewFragment fragment = WebViewFragment.newInstance(null, page);

        ft = fm.beginTransaction().replace(R.id.fragment_container_main, fragment, "WebViewFragment").addToBackStack("WebViewFragment");
      }
    } else if (id == R.id.nav_privacy) {
      final StaticPage page = de.evlator.model.AppConfigEatClub.privacy;

      if (null != page) {
        final Fragment wv = fm.findFragmentByTag("WebViewFragment");

        if (null != wv) {
          ((WebViewFragment) wv).updateContent(null, page);
          // A back-stack instance has no view: bring it back to show the new content.
          FragmentHelper.popBackStackEntry(fm, "WebViewFragment", false);
          return;
        }
        final WebViewFragment fragment = WebViewFragment.newInstance(null, page);

        ft = fm.beginTransaction().replace(R.id.fragment_container_main, fragment, "WebViewFragment").addToBackStack("WebViewFragment");
      }
    } else if (id == R.id.nav_contact) {
      // Contact is handed to the shared mail-link listener and never touches the fragment stack.
      sOnMailURLClickListener.onMailURLClick(view, "mailto:contact@mail.example");
      return;
    } else if (id == R.id.nav_about_us) {
      final StaticPage page = de.evlator.model.AppConfigEatClub.aboutUs;

      if (null != page) {
        final Fragment wv = fm.findFragmentByTag("WebViewFragment");

        if (null != wv) {
          ((WebViewFragment) wv).updateContent(null, page);
          // A back-stack instance has no view: bring it back to show the new content.
          FragmentHelper.popBackStackEntry(fm, "WebViewFragment", false);
          return;
        }
        final WebViewFragment fragment = WebViewFragment.newInstance(null, page);

        ft = fm.beginTransaction().replace(R.id.fragment_container_main, fragment, "WebViewFragment").addToBackStack("WebViewFragment");
      }
    } else if (id == R.id.nav_recipes_all) {
      if (FragmentHelper.isTopBackStackEntry(fm, "RLF_ALL")) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, "RLF_ALL", false)) {
        return;
      }
      // The all-recipes list uses an empty RecipeFilter and its own fixed tag.
      final RecipeListFragment ctf = RecipeListFragment.newInstance(new RecipeFilter(), "Alle Rezepte", id);
      ft = fm.beginTransaction().replace(R.id.fragment_container_main, ctf, "RLF_ALL").addToBackStack("RLF_ALL");
    } else if (id == R.id.nav_subscription) {
      if (FragmentHelper.isTopBackStackEntry(fm, SubscriptionFragment.TAG)) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, SubscriptionFragment.TAG, false)) {
        return;
      }
      final SubscriptionFragment sf = SubscriptionFragment.newInstance();
      ft = fm.beginTransaction().replace(R.id.fragment_container_main, sf, SubscriptionFragment.TAG).addToBackStack(SubscriptionFragment.TAG);
    } else if (R.id.nav_external_content == id) { // ExternalContent
      // The tag was set by updateNavigationDrawer; an id missing from the config is logged and
      // nothing opens.
      final String contId = (String) view.getTag();

      if (!TextUtils.isEmpty(contId)) {
        final ExternalContent content = AppConfigEatClub.getExternalContentById(contId);

        if (null == content) {
          Log.e(TAG, "Cannot found externalContent for navEntry = " + contId);
          return;
        }
        final Fragment wv = fm.findFragmentByTag("WebViewFragment");

        if (null != wv) {
          ((WebViewFragment) wv).updateContent(content, null);
          // A back-stack instance has no view: bring it back to show the new content.
          FragmentHelper.popBackStackEntry(fm, "WebViewFragment", false);
          return;
        }
        final WebViewFragment fragment = WebViewFragment.newInstance(content, null);

        ft = fm.beginTransaction().replace(R.id.fragment_container_main, fragment, "WebViewFragment").addToBackStack("WebViewFragment");
      }
    } else if (R.id.nav_debug == id) {
      if (FragmentHelper.isTopBackStackEntry(fm, "TestAreaFragment")) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, "TestAreaFragment", false)) {
        return;
      }
      final TestAreaFragment taf = TestAreaFragment.newInstance();

      ft = fm.beginTransaction().replace(R.id.fragment_container_main, taf, "TestAreaFragment").addToBackStack("TestAreaFragment");
    } else if (R.id.nav_magazines == id) {
      if (FragmentHelper.isTopBackStackEntry(fm, "MagazineListFragment")) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, "MagazineListFragment", false)) {
        return;
      }

      final MagazineSlider config = de.evlator.model.AppConfigEatClub.magazineSlider;

      // The top and pop checks run before the config check, and with no magazine slider config
      // nothing opens; otherwise the stack is cleared so the list sits above the start screen.
      if (null == config) {
        return;
      }
      FragmentHelper.popAllBackStackEntries(fm);
      final MagazineListFragment flf = MagazineListFragment.newInstance(config);
      ft = fm.beginTransaction().replace(R.id.fragment_container_main, flf, "MagazineListFragment").addToBackStack("MagazineListFragment");
    } else if (id == R.id.nav_settings) {
      if (FragmentHelper.isTopBackStackEntry(fm, SettingsFragment.TAG)) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, SettingsFragment.TAG, false)) {
        return;
      }

      final SettingsFragment sf = SettingsFragment.newInstance();
      ft = fm.beginTransaction().replace(R.id.fragment_container_main, sf, SettingsFragment.TAG).addToBackStack(SettingsFragment.TAG);
    }
    else if (id == R.id.nav_login) {
      // Shows the logout dialog when a user is signed in and the login dialog otherwise, never a
      // second copy of either.
      if(FirebaseUserProvider.hasUser()) {
        if(LogoutDialogFragment.hasInstance(fm) )
          return;
        LogoutDialogFragment.show(fm);
      }else {
        if(LoginDialogFragment.hasInstance(fm)  )
          return;
        LoginDialogFragment.show(fm);
      }
    } else if (id == R.id.nav_media) {
      if (FragmentHelper.isTopBackStackEntry(fm, "MediaListFragment")) {
        return;
      }
      if (FragmentHelper.popBackStackEntry(fm, "MediaListFragment", false)) {
        return;
      }
      // The media group is found by the nav_media view id; a missing or empty group opens nothing.
      final RecipeGroup group = SessionData.getRecipeGroupByViewId(id);

      if ((null != group) && (group.getRecipeIds().length != 0)) {
        MediaListFragment flf = MediaListFragment.newInstance(group.getRecipeIds(), group.getName(), id);
        ft = fm.beginTransaction().replace(R.id.fragment_container_main, flf, "MediaListFragment").addToBackStack("MediaListFragment");
      }
    } else {
      // Fallback for the recipe-group buttons inserted into the drawer: the view id picks the
      // group and "RLF_" plus the id keeps each group's entry separate, e.g. id 42 gives "RLF_42".
      // An id matching no group does nothing.
      for (int i = 0, n = SessionData.getRecipeGroupCount(); i < n; ++i) {
        if (id == SessionData.getRecipeGroup(i).getViewId()) {
          if (FragmentHelper.isTopBackStackEntry(fm, "RLF_" + id)) {
            return;
          }
          if (FragmentHelper.popBackStackEntry(fm, "RLF_" + id, false)) {
            return;
          }
          final RecipeListFragment flf = RecipeListFragment.newInstance(SessionData.getRecipeGroup(i).getRecipeIds(), SessionData.getRecipeGroup(i).getName(), id);
          ft = fm.beginTransaction().replace(R.id.fragment_container_main, flf, "RLF_" + id).addToBackStack("RLF_" + id);
          break;
        }
      }
    }
    if (null != ft) {
      ft.commit();
    }
  }

  /**
   * Reuses the drawer dispatch with a detached view carrying only the id; this also sets action to
   * nav_subscription.
   */
  void showSubscriptionView(){
    final View v = new View(this);
    v.setId(R.id.nav_subscription);
    onNavigationItemClickedInternal(v, false);
  }

  public void onRecipeClicked(final int recipeId, final int position, final int[] recipeIds, final String title,
                              final View view, final boolean animate) {
    final FragmentManager fragmentManager = getSupportFragmentManager();

    // No transaction once state is saved; view may be null, as from the deep-link path.
    if (fragmentManager.isStateSaved()) {
      return;
    }
    RecipeDetailPagerFragment.newTransaction(fragmentManager, view, recipeId, null, position, recipeIds, title, animate).commit();
  }

  @Override
  public void onCmpShowSubscriptionClicked() {
    // hasSubscriptionView always returns true here, so this always forwards.
    if(hasSubscriptionView())
    {
      onCmpShowSubscriptionFaqClicked();
    }
  }

  @Override
  public void onCmpShowSubscriptionFaqClicked() {
    final FragmentManager fragmentManager = getSupportFragmentManager();

    if(!hasSubscriptionView()){
      return;
    }

    if (FragmentHelper.isTopBackStackEntry(fragmentManager, SubscriptionFragment.TAG))
      return;
    if (FragmentHelper.popBackStackEntry(fragmentManager, SubscriptionFragment.TAG, false))
      return;

    final SubscriptionFragment sf = SubscriptionFragment.newInstance();
    // Committed allowing state loss, so the subscription screen still opens if the consent
    // callback arrives after state is saved; the consent dialog is then closed and marked as
    // closed for the subscription view.
    fragmentManager.beginTransaction().replace(R.id.fragment_container_main, sf, SubscriptionFragment.TAG).addToBackStack(SubscriptionFragment.TAG).commitAllowingStateLoss();

    // close the consent dialog and mark the tool as closed for the subscription view
    CmpDialogFragment.Companion.closeInstance(fragmentManager);
    CMPWrapper.setToolClosedForSubView(this, true);
  }

  @Override
  public void onCmpShowPrivacyClicked() {
    final FragmentManager fragmentManager = getSupportFragmentManager();

    if (fragmentManager.isStateSaved())
      return;

    // The consent dialog is closed before the privacy page is opened through the shared
    // nav_privacy branch, which also records that id in action.
    CmpDialogFragment.Companion.closeInstance(fragmentManager);

    // not only close, but also mark the cmp tool as closed for the sub view
    CMPWrapper.setToolClosedForSubView(this, true);

    final View v = new View(this);
    v.setId(R.id.nav_privacy);
    onNavigationItemClickedInternal(v, false);
  }

  public void showMagazineDialog(final String magazineKey) {
    final FragmentManager fragmentManager = getSupportFragmentManager();

    if (fragmentManager.isStateSaved()) {
      return;
    }
    // Only one magazine dialog at a time.
    if(MagazineDialogFragment.Companion.hasInstance(fragmentManager) )
      return;

    MagazineDialogFragment.showDialog(fragmentManager, magazineKey);
  }

  public void showMediaPlayerFragment(final int mediaId, int position, final int[] recipeIds, final String title,
                                      final ImageView view, final boolean isUserInteraction, final int firstAdPosition) {
    // A media id of -1 opens nothing; otherwise a media pager is pushed, allowing state loss.
    if (-1 != mediaId) {
      final FragmentManager fragmentManager = getSupportFragmentManager();

      if (fragmentManager.isStateSaved()) {
        return;
      }

      fragmentManager.beginTransaction().replace(R.id.fragment_container_main, MediaPagerFragment.newInstance(mediaId, recipeIds, title, firstAdPosition),
              "MediaPagerFragment").addToBackStack("MediaPagerFragment").commitAllowingStateLoss();
    }
  }

  public ViewGroup getEmptyContainer() {
    return findViewById(R.id.empty_container);
  }

  @Override
  public IRecipeDetailAdapter getRecipeDetailAdapter(int recipeId, String fragmentTag) {
    // A new adapter is created on each call for the given recipe and fragment tag.
    return new RecipeDetailRecyclerAdapter(recipeId, fragmentTag);
  }

  @Override
  public String getSkuMonthly() {
    return "pit_eatclub_subscription_1month";
  }

  @Override
  public Byte[] getPaymentData() {
    return BuildConfig.PAYMENT_DATA;
  }

  @Override
  public void onPurchasesUpdated() {
    super.onPurchasesUpdated();

    // Refreshed because the login entry's visibility depends on the subscription state that just
    // changed.
    updateNavigationDrawer();

    final FragmentManager fm = getSupportFragmentManager();

    FragmentTransaction ft = null;

    // Resumes the flow the user started before purchasing: the shopping list branch mirrors
    // onNavigationItemClickedInternal, now with updated subscription state. Resetting action to 0
    // keeps later purchase updates from reopening it.
    if (action == R.id.nav_shopping_list) {
      action = 0;
      if (PaymentHelper.hasAnySubscription()) {
        if (FragmentHelper.isTopBackStackEntry(fm, "SHOPPINGLIST")) {
          return;
        }
        if (FragmentHelper.popBackStackEntry(fm, "SHOPPINGLIST", false)) {
          return;
        }
        final ShoppingListFragment slf = ShoppingListFragment.newInstance();
        ft = fm.beginTransaction().replace(R.id.fragment_container_main, slf, "SHOPPINGLIST").addToBackStack("SHOPPINGLIST");
      } else {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
          return;
        }
        if(UnlockSubscribeDialogFragment.hasInstance(fragmentManager))
          UnlockSubscribeDialogFragment.closeInstance(fragmentManager);

        UnlockSubscribeDialogFragment.show(fragmentManager, R.string.fragment_unlock_shopping_list_header, R.string.fragment_unlock_shopping_list_text_01);
        return;
      }
    }else

    if (action == R.id.nav_login) {
      action = 0;
      if(FirebaseUserProvider.hasUser()) {
        if(LogoutDialogFragment.hasInstance(fm))
          return;

        LogoutDialogFragment.show(fm);
      }else {
        if(PaymentHelper.hasAnySubscription()){
          if(LoginDialogFragment.hasInstance(fm))
            return;

          LoginDialogFragment.show(fm);
        }else {
          if(LoginDialogFragment.hasInstance(fm))
            LoginDialogFragment.closeInstance(fm);

          if(UnlockSubscribeDialogFragment.hasInstance(fm))
            UnlockSubscribeDialogFragment.closeInstance(fm);

          UnlockSubscribeDialogFragment.show(fm, R.string.fragment_unlock_login_header, R.string.fragment_unlock_login_text_01);
          return;
        }
      }
    }

    if (null != ft) {
      ft.commit();
    }
  }

  @Override
  public boolean hasSubscriptionView(){
      // Always true, so the consent-tool subscription callbacks always go ahead.
      return true;
  }
}
