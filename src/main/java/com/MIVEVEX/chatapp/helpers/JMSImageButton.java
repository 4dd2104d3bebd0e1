package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 *  Custom button implementation to apply the filter
 *  when pushing the button, taking the icon app.
 */
public class JMSImageButton extends ImageButton {
	private boolean isButtonPressed = false;
	
	// Tells whether background exists in this button
	private boolean usesBackground = false;
	
	// Tells whether background should be used for the bitmask when the
	// filter is applied
	private boolean ignoreBackground = false;
		
	// Time to apply a filter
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
	 * Creates a new JMSImageButton
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JMSImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Creates a new JMSImageButton
	 * 
	 * @param context
	 * @param attrs
	 */
	public JMSImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Creates a new JMSImageButton
	 * 
	 * @param context
	 */
	public JMSImageButton(Context context) {
		super(context);
	}
	
	/**
	 * Press state is kept for onDraw. On release or cancel the button asks for focus, so if it
	 * gets focus it keeps the focused tint.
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
	 * Tints the image, or the background when there is no image. usesBackground becomes true only
	 * for the background, unless forceUsesBackground(true) was called.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Get the first drawable if one exists, otherwise the background
		Drawable d = getDrawable();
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
			Log.i("JMSImageButton", "d == null!");
			return;
		}
		
		// Until the first draw completes, a press is tinted for any target. Afterwards a
		// background target is clear while pressed and tinted while idle.
		if(isButtonPressed) {
			if(!usesBackground || !reversed) {
				// Black at alpha 70 is applied only where the drawable has pixels.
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
		
		// From here on, background targets use the inverted tint.
		reversed = true;
		super.onDraw(canvas);
	}
}
