/*
 * Checks that VSListActivity shows the records written to DevicesRecord before it starts, in
 * stored order, with each row's name and host text.
 */
package com.veltazo.gui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.model.DevicesRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selvetix.android.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	@Test
	public void storedDevicesAreListedByNameAndHost() {
		// The list is built only after writeBack, so the stored records are in place when it
		// loads.
		DevicesRecord record = new DevicesRecord(RuntimeEnvironment.getApplication());
		record.addDevice(new String[] { "Hall", "NVR", "NVR", "10.1.1.5", "80", "554", "admin", "****", "Primary", "pass" });
		record.addDevice(new String[] { "Gate", "NVR", "NVR", "cam.example", "80", "554", "admin", "****", "Primary", "pass" });
		record.writeBack();

		VSListActivity list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		ListView rows = list.getListView();
		// The ListView creates its child rows only on a layout pass. 800 pixels is tall enough for
		// both, so getChildCount equals the number of stored records.
		rows.layout(0, 0, 480, 800);

		assertEquals(2, rows.getChildCount());
		assertEquals("Hall", ((TextView) rows.getChildAt(0).findViewById(R.id.dvr_info_row_name)).getText().toString());
		assertEquals("10.1.1.5", ((TextView) rows.getChildAt(0).findViewById(R.id.dvr_info_row_host)).getText().toString());
		assertEquals("Gate", ((TextView) rows.getChildAt(1).findViewById(R.id.dvr_info_row_name)).getText().toString());
		assertEquals("cam.example", ((TextView) rows.getChildAt(1).findViewById(R.id.dvr_info_row_host)).getText().toString());
	}
}
