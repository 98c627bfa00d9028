/*
 * Runs NVRActivity, the multi-channel live view, against a DeviceStandIn with a chosen channel
 * count. open stores an NVR record with the given stream and RTSP port and writes the current
 * channel and a single cut into the playback preferences. It then taps the row and builds the live
 * activity from the intent the list started. views waits until every view in the cut has finished
 * setup. Tests check RTSP paths and titles per channel and cut, the selection outline, the
 * controls, the PTZ commands the DeviceStandIn records, and errors handed back to the list.
 */
package com.veltazo.gui;

import static com.veltazo.gui.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veltazo.controllers.PTZControl;
import com.veltazo.view.VideoView;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import selvetix.android.R;
import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class NvrLiveTest {

	/**
	 * Eight channels by default. Tests that need another count stop this one and create a new one
	 * before calling open.
	 */
	private DeviceStandIn device = standIn(8);
	private VSListActivity list;
	private String[] nvr;
	private ActivityController<NVRActivity> live;

	@After
	public void stopDevice() throws Exception {
		// live stays null when open was never reached, and then only the device needs stopping.
		if (live != null)
			live.pause().stop().destroy();
		device.stop();
	}

	/** Stores the NVR, taps it on the list and starts the live view on the stored channel. */
	private NVRActivity open(String stream, int channel, String rtspPort) {
		nvr = nvr("Hall", "127.0.0.1", "" + device.getHttpPort(), rtspPort);
		// Index 8 is the stream field, where Primary or Secondary picks stream 0 or 1 in the
		// expected paths.
		nvr[8] = stream;
		store(nvr);
		list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		// The live view starts on the channel and cut count held in these preferences. A cut count
		// of 1 gives a single view.
		new PlaybackPreferenceHandler(list).setPlaybackCurrentChannel(channel);
		new PlaybackPreferenceHandler(list).setPlaybackCutCount(1);
		tapRow(list, 0);
		waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		live = Robolectric.buildActivity(NVRActivity.class, shadowOf(list).peekNextStartedActivity()).setup();
		return live.get();
	}

	/** Waits for the views to get their first frame and the controls to come on. */
	private VideoView[] views(NVRActivity nvrActivity, int count) {
		ViewGroup division = nvrActivity.findViewById(R.id.nvr_division_view);
		VideoView[] views = new VideoView[count];
		// The lambda refills views on each poll and returns true only once every slot holds a
		// VideoView that has finished setup. cutView finds the view for slot i within a cut of
		// count views.
		waitFor(() -> {
			for (int i = 0; i < count; i++) {
				View child = cutView(division, count, i);
				if (!(child instanceof VideoView) || !((VideoView) child).isSetUp())
					return false;
				views[i] = (VideoView) child;
			}
			return true;
		});
		// Extra idle time follows the setup wait so the controls can come on.
		idleFor(1000);
		return views;
	}

	private static String path(VideoView view) {
		return ReflectionHelpers.getField(view, "mPath");
	}

	private static String title(VideoView view) {
		// Child 2 of a VideoView is a group whose first child holds the title text.
		return ((TextView) ((ViewGroup) view.getChildAt(2)).getChildAt(0)).getText().toString();
	}

	private static boolean outlined(VideoView view) {
		// Child 1 is the selection outline, and the selected view shows it.
		return view.getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensTheStoredChannelAndSwitchesChannelsAndCuts() {
		NVRActivity nvrActivity = open("Primary", 2, "" + device.getRtspPort());
		VideoView view = views(nvrActivity, 1)[0];
		String rtsp = "rtsp://127.0.0.1:" + device.getRtspPort();
		// Channels are counted from 0 in the path and from 1 in the title. Channel 2 on the
		// primary stream gives /ch02/0 and the title CH3.
		assertEquals(rtsp + "/ch02/0", path(view));
		assertTrue(title(view), title(view).startsWith("CH3"));

		// Button 06 selects channel index 5, which gives /ch05/0 and CH6.
		touch(nvrActivity.findViewById(R.id.dvr_channel_06_button), MotionEvent.ACTION_DOWN);
		view = views(nvrActivity, 1)[0];
		assertEquals(rtsp + "/ch05/0", path(view));
		assertTrue(title(view).startsWith("CH6"));

		// Four cuts from channel 5 show its group, channels 4 to 7, on stream 1. That gives
		// /ch04/1 through /ch07/1.
		touch(nvrActivity.findViewById(R.id.dvr_channel_four_cut_image_button), MotionEvent.ACTION_DOWN);
		VideoView[] four = views(nvrActivity, 4);
		for (int i = 0; i < 4; i++)
			assertEquals(rtsp + "/ch0" + (4 + i) + "/1", path(four[i]));
		// Channel 5 is second in its group, so four[1] keeps the outline. Touching four[2]'s
		// container moves the outline there.
		assertTrue(outlined(four[1]) && !outlined(four[0]));
		touch((View) four[2].getParent(), MotionEvent.ACTION_UP);
		assertTrue(outlined(four[2]) && !outlined(four[1]));
	}

	@Test
	public void aLastGroupOfFewerThanFourChannelsLeavesItsOtherQuadrantsEmpty() throws Exception {
		device.stop();
		// With six channels, the group that holds channel 5 (channels 4 to 7) has only 4 and 5, so
		// the four-cut view holds two videos.
		device = standIn(6);
		NVRActivity nvrActivity = open("Primary", 5, "" + device.getRtspPort());
		views(nvrActivity, 1);
		touch(nvrActivity.findViewById(R.id.dvr_channel_four_cut_image_button), MotionEvent.ACTION_DOWN);
		VideoView[] two = views(nvrActivity, 2);
		assertTrue(path(two[0]).endsWith("/ch04/1") && path(two[1]).endsWith("/ch05/1"));
		ViewGroup division = nvrActivity.findViewById(R.id.nvr_division_view);
		// After touching this cell of the division, the outline still marks channel 5's view,
		// two[1].
		touch(((ViewGroup) division.getChildAt(1)).getChildAt(1), MotionEvent.ACTION_UP);
		assertTrue(outlined(two[1]));
	}

	@Test
	public void aRecorderWithoutChannelsOpensAndClosesWithoutViews() throws Exception {
		device.stop();
		device = standIn(0);
		// The zoom flag is static, so setting it here is visible to the activity. It turning off
		// is what the wait below watches for.
		Widget.setZoomable(true);
		NVRActivity nvrActivity = open("Primary", 0, "" + device.getRtspPort());
		waitFor(() -> !Widget.isZoomable()); // the channel list has been read
		// With zero channels, no video view is ever added to the division.
		assertEquals(0, ((ViewGroup) nvrActivity.findViewById(R.id.nvr_division_view)).getChildCount());
	}

	@Test
	public void theControlsStayOffWithoutHoldingTheScreenWhileAChannelConnects() throws Exception {
		// A port whose queue of connections is full: a new connection waits until the port closes.
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Connections are opened until one times out after 200 ms, which shows the backlog of 1 is
		// full. The loop stops after 50 tries.
		for (int i = 0; i < 50; i++) {
			try {
				new Socket().connect(full.getLocalSocketAddress(), 200);
			} catch (SocketTimeoutException e) {
				break;
			}
		}
		// The live view's RTSP connection to this port blocks, and the test checks that the
		// controls stay off meanwhile.
		NVRActivity nvrActivity = open("Primary", 0, "" + full.getLocalPort());
		idleFor(1000);
		assertFalse(nvrActivity.findViewById(R.id.dvr_sound_button).isEnabled());
		// Closing the port ends the pending connection, after which the live view finishes.
		full.close();
		waitFor(nvrActivity::isFinishing);
	}

	@Test
	public void aSecondaryStreamOpensTheSubStream() {
		VideoView view = views(open("Secondary", 0, "" + device.getRtspPort()), 1)[0];
		// Secondary selects stream 1 even in a single cut, giving /ch00/1.
		assertEquals("rtsp://127.0.0.1:" + device.getRtspPort() + "/ch00/1", path(view));
	}

	@Test
	public void soundZoomAndTheCameraSavesAJpeg() throws Exception {
		NVRActivity nvrActivity = open("Primary", 0, "" + device.getRtspPort());
		views(nvrActivity, 1);
		// Each ACTION_DOWN on the zoom button toggles the static zoom flag, first on and then off.
		touch(nvrActivity.findViewById(R.id.dvr_zoom_button), MotionEvent.ACTION_DOWN);
		assertTrue(Widget.isZoomable());
		touch(nvrActivity.findViewById(R.id.dvr_zoom_button), MotionEvent.ACTION_DOWN);
		assertFalse(Widget.isZoomable());

		assertSoundPlaysUntilSwitchedOff(nvrActivity.findViewById(R.id.dvr_sound_button));
		File jpeg = snapshot(nvrActivity.findViewById(R.id.dvr_camera_button));
		// Channel index 0 is named with the one-based suffix _CH1. The first two bytes must be the
		// JPEG start-of-image marker FF D8.
		assertTrue(jpeg.getName(), jpeg.getName().endsWith("_CH1.jpg"));
		byte[] data = Files.readAllBytes(jpeg.toPath());
		assertEquals((byte) 0xFF, data[0]);
		assertEquals((byte) 0xD8, data[1]);
	}

	@Test
	public void ptzSendsStartAndStopWithTheChannelAndKey() {
		NVRActivity nvrActivity = open("Primary", 3, "" + device.getRtspPort());
		views(nvrActivity, 1);
		touch(nvrActivity.findViewById(R.id.dvr_ptz_button), MotionEvent.ACTION_DOWN);
		PTZControl ptz = nvrActivity.findViewById(R.id.dvr_ptz_control);
		assertEquals(View.VISIBLE, ptz.getVisibility());

		// The expected key is the md5 of user, password and ptz.cgi joined by colons, using the
		// record's admin and secret.
		String key = "key=" + PTZControl.md5("admin:secret:ptz.cgi");
		// Pressing Up should send action=start and releasing it action=stop. Each step waits until
		// the DeviceStandIn has recorded the command.
		touch(ptz.findViewById(R.id.ptz_overlay_Up), MotionEvent.ACTION_DOWN);
		waitFor(() -> device.ptzCommands.size() == 1);
		touch(ptz.findViewById(R.id.ptz_overlay_Up), MotionEvent.ACTION_UP);
		waitFor(() -> device.ptzCommands.size() == 2);
		// Releasing fnf opens a preset dialog. Entering 5 and confirming sends cmd=go with
		// preset_id=5.
		touch(ptz.findViewById(R.id.fnf), MotionEvent.ACTION_UP);
		AlertDialog preset = dialog();
		((EditText) shadowOf(preset).getView()).setText("5");
		preset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> device.ptzCommands.size() == 3);

		// Every command carries ch=3, the live channel, and speed=2, in the order they were sent.
		assertArrayEquals(new String[] { key + "&ch=3&cmd=up&action=start&speed=2", key + "&ch=3&cmd=up&action=stop&speed=2",
				key + "&ch=3&cmd=go&preset_id=5&action=start&speed=2" }, device.ptzCommands.toArray());
	}

	@Test
	public void thePlaybackSwitchOpensTheTimePicker() {
		NVRActivity nvrActivity = open("Primary", 0, "" + device.getRtspPort());
		views(nvrActivity, 1);
		touch(nvrActivity.findViewById(R.id.record_type_switch), MotionEvent.ACTION_DOWN);

		// The playback switch starts the time picker with the same record and finishes the live
		// view.
		Intent started = shadowOf(nvrActivity).getNextStartedActivity();
		assertEquals(PlaybackTimePickerActivity.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(nvr, started.getStringArrayExtra(nvrActivity.getString(R.string.device_info)));
		assertTrue(nvrActivity.isFinishing());
	}

	@Test
	public void aRefusedRtspConnectionReturnsToTheListWithTheError() throws Exception {
		NVRActivity nvrActivity = open("Primary", 0, "" + closedPort());
		waitFor(nvrActivity::isFinishing);
		// The test expects errorCode -998 in the result when the connection is refused. The list
		// turns that code into the message checked below.
		assertEquals(-998, shadowOf(nvrActivity).getResultIntent().getIntExtra("errorCode", 0));

		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(nvrActivity).getResultCode(),
				shadowOf(nvrActivity).getResultIntent());
		assertEquals("RTSP connection denied.\nConnection refused.", dialogMessage());
	}
}
