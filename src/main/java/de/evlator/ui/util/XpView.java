/*
 * Recolours the overscroll glow of scroll containers by reaching into their private edge-effect
 * fields with reflection. The static initializer looks up those fields by name once per container
 * class and makes them accessible; a name that is not found leaves its constant null. For each
 * container type, a set method reads the current edge effects and hands each one to the shared
 * private helper. The helper creates a missing effect, unwraps an EdgeEffectCompat and sets the
 * color. A register method re-applies the color after each layout, and an overload taking an API
 * level applies it only on older platforms.
 */
package de.evlator.ui.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import androidx.core.widget.EdgeEffectCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.evlator.rezeptebase.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

public class XpView {

    /**
     * Marks the apiLevel parameters that take ALWAYS or a PRE_ constant; with source retention and
     * no members, it is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EdgeGlowColorApi {

    }

    /**
     * Zero makes the versioned setters apply the color on every platform. The PRE_ values are the
     * level from which tinting is skipped: with PRE_LOLLIPOP it runs on KitKat (19) but not on
     * Lollipop (21) or later.
     */
    public static final int ALWAYS = 0;
    public static final int PRE_HONEYCOMB = Build.VERSION_CODES.HONEYCOMB;
    public static final int PRE_KITKAT = Build.VERSION_CODES.KITKAT;
    public static final int PRE_LOLLIPOP = Build.VERSION_CODES.LOLLIPOP;

    private static final Class<ScrollView> CLASS_SCROLL_VIEW = ScrollView.class;
    private static final Class<NestedScrollView> CLASS_NESTED_SCROLL_VIEW = NestedScrollView.class;

    private static final Class<RecyclerView> CLASS_RECYCLER_VIEW = RecyclerView.class;
    /**
     * AbsListView is scanned because the list glow fields are looked up on it; a handle taken from
     * it also reads and writes those fields on its subclasses.
     */
    private static final Class<AbsListView> CLASS_LIST_VIEW = AbsListView.class;
    private static final Class<ViewPager> CLASS_VIEW_PAGER = ViewPager.class;

    /**
     * Accessible handles on each container's private glow fields, or null when the scan finds no
     * field of that name. A null handle makes the matching setter throw at that field and stop
     * quietly.
     */
    private static final Field RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP;
    private static final Field RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM;
    private static final Field RECYCLER_VIEW_FIELD_EDGE_GLOW_LEFT;
    private static final Field RECYCLER_VIEW_FIELD_EDGE_GLOW_RIGHT;
    private static final Field NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP;
    private static final Field NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM;
    private static final Field SCROLL_VIEW_FIELD_EDGE_GLOW_TOP;
    private static final Field SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM;
    private static final Field LIST_VIEW_FIELD_EDGE_GLOW_TOP;
    private static final Field LIST_VIEW_FIELD_EDGE_GLOW_BOTTOM;
    private static final Field VIEW_PAGER_FIELD_EDGE_GLOW_LEFT;
    private static final Field VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT;

    private static final Field EDGE_GLOW_FIELD_EDGE;
    private static final Field EDGE_GLOW_FIELD_GLOW;
    /**
     * Handle on the platform EdgeEffect held inside an EdgeEffectCompat, used to unwrap compat
     * instances before coloring.
     */
    private static final Field EDGE_EFFECT_COMPAT_FIELD_EDGE_EFFECT;

