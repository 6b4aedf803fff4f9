/*
 * Typed get, set and remove wrappers over one private preferences file, so every key across the
 * app shares a single namespace. Each call looks the file up again. Getters return the caller's
 * default when the key is absent, and reading a key stored under another type throws
 * ClassCastException. Writers use commit, which saves synchronously and blocks the caller until
 * the value is written.
 */
package com.velravo.fsmobileticket.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
	private static final String PREF_FILE = "PREF";
	
	public static boolean getSharedPreferenceBoolean(Context context, String key, boolean def) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(key, def);
	}
	
	public static int getSharedPreferenceInt(Context context, String key, int def) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return sharedPref.getInt(key, def);
	}
	
	public static String getSharedPreferenceString(Context context, String key, String def) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return sharedPref.getString(key, def);
	}
	
	/**
	 * Removing an absent key leaves the stored values unchanged.
	 */
	public static void removeSharedPreference(Context context, String key) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(key);
		editor.commit();
	}
	public static void setSharedPreferenceBoolean(Context context, String key, boolean v){
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(key, v);
		editor.commit();
	}

	/**
	 * An int written here must be read back with getSharedPreferenceInt; reading it as a boolean
	 * or string throws.
	 */
	public static void setSharedPreferenceInt(Context context, String key, int v){
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, v);
		editor.commit();
	}
	
	public static void setSharedPreferenceString(Context context, String key, String v){
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, v);
		editor.commit();
	}
}
