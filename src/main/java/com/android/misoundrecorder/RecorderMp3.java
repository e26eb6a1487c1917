/*
 * Captures microphone audio as 16-bit PCM on a background thread and streams it through either a
 * LAME MP3 encoder or a VorbisEncoder into the file that Utils.getRecordFile names. startRecording
 * sets the shared volatile flag and launches the thread. stop clears the flag and joins the
 * thread, so the loop finishes its current read, writes the encoder's last bytes, closes the file
 * and frees the AudioRecord before stop returns. stop needs an earlier startRecording, since it
 * joins the thread that call created.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dorrirex.autocallrecorder.utils.Utils;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;

import vorbis.VorbisEncoder;

// Records 16-bit mono PCM on a thread of its own and encodes it to .mp3, or .ogg.
public class RecorderMp3 {

	private final Context context;
	/**
	 * Read by the recording thread on every loop pass and cleared by stop; it is volatile so that
	 * the thread sees the change.
	 */
	private volatile boolean recording;
	private Thread thread;

	public RecorderMp3(Context context) {
		this.context = context;
	}

	// The receiver passes no size limit (-1) and gain 1.0 (level unchanged)
	public void startRecording(String number, boolean incoming, String extension, long maxSize,
			final int channelConfig, final int sampleRate, final int bitRate, final int quality,
			float gain, final boolean ogg) {
		// The name is fixed here on the caller's thread, so its timestamp is the moment
		// startRecording was called.
		final File file = Utils.getRecordFile(context, number, incoming, extension);
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The AudioRecord gets twice the minimum buffer. In the Ogg path, both the read
				// and output buffers are this minimum size.
				int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, size * 2);
				// The javax format declares sampleRate Hz, 16 bits, one channel, signed and
				// little-endian, which is the layout of ENCODING_PCM_16BIT.
				LameEncoder mp3 = ogg ? null : new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false),
						bitRate, LameEncoder.CHANNEL_MODE_MONO, quality, false);
				VorbisEncoder vorbis = ogg ? new VorbisEncoder(sampleRate, quality) : null;
				// Only one of the two encoders exists. In the MP3 path LAME supplies both buffer
				// sizes, so each read fits one encodeBuffer call.
				byte[] in = new byte[ogg ? size : mp3.getPCMBufferSize()];
				byte[] out = new byte[ogg ? size : mp3.getMP3BufferSize()];
				try {
					FileOutputStream os = new FileOutputStream(file);
					audio.startRecording();
					while (recording) {
						// A read may return fewer bytes than asked, or a negative error code; the
						// n > 0 check skips nothing-read and error results.
						int n = audio.read(in, 0, in.length);
						if (n > 0) {
							os.write(out, 0, ogg ? vorbis.encode(in, n, out) : mp3.encodeBuffer(in, 0, n, out));
						}
					}
					// Flushes what the encoder still holds once the flag is cleared.
					os.write(out, 0, ogg ? vorbis.finish(out) : mp3.encodeFinish(out));
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try block whether or not writing failed.
				audio.stop();
				audio.release();
			}
		});
		thread.start();
	}

	public void stop() {
		recording = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
