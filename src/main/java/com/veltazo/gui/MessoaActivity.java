/*
 * Shows a live video stream for one device, described by a string array passed in the intent,
 * inside a layout with a row of function buttons. onCreate builds the buttons and their touch
 * handlers first, then initParameters starts a background thread that prepares the MessoaTable; on
 * failure it returns an error flag to the caller and finishes, and on success it posts initLayout
 * to the UI thread to create the VideoView. Button toggle state lives in each button's
 * tag_isenable tag and the shared Widget zoom flag. The activity finishes on pause or stop, and
 * onDestroy releases the video view and audio player.
 */
package com.veltazo.gui;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.audio.AudioPlayer;
import com.veltazo.model.MessoaTable;
import com.veltazo.view.VideoView;
import com.veltazo.widget.Widget;

import java.util.ArrayList;
import java.util.List;

public class MessoaActivity extends Activity
{
  /**
   * Container that receives the VideoView; its touch listener forwards events to child 0.
   */
  private RelativeLayout videoViewLayout;
  private VideoView videoView;
  private AudioPlayer audioPlayer;
  /**
   * Built in initParameters; its init must succeed before the codec type and stream path are read
   * in initLayout.
   */
  private MessoaTable messoaTable;
  /**
   * Device info from the intent: index 0 goes into the title, 8 selects the stream, 6 and 9 go to
   * setDataSource, and 2 is tested against two fixed values.
   */
  private String[] infos;
  /**
   * Fixed order that the handlers index by: 0 channel, 1 ptz, 2 sound, 3 zoom, 4 camera.
   */
  private List<ImageButton> functions;
  private TextView topMarginText;
  private TextView bottomMarginText;
  private Handler mHandler;
  public final String TAG = "VS/MessoaActivity";

  public MessoaActivity()
  {
    // onConfigurationChanged and the button handlers use null to mean initLayout has not run yet.
    videoView = null;
  };

