package com.veltazo.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veltazo.model.DevicesRecord;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.DeviceStandIn;

/** Test helpers that act on the screens as a user would. */
public final class Ui {
	private Ui() {
	}

	/**
	 * Sends one event at (1, 1) with down time and event time both now. recycle returns the event
	 * to the pool, so it must not be kept after this.
	 */
	static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	static void press(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	/**
	 * Idles first so that a dialog shown by a posted task is already up. The result is the latest
	 * dialog shown, which is an older one if none has opened since.
	 */
	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void tapRow(ListActivity activity, int row) {
		activity.getListView().performItemClick(row(activity, row), row, 0);
	}

	/** Taps the row, types the text into its dialog and presses OK. */
	static void editRow(ListActivity activity, int row, String text) {
		tapRow(activity, row);
		// The dialog's own view must be the EditText itself, or the cast fails.
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the OK click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row, checks the radio button in its dialog and presses OK. */
	static void chooseRow(ListActivity activity, int row, int radioId) {
		tapRow(activity, row);
		AlertDialog dialog = dialog();
		// radioId must be a direct child of a RadioGroup.
		RadioGroup group = (RadioGroup) shadowOf(dialog).getView().findViewById(radioId).getParent();
		group.check(radioId);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The list has no child views until it is measured and laid out. getChildAt counts the visible
	 * children, so row matches the position only while the list is unscrolled.
	 */
	static View row(ListActivity activity, int row) {
		ListView list = activity.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(row);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * writeBack is needed for a fresh record from stored() to see these devices.
	 */
	static DevicesRecord store(String[]... devices) {
		DevicesRecord record = new DevicesRecord(RuntimeEnvironment.getApplication());
		for (String[] device : devices)
			record.addDevice(device);
		record.writeBack();
		return record;
	}

	static String[] nvr(String name, String host, String httpPort, String rtspPort) {
		return new String[] { name, "NVR", "NVR", host, httpPort, rtspPort, "admin", "******", "Primary", "secret" };
	}

	static DevicesRecord stored() {
		return new DevicesRecord(RuntimeEnvironment.getApplication());
	}

	/** Starts the device stand-in on free ports, user admin, password secret. */
	public static DeviceStandIn standIn(int channels, String... codecs) {
		// The RTSP base is drawn from 20000 to 59999, and it and the five ports after it must all
		// be free. A clash throws IOException and another base is tried; the 22nd failure fails
		// the test.
		for (int tries = 0;; tries++) {
			try {
				return new DeviceStandIn(0, 20000 + new Random().nextInt(40000), channels, "admin", "secret", codecs);
			} catch (IOException e) {
				if (tries > 20)
					throw new AssertionError(e);
			}
		}
	}

	/** The video view of a cut in a live or playback division (one view, or four in two rows), or null. */
	static View cutView(ViewGroup division, int count, int i) {
		// With four cuts the division holds two rows of two, so cut 3 is at row 1, column 1. Each
		// cell's first child is the view.
		if (count == 1)
			return division.getChildAt(0);
		return division.getChildCount() == 2 ? ((ViewGroup) ((ViewGroup) division.getChildAt(i / 2)).getChildAt(i % 2)).getChildAt(0) : null;
	}

	/** A loopback port where nothing listens. */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Switches the sound on, sees audio bytes reach the AudioTrack, switches it off, sees them stop. */
	static void assertSoundPlaysUntilSwitchedOff(View sound) throws InterruptedException {
		AtomicInteger bytes = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
		touch(sound, MotionEvent.ACTION_DOWN);
		// At least 960 bytes (320 × 3) must arrive before the sound is switched off.
		waitFor(() -> bytes.get() >= 320 * 3);
		// A second down on the same view switches the sound off.
		touch(sound, MotionEvent.ACTION_DOWN);
		// The 100 ms let writes already under way finish. Any byte in the next 200 ms fails the
		// test.
		Thread.sleep(100);
		int afterOff = bytes.get();
		Thread.sleep(200);
		if (bytes.get() != afterOff)
			throw new AssertionError("sound goes on after it was switched off");
	}

	/** Presses and releases the camera button; returns the one picture saved under the app's folder. */
	static File snapshot(View camera) {
		// The folder must start with no files, because the wait needs exactly one. listFiles is
		// null until the folder exists.
		File dir = new File(Environment.getExternalStorageDirectory(), VSListActivity.appPrefix);
		touch(camera, MotionEvent.ACTION_DOWN);
		touch(camera, MotionEvent.ACTION_UP);
		waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
		return dir.listFiles()[0];
	}

	/** Idles the main looper while real time passes, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// Real sleeps let background threads work, and idling runs what they post to the main
		// looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances Robolectric's clock only; no real time passes.
	 */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
