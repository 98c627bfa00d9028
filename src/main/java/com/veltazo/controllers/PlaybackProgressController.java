/*
 * Polls the native player every half second for play and download progress and draws them as the
 * primary and secondary progress of a 0 to 1000 seek bar, with elapsed and remaining time beside
 * it. Dragging the bar puts the native player into seek bar status and sends each user position,
 * capped at the downloaded fraction. On release, the player goes back to pause or play according
 * to the status recorded when the drag started. When play progress reaches exactly 1.0 outside a
 * drag, the saved picked time moves ahead three minutes and the host activity is asked to play the
 * next clip.
 */
package com.veltazo.controllers;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltazo.gui.NvrPlaybackActivity;
import com.veltazo.model.PlaybackStatus;
import com.veltazo.widget.PlaybackPreferenceHandler;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Seek bar and elapsed/remaining counters for a fixed-length clip. Polls play and download
 * progress every UPDATE_DELAY ms until the screen is destroyed and the bar leaves its window.
 */
public class PlaybackProgressController extends LinearLayout {

	/**
	 * Seek bar resolution: native progress in 0..1 is scaled by this value, e.g. 0.25 becomes 250.
	 */
	private static final int MAX_VALUE_OF_SEEKBAR = 1000;
	private static final int UPDATE_DELAY = 500;
	private TextView countTextView = null;
	private TextView countDownTextView = null;
	private SeekBar progressSeekBar = null;
	/**
	 * Fixed clip length used for the counters, matching the three-minute step taken when moving to
	 * the next interval.
	 */
	private int playbackLength = 180; // seconds
	private int currentDownloadingProgress = 0;
	private int currentPlayingProgress= 0;
	/**
	 * Stays -1 until the first drag starts; -1 matches no case in isRecordedStatusToPause, so the
	 * player would resume with play.
	 */
	private int recordedPlaybackStatus = -1;
	private Handler progressUpdateHandler;
	private PlaybackPreferenceHandler preferenceHandler = null;

	public PlaybackProgressController(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("PlaybackProgressController", "constructor");

		LayoutInflater.from(context).inflate(R.layout.playback_progress, this, true);
		preferenceHandler = new PlaybackPreferenceHandler(context);
		initUIComponents();
		initProgressUpdateHandler();
	}

	private void initProgressUpdateHandler() {
		progressUpdateHandler = new Handler();
		progressUpdateHandler.post(checkProgressTask);

	}

