package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle: the image and background are clipped to the largest circle
 * that fits in the view.
 */
public class RoundedImageView extends ImageView {

	private final Path clip = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		clip.reset();
		clip.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);

		int saved = canvas.save();
		canvas.clipPath(clip);
		super.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
