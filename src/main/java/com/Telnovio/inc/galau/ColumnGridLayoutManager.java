/*
 * A GridLayoutManager that, on large screens, picks a span count so each column in the
 * RecyclerView is about as wide as the screen width divided by the requested number of columns.
 * setSpanCount records the requested count in spanCount. Attaching to a window computes the count
 * in effect with calculateSpanCount and passes it straight to the superclass, so the requested
 * count is kept. If the view has no width yet, a one-shot layout listener repeats the calculation
 * after layout.
 */
package com.Telnovio.inc.galau;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The requested column count; the count in effect may differ on large screens.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive; it is emptied
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<RecyclerView>(null);

    protected final class LayoutListener implements
        ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; the removal method was
            // renamed in JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly so the requested spanCount is not overwritten by the
            // computed one.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Example: 2 requested columns, a 1000 px view and a 600 px screen give a target of 300. A
     * span of 2 gives 500 (diff 200), 3 gives 333 (diff 33), and 4 gives 250 (diff 50), which is
     * worse than the last diff, so the loop stops and returns 3. Up to 9 counts are tried.
     */
    protected final int calculateSpanCount(int numberOfColumns) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return numberOfColumns;
        }
        // A width of 0 means the view has not been laid out yet, so the preferred count is used
        // until the listener recalculates.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().
                addOnGlobalLayoutListener(
                    new LayoutListener(recyclerView));
            return numberOfColumns;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int preferredSpanCount = numberOfColumns,
                recyclerViewWidth = recyclerView.getWidth(),
                screenWidth = DisplayUtils.getScreenWidth(context),
                currDiff, calculatedSpanCount,
                bestDiff = Integer.MAX_VALUE,
                lastDiff = Integer.MAX_VALUE,
                lastSpanCount = preferredSpanCount,
                differenceInterval = 9;

            // Pick the span count whose column width comes closest to the screen
            // width divided by the preferred number of columns
            for (int i = 0; i < differenceInterval; i++) {
                calculatedSpanCount = numberOfColumns + i;
                currDiff = Math.abs(recyclerViewWidth / calculatedSpanCount -
                    screenWidth / numberOfColumns);
                if (currDiff < bestDiff) {
                    lastSpanCount = calculatedSpanCount;
                    bestDiff = currDiff;
                } else if (currDiff > lastDiff) {
                    break;
                }
                lastDiff = currDiff;
            }
            return lastSpanCount;
        } else {
            // Other screens use the preferred number of columns
            return numberOfColumns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
