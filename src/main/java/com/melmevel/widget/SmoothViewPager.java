package com.melmevel.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so only the app moves between its pages.
 */
public class SmoothViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public SmoothViewPager(Context context) {
		super(context);
	}

	public SmoothViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
