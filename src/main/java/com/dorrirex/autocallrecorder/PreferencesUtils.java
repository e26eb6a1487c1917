/*
 * Reads the recording switches and the output format from the app's default shared preferences,
 * the store that SettingActivity's screen writes. Every switch defaults to on and the format
 * defaults to 0.
 */
package com.dorrirex.autocallrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtils {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getAllowRecord(Context context) {
		return prefs(context).getBoolean("allow_record", true);
	}

	public static boolean getRecordInCallEnable(Context context) {
		return prefs(context).getBoolean("record_in_call", true);
	}

	public static boolean getRecordOutCallEnable(Context context) {
		return prefs(context).getBoolean("record_out_call", true);
	}

	// 0 .amr, 1 .3gp, 2 .mp4, 3 .aac, 4 .mp3, 5 .ogg
	public static int getFileExtension(Context context) {
		// The format is kept as a string, the way a ListPreference saves it, so "4" parses to 4; a
		// non-numeric value throws NumberFormatException.
		return Integer.parseInt(prefs(context).getString("file_extension", "0"));
	}
}
