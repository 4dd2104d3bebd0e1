/*
 * An EditText with only the three standard view constructors, each passing its arguments straight
 * to EditText and adding no behaviour of its own.
 */
package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text fields of the profile editor.
 */
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
