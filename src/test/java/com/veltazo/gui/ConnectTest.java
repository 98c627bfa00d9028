/*
 * Checks what tapping a stored NVR on the device list does. Against a running DeviceStandIn, the
 * list starts NVRActivity for a result and passes the stored record as an extra. Against a port
 * from closedPort, it shows an error dialog and starts nothing.
 */
package com.veltazo.gui;

import static com.veltazo.gui.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selvetix.android.R;
import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/**
	 * A new four-channel device is created for each test instance, and stopDevice stops it even in
	 * the test that never contacts it.
	 */
	private DeviceStandIn device = standIn(4, "H264", "MPEG4", "MJPEG");

	@After
	public void stopDevice() throws Exception {
		device.stop();
	}

	@Test
	public void tappingAReachableNvrOpensItsLiveView() {
		String[] nvr = nvr("Hall", "127.0.0.1", "" + device.getHttpPort(), "" + device.getRtspPort());
		store(nvr);
		VSListActivity list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		tapRow(list, 0);
		// The reachability check runs asynchronously, so the started intent appears only after
		// this wait.
		waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);

		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(NVRActivity.class.getName(), started.getComponent().getClassName());
		// The whole ten-field record is passed on unchanged under the device_info key.
		assertArrayEquals(nvr, started.getStringArrayExtra(list.getString(R.string.device_info)));
	}

	@Test
	public void tappingAnUnreachableDeviceSaysSo() throws Exception {
		store(nvr("Hall", "127.0.0.1", "" + closedPort(), "554"));
		VSListActivity list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		tapRow(list, 0);
		// The failed check ends in a dialog rather than an intent, so the wait is on the dialog.
		waitFor(() -> dialog() != null);

		assertEquals("A Server with the specified hostname could not be found", dialogMessage());
		// A null value confirms that no live view was started after the failed check.
		assertEquals(null, shadowOf(list).peekNextStartedActivity());
	}
}
