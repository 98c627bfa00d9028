package com.veltazo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltazo.gui.Ui;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class NVRTableTest {

	@Test
	public void readsTheChannelsAndBuildsLiveAndPlaybackUrls() throws Exception {
		DeviceStandIn device = Ui.standIn(8);
		try {
			NVRTable table = new NVRTable("127.0.0.1", "" + device.getHttpPort(), "7554", "admin", "secret");
			assertTrue(table.isAddressAvailable());
			assertTrue(table.parseXML());
			assertEquals(8, table.getChanCount());
			// The boolean picks the stream: true gives the channel's /0 URI and false its /1, with
			// the channel number padded to two digits.
			assertEquals("rtsp://127.0.0.1:7554/ch05/0", table.getRtspURL(5, true));
			assertEquals("rtsp://127.0.0.1:7554/ch05/1", table.getRtspURL(5, false));

			Calendar picked = Calendar.getInstance();
			picked.set(2026, Calendar.DECEMBER, 31, 23, 58, 30);
			// Playback runs four minutes from the picked second, so 23:58:30 ends at 00:02:30 of
			// the next day, and day, month and year all roll over in the end stamp.
			assertEquals("rtsp://127.0.0.1:7554/ch02/0/20261231235830-20270101000230.3gp",
					table.getRtspPlaybackUrl(2, true, picked));
			assertEquals("rtsp://127.0.0.1:7554/ch02/1/20261231235830-20270101000230.3gp",
					table.getRtspPlaybackUrl(2, false, picked));
		} finally {
			device.stop();
		}
		assertFalse(new NVRTable("127.0.0.1", "" + device.getHttpPort(), "7554", "admin", "secret").parseXML());
	}
}
