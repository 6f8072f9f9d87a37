/*
 * Makes a RecyclerView fling move exactly one item, like a pager, rather than as far as the
 * fling's strength would carry it. findTargetSnapPosition picks the neighbour of the snapped view,
 * and the scroller from createSnapScroller animates the list there. That scroller uses the
 * RecyclerView stored on attach, so attaching must happen before any fling.
 */
package de.evlator.ui;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ViewPagerLikeSnapHelper extends LinearSnapHelper {

    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {

        super.attachToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }


    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

        View snapView = findSnapView(layoutManager);
        if (snapView == null) {

            return RecyclerView.NO_POSITION;
        }

        int currentPosition = layoutManager.getPosition(snapView);
        int result = RecyclerView.NO_POSITION;

        if (layoutManager.canScrollHorizontally()) {

            // A negative velocity steps back one item and any other value, zero included, steps
            // forward; when both axes scroll, the vertical result below wins.
            result = velocityX < 0 ? currentPosition - 1 : currentPosition + 1;
        }

        if (layoutManager.canScrollVertically()) {

            result = velocityY < 0 ? currentPosition - 1 : currentPosition + 1;
        }

        // Clamps into 0..itemCount−1: a forward fling from item 4 of 5 gives 5, returned as 4; a
        // backward fling from 0 gives −1, returned as 0; with no items the result is −1, which is
        // NO_POSITION.
        return Math.min(layoutManager.getItemCount() - 1, Math.max(result, 0));
    }

    /**
     * Creates a scroller to be used in the snapping implementation.
     *
     * @param layoutManager
     */
    @Override
    protected LinearSmoothScroller createSnapScroller(RecyclerView.LayoutManager layoutManager) {

        // Without a scroll-vector provider there is no scroller and the fling is not turned into a
        // snap.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {

            return null;
        }

        return new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {

                int[] snapDistances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);

                int dx = snapDistances[0];
                int dy = snapDistances[1];
                // The time follows the longer axis and is zero only when both distances are zero,
                // so a view already in place gets no action update.
                int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));

                if (time > 0) {

                    action.update(dx, dy, time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {

                // 40 ms per inch of screen: at 480 dpi one pixel takes about 0.083 ms.
                return 40f / displayMetrics.densityDpi;
            }
        };
    }

    public static ViewPagerLikeSnapHelper attach(RecyclerView recyclerView) {

        ViewPagerLikeSnapHelper snapHelper = new ViewPagerLikeSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        return snapHelper;
    }
}
