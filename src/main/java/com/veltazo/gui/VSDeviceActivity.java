/*
 * Shows one device's settings as a list of title/value rows and lets the user view, edit or add
 * them. onCreate fills the shared value array from NVR defaults or from a stored record in
 * VSListActivity.devicesRecord, and the adapter draws each row straight from that array. Tapping a
 * row in edit or add mode opens a dialog built by getInputDialog, whose OK handler writes back
 * into value and refreshes the list. The bottom button moves view mode to edit mode, then checks
 * for empty fields and either saves the array into the record or returns it to the caller as the
 * activity result.
 */
package com.veltazo.gui;

import selvetix.android.R;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VSDeviceActivity extends ListActivity {

	private final String TAG = "VS/VSDeviceActivity";

    private Button mSaveButton = null;
    /**
     * Starts at -1 and is set in onCreate to MODE_VIEW when extras are passed, else MODE_ADD;
     * releasing the button moves MODE_VIEW to MODE_EDIT.
     */
    private int mMode = -1;
    /**
     * Index of the stored record being shown; stays -1 unless the extras say isEdit, and only a
     * non-negative index lets a save write back to devicesRecord.
     */
    private int modifyPosition = -1;
	private String[] deviceTitles;
	/**
	 * Working field values, indexed like deviceTitles; index 1 holds the device type and index 9
	 * holds the real password while the Password row shows asterisks.
	 */
	private String[] value;
	/**
	 * Per-type snapshots: switching Type stores the current array in the old type's snapshot and
	 * loads the other, so entries made for each type come back when the user switches back.
	 */
	private String[] defaultNVR;
	private String[] defaultMessoa;
	/**
	 * One map per row with text, value and expander image id; getView takes only the image from
	 * here and reads text and value from the arrays.
	 */
	private List<Map<String, Object>> resourceNames;

	final int MODE_VIEW = 1, MODE_EDIT = 2, MODE_ADD = 4;
	final int MAX_NAME_LENGTH = 20;
	final int MAX_HOST_LENGTH = 64;

	private InputDVRInfoAdapter mInputInfoAdapter = null;
	private Animation fadeIn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, getString(R.string.onCreate));
		setContentView(R.layout.input_info);
		deviceTitles = getResources().getStringArray(R.array.device_tittles);
		value = getResources().getStringArray(R.array.device_defaultValues_NVR);
		defaultNVR = getResources().getStringArray(R.array.device_defaultValues_NVR);
		initUI();

		final Bundle bundle = this.getIntent().getExtras();

		resourceNames = new ArrayList<Map<String, Object>>();
		if (null != bundle) {
			// A bundle without isEdit still opens in view mode, but over NVR defaults and with no
			// record index to save into.
			if (bundle.getBoolean("isEdit")) {
				modifyPosition = bundle.getInt(getString(R.string.tag_key), 0);
				value = VSListActivity.devicesRecord.getDevice(modifyPosition);
			}
			mSaveButton.setText("Edit");
			mMode = MODE_VIEW;
		} else {
			mMode = MODE_ADD;
		}

		// The last title gets no row, so rows cover indices 0 to length - 2.
		for (int i = 0; i < deviceTitles.length - 1; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", deviceTitles[i]);
			map.put("value", value[i]);
			map.put("image", R.drawable.expander_ic_minimized);
			resourceNames.add(map);
		}
		mInputInfoAdapter = new InputDVRInfoAdapter(this);
		setListAdapter(mInputInfoAdapter);
		// The loaded values become the snapshot for their own type, and the other type starts from
		// its resource defaults.
		if (value[1].equals("NVR")) {
			defaultNVR = value.clone();
			defaultMessoa = getResources().getStringArray(R.array.device_defaultValues_Messoa);
		} else if (value[1].equals("Messoa IP Camera")) {
			defaultNVR = getResources().getStringArray(R.array.device_defaultValues_NVR);
			defaultMessoa = value.clone();
		}
	}

	public class InputDVRInfoAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Caches one holder per row position, so positions must stay below 9.
		 */
		private ViewHolder[] holders = new ViewHolder[9];

		public InputDVRInfoAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return resourceNames.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// The first time a position is drawn a fresh row is inflated and its views cached;
			// later calls look the views up again because the row returned may be a different
			// View.
			if (holders[position] == null) {
				convertView = mInflater.inflate(R.layout.input_info_row, null);
				holder.text = (TextView) convertView.findViewById(R.id.input_dvr_info_row_text);
				holder.value = (TextView) convertView.findViewById(R.id.input_dvr_info_row_value);
				holder.image = (ImageView) convertView.findViewById(R.id.input_dvr_info_row_image);
				holders[position] = holder;
			} else {
				holder = holders[position];
				// Below API 15 the row is always inflated fresh; from API 15 on, the passed
				// convertView is reused when the list passes one.
				if (Build.VERSION.SDK_INT < 15 || convertView == null) {
					convertView = mInflater.inflate(R.layout.input_info_row, null);
				}
				holder.text = (TextView) convertView.findViewById(R.id.input_dvr_info_row_text);
				holder.value = (TextView) convertView.findViewById(R.id.input_dvr_info_row_value);
				holder.image = (ImageView) convertView.findViewById(R.id.input_dvr_info_row_image);
				holders[position] = holder;
			}
			holder.text.setText(deviceTitles[position]);
			holder.value.setText(value[position]);
			holder.image.setImageDrawable(VSDeviceActivity.this.getResources().getDrawable((Integer) resourceNames.get(position).get("image")));
			// The expander icon fades in and shows only while editing or adding; in view mode it
			// is hidden but keeps its space.
			if (mMode == MODE_EDIT || mMode == MODE_ADD) {
				holder.image.setEnabled(true);
				holder.image.startAnimation(fadeIn);
				holder.image.setVisibility(View.VISIBLE);
			} else if (mMode == MODE_VIEW) {
				holder.image.setEnabled(false);
				holder.image.setVisibility(View.INVISIBLE);
			}

			// Without IPC support, rows 1 and 2 (Type and the row after it) are hidden, so they
			// cannot be tapped or edited. A reused row view is shown again for any other row.
			if (!VSListActivity.hasIPC && (position == 1 || position == 2)) {
				holder.text.setVisibility(View.GONE);
				holder.value.setVisibility(View.GONE);
				holder.image.setVisibility(View.GONE);
			} else {
				holder.text.setVisibility(View.VISIBLE);
				holder.value.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "position: " + position);
		String item = deviceTitles[position];
		if (VSListActivity.hasIPC) {
			// With IPC support, an NVR's Model row and a camera's RTSP Port row are fixed and
			// ignore taps.
			if (value[1].equals("NVR") && item.equals("Model")) {
				return;
			} else if (value[1].equals("Messoa IP Camera") && item.equals("RTSP Port")) {
				return;
			}
		}
		// In view mode taps do nothing; the dialog is shown here because getInputDialog only
		// builds it.
		if (mMode == MODE_EDIT || mMode == MODE_ADD) {
			getInputDialog(position).show();
			super.onListItemClick(l, v, position, id);
		}
	}

	private void createEditText(AlertDialog.Builder builder, final int position) {
		Log.i(TAG, "createEditText, position = " + position);
		builder.setTitle("--- Edit ---");
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		editText.setText(value[position]);
		// Names are capped at MAX_NAME_LENGTH, 20 characters.
		if (deviceTitles[position].equals("Name")) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(MAX_NAME_LENGTH);
			editText.setFilters(FilterArray);
		}
		// The masked text goes only into the hint so the field opens empty; leaving it empty on OK
		// keeps the old password.
		if (deviceTitles[position].equals("Password")) {
			editText.setText("");
			editText.setHint(value[position]);
			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		if (deviceTitles[position].equals("Host Name/IP")) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			// This call replaces the input type set on the line above, so it keeps the text class
			// along with the flag.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(MAX_HOST_LENGTH);
			editText.setFilters(FilterArray);
		}
		// Port rows get a numeric keyboard.
		if (deviceTitles[position].equals("HTTP Port") || deviceTitles[position].equals("RTSP Port")) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		builder.setView(editText);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				value[position] = editText.getText().toString();
				// Empty password input restores value[9], so the stored password stays unchanged.
				if (deviceTitles[position].equals("Password") && (editText.getText().toString()).equals("")) {
					value[position] = value[9];
				}
				// value[9] keeps the real password; the visible row only shows asterisks
				if (deviceTitles[position].equals("Password")) {
					value[9] = value[position];
					value[position] = "";
					// One asterisk per character: entering abc leaves value[9] as abc and the row
					// showing three asterisks.
					for (int i = 0; i < value[9].length(); i++) {
						value[position] += "*";
					}
					resourceNames.get(position).put("value", value[position]);
				} else {
					resourceNames.get(position).put("value", value[position]);
				}
				mInputInfoAdapter.notifyDataSetChanged();
			}
		});
		// Puts the cursor after the prefilled text.
		editText.setSelection(editText.getText().length());
	}

	private void createRadioGroup(AlertDialog.Builder builder, final int position, final String kind) {
		builder.setTitle("--- Select ---");
		LayoutInflater inflater;
		inflater = LayoutInflater.from(this);
		final View dialogView;
		// Type and Model have their own layouts; Default Stream uses the stream2 layout for an NVR
		// and stream3 for any other type.
		if (kind.equals("Type")) {
			dialogView = inflater.inflate(R.layout.input_info_radio_brand, null);
		} else if (kind.equals("Model")) {
			dialogView = inflater.inflate(R.layout.input_info_radio_model, null);
		} else {
			if (value[1].equals("NVR")) {
				dialogView = inflater.inflate(R.layout.input_info_radio_stream2, null);
			} else {
				dialogView = inflater.inflate(R.layout.input_info_radio_stream3, null);
			}
		}
		final RadioGroup rg;
		if (kind.equals("Type")) {
			rg = (RadioGroup) dialogView.findViewById(R.id.input_info_radioGroup_brand);
			// Only the camera option is preselected here; any other value leaves the layout's own
			// checked state.
			if (value[position].equals("Messoa IP Camera")) {
				rg.check(R.id.input_info_radio_select_ipcam);
			}
		} else if (kind.equals("Model")) {
			rg = (RadioGroup) dialogView.findViewById(R.id.input_info_radioGroup_model);
			if (value[position].equals("NDF820")) {
				rg.check(R.id.radio_select_NDF820);
			} else if (value[position].equals("NDF821")) {
				rg.check(R.id.radio_select_NDF821);
			} else if (value[position].equals("NDF831")) {
				rg.check(R.id.radio_select_NDF831);
			} else if (value[position].equals("NDR891")) {
				rg.check(R.id.radio_select_NDR891);
			} else if (value[position].equals("NCR870")) {
				rg.check(R.id.radio_select_NCR870);
			} else if (value[position].equals("NCC800")) {
				rg.check(R.id.radio_select_NCC800);
			} else if (value[position].equals("NCB855PRO")) {
				rg.check(R.id.radio_select_NCB855PRO);
			} else if (value[position].equals("NDF820PRO")) {
				rg.check(R.id.radio_select_NDF820PRO);
			} else if (value[position].equals("NDF821PRO")) {
				rg.check(R.id.radio_select_NDF821PRO);
			} else if (value[position].equals("NDF831PRO")) {
				rg.check(R.id.radio_select_NDF831PRO);
			} else if (value[position].equals("NDR891PRO")) {
				rg.check(R.id.radio_select_NDR891PRO);
			} else if (value[position].equals("NCR875PRO")) {
				rg.check(R.id.radio_select_NCR875PRO);
			} else if (value[position].equals("NCB858")) {
				rg.check(R.id.radio_select_NCB858);
			} else if (value[position].equals("NCR878")) {
				rg.check(R.id.radio_select_NCR878);
			}
		} else {
			rg = (RadioGroup) dialogView.findViewById(R.id.input_info_radioGroup_stream);
			if (value[position].equals("Primary")) {
				rg.check(R.id.radio_stream_primary);
			} else if (value[position].equals("Secondary")) {
				rg.check(R.id.radio_stream_secondary);
			} else if (value[position].equals("Third")) {
				rg.check(R.id.radio_stream_third);
			}
		}

		builder.setView(dialogView);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The label of the checked button becomes the stored value, so labels must match
				// the strings compared elsewhere, such as NVR and Messoa IP Camera.
				RadioButton radioButton = (RadioButton) dialogView.findViewById(rg.getCheckedRadioButtonId());
				String selectString = radioButton.getText().toString();
				// A real Type change swaps the whole array: going from NVR to Messoa IP Camera
				// saves the NVR entries into defaultNVR, loads a copy of defaultMessoa, and
				// carries the name typed so far into value[0].
				if (kind.equals("Type") && !selectString.equals(value[1])) {
					String ipcamName = value[0];
					if (selectString.equals("NVR")) {
						defaultMessoa = value.clone();
						value = defaultNVR.clone();
					} else if (selectString.equals("Messoa IP Camera")) {
						defaultNVR = value.clone();
						value = defaultMessoa.clone();
					}
					value[0] = ipcamName;
					// Row 2's map is refreshed because its value now comes from the newly loaded
					// array.
					resourceNames.get(2).put("value", value[2]);
				}
				// Runs for every kind, so after a Type swap it also writes the new type into
				// value[1] of the loaded array.
				value[position] = selectString;
				resourceNames.get(position).put("value", selectString);
				mInputInfoAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds but does not show the dialog; Cancel just closes it, leaving value untouched.
	 */
	private AlertDialog.Builder getInputDialog(int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (deviceTitles[position].equals("Type")) {
			createRadioGroup(builder, position, "Type");
		} else if (deviceTitles[position].equals("Model")) {
			createRadioGroup(builder, position, "Model");
		} else if (deviceTitles[position].equals("Default Stream")) {
			createRadioGroup(builder, position, "Default Stream");
		} else {
			createEditText(builder, position);
		}
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder;
	}

	private void initUI() {
		mSaveButton = (Button) findViewById(R.id.input_dvr_info_add_button);
		mSaveButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press turns the button orange; release restores the background and acts on the
				// mode. Returning false leaves the event to the button's normal handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(0xFFFF9900);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// First release in view mode only switches to edit mode and redraws rows so
					// the expander icons appear.
					if (mMode == MODE_VIEW) {
						v.setBackgroundResource(R.drawable.background_item1);
						mMode = MODE_EDIT;
						mSaveButton.setText("Save");
						mInputInfoAdapter.notifyDataSetChanged();
					} else if (mMode == MODE_EDIT || mMode == MODE_ADD) {
						v.setBackgroundResource(R.drawable.background_item1);
						int i = 0;
						// Saving is blocked by the first empty row. An NVR needs no Model, so its
						// empty row 2 is passed over.
						for (i = 0; i < deviceTitles.length - 1; i++) {
							if (value[i].equals("") || value[i].equals(null)) {
								Log.e(TAG, "yo");
								if (i != 2 || !value[1].equals("NVR")) {
									new AlertDialog.Builder(VSDeviceActivity.this).setTitle(VSListActivity.appPrefix).setMessage("Empty field")
										.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
								} else {
									continue;
								}
								v.setBackgroundResource(R.drawable.background_item1);
								return false;
							}
						}
						// i reaches length - 1 only when no empty field stopped the loop.
						if (i == deviceTitles.length - 1) {
							// Edit mode writes back into the stored record; add mode hands the
							// array to the caller under the device_info key with RESULT_OK. Edit
							// mode with no record index finishes without storing anything.
							if (mMode == MODE_EDIT && modifyPosition != -1) {
								VSListActivity.devicesRecord.modifyDevice(modifyPosition, value);
							} else if (mMode == MODE_ADD) {
								Bundle b = new Bundle();
								b.putStringArray(getString(R.string.device_info), value);
								Intent data = new Intent();
								data.putExtras(b);
								VSDeviceActivity.this.setResult(RESULT_OK, data);
							}
							finish();
						}
					}
				}
				return false;
			}
		});
		// Loaded before any row is drawn, since getView starts this animation on each icon in edit
		// and add modes.
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	/**
	 * Views of one row, cached per position by the adapter.
	 */
	public final class ViewHolder {
		public TextView text;
		public TextView value;
		public ImageView image;
	}

}
