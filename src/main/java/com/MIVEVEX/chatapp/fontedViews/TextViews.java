package com.MIVEVEX.chatapp.fontedViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * TextViews that draw their text in a font of the app's assets/fonts. In a layout they are
 * written as &lt;view class="com.MIVEVEX.chatapp.fontedViews.TextViews$RobotoLight" ... /&gt;.
 */
public class TextViews {

	private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

	/**
	 * Each font file is read once and shared by all views that use it.
	 */
	private static synchronized Typeface typeface(Context context, String file) {
		Typeface typeface = TYPEFACES.get(file);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + file);
			TYPEFACES.put(file, typeface);
		}
		return typeface;
	}

	/**
	 * Text in Roboto Light.
	 */
	public static class RobotoLight extends TextView {

		public RobotoLight(Context context) {
			super(context);
			setTypeface(typeface(context, "Roboto-Light.ttf"));
		}

		public RobotoLight(Context context, AttributeSet attrs) {
			super(context, attrs);
			setTypeface(typeface(context, "Roboto-Light.ttf"));
		}

		public RobotoLight(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setTypeface(typeface(context, "Roboto-Light.ttf"));
		}
	}

	/**
	 * Text in Roboto Condensed Light.
	 */
	public static class RobotoCondensedLight extends TextView {

		public RobotoCondensedLight(Context context) {
			super(context);
			setTypeface(typeface(context, "RobotoCondensed-Light.ttf"));
		}

		public RobotoCondensedLight(Context context, AttributeSet attrs) {
			super(context, attrs);
			setTypeface(typeface(context, "RobotoCondensed-Light.ttf"));
		}

		public RobotoCondensedLight(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setTypeface(typeface(context, "RobotoCondensed-Light.ttf"));
		}
	}
}
