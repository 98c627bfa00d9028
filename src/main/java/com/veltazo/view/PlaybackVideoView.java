/*
 * Hosts one playback stream and the controls drawn over it: the GL view at the bottom, then a
 * selection rectangle, a title bar and an image shown when the connection fails. The four-argument
 * setDataSource builds a channel label from the path and connects on a worker thread, reporting
 * the result to the context, which must implement IResponseHandler. Once setPickedVideoDate is
 * called, a repeating task shows the start time plus the current playback progress in the title.
 * Touches either toggle the title bar or, when zooming is on, pan and pinch the picture through
 * the GL view's native scale and position. deAlloc frees the stream and sets isDead, which stops
 * the title task and error reporting.
 */
package com.veltazo.view;

import selvetix.android.R;
import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.interfaces.IResponseHandler;
import com.veltazo.widget.Widget;

import java.util.Calendar;

public class PlaybackVideoView extends FrameLayout
{
	/**
	 * Time in ms the title bar stays up after a tap before the FADE_OUT message hides it.
	 */
	private final int OVERLAY_TIMEOUT = 10 * 1000;
	private final int FADE_OUT = 1;

	private Context context;
	private String mPath;
	private String user;
	private String password;

	private String channel;

	private int mID;

	private TextView videoTitle;
	private RelativeLayout topLayout;

	private ImageView errorCamView;
	private RectangleView rectangleView;
	private LayoutParams lptop;
	private LayoutParams lpCenter;
	private boolean isShowingOverlay;
	private Calendar pickedTime;
	/**
	 * Seconds that a playback progress of 1.0 maps to when the title time is computed.
	 */
	private static int playbackLength = 3 * 60;
	private Handler videoTitleHandler;
	private static final int UPDATE_DELAY = 500;

	public final String TAG = "VS/PlaybackVideoView";

	// View related
	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.f;
	private PlaybackVideoGLSurfaceView glSurfaceView;

	private static final int INVALID_POINTER_ID = -1;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX;
	private float mPosY;

