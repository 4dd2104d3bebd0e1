package com.MIVEVEX.chatapp.helpers;

import android.text.InputFilter;
import android.text.Spanned;

//max input field min and max value
public class InputFilterMinMax implements InputFilter {

	private int min, max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			// Parses the text as it would read after the edit; non-numeric, empty or
			// int-overflowing input throws and is rejected below.
			int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException nfe) {}
		// Returning empty text drops the edit, while null above keeps it as typed.
		return "";
	}

	private boolean isInRange(int a, int b, int c) {
		// Bounds may be given in either order and both ends are inclusive, so (10, 1) accepts 1
		// through 10.
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}
}
