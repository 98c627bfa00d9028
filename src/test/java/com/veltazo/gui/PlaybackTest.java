/*
 * Tests NVR playback, covering the time picker and NvrPlaybackActivity against a DeviceStandIn.
 * open writes the channel, a single cut and the picked time into PlaybackPreferenceHandler, then
 * builds the activity from a device_info intent as the picker does. paths waits until the
 * division's views have finished setup with paths that differ from the previous call, so each call
 * sees the result of the change before it. Expected URLs carry the channel, the stream and a
 * four-minute interval. Playback state and progress are read from NativeCalls.
 */
package com.veltazo.gui;

import static com.veltazo.gui.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.veltazo.view.PlaybackVideoView;
import com.veltazo.widget.PlaybackPreferenceHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;
import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/** The app starts at the device list. */
	private final VSListActivity list = Robolectric.buildActivity(VSListActivity.class).setup().get();
	/**
	 * Holds the paths returned by the previous paths call, and is null before the first call.
	 */
	private String[] lastPaths;
	private final PlaybackPreferenceHandler preferences = new PlaybackPreferenceHandler(app);
	private DeviceStandIn device = standIn(8);
	/**
	 * The ports come from the default device. A test that replaces the device must update nvr[4]
	 * and nvr[5] itself.
	 */
	private String[] nvr = nvr("Hall", "127.0.0.1", "" + device.getHttpPort(), "" + device.getRtspPort());
	private ActivityController<NvrPlaybackActivity> playback;

	@After
	public void stopDevice() throws Exception {
		if (playback != null)
			playback.pause().stop().destroy();
		device.stop();
	}

	private Intent intent(Class<?> activity) {
		return new Intent(app, activity).putExtra(app.getString(R.string.device_info), nvr);
	}

	/**
	 * Builds a local time in 2026 with seconds and milliseconds at zero. The month is Calendar's
	 * zero-based constant.
	 */
	private static Calendar time(int month, int day, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(2026, month, day, hour, minute, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	/** Opens playback on the stored channel and time, as the picker starts it. */
	private NvrPlaybackActivity open(int channel, Calendar time) {
		preferences.setPlaybackCurrentChannel(channel);
		preferences.setPlaybackCutCount(1);
		preferences.setPlaybackPickedDateTime(time.getTimeInMillis());
		playback = Robolectric.buildActivity(NvrPlaybackActivity.class, intent(NvrPlaybackActivity.class)).setup();
		return playback.get();
	}

	/** Waits for views other than the last ones to connect, then for the controls to come on. */
	private String[] paths(NvrPlaybackActivity activity, int count) {
		ViewGroup division = activity.findViewById(R.id.nvr_playback_division_view);
		String[] paths = new String[count];
		// The wait ends only when the paths differ from lastPaths, which skips views left over
		// from before a change. If a change is expected to keep the same paths, this wait never
		// succeeds.
		waitFor(() -> {
			for (int i = 0; i < count; i++) {
				View child = cutView(division, count, i);
				if (!(child instanceof PlaybackVideoView) || !((PlaybackVideoView) child).isSetUp())
					return false;
				paths[i] = ReflectionHelpers.getField(child, "mPath");
			}
			return !Arrays.equals(paths, lastPaths);
		});
		idleFor(1000);
		return lastPaths = paths;
	}

	private String url(int channel, int stream, String start, String end) {
		return String.format("rtsp://127.0.0.1:%d/ch%02d/%d/2026%s-2026%s.3gp", device.getRtspPort(), channel, stream, start, end);
	}

	private static void tap(NvrPlaybackActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling 300 ms lets the work posted by the click run before the caller checks state.
		idleFor(300);
	}

	@Test
	public void thePickerOpensOnTheStoredTimeAndOkStartsPlayback() {
		preferences.setPlaybackPickedDateTime(time(Calendar.MARCH, 4, 5, 6).getTimeInMillis());
		PlaybackTimePickerActivity picker = Robolectric.buildActivity(PlaybackTimePickerActivity.class,
				intent(PlaybackTimePickerActivity.class)).setup().get();
		DatePicker date = picker.findViewById(R.id.playback_datePicker);
		TimePicker clock = picker.findViewById(R.id.playback_timePicker);
		// DatePicker months are zero-based, so March appears as 2 in the expected text.
		assertEquals("2026-2-4 5:6", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " "
				+ clock.getCurrentHour() + ":" + clock.getCurrentMinute());

		date.updateDate(2026, Calendar.JULY, 9);
		clock.setCurrentHour(22);
		clock.setCurrentMinute(15);
		picker.findViewById(R.id.button1).performClick();

		// Compared in whole seconds.
		assertEquals(time(Calendar.JULY, 9, 22, 15).getTimeInMillis() / 1000, preferences.getPlaybackPickedDateTime() / 1000);
		Intent started = shadowOf(picker).getNextStartedActivity();
		assertEquals(NvrPlaybackActivity.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(nvr, started.getStringArrayExtra(app.getString(R.string.device_info)));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void opensTheStoredChannelAndChangesChannelAndCut() {
		NvrPlaybackActivity activity = open(2, time(Calendar.MAY, 1, 10, 0));
		// Opening at 10:00 plays the interval 10:00:00 to 10:04:00 on channel 2, stream 0.
		assertArrayEquals(new String[] { url(2, 0, "0501100000", "0501100400") }, paths(activity, 1));

		// Four cuts from channel 2 show its group, channels 0 to 3, on stream 1.
		touch(activity.findViewById(R.id.dvr_playback_channel_four_cut_image_button), MotionEvent.ACTION_DOWN);
		assertArrayEquals(new String[] { url(0, 1, "0501100000", "0501100400"), url(1, 1, "0501100000", "0501100400"),
				url(2, 1, "0501100000", "0501100400"), url(3, 1, "0501100000", "0501100400") }, paths(activity, 4));

		// Button 06 selects index 5, whose group is channels 4 to 7.
		touch(activity.findViewById(R.id.dvr_playback_channel_06_button), MotionEvent.ACTION_DOWN);
		assertArrayEquals(new String[] { url(4, 1, "0501100000", "0501100400"), url(5, 1, "0501100000", "0501100400"),
				url(6, 1, "0501100000", "0501100400"), url(7, 1, "0501100000", "0501100400") }, paths(activity, 4));

		// Going back to one cut shows channel 4, the first of the group, on stream 0.
		touch(activity.findViewById(R.id.dvr_playback_channel_one_cut_image_button), MotionEvent.ACTION_DOWN);
		assertArrayEquals(new String[] { url(4, 0, "0501100000", "0501100400") }, paths(activity, 1));
		// Button 08 selects channel index 7.
		touch(activity.findViewById(R.id.dvr_playback_channel_08_button), MotionEvent.ACTION_DOWN);
		assertArrayEquals(new String[] { url(7, 0, "0501100000", "0501100400") }, paths(activity, 1));
	}

	@Test
	public void aLastGroupOfFewerThanFourChannelsLeavesItsOtherQuadrantsEmpty() throws Exception {
		device.stop();
		device = standIn(6);
		// The new device has new ports, so the record is updated before open stores it.
		nvr[4] = "" + device.getHttpPort();
		nvr[5] = "" + device.getRtspPort();
		NvrPlaybackActivity activity = open(5, time(Calendar.MAY, 1, 10, 0));
		paths(activity, 1);
		touch(activity.findViewById(R.id.dvr_playback_channel_four_cut_image_button), MotionEvent.ACTION_DOWN);
		assertArrayEquals(new String[] { url(4, 1, "0501100000", "0501100400"), url(5, 1, "0501100000", "0501100400") },
				paths(activity, 2));
		ViewGroup division = activity.findViewById(R.id.nvr_playback_division_view);
		// This touches a cell of the division after the two views are shown. The test makes no
		// assertion after it.
		touch(((ViewGroup) division.getChildAt(1)).getChildAt(1), MotionEvent.ACTION_UP);
	}

	@Test
	public void playPauseAndTheSpeedLadders() {
		NvrPlaybackActivity activity = open(0, time(Calendar.MAY, 1, 10, 0));
		paths(activity, 1);
		ImageView play = activity.findViewById(R.id.playback_btn4);
		// Status 1 after opening becomes 2 after the play button, with the drawable changed to
		// playback_btn4p. A second tap restores both.
		assertEquals(1, NativeCalls.getPlaybackStaus());
		tap(activity, R.id.playback_btn4);
		assertEquals(2, NativeCalls.getPlaybackStaus());
		assertEquals(R.drawable.playback_btn4p, shadowOf(play.getDrawable()).getCreatedFromResId());
		tap(activity, R.id.playback_btn4);
		assertEquals(1, NativeCalls.getPlaybackStaus());
		assertEquals(R.drawable.playback_btn4, shadowOf(play.getDrawable()).getCreatedFromResId());

		// btn6 raises the forward speed in steps up to 16X, and a fifth tap stays at status 8.
		// btn2 then goes to BW at status 9 and steps the backward speed up to 16X at status 13.
		String ladder = "";
		for (int i = 0; i < 5; i++) {
			tap(activity, R.id.playback_btn6);
			ladder += NativeCalls.getPlaybackStaus() + " " + text(activity.getWindow().getDecorView(), R.id.playback_speed_indicator) + ", ";
		}
		for (int i = 0; i < 5; i++) {
			tap(activity, R.id.playback_btn2);
			ladder += NativeCalls.getPlaybackStaus() + " " + text(activity.getWindow().getDecorView(), R.id.playback_speed_indicator) + ", ";
		}
		assertEquals("5 FFW 2X, 6 FFW 4X, 7 FFW 8X, 8 FFW 16X, 8 FFW 16X, 9 BW, 10 FBW 2X, 11 FBW 4X, 12 FBW 8X, 13 FBW 16X, ",
				ladder);
	}

	@Test
	public void nextPreviousSeekAndTheEndOfTheClipMoveTheInterval() {
		NvrPlaybackActivity activity = open(1, time(Calendar.MAY, 1, 10, 0));
		paths(activity, 1);
		// btn7 moves the interval 3 minutes later, to 10:03-10:07. Two taps of btn1 then move it 6
		// minutes earlier, to 09:57-10:01.
		tap(activity, R.id.playback_btn7);
		assertArrayEquals(new String[] { url(1, 0, "0501100300", "0501100700") }, paths(activity, 1));
		tap(activity, R.id.playback_btn1);
		tap(activity, R.id.playback_btn1);
		assertArrayEquals(new String[] { url(1, 0, "0501095700", "0501100100") }, paths(activity, 1));

		SeekBar seekBar = activity.findViewById(R.id.progress_seek_bar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		// Starting a drag sets status 14. Releasing at progress 250 gives a play progress of 0.25
		// and status 1 again.
		assertEquals(14, NativeCalls.getPlaybackStaus());
		seekBar.setProgress(250);
		drag.onStopTrackingTouch(seekBar);
		assertEquals(0.25f, NativeCalls.getPlaybackPlayProgress(), 0.0001f);
		assertEquals(1, NativeCalls.getPlaybackStaus());
		idleFor(500);
		View screen = activity.getWindow().getDecorView();
		// The two times add up to 180 seconds, and 0.25 of 180 is 45 seconds elapsed.
		assertEquals("00:45 -02:15", text(screen, R.id.progress_count) + " " + text(screen, R.id.progress_count_down));

		drag.onStartTrackingTouch(seekBar);
		// Dragging to 1000 reaches the end of the clip, which moves the interval 3 minutes later,
		// from 09:57-10:01 to 10:00-10:04.
		seekBar.setProgress(1000);
		drag.onStopTrackingTouch(seekBar);
		idleFor(500);
		assertArrayEquals(new String[] { url(1, 0, "0501100000", "0501100400") }, paths(activity, 1));
	}

	@Test
	public void aSeekStopsAtWhatIsDownloaded() throws Exception {
		nvr[5] = "" + closedPort(); // nothing is downloaded from a refused connection
		NvrPlaybackActivity activity = open(0, time(Calendar.MAY, 1, 10, 0));
		paths(activity, 1);
		SeekBar seekBar = activity.findViewById(R.id.progress_seek_bar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(600);
		drag.onStopTrackingTouch(seekBar);
		// A drag to 600 leaves the play progress at 0 because nothing was downloaded.
		assertEquals(0f, NativeCalls.getPlaybackPlayProgress(), 0f);
	}

	@Test
	public void theSearchButtonOpensThePickerAndTheLiveSwitchTheLiveView() {
		NvrPlaybackActivity activity = open(0, time(Calendar.MAY, 1, 10, 0));
		paths(activity, 1);
		// btn8 starts the time picker.
		tap(activity, R.id.playback_btn8);
		assertEquals(PlaybackTimePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The live switch starts NVRActivity with the same record and finishes playback.
		touch(activity.findViewById(R.id.playback_record_type_switch), MotionEvent.ACTION_DOWN);
		Intent live = shadowOf(activity).getNextStartedActivity();
		assertEquals(NVRActivity.class.getName(), live.getComponent().getClassName());
		assertArrayEquals(nvr, live.getStringArrayExtra(app.getString(R.string.device_info)));
		assertTrue(activity.isFinishing());

		// After destroy and 10 seconds of idling, the test reads Duration.ZERO from the main
		// looper as no task still pending.
		playback.pause().stop().destroy();
		playback = null;
		idleFor(10000);
		assertEquals("nothing polls once playback is gone", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void soundPlaysAndTheCameraSavesASnapshotAlsoAfterARotation() throws Exception {
		NvrPlaybackActivity activity = open(0, time(Calendar.MAY, 1, 10, 0));
		paths(activity, 1);
		assertSoundPlaysUntilSwitchedOff(activity.findViewById(R.id.dvr_playback_sound_button));
		// The rotation runs through the controller's configuration change. The camera button must
		// still save a snapshot, named _CH1 for channel index 0.
		RuntimeEnvironment.setQualifiers("+land");
		playback.configurationChange();
		idleFor(600);
		assertTrue(snapshot(activity.findViewById(R.id.dvr_playback_camera_button)).getName().endsWith("_CH1.jpg"));
	}
}