    // looks up the private edge effect fields of the supported views by name
    static {

        // The scan results go into locals first because a static final may be assigned only once;
        // each local is copied into its constant at the end.
        Field recyclerViewFieldEdgeGlowTop = null;
        Field recyclerViewFieldEdgeGlowBottom = null;
        Field recyclerViewFieldEdgeGlowLeft = null;
        Field recyclerViewFieldEdgeGlowRight = null;
        Field nestedScrollViewFieldEdgeGlowTop = null;
        Field nestedScrollViewFieldEdgeGlowBottom = null;
        Field scrollViewFieldEdgeGlowTop = null;
        Field scrollViewFieldEdgeGlowBottom = null;
        Field listViewFieldEdgeGlowTop = null;
        Field listViewFieldEdgeGlowBottom = null;
        Field viewPagerFieldEdgeGlowLeft = null;
        Field viewPagerFieldEdgeGlowRight = null;

        {
            // getDeclaredFields lists only the fields this exact class declares, private ones
            // included; setAccessible lets the later get and set calls bypass private access.
            final Field[] fields = CLASS_RECYCLER_VIEW.getDeclaredFields();

            for (final Field field : fields) {

                switch (field.getName()) {
                    case "mBottomGlow":

                        field.setAccessible(true);

                        recyclerViewFieldEdgeGlowBottom = field;
                        break;
                    case "mLeftGlow":

                        field.setAccessible(true);

                        recyclerViewFieldEdgeGlowLeft = field;
                        break;
                    case "mRightGlow":

                        field.setAccessible(true);

                        recyclerViewFieldEdgeGlowRight = field;
                        break;
                    case "mTopGlow":

                        field.setAccessible(true);

                        recyclerViewFieldEdgeGlowTop = field;
                        break;
                }
            }
        }

        {
            final Field[] fields = CLASS_NESTED_SCROLL_VIEW.getDeclaredFields();

            for (final Field field : fields) {

                switch (field.getName()) {
                    case "mEdgeGlowBottom":

                        field.setAccessible(true);

                        nestedScrollViewFieldEdgeGlowBottom = field;
                        break;
                    case "mEdgeGlowTop":

                        field.setAccessible(true);

                        nestedScrollViewFieldEdgeGlowTop = field;
                        break;
                }
            }
        }

        {
            final Field[] fields = CLASS_SCROLL_VIEW.getDeclaredFields();

            for (final Field field : fields) {

                switch (field.getName()) {
                    case "mEdgeGlowBottom":

                        field.setAccessible(true);

                        scrollViewFieldEdgeGlowBottom = field;
                        break;
                    case "mEdgeGlowTop":

                        field.setAccessible(true);

                        scrollViewFieldEdgeGlowTop = field;
                        break;
                }
            }
        }

        {
            final Field[] fields = CLASS_LIST_VIEW.getDeclaredFields();

            for (final Field field : fields) {

                switch (field.getName()) {
                    case "mEdgeGlowBottom":

                        field.setAccessible(true);

                        listViewFieldEdgeGlowBottom = field;
                        break;
                    case "mEdgeGlowTop":

                        field.setAccessible(true);

                        listViewFieldEdgeGlowTop = field;
                        break;
                }
            }
        }

        {
            final Field[] fields = CLASS_VIEW_PAGER.getDeclaredFields();

            for (final Field field : fields) {

                switch (field.getName()) {
                    case "mLeftEdge":

                        field.setAccessible(true);

                        viewPagerFieldEdgeGlowLeft = field;
                        break;
                    case "mRightEdge":

                        field.setAccessible(true);

                        viewPagerFieldEdgeGlowRight = field;
                        break;
                }
            }
        }

        Field edgeEffectCompatFieldEdgeEffect = null;

        // A missing mEdgeEffect leaves the handle null; coloring a compat effect then throws
        // inside the helper, and the public setter's catch ends the call.
        try {

            edgeEffectCompatFieldEdgeEffect = EdgeEffectCompat.class.getDeclaredField("mEdgeEffect");
            edgeEffectCompatFieldEdgeEffect.setAccessible(true);
        } catch (NoSuchFieldException ignore) {

        }

        RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP = recyclerViewFieldEdgeGlowTop;
        RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM = recyclerViewFieldEdgeGlowBottom;
        RECYCLER_VIEW_FIELD_EDGE_GLOW_LEFT = recyclerViewFieldEdgeGlowLeft;
        RECYCLER_VIEW_FIELD_EDGE_GLOW_RIGHT = recyclerViewFieldEdgeGlowRight;
        NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP = nestedScrollViewFieldEdgeGlowTop;
        NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM = nestedScrollViewFieldEdgeGlowBottom;
        SCROLL_VIEW_FIELD_EDGE_GLOW_TOP = scrollViewFieldEdgeGlowTop;
        SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM = scrollViewFieldEdgeGlowBottom;
        LIST_VIEW_FIELD_EDGE_GLOW_TOP = listViewFieldEdgeGlowTop;
        LIST_VIEW_FIELD_EDGE_GLOW_BOTTOM = listViewFieldEdgeGlowBottom;
        VIEW_PAGER_FIELD_EDGE_GLOW_LEFT = viewPagerFieldEdgeGlowLeft;
        VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT = viewPagerFieldEdgeGlowRight;
        EDGE_GLOW_FIELD_EDGE = null;
        EDGE_GLOW_FIELD_GLOW = null;
        EDGE_EFFECT_COMPAT_FIELD_EDGE_EFFECT = edgeEffectCompatFieldEdgeEffect;
    }

