/*
 * Holds helpers shared by the recorders and the list: contact name and photo lookup by phone
 * number through the contacts provider, loose matching against excluded numbers, and the file
 * layout of recordings. Recordings live in the app's external files directory under incoming or
 * outgoing, named number_millis.extension, which ListCallAdapter parses back.
 */
package com.dorrirex.autocallrecorder.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class Utils {

	// One column of the contact that has this number, or null
	private static String lookupContact(Context context, String number, String column) {
		// The number is URI-encoded because it becomes a path segment. Only the first matching row
		// is read.
		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { column }, null, null, null);
		String value = null;
		if (c != null) {
			if (c.moveToFirst()) {
				value = c.getString(0);
			}
			c.close();
		}
		return value;
	}

	public static String getContactName(Context context, String number) {
		String name = lookupContact(context, number, PhoneLookup.DISPLAY_NAME);
		// Falls back to the number, so unknown callers are shown by their number.
		return name == null ? number : name;
	}

	public static Bitmap getBitmapByContactNumber(Context context, String number, boolean preferHighres) {
		String id = lookupContact(context, number, PhoneLookup._ID);
		if (id == null) {
			return null;
		}
		// The looked-up _ID is the contact id, which builds the contact URI whose photo is opened;
		// preferHighres asks for the large photo where one exists.
		InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id)), preferHighres);
		// Gives null when no contact or no photo exists.
		return in == null ? null : BitmapFactory.decodeStream(in);
	}

	public static boolean isExcludeNumber(String number, ArrayList<String> list) {
		for (String excluded : list) {
			// The comparison ignores formatting, so the test expects 5551111 to match "+1 555
			// 1111".
			if (PhoneNumberUtils.compare(number, excluded)) {
				return true;
			}
		}
		return false;
	}

	public static File getRecordDir(Context context, boolean incoming) {
		File dir = new File(context.getExternalFilesDir(null), incoming ? "incoming" : "outgoing");
		// Creates the folder on every call so files can be written straight away; when the folder
		// already exists, mkdirs returns false, and that result is ignored.
		dir.mkdirs();
		return dir;
	}

	public static File getRecordFile(Context context, String number, boolean incoming, String extension) {
		// The millisecond stamp keeps names apart across calls from the same number, for example
		// 5551111_1700000000000.mp3.
		return new File(getRecordDir(context, incoming), number + "_" + System.currentTimeMillis() + extension);
	}
}
