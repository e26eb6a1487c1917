/*
 * Turns system call broadcasts into call-start and call-end events that start and stop recording.
 * onReceive keeps the dialled number of an outgoing call and maps phone-state strings to
 * TelephonyManager states. onCallStateChanged then compares each state with the previous one, held
 * in static fields, to tell an answered, placed, missed or ended call. With file-extension setting
 * 4 or 5, recording runs in-process through RecorderMp3; otherwise it runs through RecordService.
 * isMp3OrOgg is re-read on every broadcast, so the end handlers stop whichever path the current
 * setting names.
 */
package com.dorrirex.autocallrecorder.listener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.misoundrecorder.RecorderMp3;
import com.dorrirex.autocallrecorder.PreferencesUtils;
import com.dorrirex.autocallrecorder.database.SQLController;
import com.dorrirex.autocallrecorder.service.RecordService;
import com.dorrirex.autocallrecorder.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PhonecallReceiver extends BroadcastReceiver {

	/**
	 * Starts idle, so the first ringing or offhook broadcast counts as a change.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static boolean isIncoming;
	/**
	 * Set by the outgoing-call broadcast or the ringing extra, and cleared on idle.
	 */
	private static String savedNumber = null;
	private boolean isMp3OrOgg;
	/**
	 * Static so that a recorder started on one broadcast can be stopped on a later one.
	 */
	private static RecorderMp3 recordMp3;

	@Override
	public void onReceive(Context context, Intent intent) {
		// With recording disabled, every broadcast is ignored, so lastState does not follow calls
		// made in the meantime.
		if (PreferencesUtils.getAllowRecord(context)) {
			// Value 4 selects .mp3 and 5 selects .ogg in the start handlers below.
			isMp3OrOgg = PreferencesUtils.getFileExtension(context) == 4
					|| PreferencesUtils.getFileExtension(context) == 5;
			// This broadcast only captures the number; the offhook state that follows starts
			// recording.
			if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				savedNumber = intent
						.getExtras()
						.getString(Intent.EXTRA_PHONE_NUMBER);
			} else {
				String stateStr = intent.getExtras().getString(
						TelephonyManager.EXTRA_STATE);
				// Any unrecognized state string counts as idle.
				int state = TelephonyManager.CALL_STATE_IDLE;
				if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					state = TelephonyManager.CALL_STATE_IDLE;
				} else if (stateStr
						.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					state = TelephonyManager.CALL_STATE_OFFHOOK;
				} else if (stateStr
						.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					state = TelephonyManager.CALL_STATE_RINGING;
				}
				onCallStateChanged(context, state, intent);
			}
		}
	}

	protected void onOutgoingCallEnded(Context ctx) {
		if (isMp3OrOgg) {
			if (recordMp3 != null) {
				recordMp3.stop();
			}
		} else {
			ctx.stopService(new Intent(ctx, RecordService.class));
		}
	}

	protected void onMissedCall(Context ctx) {
	}

	/**
	 * Deals with actual events
	 * 
	 * @param context
	 * @param state
	 * @param intent
	 */
	public void onCallStateChanged(Context context, int state, Intent intent) {
		if (lastState == state) {
			// No change, debounce extras
			return;
		}

		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			isIncoming = true;
			savedNumber = intent.getExtras().getString("incoming_number");
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			// A failure while listing running services is only logged, so recording still starts.
			try {
				// Stops a still running record service or recorder
				stopServiceIfRunning(context, RecordService.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (recordMp3 != null) {
				recordMp3.stop();
			}
			// Without a captured number, a name of the form Unknown_number_yy_MM_dd_HH_mm_ss is
			// built from the current time.
			if (savedNumber == null) {
				savedNumber = "Unknown_number_"
						+ new SimpleDateFormat("yy_MM_dd_HH_mm_ss", Locale.US)
								.format(new Date());
			}
			// Transition of ringing->offhook is the pickup of an incoming call
			if (lastState != TelephonyManager.CALL_STATE_RINGING) {
				// Offhook from idle (or from offhook already ended) means a dialled call.
				isIncoming = false;
				onOutgoingCallStarted(context, savedNumber);
			} else {
				isIncoming = true;
				onIncomingCallAnswered(context, savedNumber);
			}

			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Went to idle- this is the end of a call. What type depends on
			// previous state(s)
			String endedNumber = "NULL";
			// endedNumber feeds only the log lines below.
			if (savedNumber != null) {
				endedNumber = savedNumber;
			}
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				// Ring but no pickup- a miss; a call in progress ends too
				onMissedCall(context);
				onIncomingCallEnded(context);
				Log.d("number end", ":" + endedNumber);
			} else if (isIncoming) {
				onIncomingCallEnded(context);
				Log.d("incoming call end", ":" + endedNumber);
			} else {
				onOutgoingCallEnded(context);
				Log.d("Out Going call end", ":" + endedNumber);
			}

			// Cleared so the next call does not inherit this number.
			savedNumber = null;
			break;
		}
		// Reached only on a real change, because equal states return early.
		lastState = state;
	}

	/**
	 * Records an answered call unless the number is in the database exclude list or incoming
	 * recording is turned off. The direction flag and call_type are true here, and the in-process
	 * recorder is kept in recordMp3 for the end handler.
	 */
	protected void onIncomingCallAnswered(Context ctx, String number) {
		SQLController db = new SQLController(ctx);
		ArrayList<String> excludeNumbers = db.getExcludeNumberArr();
		if (!Utils.isExcludeNumber(number, excludeNumbers)
				&& PreferencesUtils.getRecordInCallEnable(ctx)) {
			if (isMp3OrOgg) {
				recordMp3 = new RecorderMp3(ctx);
				if (PreferencesUtils.getFileExtension(ctx) == 4) {
					recordMp3.startRecording(number, true, ".mp3", -1L,
							AudioFormat.CHANNEL_IN_MONO, 22050, 128, 5, 1.0f,
							false);
				} else {
					recordMp3.startRecording(number, true, ".ogg", -1L,
							AudioFormat.CHANNEL_IN_MONO, 22050, 128, 5, 1.0f,
							true);
				}
			} else {
				Intent serviceIntent = new Intent(ctx, RecordService.class);
				serviceIntent.putExtra("call_type", true);
				serviceIntent.putExtra("number_phone", number);
				ctx.startService(serviceIntent);
			}
		}
	}

	/**
	 * Mirrors onIncomingCallAnswered for dialled calls, with false for the direction and the
	 * outgoing-call setting as the switch.
	 */
	protected void onOutgoingCallStarted(Context ctx, String number) {
		SQLController db = new SQLController(ctx);
		ArrayList<String> excludeNumbers = db.getExcludeNumberArr();
		if (!Utils.isExcludeNumber(number, excludeNumbers)
				&& PreferencesUtils.getRecordOutCallEnable(ctx)) {
			if (isMp3OrOgg) {
				recordMp3 = new RecorderMp3(ctx);
				if (PreferencesUtils.getFileExtension(ctx) == 4) {
					recordMp3.startRecording(number, false, ".mp3", -1L,
							AudioFormat.CHANNEL_IN_MONO, 22050, 128, 5, 1.0f,
							false);
				} else {
					recordMp3.startRecording(number, false, ".ogg", -1L,
							AudioFormat.CHANNEL_IN_MONO, 22050, 128, 5, 1.0f,
							true);
				}
			} else {
				Intent serviceIntent = new Intent(ctx, RecordService.class);
				serviceIntent.putExtra("call_type", false);
				serviceIntent.putExtra("number_phone", number);
				ctx.startService(serviceIntent);
			}
		}
	}

	protected void onIncomingCallEnded(Context ctx) {
		if (isMp3OrOgg) {
			if (recordMp3 != null) {
				recordMp3.stop();
			}
		} else {
			ctx.stopService(new Intent(ctx, RecordService.class));
		}
	}

	/**
	 * Matches running services by class name, stops the record service on the first match and
	 * returns whether a match was found.
	 */
	private boolean stopServiceIfRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Intent serviceIntent = new Intent(context, RecordService.class);
				context.stopService(serviceIntent);
				return true;
			}
		}
		return false;
	}
}