	/**
	 * Id of the pointer that drives panning; -1 means no pointer is down.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;

	/**
	 * Created on the thread that builds the view, so its messages and posted runnables run there,
	 * which lets the worker thread in setDataSource reach the views through it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case FADE_OUT:
					hideOverlay(false);
					break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	public PlaybackVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		mPath = null;
		user = null;
		password = null;
		channel = null;

		mID = -1;
		videoTitle = null;
		topLayout = null;
		errorCamView = null;

		rectangleView = null;

		lptop = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		lpCenter = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		// The title bar starts shown, so the first tap hides it.
		isShowingOverlay = true;
		pickedTime = null;
		videoTitleHandler = new Handler();

		// Added first, the GL view lies beneath the rectangle, title bar and error image added
		// after it.
		glSurfaceView = getGLSurfaceView();
		addView(glSurfaceView);

		rectangleView = new RectangleView(context, null);
		rectangleView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		rectangleView.setVisibility(View.GONE);
		addView(rectangleView);

		videoTitle = new TextView(context, null);
		videoTitle.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		videoTitle.setGravity(Gravity.LEFT);
		videoTitle.setTextColor(Color.WHITE);
		topLayout = new RelativeLayout(context, null);
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		topLayout.setBackgroundColor(0xAA000000);
		topLayout.setPadding(5, 0, 5, 0);// Making padding left and right
		topLayout.addView(videoTitle);
		addView(topLayout, lptop);

		errorCamView = new ImageView(context, null);
		errorCamView.setImageDrawable(getResources().getDrawable(R.drawable.camera_disabled));

		errorCamView.setVisibility(View.GONE);
		addView(errorCamView, lpCenter);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	private PlaybackVideoGLSurfaceView getGLSurfaceView()
	{
		// In the constructor the field is still null, so the first GL view keeps id 0 and is not
		// initialized.
		PlaybackVideoGLSurfaceView glSurfaceView = new PlaybackVideoGLSurfaceView(this.context, null);
		// Each GL view draws with its own renderer, which reads that view's flags and id; a view
		// built again takes over the stream of the view it replaces.
		if (this.glSurfaceView != null)
		{
			glSurfaceView.setVideoID(this.glSurfaceView.getVideoID());
			glSurfaceView.setInit(this.glSurfaceView.isInitialized());
		}
		glSurfaceView.setRenderer(glSurfaceView.getVideoRenderer());
		glSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		return glSurfaceView;
	}

	public void setPickedVideoDate(Calendar pickedTime)
	{
		this.pickedTime = pickedTime;

		// A repeated call restarts the one chain instead of adding another.
		videoTitleHandler.removeCallbacks(updateVideoTitleTask);
		videoTitleHandler.post(updateVideoTitleTask);
	}

	/**
	 * Repeats every 500 ms from setPickedVideoDate until deAlloc; it needs pickedTime set.
	 */
	final Runnable updateVideoTitleTask = new Runnable()
	{
		public void run()
		{
			// Example: a progress of 0.5 adds 90 of the 180 seconds to the picked time.
			float playingProgress = NativeCalls.getPlaybackPlayProgress();

			// Cloned so that pickedTime stays the base of every tick and the added seconds never
			// build up.
			Calendar updatedTime = (Calendar) pickedTime.clone();
			updatedTime.add(Calendar.SECOND, (int) (playbackLength * playingProgress));

			videoTitle.setText(channel + " " + Widget.getFormatedTimeString(updatedTime));
			if (!isDead)
				videoTitleHandler.postDelayed(updateVideoTitleTask, UPDATE_DELAY);
		}
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Builds a fresh GL view after 500 ms, with its own renderer, then raises the overlays again
	 * because the new view is added on top of them.
	 */
	public void reRenderOpenGL()
	{
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				// The old view stays in the field until getGLSurfaceView has copied its id and
				// initialized flag into the new one.
				PlaybackVideoView.this.removeView(glSurfaceView);
				glSurfaceView = getGLSurfaceView();
				addView(glSurfaceView);

				topLayout.bringToFront();
				rectangleView.bringToFront();
				errorCamView.bringToFront();
			}
		}, 500);
	}

	private void showCameraDisableImage()
	{
		// Shown 100 ms later through the handler, which moves the view change off the worker
		// thread that calls this.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				errorCamView.setVisibility(View.VISIBLE);
				errorCamView.bringToFront();
			}
		}, 100);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);

		// Without zoom, a lifted finger toggles the title bar; showing it also starts the fade
		// timer.
		if (!Widget.isZoomable())
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
				{
					if (!isShowingOverlay)
					{
						showOverlay(OVERLAY_TIMEOUT);
					}
					else
					{
						hideOverlay(true);
					}

					break;
				}
			}
		}
		else
		{
			// Let the ScaleGestureDetector inspect all events.
			mScaleDetector.onTouchEvent(event);

			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				{
					final float x = event.getX();
					final float y = event.getY();

					mLastTouchX = x;
					mLastTouchY = y;
					mActivePointerId = event.getPointerId(0);
					break;
				}

				case MotionEvent.ACTION_MOVE:
				{
					// Find the index of the active pointer and fetch its
					// position
					final int pointerIndex = event.findPointerIndex(mActivePointerId);
					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);
					Log.i(TAG, "width: " + glSurfaceView.getWidth() + "  height: " + glSurfaceView.getHeight());
					// Only move if the ScaleGestureDetector isn't processing a
					// gesture.
					if (!mScaleDetector.isInProgress())
					{
						final float dx = x - mLastTouchX;
						final float dy = y - mLastTouchY;

						final int midX = (int) (glSurfaceView.getWidth() * 0.5);
						final int midY = (int) (glSurfaceView.getHeight() * 0.5);

						// A move that would push the view past the middle is ignored entirely
						if (mPosX + dx + getWidth() * mScaleFactor < midX || mPosX + dx > midX || mPosY - dy
								+ getHeight() * mScaleFactor < midY || mPosY - dy > midY)
						{
							// Example with width 1000, scale 2 and so midX 500: at mPosX -1200 a
							// dx of -400 gives -1600 + 2000 = 400, below 500, so the move is
							// dropped, and the break also skips the last-touch update, so the next
							// dx is measured from the older point.
							break;
						}

						mPosX += dx;
						// mPosY takes the negated vertical change, so a downward drag lowers it.
						mPosY -= dy;
						invalidate();
					}

					mLastTouchX = x;
					mLastTouchY = y;
					break;
				}

				case MotionEvent.ACTION_UP:
				{
					Log.i(TAG, "ACTION_UP");
					mActivePointerId = INVALID_POINTER_ID;
					break;
				}

				case MotionEvent.ACTION_CANCEL:
				{
					Log.i(TAG, "ACTION_CANCEL");
					mActivePointerId = INVALID_POINTER_ID;
					break;
				}

				case MotionEvent.ACTION_POINTER_UP:
				{
					Log.i(TAG, "ACTION_POINTER_UP");
					// The action bits hold the index of the pointer that was lifted.
					final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointerId = event.getPointerId(pointerIndex);
					if (pointerId == mActivePointerId)
					{
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						mLastTouchX = event.getX(newPointerIndex);
						mLastTouchY = event.getY(newPointerIndex);
						mActivePointerId = event.getPointerId(newPointerIndex);
					}
					break;
				}
			}

			// After each event in zoom mode, a scale of 1 clears the pan; otherwise the position
			// and scale go to the native side for this view.
			if (mScaleFactor == 1)
			{
				resetOpenGL();
			}
			else
			{
				glSurfaceView.setCoordinate(mPosX, mPosY);
				glSurfaceView.setScale(mScaleFactor, mScaleFactor);
			}
		}

		return false;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			mScaleFactor *= detector.getScaleFactor();
			// Scale stays between 1 and 3; for example 2.5 times a gesture factor of 1.5 gives
			// 3.75, clamped to 3.
			mScaleFactor = Math.max(1, Math.min(mScaleFactor, 3f));

			final int midX = (int) (glSurfaceView.getWidth() * 0.5);
			final int midY = (int) (glSurfaceView.getHeight() * 0.5);

			// Resets when the picture leaves a window from 0.2 to 1.2 of the middle; with width
			// 1000, midX is 500 and any mPosX above 600 resets.
			if (!(mPosX + getWidth() * mScaleFactor >= midX * 0.2 && mPosX <= midX * 1.2
					&& mPosY + getHeight() * mScaleFactor >= midY * 0.2 && mPosY <= midY * 1.2))
			{
				resetOpenGL();
			}

			invalidate();

			return true;
		}
	}

	public void setRectangle(boolean isSelected)
	{
		if (isSelected)
		{
			rectangleView.setVisibility(View.VISIBLE);
		}
		else
		{
			rectangleView.setVisibility(View.GONE);
		}
	}

	/**
	 * The title bar fades out again after timeOut ms.
	 */
	private void showOverlay(int timeOut)
	{
		if (!isShowingOverlay)
		{
			isShowingOverlay = true;
			topLayout.setVisibility(View.VISIBLE);
		}
		// The pending FADE_OUT is removed first, so only one timer runs and each tap restarts the
		// full timeout.
		handler.removeMessages(FADE_OUT);
		handler.sendEmptyMessageDelayed(FADE_OUT, timeOut);

	}
	

	private void hideOverlay(boolean touch)
	{
		isShowingOverlay = false;
		// Only the timed hide fades out; a tap hides at once.
		if (!touch)
		{
			topLayout.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		}
		topLayout.setVisibility(View.INVISIBLE);
	}

	public void setDataSource(String path, String userName, String password, int id)
	{
		Log.i(TAG, " " + path);
		mPath = path;
		user = userName;
		this.password = password;
		mID = id;
		channel = path;

		channel = channel.substring(7);
		channel = channel.substring(channel.indexOf('/') + 1);
		channel = channel.substring(0, 4);
		String channelNum = channel.substring(2, 4);
		int i = Integer.parseInt(channelNum);
		videoTitle.setText("CH" + (i + 1));
		channel = "CH" + (i + 1);

		glSurfaceView.setVideoID(id);

		Thread thread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// The context must implement IResponseHandler, or this cast throws on the worker
				// thread.
				IResponseHandler activity = (IResponseHandler) context;

				int returnValue = glSurfaceView.setDataSource(mPath, user, PlaybackVideoView.this.password);

				// After deAlloc no error or image is shown, but the response code is still
				// reported.
				if (returnValue != 0 && !isDead)
				{
					activity.authError(returnValue, mID);
					showCameraDisableImage();
				}

				activity.setResponseCode(returnValue, mID);
			}
		});

		thread.start();
	}
	
	

	public void setDataSource(String path, String userName, String password)
	{
		mID = 0;

		mPath = path;
		user = userName;
		this.password = password;

		videoTitle.setText("");
		// An empty channel makes the GL view save images under its fixed name.
		channel = "";

		glSurfaceView.setVideoID(0);

		Thread thread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// The connection result is not reported to the context on this path.
				glSurfaceView.setDataSource(mPath, user, PlaybackVideoView.this.password);
			}
		});

		thread.start();
	}

	public String getChannel()
	{
		return channel;
	}

	/**
	 * Set by deAlloc on the calling thread and read by the worker thread and the title task;
	 * volatile makes the write visible to them.
	 */
	private volatile boolean isDead;

	/**
	 * The native stream is freed first, then the GL thread is paused, and isDead then ends the
	 * title task at its next tick.
	 */
	public void deAlloc()
	{
		glSurfaceView.deAlloc();
		glSurfaceView.onPause();
		isDead = true;
	}

	public void drawBitmap(Bitmap bitmap)
	{
		glSurfaceView.drawBitmap(bitmap);
	}

	public void drawBitmap(boolean isBigSizeImage)
	{
		// The channel is the label from the four-argument setDataSource, empty after the
		// three-argument one, or null if neither has run.
		glSurfaceView.drawBitmap(this.channel, isBigSizeImage);
	}

	public void screenShot()
	{
		glSurfaceView.screenShot();
	}
	
	public boolean isSetUp()
	{
		return glSurfaceView.isSetUp();
	}

	public void resetOpenGL()
	{
		// Clears zoom and pan both here and on the native side, so the next pinch starts from
		// scale 1 at the origin.
		mScaleFactor = 1;
		glSurfaceView.setCoordinate(0, 0);
		glSurfaceView.setScale(mScaleFactor, mScaleFactor);
		mPosX = 0;
		mPosY = 0;
	}
}
