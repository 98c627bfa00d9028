/*
 * Turns taps on eight image buttons into native playback actions, and keeps the play button image
 * and a speed label in step with the status the native layer reports. A repeating task reads the
 * native status into currentPlaybackStatus and isPlaying, then posts UI updates. The click
 * handlers read those same two fields to choose the next command, so the play/pause toggle and the
 * fast-forward and rewind ladders all depend on the latest poll. The previous, next and search
 * buttons act only when the context is an NvrPlaybackActivity. Previous and next shift the saved
 * picked time by three minutes, and search opens the time picker.
 */
package com.veltazo.controllers;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltazo.gui.NvrPlaybackActivity;
import com.veltazo.gui.PlaybackTimePickerActivity;
import com.veltazo.model.PlaybackStatus;
import com.veltazo.widget.PlaybackPreferenceHandler;

import java.util.Calendar;

/**
 * Row of playback buttons that drives the native player and mirrors its status. Polls that status
 * every PLAYBACK_STATUS_UPDATE_DELAY ms from the constructor until the screen is destroyed and the
 * row leaves its window.
 */
public class PlaybackController extends LinearLayout {

	private static final String TAG = "controllers/PlaybackController";
	/**
	 * Poll interval in milliseconds, so the status is read about ten times a second.
	 */
	private static final int PLAYBACK_STATUS_UPDATE_DELAY = 100;
	private ImageView playPreviousButton = null;
	private ImageView rewindButton = null;
	private ImageView backwardButton = null;
	private ImageView playButton = null;
	private ImageView forwardButton = null;
	private ImageView fastForwardButton = null;
	private ImageView playNextButton = null;
	private ImageView searchButton = null;
	private TextView speedIndicator;
	private PlaybackPreferenceHandler preferenceHandler = null;
	private Handler playbackStatusUpdateHandler;
	private Handler playbackSpeedHandler;
	private Handler buttonUiHandler;
	/**
	 * Defaults to 0, so if the first native status is 0 the poll sees no change, no UI update
	 * runs, and isPlaying keeps its initial true.
	 */
	private int currentPlaybackStatus;
	/**
	 * Drives both the play button image and what a press on that button sends; starting true means
	 * the first tap sends pause.
	 */
	private boolean isPlaying = true;
	/**
	 * Set only by the two-argument constructor; the instanceof checks in the previous, next and
	 * search handlers read it.
	 */
	private Context context = null;

	/**
	 * Only inflates the layout: it sets up no buttons, handlers or status polling.
	 */
	public PlaybackController(Context context) {
		super (context);
		LayoutInflater.from(context).inflate(R.layout.playback_control, this, true);
	}

	/**
	 * Inflation must come before initControlButtons because the buttons are found by id in the
	 * inflated views, and polling starts last because the poll task touches playButton.
	 */
	public PlaybackController (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		preferenceHandler = new PlaybackPreferenceHandler(context);
		LayoutInflater.from(context).inflate(R.layout.playback_control, this, true);

		initControlButtons();
		initPlaybackStatusUpdateHandler();
	}

	private void initPlaybackStatusUpdateHandler() {
		playbackStatusUpdateHandler = new Handler();
		// Posting rather than calling the task directly defers the first poll until the thread's
		// message loop runs it, after construction has finished.
		playbackStatusUpdateHandler.post(checkPlaybackStatusTask);
	}

