/*
 * Builds a pan, tilt, zoom, focus, iris and preset control panel from a layout resource and turns
 * each button touch into an HTTP GET to the camera's ptz.cgi endpoint. Each touch handler writes a
 * command name and an action into two shared fields, then starts a new thread running
 * sendCommandTask. That task builds the URL from those fields, the host and port in the device
 * info array, the channel, and the key made by setDeviceInfo. Until setDeviceInfo is called, those
 * parts are null and the request fails and is logged. Direction, zoom, focus and iris buttons send
 * start on press and stop on release; home and preset send start only.
 */
package com.veltazo.controllers;

import selvetix.android.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veltazo.interfaces.IPTZControl;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PTZControl extends LinearLayout implements IPTZControl {
    public static final String TAG = "VS/PTZControl";

    /**
     * setDeviceInfo replaces this array wholesale. Entries 3 and 4 become the URL host and port,
     * and entries 6 and 9 feed the key.
     */
    private String[] mInfo = new String[8];

    private int ch = 0;
    /**
     * MD5 hex of the key string. It stays null until setDeviceInfo runs, and string concatenation
     * then puts the word null into the URL.
     */
    private String keys = null;
    /**
     * Set just before a sender thread starts. The thread reads whatever values are current when it
     * builds its URL, not a copy taken at start.
     */
    private String cmd;
    private String action;
    
    private ImageButton mControlLeft = null;
    private ImageButton mControlRight = null;
    
    private ImageButton mControlUp = null;
    private ImageButton mControlDown = null;
    
    private ImageButton mControlUL = null;
    private ImageButton mControlUR = null;
    private ImageButton mControlDL = null;
    private ImageButton mControlDR = null;
    
    private ImageButton mZoomin = null;
    private ImageButton mZoomout = null;
    private Button focusInButton;
    private Button focusOutButton;
    private Button irisPlusButton;
    private Button irisMinusButton;
    private Button homeButton;
    private Button presetButton;
    private Context mContext;
    private AlertDialog.Builder alert;
    /**
     * Inflates the same layout but looks up no buttons, attaches no listeners and leaves mContext
     * null.
     */
    public PTZControl(Context context) {
        super(context);
    
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.ptz_control, this, true);
    }
    /**
     * Stores the context for the preset dialog, inflates the layout into this view, then finds
     * each button by id and attaches its listener. Each lookup result is used without a null
     * check, so the layout must hold every id listed.
     */
    public PTZControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.ptz_control, this, true);
        
        mControlRight = (ImageButton) findViewById(R.id.ptz_overlay_Right);
        mControlLeft = (ImageButton) findViewById(R.id.ptz_overlay_Left);
        
        mControlUp = (ImageButton) findViewById(R.id.ptz_overlay_Up);
        mControlDown = (ImageButton) findViewById(R.id.ptz_overlay_Down);
        
        mControlUL = (ImageButton) findViewById(R.id.ptz_overlay_LeftUp);
        mControlUR = (ImageButton) findViewById(R.id.ptz_overlay_RightUp);
        mControlDL = (ImageButton) findViewById(R.id.ptz_overlay_LeftDown);
        mControlDR = (ImageButton) findViewById(R.id.ptz_overlay_RightDown);
        mZoomin = (ImageButton) findViewById(R.id.ptz_overlay_ZoomIN);
        mZoomout = (ImageButton) findViewById(R.id.ptz_overlay_ZoomOut);
        
        focusInButton = (Button)findViewById(R.id.fna);
        focusOutButton = (Button)findViewById(R.id.fnb);
        irisPlusButton = (Button)findViewById(R.id.fnc);
        irisMinusButton = (Button)findViewById(R.id.fnd);
        homeButton = (Button)findViewById(R.id.fne);
        presetButton = (Button)findViewById(R.id.fnf);
        // Press sends action start and release sends action stop, each on its own thread.
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        focusInButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "focus_in";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "focus_in";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        focusOutButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "focus_out";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "focus_out";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
       irisPlusButton.setOnTouchListener(new OnTouchListener() {
    	@Override
		public boolean onTouch(View v, MotionEvent event) {
		
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
	    		cmd = "iris_plus";
				action = "start";
				new Thread(sendCommandTask).start();
				}
			if(event.getAction() == MotionEvent.ACTION_UP) {
	    		cmd = "iris_plus";
				action = "stop";
				new Thread(sendCommandTask).start();
			}
			return false;
		}
      });
       irisMinusButton.setOnTouchListener(new OnTouchListener() {
  		@Override
			public boolean onTouch(View v, MotionEvent event) {
  		if(event.getAction() == MotionEvent.ACTION_DOWN) {
				cmd = "iris_minus";
				action = "start";
				new Thread(sendCommandTask).start();
  		}
		if(event.getAction() == MotionEvent.ACTION_UP) {
			cmd = "iris_minus";
			action = "stop";
			new Thread(sendCommandTask).start();
		}
		return false;
	}
    });
       // Home sends go with preset_id 0 on press only, and the release branch is empty. The query
       // then reads cmd=go&preset_id=0&action=start.
       homeButton.setOnTouchListener(new OnTouchListener() {
       	@Override
			public boolean onTouch(View v, MotionEvent event) {
       		if(event.getAction() == MotionEvent.ACTION_DOWN) {
				cmd = "go&preset_id=" + "0";
				action = "start";
				new Thread(sendCommandTask).start();
       		}
       		
   			if(event.getAction() == MotionEvent.ACTION_UP) {
   	
   			}
   			return false;
   		}
       });
       
       presetButton.setOnTouchListener(new OnTouchListener() {
  		@Override
			public boolean onTouch(View v, MotionEvent event) {
  		// A new builder and EditText are made on every touch event, but only the set built on the
  		// release event is shown.
  		alert = new AlertDialog.Builder(mContext);
  		alert.setTitle("Preset");
  		alert.setMessage("Please Enter preset number..");
  		final EditText input = new EditText(mContext);
  	    // The phone input type shapes the keyboard only. Whatever is typed goes into the URL as it
  	    // stands, and text that is not a valid URI makes HttpGet throw, which the task catches and
  	    // logs.
  	    input.setInputType(InputType.TYPE_CLASS_PHONE);
  		alert.setView(input);
  		alert.setPositiveButton("GO",new DialogInterface.OnClickListener() 
  				{
  					@Override
  					public void onClick(DialogInterface dialog, int which) {
  					cmd = "go&preset_id=" + input.getText().toString();
		  			action = "start";
		  			new Thread(sendCommandTask).start();
  				}
  				});

  				// The button labelled Preset sends set where GO sends go, with the same number.
  				// For example, typing 3 gives cmd=set&preset_id=3&action=start.
  				alert.setNegativeButton("Preset", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cmd = "set&preset_id=" + input.getText().toString();
			  			action = "start";
			  			new Thread(sendCommandTask).start();
					}
				});
  			if(event.getAction() == MotionEvent.ACTION_UP) {
  				alert.show();
  			}
  				return false;
  		}
      });
      mZoomin.setOnTouchListener(new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				cmd = "zoom_in";
				action = "start";
				new Thread(sendCommandTask).start();
			}
			if(event.getAction() == MotionEvent.ACTION_UP) {
				cmd = "zoom_in";
				action = "stop";
				new Thread(sendCommandTask).start();
			}
			return false;
		}
      	
      });
      
      mZoomout.setOnTouchListener(new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				cmd = "zoom_out";
				action = "start";
				new Thread(sendCommandTask).start();
			}
			if(event.getAction() == MotionEvent.ACTION_UP) {
				cmd = "zoom_out";
				action = "stop";
				new Thread(sendCommandTask).start();
			}
			return false;
		}
	});
         
        // All eight direction buttons follow one pattern: action start on press and action stop on
        // release, for the direction named in cmd.
        mControlRight.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "right";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "right";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlLeft.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "left";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "left";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlUp.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "up";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "up";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlDown.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "down";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "down";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlUL.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "up_left";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "up_left";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlUR.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "up_right";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "up_right";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlDL.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "down_left";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "down_left";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});
        mControlDR.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cmd = "down_right";
					action = "start";
					new Thread(sendCommandTask).start();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					cmd = "down_right";
					action = "stop";
					new Thread(sendCommandTask).start();
				}
				return false;
			}
		});

    }
    /**
     * bringToFront moves each arrow to the end of its parent's child list, which sets drawing
     * order. Right is moved first, so left ends up last. This needs the two-argument constructor
     * to have found both buttons.
     */
    public void bringLeftRightToFront() {

        mControlRight.bringToFront();
        mControlLeft.bringToFront();
  
    }

    /**
     * Keeps the caller's array itself, so later edits to the host or port entries show up in later
     * URLs. The key, though, is computed once here, from md5 of entries 6 and 9 joined as
     * "a:b:ptz.cgi". The array needs at least ten entries, since index 9 is read.
     */
    public void setDeviceInfo(String[] info, int channel){
        mInfo = info;
        keys = md5(mInfo[6] + ":" + mInfo[9] + ":ptz.cgi");
        ch = channel;
    }
    /**
     * One Runnable is shared by every sender thread. It runs off the main thread because Android
     * does not allow network I/O there. Each run sends a single GET with a fresh client and
     * discards the response. Any failure is caught and logged, so that command is dropped with no
     * retry.
     */
    Runnable sendCommandTask = new Runnable(){
    	public void run(){
    	    try {
                //Send the PTZ command to the camera's CGI
                String url = "http://" + mInfo[3] + ":" + mInfo[4] + "/ptz.cgi?key=" + keys + "&ch=" + ch + "&cmd=" + cmd + "&action=" + action + "&speed=2";
                // With ch 1, cmd up and action stop, the query ends in
                // &ch=1&cmd=up&action=stop&speed=2. cmd can also carry an extra &preset_id=
                // parameter.
                HttpGet httpRequest = new HttpGet(url);
    	    	HttpClient httpClient = new DefaultHttpClient();
    	    	httpClient.execute(httpRequest);
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }
    	}
    };

    /**
     * Returns the 32-character lowercase hex form of the MD5 digest of the string's UTF-8 bytes.
     * Both checked exceptions are rethrown unchecked, since every Java platform must provide MD5
     * and UTF-8.
     */
    public static String md5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // toHexString drops leading zeros, so values under 0x10 get a 0 added first. Byte 0x0A
            // gives 0a, and byte -1, masked to 255, gives ff, so each byte is always two digits.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
