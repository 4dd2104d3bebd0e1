package com.MIVEVEX.chatapp.helpers.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages up and down. Its pages are moved from the horizontal strip onto a
 * vertical one, and touch events have their axes swapped, so a vertical swipe pages the way a
 * horizontal one does in a ViewPager. Its OnPageChangeListener is the ViewPager's.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Cancels each page's horizontal offset and moves it by as much of its height instead.
	 */
	private static class VerticalPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			page.setTranslationX(page.getWidth() * -position);
			page.setTranslationY(page.getHeight() * position);
		}
	}

	/**
	 * Maps the event's y onto x and x onto y, scaled to the view's sides.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0) {
			ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
		}
		return ev;
	}

	/** Pages only up and down, so a parent pager may take a horizontal swipe. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// swapped back, so the children get the event as it came
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
