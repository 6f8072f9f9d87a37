package de.evlator.rezepte;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import de.lorvanix.eatclub.R;
import de.evlator.ads.AdsFactory;
import de.evlator.cmp.CMPWrapper;
import de.evlator.cmp.ICmpActionListener;
import de.evlator.model.IRecipeDetailAdapter;
import de.evlator.ui.SearchOverlay;
import de.evlator.ui.StickyAdFooterContainer;
import de.evlator.util.MailHelper;
import de.evlator.util.PaymentHelper;

/**
 * Host of every screen: the navigation drawer (start side), the extra drawer (end side, holding the
 * recipe filter), the search overlay, the sticky ad footer and the interstitial container.
 */
public abstract class AbstractCoreActivity extends AbstractActivity implements PaymentHelper.IPaymentHelperListener, ICmpActionListener {

  public interface OnMailURLClickListener {
    void onMailURLClick(View view, String url);
  }

  protected static final OnMailURLClickListener sOnMailURLClickListener = (view, url) -> MailHelper.sendMail(view.getContext(), url);

  public StickyAdFooterContainer adContainer;

  public SearchOverlay searchOverlay;

  /**
   * Its tag is the Integer AbstractDialogFragment reads: 0 while no ad claims the container, so an
   * opening dialog destroys a shown interstitial.
   */
  public View interstitialContainer;

  protected DrawerLayout aDrawerLayout;
  protected View aDrawerNavigation;
  protected View aExtraDrawer;

