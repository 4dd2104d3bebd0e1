package com.MIVEVEX.chatapp;

import android.content.Context;

import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;

/**
 * Singleton holding the two SharedPreferences-backed repositories. Each lives in its own
 * preferences file, apart from the default file that the preference screens write.
 */
public enum AppData {
	INSTANCE;

	private static final String USER_PROFILE_PREFS = "userProfile";
	private static final String PREFERENCES_SETTINGS_PREFS = "preferencesSettings";

	public UserProfile userProfile;
	public PreferencesSettings preferencesSettings;

	public static AppData getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets up the repositories over the application's preferences and stores the device's date and
	 * time formats, which the date helpers read.
	 */
	public static void setup(Context context) {
		Context appContext = context.getApplicationContext();
		INSTANCE.userProfile = new UserProfile(appContext.getSharedPreferences(USER_PROFILE_PREFS, Context.MODE_PRIVATE));
		INSTANCE.preferencesSettings = new PreferencesSettings(appContext.getSharedPreferences(PREFERENCES_SETTINGS_PREFS, Context.MODE_PRIVATE));
		INSTANCE.userProfile.setDeviceDateFormat(appContext);
	}
}
