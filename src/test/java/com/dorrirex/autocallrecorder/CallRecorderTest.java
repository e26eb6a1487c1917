/*
 * Runs the app under Robolectric and drives it as the phone would. Phone-state and outgoing-call
 * broadcasts are sent to the app, and the main looper is idled so receivers run. The tests then
 * check the started service, the recorder's output files, list rows, search and the settings
 * screen. call() plays a whole call: ringing or a new outgoing call, then off-hook, a short pause
 * while recording runs, then idle.
 */
package com.dorrirex.autocallrecorder;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.*;
import android.view.View;
import android.widget.*;

import com.dorrirex.autocallrecorder.database.SQLController;
import com.dorrirex.autocallrecorder.listener.*;
import com.dorrirex.autocallrecorder.service.RecordService;
import com.dorrirex.autocallrecorder.utils.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * An editor on the same default preferences that PreferencesUtils reads; each commit applies
	 * before the next broadcast.
	 */
	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
	MainActivity activity;

	void send(String action, String key, String value) {
		// Every broadcast carries incoming_number, so a bare state change still names the caller
		// 5551111.
		app.sendBroadcast(new Intent(action).putExtra(key, value).putExtra("incoming_number", "5551111"));
		// Idling the main looper runs the receivers before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void state(String state) {
		send(ACTION_PHONE_STATE_CHANGED, EXTRA_STATE, state);
	}

	// Returns the service that the call started
	Intent call(boolean incoming) throws Exception {
		// An incoming call starts by ringing; an outgoing one starts with ACTION_NEW_OUTGOING_CALL
		// carrying the number.
		send(incoming ? ACTION_PHONE_STATE_CHANGED : Intent.ACTION_NEW_OUTGOING_CALL,
				incoming ? EXTRA_STATE : Intent.EXTRA_PHONE_NUMBER, incoming ? EXTRA_STATE_RINGING : "5551111");
		state(EXTRA_STATE_OFFHOOK);
		// Taken at off-hook, when recording begins. It is null when RecorderMp3 records instead,
		// or when nothing is recorded.
		Intent started = shadowOf(app).getNextStartedService();
		// The pause lets a RecorderMp3 thread capture audio before idle stops it, so the file has
		// content to check.
		Thread.sleep(300);
		state(EXTRA_STATE_IDLE);
		return started;
	}

	@Test
	public void answeredIncomingCallRecordsThroughServiceUntilIdle() throws Exception {
		// The service is built by hand from the captured intent, because Robolectric only records
		// the start request. The default format 0 gives .amr.
		RecordService service = Robolectric.buildService(RecordService.class, call(true)).create().startCommand(0, 1).get();
		String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "recorder")).getOutputPath();
		// The path must be in the incoming folder and hold the number, a millisecond stamp and
		// .amr.
		assertTrue(path, path.matches(Utils.getRecordDir(app, true) + "/5551111_\\d+\\.amr"));
		// Idle must also stop the service.
		assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void outgoingCallRecordsMp3AndOgg() throws Exception {
		// Formats 4 and 5 go through RecorderMp3, so no service starts and the file appears
		// directly in the outgoing folder.
		for (int format = 4; format <= 5; format++) {
			prefs.putString("file_extension", "" + format).commit();
			assertNull(call(false));
			// Taking listFiles()[0] works only because each pass deletes its file at the end.
			File file = Utils.getRecordDir(app, false).listFiles()[0];
			assertTrue(file.getName().matches("5551111_\\d+" + (format == 4 ? ".mp3" : ".ogg")));
			byte[] bytes = Files.readAllBytes(file.toPath());
			// An MP3 frame begins with 11 set bits
			assertTrue(format == 5 ? bytes.length > 0 : (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0);
			file.delete();
		}
	}

	@Test
	public void callWaitingStopsEachRecording() {
		prefs.putString("file_extension", "4").commit();
		// An answered call leaves a RecorderMp3 recording running. Each pass then rings again as a
		// waiting call and goes off-hook or idle, and the recording that was running must have
		// ended.
		state(EXTRA_STATE_RINGING);
		state(EXTRA_STATE_OFFHOOK);
		for (String next : new String[] { EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE }) {
			// The thread is read before the new ring, so the assertion concerns the earlier
			// recording, not one that the second off-hook may start.
			Thread recording = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PhonecallReceiver.class, "recordMp3"), "thread");
			state(EXTRA_STATE_RINGING);
			state(next);
			assertFalse(recording.isAlive());
		}
	}

	@Test
	public void recordsNothingWhereTheRulesSayNo() throws Exception {
		// Ringing followed by idle is a missed call, so no service starts.
		state(EXTRA_STATE_RINGING);
		state(EXTRA_STATE_IDLE);
		assertNull(shadowOf(app).getNextStartedService());
		// Each switch is turned off alone and then restored, so only that rule blocks the call.
		prefs.putBoolean("record_in_call", false).commit();
		assertNull(call(true));
		prefs.putBoolean("record_in_call", true).putBoolean("record_out_call", false).commit();
		assertNull(call(false));
		prefs.putBoolean("record_out_call", true).putBoolean("allow_record", false).commit();
		assertNull(call(true));
		prefs.putBoolean("allow_record", true).commit();
		// The excluded entry is formatted differently from 5551111, so only a loose match blocks
		// this call.
		new SQLController(app).getWritableDatabase().execSQL("INSERT INTO exclude VALUES (?)", new Object[] { "+1 555 1111" });
		assertNull(call(true));
	}

	MainActivity start() throws Exception {
		// Two recordings in different folders: 111 (incoming) has the larger stamp, so it sorts
		// before 222 (outgoing) in the all tab.
		new File(Utils.getRecordDir(app, true), "111_1700000000000.amr").createNewFile();
		new File(Utils.getRecordDir(app, false), "222_1600000000000.mp3").createNewFile();
		// AsyncTasks run inline, so photo loading completes inside getView.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		return activity = Robolectric.setupActivity(MainActivity.class);
	}

	ListView list(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(id);
	}

	View row(int position, int id) {
		// With no recycled view, getView inflates a fresh row.
		View row = list(R.id.listview_call).getAdapter().getView(position, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return row.findViewById(id);
	}

	@Test
	public void listsRecordingsNewestFirstUnderTheirDayAndTabsFilterThem() throws Exception {
		ActionBar bar = start().getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals(2, list(R.id.listview_call).getCount());
		TextView header = (TextView) row(1, R.id.header);
		// Row 1 is the older 222 recording; its header shows because its day differs from row 0.
		assertEquals(DateFormat.getDateInstance().format(1600000000000L), header.getText());
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("222", ((TextView) row(1, R.id.name)).getText());
		// No contact exists for the number, so the photo view stays hidden.
		assertEquals(View.GONE, row(0, R.id.photo).getVisibility());
		// Tab 1 is incoming, which leaves only 111.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, MainActivity.currentTab);
		assertEquals(1, list(R.id.listview_call).getCount());
		assertEquals("111", ((TextView) row(0, R.id.name)).getText());
	}

	@Test
	public void searchFiltersByNameAndEmptyQueryRestoresGroupedList() throws Exception {
		SearchView search = (SearchView) shadowOf(start()).getOptionsMenu().findItem(R.id.search).getActionView();
		// An earlier tab switch may make the first change a reset
		search.setQuery("1", false);
		search.setQuery("11", false);
		// Searching hides the grouped list and shows only 111's row in the search list; an empty
		// query reverses that.
		assertEquals(View.GONE, list(R.id.listview_call).getVisibility());
		assertEquals(1, list(R.id.listview_search).getCount());
		search.setQuery("", false);
		assertEquals(View.VISIBLE, list(R.id.listview_call).getVisibility());
		assertEquals(View.GONE, list(R.id.listview_search).getVisibility());
	}

	@Test
	public void settingsActionOpensSettingsThatTheRecorderReads() throws Exception {
		shadowOf(start()).clickMenuItem(R.id.setting);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Sets the list preference as a user would and checks that PreferencesUtils parses the
		// stored string.
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		((ListPreference) settings.findPreference("file_extension")).setValue("4");
		assertEquals(4, PreferencesUtils.getFileExtension(settings));
	}
}
