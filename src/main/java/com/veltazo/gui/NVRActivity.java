/*
 * Shows live camera streams from a multi-channel recorder, either one channel full size or four
 * channels in a 2x2 grid, with controls for channel choice, PTZ, sound, zoom and snapshots.
 * onCreate reads the device info array from the intent and parses the channel table on a
 * background thread. It then posts the view build to the main thread through mHandler. The current
 * channel, cut count, group and highlighted quadrant are saved through preferenceHandler and
 * restored on start. Controls are disabled while views are rebuilt, and polling runnables enable
 * them again once every VideoView reports it is set up.
 */
package com.veltazo.gui;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;

import com.veltazo.audio.AudioPlayer;
import com.veltazo.controllers.PTZControl;
import com.veltazo.model.NVRTable;
import com.veltazo.view.VideoView;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.util.ArrayList;

public class NVRActivity extends Activity {
	
	public final String TAG = "VS/NVRActivity";
	/**
	 * First line of the error dialog text that authError builds for the codes it shows in a
	 * dialog.
	 */
	public final String RTSP_FAILED = "RTSP connection denied.";
	
	// variable of ui
	private LinearLayout cutLayout = null;
	/**
	 * Holds the channel-cut controls; resetLayout moves it between channelLayout in landscape and
	 * topMarginLayout in portrait.
	 */
	private RelativeLayout channelCutLayout = null;
	/** channel selection includes 16 numbers */
	private RelativeLayout channelLayout = null;
	private LinearLayout topMarginLayout = null;

	/** the four sub layouts of the four cut layout */
	private ArrayList<LinearLayout> cutSubViews = null;
	/** a set of 16 numbers of Button */
	private ArrayList<Button> numberButtons = null;
	/** function buttons include channel,ptz,sound,zoom,camera */
	private ArrayList<ImageButton> functions = null;
	/** where to show the video stream.It has one or four views according to cut number */
	private ArrayList<VideoView> videoViews = null;
	/** this variable is for rotate dimensions */
	private TextView bottomMarginLayout = null;
	/** user interface for PTZ control */
	private PTZControl thePTZControl = null;

	// function buttons
	private ImageButton fourCutFunc;
	/**
	 * The one-cut and four-cut buttons are not in the functions list, so setViews enables and
	 * disables them separately.
	 */
	private ImageButton oneCutFunc;
	private ImageButton channelFunc;
	private ImageButton thePTZFunc;
	private ImageButton soundFunc;
	private ImageButton zoomFunc;
	private ImageButton cameraFunc;
	
	// user infos
	private String user;
	private String password;
	/**
	 * Replaced in onCreate by the intent's array. Entry 0 feeds the title, entries 3, 4, 5, 6 and
	 * 9 feed NVRTable, 6 and 9 are the stream credentials, and 8 picks the image size.
	 */
	private String[] infos = new String[10];
	// if authentication error
	private int[] responseCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	
	/**
	 * Zero-based channel index; it also indexes numberButtons and responseCodes, so it must stay
	 * below the channel count.
	 */
	private int currentChannel;
	/**
	 * Group g of the grid shows channels 4g to 4g+3; for example, channel 6 is in group 1 (6/4).
	 */
	private int fourCutGroup;
	/**
	 * Either 1 or 4 once views are built; it stays 0 until the posted build runs.
	 */
	private int cutCount;
	/**
	 * Quadrant 0 to 3 that is outlined in the grid; it receives the snapshot and the audio stream.
	 */
	private int videoViewTarget;
	
	private NVRTable nvrTable;
	
	private AudioPlayer audioPlayer = null;
	/**
	 * True when infos[8] equals "Primary"; it selects the single-view stream URL and the
	 * single-view snapshot size.
	 */
	private boolean isBigSizeImage = false; 
	// only sound open
	private boolean isSoundOpen =false;
	
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private Button recordTypeSwitchButton = null;
	
	private PlaybackPreferenceHandler preferenceHandler = null;
	
