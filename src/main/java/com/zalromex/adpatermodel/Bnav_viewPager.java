package com.zalromex.adpatermodel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's pager. Only the bottom bar switches its pages, so swiping is off.
 */
public class Bnav_viewPager extends ViewPager {

    public Bnav_viewPager(Context context) {
        super(context);
    }

    public Bnav_viewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
