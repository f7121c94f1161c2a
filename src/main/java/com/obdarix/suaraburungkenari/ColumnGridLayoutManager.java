/*
 * Treats the span count a caller sets as a target column count and, on wide screens, raises the
 * real span count so each column comes close to a reference width divided by that count. It
 * recomputes when attached to a RecyclerView, which it holds weakly. If the view has no width yet,
 * it waits for a one-shot global layout listener. Computed values bypass the overridden setter, so
 * columnCount keeps the caller's request.
 */
package com.obdarix.suaraburungkenari;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A LayoutManager extension to GridLayoutManager that will compute a new
 * span count given a target column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Set on attach and cleared on detach; while empty, computeSpanCount returns the requested
     * count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Waits for the first layout that gives the RecyclerView a width, then recomputes the span
     * count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Before Jelly Bean only the older removal method exists; the listener removes itself
            // first so it fires once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    };

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Goes to the superclass directly so the computed value does not overwrite columnCount.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected int columnCount;

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested column count; computed span counts bypass it, so each recompute
        // starts from the request.
        columnCount = spanCount;
    }

    /**
     * Compute span count from target column count
     *
     * @param numColumns target column count
     *
     * @return calculated span count
     */
    protected final int computeSpanCount(int numColumns) {
        // Tries span counts from numColumns up to numColumns plus 8 and keeps the one whose column
        // width is nearest the target. Example: view width 1200 and reference width 600 with 2
        // columns gives a target of 300; spans 2, 3, 4 give diffs 300, 100, 0, then span 5 gives
        // 60, which is above the previous 0, so the search stops at 4.
        final int minSpanCount = numColumns;
        final int maxSpanCount = numColumns + 8;
        int bestSpanCount = minSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return bestSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Width 0 means the view is not laid out yet; the requested count is used until the
            // listener recomputes.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return bestSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isWideScreen(context)) {
            final int viewWidth = recyclerView.getWidth();
            final int targetColumnWidth
                    = DisplayUtils.getReferenceWidth(context)
                      / numColumns;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            for (int spanCount = minSpanCount; spanCount <= maxSpanCount; spanCount++) {
                int columnWidth = viewWidth / spanCount;
                int diff = Math.abs(columnWidth - targetColumnWidth);
                // A diff equal to the best so far keeps the smaller span count, and the loop goes
                // on.
                if (diff < minDiff) { // keep trying
                    bestSpanCount = spanCount;
                    minDiff = diff;
                } else if (diff > prevDiff) { // if diff increases, finished finding
                    break;
                }
                prevDiff = diff;
            }
        }
        return bestSpanCount;
    }
}
