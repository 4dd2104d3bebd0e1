/*
 * Wraps a SharedPreferences store with typed getters and setters keyed by string. Getters fall
 * back to 0, false or the empty string when a key is absent. Each setter opens its own editor and
 * commits it synchronously, so the write is on disk when the call returns. Doubles, which
 * SharedPreferences cannot hold directly, are kept as their 64-bit pattern in a long slot.
 */
package com.MIVEVEX.chatapp.repository;

import android.content.SharedPreferences;

import java.util.Map;

public class DeviceStorageRepository {
	protected SharedPreferences sharedPreferences;

	public DeviceStorageRepository(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public Boolean contains(String key) {
		return sharedPreferences.contains(key);
	}

	public int getIntForKey(String key) {
		return sharedPreferences.getInt(key, 0);
	}

	public Boolean getBoolForKey(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public float getFloatForKey(String key) {
		return sharedPreferences.getFloat(key, 0);
	}

	public long getLongForKey(String key) {
		return sharedPreferences.getLong(key, 0);
	}

	/**
	 * Reads the long written by setDoubleForKey and reinterprets its bits. A key written by a
	 * different typed setter makes getLong throw ClassCastException instead of returning a number.
	 */
	public double getDoubleForKey(String key) {
		if (!sharedPreferences.contains(key))
			return 0;
		return Double.longBitsToDouble(sharedPreferences.getLong(key, 0));
	}

	public String getStringForKey(String key) {
		return sharedPreferences.getString(key, "");
	}

	public void setLongForKey(String key, long val) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, val);
		editor.commit();
	}

	public void setDoubleForKey(String key, double val) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// doubleToRawLongBits keeps the exact bits, so getDoubleForKey gives back the same value;
		// for example 1.5 is stored as the long 0x3FF8000000000000.
		editor.putLong(key, Double.doubleToRawLongBits(val));
		editor.commit();
	}

	public void setStringForKey(String key, String val) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public void setIntegerForKey(String key, int val) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	public void setBooleanForKey(String key, boolean val) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	public void clearAll() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Returns false, not true, when no SharedPreferences is set, because rawMap then stays null.
	 * It is true only for a present store holding no keys.
	 */
	public boolean isEmpty() {
		
		
		Map rawMap = null;
		if (sharedPreferences != null) {
			rawMap = sharedPreferences.getAll();
		}
		
		return (rawMap != null && rawMap.isEmpty());
		
	}

}
