/*
 * Plays back recorded video from a network recorder, either as one view or as a 2x2 grid showing
 * one block of four channels. onCreate reads the device info array from the intent and restores
 * the channel, layout, audio flag and picked time from preferences. It then parses the device
 * table on a worker thread and builds the layout and starts playback back on the UI thread.
 * Switching channel, switching layout and playing the next film each run an AsyncTask that tears
 * the views down off the UI thread and rebuilds them in onPostExecute. currentChannel,
 * fourCutGroup and videoViewTarget always move together (channel = group * 4 + target) and are
 * mirrored into preferences. Controls stay disabled until every view reports it is set up.
 */
package com.veltazo.gui;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltazo.audio.PlaybackAudioPlayer;
import com.veltazo.controllers.PTZControl;
import com.veltazo.controllers.PlaybackController;
import com.veltazo.interfaces.IResponseHandler;
import com.veltazo.model.NVRTable;
import com.veltazo.view.PlaybackVideoView;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Also receives per-channel response codes and authentication errors from the views through
 * IResponseHandler.
 */
public class NvrPlaybackActivity extends Activity implements IResponseHandler {
	public final String TAG = "VS/NvrPlaybackActivity";
	public final String RTSP_FAILED = "RTSP connection denied.";
	private ArrayList<LinearLayout> cutSubViews = null;
	private LinearLayout topMarginLayout, bottomMarginLayout, cutLayout, playbackStatusLayout;
	private RelativeLayout channelLayout, channelCutLayout;
	/**
	 * Bottom bar modes that the channel button cycles through: PLAYBACK, then NONE, then CHANNEL,
	 * then PLAYBACK again.
	 */
	private static int CONTROLLER_STATUS_CHANNEL = 1, CONTROLLER_STATUS_PLAYBACK = 2, CONTROLLER_STATUS_NONE = 3;
	private ArrayList<Button> numberButtons = null;
	private ArrayList<ImageButton> functions = null;
	private ArrayList<PlaybackVideoView> videoViews = null;
	private ImageButton fourCutFunc, oneCutFunc, zoomFunc, cameraFunc, channelFunc, thePTZFunc, soundFunc;
	private PTZControl thePTZControl = null;
	/**
	 * Replaced in onCreate by the intent's array. Index 0 feeds the title, 3 to 5 go to NVRTable,
	 * 6 is the user, 9 the password, and 8 is compared with "Primary".
	 */
	private String[] infos = new String[10];
	/**
	 * Last response code per absolute channel, with -1 meaning none seen yet; the sixteen slots
	 * cover channel indexes 0 to 15.
	 */
	private int[] responseCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private String user, password;
	/**
	 * cutCount is 1 or 4; fourCutGroup is the block of four channels shown in the grid;
	 * videoViewTarget is the selected quadrant 0 to 3 inside that block.
	 */
	private int cutCount, fourCutGroup, currentChannel, videoViewTarget;
	private PlaybackAudioPlayer audioPlayer = null;
	/**
	 * isBigSizeImage is true when info index 8 equals "Primary"; it selects the stream and
	 * snapshot size in single view only.
	 */
	private boolean isBigSizeImage = false, isSoundOpen = false;
	private Handler mHandler = new Handler();
	private Button recordTypeSwitchButton = null;
	private Calendar pickedTime = null;
	private PlaybackController playbackController = null;
	private PlaybackPreferenceHandler preferenceHandler = null;
	private NVRTable nvrTable;
	private int controllerStatus = CONTROLLER_STATUS_PLAYBACK;
	private ProgressDialog progressDialog = null;
	
