/*
 * Starts the app through SplashActivity, waits for it to hand off to CoreActivity, and then drives
 * the navigation drawer, the subscribe dialog and the recipe filter drawer by clicking views and
 * reading the fragment in the main container. Before each test, startApp starts the backend and a
 * new activity, and stopApp takes them down in reverse. The helpers tap, current and webUrl turn a
 * drawer click into the fragment or address then shown. idle advances the main looper in 16 ms
 * steps and draws the window so that drawer slides finish before assertions, while waitFor polls
 * with real sleeps for work on background threads.
 */
package de.evlator.rezepte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import de.evlator.data.RecipeGroup;
import de.evlator.data.SessionData;
import de.lorvanix.eatclub.R;

/** The app started from its launcher: the drawer, dialogs over the host and the filter drawer. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    /**
     * Kept so that stopApp and the resume step in the drawer test can move the activity through
     * its lifecycle.
     */
    private ActivityController<CoreActivity> controller;
    private CoreActivity activity;

    @Before
    public void startApp() {
        // Started before the splash screen so that the requests it makes have a server to answer
        // them; stopApp stops it after each test.
        BackendServer.start();
        Robolectric.setupContentProvider(AppContext.class, "de.lorvanix.eatclub.appcontext");
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // One-element array because a lambda can only capture effectively final locals, yet it
        // must hand the found intent back.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is stored on the
        // first non-null read rather than fetched again.
        waitFor(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        assertEquals(CoreActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash activity is finished before CoreActivity is built, so only one activity is
        // live during the test.
        splash.pause().stop().destroy();
        // Built from the splash activity's own intent, so any extras that intent carries reach
        // CoreActivity as in a real launch.
        controller = Robolectric.buildActivity(CoreActivity.class, next[0]).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        BackendServer.stop();
    }

    @Test
    public void drawerRoutesEachEntryToItsScreen() {
        final ViewGroup buttons = activity.findViewById(R.id.navigation_drawer_buttons);
        // Counted before any tap, for the check after the resume at the end.
        final int entries = buttons.getChildCount();

        assertEquals(FavoriteListFragment.class, tap(R.id.nav_favorites).getClass());
        assertEquals(RecipeListFragment.class, tap(R.id.nav_recipes_all).getClass());
        assertEquals(SettingsFragment.class, tap(R.id.nav_settings).getClass());
        assertEquals(SubscriptionFragment.class, tap(R.id.nav_subscription).getClass());
        assertEquals(MagazineListFragment.class, tap(R.id.nav_magazines).getClass());
        assertEquals("http://127.0.0.1:18080/pages/impressum", webUrl(tap(R.id.nav_imprint)));
        // the page already on the back stack shows the next page too
        tap(R.id.nav_settings);
        assertEquals("http://127.0.0.1:18080/pages/privacy", webUrl(tap(R.id.nav_privacy)));
        assertEquals("http://127.0.0.1:18080/pages/ueberuns", webUrl(tap(R.id.nav_about_us)));
        assertEquals("http://127.0.0.1:18080/pages/saisonkalender", webUrl(tap(R.id.nav_external_content)));

        // Only groups shown in the menu that are not media get checked; each one's drawer entry
        // uses the group's view id, and the list it opens is tagged "RLF_" followed by that id.
        for (int i = 0; i < SessionData.getRecipeGroupCount(); ++i) {
            final RecipeGroup group = SessionData.getRecipeGroup(i);
            if (group.isShowInMenuEnabled() && !group.isMedia()) {
                assertEquals("RLF_" + group.getViewId(), tap(group.getViewId()).getTag());
            }
        }
        assertEquals(StartFragment.class, tap(R.id.nav_start).getClass());

        // without a subscription the shopping list offers the subscription
        tap(R.id.nav_shopping_list);
        assertTrue(UnlockSubscribeDialogFragment.hasInstance(activity.getSupportFragmentManager()));

        // Clicked directly rather than through tap, because it starts another activity instead of
        // changing the main container.
        buttons.findViewById(R.id.nav_contact).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does.
        final Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // each resume rebuilds the drawer without adding entries again
        controller.pause().resume();
        idle();
        assertEquals(entries, buttons.getChildCount());
    }

    @Test
    public void dialogOpensOverInterstitialContainer() {
        assertEquals(0, activity.interstitialContainer.getTag());
        tap(R.id.nav_shopping_list);
        final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("UnlockSubscribeDialogFragment");
        assertNotNull(dialog);
        assertTrue(((UnlockSubscribeDialogFragment) dialog).getDialog().isShowing());
        dialog.getView().findViewById(R.id.btn_subscribe).performClick();
        idle();
        assertEquals(SubscriptionFragment.class, current().getClass());
    }

    @Test
    public void filterDrawerOpensAppliesAndCloses() {
        final Fragment list = tap(R.id.nav_recipes_all);
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        final View extra = activity.findViewById(R.id.extra_drawer);

        list.getView().findViewById(R.id.toolBarFilterBtn).performClick();
        idle();
        assertTrue(drawer.isDrawerOpen(extra));

        final SeekBar time = extra.findViewById(R.id.recipe_filter_preparation_time_seekbar);
        // One DPAD-right key press moves the seek bar a single step, as a user's key would; the
        // label check below expects max. 15 Min. after that one step.
        time.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        extra.findViewById(R.id.btn_apply).performClick();
        idle();

        assertTrue(!drawer.isDrawerOpen(extra));
        // Applying also removes any fragment from the extra drawer, not just closes it.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.extra_drawer));
        final View filtered = current().getView();
        assertEquals(View.VISIBLE, filtered.findViewById(R.id.active_recipe_filter_container).getVisibility());
        assertTrue(((TextView) filtered.findViewById(R.id.active_recipe_filter_label)).getText().toString().contains("max.\u00a015\u00a0Min."));

        // the drawer opens again for the next filter
        filtered.findViewById(R.id.toolBarFilterBtn).performClick();
        idle();
        assertTrue(drawer.isDrawerOpen(extra));
    }

    /** Taps a drawer entry and returns the screen then shown in the main container. */
    private Fragment tap(int navId) {
        // Searched inside the drawer's button container only, so a view with the same id elsewhere
        // in the layout is not clicked.
        final View entry = activity.findViewById(R.id.navigation_drawer_buttons).findViewById(navId);
        entry.performClick();
        idle();
        return current();
    }

    private Fragment current() {
        final FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentById(R.id.fragment_container_main);
    }

    private static String webUrl(Fragment fragment) {
        return ((WebView) fragment.getView().findViewById(R.id.webview)).getUrl();
    }

    /** Runs the main looper for a second, drawing a frame every 16 ms so drawer slides settle. */
    private void idle() {
        final View decor = activity.getWindow().getDecorView();
        // Width and height are at least 1 because createBitmap throws for a zero size, which the
        // decor view has before it is laid out.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms come to 960 ms of looper time, roughly one second of frames.
        for (int i = 0; i < 60; ++i) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Lets the background requests run, handing their results to the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 20 seconds of real time pass without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper delivers results that background threads have posted, and the
            // sleep gives those threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
