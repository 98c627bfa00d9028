/*
 * Shows the stored device records from DevicesRecord as a list and lets the user add, edit, delete
 * and connect to devices. In normal mode, tapping a row checks on a worker thread that the device
 * can be reached, then starts NVRActivity or MessoaActivity. In edit mode, taps toggle a delete
 * mark instead. resourceNames holds one map per row whose image entry picks the row icon, while
 * names and hosts are read from devicesRecord by position, so both must list devices in the same
 * order. Sub-activity results come back through onActivityResult, which adds devices, rebuilds the
 * list, saves, or shows error dialogs.
 */
package com.veltazo.gui;

import selvetix.android.R;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.model.DevicesRecord;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.util.List;
import java.util.Map;

public class VSListActivity extends ListActivity {

    public final String TAG = "VS/MainListActivity";

    public static boolean hasIPC = false;
    /**
     * Static, so they are visible process-wide; each onCreate overwrites them with the app name
     * resource and the Android release string.
     */
    public static String appPrefix = null, releaseVersion = null;
    /**
     * Set by every connect attempt on its worker thread, then read again on that same thread to
     * pick the target activity and request code.
     */
    public static boolean isNVR = false;
    public static int sdkVersion;

    public final String HOST_ERROR_MSG = "A Server with the specified hostname could not be found";
    public final String AUTH_ERROR_MSG = "RTSP connection denied.";
    public final String RTSP_ERROR_MSG = "RTSP setup failed.";
    /**
     * Appended after a stream label, e.g. "Primary stream " + this text, in onActivityResult.
     */
    public final String RTSP_Stream_ERROR_MSG = "is unavailable, please check the Stream Settings of device.";

    // Variables For DVR Info Record Table
    public static DevicesRecord devicesRecord; // Device record DB

    /**
     * Sent as true when a row icon is tapped outside edit mode; IMAGE_KEY names the entry in each
     * resourceNames map that holds a drawable resource id.
     */
    public final String EDIT_KEY = "isEdit";
    public final String IMAGE_KEY = "image";

    /**
     * The add button does nothing while the adapter count equals this value.
     */
    private final int MAX_DEVICE = 16;

    // MODE for Add and Edit
    private final int MODE_ADD = 0;
    /**
     * mMode starts at -1, which is neither mode; the click handlers treat any value other than
     * MODE_EDIT as normal mode.
     */
    private final int MODE_EDIT = 1;

    /**
     * These codes tell onActivityResult which sub-activity answered. ADD_DEVICE_REQUEST_CODE is
     * used both by the add button and by the row-icon edit path, so both results take the same
     * branch.
     */
    private int MESSOA_REQUEST_CODE = 5; // Messoa Activity request id
    private int NVR_REQUEST_CODE = 6; // NVR Activity request id
    private int ADD_DEVICE_REQUEST_CODE = 0; // Add Device Activity request id

    private int mMode = -1; // record mode add/edit/...

    // UI controller
    private Animation slideDown, slideUp, slideUpFunctionsLayout, slideUpYesNoLayout; // Animation
    /**
     * functionslayout holds the add/edit buttons and selectLayout holds the yes/no buttons;
     * toggling edit mode hides one and slides in the other.
     */
    private LinearLayout functionslayout, selectLayout; // LinearLayout for UI
    private Button addButton, editButton, theOKButton, cancelButton;

    /**
     * Created on the main thread with the activity, so runnables posted from the connect worker
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();

    private DeviceInfoAdapter mInfoAdapter; // DeviceInfoAdapter (User reference resource)

    /**
     * One map per device, in devicesRecord index order; updateDevicesInfoTable replaces the whole
     * list.
     */
    private List<Map<String, Object>> resourceNames; // table's record name

    /**
     * Built in onCreate; onResume relies on it, and the lifecycle runs onCreate first.
     */
    private PlaybackPreferenceHandler preferenceHandler = null;

    /**
     * True while a connect attempt is pending; onListItemClick ignores taps while it is set.
     */
    private boolean isLock = false;

