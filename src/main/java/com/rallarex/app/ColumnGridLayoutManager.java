/*
 * Lays out a grid whose column count adapts to the attached RecyclerView. On attach, and again
 * after the first layout if the view has no width yet, it replaces the requested span count with
 * the best match found by computeSpanCount. Calls made through this class's setSpanCount record
 * the requested count, while adaptive results go straight to the superclass.
 */
package com.rallarex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, when ScreenUtils.isLargeScreen(..) holds, picks the span count whose column
 * width comes closest to ScreenUtils.getScreenWidth(..) divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * This field has no initializer because GridLayoutManager's constructor calls setSpanCount,
     * and an initializer would run afterwards and reset it. It holds the requested count. A
     * computed count goes only to super, so a re-attach starts from the requested count again.
     */
    protected int spanCount;
    /**
     * Holds the view only while attached; it is emptied on detach, and computeSpanCount then
     * returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>( null );

    public ColumnGridLayoutManager( Context context, int spanCount )
    {
        super( context, spanCount );
    }

    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );

        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow( final RecyclerView recyclerView )
    {
        super.onAttachedToWindow( recyclerView );

        recyclerViewRef = new WeakReference<>( recyclerView );

        // Calls super directly so the computed value does not overwrite the requested count stored
        // in spanCount.
        super.setSpanCount( computeSpanCount( spanCount ) );
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( view, recycler );

        recyclerViewRef = new WeakReference<>( null );
    }

    /**
     * One-shot listener: it unregisters itself before recomputing, so each registration runs at
     * most once. If the width is still 0 at that point, computeSpanCount registers a new updater.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater( RecyclerView recyclerView )
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver()
                    .removeGlobalOnLayoutListener( this );
            }
            else
            {
                recyclerView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener( this );
            }

            ColumnGridLayoutManager.super.setSpanCount( computeSpanCount( spanCount ) );
        }
    }

    /**
     * Tries span counts from the requested count up to eight more, never fewer, and keeps the
     * first one that gives the smallest gap to the target width. Example: screen width 1280 and
     * requested count 2 give a target of 640; with a view width of 1900, count 2 gives 950 (gap
     * 310), count 3 gives 633 (gap 7, best), and count 4 gives 475 (gap 165, larger than 7, so the
     * loop stops). The result is 3.
     */
    protected final int computeSpanCount( int spanCount )
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) return spanCount;

        int bestSpanCount = spanCount;

        // A width of 0 means the view has not been laid out yet, so the requested count is
        // returned for now.
        if (recyclerView.getWidth() == 0)
        {
            // Recompute once the view has been laid out
            recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener( new SpanCountUpdater( recyclerView ) );
        }
        else
        {
            Context context = recyclerView.getContext();

            if (ScreenUtils.isLargeScreen( context ))
            {
                int   totalSpace = recyclerView.getWidth();
                int   targetWidth = ScreenUtils.getScreenWidth( context ) / spanCount;

                int   bestDifference     = Integer.MAX_VALUE;
                int   previousDifference = Integer.MAX_VALUE;
                for (int i = 0; i < 9; ++i)
                {
                    int   newSpanCount = spanCount + i;
                    int   widthPx      = totalSpace / newSpanCount;
                    int   difference   = Math.abs( widthPx - targetWidth );

                    if (difference < bestDifference)
                    {
                        bestDifference = difference;
                        bestSpanCount  = newSpanCount;
                    }
                    else if (difference > previousDifference) break;

                    previousDifference = difference;
                }
            }
        }
        return bestSpanCount;
    }
}