  private void initParameters()
  {
    mHandler = new Handler();
    Bundle bundle = this.getIntent().getExtras();
    infos = bundle.getStringArray(getString(R.string.device_info));
    messoaTable = new MessoaTable(this, infos);
    audioPlayer = new AudioPlayer(this);
    this.setTitle(VSListActivity.appPrefix + " / " + infos[0]);

    // MessoaTable.init runs off the UI thread. Each failure sets the result to RESULT_OK with a
    // boolean extra naming the error, so the caller tells outcomes apart by key and not by result
    // code.
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        if (!messoaTable.init())
        {
          Bundle bundle = new Bundle();
          bundle.putBoolean("isAuthERROR", true);
          Intent intent = new Intent();
          intent.putExtras(bundle);
          MessoaActivity.this.setResult(RESULT_OK, intent);
          finish();
          return;
        }

        if (!messoaTable.isRtspPathWell())
        {
          Bundle bundle = new Bundle();

          // The error key follows the selected stream. Any other infos[8] value adds no key, but
          // the activity still finishes.
          if (infos[8].equals("Primary"))
            bundle.putBoolean("isRtspStream1ERROR", true);
          else if (infos[8].equals("Secondary"))
            bundle.putBoolean("isRtspStream2ERROR", true);
          else if (infos[8].equals("Third"))
            bundle.putBoolean("isRtspStream3ERROR", true);
          Intent intent = new Intent();
          intent.putExtras(bundle);
          MessoaActivity.this.setResult(RESULT_OK, intent);
          finish();
          return;
        }

        // Layout work must run on the UI thread, so it is posted back through the handler created
        // in initParameters; an activity that is already finishing gets no video view.
        mHandler.post(new Runnable()
        {
          public void run()
          {
            if (!isFinishing())
              initLayout();
          }
        });
      };
    });
    thread.start();
  }

  private void initLayout()
  {
    videoView = new VideoView(this, null);

    // Maps "Primary", "Secondary" and "Third" to stream indexes 0, 1 and 2. Any other value leaves
    // the video view without a data source.
    if (infos[8].equals("Primary")) {
      NativeCalls.initVariable(messoaTable.getCodecType(0));
      videoView.setDataSource(messoaTable.getPath(0), infos[6], infos[9]);
    } else if (infos[8].equals("Secondary")) {
      NativeCalls.initVariable(messoaTable.getCodecType(1));
      videoView.setDataSource(messoaTable.getPath(1), infos[6], infos[9]);
    } else if (infos[8].equals("Third")) {
      NativeCalls.initVariable(messoaTable.getCodecType(2));
      videoView.setDataSource(messoaTable.getPath(2), infos[6], infos[9]);
    }

    // For these two infos[2] values the sound button gets the sound_d image, and its handler
    // ignores touches.
    if (infos[2].equals("NDF820") || infos[2].equals("NCR870")) {
      functions.get(2).setImageDrawable(getResources().getDrawable(R.drawable.sound_d));
    }

  	topMarginText = (TextView) findViewById(R.id.messoa_topMarginText);
  	bottomMarginText = (TextView) findViewById(R.id.messoa_bottomMarginText);

    // Zoom starts off each time the view is built.
    videoViewLayout.addView(videoView);
    Widget.setZoomable(false);
    resetLayout();
  }

  private void initUI()
  {
    videoViewLayout = (RelativeLayout) findViewById(R.id.messoa_videoview);
    // Touches on the container are forwarded to its first child, the video view, once initLayout
    // has added it.
    videoViewLayout.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        if (((RelativeLayout)v).getChildCount() > 0)
          ((RelativeLayout)v).getChildAt(0).onTouchEvent(event);
        return true;
      }
    });
    
    functions = new ArrayList<ImageButton>();
    functions.add((ImageButton)findViewById(R.id.messoa_channel_button));
    functions.add((ImageButton)findViewById(R.id.messoa_ptz_button));
    functions.add((ImageButton)findViewById(R.id.messoa_sound_button));
  	functions.add((ImageButton)findViewById(R.id.messoa_zoom_button));
  	functions.add((ImageButton)findViewById(R.id.messoa_camera_button));

  	// Every toggle starts as off. initUI runs again on a rebuild, so tags are reset there too.
  	for(int i = 0; i < functions.size(); i ++)
  		functions.get(i).setTag(R.id.tag_isenable, false);
  	functions.get(0).setEnabled(false);
    initEventHandler();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    Log.i(TAG, getString(R.string.onCreate));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.messoa_view);

    // initUI must run first, because initLayout, which is reached from initParameters, uses
    // videoViewLayout and functions.
    initUI();
    initParameters();
  }

  /**
   * Gives the top and bottom margin views weight 10 when the display is taller than wide, and
   * weight 1 otherwise, with height 0 so the weight alone sets their share of the leftover height.
   */
  private void resetLayout(){

    int width = this.getWindowManager().getDefaultDisplay().getWidth();
    int height = this.getWindowManager().getDefaultDisplay().getHeight();
		Log.e(TAG, "width: " + width + " height: " + height);
    if(width < height){
      LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 10);
    	topMarginText.setLayoutParams(param);
    	bottomMarginText.setLayoutParams(param);
    } else {
      LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    	topMarginText.setLayoutParams(param);
    	bottomMarginText.setLayoutParams(param);
    }

  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    Log.i(TAG, getString(R.string.onConfigurationChanged));
    super.onConfigurationChanged(newConfig);

    // Until initLayout has built the video view there is nothing to lay out again; initLayout lays
    // out for the orientation it finds.
    if (videoView == null)
      return;

    boolean isSoundOpenTag;

    // From SDK 15 the existing view is kept and re-rendered. Older versions tear down and rebuild
    // the whole layout and video view.
    if(VSListActivity.sdkVersion >= 15) {

      resetLayout();

      videoView.reRenderOpenGL();
    } else {

      /* Check the status of sound */
      isSoundOpenTag = false;

      // initUI recreates the buttons with their tags set to off, so the sound state is saved
      // before the rebuild and restored after it.
      if((Boolean)functions.get(2).getTag(R.id.tag_isenable)) {
        isSoundOpenTag = true;
      }
      videoView.deAlloc();
      videoViewLayout.removeAllViews();
      System.gc();

      setContentView(R.layout.messoa_view);

      initUI();
      // Called directly instead of through the background thread, because messoaTable was already
      // set up when the first layout was built.
      initLayout();

      // Reset the status of sound to open
      if(isSoundOpenTag){
        functions.get(2).setTag(R.id.tag_isenable, true);
        functions.get(2).setBackgroundResource(R.drawable.background_number_button_s);
      }
    }
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onStart() {
    super.onStart();
  }

  protected void onRestart() {
    super.onRestart();
    // Posts Widget.GarbageCollector on the handler after 1000 ms.
    mHandler.postDelayed(Widget.GarbageCollector, 1000);
  }

  protected void onPause()
  { 
    Log.i(TAG, getString(R.string.onPause));
    super.onPause();
    finish();
  }

  protected void onStop() {
    super.onStop();
    finish();
  }

  protected void onDestroy()
  {
    Log.i(TAG, getString(R.string.onDestroy));
    super.onDestroy();

    // videoView stays null when initialisation failed before initLayout ran.
    if (videoView != null)
      videoView.deAlloc();

    if(videoViewLayout != null)
      videoViewLayout.removeAllViews();

    if(audioPlayer != null)
      audioPlayer.delete();

    System.gc();
  }

  private void initEventHandler(){

  	View.OnTouchListener soundFunction = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {

        // Toggles on ACTION_DOWN only. Every event is consumed.
        if((!(infos[2].equals("NDF820") || infos[2].equals("NCR870")))) {
          if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if((Boolean)v.getTag(R.id.tag_isenable)){
              audioPlayer.close();
              v.setBackgroundColor(Color.BLACK);
              v.setTag(R.id.tag_isenable, false);
            } else {
              audioPlayer.open(0);
              v.setBackgroundResource(R.drawable.background_number_button_s);
              v.setTag(R.id.tag_isenable, true);
            }
          }
        }

        return true;
      }
  	};

  	functions.get(2).setOnTouchListener(soundFunction);

  	View.OnTouchListener zoomFunction = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
        	// Turning zoom off also resets the OpenGL view.
        	if (Widget.isZoomable()) {
        		if (videoView != null)
        			videoView.resetOpenGL();
        		v.setBackgroundColor(Color.BLACK);
        		Widget.setZoomable(false);
        	} else {
        		v.setBackgroundResource(R.drawable.background_number_button_s);
        		Widget.setZoomable(true);
        	}
        }

        return true;
      }
  	};

  	functions.get(3).setOnTouchListener(zoomFunction);

  	View.OnTouchListener cameraFunction = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
        	v.setBackgroundResource(R.drawable.background_number_button_s);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
        	// The snapshot is taken on release, once there is a video view, then external storage
        	// is rescanned so the image is picked up by the media store.
        	if (videoView != null)
        		videoView.drawBitmap(true);
        	scanSD();
        	v.setBackgroundColor(Color.BLACK);
        }

        return true;
      }
  	};

  	functions.get(4).setOnTouchListener(cameraFunction);

  }
  
  private void scanSD() {
	   // Rescans the external storage root. The callback only logs the path and URI.
	   MediaScannerConnection.scanFile(this,
	            new String[] { Environment.getExternalStorageDirectory().toString() },
	            null,
	            new MediaScannerConnection.OnScanCompletedListener() {
	                public void onScanCompleted(String path, Uri uri) {
	                    Log.i("ExternalStorage", "Scanned " + path + ":");
	                    Log.i("ExternalStorage", "-> uri=" + uri);
	                }
	   });
  }

  /**
   * Returns true unconditionally.
   */
  public boolean isZoomEnable(){
  	return true;
  }
  
  /**
   * Reports an error to the caller using the same pattern as initParameters, with errorType as the
   * boolean extra key, then finishes.
   */
  public void authError(String errorType) {

    Bundle bundle = new Bundle();
    bundle.putBoolean(errorType, true);
    Intent intent = new Intent();
    intent.putExtras(bundle);
    this.setResult(RESULT_OK, intent);
    finish();

  }
  
}
