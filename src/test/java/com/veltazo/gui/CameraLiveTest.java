/*
 * Drives one camera's live view against a DeviceStandIn on loopback. Each test stores a single
 * camera record, builds the list, taps its row and builds MessoaActivity from the intent the list
 * started. Tests then check the stream path and controls, or the error the list shows once the
 * live view finishes. open sets the fields that stopCamera uses, so every test must go through
 * open.
 */
package com.veltazo.gui;

import static com.veltazo.gui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.veltazo.view.VideoView;
import com.veltazo.widget.Widget;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import selvetix.android.R;
import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveTest {

	/**
	 * These are set by open. stopCamera dereferences camera and live without null checks.
	 */
	private DeviceStandIn camera;
	private VSListActivity list;
	private ActivityController<MessoaActivity> live;

	@After
	public void stopCamera() throws Exception {
		// This runs the live activity's remaining lifecycle before stopping the DeviceStandIn it
		// was connected to.
		live.pause().stop().destroy();
		camera.stop();
	}

	/** Stores the camera, taps it on the list and starts its live view. */
	private MessoaActivity open(String password, String... codecs) {
		// standIn is given one channel, and the codec list decides what the first stream reports.
		// The last test shows that OFF in first place makes the Primary stream unavailable.
		camera = standIn(1, codecs);
		// The HTTP port comes from the DeviceStandIn, but the RTSP field stays 554. The first test
		// expects the path to use the DeviceStandIn's RTSP port plus 5, so the live view does not
		// take its port from this field.
		store(new String[] { "Door", "Messoa IP Camera", "NDR891", "127.0.0.1", "" + camera.getHttpPort(), "554", "admin", "***",
				"Primary", password });
		list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		tapRow(list, 0);
		// The list checks the device asynchronously before starting the live view for a result.
		// Only after this wait does peekNextStartedActivity hold that intent.
		waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		live = Robolectric.buildActivity(MessoaActivity.class, shadowOf(list).peekNextStartedActivity()).setup();
		return live.get();
	}

	/**
	 * The live view reports an error by finishing with a result. Handing that result to the list,
	 * as Android would, makes the list show a dialog, and this method returns the dialog's text.
	 */
	private String returnedError(MessoaActivity messoa) {
		waitFor(messoa::isFinishing);
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(messoa).getResultCode(),
				shadowOf(messoa).getResultIntent());
		return dialogMessage();
	}

	@Test
	public void showsTheDefaultStreamWithSoundZoomAndSnapshots() throws Exception {
		MessoaActivity messoa = open("secret", "H264", "MPEG4", "MJPEG");
		ViewGroup videoLayout = messoa.findViewById(R.id.messoa_videoview);
		// The video view is added only after connecting, so this waits for exactly one child that
		// has finished setup.
		waitFor(() -> videoLayout.getChildCount() == 1 && ((VideoView) videoLayout.getChildAt(0)).isSetUp());
		VideoView view = (VideoView) videoLayout.getChildAt(0);
		// mPath is read by reflection. With H264 first in the codec list, the expected path ends
		// in /h264.
		assertEquals("rtsp://127.0.0.1:" + (camera.getRtspPort() + 5) + "/h264", ReflectionHelpers.getField(view, "mPath"));

		assertSoundPlaysUntilSwitchedOff(messoa.findViewById(R.id.messoa_sound_button));
		// Each ACTION_DOWN on the zoom button toggles Widget's static zoom flag, first on and then
		// off. Because the flag is static, later tests see whatever state it was left in.
		touch(messoa.findViewById(R.id.messoa_zoom_button), MotionEvent.ACTION_DOWN);
		assertTrue(Widget.isZoomable());
		touch(messoa.findViewById(R.id.messoa_zoom_button), MotionEvent.ACTION_DOWN);
		assertFalse(Widget.isZoomable());
		// The snapshot file name ends in _messoa.jpg.
		assertTrue(snapshot(messoa.findViewById(R.id.messoa_camera_button)).getName().endsWith("_messoa.jpg"));
	}

	@Test
	public void aWrongPasswordReturnsToTheListAsUnauthorized() {
		MessoaActivity messoa = open("wrong", "H264", "MPEG4", "MJPEG");
		// Touches, a rotation and the buttons before there is a video view change nothing.
		press(messoa.findViewById(R.id.messoa_videoview));
		RuntimeEnvironment.setQualifiers("+land");
		live.configurationChange();
		press(messoa.findViewById(R.id.messoa_zoom_button));
		press(messoa.findViewById(R.id.messoa_zoom_button));
		press(messoa.findViewById(R.id.messoa_camera_button));
		// The DeviceStandIn refuses the password wrong. The list shows the denial with the reason
		// on a second line.
		assertEquals("RTSP connection denied.\nUnauthorized", returnedError(messoa));
	}

	@Test
	public void aDefaultStreamSetOffReturnsToTheListAsUnavailable() {
		// The stored record selects Primary, and OFF in first place makes that stream unavailable.
		// The live view therefore finishes, and the list shows this message.
		assertEquals("Primary stream is unavailable, please check the Stream Settings of device.",
				returnedError(open("secret", "OFF", "MPEG4", "MJPEG")));
	}
}
