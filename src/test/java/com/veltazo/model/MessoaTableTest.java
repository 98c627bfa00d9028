package com.veltazo.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltazo.gui.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessoaTableTest {

	/** Reads the camera's codecs and ports; returns the three paths, then the three codec types. */
	private static String[] paths(String stream, String... codecs) throws Exception {
		DeviceStandIn camera = Ui.standIn(1, codecs);
		try {
			MessoaTable table = new MessoaTable(RuntimeEnvironment.getApplication(), new String[] { "Door", "Messoa IP Camera",
					"NDR891", "127.0.0.1", "" + camera.getHttpPort(), "554", "admin", "***", stream, "secret" });
			assertTrue(table.init());
			int base = camera.getRtspPort();
			return new String[] { table.getPath(0).replace(":" + base, ":P0").replace(":" + (base + 1), ":P1")
					.replace(":" + (base + 5), ":P5"), table.getPath(1).replace(":" + (base + 2), ":P2").replace(":" + (base + 4), ":P4"),
					table.getPath(2).replace(":" + (base + 3), ":P3"), "" + table.getCodecType(0), "" + table.getCodecType(1),
					"" + table.getCodecType(2), "" + table.isRtspPathWell() };
		} finally {
			// Stopping in finally frees the six RTSP ports and the HTTP port even when init fails.
			camera.stop();
		}
	}

	@Test
	public void eachCodecOfEachStreamHasItsPortAndPath() throws Exception {
		// Codec types come out as H264 0, MPEG4 1, MJPEG 2 and OFF -1; the first H264 slot takes
		// the port at base+5, the second base+4.
		assertArrayEquals(new String[] { "rtsp://127.0.0.1:P5/h264", "rtsp://127.0.0.1:P4/h264", "rtsp://127.0.0.1:P3/mjpeg",
				"0", "0", "2", "true" }, paths("Primary", "H264", "H264", "MJPEG"));
		assertArrayEquals(new String[] { "rtsp://127.0.0.1:P1/mpeg4", "rtsp://127.0.0.1:P2/mpeg4", "", "1", "1", "-1", "false" },
				paths("Third", "MPEG4", "MPEG4(720p)", "OFF"));
		assertArrayEquals(new String[] { "rtsp://127.0.0.1:P0/mjpeg", "", "rtsp://127.0.0.1:P3/mjpeg", "2", "-1", "2", "false" },
				paths("Secondary", "MJPEG", "OFF", "MJPEG"));
	}
}
