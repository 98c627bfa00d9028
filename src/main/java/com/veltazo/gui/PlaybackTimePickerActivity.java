/*
 * Lets the user pick a playback date and a 24-hour time for a device, seeding both pickers from
 * the last saved pick. When finishPickingTime runs, it saves the chosen moment through
 * PlaybackPreferenceHandler, starts NvrPlaybackActivity with the same device info array, and
 * finishes. onCreate reads the intent and looks up the pickers before restoring, because
 * restorePickedTime writes into them.
 */
package com.veltazo.gui;

import selvetix.android.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.veltazo.widget.PlaybackPreferenceHandler;

import java.util.Calendar;

public class PlaybackTimePickerActivity extends Activity
{
	/**
	 * Replaced by the intent's device info in getBundleInfo; infos[3] is logged as the record
	 * URL.
	 */
	private String[] infos = new String[10];

	private DatePicker playbackDatePicker = null;
	private TimePicker playbackTimePicker = null;
	private PlaybackPreferenceHandler preferenceHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_time_picker);
		
		preferenceHandler = new PlaybackPreferenceHandler(this);
		
		getBundleInfo();
		initUI();
		restorePickedTime();
	}
	
	private void restorePickedTime()
	{
		// Calendar.MONTH is zero-based like DatePicker's month, so a stored date in March passes 2
		// straight through with no adjustment.
		long pickedTimeInMillis = preferenceHandler.getPlaybackPickedDateTime();
		Calendar pickedTime = Calendar.getInstance();
		pickedTime.setTimeInMillis(pickedTimeInMillis);
		
		playbackDatePicker.updateDate(pickedTime.get(Calendar.YEAR), pickedTime.get(Calendar.MONTH), pickedTime.get(Calendar.DAY_OF_MONTH));
		playbackTimePicker.setCurrentHour(pickedTime.get(Calendar.HOUR_OF_DAY));
		playbackTimePicker.setCurrentMinute(pickedTime.get(Calendar.MINUTE));
	}
	
	private void getBundleInfo()
	{
		Bundle bundle = getIntent().getExtras();
		infos = bundle.getStringArray(getString(R.string.device_info));
		
		Log.d("PlaybackTimePickActivity", "(getBundleInfo)Record URL: " + infos[3]);
	}
	
	private void initUI()
	{
		playbackDatePicker = (DatePicker)findViewById(R.id.playback_datePicker);
		playbackTimePicker = (TimePicker)findViewById(R.id.playback_timePicker);
		
		playbackTimePicker.setIs24HourView(true);
	}
	
	public void finishPickingTime(View v)
	{
		// Clears focus so a value still being edited in a picker's text field is committed before
		// the pickers are read.
		clearPickerFocus();
		
		launchNvrPlaybackActivity();
		finish();
	}
	
	private void clearPickerFocus()
	{
		playbackDatePicker.clearFocus();
		playbackTimePicker.clearFocus();
	}
	
	private void launchNvrPlaybackActivity()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		Calendar pickedTime = getDateFromPickers(playbackDatePicker, playbackTimePicker);
		
		Log.d("PlaybackTimePickActivity", "(launchNvrPlaybackActivity)Record URL: " + infos[3]);
		bundle.putStringArray(getString(R.string.device_info), infos);
		// Saved before startActivity, so the next time this screen opens it shows this pick.
		preferenceHandler.setPlaybackPickedDateTime(pickedTime.getTimeInMillis());
		
		intent.putExtras(bundle);
		intent.setClass(this, NvrPlaybackActivity.class);
		startActivity(intent);
	}
	
	private Calendar getDateFromPickers(DatePicker datePicker, TimePicker timePicker)
	{
		int year = datePicker.getYear();
		int month= datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		
		int hour = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();
		
		Calendar pickedTime = Calendar.getInstance();
		// Seconds are set to 0, so the saved moment has minute resolution. For example, 14:37 on
		// the chosen day is stored as 14:37:00.
		pickedTime.set(year, month, day, hour, minute, 0);
		
		return pickedTime;
	}
}
