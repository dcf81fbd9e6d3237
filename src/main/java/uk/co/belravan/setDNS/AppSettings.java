/*
 * Keeps a rooted flag and a last root-check time in memory through chainable setters, and save()
 * writes both to the private "setDNS" preference file, the same file where ApplyDNS records
 * "lastchange". isRooted reads the stored preference, not the field, so an unsaved setRooted call
 * does not show up until save() runs.
 */
package uk.co.belravan.setDNS;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
	private final Context context;

	private static String PREFERENCE_FILE_NAME = "setDNS";
	private static String ROOTED_KEY = "gotRoot";
	private static String LAST_ROOT_CHECK_KEY = "lastRootCheck";

	private boolean rooted;
	private long lastRootCheck;

	public AppSettings(Context context) {
		this.context = context;
	}

	public AppSettings setRooted(boolean rooted) {
		this.rooted = rooted;
		return this;
	}

	public AppSettings setLastRootCheck(long lastRootCheck) {
		this.lastRootCheck = lastRootCheck;
		return this;
	}

	/**
	 * Reads the "setDNS" preference file that save() writes; false when the key is absent.
	 */
	public boolean isRooted() {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(ROOTED_KEY, false);
	}

	public void save() {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(ROOTED_KEY, rooted);
		editor.putLong(LAST_ROOT_CHECK_KEY, lastRootCheck);
		// commit writes synchronously before it returns, so an isRooted call made right after
		// save() already sees the new value.
		editor.commit();
	}
}