    /**
     * Must run before initUI, because the adapter's getCount reads resourceNames.
     */
    private void initParameters() {
        devicesRecord = new DevicesRecord(this); // DVR/IPC device data record table
        resourceNames = devicesRecord.getNameHostDeviceMap();
    }

    /**
     * Views are looked up only after setContentView. initController attaches listeners to the
     * buttons, so the lookups must come first.
     */
    private void initUI() {
        mInfoAdapter = new DeviceInfoAdapter(this);

        setListAdapter(mInfoAdapter); // show table data

        functionslayout = (LinearLayout) findViewById(R.id.dvr_info_functions_linearlayout);
        selectLayout = (LinearLayout) findViewById(R.id.dvr_info_yes_no_linearlayout);
        addButton = (Button) findViewById(R.id.dvr_info_add_button);
        editButton = (Button) findViewById(R.id.dvr_info_edit_button);
        theOKButton = (Button) findViewById(R.id.dvr_info_yes_button); // the Yes button
        cancelButton = (Button) findViewById(R.id.dvr_info_no_button); // the No button
        initAnimation();
        initController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPrefix = getResources().getString(R.string.app_name);
        releaseVersion = Build.VERSION.RELEASE;
        sdkVersion = Build.VERSION.SDK_INT;

        super.onCreate(savedInstanceState);
        preferenceHandler = new PlaybackPreferenceHandler(this);
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title bar to be applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.device_info);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        initParameters();
        initUI();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // When locked, the tap is dropped entirely, including the call to super.
        if (!isLock) {
            if (mMode == MODE_EDIT) {
                // setEditingSelect returns the new selection state: selected rows show ic_delete,
                // unselected ones ic_suggestions_delete.
                boolean isSelected = devicesRecord.setEditingSelect(position);
                resourceNames.get(position).put(IMAGE_KEY, isSelected ? R.drawable.ic_delete : R.drawable.ic_suggestions_delete);
                mInfoAdapter.notifyDataSetChanged(); // dynamically refresh listview
            }
            else {
                connectToDevice(position);
            }
            super.onListItemClick(l, v, position, id);
        }
    }

    private void connectToDevice(final int position) {
        // isLock is set before the worker starts, so onListItemClick ignores every tap until the
        // connect attempt has shown its error or started the device activity.
        isLock = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // infos[1] is compared with the NVR brand string and infos[3] is the host;
                // infos[3] and infos[4] are both passed to the reachability check.
                final String[] infos = devicesRecord.getDevice(position);
                // The host is reformatted in place, so the check and the launched activity both
                // receive the formatted value.
                infos[3] = Widget.getIPFormat(infos[3]);
                VSListActivity.isNVR = infos[1].equals(getString(R.string.device_brand_nvr));
                boolean isConnected = isNVR ? Widget.isNVRAvaiable(infos[3], infos[4]) : Widget.isMessoaAvaiable(infos[3], infos[4]);
                // Any failed check shows the same host-not-found message, then releases the lock
                // on the UI thread.
                if (!isConnected) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Widget.createErrorDialog(VSListActivity.this, HOST_ERROR_MSG).show();
                            isLock = false;
                        }
                    });
                    return;
                }
                else {
                    final Intent intent = new Intent();
                    // Both the activity class here and the request code below follow isNVR, so the
                    // result returns to the matching branch of onActivityResult.
                    intent.setClass(VSListActivity.this, isNVR ? NVRActivity.class : MessoaActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArray(getString(R.string.device_info), infos);
                    intent.putExtras(bundle);
                    if (isNVR) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                startActivityForResult(intent, NVR_REQUEST_CODE);
                                isLock = false;
                            }
                        });
                    }
                    else {
                        mHandler.post(new Runnable() {
                            public void run() {
                                startActivityForResult(intent, MESSOA_REQUEST_CODE);
                                isLock = false;
                            }
                        });
                    }
                }
            }
        });
        thread.start();
        
    }

    // Invoke by the sub Activity
    // Get data from the sub activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the sub-activity returns no intent, as on cancel, data is null and nothing is
        // added. The table is still rebuilt and written back, and mMode becomes MODE_ADD.
        if (requestCode == ADD_DEVICE_REQUEST_CODE) { // come from add
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    devicesRecord.addDevice(bundle.getStringArray(getString(R.string.device_info)));
                }
            }
            mMode = MODE_ADD;
            updateDevicesInfoTable();
            devicesRecord.writeBack();
        }
        else if (requestCode == MESSOA_REQUEST_CODE) { // come from Messoa Activity
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The flags are tested in order, so only the first true one produces a dialog;
                    // a missing key reads as false.
                    if (bundle.getBoolean("isAuthERROR"))
                        Widget.createErrorDialog(this, AUTH_ERROR_MSG + "\nUnauthorized").show();
                    else if (bundle.getBoolean("isRtspStream1ERROR"))
                        Widget.createErrorDialog(this, "Primary stream " + RTSP_Stream_ERROR_MSG).show();
                    else if (bundle.getBoolean("isRtspStream2ERROR"))
                        Widget.createErrorDialog(this, "Secondary stream " + RTSP_Stream_ERROR_MSG).show();
                    else if (bundle.getBoolean("isRtspStream3ERROR"))
                        Widget.createErrorDialog(this, "Third stream " + RTSP_Stream_ERROR_MSG).show();
                }
            }
        }
        else if (requestCode == NVR_REQUEST_CODE) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // A missing errorCode reads as 0. Widget.getResponse turns the code into text,
                    // and the dialog always begins with AUTH_ERROR_MSG.
                    String msg = Widget.getResponse(bundle.getInt("errorCode"));
                    Widget.createErrorDialog(this, AUTH_ERROR_MSG + "\n" + msg).show();
                }
            }
        }
    }

    // update data table
    private void updateDevicesInfoTable() {
        // Empties each old row map and the list before rebinding the field to a fresh
        // getNameHostDeviceMap result. A new adapter is then set so the list view rebinds every
        // row.
        for (int i = 0; i < resourceNames.size(); i++)
            resourceNames.get(i).clear();
        resourceNames.clear();

        // reset the table data
        resourceNames = devicesRecord.getNameHostDeviceMap();

        mInfoAdapter = new DeviceInfoAdapter(this); // dynamically refresh data

        // show the new data table
        setListAdapter(mInfoAdapter);

    }

    // Animation controllers
    private void initAnimation() {
        // slideDown and slideUp are shared. Each slide-up used for a layout is its own instance,
        // because each carries a listener that makes that layout visible.
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpFunctionsLayout = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpFunctionsLayout.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout becomes visible only when the slide ends, so it animates in and then
                // stays shown.
                functionslayout.setVisibility(View.VISIBLE);
            }
        });
        slideUpYesNoLayout = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideUpYesNoLayout.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                selectLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // key pad controller
    private void initController() {
        // the add button
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The count comes from resourceNames.size(); at 16 the tap is ignored without any
                // message.
                if (mInfoAdapter.getCount() != MAX_DEVICE) { // can't equal 16
                    Intent intent = new Intent();
                    intent.setClass(VSListActivity.this, VSDeviceActivity.class);
                    startActivityForResult(intent, ADD_DEVICE_REQUEST_CODE);
                }
            }
        });

        // the edit button
        editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The loop bound comes from devicesRecord while it indexes resourceNames, so the
                // two must have the same length.
                int listSize = devicesRecord.getDeviceCount();
                if (listSize > 0) { // table not empty
                    mMode = MODE_EDIT;
                    // set change icon
                    for (int i = 0; i < listSize; i++) {
                        resourceNames.get(i).put(IMAGE_KEY, R.drawable.ic_suggestions_delete);
                    }
                    mInfoAdapter.notifyDataSetChanged(); // dynamically refresh listview
                    // The functions bar is hidden at once while it slides down; the yes/no bar
                    // becomes visible when its own slide-up ends.
                    functionslayout.startAnimation(slideDown);
                    functionslayout.setVisibility(View.INVISIBLE);

                    selectLayout.startAnimation(slideUpYesNoLayout);
                }
            }
        });

        // the yes button on the edit mode
        theOKButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Deletion happens before updateDevicesInfoTable, so the rebuilt list already
                // leaves out removed devices; writeBack then saves the result.
                devicesRecord.removeSelectedDevices(); // implement delete
                // recovery edit menu
                selectLayout.startAnimation(slideDown);
                selectLayout.setVisibility(View.INVISIBLE);
                functionslayout.startAnimation(slideUpFunctionsLayout);

                updateDevicesInfoTable();
                mMode = MODE_ADD;
                devicesRecord.writeBack();
            }
        });

        // the no button on the edit mode
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only clears the selection marks, so no writeBack is needed here.
                devicesRecord.deSelectedDevices(); // clear selection
                // recovery edit menu
                selectLayout.startAnimation(slideDown);
                selectLayout.setVisibility(View.INVISIBLE);
                functionslayout.startAnimation(slideUpFunctionsLayout);

                updateDevicesInfoTable();
                mMode = MODE_ADD;
            }
        });
    }

    // adapter showing each device's name, host and icon
    public class DeviceInfoAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DeviceInfoAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // getView reads name and host from devicesRecord by the same position, so this size
            // must match the record count.
            return resourceNames.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0, so onListItemClick receives id 0; the
            // code relies only on position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and their three child views cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.device_info_row, null);

                holder.name = (TextView) convertView.findViewById(R.id.dvr_info_row_name);
                holder.host = (TextView) convertView.findViewById(R.id.dvr_info_row_host);
                holder.image = (ImageView) convertView.findViewById(R.id.dvr_info_row_image);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // recycled rows must carry the position they now show
            holder.image.setTag(R.id.tag_position, position);

            holder.name.setText(devicesRecord.getName(position));
            holder.host.setText(devicesRecord.getHost(position));
            // Every row map must hold an Integer under IMAGE_KEY, or this cast fails.
            holder.image.setImageDrawable(getResources().getDrawable((Integer) resourceNames.get(position).get(IMAGE_KEY)));
            // A new listener is attached on each bind. It reads the position from the view tag,
            // and its local position shadows the getView parameter.
            holder.image.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    int position = (Integer) v.getTag(R.id.tag_position);
                    // In edit mode an icon tap toggles selection just like a row tap. Otherwise it
                    // opens VSDeviceActivity with EDIT_KEY true and the row position under the
                    // tag_key string.
                    if (mMode == MODE_EDIT) {
                        boolean isSelected = devicesRecord.setEditingSelect(position);
                        resourceNames.get(position).put(IMAGE_KEY, isSelected ? R.drawable.ic_delete : R.drawable.ic_suggestions_delete);
                        mInfoAdapter.notifyDataSetChanged(); // dynamically refresh listview
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra(EDIT_KEY, true);
                        intent.putExtra(getString(R.string.tag_key), (Integer) v.getTag(R.id.tag_position));
                        intent.setClass(VSListActivity.this, VSDeviceActivity.class);
                        startActivityForResult(intent, ADD_DEVICE_REQUEST_CODE);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Holds a row's three child views so getView can skip findViewById on recycled rows.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView host;
        public ImageView image;
    }

    @Override
    protected void onResume() {
        // Reset default audio channel 0
        preferenceHandler.setPlaybackCurrentChannel(0);
        // Reset default cut count 1
        preferenceHandler.setPlaybackCutCount(1);
        // Reset default Cut-Group 0
        preferenceHandler.setPlaybackCurrentCutGroup(0);
        // Reset playback view target
        preferenceHandler.setPlaybackViewTarget(0);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each restart posts Widget.GarbageCollector once, to run on the UI thread one second
        // later.
        mHandler.postDelayed(Widget.GarbageCollector, 1000); // 1s to execute GarbageCollector once
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, getString(R.string.onDestroy));
        // Saves the device table when the activity is destroyed.
        devicesRecord.writeBack();
    }
}
