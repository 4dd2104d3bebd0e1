package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A horizontal bar with two thumbs that pick a range between a fixed minimum and maximum. The
 * chosen ends are reported to an {@link OnRangeSeekBarChangeListener} when a thumb is released,
 * and also while it moves if setNotifyWhileDragging(true) was called.
 *
 * @param <T> the number type of the values, e.g. Integer
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Told of the chosen range when a thumb moves.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final int NO_THUMB = 0;
	private static final int MIN_THUMB = 1;
	private static final int MAX_THUMB = 2;

	private final T absoluteMinValue, absoluteMaxValue;
	private final double absoluteMin, absoluteMax;

	// the chosen ends, as fractions of the bar from 0 to 1
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;

	private final float thumbRadius;
	private final float lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int pressedThumb = NO_THUMB;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();

		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		setFocusable(true);
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Moves the left thumb to the value, kept between the minimum and the right thumb.
	 */
	public void setSelectedMinValue(T value) {
		normalizedMin = Math.max(0d, Math.min(normalizedMax, valueToNormalized(value)));
		invalidate();
	}

	/**
	 * Moves the right thumb to the value, kept between the left thumb and the maximum.
	 */
	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.min(1d, Math.max(normalizedMin, valueToNormalized(value)));
		invalidate();
	}

	private double valueToNormalized(T value) {
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
	}

	/**
	 * Turns a fraction of the bar back into a value of the bar's own number type.
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		Number number;
		if (absoluteMinValue instanceof Integer) {
			number = Integer.valueOf((int) Math.round(value));
		} else if (absoluteMinValue instanceof Long) {
			number = Long.valueOf(Math.round(value));
		} else if (absoluteMinValue instanceof Float) {
			number = Float.valueOf((float) value);
		} else {
			number = Double.valueOf(value);
		}
		return (T) number;
	}

	private float normalizedToScreen(double normalized) {
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float x) {
		float width = getWidth() - 2 * thumbRadius;
		if (width <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMin), normalizedToValue(normalizedMax));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (20 * thumbRadius) : MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float minX = normalizedToScreen(normalizedMin);
		float maxX = normalizedToScreen(normalizedMax);

		// the whole bar, then the chosen part of it
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

		drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
		drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? Color.rgb(51, 181, 229) : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius - lineHeight / 2, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineHeight / 2);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(x, y, thumbRadius - lineHeight / 2, paint);
	}

	/**
	 * The thumb within reach of x, the nearer one if both are. When the thumbs lie on each other
	 * the one with more room to move is taken: the left one in the right half of the bar.
	 */
	private int thumbAt(float x) {
		float minDistance = Math.abs(x - normalizedToScreen(normalizedMin));
		float maxDistance = Math.abs(x - normalizedToScreen(normalizedMax));
		if (minDistance > thumbRadius * 2 && maxDistance > thumbRadius * 2) {
			return NO_THUMB;
		}
		if (minDistance == maxDistance) {
			return normalizedMin > 0.5d ? MIN_THUMB : MAX_THUMB;
		}
		return minDistance < maxDistance ? MIN_THUMB : MAX_THUMB;
	}

	private void trackTouch(float x) {
		double normalized = screenToNormalized(x);
		if (pressedThumb == MIN_THUMB) {
			normalizedMin = Math.min(normalized, normalizedMax);
		} else if (pressedThumb == MAX_THUMB) {
			normalizedMax = Math.max(normalized, normalizedMin);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = thumbAt(event.getX());
			if (pressedThumb == NO_THUMB) {
				return super.onTouchEvent(event);
			}
			setPressed(true);
			// keeps a scrolling parent from taking the drag
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			trackTouch(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NO_THUMB) {
				trackTouch(event.getX());
				if (notifyWhileDragging) {
					notifyListener();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb != NO_THUMB) {
				trackTouch(event.getX());
				pressedThumb = NO_THUMB;
				setPressed(false);
				invalidate();
				notifyListener();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NO_THUMB) {
				pressedThumb = NO_THUMB;
				setPressed(false);
				invalidate();
				notifyListener();
			}
			break;
		}
		return true;
	}
}