	final Runnable checkPlaybackStatusTask = new Runnable() {
		@Override
		public void run() {
			checkPlaybackStatus();	
			updatePlaybackSpeed();
			// The task reschedules itself, so the chain keeps running until onDetachedFromWindow
			// removes the pending callback.
			playbackStatusUpdateHandler.postDelayed(checkPlaybackStatusTask, PLAYBACK_STATUS_UPDATE_DELAY);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the pending callback ends the self-posting chain; without this the handler
		// would keep polling native code for a view that is no longer shown.
		playbackStatusUpdateHandler.removeCallbacks(checkPlaybackStatusTask);
	}

	private void checkPlaybackStatus() {
		int playbackStatus = NativeCalls.getPlaybackStaus();
		// UI work runs only when the code changes, e.g. reading PAUSE on two polls in a row
		// updates the button once.
		if(playbackStatus != currentPlaybackStatus) {
			updateCurrentPlaybackStatus(playbackStatus);
		}
	}

	private void updateCurrentPlaybackStatus(int playbackStatus) {
		this.currentPlaybackStatus = playbackStatus;
		// Pause and the two steps count as not playing, so the button shows its alternate image.
		// Every other code, including unknown ones, counts as playing.
		isPlaying = !isChangingButtonToPlay(currentPlaybackStatus);
		updateControlButton();
	}

	private boolean isChangingButtonToPlay(int nextPlaybackStatus) {
		return ((PlaybackStatus.PLAYBACK_STATUS_PAUSE == nextPlaybackStatus)
				|| (PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD == nextPlaybackStatus)
				|| (PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND == nextPlaybackStatus));
	}

	private void updateControlButton() {

		// Created lazily on the first status change, on the thread running the poll, which is the
		// thread whose looper the status handler uses.
		if(buttonUiHandler == null) {
			buttonUiHandler = new Handler();
		}
		buttonUiHandler.post(changePlayButtonTask);
	}

	/**
	 * Reads isPlaying when it runs rather than when posted, so two quick status changes both end
	 * with the latest value shown.
	 */
	final Runnable changePlayButtonTask = new Runnable() {

		public void run() {
			if (isPlaying) {
				playButton.setImageResource(R.drawable.playback_btn4);
			}
			else {
				playButton.setImageResource(R.drawable.playback_btn4p);
			}
		}
	}; 

	private void initControlButtons() {
		playPreviousButton = (ImageView)findViewById(R.id.playback_btn1);
		playPreviousButton.setOnClickListener(new OnClickListener(){
			// Steps the saved picked time back three minutes, e.g. 10:05 becomes 10:02, then asks
			// the activity to play that interval.
			public void onClick(View v) {
				if(context instanceof NvrPlaybackActivity) {
					Calendar pickedTime = getPickedTime();
					pickedTime.add(Calendar.MINUTE, -3);
					preferenceHandler.setPlaybackPickedDateTime(pickedTime.getTimeInMillis());
					launchPlaybackActivityWithInfo((NvrPlaybackActivity)context);
				}
			}
		});

		rewindButton = (ImageView)findViewById(R.id.playback_btn2);
		rewindButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				playRewind();
			}
		});

		backwardButton = (ImageView)findViewById(R.id.playback_btn3);
		backwardButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Sends a single backward step; the next poll then shows the paused image, because
				// step statuses count as not playing.
				NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND);				
			}
		});

		playButton = (ImageView)findViewById(R.id.playback_btn4);
		playButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The play button toggles. While playing it sends pause, otherwise play.
				if(isPlaying) {
					NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PAUSE);
				}
				else {
					NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PLAY);	
				}
			}
		});

		forwardButton = (ImageView)findViewById(R.id.playback_btn5);
		forwardButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD);				
			}
		});

		fastForwardButton = (ImageView)findViewById(R.id.playback_btn6);
		fastForwardButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				playFastForward();
			}
		});

		playNextButton = (ImageView)findViewById(R.id.playback_btn7);
		playNextButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Mirror of the previous button, moving three minutes ahead, e.g. 10:05 becomes
				// 10:08.
				if(context instanceof NvrPlaybackActivity) {
					Calendar pickedTime = getPickedTime();
					pickedTime.add(Calendar.MINUTE, 3);
					preferenceHandler.setPlaybackPickedDateTime(pickedTime.getTimeInMillis());
					launchPlaybackActivityWithInfo((NvrPlaybackActivity)context);
				}
			}
		});

		searchButton = (ImageView)findViewById(R.id.playback_btn8);
		searchButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(context instanceof NvrPlaybackActivity) {
					// Audio is switched off in preferences before leaving for the time picker.
					preferenceHandler.setPlaybackAudioOn(false);
					launchTimePickerActivityWithInfo((NvrPlaybackActivity)context);
				}
			}
		});
	}

	/**
	 * Rebuilds a Calendar from the stored millisecond timestamp so that minute arithmetic rolls
	 * over correctly, e.g. 23:58 plus 3 minutes becomes 00:01 on the next day.
	 */
	private Calendar getPickedTime() {
		long savedTime = preferenceHandler.getPlaybackPickedDateTime();
		Calendar pickedTime = Calendar.getInstance();
		pickedTime.setTimeInMillis(savedTime);
		return pickedTime;
	}

	private void launchPlaybackActivityWithInfo(NvrPlaybackActivity context) {
		// Starts no activity itself; it delegates to the activity's playNextFilm after the caller
		// has saved the new picked time.
		context.playNextFilm();
	}

	private void launchTimePickerActivityWithInfo(NvrPlaybackActivity context) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Hands the activity's device info array to the picker under the key read from
		// R.string.device_info.
		bundle.putStringArray(context.getString(R.string.device_info), context.getPassedInfo());
		intent.putExtras(bundle);
		intent.setClass(context, PlaybackTimePickerActivity.class);
		context.startActivity(intent);
		// Finishes this screen so the picker replaces it instead of sitting on top of it.
		context.finish();
	}

	/**
	 * Each press moves one step along the fast-forward ladder 2X, 4X, 8X, 16X and stays at 16X.
	 * Any other status, including rewind, starts again at 2X.
	 */
	private void playFastForward() {
		// The step is chosen from the last polled status, e.g. FAST_FORWARD4X sends FAST_FORWARD8X
		// and PLAY sends FAST_FORWARD2X; a second press before the next poll sees the same status
		// and resends the same step.
		switch(currentPlaybackStatus) {
		case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X);
			break;
		default :
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X);
			break;
		}
	}

	/**
	 * Same ladder for rewind: 1X, 2X, 4X, 8X, 16X, staying at 16X. Any other status
	 * restarts at 1X.
	 */
	private void playRewind() {
		// For example, FAST_REWIND2X sends FAST_REWIND4X, while a FAST_FORWARD8X status falls to
		// default and sends FAST_REWIND1X.
		switch(currentPlaybackStatus) {
		case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X);
			break;
		case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X);
			break;
		default:
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X);
			break;
		}
	}
	private void updatePlaybackSpeed() {

		// Looked up on every poll through the grandparent view, which the cast requires to be a
		// FrameLayout containing the label.
		speedIndicator = (TextView) ((FrameLayout) getParent().getParent()).findViewById(R.id.playback_speed_indicator);
		if (speedIndicator == null)
			Log.d(TAG, "speedIndicator is still null");
		else {

			if(playbackSpeedHandler == null) {
				playbackSpeedHandler = new Handler();
			}
			// The label update is posted, so it reads currentPlaybackStatus when it runs, just
			// after this poll returns.
			playbackSpeedHandler.post(updateSpeedTask);

		}
	}

	final Runnable updateSpeedTask = new Runnable() {
		public void run() {
			// Maps each status code to a label. Play, pause, the steps and the seek bar hide the label, and unknown
			// codes leave it as it is.
			switch(currentPlaybackStatus) {
			case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FFW 2X");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FFW 4X");
				break; 				
			case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FFW 8X");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FFW 16X");
				break;
			// The 1X rewind speed shows BW with no multiplier, unlike the faster rewind speeds.
			case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("BW");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FBW 2X");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FBW 4X");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FBW 8X");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X:
				speedIndicator.setVisibility(View.VISIBLE);
				speedIndicator.setText("FBW 16X");
				break;
			case PlaybackStatus.PLAYBACK_STATUS_PLAY:
			case PlaybackStatus.PLAYBACK_STATUS_PAUSE:
			case PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD:
			case PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND:
			case PlaybackStatus.PLAYBACK_STATUS_SEEKBAR:
				speedIndicator.setVisibility(View.GONE); 
				break;
			default: 
				break;
			}
		}
	};

}