	// listen to number 0 ~ 15 buttons
	View.OnTouchListener numbersTouchListener = new View.OnTouchListener(){
		// Acts only on ACTION_DOWN but returns true for every event. The tag is the channel index
		// set in initNumberButtons.
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int select = (Integer) v.getTag();
				// Tapping the channel already shown rebuilds nothing.
				if(cutCount == 1) {
					if(select!=currentChannel) {
						// Controls stay disabled until the pending runnable started by initOneCut
						// sees the new view set up.
						setViews(false);
						deleteVideoViews();
						currentChannel = select;
						preferenceHandler.setPlaybackCurrentChannel(currentChannel);
						if(thePTZControl != null) {
							thePTZControl.setDeviceInfo(infos, currentChannel);
						}
						initOneCut(false);
						// Audio is moved to view 0, which is the single view here.
						audioPlayer.setID(0);
					}
				} else if (cutCount == 4) {
					// Rebuilds only when the tapped channel lies outside the shown group. For
					// example, with group 1 (channels 4 to 7), tapping 9 gives group 9/4 = 2, so
					// the grid shows channels 8 to 11 and the target is reset to quadrant 0.
					if (select!=(fourCutGroup*4) && select!=(fourCutGroup*4 + 1)
								&& select!=(fourCutGroup*4 + 2) && select!=(fourCutGroup*4 + 3)) {
						setViews(false);
						fourCutGroup = select/4;
						preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
						deleteVideoViews();
						videoViewTarget = 0;
						preferenceHandler.setPlaybackViewTarget(videoViewTarget);
						initFourCut(false);
						audioPlayer.setID(0);
					}
				}
				// The channel button is marked active after every number tap, even when nothing
				// was rebuilt.
				channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
				channelFunc.setTag(R.id.tag_isenable, true);
			}
			return true;
		}
	};

	/** message shown in the error dialog when the RTSP connection fails */
	private String errorMSG = null;
	
	/**
	 * A channel of -1 means the single view and stores the code at currentChannel. Otherwise the
	 * channel is a quadrant and is stored at 4*group+quadrant; for example, group 2 and quadrant 1
	 * give index 9. The array has 16 entries.
	 */
	public void setResponseCode(int responseCode, int channel){
		if(channel==-1)
			responseCodes[currentChannel] = responseCode;
		else
			responseCodes[4*fourCutGroup+channel] = responseCode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceHandler = new PlaybackPreferenceHandler(this);
		
		// Needs the device info string array in the intent extras, under the device_info string
		// key.
		Bundle bundle = this.getIntent().getExtras();
		infos = bundle.getStringArray(this.getString(R.string.device_info));
		user = infos[6];
		password = infos[9];
		nvrTable = new NVRTable(infos[3], infos[4], infos[5], infos[6], infos[9]);

		setContentView(R.layout.nvr_view);
		NativeCalls.initVariable(0);
		
		numberButtons = new ArrayList<Button>();
		videoViews = new ArrayList<VideoView>();
		audioPlayer = new AudioPlayer(this);
		isBigSizeImage = infos[8].equals("Primary");
		setTitle(VSListActivity.appPrefix + " / " + infos[0]);
		
		// thread to get chanCount and rtsp address
		Thread thread = new Thread(new Runnable() {
			// parseXML loads the channel count and stream addresses off the UI thread. The view
			// build is posted back because views may only be touched on the main thread.
			public void run() {
				// wait for getting chanCount and rtsp address of all channels
				if (!nvrTable.parseXML()) {
					// finish does not stop this thread, so the posted runnable still runs; it
					// builds and lays out no views when the channel count is 0.
					finish();
				}
				
				// create view
				mHandler.post(new Runnable() {
					public void run() {
						if (nvrTable.getChanCount() > 0) {
							// Restored values drive the build; a saved cut count other than 1 or 4
							// builds no views.
							currentChannel = preferenceHandler.getPlaybackCurrentChannel();
							cutCount = preferenceHandler.getPlaybackCutCount();
							if (1 == cutCount) {
								initOneCut(true);
							} else if (4 == cutCount) {
								initFourCut(true);
							}
							// Runs after init so the margin and channel layouts have been looked
							// up.
							resetLayout();
						}
						Widget.setZoomable(false);
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Order matters: initUI looks up the containers, initNumberButtons needs the parsed channel
	 * count, and initFunction wires the function buttons and resets their on/off tags.
	 */
	private void init() {
		initUI();
		initNumberButtons();
		initFunction();
	}
	
	// init screen with one cut on
	private void initOneCut(boolean isNeedInit) {
		// The single view always resets the group to 0 and saves it.
		fourCutGroup = 0;
		preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
		// True rebuilds every control and listener. False only replaces the video view, which is
		// how a channel switch in the same mode uses it.
		if(isNeedInit) {
			init();
			setViews(false);
		}
		createOneCutView();
		// First check after 500 ms, then every 100 ms until the view is set up.
		mHandler.postDelayed(oneChanPending, 500);
	}

	// init screen with four cut on
	private void initFourCut(boolean isNeedInit) {
		if(isNeedInit) {
			init();
			setViews(false);
		}
		// Builds with the current target and group; the first readiness check comes after 1000 ms.
		createFourCutView(videoViewTarget, fourCutGroup);
		mHandler.postDelayed(fourChanPending, 1000);
	}

	// executed when screen rotate
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, getString(R.string.onConfigurationChanged));
		super.onConfigurationChanged(newConfig);
		// On SDK 15 or later, only the layout is redone and the existing views re-render. Older
		// versions tear everything down and rebuild on a fresh content view.
		if(VSListActivity.sdkVersion>=15) {
			resetLayout();
			for(VideoView vv:videoViews) vv.reRenderOpenGL();
		} else {
			// Captured before closeAudio clears the sound tag.
			boolean isSoundOpenTag = false;
			if((Boolean)soundFunc.getTag(R.id.tag_isenable))
				isSoundOpenTag = true;
			setViews(false);
			deleteVideoViews();
			closeAudio();
			
			// A new content view means init must look up every view again, so both branches pass
			// true.
			setContentView(R.layout.nvr_view);
			if(cutCount==4) {
				initFourCut(true);
			} else {
				initOneCut(true);
			}
			resetLayout();

			// Restores the sound state on view id 0, even when the grid was rebuilt.
			if(isSoundOpenTag) {
				soundFunc.setTag(R.id.tag_isenable, true);
				soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
				openAudio(0);
			}
		}
	}

	// when authentication fails
	public void authError(int errorCode, int id) {
		// An id of -1 reports from the single view and an id of 0 or more from a quadrant; a
		// report that does not match the current mode is ignored.
		if((id==-1 && cutCount==4) || (id>=0 && cutCount==1))
			return;
		// Skipped when setResponseCode already stored the same code for that channel.
		if(id==-1 && responseCodes[currentChannel] == errorCode)
			return;
		if(id>=0 && responseCodes[(fourCutGroup*4)+id] == errorCode)
			return;

		// Codes 404, 503 and -999 show a dialog and keep the activity open. Any other code ends it
		// and returns the code to the caller under "errorCode" with RESULT_OK.
		if(errorCode==404 || errorCode==503 || errorCode==-999) {
			// The posted dialog reads this field when it runs 100 ms later, so a newer error
			// within that time replaces the text.
			errorMSG = RTSP_FAILED + "\n"+ Widget.getResponse(errorCode);
			if(cutCount==1) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						Widget.createErrorDialog(NVRActivity.this,errorMSG).show();
					}
				}, 100);
			} else if(cutCount==4) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						// One-based channel number for the message; for example, quadrant 2 of
						// group 1 gives 2+1+4 = 7.
						int index = id+1+(fourCutGroup*4);
						Widget.createErrorDialog(NVRActivity.this,errorMSG + "\n(Channel " + index + ")").show();
					}
				}, 100);
			}
		} else {
			// report the error code to the caller and close
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", errorCode); 
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			// On SDK 10 or lower, finish is delayed by 500 ms.
			if(VSListActivity.sdkVersion<=10)
				mHandler.postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 500);
			else
				finish();
		}
	}
	
