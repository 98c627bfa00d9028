/*
 * Holds playback settings (picked time, channel, cut count, cut group, view target and audio flag)
 * in static fields, so every instance reads and writes the same values no matter which Context
 * built it. Each constructor call also opens a private SharedPreferences file named after the app
 * name string resource. The picked time uses -1L as a marker that is turned into the current time
 * on the next read.
 */
package com.veltazo.widget;

import selvetix.android.R;

import android.content.Context;
import android.content.SharedPreferences;

public class PlaybackPreferenceHandler {

	public final static String TAG = "widget/PlaybackPreferenceHandler";

	public static final String PLAYBACK_PICKED_DATE_TIME_KEY = "playback picked date time key";
	public static final String PLAYBACK_AUDIO_ON_KEY = "playback audio on key";

	// static so the values are shared by every instance in the app
	private static long pickedDateTime = -1L; // -1L pick the current time
	/**
	 * Defaults before any setter runs: channel 0, one cut, cut group 0, view target 0, and audio
	 * off.
	 */
	private static int currentChannel = 0;
	private static int currentCutCount = 1;
	private static int currentCutGroup = 0;
	private static int currentViewTarget = 0;
	private static boolean playbackAudioIsOn = false;

	private Context mContext = null;
	@SuppressWarnings("unused")
	private SharedPreferences preferences = null;

	public PlaybackPreferenceHandler(final Context context) {

		mContext = context;
		initPreferences();
	}

	private void initPreferences() {

		if (null == preferences) {

			// The file name comes from R.string.app_name, so every handler opens the same
			// preferences file; the null check keeps a repeat call on this instance from fetching
			// it again.
			preferences = mContext.getSharedPreferences(
					getApplicationName(), Context.MODE_PRIVATE);
		}
	}

	private String getApplicationName() {

		return mContext.getString(R.string.app_name);
	}

	public void setPlaybackPickedDateTime(final long datetime) {

		pickedDateTime = datetime;
	}

	public long getPlaybackPickedDateTime() {

		// The first read while the value is -1L stores the current time, so later reads return
		// that same moment; for example, a read at 1000 ms and another a minute later both give
		// 1000.
		if (-1L == pickedDateTime) {

			pickedDateTime = System.currentTimeMillis();
		}

		return pickedDateTime;
	}

	public void setPlaybackCurrentCutGroup(final int group) {
		currentCutGroup = group;
	}

	public int getPlaybackCurrentCutGroup() {
		return currentCutGroup;
	}

	public void setPlaybackViewTarget(final int viewTarget) {
		currentViewTarget = viewTarget;
	}

	public int getPlaybackViewTarget() {
		return currentViewTarget;
	}

	public void setPlaybackCurrentChannel(final int channel) {

		currentChannel = channel;
	}

	public int getPlaybackCurrentChannel() {

		return currentChannel;
	}

	public void setPlaybackCutCount(final int count) {

		currentCutCount = count;
	}

	public int getPlaybackCutCount() {

		return currentCutCount;
	}

	public void setPlaybackAudioOn(final boolean audioOn) {

		playbackAudioIsOn = audioOn;
	}
	
	public boolean isPlaybackAudioOn() {
		
		return playbackAudioIsOn;
	}
}
