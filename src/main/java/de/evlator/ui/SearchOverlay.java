package de.evlator.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.model.SearchOverlayResultRecyclerAdapter;
import de.evlator.rezeptebase.R;
import de.evlator.widget.FadeFrameLayout;

/**
 * Full-screen search layer that dims the screen and moves its input row over a source view. Show
 * and hide run as multi-step animations tracked as bits in aFlags.
 */
public class SearchOverlay extends RelativeLayout {

    /**
     * Persistent options, kept until the overlay is fully hidden. The bits do not overlap PFlag,
     * so both share one int.
     */
    private interface Flag {

        int SHOWN   = 0x0001;

        int REVEALED = 0x0002;

        int FADE_ON_SEARCH = 0x0004;
    }

    /**
     * Per-phase progress bits. Clearing MASK resets a phase; a hide is only accepted while none of
     * these except SEARCHED is set.
     */
    private interface PFlag {

        int SHOWING = 0x0008;

        int HIDING = 0x0010;

        int INPUT_DONE  = 0x0020;

        int REVEALING_TRIGGERED = 0x0040;

        int REVEALING_DONE = 0x0080;

        int BACKGROUND_TRIGGERED = 0x0100;

        int BACKGROUND_DONE = 0x0200;

        int TRANSITION_TRIGGERED = 0x0400;

        int TRANSITION_DONE = 0x0800;

        int SEARCHED = 0x1000;

        int MASK    =   //
            SHOWING |   //
            HIDING |    //
            INPUT_DONE |    //
            REVEALING_TRIGGERED |   //
            REVEALING_DONE |    //
            BACKGROUND_TRIGGERED |  //
            BACKGROUND_DONE |   //
            TRANSITION_TRIGGERED |  //
            TRANSITION_DONE |   //
            SEARCHED;
    }

    public interface SearchReceiver {

        void onSearch(String searchfor);
    }

    private static final int FLAG_SHOWN     = Flag.SHOWN;

    private static final int FLAG_REVEALED  = Flag.REVEALED;

    private static final int FLAG_FADE_ON_SEARCH    = Flag.FADE_ON_SEARCH;

    private static final int PFLAG_SHOWING  = PFlag.SHOWING;

    private static final int PFLAG_HIDING   = PFlag.HIDING;

    private static final int PFLAG_INPUT_DONE   = PFlag.INPUT_DONE;

    private static final int PFLAG_REVEALING_TRIGGERED  = PFlag.REVEALING_TRIGGERED;

    private static final int PFLAG_REVEALING_DONE   = PFlag.REVEALING_DONE;

    private static final int PFLAG_BACKGROUND_TRIGGERED = PFlag.BACKGROUND_TRIGGERED;

    private static final int PFLAG_BACKGROUND_DONE  = PFlag.BACKGROUND_DONE;

    private static final int PFLAG_TRANSITION_TRIGGERED = PFlag.TRANSITION_TRIGGERED;

    private static final int PFLAG_TRANSITION_DONE  = PFlag.TRANSITION_DONE;

    private static final int PFLAG_SEARCHED = PFlag.SEARCHED;

    private static final int PFLAG_MASK     = PFlag.MASK;

    private static final long DEFAULT_ANIMATION_DURATION    = 200;

    /**
     * Static, so every overlay instance shares them. The hide reveal reads the source location
     * written by the most recent show().
     */
    private static final int[] sSourceLocation  = new int[2];

    private static final int[] sOverlayLocation = new int[2];

    //  generic and animation flags
    private int aFlags;

    private SearchReceiver aSearchReceiver;
    //  a reference to the "source" view that triggered the search overlay
    private View aSource;
    //  start time of the background animation
    private long aOffsetTime;

    private final ViewGroup aInputContainer;
    private final EditText aInput;
    private final CharSequence aInputHint;    //  to restore the hint after searching
    //  the reset button for the input field
    private FadeFrameLayout aBtnReset;
    private final RecyclerView aRecyclerView;
    private final SearchOverlayResultRecyclerAdapter aAdapter;

    public SearchOverlay(final Context context) {

        this(context, null);
    }

