/*
 * Records a call with MediaRecorder from the start command until the service is destroyed.
 * onStartCommand picks the format from preferences and writes to the file that Utils.getRecordFile
 * builds from the intent's number_phone and call_type extras; onDestroy stops and frees the
 * recorder. The three arrays are indexed by the same preference value, so they must stay in step.
 */
package com.dorrirex.autocallrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.dorrirex.autocallrecorder.PreferencesUtils;
import com.dorrirex.autocallrecorder.utils.Utils;

// Records formats 0 to 3 of PreferencesUtils.getFileExtension.
public class RecordService extends Service {

	private static final String[] EXTENSIONS = { ".amr", ".3gp", ".mp4", ".aac" };
	private static final int[] OUTPUT_FORMATS = { MediaRecorder.OutputFormat.AMR_NB,
			MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.MPEG_4,
			MediaRecorder.OutputFormat.AAC_ADTS };
	/**
	 * Index 1 pairs 3GP with AMR-NB, and index 3 pairs ADTS with AAC.
	 */
	private static final int[] ENCODERS = { MediaRecorder.AudioEncoder.AMR_NB,
			MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.AudioEncoder.AAC,
			MediaRecorder.AudioEncoder.AAC };
	private MediaRecorder recorder;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int format = PreferencesUtils.getFileExtension(this);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(OUTPUT_FORMATS[format]);
		recorder.setAudioEncoder(ENCODERS[format]);
		// call_type true means incoming and selects the incoming folder.
		recorder.setOutputFile(Utils.getRecordFile(this, intent.getStringExtra("number_phone"),
				intent.getBooleanExtra("call_type", false), EXTENSIONS[format]).getPath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// If prepare or start fails, the recorder is released at once and the field set to
			// null, so onDestroy skips stop.
			recorder.release();
			recorder = null;
		}
		// The service is not recreated after its process is killed unless a new start intent
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