    protected XpView() {

    }

    /**
     * A color of 0, fully transparent in ARGB, registers nothing. Otherwise each layout of the
     * list posts a call to setEdgeGlowColor, so the color is applied after the layout pass and
     * again on every later layout. Each call adds another listener, so registering twice applies
     * the color twice per layout.
     */
    public static void registerEdgeGlowColor(final AbsListView absListView, final int color) {

        if (0 == color) {

            return;
        }

        absListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.post(new Runnable() {
                    @Override
                    public void run() {

                        setEdgeGlowColor(absListView, color);
                    }
                });
            }
        });
    }

    public static void setEdgeGlowColor(final AbsListView absListView, final int color, @EdgeGlowColorApi final int apiLevel) {

        // SDK_INT is never below 0, so ALWAYS needs its own check. With PRE_KITKAT (19), a device
        // on 18 is tinted and one on 19 is not.
        if ((Build.VERSION.SDK_INT < apiLevel) || (ALWAYS == apiLevel)) {

            setEdgeGlowColor(absListView, color);
        }
    }

    public static void setEdgeGlowColor(final AbsListView absListView, final int color) {

        try {

            // The top glow is read and applied before the bottom one, so an exception at the top
            // leaves the bottom untouched. Any exception, including one from a null field handle,
            // is swallowed and the glow keeps its old color.
            final Object edgeGlowTop = LIST_VIEW_FIELD_EDGE_GLOW_TOP.get(absListView);
            setEdgeGlowColor(absListView, LIST_VIEW_FIELD_EDGE_GLOW_TOP, edgeGlowTop, color);
            final Object edgeGlowBottom = LIST_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(absListView);
            setEdgeGlowColor(absListView, LIST_VIEW_FIELD_EDGE_GLOW_BOTTOM, edgeGlowBottom, color);
        } catch (final Exception ignore) {

        }
    }

    /**
     * Same scheme as the list overload: a zero color skips, otherwise the color is re-posted after
     * every layout of the scroll view.
     */
    public static void registerEdgeGlowColor(final ScrollView scrollView, final int color) {

        if (0 == color) {

            return;
        }

        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.post(new Runnable() {
                    @Override
                    public void run() {

                        setEdgeGlowColor(scrollView, color);
                    }
                });
            }
        });
    }

    public static void setEdgeGlowColor(final ScrollView scrollView, final int color, @EdgeGlowColorApi final int apiLevel) {

        // Tints only below apiLevel, or always for ALWAYS.
        if ((Build.VERSION.SDK_INT < apiLevel) || (ALWAYS == apiLevel)) {

            setEdgeGlowColor(scrollView, color);
        }
    }

    public static void setEdgeGlowColor(final ScrollView scrollView, final int color) {

        try {

            // Top, then bottom; an exception from either is swallowed.
            final Object edgeGlowTop = SCROLL_VIEW_FIELD_EDGE_GLOW_TOP.get(scrollView);
            setEdgeGlowColor(scrollView, SCROLL_VIEW_FIELD_EDGE_GLOW_TOP, edgeGlowTop, color);
            final Object edgeGlowBottom = SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(scrollView);
            setEdgeGlowColor(scrollView, SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM, edgeGlowBottom, color);
        } catch (final Exception ignore) {

        }
    }

    /**
     * A zero color registers nothing; otherwise the color is re-posted after every layout of the
     * nested scroll view.
     */
    public static void registerEdgeGlowColor(final NestedScrollView nestedScrollView, final int color) {

        if (0 == color) {

            return;
        }

        nestedScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.post(new Runnable() {
                    @Override
                    public void run() {

                        setEdgeGlowColor(nestedScrollView, color);
                    }
                });
            }
        });
    }

    public static void setEdgeGlowColor(final NestedScrollView nestedScrollView, final int color, @EdgeGlowColorApi final int apiLevel) {

        if ((Build.VERSION.SDK_INT < apiLevel) || (ALWAYS == apiLevel)) {

            setEdgeGlowColor(nestedScrollView, color);
        }
    }

    public static void setEdgeGlowColor(final NestedScrollView nestedScrollView, final int color) {

        try {

            // NestedScrollView's own top and bottom glow fields, read and colored in that order.
            final Object edgeGlowTop = NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP.get(nestedScrollView);
            setEdgeGlowColor(nestedScrollView, NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP, edgeGlowTop, color);
            final Object edgeGlowBottom = NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(nestedScrollView);
            setEdgeGlowColor(nestedScrollView, NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM, edgeGlowBottom, color);
        } catch (final Exception ignore) {

        }
    }

    public static void registerEdgeGlowColor(final RecyclerView recyclerView, final int color) {

        if (0 == color) {

            return;
        }

        // Besides a zero color, a true boolean resource flag skips registration, for RecyclerViews
        // only; the direct setters below ignore that flag.
        if (recyclerView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {

            return;
        }

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.post(new Runnable() {
                    @Override
                    public void run() {

                        setEdgeGlowColor(recyclerView, color);
                    }
                });
            }
        });
    }

    public static void setEdgeGlowColor(final RecyclerView recyclerView, final int color, @EdgeGlowColorApi final int apiLevel) {

        // Tints only below apiLevel, or always for ALWAYS.
        if ((Build.VERSION.SDK_INT < apiLevel) || (ALWAYS == apiLevel)) {

            setEdgeGlowColor(recyclerView, color);
        }
    }

    public static void setEdgeGlowColor(final RecyclerView recyclerView, final int color) {

        try {

            // A RecyclerView has four glows, colored in the order top, bottom, left, right; an
            // exception at any of them skips the rest.
            final Object edgeGlowTop = RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP.get(recyclerView);
            setEdgeGlowColor(recyclerView, RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP, edgeGlowTop, color);
            final Object edgeGlowBottom = RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(recyclerView);
            setEdgeGlowColor(recyclerView, RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM, edgeGlowBottom, color);
            final Object edgeGlowLeft = RECYCLER_VIEW_FIELD_EDGE_GLOW_LEFT.get(recyclerView);
            setEdgeGlowColor(recyclerView, RECYCLER_VIEW_FIELD_EDGE_GLOW_LEFT, edgeGlowLeft, color);
            final Object edgeGlowRight = RECYCLER_VIEW_FIELD_EDGE_GLOW_RIGHT.get(recyclerView);
            setEdgeGlowColor(recyclerView, RECYCLER_VIEW_FIELD_EDGE_GLOW_RIGHT, edgeGlowRight, color);
        } catch (final Exception ignore) {

        }
    }

    /**
     * A zero color registers nothing; otherwise the color is re-posted after every layout of the
     * pager.
     */
    public static void registerEdgeGlowColor(final ViewPager viewPager, final int color) {

        if (0 == color) {

            return;
        }

        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.post(new Runnable() {
                    @Override
                    public void run() {

                        setEdgeGlowColor(viewPager, color);
                    }
                });
            }
        });
    }

    public static void setEdgeGlowColor(final ViewPager viewPager, final int color, @EdgeGlowColorApi final int apiLevel) {

        if ((Build.VERSION.SDK_INT < apiLevel) || (ALWAYS == apiLevel)) {

            setEdgeGlowColor(viewPager, color);
        }
    }

    public static void setEdgeGlowColor(final ViewPager viewPager, final int color) {

        try {

            // A pager scrolls sideways, so only its left and right glows are colored, left first.
            final Object edgeGlowLeft = VIEW_PAGER_FIELD_EDGE_GLOW_LEFT.get(viewPager);
            setEdgeGlowColor(viewPager, VIEW_PAGER_FIELD_EDGE_GLOW_LEFT, edgeGlowLeft, color);
            final Object edgeGlowRight = VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT.get(viewPager);
            setEdgeGlowColor(viewPager, VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT, edgeGlowRight, color);
        } catch (final Exception ignore) {

        }
    }

    /**
     * Creates the edge effect in the given field if it does not exist yet and applies the color.
     */
    private static void setEdgeGlowColor(final ViewGroup viewGroup, final Field field, final Object object, final int color) {

        Object instance = object;

        // A container may not have created its glow yet, so one is created, written into the
        // container's field and sized like the container's drawing area. With clipToPadding, a
        // 1080×1920 view with 16 px left and right padding gets 1048×1920; otherwise it gets the
        // full 1080×1920.
        if (null == instance) {

            // The field's declared type picks the class, so the stored value fits the field: an
            // EdgeEffect field gets a platform EdgeEffect, any other type an EdgeEffectCompat.
            if (field.getType() == EdgeEffect.class) {

                final EdgeEffect edgeEffect;

                try {

                    field.set(viewGroup, edgeEffect = new EdgeEffect(viewGroup.getContext()));

                    if (viewGroup.getClipToPadding()) {

                        edgeEffect.setSize(viewGroup.getMeasuredWidth() - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight(), viewGroup.getMeasuredHeight() - viewGroup.getPaddingTop() - viewGroup.getPaddingBottom());
                    } else {

                        edgeEffect.setSize(viewGroup.getMeasuredWidth(), viewGroup.getMeasuredHeight());
                    }

                    instance = edgeEffect;
                } catch (final IllegalAccessException e) {

                    // If the field cannot be written, the call ends with nothing colored; other
                    // exceptions reach the public setter's catch.
                    return;
                }
            } else {

                final EdgeEffectCompat edgeEffect;

                try {

                    field.set(viewGroup, edgeEffect = new EdgeEffectCompat(viewGroup.getContext()));

                    if (viewGroup.getClipToPadding()) {

                        edgeEffect.setSize(viewGroup.getMeasuredWidth() - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight(), viewGroup.getMeasuredHeight() - viewGroup.getPaddingTop() - viewGroup.getPaddingBottom());
                    } else {

                        edgeEffect.setSize(viewGroup.getMeasuredWidth(), viewGroup.getMeasuredHeight());
                    }

                    instance = edgeEffect;
                } catch (final IllegalAccessException e) {

                    return;
                }
            }
        }

        // Compat wrappers are unwrapped to their platform EdgeEffect, which is the object that
        // receives the color.
        if (instance instanceof EdgeEffectCompat) {

            try {

                instance = EDGE_EFFECT_COMPAT_FIELD_EDGE_EFFECT.get(instance);
            } catch (final IllegalAccessException e) {

                return;
            }
        }

        // A compat wrapper holding no platform effect leaves nothing to color.
        if (null == instance) {

            return;
        }

        // Any remaining value is cast to EdgeEffect; a value of another type throws
        // ClassCastException, which the public setter's catch absorbs.
        final EdgeEffect edgeEffect = (EdgeEffect) instance;

        edgeEffect.setColor(color);
    }
}