    public SearchOverlay(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public SearchOverlay(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        this(context, attrs, defStyleAttr, 0);
    }

    public SearchOverlay(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {

        super(context, attrs, defStyleAttr);

        //  inflate the ui
        inflate(context, R.layout.overlay_search, this);

        //  initialize the search UI
        aInputContainer = findViewById(R.id.overlay_search_input_container);
        final LayoutTransition layoutTransition = aInputContainer.getLayoutTransition();
        // All five change types use the same 120 ms, so the input row and list settle together.
        layoutTransition.setDuration(LayoutTransition.APPEARING, 120L);
        layoutTransition.setDuration(LayoutTransition.CHANGE_APPEARING, 120L);
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, 120L);
        layoutTransition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 120L);
        layoutTransition.setDuration(LayoutTransition.CHANGING, 120L);
        //  setup listener to trigger final state for the overlay upon animation end
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {

            int aTransitionCount    = 0;

            @Override
            public void startTransition(final LayoutTransition transition, final ViewGroup container, final View view, final int transitionType) {

                // Counts transitions that overlap; the first one to start clears DONE.
                if (aTransitionCount++ == 0)
                    aFlags &= ~PFLAG_TRANSITION_DONE;
            }

            @Override
            public void endTransition(final LayoutTransition transition, final ViewGroup container, final View view, final int transitionType) {

                // DONE is set only once every running transition has ended. While hiding, only the
                // end of CHANGE_DISAPPEARING counts.
                if (--aTransitionCount == 0
                    && ((aFlags & PFLAG_TRANSITION_TRIGGERED) != 0)
                    && ((aFlags & PFLAG_HIDING) == 0 || transitionType == LayoutTransition.CHANGE_DISAPPEARING)) {
                    //  let's give it one additional frame for the ui to calmdown
                    aFlags |= PFLAG_TRANSITION_DONE;
                    postDelayed(() -> SearchOverlay.this.updateAnimation(), 80L);
                }
            }
        });

