/*
 * Runs the app's launcher activity under Robolectric and prints what it shows. It first stores any
 * devices given in the store property into DevicesRecord. It then finds the launcher through the
 * package manager instead of naming a class, builds it through setup, and lays out its list so
 * rows exist to read.
 */
package com.veltazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.model.DevicesRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selvetix.android.R;

/**
 * Starts the manifest's launcher activity in Robolectric and prints its window title and the
 * device rows it shows. -Dstore=Name@host,... stores NVR records first (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String store = System.getProperty("store", "");
		if (!store.isEmpty()) {
			DevicesRecord record = new DevicesRecord(app);
			for (String device : store.split(",")) {
				// The split limit of 2 keeps any later @ inside the host. An entry with no @
				// yields a one-element array, so reading nameHost[1] throws.
				String[] nameHost = device.split("@", 2);
				// Each record has ten fields: name, type, model, host, HTTP port 80, RTSP port
				// 554, user, password mask, stream and password. Here the mask and the password
				// are both empty.
				record.addDevice(new String[] { nameHost[0], "NVR", "NVR", nameHost[1], "80", "554", "admin", "", "Primary", "" });
			}
			// The records are written back before the activity is built, so the list finds them
			// when it loads.
			record.writeBack();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Window title: " + activity.getTitle());
		ListView rows = activity.findViewById(android.R.id.list);
		// A ListView creates child rows only after a layout pass. The 4000-pixel height leaves
		// room for many rows, while getCount reports the adapter total regardless.
		rows.layout(0, 0, 480, 4000);
		System.out.println("Devices: " + rows.getCount());
		// This walks the created child rows, which can be fewer than getCount if they did not all
		// fit.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.dvr_info_row_name);
			TextView host = rows.getChildAt(i).findViewById(R.id.dvr_info_row_host);
			System.out.println("  " + name.getText() + "  " + host.getText());
		}
	}
}
