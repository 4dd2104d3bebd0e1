package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits: on one line its width, on several lines its
 * height. The text never grows past the size that was set, nor shrinks below the minimum.
 */
public class AutoResizeTextView extends TextView {

	// the size set on the view, which the text starts from each time it is fitted
	private float maxTextSize;
	private float minTextSize;
	private boolean needsResize = false;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * @param minTextSize the smallest size, in pixels, the text is shrunk to
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestResize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		requestResize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestResize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	private void requestResize() {
		needsResize = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0) {
			return;
		}

		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		while (size > minTextSize && !fits(text, paint, size, width, height)) {
			size = Math.max(minTextSize, size - 1);
		}
		// the view's own setter, so the size set from outside stays the maximum
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		needsResize = false;
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		if (getMaxLines() == 1) {
			return paint.measureText(text, 0, text.length()) <= width;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		return layout.getHeight() <= height;
	}
}