  /**
   * Unwraps ContextWrapper layers down to the hosting activity; null when the context belongs to
   * no AbstractCoreActivity.
   */
  public static AbstractCoreActivity getCoreActivity(Context context) {
    Context c = context;
    while (c instanceof ContextWrapper) {
      if (c instanceof AbstractCoreActivity) {
        return (AbstractCoreActivity) c;
      }
      c = ((ContextWrapper) c).getBaseContext();
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_core);

    aDrawerLayout = findViewById(R.id.drawer_layout);
    aDrawerNavigation = findViewById(R.id.navigation_drawer);
    aExtraDrawer = findViewById(R.id.extra_drawer);
    adContainer = findViewById(R.id.sticky_ad_footer_root);
    searchOverlay = findViewById(R.id.search_overlay);
    interstitialContainer = findViewById(R.id.interstitial_container);
    interstitialContainer.setTag(0);

    // The static entries route like the ones the subclass adds at runtime.
    final ViewGroup buttons = findViewById(R.id.navigation_drawer_buttons);
    for (int i = 0, n = buttons.getChildCount(); i < n; ++i) {
      if (buttons.getChildAt(i) instanceof TextView) {
        buttons.getChildAt(i).setOnClickListener(this::onNavigationItemClicked);
      }
    }

    // The extra drawer opens when a fragment shows in it (the recipe filter) and drops that
    // fragment once closed, so the next filter tap adds a new one.
    aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, aExtraDrawer);
    aDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerClosed(@NonNull View drawerView) {
        if (drawerView == aExtraDrawer) {
          removeExtraFragment();
        }
      }
    });
    getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
      @Override
      public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
        if (f.getId() == R.id.extra_drawer) {
          aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, aExtraDrawer);
          aDrawerLayout.openDrawer(aExtraDrawer);
        }
      }
    }, false);

    PaymentHelper.addPaymentHelperListener(this);
    CMPWrapper.addUserActionListener(this);
  }

  @Override
  protected void onPause() {
    if (adContainer != null) {
      adContainer.setRefreshAllowed(false);
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    CMPWrapper.removeUserActionListener(this);
    PaymentHelper.removePaymentHelperListener(this);
    if (adContainer != null) {
      adContainer.destroyAd();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (aExtraDrawer != null && aDrawerLayout.isDrawerOpen(aExtraDrawer)) {
      closeExtraDrawer();
      return;
    }
    if (aDrawerNavigation != null && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
      aDrawerLayout.closeDrawer(aDrawerNavigation);
      return;
    }
    if (searchOverlay != null && searchOverlay.isOverlayShown()) {
      searchOverlay.hide(true);
      return;
    }
    if (AbstractBaseFragment.dispatchOnBackPressed(getSupportFragmentManager())) {
      return;
    }
    super.onBackPressed();
  }

  public abstract void adjustFragmentsAndStickyBottomBanner();

  public void onNavigationItemClicked(View view) {
    onNavigationItemClickedInternal(view, true);
  }

  protected abstract void onNavigationItemClickedInternal(View view, boolean isUserInteraction);

  /**
   * Marks the drawer entry of a screen. An entry is matched by its tag when navArg is given
   * (external content), else by its id. With exclusive, selecting also clears every other entry.
   */
  public void setNavigationItemSelected(int navId, String navArg, boolean selected, boolean exclusive) {
    final ViewGroup buttons = findViewById(R.id.navigation_drawer_buttons);
    if (buttons == null) {
      return;
    }
    for (int i = 0, n = buttons.getChildCount(); i < n; ++i) {
      final View entry = buttons.getChildAt(i);
      final boolean match = (navArg != null) ? navArg.equals(entry.getTag()) : (navId != View.NO_ID && entry.getId() == navId);
      if (match) {
        entry.setSelected(selected);
      } else if (exclusive && selected) {
        entry.setSelected(false);
      }
    }
  }

  public void toggleNavigationDrawer() {
    if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
      aDrawerLayout.closeDrawer(aDrawerNavigation);
    } else {
      aDrawerLayout.openDrawer(aDrawerNavigation);
    }
  }

  /**
   * Keeps the extra drawer open while a control inside it is dragged.
   */
  public void lockExtra() {
    aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, aExtraDrawer);
  }

  public void unlockExtra() {
    aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, aExtraDrawer);
  }

  public void closeExtraDrawer() {
    aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, aExtraDrawer);
    aDrawerLayout.closeDrawer(aExtraDrawer);
  }

  private void removeExtraFragment() {
    aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, aExtraDrawer);
    final FragmentManager fm = getSupportFragmentManager();
    final Fragment fragment = fm.findFragmentById(R.id.extra_drawer);
    if (fragment != null && !fm.isStateSaved()) {
      fm.beginTransaction().remove(fragment).commit();
    }
  }

  /**
   * Shares a file (the recipe PDF) through the file provider declared in the manifest.
   */
  public void doShare(File file) {
    final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    final Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(Intent.createChooser(intent, null));
  }

  public void doShare(int recipeId, String text) {
    final Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(intent, null));
  }

  public void refresh() {
    adjustFragmentsAndStickyBottomBanner();
  }

  private boolean isStickyAdShown() {
    return adContainer != null && AdsFactory.allowedToShowAds() && AdsFactory.isAdPosition(AdsFactory.VIEW_TYPE_STICKY_FOOTER, 0, 0);
  }

  public void forceAdFull() {
    if (isStickyAdShown()) {
      adContainer.forceFull();
    }
  }

  public void refreshAd() {
    if (isStickyAdShown()) {
      adContainer.setRefreshAllowed(true);
      adContainer.loadOrRefreshAd();
    }
  }

  public abstract IRecipeDetailAdapter getRecipeDetailAdapter(int recipeId, String fragmentTag);

  public abstract String getSkuMonthly();

  public abstract Byte[] getPaymentData();

  public abstract boolean hasSubscriptionView();

  /**
   * A subscription change turns the sticky banner on or off.
   */
  @Override
  public void onPurchasesUpdated() {
    adjustFragmentsAndStickyBottomBanner();
  }

  @Override
  public void onCmpTrackEvent(@NonNull String event, @NonNull String action, @NonNull String label) {
    AnalyticsHelper.trackEvent(this, event, action, label);
  }
}