        aInput = findViewById(R.id.overlay_search_input);
        aInput.setOnEditorActionListener((textView, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (search(textView.getText().toString())) {
                    aFlags |= PFLAG_SEARCHED;
                    SearchOverlay.this.hide(true);
                }

                return true;
            }

            return false;
        });
        aInputHint = aInput.getHint();
        aInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

                //  only update while shown and not hiding
                if ((aFlags & PFLAG_HIDING) == 0 && (aFlags & FLAG_SHOWN) != 0)
                    aAdapter.setKeywords(s.toString());

                if (s.length() == 0)
                    aBtnReset.hide();
                else
                    aBtnReset.show();
            }
        });
        aBtnReset = findViewById(R.id.btn_reset);
        aBtnReset.setOnClickListener(view -> aInput.setText(null));

        //  generate the list adapter
        aRecyclerView = findViewById(R.id.overlay_search_result);
        aAdapter = new SearchOverlayResultRecyclerAdapter();
        aAdapter.setOnKeywordsClickedListener(keywords -> {

            if (search(keywords)) {
                aFlags |= PFLAG_SEARCHED;
                hide(true);
            }
        });
        aRecyclerView.setAdapter(aAdapter);
        aRecyclerView.setVisibility(View.GONE);
        //  add listener to get rid of the list as soon as the content gets cleared
        aAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                //  hide if the content is empty
                if (SearchOverlay.this.aAdapter.getItemCount() == 0)
                    SearchOverlay.this.aRecyclerView.setVisibility(View.GONE);
                else
                    SearchOverlay.this.aRecyclerView.setVisibility(View.VISIBLE);
            }
        });

        //  initially hide the whole view
        setVisibility(View.INVISIBLE);
        // Clickable, so taps on the dimmed area stop here and reach performClick() instead of the
        // views below.
        setClickable(true);
    }

    private boolean search(final String keywords) {

        // Runs of spaces collapse and the ends are trimmed. "  ab   c " becomes "ab c"; " a "
        // becomes "a" and is rejected.
        final String searchfor = keywords.replaceAll(" {2,}", " ").trim();

        //  search only for keywords with at least 2 characters
        if (searchfor.length() < 2) {
            Toast.makeText(getContext(), "Die Suche muss mindestens zwei Buchstaben enthalten", Toast.LENGTH_SHORT).show();
            return false;
        }

        // With no receiver this still returns true, so the caller hides the overlay.
        if (aSearchReceiver != null)
            aSearchReceiver.onSearch(searchfor);

        return true;
    }

    public void show(final View source, final boolean allowReveal, final boolean fadeOnSearch) {

        //  don't show an already visible overlay
        if ((aFlags & FLAG_SHOWN) != 0)
            return;

        //  mark search as showing
        aFlags |= FLAG_SHOWN | PFLAG_SHOWING;

        //  update flag to allow transition and fade as option
        if (fadeOnSearch)
            aFlags |= FLAG_FADE_ON_SEARCH;

        //  force the layout of the input container
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)aInputContainer.getLayoutParams();
        // Forces a measure and layout now if one is pending, so getHeight() below is valid for
        // centering.
        if (aInputContainer.isLayoutRequested() || aInputContainer.isDirty()) {
            final int childWidthSpec = getChildMeasureSpec(getWidth() - layoutParams.leftMargin - layoutParams.rightMargin, getPaddingLeft() + getPaddingRight(), layoutParams.width);
            final int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            aInputContainer.measure(childWidthSpec, childHeightSpec);
            aInputContainer.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + aInputContainer.getMeasuredWidth(), layoutParams.topMargin + aInputContainer.getMeasuredHeight());
        }

        //  position the input container to align with the source
        source.getLocationOnScreen(sSourceLocation);
        getLocationOnScreen(sOverlayLocation);
        // Centers the row vertically on the source. Example: source top 300, overlay top 100,
        // source height 56, row height 48 gives 200 + 4 = 204.
        layoutParams.topMargin = sSourceLocation[1] - sOverlayLocation[1] + (source.getHeight() - aInputContainer.getHeight()) / 2;
        // Moves the row right away. The new topMargin keeps it there on the next layout pass.
        ViewCompat.offsetTopAndBottom(aInputContainer, layoutParams.topMargin - aInputContainer.getTop());
        // Undoes the alpha left by a previous fade-out hide.
        aInputContainer.setAlpha(1f);

        //  if we want to reveal, we have to prepare it by storing the source and update the flags
        if (allowReveal) {
            aSource = source;
            aFlags |= FLAG_REVEALED;
        }

        //  make the overlay visible
        setVisibility(View.VISIBLE);

        //  initiate the animation
        updateAnimation();
    }

    public void hide(final boolean animate) {

        // Accepted only when shown and idle. During the show animation or an ongoing hide the call
        // does nothing.
        if ((aFlags & FLAG_SHOWN) != 0 && (aFlags & (PFLAG_MASK & ~PFLAG_SEARCHED)) == 0) {
            if (animate) {
                //  only just mark that the overlay need to be finished
                aFlags |= PFLAG_HIDING;

                //  and let the animation update the ui before finishing
                updateAnimation();
            }
            else {
                //  completely clean up the whole search
                final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(aInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    aInput.clearFocus();
                }
                // Runs while SHOWN is still set, so the watcher passes an empty keyword string to
                // the adapter. The adapter is cleared afterwards.
                if (!TextUtils.isEmpty(aInput.getText()))
                    aInput.setText(null);

                //  skip drawing, since it's all transparent anyway
                setWillNotDraw(true);

                //  remove ALL flags
                aFlags &= ~(FLAG_SHOWN | FLAG_REVEALED | FLAG_FADE_ON_SEARCH | PFLAG_MASK);

                //  clear content
                if (aAdapter.getItemCount() > 0)
                    aAdapter.clear();

                //  hide the overlay
                setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateAnimation() {

        if ((aFlags & PFLAG_HIDING) != 0) {
            //  start finishing
            //  if not already triggered, remove the focus on input
            if ((aFlags & PFLAG_INPUT_DONE) == 0) {
                aFlags |= PFLAG_INPUT_DONE;
                final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(aInput.getWindowToken(), 0);
                if (!TextUtils.isEmpty(aInput.getText()))
                    aInput.setText(null);
                // Puts back the hint that show() removed.
                if (aInputHint != null && TextUtils.isEmpty(aInput.getHint()))
                    aInput.setHint(aInputHint);
            }

            //  if not already done, check if the animation completed
            if ((aFlags & PFLAG_TRANSITION_DONE) == 0) {
                //  if not already triggered, wait for the other transitions to be done
                if ((aFlags & PFLAG_TRANSITION_TRIGGERED) != 0)
                    return;
                // Clearing the list drives the container's layout transition. Its listener sets
                // TRANSITION_DONE and calls back in here.
                if (aAdapter.getItemCount() > 0) {
                    aFlags |= PFLAG_TRANSITION_TRIGGERED;
                    aAdapter.clear();
                    return;
                }

                aFlags |= PFLAG_TRANSITION_DONE;
            }

            //  if not already triggered, start the background animation
            if ((aFlags & PFLAG_BACKGROUND_DONE) == 0 && (aFlags & PFLAG_BACKGROUND_TRIGGERED) == 0) {
                aFlags |= PFLAG_BACKGROUND_TRIGGERED;
                // Zero marks "not started"; computeScroll() stores the real start time on its
                // first frame.
                aOffsetTime = 0;

                //  enable drawing
                setWillNotDraw(false);
                //  start animation
                ViewCompat.postInvalidateOnAnimation(this);
            }

            //  if not already triggered, check if we need to reveal an source or just settle
            if ((aFlags & PFLAG_REVEALING_DONE) == 0 && (aFlags & PFLAG_REVEALING_TRIGGERED) == 0) {
                // No reveal, and either no fade requested or no search done: the input row is not
                // animated at all.
                if ((aFlags & FLAG_REVEALED) == 0 && ((aFlags & FLAG_FADE_ON_SEARCH) == 0 || (aFlags & PFLAG_SEARCHED) == 0)) {
                    //  no animation at all, we are done already
                    aFlags |= PFLAG_REVEALING_DONE;
                }
                else {
                    aFlags |= PFLAG_REVEALING_TRIGGERED;

                    Animator revealing;
                    if ((aFlags & FLAG_REVEALED) != 0) {
                        //  reveal to the center of the source view
                        final int centerX = sSourceLocation[0] + aInput.getLeft();
                        final int centerY = aSource.getHeight() / 2;
                        // Distance from the center to the container's top-left corner. Example:
                        // centerX 120, centerY 24 gives about 122.4.
                        final float targetRadius = (float)Math.hypot(centerX, centerY);
                        // Runs from full radius to 0, the reverse of the show reveal.
                        revealing = ViewAnimationUtils.createCircularReveal(aInputContainer, centerX, centerY, targetRadius, 0f);
                    }
                    else {
                        //  fade out the whole thing
                        revealing = ObjectAnimator.ofFloat(aInputContainer, View.ALPHA, 1f, 0f);
                        revealing.setDuration(DEFAULT_ANIMATION_DURATION);
                    }

                    //  update the flag upon complete to indicated the animation is done
                    revealing.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(final Animator animation) {

                            SearchOverlay.this.aFlags |= PFLAG_REVEALING_DONE;
                            SearchOverlay.this.updateAnimation();
                        }
                    });
                    revealing.start();
                }
            }

            //  if all is done, clean up ui and hide the view
            if ((aFlags & PFLAG_BACKGROUND_DONE) != 0 && (aFlags & PFLAG_REVEALING_DONE) != 0) {
                //  mark search as not shown
                aFlags &= ~(FLAG_SHOWN | FLAG_REVEALED | FLAG_FADE_ON_SEARCH | PFLAG_MASK);

                //  reset internals
                aSource = null;

                setVisibility(View.INVISIBLE);
            }
        }
        else if ((aFlags & PFLAG_SHOWING) != 0) {
            //  start revealing
            if ((aFlags & PFLAG_INPUT_DONE) == 0) {
                aFlags |= PFLAG_INPUT_DONE;
                aInput.requestFocus();
                if (aInputHint != null)
                    aInput.setHint(null);

                final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(aInput, InputMethodManager.SHOW_IMPLICIT);
                    aInput.requestFocus();
                }
            }

            if ((aFlags & PFLAG_BACKGROUND_DONE) == 0 && (aFlags & PFLAG_BACKGROUND_TRIGGERED) == 0) {
                aFlags |= PFLAG_BACKGROUND_TRIGGERED;
                aOffsetTime = 0;

                //  enable drawing
                setWillNotDraw(false);
                //  start animation
                ViewCompat.postInvalidateOnAnimation(this);
            }

            if ((aFlags & PFLAG_REVEALING_DONE) == 0 && (aFlags & PFLAG_REVEALING_TRIGGERED) == 0) {
                if ((aFlags & FLAG_REVEALED) != 0) {
                    aFlags |= PFLAG_REVEALING_TRIGGERED;

                    //  reveal in the center of the source view
                    final int centerX = sSourceLocation[0] + aInput.getLeft();
                    final int centerY = aSource.getHeight() / 2;
                    final float targetRadius = (float)Math.hypot(centerX, centerY);
                    final Animator revealing = ViewAnimationUtils.createCircularReveal(aInputContainer, centerX, centerY, 0f, targetRadius);
                    //  update the flag upon complete to indicated the animation is done
                    revealing.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(final Animator animation) {

                            SearchOverlay.this.aFlags |= PFLAG_REVEALING_DONE;
                            SearchOverlay.this.updateAnimation();
                        }
                    });
                    //  initiate the revealing
                    revealing.start();
                }
                else {
                    //  no animation at all, we are done already
                    aFlags |= PFLAG_REVEALING_DONE;
                }
            }

            // Show is complete. Clearing all phase bits is what lets hide() run afterwards.
            if ((aFlags & PFLAG_BACKGROUND_DONE) != 0 && (aFlags & PFLAG_REVEALING_DONE) != 0) {
                //  show last search results if available
                if (aAdapter.hasHistory())
                    aAdapter.setKeywords(null);

                //  remove flags for searching on the next show
                aFlags &= ~PFLAG_MASK;
            }
        }
    }

    @Override
    public boolean performClick() {

        // super returns false when no click listener is set. A tap on the dim area then hides the
        // overlay, and the click is always reported as handled.
        if (!super.performClick()) {
            //  if the overlay is shown, eat the click and finish the overlay
            playSoundEffect(SoundEffectConstants.CLICK);
            hide(true);
        }

        return true;
    }

    /**
     * Used as the per-frame hook for the background fade. Frames come from
     * postInvalidateOnAnimation().
     */
    @Override
    public void computeScroll() {

        super.computeScroll();

        //  flags as they were before the animation step
        final int flags = aFlags;

        if ((flags & PFLAG_MASK) == 0) {
            // 0x9B is 155, the same full opacity the fade reaches.
            if ((flags & FLAG_SHOWN) != 0)
                setBackgroundColor(0x9B000000);
            else
                setBackgroundColor(0x00000000);

            setWillNotDraw(true);
        }
        else if ((flags & PFLAG_BACKGROUND_TRIGGERED) != 0 && (flags & PFLAG_BACKGROUND_DONE) == 0) {
            final long now = SystemClock.uptimeMillis();

            if (aOffsetTime == 0)
                aOffsetTime = now;

            // Elapsed time over 200 ms, clamped to 0..1. Example: 100 ms gives 0.5.
            float alpha = Math.max(0, Math.min(1, (now - aOffsetTime) / (float)DEFAULT_ANIMATION_DURATION));
            if (alpha == 1f) {
                aFlags |= PFLAG_BACKGROUND_DONE;
                aOffsetTime = 0;

                //  disable drawing
                setWillNotDraw(true);
                //  trigger the next part of the animation
                updateAnimation();
            }
            else {
                setWillNotDraw(false);
                ViewCompat.postInvalidateOnAnimation(this);
            }


            if ((flags & PFLAG_HIDING) != 0)
                alpha = 1 - alpha;

            // Example: alpha 0.5 gives (int)77.5 = 77, so 0x4D000000.
            setBackgroundColor((int)(alpha * 155) << 24);
        }
    }

    public boolean isOverlayShown() {

        return (aFlags & FLAG_SHOWN) != 0;
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {

        //  consume the back key to only hide the overlay (if it's shown)
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            hide(true);

        // The event is still passed to super, and its result is returned.
        return super.dispatchKeyEventPreIme(event);
    }

    public void setSearchReceiver(final SearchReceiver receiver) {

        aSearchReceiver = receiver;
    }

    public void unsetSearchReceiver(final SearchReceiver receiver) {

        // Only the currently set receiver can clear itself. A later receiver is not dropped by an
        // earlier owner, and null is ignored.
        if (receiver != null && aSearchReceiver == receiver)
            setSearchReceiver(null);
    }
}
