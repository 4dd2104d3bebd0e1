/*
 * Darkens the given ImageView with a colour filter from finger down until up, cancel or hover
 * exit, and clears it by setting a null filter.
 */
package com.MIVEVEX.chatapp.utils;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints the image while it is pressed. Returning false lets the click listener still fire.
 */
public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

	/**
	 * The tint laid over the image while it is pressed.
	 */
	private static final int HIGHLIGHT = Color.argb(61, 45, 45, 45);

	private final ImageView imageView;

	public ButtonHighlighterOnTouchListener(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			imageView.setColorFilter(HIGHLIGHT);
		} else if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// Any of these three actions ends the highlight.
			imageView.setColorFilter(null);
		}
		return false;
	}
}