	@Override
	public void setResponseCode(int responseCode, int channel) {
		if (channel == -1) {
			responseCodes[currentChannel] = responseCode;
		} else {
			responseCodes[fourCutGroup * 4 + channel] = responseCode;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: preferences must exist before the picked time, channel and layout
		// are restored, and the content view must be set before any findViewById runs in init.
		super.onCreate(savedInstanceState);
		preferenceHandler = new PlaybackPreferenceHandler(this);
		Bundle bundle = getIntent().getExtras();
		infos = bundle.getStringArray(getString(R.string.device_info));
		getPickedTime();
		user = infos[6];
		password = infos[9];
		nvrTable = new NVRTable(infos[3], infos[4], infos[5], infos[6], infos[9]);
		Log.d(TAG, "(onCreate)Record URL: " + infos[3]);
		setContentView(R.layout.nvr_playback_view);
		NativeCalls.initVariable(0);
		numberButtons = new ArrayList<Button>();
		videoViews = new ArrayList<PlaybackVideoView>();
		getCurrentChannelFromPreference();
		// The stored layout decides whether the audio player starts in single or multi-channel mode.
		cutCount = preferenceHandler.getPlaybackCutCount();
		initAudio();
		isBigSizeImage = infos[8].equals("Primary");
		setTitle(VSListActivity.appPrefix + " / " + infos[0]);
		// parseXML runs off the UI thread. On failure the activity finishes; otherwise the view
		// building is posted to mHandler, which was created on the UI thread, because views may
		// only be changed there.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (!nvrTable.parseXML()) {
					Log.e(TAG, "!nvrTable.parseXML()");
					finish();
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// With no channels, no views or controls are built, so the screen
							// stays empty.
							if (nvrTable.getChanCount() > 0) {
								cutCount = preferenceHandler.getPlaybackCutCount();
								if (1 == cutCount) {
									initOneCut(true);
								} else if (4 == cutCount) {
									initFourCut(true);
								}
								resetLayout();
							}
							Widget.setZoomable(false);
						}
					});
				}
			}
		});
		thread.start();
	}
	
	public String[] getPassedInfo() {
		return infos;
	}
	
	/**
	 * Public entry used by other components to restart playback at the time stored in preferences.
	 */
	public void playNextFilm() {
		new PlayNextFilmTask().execute();
	}
	
	/**
	 * Rebuilds pickedTime from the millisecond value saved in preferences; every view created
	 * afterwards is told this date.
	 */
	private void getPickedTime() {
		long savedTime = preferenceHandler.getPlaybackPickedDateTime();
		pickedTime = Calendar.getInstance();
		pickedTime.setTimeInMillis(savedTime);
	}
	
	/**
	 * Looks up the layouts, channel buttons and function buttons. The lists it fills are later
	 * walked by setViews, so it must run before any setViews call.
	 */
	private void init() {
		initUI();
		initNumberButtons();
		initFunction();
	}
	
	/**
	 * Single view always resets the group to 0. isNeedInit is true only on the first build; later
	 * rebuilds reuse the widgets and only replace the video view. Controls are re-enabled by
	 * oneChanPending once the view is set up.
	 */
	private void initOneCut(boolean isNeedInit) {
		fourCutGroup = 0;
		preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
		if (isNeedInit) {
			init();
			setViews(false);
		}
		createOneCutView();
		// Posted after the view is created and before playback starts, so the polling below begins
		// after a half-second delay.
		mHandler.postDelayed(oneChanPending, 500);
		startPlayback();
	}
	
	/**
	 * Unlike single view, the grid restores channel, target and group from preferences first, so
	 * callers that change them must store them beforehand.
	 */
	private void initFourCut(boolean isNeedInit) {
		if (isNeedInit) {
			init();
			setViews(false);
		}
		getCurrentChannelFromPreference();
		createFourCutView(videoViewTarget, fourCutGroup);
		mHandler.postDelayed(fourChanPending, 1000);
		startPlayback();
	}
	
	/**
	 * The native start runs on its own thread, so neither the UI thread nor the task that called
	 * it waits for it. The argument is 0 for single view and 1 for the grid.
	 */
	private void startPlayback() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				NativeCalls.playbackStart(isMultiChannel());
			}
		});
		t.start();
	}
	
	/**
	 * Returns 0 for single view and 1 for any other cut count; both the native start and the audio
	 * player take this flag.
	 */
	private int isMultiChannel() {
		return (1 == cutCount) ? 0 : 1;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, getString(R.string.onConfigurationChanged));
		super.onConfigurationChanged(newConfig);
		resetLayout();
		for (PlaybackVideoView vv : videoViews) {
			vv.reRenderOpenGL();
		}
	}

	private String errorMSG = null;

	/**
	 * Returns early when the id does not match the current layout (-1 means the single view, 0 to
	 * 3 a grid quadrant) or when the same code is already recorded for that channel. Otherwise the
	 * dialog is posted 100 ms later on the UI thread.
	 */
	@Override
	public void authError(int errorCode, int id) {
				// #0 at 4 cuts
		if ((-1 == id && 4 == cutCount)
				// #1~4 at 1 cut
				|| (id >= 0 && 1 == cutCount)
				// #0 at same error code
				|| (-1 == id && responseCodes[currentChannel] == errorCode)
				// #1~4 at same error code
				|| (id >= 0 && responseCodes[fourCutGroup * 4 + id] == errorCode)) {
			return;
		}

		Log.e(TAG, "authError errorCode: " + errorCode + " id: " + id);
		errorMSG = RTSP_FAILED + "\n" + Widget.getResponse(errorCode);

		if (1 == cutCount || id == -1 && 1 == cutCount) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Widget.createErrorDialog(NvrPlaybackActivity.this, errorMSG).show();
				}
			}, 100);

		} else if (4 == cutCount || id >= 0 && 4 == cutCount) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Channel number shown to the user is one-based, e.g. quadrant 2 of group 1 is
					// reported as Channel 7.
					int index = id + 1 + fourCutGroup * 4;
					Widget.createErrorDialog(NvrPlaybackActivity.this, errorMSG + "\n(Channel " + index + ")").show();
				}
			}, 100);
		}
	}

	/**
	 * Posted by initFourCut; re-enables the buttons and the bottom bar only after every created
	 * grid view reports set-up.
	 */
	Runnable fourChanPending = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < videoViews.size(); i++) {
				// Checks again every 100 ms, without holding the UI thread, until every grid view
				// reports set-up. Input stays disabled until then, because initFourCut disabled it.
				if (!videoViews.get(i).isSetUp()) {
					mHandler.postDelayed(this, 100);
					return;
				}
			}
			setViews(true);
		}
	};

	/**
	 * Posted by initOneCut; does the same for the single view.
	 */
	Runnable oneChanPending = new Runnable() {
		@Override
		public void run() {
			// Checks again every 100 ms while the single view is not set up; the checks also end if
			// the views are cleared or the layout changes.
			if (null != videoViews && 1 == videoViews.size() && !videoViews.get(0).isSetUp()) {
				mHandler.postDelayed(this, 100);
				return;
			}
			setViews(true);
		}
	};

	/**
	 * The index is -1 for the single view and a quadrant 0 to 3 for the grid. In the grid it picks
	 * the holder in cutSubViews, so initFourCutLayout must have run first. Each view gets the
	 * user, the password and the picked date before it is shown.
	 */
	private void createVideoView(String location, int index) {
		PlaybackVideoView vv = new PlaybackVideoView(this, null);
		vv.setPickedVideoDate(pickedTime);
		vv.setDataSource(location, user, password, index);
		videoViews.add(vv);
		if (cutCount == 1) {
			cutLayout.addView(vv);
		} else if (cutCount == 4) {
			LinearLayout r = cutSubViews.get(index);
			r.addView(vv);
		}
	}

	/**
	 * Called from task worker threads as well as from onDestroy. Native playback is stopped and
	 * each view freed before the list is cleared. Child views are removed through runOnUiThread
	 * because layout changes must happen on the UI thread.
	 */
	public void deleteVideoViews() {
		NativeCalls.playbackStop();
		for (PlaybackVideoView v : videoViews) {
			v.deAlloc();
		}
		videoViews.clear();
		runOnUiThread(new Runnable() {
			public void run() {
				if (cutCount == 4 && null != cutSubViews) {
					for (LinearLayout l : cutSubViews) {
						l.removeAllViews();
					}
				}
				if (null != cutLayout) {
					cutLayout.removeAllViews();
				}
			}
		});
		System.gc();
	}

	/**
	 * cutLayout is emptied before it is looked up again, so a second call drops whatever the
	 * previous layout held.
	 */
	private void initUI() {
		if (null != cutLayout) {
			cutLayout.removeAllViews();
		}
		cutLayout = (LinearLayout) findViewById(R.id.nvr_playback_division_view);
		// In single view a touch on the area is passed to the one video view. In the grid it is
		// left unconsumed, and the quadrant listeners set in initFourCutLayout handle touches.
		cutLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (cutCount == 1) {
					((LinearLayout) v).getChildAt(0).onTouchEvent(event);
				} else {
					return false;
				}
				return true;
			}
		});
		channelLayout = (RelativeLayout) findViewById(R.id.nvr_playback_channel_selection);
		thePTZControl = (PTZControl) findViewById(R.id.dvr_playback_ptz_control);
		bottomMarginLayout = (LinearLayout) findViewById(R.id.nvr_playback_bottomMarginText);
		topMarginLayout = (LinearLayout) findViewById(R.id.nvr_playback_topMarginLayout);
		channelCutLayout = (RelativeLayout) findViewById(R.id.nvr_playback_channelCut_layout);
		playbackStatusLayout = (LinearLayout) findViewById(R.id.playback_status_layout);
		playbackController = (PlaybackController) findViewById(R.id.playback_controller);
	}

	/**
	 * In portrait (width below height) the top margin gets weight 15 and the bottom 10, and the
	 * channel panel sits in the top margin. In landscape both margins get weight 1, and the panel
	 * goes into the channel selection layout.
	 */
	private void resetLayout() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		Log.e(TAG, "width: " + width + " height: " + height);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 10);
		LinearLayout.LayoutParams params15 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 15);

		// Detached from both possible parents first because addView refuses a view that already
		// has a parent.
		channelLayout.removeView(channelCutLayout);
		topMarginLayout.removeView(channelCutLayout);

		if (width < height) {
			topMarginLayout.setLayoutParams(params15);
			bottomMarginLayout.setLayoutParams(params10);
			topMarginLayout.addView(channelCutLayout);
		} else {
			topMarginLayout.setLayoutParams(params1);
			bottomMarginLayout.setLayoutParams(params1);
			channelLayout.addView(channelCutLayout);
		}
	}

	/**
	 * Walks resource ids upward from the first channel button, one per channel, so it relies on
	 * those ids being consecutive. The tag holds the zero-based channel index that the touch
	 * listener reads.
	 */
	private void initNumberButtons() {
		Button numberButton = null;
		numberButtons.clear();
		for (int i = 0, addressOfFirstButton = R.id.dvr_playback_channel_01_button; i < nvrTable.getChanCount(); i++, addressOfFirstButton++) {
			numberButton = (Button) findViewById(addressOfFirstButton);
			numberButton.setBackgroundResource(R.drawable.background_number_button_n);
			numberButton.setOnTouchListener(numbersTouchListener);
			numberButton.setEnabled(true);
			numberButton.setTag(i);
			numberButtons.add(numberButton);
		}
	}

	/**
	 * Single view: a different channel becomes current and the view is rebuilt. Grid: a channel in
	 * the shown block is ignored; otherwise its block is opened with quadrant 0 selected. For
	 * example, tapping channel 6 from group 0 gives setCurrentChannel(0, 1), which is channel 4.
	 * Either way the channel button is then marked active.
	 */
	View.OnTouchListener numbersTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int select = (Integer) v.getTag();
				if (cutCount == 1) {
					if (select != currentChannel) {
						setCurrentChannel(select);
						new ChangeChannelTask().execute();
					}
				} else if (cutCount == 4) {
					if (select == fourCutGroup * 4 || select == fourCutGroup * 4 + 1
							|| select == fourCutGroup * 4 + 2 || select == fourCutGroup * 4 + 3) {
						// nothing
					} else {
						setCurrentChannel(0, select / 4);
						new ChangeChannelTask().execute();
					}

				}
				channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
				channelFunc.setTag(R.id.tag_isenable, true);
			}
			return true;
		}
	};
	
	/**
	 * Enables or disables every function button, every channel button, both layout buttons and the
	 * video area together, then re-applies the bottom bar for controllerStatus.
	 */
	private void setViews(boolean valid) {
		for (ImageButton ib : functions) {
			ib.setEnabled(valid);
		}
		for (Button b : numberButtons) {
			b.setEnabled(valid);
		}
		oneCutFunc.setEnabled(valid);
		fourCutFunc.setEnabled(valid);
		cutLayout.setEnabled(valid);
		setBottomController();
	}
	
	/**
	 * Channel mode shows the channel panel and closes PTZ first if its tag says it is on; NONE
	 * hides both panels; any other value shows the playback controller.
	 */
	private void setBottomController() {
		if (controllerStatus == CONTROLLER_STATUS_CHANNEL) {
			if ((Boolean) thePTZFunc.getTag(R.id.tag_isenable)) {
				closePTZFunc();
			}
			showChannelFunc();
		} else if (controllerStatus == CONTROLLER_STATUS_NONE) {
			closePlaybackControllerAndChannelFunc();
		} else {
			showPlaybackController();
		}
	}
	
	/**
	 * Only advances the mode; setBottomController must be called afterwards to show it.
	 */
	private void setNextBottomControllerStatus() {
		if (controllerStatus == CONTROLLER_STATUS_CHANNEL) {
			controllerStatus = CONTROLLER_STATUS_PLAYBACK;
		} else if (controllerStatus == CONTROLLER_STATUS_NONE) {
			controllerStatus = CONTROLLER_STATUS_CHANNEL;
		} else {
			controllerStatus = CONTROLLER_STATUS_NONE;
		}
	}
	
	/**
	 * Closing and opening also store the new state in preferences, so the next initAudio restores
	 * it.
	 */
	private void closeAudio() {
		audioPlayer.close();
		soundFunc.setTag(R.id.tag_isenable, false);
		soundFunc.setBackgroundColor(Color.BLACK);
		isSoundOpen = false;
		preferenceHandler.setPlaybackAudioOn(isSoundOpen);
	}
	
	private void openAudio(int id) {
		audioPlayer.open(id);
		soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
		soundFunc.setTag(R.id.tag_isenable, true);
		isSoundOpen = true;
		preferenceHandler.setPlaybackAudioOn(isSoundOpen);
	}

	/**
	 * Replaces any existing player with one bound to the stored channel and the current single or
	 * multi mode, so cutCount must be set beforehand. From onCreate it runs before initFunction,
	 * when soundFunc is still null, hence that check.
	 */
	private void initAudio() {
		if (null != audioPlayer) {
			audioPlayer.delete();
		}
		getCurrentChannelFromPreference();
		audioPlayer = new PlaybackAudioPlayer(this, currentChannel, isMultiChannel());
		isSoundOpen = preferenceHandler.isPlaybackAudioOn();
		if (isSoundOpen) {
			audioPlayer.open(currentChannel);
			if (null != soundFunc) {
				soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
			}
		}
	}
	
	private void closePlaybackControllerAndChannelFunc() {
		channelFunc.setBackgroundColor(Color.BLACK);
		channelLayout.setVisibility(View.GONE);
		playbackStatusLayout.setVisibility(View.GONE);
	}
	
	private void showPlaybackController() {
		channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
		channelLayout.setVisibility(View.GONE);
		playbackStatusLayout.setVisibility(View.VISIBLE);
	}
	
	private void showChannelFunc() {
		channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
		channelLayout.setVisibility(View.VISIBLE);
		playbackStatusLayout.setVisibility(View.GONE);
		channelLayout.bringToFront();
		channelLayout.invalidate();
	}

	/**
	 * Clears the PTZ tag as well as hiding the control, so setBottomController will not try to
	 * close it twice.
	 */
	private void closePTZFunc() {
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setTag(R.id.tag_isenable, false);
		thePTZControl.setVisibility(View.GONE);
		thePTZControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
	}

	/**
	 * Every function button's tag_isenable starts as false; the touch listeners cast that tag to
	 * Boolean, so it has to be set before any touch arrives.
	 */
	private void initFunction() {
		channelFunc = (ImageButton) findViewById(R.id.dvr_playback_channel_button);
		thePTZFunc = (ImageButton) findViewById(R.id.dvr_playback_ptz_button);
		soundFunc = (ImageButton) findViewById(R.id.dvr_playback_sound_button);
		zoomFunc = (ImageButton) findViewById(R.id.dvr_playback_zoom_button);
		cameraFunc = (ImageButton) findViewById(R.id.dvr_playback_camera_button);
		
		functions = new ArrayList<ImageButton>();
		functions.add(channelFunc);
		functions.add(thePTZFunc);
		functions.add(soundFunc);
		functions.add(zoomFunc);
		functions.add(cameraFunc);
		
		for (ImageButton ib : functions) {
			ib.setTag(R.id.tag_isenable, false);
			ib.setBackgroundColor(Color.BLACK);
		}
		
		Widget.setZoomable(false);

		// Each press moves the bottom bar to its next mode, with input disabled while the change
		// is applied.
		channelFunc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					setNextBottomControllerStatus();
					setBottomController();
					setViews(true);
				}
				return true;
			}
		});

		thePTZFunc.setEnabled(false);

		soundFunc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					if (cutCount == 1) {
						if ((Boolean) v.getTag(R.id.tag_isenable)) {
							closeAudio();
						} else {
							openAudio(currentChannel);
						}
					} else if (cutCount == 4) {
						if ((Boolean) v.getTag(R.id.tag_isenable)) {
							closeAudio();
						} else {
							openAudio(currentChannel);
						}
					}
					setViews(true);
				}
				return true;
			}
		});

		// Zoom works only in single view. Turning it on takes a screenShot of the view and sets
		// the zoomable flag; turning it off resets the view's OpenGL state.
		zoomFunc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					if (cutCount == 1) {
						if (Widget.isZoomable()) {
							videoViews.get(0).resetOpenGL();
							v.setBackgroundColor(Color.BLACK);
							Widget.setZoomable(false);
						} else {
							videoViews.get(0).screenShot();
							v.setBackgroundResource(R.drawable.background_number_button_s);
							Widget.setZoomable(true);
						}
					}
					setViews(true);
				}
				return true;
			}
		});
		
		cameraFunc.setDrawingCacheEnabled(false);
		// The button lights on press, and the capture happens on release. Single view draws at the
		// chosen stream size, while the grid draws the selected quadrant at small size. The
		// external storage root is scanned afterwards.
		cameraFunc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.background_number_button_s);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViews(false);
					if (1 == cutCount) {
						videoViews.get(0).drawBitmap(isBigSizeImage);
					} else {
						videoViews.get(videoViewTarget).drawBitmap(false);
					}
					scanSD();
					cameraFunc.setBackgroundColor(Color.BLACK);
					setViews(true);
				}
				return true;
			}
		});

		oneCutFunc = (ImageButton) findViewById(R.id.dvr_playback_channel_one_cut_image_button);
		// Acts only while the grid is shown, and returns false so the event is not consumed.
		oneCutFunc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN &&
						cutCount != 1 &&
						cutCount == 4) {
					new ChangeCutTask().execute();
				}
				return false;
			}
		});

		fourCutFunc = (ImageButton) findViewById(R.id.dvr_playback_channel_four_cut_image_button);
		// Acts whenever the layout is not already the grid.
		fourCutFunc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN &&
						cutCount != 4) {
					new ChangeCutTask().execute();
				}
				return false;
			}
		});
		
		initRecordTypeSwitchButton();
	}

	/**
	 * Labels the button for live view. A press opens the live activity with the same device info,
	 * tears down playback, stores audio as off and finishes this activity.
	 */
	private void initRecordTypeSwitchButton() {
		recordTypeSwitchButton = (Button) findViewById(R.id.playback_record_type_switch);
		recordTypeSwitchButton.setText(R.string.record_type_switch_live);
		recordTypeSwitchButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG, "recordTypeSwitchButton onTouch");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putStringArray(getString(R.string.device_info), infos);
					Log.d(TAG, "(recordTypeSwitchButton)Record URL: " + infos[3]);
					intent.putExtras(bundle);
					intent.setClass(NvrPlaybackActivity.this, NVRActivity.class);
					startActivity(intent);
					deleteVideoViews();
					isSoundOpen = false;
					preferenceHandler.setPlaybackAudioOn(isSoundOpen);
					finish();
				}
				return false;
			}
		});
	}

	/**
	 * Asks the media scanner to index the external storage root; the callback only logs the path
	 * and uri.
	 */
	private void scanSD() {
        MediaScannerConnection.scanFile(this, new String[] {Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}

	        });
	}

	/**
	 * Highlights only the current channel's button and stores cutCount 1 before the view is
	 * created, so isMultiChannel reports single mode from here on. Zoom is reset to off if it was
	 * on.
	 */
	private void createOneCutView() {
		for (Button b : numberButtons) {
			b.setBackgroundResource(R.drawable.background_number_button_n);
		}
		fourCutFunc.setBackgroundColor(Color.BLACK);
		oneCutFunc.setBackgroundResource(R.drawable.background_number_button_s);
		cutCount = 1;
		preferenceHandler.setPlaybackCutCount(cutCount);
		numberButtons.get(currentChannel).setBackgroundResource(R.drawable.background_number_button_s);
		createVideoView(nvrTable.getRtspPlaybackUrl(currentChannel, isBigSizeImage, pickedTime), -1);
		zoomFunc.setImageDrawable(getResources().getDrawable(R.drawable.zoom_n));
		if (Widget.isZoomable()) {
			zoomFunc.setBackgroundColor(Color.BLACK);
			Widget.setZoomable(false);
		}
		thePTZFunc.setImageDrawable(getResources().getDrawable(R.drawable.ptz_d));
	}


	/**
	 * Highlights the buttons of the shown block and builds one view per existing channel in it,
	 * always at the small stream size. target must be below the number of views created, e.g.
	 * below 2 for group 1 of a six-channel device.
	 */
	private void createFourCutView(int target, int group) {
		for (Button b : numberButtons) {
			b.setBackgroundResource(R.drawable.background_number_button_n);
		}
		oneCutFunc.setBackgroundColor(Color.BLACK);
		fourCutFunc.setBackgroundResource(R.drawable.background_number_button_s);
		cutCount = 4;
		preferenceHandler.setPlaybackCutCount(cutCount);
		initFourCutLayout();
		int channel;
		for (int i = 0; i < cutCount; i++) {
			// The last group of a device whose channel count is not a multiple of four has fewer
			// channels. For example, a device with 6 channels shows two views in group 1.
			if (fourCutGroup * 4 + i < numberButtons.size()) {
				channel = (Integer)numberButtons.get(fourCutGroup * 4 + i).getTag();
				numberButtons.get(channel).setBackgroundResource(R.drawable.background_number_button_s);
				createVideoView(nvrTable.getRtspPlaybackUrl(channel, false, pickedTime), i);
			}
		}
		
		for (PlaybackVideoView vv : videoViews) {
			vv.setRectangle(false);
		}
		videoViews.get(target).setRectangle(true);
		zoomFunc.setBackgroundColor(Color.BLACK);
		zoomFunc.setImageDrawable(getResources().getDrawable(R.drawable.zoom_d));
		Widget.setZoomable(false);
		thePTZFunc.setTag(R.id.tag_isenable, false);
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setImageDrawable(getResources().getDrawable(R.drawable.ptz_d));
		thePTZControl.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A tap on the already selected quadrant, or any tap outside the grid, changes nothing.
	 * Otherwise that quadrant's channel in the current group becomes current, gets the frame and
	 * receives the audio.
	 */
	private void fourCutTouchEvent(int index) {
		if (cutCount != 4 || videoViewTarget == index) {
			return;
		}
		
		Log.e(TAG, "touch " + index);
		setCurrentChannel(index, fourCutGroup);
		for (PlaybackVideoView view : videoViews) {
			view.setRectangle(false);
		}
		videoViews.get(index).setRectangle(true);
		audioPlayer.setID(currentChannel);
	}

	/**
	 * Builds two weighted rows inside cutLayout, each holding two equally weighted cells.
	 * cutSubViews and the position tags number them 0 top-left, 1 top-right, 2 bottom-left and 3
	 * bottom-right, matching the index given to createVideoView.
	 */
	private void initFourCutLayout() {
		LinearLayout.LayoutParams paramsHorizontal = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1);
		LinearLayout.LayoutParams paramsVertical = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		LinearLayout top = new LinearLayout(this);
		LinearLayout bottom = new LinearLayout(this);
		top.setOrientation(LinearLayout.HORIZONTAL);
		bottom.setOrientation(LinearLayout.HORIZONTAL);
		top.setLayoutParams(paramsVertical);
		bottom.setLayoutParams(paramsVertical);
		LinearLayout leftTop = new LinearLayout(this);
		LinearLayout rightTop = new LinearLayout(this);
		LinearLayout leftBottom = new LinearLayout(this);
		LinearLayout rightBottom = new LinearLayout(this);
		leftTop.setLayoutParams(paramsHorizontal);
		rightTop.setLayoutParams(paramsHorizontal);
		leftBottom.setLayoutParams(paramsHorizontal);
		rightBottom.setLayoutParams(paramsHorizontal);
		top.addView(leftTop);
		top.addView(rightTop);
		bottom.addView(leftBottom);
		bottom.addView(rightBottom);
		cutLayout.addView(top);
		cutLayout.addView(bottom);
		cutSubViews = new ArrayList<LinearLayout>();
		cutSubViews.add(leftTop);
		cutSubViews.add(rightTop);
		cutSubViews.add(leftBottom);
		cutSubViews.add(rightBottom);
		View.OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An empty quadrant has no view to forward to or select.
				if(event.getAction() == MotionEvent.ACTION_UP && ((ViewGroup)v).getChildCount() > 0) {
					((ViewGroup)v).getChildAt(0).onTouchEvent(event);
					// The touch goes to the video view first, and then the quadrant's position
					// selects it.
					fourCutTouchEvent((Integer)v.getTag(R.id.tag_position));
				}
				return true;
			}
		};
		for (int i = 0; i < 4; i++) {
			cutSubViews.get(i).setTag(R.id.tag_position, i);
			cutSubViews.get(i).setOnTouchListener(touchListener);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Schedules the shared garbage collector runnable one second after the activity comes
		// back.
		mHandler.postDelayed(Widget.GarbageCollector, 1000);
	}

	@Override
	public void onPause() {
		// Leaving the screen ends the activity, so playback is never resumed from a paused state.
		super.onPause();
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Audio is stored as off when the activity stops, so the next playback starts silent.
		preferenceHandler.setPlaybackAudioOn(false);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, getString(R.string.onDestroy));
		// Stops native playback and frees the views before the audio player is deleted.
		deleteVideoViews();
		audioPlayer.delete();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setCurrentChannel(int currentChannel) {
		// The group and quadrant are derived from the absolute channel, e.g. channel 6 gives group
		// 1, quadrant 2.
		this.currentChannel = currentChannel;
		this.videoViewTarget = this.currentChannel % 4;
		this.fourCutGroup = this.currentChannel / 4;
		setCurrentChannelToPreference();
	}
	
	private void setCurrentChannel(int viewTarget, int fourCutGroup) {
		// The reverse derivation, e.g. quadrant 0 of group 1 gives channel 4. Both setters then
		// store all three values.
		this.currentChannel = fourCutGroup * 4 + viewTarget;
		this.videoViewTarget = viewTarget;
		this.fourCutGroup = fourCutGroup;
		setCurrentChannelToPreference();
	}
	
	private void getCurrentChannelFromPreference() {
		// Reads back the three values written by setCurrentChannelToPreference, so the three stay
		// consistent as long as they are only changed through these setters.
		this.currentChannel = preferenceHandler.getPlaybackCurrentChannel();
		this.videoViewTarget = preferenceHandler.getPlaybackViewTarget();
		this.fourCutGroup = preferenceHandler.getPlaybackCurrentCutGroup();
	}
	
	private void setCurrentChannelToPreference() {
		preferenceHandler.setPlaybackCurrentChannel(currentChannel);
		preferenceHandler.setPlaybackViewTarget(videoViewTarget);
		preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
	}
	
	/**
	 * The dialog cannot be cancelled and is reused while it exists; hideProgressDialog drops it so
	 * the next call builds a new one.
	 */
	private void showProgressDialog() {
		String dialogTitle = "Please wait";
		String dialogMessage = "Stoping connection";
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(dialogTitle);
			progressDialog.setMessage(dialogMessage);
		}
		progressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Rebuilds the same layout for the channel chosen by the touch listener, which has already
	 * stored it. The dialog is dismissed here but kept, so showProgressDialog shows the same
	 * object next time.
	 */
	private class ChangeChannelTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
	        setViews(false);
		}

		@Override
		protected Boolean doInBackground(String... s) {
			Boolean b = false;
			try {
		    	// Any exception from the teardown is logged and turns the result false, but
		    	// onPostExecute rebuilds whatever the result.
		    	deleteVideoViews();
		        b = true;
		    } catch (Exception e) {
		    	Log.e(TAG, "ConnectionStoper error: ", e);
		    }
			return b;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (cutCount == 1) {
				initOneCut(false);
			} else if (cutCount == 4) {
				initFourCut(false);
			}

			initAudio();

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Remembers whether the channel panel was visible when the switch began, so the channel button
	 * can be marked active again afterwards.
	 */
	private class ChangeCutTask extends AsyncTask<String, Void, Boolean> {
		private boolean isChannelSelectViewShown = false;
		@Override
		protected void onPreExecute() {
			showProgressDialog();
	        setViews(false);
	        if(channelLayout.isShown()) isChannelSelectViewShown = true;
		}
		@Override
		protected Boolean doInBackground(String... s) {
			Boolean b = false;
			try {
		    	deleteVideoViews();
		        b = true;
		    } catch (Exception e) {
		    	Log.e(TAG, "ConnectionStoper error: ", e);
		    }
			return b;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			// The rebuild starts from the stored channel values rather than the fields, since the
			// single view resets the stored group to 0.
			getCurrentChannelFromPreference();
			// cutCount still holds the old layout here, so each branch switches to the other one.
			// The grid opens the group and view of the current channel.
			if (cutCount == 4) {
				initOneCut(false);
			} else if (cutCount == 1) {
				// Re-derives group and quadrant from the channel before the grid reads them back
				// from preferences.
				setCurrentChannel(currentChannel);
				initFourCut(false);
			}
			if(isChannelSelectViewShown) {
				channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
				channelFunc.setTag(R.id.tag_isenable, true);
			}
			
			initAudio();
			
			hideProgressDialog();
		}
	}
	
	/**
	 * Reloads the picked time from preferences and rebuilds the stored layout, so the new views
	 * play from whatever time was stored before playNextFilm was called.
	 */
	private class PlayNextFilmTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
			// The audio player is replaced on the UI thread before the teardown begins.
			initAudio();
		}
		@Override
		protected Boolean doInBackground(String... s) {
			Boolean b = false;
			try {
		    	deleteVideoViews();
		        b = true;
		    } catch (Exception e) {
		    	Log.e(TAG, "ConnectionStoper error: ", e);
		    }
			return b;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			getPickedTime();
			playbackController.setEnabled(false);
			cutCount = preferenceHandler.getPlaybackCutCount();
			if (1 == cutCount) {
				initOneCut(false);
			} else if (4 == cutCount) {
				initFourCut(false);
			}
			try {
				// Holds the UI thread for one second while the playback controller is disabled,
				// and then re-enables it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playbackController.setEnabled(true);
			hideProgressDialog();
		}
	}
}
