/*
 * Draws one dot per adapter page of the bound pager, along either axis. Binding registers this
 * view as the pager's page-change listener, unregistering it from any earlier pager, and copies
 * the pager's current item. Selecting a page moves the filled dot, and each pager event is passed
 * on to the single listener set by setOnPageChangeListener. The page count is read from the
 * adapter on every measure and draw, so notifyDataSetChanged must follow a change in that count.
 */
package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.MIVEVEX.chatapp.helpers.pager.VerticalViewPager;

/**
 * A row or column of dots, one for each page of a {@link VerticalViewPager}; the dot of the
 * current page is filled. It listens to the pager it is bound to and forwards the pager's events
 * to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Pixels from 4dp and 6dp; at density 2 these are 8px and 12px.
	 */
	private final float radius;
	private final float gap;
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private VerticalViewPager viewPager;
	private VerticalViewPager.OnPageChangeListener listener;
	private int currentPage;
	private int orientation = LinearLayout.HORIZONTAL;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 4 * density;
		gap = 6 * density;

		pagePaint.setStyle(Paint.Style.STROKE);
		// One dp of stroke; onMeasure adds this width across the row so the outline, which reaches
		// half a stroke past the radius, fits.
		pagePaint.setStrokeWidth(density);
		pagePaint.setColor(Color.WHITE);
		currentPaint.setStyle(Paint.Style.FILL);
		currentPaint.setColor(Color.WHITE);
	}

	/**
	 * @param orientation LinearLayout.HORIZONTAL or LinearLayout.VERTICAL
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(VerticalViewPager view) {
		// Binding the same pager again returns early, so this view is never registered on it
		// twice.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(VerticalViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Before a pager is bound, only the recorded page and the drawing change.
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(VerticalViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	/**
	 * Zero when unbound or without an adapter: onMeasure then gives just the padding and onDraw
	 * draws nothing.
	 */
	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// For 3 pages at density 2: 3 * 16 + 2 * 12 = 72px along and 16 + 2 = 18px across.
		int along = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * gap);
		int across = (int) Math.ceil(2 * radius + pagePaint.getStrokeWidth());
		int width, height;
		if (orientation == LinearLayout.HORIZONTAL) {
			width = along + getPaddingLeft() + getPaddingRight();
			height = across + getPaddingTop() + getPaddingBottom();
		} else {
			width = across + getPaddingLeft() + getPaddingRight();
			height = along + getPaddingTop() + getPaddingBottom();
		}
		// resolveSize lets an exact size from the parent win and caps the size at an at-most
		// limit.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}

		// dots are centred on the view across the row and start at the padding along it
		float start, across;
		if (orientation == LinearLayout.HORIZONTAL) {
			start = getPaddingLeft() + radius;
			across = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		} else {
			start = getPaddingTop() + radius;
			across = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		}

		for (int i = 0; i < count; i++) {
			// Centres step by one diameter plus the gap: radius 8, gap 12 and no padding give 8,
			// 28 and 48.
			float along = start + i * (2 * radius + gap);
			// A current page outside 0 to count - 1 leaves every dot hollow.
			Paint paint = (i == currentPage) ? currentPaint : pagePaint;
			if (orientation == LinearLayout.HORIZONTAL) {
				canvas.drawCircle(along, across, radius, paint);
			} else {
				canvas.drawCircle(across, along, radius, paint);
			}
		}
	}
}
