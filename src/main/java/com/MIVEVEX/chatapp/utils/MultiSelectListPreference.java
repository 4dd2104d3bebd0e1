package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A preference that picks several of its entries in a dialog and keeps the chosen entry values
 * as a string set. The platform's multi-select list preference does all of it.
 */
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference {

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
