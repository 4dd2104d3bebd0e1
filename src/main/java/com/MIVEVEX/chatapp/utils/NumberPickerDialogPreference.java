/*
 * A preference that lets the user choose a whole number from 0 to 300 on a non-wrapping wheel in a
 * dialog, and saves it as an int. The stored value is loaded or seeded when the preference is
 * bound, and it changes only after a positive close that the change listener accepts.
 */
package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * A preference that picks a whole number in a dialog and keeps it as an int: the height in
 * centimetres, from 0 to 300 like the typed height.
 */
public class NumberPickerDialogPreference extends DialogPreference {

	private static final int MIN_VALUE = 0;
	private static final int MAX_VALUE = 300;

	private int value = MIN_VALUE;
	private NumberPicker picker;

	public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new NumberPicker(getContext());
		picker.setMinValue(MIN_VALUE);
		picker.setMaxValue(MAX_VALUE);
		picker.setWrapSelectorWheel(false);
		picker.setValue(value);
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Clearing focus makes the picker take a number still being typed, so getValue sees
			// it.
			picker.clearFocus();
			int picked = picker.getValue();
			// If a listener rejects the pick, both the field and the stored value keep their old
			// number.
			if (callChangeListener(picked)) {
				value = picked;
				persistInt(picked);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, MIN_VALUE);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// When nothing is stored, the current field value is kept, which starts as MIN_VALUE.
			value = getPersistedInt(value);
		} else {
			// The default always arrives boxed from onGetDefaultValue, and it is stored at once.
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}
}
