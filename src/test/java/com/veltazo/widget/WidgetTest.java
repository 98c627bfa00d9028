/*
 * Checks how Widget cleans up IP text and which message it gives for each response code.
 */
package com.veltazo.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void ipFormatStripsLeadingZerosAndKeepsALoneZeroPart() {
		assertEquals("192.168.1.10", Widget.getIPFormat("192.168.001.010"));
		// Each dot part drops its leading zeros but a lone 0 stays 0; a part over 255 and a host
		// name pass through unchanged.
		assertEquals("10.0.5.1", Widget.getIPFormat("010.0.005.001"));
		assertEquals("1234.1.1.1", Widget.getIPFormat("1234.1.1.1"));
		assertEquals("nvr.local", Widget.getIPFormat("nvr.local"));
	}

	@Test
	public void responseTextsForConnectionAndHttpCodes() {
		assertEquals("Connection refused.", Widget.getResponse(-998));
		// 400 and 401 both map to Unauthorized, and a success code gives an empty string.
		assertEquals("Unauthorized", Widget.getResponse(400));
		assertEquals("Unauthorized", Widget.getResponse(401));
		assertEquals("Service Unavailable.", Widget.getResponse(503));
		assertEquals("", Widget.getResponse(200));
	}
}
