/*
 * Tests adding, editing and deleting devices through VSListActivity and its VSDeviceActivity form.
 * Each test checks both the list rows and what DevicesRecord stored. The form is built from the
 * intent the list started, and save hands the form's result back to the list so the list updates
 * as it would on a device. Form rows follow the record's field order: 0 name, 3 host, 4 HTTP port,
 * 7 password mask and 8 stream. The typed password is stored at index 9.
 */
package com.veltazo.gui;

import static com.veltazo.gui.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.veltazo.model.DevicesRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import selvetix.android.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceFormTest {

	/**
	 * A list is built for each test. Tests that need stored devices finish it, store the devices,
	 * then build a fresh list that reads them.
	 */
	private VSListActivity list = Robolectric.buildActivity(VSListActivity.class).setup().get();

	/**
	 * Under Robolectric, clicking only records the started intent. Building the form from that
	 * intent is what starts it here.
	 */
	private VSDeviceActivity openForm(View button) {
		button.performClick();
		return Robolectric.buildActivity(VSDeviceActivity.class, shadowOf(list).peekNextStartedActivity()).setup().get();
	}

	/** Presses the form's Save button and hands its result back to the list, as Android would. */
	private void save(VSDeviceActivity form) {
		// The Save button is driven here by a touch down followed by a touch up.
		touch(form.findViewById(R.id.input_dvr_info_add_button), MotionEvent.ACTION_DOWN);
		touch(form.findViewById(R.id.input_dvr_info_add_button), MotionEvent.ACTION_UP);
		ShadowActivity shadow = shadowOf(form);
		// A form that rejects the input stays open and sets no result. The list therefore receives
		// a result only when the form is finishing.
		if (form.isFinishing())
			shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void addingADeviceListsAndStoresIt() {
		VSDeviceActivity form = openForm(list.findViewById(R.id.dvr_info_add_button));
		// A new form fills the HTTP port row with 80.
		assertEquals("80", text(row(form, 4), R.id.input_dvr_info_row_value));
		editRow(form, 0, "Office");
		// Tapping the host row opens an edit dialog whose input class must be plain text, not a
		// number class. Cancelling the dialog leaves the row as it was.
		tapRow(form, 3);
		EditText host = (EditText) shadowOf(dialog()).getView();
		assertEquals(InputType.TYPE_CLASS_TEXT, host.getInputType() & InputType.TYPE_MASK_CLASS);
		dialog().cancel();
		editRow(form, 3, "office.local");
		editRow(form, 7, "abc");
		chooseRow(form, 8, R.id.radio_stream_secondary);
		// The password row shows one asterisk per typed character, so abc becomes ***, never the
		// password itself.
		assertEquals("***", text(row(form, 7), R.id.input_dvr_info_row_value));
		save(form);

		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Office", text(row(list, 0), R.id.dvr_info_row_name));
		assertEquals("office.local", text(row(list, 0), R.id.dvr_info_row_host));
		// The stored record gets NVR as type and model and the default ports and user. It also
		// holds the mask at 7, the chosen stream at 8 and the typed password at 9.
		assertArrayEquals(new String[] { "Office", "NVR", "NVR", "office.local", "80", "554", "admin", "***", "Secondary", "abc" },
				stored().getDevice(0));
	}

	@Test
	public void savingWithAnEmptyFieldShowsItAndStoresNothing() {
		VSDeviceActivity form = openForm(list.findViewById(R.id.dvr_info_add_button));
		editRow(form, 3, "office.local");
		editRow(form, 7, "abc");
		save(form);

		// The name row was left empty, so saving shows this dialog, keeps the form open and stores
		// nothing.
		assertEquals("Empty field", dialogMessage());
		assertEquals(false, form.isFinishing());
		assertEquals(0, stored().getDeviceCount());
	}

	@Test
	public void rowsRebindWithoutARecycledViewAndAReusedHiddenRowShowsAgain() {
		VSDeviceActivity form = openForm(list.findViewById(R.id.dvr_info_add_button));
		ListAdapter adapter = form.getListAdapter();
		// Binding row 4 twice with no view to reuse must still fill its value on the second call.
		adapter.getView(4, null, form.getListView());
		assertEquals("80", text(adapter.getView(4, null, form.getListView()), R.id.input_dvr_info_row_value));
		// Row 1, the type row, hides its value view. Reusing that view for row 4 must make the
		// value visible again.
		View hiddenTypeRow = adapter.getView(1, null, form.getListView());
		View reused = adapter.getView(4, hiddenTypeRow, form.getListView());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.input_dvr_info_row_value).getVisibility());
	}

	@Test
	public void addIsInertAtSixteenDevices() {
		list.finish();
		String[][] devices = new String[16][];
		for (int i = 0; i < 16; i++)
			devices[i] = nvr("N" + i, "n" + i + ".local", "80", "554");
		store(devices);
		list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		list.findViewById(R.id.dvr_info_add_button).performClick();
		assertNull(shadowOf(list).peekNextStartedActivity());
	}

	@Test
	public void editingAStoredDeviceChangesItInPlace() {
		list.finish();
		String[] gate = nvr("Gate", "gate.local", "80", "554");
		gate[2] = ""; // an NVR needs no Model
		store(nvr("Hall", "hall.local", "80", "554"), gate);
		list = Robolectric.buildActivity(VSListActivity.class).setup().get();
		VSDeviceActivity form = openForm(row(list, 1).findViewById(R.id.dvr_info_row_image));
		// Opening a stored device from its row image gives a form in view mode whose button reads
		// Edit. Tapping a row there opens no dialog.
		assertEquals("Edit", text(form.getWindow().getDecorView(), R.id.input_dvr_info_add_button));
		tapRow(form, 3);
		assertNull("view mode opens no dialog", dialog());

		save(form); // Edit
		editRow(form, 3, "gate2.local");
		editRow(form, 7, ""); // an empty password keeps the old one
		save(form);

		assertEquals("gate2.local", text(row(list, 1), R.id.dvr_info_row_host));
		DevicesRecord stored = stored();
		assertEquals(2, stored.getDeviceCount());
		// The empty password kept the old one, so the mask stays six asterisks for secret. The
		// other record is untouched, and the count stays 2.
		assertArrayEquals(new String[] { "Gate", "NVR", "", "gate2.local", "80", "554", "admin", "******", "Primary", "secret" },
				stored.getDevice(1));
	}

	@Test
	public void deletingRemovesTheSelectedRowsOnYesAndKeepsAllOnNo() {
		list.finish();
		store(nvr("A", "a.local", "80", "554"), nvr("B", "b.local", "80", "554"), nvr("C", "c.local", "80", "554"));
		list = Robolectric.buildActivity(VSListActivity.class).setup().get();

		// The edit button switches the list to delete selection. Tapped rows show ic_delete, and
		// untapped rows show ic_suggestions_delete.
		list.findViewById(R.id.dvr_info_edit_button).performClick();
		tapRow(list, 0);
		tapRow(list, 2);
		assertEquals(R.drawable.ic_delete, icon(0));
		assertEquals(R.drawable.ic_suggestions_delete, icon(1));
		// No leaves storage unchanged and returns the rows to the expander icon.
		list.findViewById(R.id.dvr_info_no_button).performClick();
		assertEquals(3, stored().getDeviceCount());
		assertEquals(R.drawable.expander_ic_minimized, icon(0));

		list.findViewById(R.id.dvr_info_edit_button).performClick();
		tapRow(list, 0);
		tapRow(list, 2);
		// Yes removes the selected rows 0 and 2, leaving only B on screen and in storage.
		list.findViewById(R.id.dvr_info_yes_button).performClick();
		assertEquals(1, list.getListView().getCount());
		assertEquals("B", text(row(list, 0), R.id.dvr_info_row_name));
		assertEquals(1, stored().getDeviceCount());
		assertEquals("b.local", stored().getHost(0));
	}

	/**
	 * Returns the drawable resource that the row's image was created from, so the icons can be
	 * compared by id.
	 */
	private int icon(int row) {
		return shadowOf(((ImageView) row(list, row).findViewById(R.id.dvr_info_row_image)).getDrawable()).getCreatedFromResId();
	}
}
