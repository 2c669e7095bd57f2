/*
 * Stores values per caller-supplied id in one private SharedPreferences file, giving each enum
 * constant its own key namespace. Reads and writes both go through buildKey, which joins the
 * constant's base key and the id. Writes use apply(), so the in-memory value changes at once and
 * the disk write happens later. clear wipes the whole file, for every constant and id.
 */
package io.moj.mobile.android.motion.data;

import android.content.Context;
import android.content.SharedPreferences;

public enum DualKeyPreference {
	TRIP_COUNT("ui.tripCount"),
	DIRTY_VEHICLE("ui.home.dirtyVehicle");

	private static final String FILE = "dual-preferences";
	
	private String key;
	DualKeyPreference(String key) {
		this.key = key;
	}
	public String getValue(Context context, String id) {
		// Returns null when nothing is stored under the combined key.
		return getPrefs(context).getString(buildKey(this, id), null);
	}
	public boolean getBooleanValue(Context context, String id, boolean defaultVal) {
		return getPrefs(context).getBoolean(buildKey(this, id), defaultVal);
	}
	public int getIntValue(Context context, String id, int defaultVal) {
		return getPrefs(context).getInt(buildKey(this, id), defaultVal);
	}
	public long getLongValue(Context context, String id, long defaultVal) {
		return getPrefs(context).getLong(buildKey(this, id), defaultVal);
	}
	
	
	public void setValue(Context context, String id, long val) {
		getPrefs(context).edit().putLong(buildKey(this, id), val).apply();
	}
	public void setValue(Context context, String id, boolean val) {
		getPrefs(context).edit().putBoolean(buildKey(this, id), val).apply();
	}
	public void setValue(Context context, String id, int val) {
		getPrefs(context).edit().putInt(buildKey(this, id), val).apply();
	}
	public void setValue(Context context, String id, String val) {
		getPrefs(context).edit().putString(buildKey(this, id), val).apply();
	}
	public void removeValue(Context context, String id) {
		getPrefs(context).edit().remove(buildKey(this, id)).apply();
	}
	
	public boolean isSet(Context context, String id) {
		return getPrefs(context).contains(buildKey(this, id));
	}
	/**
	 * TRIP_COUNT with id "42" gives "ui.tripCount-42", so each id keeps separate values under one
	 * constant.
	 */
	private String buildKey(DualKeyPreference pref, String id) {
		return pref.key + "-" + id;
	}
	public static void clear(Context context) {
		getPrefs(context).edit().clear().apply();
	}

	/**
	 * Matches only base keys, so a combined key such as "ui.tripCount-42" finds nothing. Returns
	 * null when no constant matches.
	 */
	public static DualKeyPreference fromKey(String key) {
		for (DualKeyPreference pref : DualKeyPreference.values()) {
			if (pref.key.equals(key)) {
				return pref;
			}
		}
		return null;
	}
	
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
}
