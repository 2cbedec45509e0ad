/*
 * Picks a grid's column count so that each column stays close to a reference width, recomputing
 * the count from the RecyclerView's actual width. The view is held through a weak reference that
 * is set on attach and cleared on detach. computeSpanCount falls back to the count given at
 * construction when there is no view or adaptive columns are off. When the view has no width yet,
 * a one-shot SpanCountUpdater waits for the next global layout and applies the recomputed count
 * then.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts the number of columns to the RecyclerView's width
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so that the manager does not keep a detached view alive; the reference starts
     * empty.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the last count applied, which the setSpanCount override keeps up to date.
     */
    protected int spanCount;
    /**
     * Base count: the target column width is the reference width divided by this value.
     */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // Uses the count given at construction as the base, so re-attaching gives the same count
        // for the same width.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return defaultSpanCount;
        else if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view is not laid out yet. The listener recomputes after
            // layout, and the base count is used until then.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        } else {

            Context context = recyclerView.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {
                int totalWidth = recyclerView.getWidth();
                // Integer division, so any remainder is dropped.
                int defaultColumnWidth = DisplayUtils.getReferenceWidth(context) /
                        defaultSpanCount;
                int numColumns = defaultSpanCount;
                int bestResult = Integer.MAX_VALUE;
                int previousResult = bestResult;
                // Tries from the base count up to base+8 columns and keeps the closest column
                // width, where a tie keeps the smaller count. Example: reference 720 with base 2
                // gives a target of 360. At width 1080, 2 columns are 540 wide (off by 180), 3 are
                // 360 (off by 0) and 4 are 270 (off by 90, worse than before), so the loop stops
                // and returns 3.
                for (int i = 0; i < 9; i++) {
                    int newNumColumns = defaultSpanCount + i;
                    int columnWidth = totalWidth / newNumColumns;
                    int result = Math.abs(columnWidth - defaultColumnWidth);
                    if (result < bestResult) {
                        // Keep track of best so far for return value and
                        // for early break test
                        bestResult = result;
                        numColumns = newNumColumns;
                    } else if (result > previousResult) {
                        // Results are getting worse,
                        // don't bother trying more columns
                        break;
                    }
                    previousResult = result;
                }
                return numColumns;
            } else {
                return defaultSpanCount;
            }
        }
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            super();
            this.recyclerView = view;
        }

        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before anything else so that it fires only once.
                // Below API 16 only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Takes the layout manager from the view rather than this outer instance.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The count given at construction is the base, so the result is never below it.
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

}
