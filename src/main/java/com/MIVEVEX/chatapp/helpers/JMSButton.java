package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Custom button implementation for perform filter
 * when pushing button, gets the icon app.
 */

public class JMSButton extends Button{
	private boolean isButtonPressed = false;
	
	// tells whether background exists in this button
	private boolean usesBackground = false;
	
	// tells whether background should be used for the bitmask when the
	// filter is applied
	private boolean ignoreBackground = false;
		
	// time to apply a filter
	private boolean reversed = false;
	
	/**
	 * Color of button when enabled
	 */
	public static int COLOR_ENABLED = Color.WHITE;
	
	/**
	 * Color of button when disabled
	 */
	public static int COLOR_DISABLED = Color.GRAY;
	
	/**
	 * Creates a new JMSButton
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JMSButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Creates a new JMSButton
	 * 
	 * @param context
	 * @param attrs
	 */
	public JMSButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Creates a new JMSButton
	 * 
	 * @param context
	 */
	public JMSButton(Context context) {
		super(context);
	}
	
	/**
	 * Sets the drawable image of this button to the given drawable
	 * 
	 * @param drawable The new drawable image for this button
	 */
	public void setDrawable(Drawable drawable) {
		// Only replaces an existing top drawable; a button without one is left unchanged.
		if(getCompoundDrawables()[1] == null) return;
		
		this.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

		
	/**
	 * Dims the top drawable, or the background when there is none, to alpha 100 of 255 while
	 * disabled. With neither, only the enabled state changes and the text color is kept.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// get the first drawable if one exists, otherwise the background
		Drawable d = getCompoundDrawables()[1];
		if(d == null) {
			d = this.getBackground();
		}
		
		if(d == null) {
			super.setEnabled(enabled);
			return;
		}
		else {
			if(enabled) {
				d.setAlpha(255);
				setTextColor(JMSButton.COLOR_ENABLED);
			}
			else {
				d.setAlpha(100);
				setTextColor(JMSButton.COLOR_DISABLED);
			}
			super.setEnabled(enabled);
		}
	}
	
	/**
	 * Press state is kept for onDraw. On release or cancel the button asks for focus, so if focus
	 * is granted it keeps the focused tint afterwards.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isEnabled() && isClickable()) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				isButtonPressed = true;
				invalidate();
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				isButtonPressed = false;
				this.requestFocus();
				invalidate();
			}
			return super.onTouchEvent(event);
		}
		else
			return super.onTouchEvent(event);
	}
		
	/**
	 * Override usesBackground member to the background to be
	 * implemented. The background is implemented for the ability to
	 * apply the filter for the regular mode of an image, but they have
	 * an input file background, but not the desired filter.
	 * 
	 * @param ignore
	 */
	public void forceUsesBackground(boolean ignore) {
		ignoreBackground = ignore;
	}
	
	/**
	 * Picks the tint target the same way as setEnabled. usesBackground becomes true only when the
	 * background is the target, and forceUsesBackground(true) makes a background behave like a
	 * drawable.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// get the first drawable if one exists, otherwise the background
		Drawable d = getCompoundDrawables()[1];
		if(d == null) {
			d = this.getBackground();
			
			if(ignoreBackground) {
				usesBackground = false;
			}
			else {
				usesBackground = true;
			}
		}
		
		if(d == null) {
			super.onDraw(canvas);
			Log.i("JMSButton", "d == null!");
			return;
		}
		
		// On the first draw reversed is still false, so a press is tinted whatever the target.
		// After that a background target is inverted: clear while pressed, tinted while idle.
		if(isButtonPressed) {
			if(!usesBackground || !reversed) {
				// Darkens with black at alpha 70 of 255, and only over the drawable's own pixels,
				// so transparent areas stay clear.
				d.setColorFilter(Color.argb(70, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
			}
			else {
				if(usesBackground) {
					d.setColorFilter(null);
				}
			}
		}
		else {
			if(this.isFocused()) {
				d.setColorFilter(Color.argb(70, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
			}
			else {
				if(usesBackground && reversed) {
					d.setColorFilter(Color.argb(70, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				}
				else {
					d.setColorFilter(null);
				}
			}
		}
		
		// Set after the first draw; every later draw uses the inverted tint for background
		// targets.
		reversed = true;
		super.onDraw(canvas);
	}
}