///////////////////////////////////////////////////////////////////////////////////	
	
	// build a VideoView to show a camera stream
	private void createVideoView(String location, int index) {
		// The index is -1 for the single view or 0 to 3 for a quadrant. cutCount must already be
		// set, since it decides the parent container.
		VideoView vv = new VideoView(this, null);
		vv.setDataSource(location,user,password,index);
		videoViews.add(vv);
		if (cutCount == 1)
			cutLayout.addView(vv);
		else if (cutCount == 4){
			LinearLayout r = cutSubViews.get(index);
			r.addView(vv);
		}
	}
	
	// free all VideoViews
	private void deleteVideoViews() {
		// Each view is deallocated before the list is cleared. The quadrant containers are emptied
		// only in grid mode, when cutSubViews exists.
		for(VideoView v:videoViews)
			v.deAlloc();
		videoViews.clear();
		if(cutCount == 4) {
			for(LinearLayout l:cutSubViews) {
				l.removeAllViews();
			}
		}
		// cutLayout is only looked up once the channel list has loaded.
		if(cutLayout != null)
			cutLayout.removeAllViews();
		System.gc();
	}

	private void initUI() {
		// The previous container is emptied before the lookup finds the one in the current content
		// view.
		if(cutLayout!=null) {
			cutLayout.removeAllViews();
		}
		cutLayout = (LinearLayout)findViewById(R.id.nvr_division_view);
		cutLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// In single view, touches on the container are forwarded to its only child. In
				// grid mode it returns false, and the quadrant listeners handle the touches.
				if(cutCount==1) {
					((LinearLayout)v).getChildAt(0).onTouchEvent(event);
					return true;
				}
				return false;
			}
		});
		channelLayout = (RelativeLayout)findViewById(R.id.nvr_channel_selection);
		thePTZControl = (PTZControl)findViewById(R.id.dvr_ptz_control);
		bottomMarginLayout = (TextView) findViewById(R.id.nvr_bottomMarginText);
		topMarginLayout = (LinearLayout)findViewById(R.id.nvr_topMarginLayout);
		channelCutLayout = (RelativeLayout)findViewById(R.id.nvr_channelCut_layout);
		
		initRecordTypeSwitchButton();
	}
	
	/**
	 * Opens PlaybackTimePickerActivity with the same device info array, then frees the streams and
	 * finishes this activity. It returns false, so the touch is not consumed.
	 */
	private void initRecordTypeSwitchButton() {
		recordTypeSwitchButton = (Button)findViewById(R.id.record_type_switch);
		recordTypeSwitchButton.setText(R.string.record_type_switch_playback);
		recordTypeSwitchButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		Log.d(TAG, "recordTypeSwitchButton onTouch");
            		
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray(getString(R.string.device_info), infos);
                    intent.putExtras(bundle);
                    intent.setClass(NVRActivity.this, PlaybackTimePickerActivity.class);
                    startActivity(intent); 
                    
                    deleteVideoViews();
                    finish();
            	}
                return false;
            }
        });
	}

	/**
	 * Portrait is width < height; for example, 1080x1920 gives margin weights of 10 and puts the
	 * cut controls in the top margin. Landscape uses weight 1 and puts them in the channel panel.
	 */
	private void resetLayout() {
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		Log.e(TAG, "width: " + width + " height: " + height);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,0,1);
		LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,0,10);
		// Removed from both possible parents first, because a view may have only one parent.
		channelLayout.removeView(channelCutLayout);
		topMarginLayout.removeView(channelCutLayout);
		if(width<height) {
			topMarginLayout.setLayoutParams(params10);
			bottomMarginLayout.setLayoutParams(params10);
			topMarginLayout.addView(channelCutLayout);
		}
		else {
			topMarginLayout.setLayoutParams(params1);
			bottomMarginLayout.setLayoutParams(params1);	
			channelLayout.addView(channelCutLayout);
		}
	}
	
	/**
	 * Relies on the channel button ids being consecutive integers starting at
	 * dvr_channel_01_button. Only the first chanCount buttons are wired, and each is tagged with
	 * its channel index.
	 */
	private void initNumberButtons() {
		numberButtons.clear();
		Button numberButton;
		int addressOfFirstButton = R.id.dvr_channel_01_button;
		for (int i=0;i < nvrTable.getChanCount(); i++) {
	    	numberButton = (Button)findViewById(addressOfFirstButton++);
	    	numberButton.setBackgroundResource(R.drawable.background_number_button_n);
			numberButton.setOnTouchListener(numbersTouchListener);
			numberButton.setEnabled(true);
			numberButton.setTag(i);
			numberButtons.add(numberButton);
		}
	}

	/**
	 * Called with false before any rebuild and with true by the pending runnables or after a
	 * function toggle.
	 */
	private void setViews(boolean valid) {
	    for(ImageButton ib:functions) ib.setEnabled(valid);
		for(Button b:numberButtons) b.setEnabled(valid);
		oneCutFunc.setEnabled(valid);
		fourCutFunc.setEnabled(valid);
		cutLayout.setEnabled(valid);
	}

	private void closeAudio() {
		audioPlayer.close();
		soundFunc.setTag(R.id.tag_isenable, false);
		soundFunc.setBackgroundColor(Color.BLACK);
		isSoundOpen = false;
	}
	
	/**
	 * The id is the view that gets audio: 0 for the single view, or the quadrant in the grid.
	 */
	private void openAudio(int id) {
		audioPlayer.open(id);
		soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
		soundFunc.setTag(R.id.tag_isenable, true);
		isSoundOpen = true;
	}
	
	private void closeChannelFunc() {
		channelFunc.setBackgroundColor(Color.BLACK);
		channelLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		channelLayout.setVisibility(View.GONE);
		channelFunc.setTag(R.id.tag_isenable, false);
	}

	/**
	 * The channel and PTZ panels are exclusive; each listener closes the other panel before
	 * opening its own.
	 */
	private void openChannelFunc() {
		channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
		channelLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		channelLayout.setVisibility(View.VISIBLE);
		channelFunc.setTag(R.id.tag_isenable, true);
		channelLayout.bringToFront();
		channelLayout.invalidate();
	}
	
	private void closePTZFunc() {
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setTag(R.id.tag_isenable, false);
		thePTZControl.setVisibility(View.GONE);
		thePTZControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
	}

	/**
	 * The panel is given the current channel each time it opens.
	 */
	private void openPTZFunc() {
		thePTZFunc.setBackgroundResource(R.drawable.background_number_button_s);
		thePTZFunc.setTag(R.id.tag_isenable, true);
		thePTZControl.setVisibility(View.VISIBLE);
		thePTZControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		thePTZControl.bringToFront();
		thePTZControl.setDeviceInfo(infos, currentChannel);
		thePTZControl.invalidate();
	}
	
	/**
	 * The tag_isenable Boolean on each function button holds its on/off state; all start off with
	 * a black background.
	 */
	private void initFunction() {
		channelFunc = (ImageButton)findViewById(R.id.dvr_channel_button);
		thePTZFunc = (ImageButton)findViewById(R.id.dvr_ptz_button);
		soundFunc = (ImageButton)findViewById(R.id.dvr_sound_button);
		zoomFunc = (ImageButton)findViewById(R.id.dvr_zoom_button);
		cameraFunc = (ImageButton)findViewById(R.id.dvr_camera_button);
		
		functions = new ArrayList<ImageButton>();
		functions.add(channelFunc);
		functions.add(thePTZFunc);
		functions.add(soundFunc);
		functions.add(zoomFunc);
		functions.add(cameraFunc);

		for(ImageButton ib:functions) {
			ib.setTag(R.id.tag_isenable, false);
			ib.setBackgroundColor(Color.BLACK);
		}

		Widget.setZoomable(false);

		channelFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					if((Boolean)v.getTag(R.id.tag_isenable))
						closeChannelFunc();
					else {
						if((Boolean)thePTZFunc.getTag(R.id.tag_isenable))
							closePTZFunc();
						openChannelFunc();
					}
					setViews(true);
				}
				return true;
			}
		});
		
		thePTZFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// PTZ responds only in single view; createFourCutView forces it off.
				if(event.getAction() == MotionEvent.ACTION_DOWN
						&& cutCount==1) {
					setViews(false);
					if((Boolean)v.getTag(R.id.tag_isenable))
						closePTZFunc();
					else {
						if((Boolean)channelFunc.getTag(R.id.tag_isenable))
							closeChannelFunc();
						openPTZFunc();
					}
					setViews(true);
				}
				return true;
			}
		});
		
		soundFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					// In the grid, audio opens on the outlined quadrant.
					if(cutCount==1) {
						if((Boolean)v.getTag(R.id.tag_isenable))
							closeAudio();
						else				
							openAudio(0);
					}
					else if(cutCount==4) {
						if((Boolean)v.getTag(R.id.tag_isenable))
							closeAudio();
						else				
							openAudio(videoViewTarget);
					}
					setViews(true);
				}
				return true;
			}
		});

		// support only 1 cut view
		zoomFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					// Zoom works only in single view; turning it off also resets the view's OpenGL
					// state.
					if(cutCount==1) {
						if(Widget.isZoomable()) {
							videoViews.get(0).resetOpenGL();
							v.setBackgroundColor(Color.BLACK);
							Widget.setZoomable(false);					
						} else {
							v.setBackgroundResource(R.drawable.background_number_button_s);
							Widget.setZoomable(true);
						}
					}
					setViews(true);
				}
				return true;
			}
		});
		
		//support 1 or 4 cut view
		cameraFunc.setDrawingCacheEnabled(false);
		cameraFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The button is highlighted on down and the snapshot is taken on up. The grid
				// always uses the small size.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.background_number_button_s);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViews(false);
					if(cutCount==1) {
						videoViews.get(0).drawBitmap(isBigSizeImage);
					} else {
						videoViews.get(videoViewTarget).drawBitmap(false);
					}
					cameraFunc.setBackgroundColor(Color.BLACK);
					setViews(true);
				}
				return true;
			}
		});		
		
		oneCutFunc = (ImageButton)findViewById(R.id.dvr_channel_one_cut_image_button);
		oneCutFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The whole condition holds only when cutCount is 4.
				if (event.getAction() == MotionEvent.ACTION_DOWN 
						&& cutCount!=1 && cutCount==4) {
					setViews(false);
					boolean isChannelSelectViewShown = false;
					if(channelLayout.isShown())
						isChannelSelectViewShown = true;
					deleteVideoViews();
					// The outlined quadrant becomes the channel; for example, group 2 and target 3
					// give channel 11.
					currentChannel = fourCutGroup*4 + videoViewTarget;
					preferenceHandler.setPlaybackCurrentChannel(currentChannel);
					initOneCut(true);
					// initFunction cleared the channel tag while the panel stayed visible, so the
					// tag is set again to match it.
					if(isChannelSelectViewShown) {
						channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
						channelFunc.setTag(R.id.tag_isenable, true);
					}
					if(isSoundOpen) {
						// The single view has id 0, so an open audio stream is moved to it;
						// initFunction cleared the sound tag, so it is set again.
						audioPlayer.setID(0);
						soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
						soundFunc.setTag(R.id.tag_isenable, true);
					}
				}
				return false;
			}
		});
		
		fourCutFunc = (ImageButton)findViewById(R.id.dvr_channel_four_cut_image_button);
		fourCutFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(cutCount!=4) {
						setViews(false);
						boolean isChannelSelectViewShown = false;
						if(channelLayout.isShown())
							isChannelSelectViewShown = true;
						deleteVideoViews();
						// For example, channel 6 gives quadrant 2 and group 1, so the grid opens
						// on its group with that channel outlined.
						videoViewTarget = currentChannel%4;
						fourCutGroup = currentChannel/4;
						preferenceHandler.setPlaybackViewTarget(videoViewTarget);
						preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
						initFourCut(true);
						if(isChannelSelectViewShown) {
							channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
							channelFunc.setTag(R.id.tag_isenable, true);
						}
						if(isSoundOpen) {
							// Open audio follows the highlighted quadrant.
							audioPlayer.setID(videoViewTarget);
							soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
							soundFunc.setTag(R.id.tag_isenable, true);
						}
					}
				}
				return false;
			}
		});
	}

	// enables the controls once every view of the four cut layout is set up, checking again
	// every 100 ms without holding the UI thread
	Runnable fourChanPending = new Runnable() {
		// An empty list counts as ready, so the controls are enabled at once.
		public void run() {
			for(int i=0; i<videoViews.size(); i++)
				if(!videoViews.get(i).isSetUp()) {
					mHandler.postDelayed(this, 100);
					return;
				}
			setViews(true);
		}
	};
	
	// enables the controls once the single view is set up, checking again every 100 ms
	Runnable oneChanPending = new Runnable() {
		public void run() {
			// Polls only while exactly one view exists and is not set up; otherwise it enables the
			// controls.
			if(videoViews!=null && videoViews.size()==1 
					&& !videoViews.get(0).isSetUp()) {
				mHandler.postDelayed(this, 100);
				return;
			}
			setViews(true);
		}
	};
	
	// init an one cut view
	private void createOneCutView() {
		for(Button button:numberButtons)
			button.setBackgroundResource(R.drawable.background_number_button_n);
		fourCutFunc.setBackgroundColor(Color.BLACK);
		oneCutFunc.setBackgroundResource(R.drawable.background_number_button_s);
		// Set before createVideoView, which uses it to choose cutLayout as the parent.
		cutCount = 1;
		preferenceHandler.setPlaybackCutCount(cutCount);
		
		// currentChannel has to be less than the channel count, or the lookup throws.
		numberButtons.get(currentChannel).setBackgroundResource(R.drawable.background_number_button_s);
		createVideoView(nvrTable.getRtspURL(currentChannel, isBigSizeImage), -1);

		zoomFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.zoom_n));
		if(Widget.isZoomable()) {
			zoomFunc.setBackgroundColor(Color.BLACK);
			Widget.setZoomable(false);	
		}
		thePTZFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.ptz_n));
	}

	// init an four cut view
	private void createFourCutView(int target, int group) {
		// The target must be below the number of views created, since it is used to index
		// videoViews.
		for(Button button:numberButtons)
			button.setBackgroundResource(R.drawable.background_number_button_n);
		oneCutFunc.setBackgroundColor(Color.BLACK);
		fourCutFunc.setBackgroundResource(R.drawable.background_number_button_s);
		cutCount = 4;
		preferenceHandler.setPlaybackCutCount(cutCount);

		initFourCutLayout();
		for(int i=0; i<cutCount; i++) {
			// The last group of a device whose channel count is not a multiple of four has fewer
			// than four channels; its remaining quadrants stay empty.
			if((fourCutGroup*4)+i < numberButtons.size()) {
				// Button tags equal their index, so the channel is 4*group+i.
				int channel = (Integer)numberButtons.get((fourCutGroup*4)+i).getTag();
				numberButtons.get(channel).setBackgroundResource(R.drawable.background_number_button_s);
				createVideoView(nvrTable.getRtspURL(channel, false), i);
			}
		}
		
		for(VideoView vv:videoViews)
			vv.setRectangle(false);
		// Only the target quadrant is outlined.
		videoViews.get(target).setRectangle(true);
		
		zoomFunc.setBackgroundColor(Color.BLACK);
		zoomFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.zoom_d));
		Widget.setZoomable(false);	

		// PTZ is forced off and hidden in the grid, and its disabled icon is shown.
		thePTZFunc.setTag(R.id.tag_isenable, false);
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.ptz_d));
		thePTZControl.setVisibility(View.INVISIBLE);
	}

	// select the touched view of the four cut layout as target
	private void fourCutTouchEvent(int index) {
		// Re-selecting the outlined quadrant does nothing; otherwise the outline, the saved target
		// and any open audio move to it.
		if(cutCount==4 && videoViewTarget!=index) {
			Log.e(TAG,"touch " + index);
			videoViewTarget = index;
			preferenceHandler.setPlaybackViewTarget(videoViewTarget);
			for (VideoView view : videoViews) {
				view.setRectangle(false);
			}
			videoViews.get(index).setRectangle(true);
			
			if(isSoundOpen) {
				audioPlayer.setID(videoViewTarget);
			}
		}
	}

	// add layout for 4 cut view
	private void initFourCutLayout() {
		// Two equal rows each hold two equal cells. The list order (top-left, top-right,
		// bottom-left, bottom-right) gives quadrant indexes 0 to 3, the indexes createVideoView
		// uses.
		LinearLayout.LayoutParams paramsHorizontal = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams paramsVertical = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 1);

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
			public boolean onTouch(View v, MotionEvent event) {
				// An empty quadrant has no view to forward to or select.
				if (event.getAction() == MotionEvent.ACTION_UP && ((ViewGroup)v).getChildCount() > 0) {
					((ViewGroup)v).getChildAt(0).onTouchEvent(event);
					fourCutTouchEvent((Integer)v.getTag(R.id.tag_position));
				}
				return true;
			}
		};
		
		for(int i=0; i<4; i++) {
			cutSubViews.get(i).setTag(R.id.tag_position, i);
			cutSubViews.get(i).setOnTouchListener(touchListener);
		}
	}
	
	public void onStart(){
		super.onStart();
	}
	
	protected void onRestart(){
		super.onRestart();
		// Posts Widget.GarbageCollector one second after a restart.
		mHandler.postDelayed(Widget.GarbageCollector, 1000);
	}
	
	public void onPause(){
		// Leaving the screen ends the activity, and onDestroy then frees the streams and audio.
		super.onPause();
		finish();
	}
	
	public void onStop(){
		super.onStop();
		finish();
	}

	/**
	 * Releases every video view and the audio player.
	 */
	protected void onDestroy(){
		super.onDestroy();
		Log.i(TAG, getString(R.string.onDestroy));
		deleteVideoViews();
		audioPlayer.delete();
	}
	
	public void onResume(){
		super.onResume();
	}
	
}