	final Runnable checkProgressTask = new Runnable() {

		public void run() {

			checkPlaybackProgress();	
			// Reschedules itself, so polling continues until onDetachedFromWindow removes the
			// callback.
			progressUpdateHandler.postDelayed(checkProgressTask, UPDATE_DELAY);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends the polling chain so native progress is no longer read for a detached bar.
		progressUpdateHandler.removeCallbacks(checkProgressTask);
	}

	private void checkPlaybackProgress() {
		checkPlayingProgress();
		checkDownloadingProgress();
	}

	private void checkPlayingProgress() {

		float floatProgress = NativeCalls.getPlaybackPlayProgress();
		// Values outside 0..1 are skipped entirely, leaving the bar and counters as they were.
		if (0.0f > floatProgress || floatProgress > 1.0f)
			return;
		// At exactly 1.0, unless the seek bar is being dragged, the next three-minute interval is
		// queued. The bar still updates afterwards.
		if (isPlayingToTheEnd(floatProgress))
			playNextInterval();

		// Truncates, e.g. 0.4567 becomes 456; the counters refresh only when this integer changes.
		int intProgress = (int)(floatProgress * MAX_VALUE_OF_SEEKBAR);
		if (intProgress != currentPlayingProgress) {
			currentPlayingProgress = intProgress;
			progressSeekBar.setProgress(currentPlayingProgress);
			setCounterTextViews(floatProgress);
		}
	}

	private boolean isPlayingToTheEnd(float progress) {
		// Compares for exactly 1.0, so a value just below it does not advance to the next
		// interval.
		return (progress == 1.0
				&& NativeCalls.getPlaybackStaus() != PlaybackStatus.PLAYBACK_STATUS_SEEKBAR);			
	}

	private void playNextInterval() {
		Calendar pickedTime = getPickedTime();
		// Same three-minute step as the next button, e.g. 10:05 becomes 10:08.
		pickedTime.add(Calendar.MINUTE, 3);
		preferenceHandler.setPlaybackPickedDateTime(pickedTime.getTimeInMillis());
		((NvrPlaybackActivity) getContext()).playNextFilm();
	}

	private Calendar getPickedTime() {
		long savedTime = preferenceHandler.getPlaybackPickedDateTime();
		Calendar pickedTime = Calendar.getInstance();
		pickedTime.setTimeInMillis(savedTime);
		return pickedTime;
	}

	private void checkDownloadingProgress() {
		// Unlike play progress, this value is not range-checked before being scaled onto the
		// secondary progress.
		float floatProgress = NativeCalls.getPlaybackDownloadProgress(0);
		int intProgress = (int)(floatProgress * MAX_VALUE_OF_SEEKBAR);
		if(intProgress != currentDownloadingProgress) {
			currentDownloadingProgress = intProgress;
			progressSeekBar.setSecondaryProgress(currentDownloadingProgress);
		}

	}

	private void setCounterTextViews(float progress) {
		// With 180 s and progress 0.5, 90 s have passed, so the counters show 01:30 and -01:30.
		int passedSeconds = (int) (playbackLength * progress);
		countTextView.setText(getDurationString(passedSeconds));
		countDownTextView.setText("-" + getDurationString(playbackLength - passedSeconds));
	}

	private String getDurationString(int seconds) {
		// Integer division and remainder, e.g. 125 s gives 02:05; the 00 pattern only sets a
		// minimum width, so minutes above 99 still print in full.
		int minutes = seconds/60;
		seconds = seconds%60;
		return getTwoDigitDecimal(minutes) + ":" + getTwoDigitDecimal(seconds);
	}

	private String getTwoDigitDecimal(int decimalValue) {
		DecimalFormat twoDigitFormat = new DecimalFormat("00");
		return twoDigitFormat.format(decimalValue);
	}

	private void initUIComponents() {
		countTextView = (TextView)findViewById(R.id.progress_count);
		countDownTextView = (TextView)findViewById(R.id.progress_count_down);
		progressSeekBar = (SeekBar)findViewById(R.id.progress_seek_bar);
		progressSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
	}

	private SeekBar.OnSeekBarChangeListener seekbarChangeListener
	= new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Only user drags are forwarded; setProgress from the poll also fires this listener
			// with fromUser false, so the polled value is not sent back to native code.
			if(fromUser) {
				setNativeProgressByCurrentProgress(progress);
			}	
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// Remembers the status before the drag so it can be restored afterwards, then sends
			// the seek bar status while the user drags.
			recordedPlaybackStatus = NativeCalls.getPlaybackStaus();
			NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_SEEKBAR);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// The final thumb position is sent before the resume command.
			setNativeProgressByCurrentTrack(seekBar);
			// Only pause, the two steps and the seek bar status resume with pause; everything else
			// resumes with play. Since the drag itself sets the seek bar status, a status polled
			// mid-drag would count as paused.
			if(isRecordedStatusToPause()) {
				NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PAUSE);
			}
			else {
				NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PLAY);
			}			
		}
	};

	private void setNativeProgressByCurrentTrack(SeekBar seekBar) {
		int intPlayingProgress = seekBar.getProgress();
		setNativeProgressByCurrentProgress(intPlayingProgress);
	}

	private void setNativeProgressByCurrentProgress(int currentProgress) {
		synchronized(this) {
			// Caps the requested position at the downloaded fraction, e.g. a thumb at 800 with 0.6
			// downloaded seeks to 0.6.
			float floatPlayingProgress = (float)currentProgress / MAX_VALUE_OF_SEEKBAR;
			float downloadingProgress = NativeCalls.getPlaybackDownloadProgress(0);
			if(floatPlayingProgress > downloadingProgress) {
				floatPlayingProgress = downloadingProgress;				
			}
			NativeCalls.setPlaybackPlayProgress(floatPlayingProgress);
		}
	}

	private boolean isRecordedStatusToPause() {
		boolean isPausedStatus = false;

		switch (recordedPlaybackStatus) {
		case PlaybackStatus.PLAYBACK_STATUS_PAUSE:
		case PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD:
		case PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND:
		case PlaybackStatus.PLAYBACK_STATUS_SEEKBAR:
			// Falls through into default, which only breaks, so each of the four cases returns
			// true.
			isPausedStatus = true;
		default:
			break;
		}
		return isPausedStatus;
	}


}
