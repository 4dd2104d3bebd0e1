/*
 * Adds named preference keys on top of DeviceStorageRepository and seeds their defaults.
 * Construction writes each default only for keys not already stored, so values changed later
 * survive every new instance.
 */
package com.MIVEVEX.chatapp.repository;

import android.content.SharedPreferences;

public class PreferencesSettings extends DeviceStorageRepository {

	public static String SORT_BY = "sortBy";
	public static String PROFILES_PER_CALL = "profilesPerCall";
	public static String SEARCH_DISTANCE = "searchDistance";
	public static String CHAT_HISTORY_MESSAGES = "chatHistoryMessages";
	public static String SHOW_BLOCKED = "showBlocked";
	public static String STEALTH_MODE = "stealthMode";
	public static String UPDATE_MY_LOCATION = "updateMyLocation";
	public static String GREETINGS_SERVER = "greetingsServer";
	public static String VIEW_MODE = "viewMode";
	public static String DEVICE_TOKEN = "deviceToken";
	public static String LOGIN_MODE = "loginMode";
	public static String NONAME_TEXT = "noNameString";
	public static final String VERSION_ACCOUNT_ID = "versionAccountId";
	public static final String AUTO_PLAY_GREETING = "autoPlayGreeting";
	public static String PLAY_NEXT_GREETING = "playNextGreeting";

	public PreferencesSettings(SharedPreferences sharedPreferences) {
		super(sharedPreferences);
		setDefaultSettings();
		
	}

	/**
	 * Runs on each construction; once a key exists, its call does nothing. Numeric settings such
	 * as profiles per call are stored as strings like "20". VERSION_ACCOUNT_ID and
	 * GREETINGS_SERVER get no default here.
	 */
	private void setDefaultSettings(){
		setStringForKey(SORT_BY, "TIME", false);
		setStringForKey(PROFILES_PER_CALL, "20", false);
		setStringForKey(SEARCH_DISTANCE, "10000", false);
		setStringForKey(CHAT_HISTORY_MESSAGES, "40", false);
		setStringForKey(SHOW_BLOCKED, "1", false);
		setStringForKey(UPDATE_MY_LOCATION, "1", false);
		setStringForKey(STEALTH_MODE, "0", false);
		setStringForKey(LOGIN_MODE, "local", false);
		setStringForKey(VIEW_MODE, "Grid", false);
		setStringForKey(DEVICE_TOKEN, "", false);
		setStringForKey(NONAME_TEXT, "no name", false);
		setBooleanForKey(AUTO_PLAY_GREETING, true, false);
		setBooleanForKey(PLAY_NEXT_GREETING, true, false);
	}
	
	/**
	 * Overload with a force flag. true overwrites; false writes only if the key is absent. force
	 * is unboxed, so it must not be null. The write goes through the inherited setter, which
	 * commits immediately.
	 */
	private void setStringForKey(String key, String value, Boolean force) {
		if (force) {
			setStringForKey(key, value);
		} else {
            if (!sharedPreferences.contains(key))
                setStringForKey(key, value);
        }
	}
	
    private void setBooleanForKey(String key, Boolean value, Boolean force) {
        if (force) {
            setBooleanForKey(key, value);
        } else {
            // The key is absent inside this branch, so getBoolean returns value itself, and the
            // effect is the same as writing value directly.
            if (!sharedPreferences.contains(key))
                setBooleanForKey(key, sharedPreferences.getBoolean(key, value));
        }
    }
	
}
