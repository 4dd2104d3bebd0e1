package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A preference that picks a date in a dialog and keeps it as a "yyyy-MM-dd" string, the form the
 * profile keeps its date of birth in. Its static helpers format the app's time stamps.
 */
public class DatePreference extends DialogPreference {

	private static final String PERSISTED_FORMAT = "yyyy-MM-dd";
	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// used while the device's own formats have not been stored in the user profile
	private static final String DEFAULT_DATE_FORMAT = "MMM dd";
	private static final String DEFAULT_TIME_FORMAT = "hh':'mm aa";

	private String dateString;
	private DatePicker datePicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {
		Calendar calendar = toCalendar(dateString);
		datePicker = new DatePicker(getContext());
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		return datePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			datePicker.clearFocus();
			Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth());
			String value = new SimpleDateFormat(PERSISTED_FORMAT, Locale.US).format(calendar.getTime());
			if (callChangeListener(value)) {
				dateString = value;
				persistString(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			dateString = getPersistedString(null);
		} else {
			dateString = (String) defaultValue;
			if (dateString != null) {
				persistString(dateString);
			}
		}
	}

	/**
	 * The date kept under the key, or today when there is none or it can't be read.
	 */
	public static Calendar getDateFor(SharedPreferences preferences, String field) {
		return toCalendar(preferences.getString(field, null));
	}

	private static Calendar toCalendar(String date) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			try {
				calendar.setTime(new SimpleDateFormat(PERSISTED_FORMAT, Locale.US).parse(date));
			} catch (ParseException e) {
				// today stays
			}
		}
		return calendar;
	}

	private static String deviceDateFormat() {
		UserProfile userProfile = AppData.getInstance().userProfile;
		String format = (userProfile != null) ? userProfile.getDeviceDateFormatString() : null;
		return (format == null || format.length() == 0) ? DEFAULT_DATE_FORMAT : format;
	}

	private static String deviceTimeFormat() {
		UserProfile userProfile = AppData.getInstance().userProfile;
		String format = (userProfile != null) ? userProfile.getDeviceTimeFormatString() : null;
		return (format == null || format.length() == 0) ? DEFAULT_TIME_FORMAT : format;
	}

	/**
	 * The time in the device's date and time formats, e.g. "Dec 25 10:30 AM".
	 *
	 * @param millis epoch milliseconds
	 * @param dateOnly leaves the time out
	 */
	public static String deviceTimeAndDateStamp(long millis, boolean dateOnly) {
		String pattern = dateOnly ? deviceDateFormat() : deviceDateFormat() + " " + deviceTimeFormat();
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * A time stamp that depends on how long ago the time is: the time of day for today,
	 * "Yesterday", the weekday within the last week, else the date.
	 *
	 * @param millis epoch milliseconds
	 */
	public static String multiCaseDateFormat(long millis) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Calendar startOfToday = Calendar.getInstance();
		startOfToday.set(Calendar.HOUR_OF_DAY, 0);
		startOfToday.set(Calendar.MINUTE, 0);
		startOfToday.set(Calendar.SECOND, 0);
		startOfToday.set(Calendar.MILLISECOND, 0);

		if (!then.before(startOfToday)) {
			return new SimpleDateFormat(deviceTimeFormat()).format(then.getTime());
		}
		Calendar startOfDay = (Calendar) startOfToday.clone();
		startOfDay.add(Calendar.DAY_OF_MONTH, -1);
		if (!then.before(startOfDay)) {
			return "Yesterday";
		}
		startOfDay.add(Calendar.DAY_OF_MONTH, -5);
		if (!then.before(startOfDay)) {
			return new SimpleDateFormat("EEEE").format(then.getTime());
		}
		return new SimpleDateFormat(deviceDateFormat()).format(then.getTime());
	}

	/**
	 * @return the epoch milliseconds of the time that many seconds before now
	 */
	public static long secondsAgoToEpoch(int secondsAgo) {
		return System.currentTimeMillis() - secondsAgo * 1000L;
	}

	/**
	 * @param epoch epoch milliseconds
	 * @return how many whole seconds before now that time is
	 */
	public static int epochToSecondsAgo(long epoch) {
		return (int) ((System.currentTimeMillis() - epoch) / 1000L);
	}

	/**
	 * Now, in the form the server writes a message's time_inserted: "yyyy-MM-dd HH:mm:ss".
	 */
	public static String timeInsertedServerSideStyling() {
		return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(new Date());
	}
}
