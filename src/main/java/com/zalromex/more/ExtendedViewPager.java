/*
 * Reports the start and end of each user drag to the screen that hosts the pager. Each constructor
 * walks the context chain once to find a PageDragListener and, if one is found, registers a
 * page-change listener that calls it. The dragging flag pairs every end call with an earlier start
 * call. With no listener in the chain, the pager behaves as a plain ViewPager.
 */
package com.zalromex.more;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that tells its screen when the user starts and stops dragging a page. The screen
 * (the pager's context) receives this by implementing PageDragListener.
 */
public class ExtendedViewPager extends ViewPager {

    public interface PageDragListener {
        void onPageDragStart();

        void onPageDragEnd();
    }

    /**
     * Set on entering SCROLL_STATE_DRAGGING and cleared on the next other state, so onPageDragEnd
     * fires at most once per drag and never without a matching onPageDragStart.
     */
    private boolean dragging = false;

    public ExtendedViewPager(Context context) {
        super(context);
        listenForDrags(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenForDrags(context);
    }

    private void listenForDrags(Context context) {
        // Unwraps ContextWrapper layers until it reaches a listener or a context that wraps
        // nothing.
        while (!(context instanceof PageDragListener) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof PageDragListener)) {
            return;
        }
        final PageDragListener listener = (PageDragListener) context;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_DRAGGING) {
                    dragging = true;
                    listener.onPageDragStart();
                } else if (dragging) {
                    dragging = false;
                    listener.onPageDragEnd();
                }
            }
        });
    }
}
