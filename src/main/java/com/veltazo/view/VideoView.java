/*
 * Wraps a VideoGLSurfaceView in a FrameLayout, with a rectangle overlay, a title bar showing the
 * channel and clock, and a centred image shown on connection failure. setDataSource derives the
 * channel label, connects on a background thread and starts a thread that refreshes the title once
 * a second until deAlloc sets isDead. When zoom is off, a tap toggles the title bar, and FADE_OUT
 * messages hide it again after a timeout. When zoom is on, drag and pinch update mPosX, mPosY and
 * mScaleFactor, which are pushed to the GL view after each touch event. The host context must be
 * an NVRActivity, and only one setDataSource call may be made per view because the clock thread
 * can be started only once.
 */
package com.veltazo.view;

import selvetix.android.R;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.gui.NVRActivity;
import com.veltazo.widget.Widget;

public class VideoView extends FrameLayout {
	public final String TAG = "VS/VideoView";

	private final int OVERLAY_TIMEOUT = 10000;
	private final static int INVALID_POINTER_ID = -1;
	private final int FADE_OUT = 1;

	private Context context = null;
	private String mPath = null, user = null, password = null, channel = null;
	private int mID = -1;

	private TextView videoTittle = null;
	private RelativeLayout topLayout = null;
	private ImageView errorCamView = null;
	private RectangleView rectangleView = null;
	private FrameLayout.LayoutParams lptop = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP), lpCenter = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.0f;

	private Thread updateTimeThread = null;

	private VideoGLSurfaceView glSurfaceView;
	private boolean isShowingOverlay = true, isDead = false;
	/**
	 * Built in the constructor on the UI thread, so posted runnables and FADE_OUT messages run
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				// Timeout path, so hideOverlay plays the fade animation.
				hideOverlay(false);
				break;
			default:
				break;
			}
		}
	};

	private float mPosX, mPosY;

	private float mLastTouchX;
	private float mLastTouchY;
	private int mActivePointerId = INVALID_POINTER_ID;

	public VideoView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		glSurfaceView = new VideoGLSurfaceView(context, null);
		glSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		addView(glSurfaceView);

		rectangleView = new RectangleView(context, null);
		rectangleView
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		rectangleView.setVisibility(View.GONE);
		addView(rectangleView);

		videoTittle = new TextView(context, null);
		videoTittle
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		videoTittle.setGravity(Gravity.LEFT);
		videoTittle.setTextColor(Color.WHITE);

		topLayout = new RelativeLayout(context, null);
		topLayout
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		topLayout.setBackgroundColor(0xaa000000);
		topLayout.setPadding(5, 0, 5, 0);
		topLayout.addView(videoTittle);
		addView(topLayout, lptop);

		errorCamView = new ImageView(context, null);
		errorCamView.setImageDrawable(getResources().getDrawable(
				R.drawable.camera_disabled));
		errorCamView.setVisibility(View.GONE);
		addView(errorCamView, lpCenter);

		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());

		isDead = false;
		// Each second, work is posted to the handler because views may only be changed on the UI
		// thread; the loop ends within a second after isDead is set.
		updateTimeThread = new Thread(new Runnable() {
			public void run() {
				while (!isDead) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Concatenation keeps this from failing while channel is still null,
							// which shows "null" in the title.
							videoTittle.setText(channel + " " + Widget.getTime());
							Widget.GarbageCollector.run();
						}
					});

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Removing and re-adding the surface puts it above the other children, so the overlays are
	 * then brought back to the front in their stacking order.
	 */
	public void reRenderOpenGL() {
		removeView(glSurfaceView);
		addView(glSurfaceView);
		glSurfaceView.invalidate();
		topLayout.bringToFront();
		rectangleView.bringToFront();
		errorCamView.bringToFront();
	}

	private void showCameraDisableImage() {
		// Called from the connection thread, so the change is posted to the UI-thread handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				errorCamView.setVisibility(View.VISIBLE);
				errorCamView.bringToFront();
			}
		}, 100);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Without zoom, only a lifted finger matters, and it toggles the title bar.
		if (!Widget.isZoomable()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (!isShowingOverlay)
					showOverlay(OVERLAY_TIMEOUT);
				else
					hideOverlay(true);
			default:
				break;
			}
		} else {
			mScaleDetector.onTouchEvent(event);

			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// Records where the drag starts and which pointer leads it.
				final float x = event.getX(), y = event.getY();
				mLastTouchX = x;
				mLastTouchY = y;
				mActivePointerId = event.getPointerId(0);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				final int pointerIndex = event.findPointerIndex(mActivePointerId);
				final float x = event.getX(pointerIndex);
				final float y = event.getY(pointerIndex);
				Log.i(TAG, "width: " + glSurfaceView.getWidth() + "  height: " + glSurfaceView.getHeight());
				if (!mScaleDetector.isInProgress()) {
					final float dx = x - mLastTouchX, dy = y - mLastTouchY;
					final int middleX = (int) (glSurfaceView.getWidth() * 0.5), middleY = (int) (glSurfaceView
							.getHeight() * 0.5);
					// A move is accepted only while the scaled image still covers the surface
					// centre; with width 800, scale 2, middleX 400 and mPosX 0, dx 300 passes, but
					// dx 500 puts the left edge past 400 and is rejected.
					if (mPosX + dx + (getWidth() * mScaleFactor) >= middleX
							&& mPosX + dx <= middleX
							&& mPosY - dy + (getHeight() * mScaleFactor) >= middleY
							&& mPosY - dy <= middleY) {
						mPosX += dx;
						// The vertical offset is subtracted, so dragging upward increases mPosY.
						mPosY -= dy;
						invalidate();
					} else {
						// out of bounds: keep the last touch position unchanged
						break;
					}
				}
				mLastTouchX = x;
				mLastTouchY = y;
				break;
			}

			case MotionEvent.ACTION_UP: {
				Log.i(TAG, "ACTION_UP");
				mActivePointerId = INVALID_POINTER_ID;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				Log.i(TAG, "ACTION_CANCEL");
				mActivePointerId = INVALID_POINTER_ID;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				Log.i(TAG, "ACTION_POINTER_UP");
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == mActivePointerId) {
					// If the leading finger lifts, the other one takes over, and its position
					// becomes the new reference so that the image does not jump.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					mLastTouchX = event.getX(newPointerIndex);
					mLastTouchY = event.getY(newPointerIndex);
					mActivePointerId = event.getPointerId(newPointerIndex);
				}
				break;
			}
			}

			// At scale 1 the offsets are zeroed, so panning has no effect until the user zooms in.
			if (mScaleFactor == 1.0f)
				resetOpenGL();
			else {
				glSurfaceView.setCoordinate(mPosX, mPosY);
				glSurfaceView.setScale(mScaleFactor, mScaleFactor);
			}
		}
		return false;
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The scale is clamped between 1 and 3, so 2.5 times a gesture factor of 1.5 gives
			// 3.0.
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));
			int middleX = (int) (glSurfaceView.getWidth() * 0.5), middleY = (int) (glSurfaceView
					.getHeight() * 0.5);
			// Position and scale are reset when the scaled image drifts well away from the centre,
			// meaning its far edge falls below 0.2 of the midpoint or its near edge goes beyond
			// 1.2 of it.
			if (mPosX + (getWidth() * mScaleFactor) < (middleX * 0.2)
					|| mPosX > (middleX * 1.2)
					|| mPosY + (getHeight() * mScaleFactor) < (middleY * 0.2)
					|| mPosY > (middleY * 1.2))
				resetOpenGL();
			invalidate();
			return true;
		}
	}

	public void setRectangle(boolean flag) {
		if (flag)
			rectangleView.setVisibility(View.VISIBLE);
		else
			rectangleView.setVisibility(View.GONE);
	}

	private void showOverlay(int timeout) {
		if (!isShowingOverlay) {
			isShowingOverlay = true;
			topLayout.setVisibility(View.VISIBLE);
		}
		// The title bar fades out again after the timeout.
		handler.removeMessages(FADE_OUT);
		handler.sendEmptyMessageDelayed(FADE_OUT, timeout);
	}

	private void hideOverlay(boolean fromUser) {
		isShowingOverlay = false;
		if (!fromUser) {
			Animation aniFadeOut = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_out);
			topLayout.startAnimation(aniFadeOut);
		}
		// A user tap hides the bar at once, with no animation.
		topLayout.setVisibility(View.INVISIBLE);
	}

	public void setDataSource(String path, String user, String password, int id) {
		Log.i(TAG, " " + path);
		mPath = path;
		this.user = user;
		this.password = password;
		mID = id;
		channel = path;

		// derive the channel label from the stream path
		channel = channel.substring(7);
		channel = channel.substring(channel.indexOf('/') + 1);
		channel = channel.substring(0, 4);
		String channelNum = channel.substring(2, 4);

		int i = Integer.parseInt(channelNum);

		videoTittle.setText("CH" + (i + 1));
		channel = "CH" + (i + 1);
		glSurfaceView.setVideoID(id);

		// The native connect call blocks, so it runs off the UI thread, and its result is reported
		// to the activity for this id.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NVRActivity nvrActivity = (NVRActivity) context;
				int returnValue = glSurfaceView.setDataSource(mPath, VideoView.this.user, VideoView.this.password);
				// A failure is reported as an authentication error only while the view is still
				// live.
				if (returnValue != 0 && !isDead) {
					nvrActivity.authError(returnValue, mID);
					showCameraDisableImage();
				}
				nvrActivity.setResponseCode(returnValue, mID);
			}
		}).start();
		updateTimeThread.start();
	}

	public void setDataSource(String path, String user, String password) {
		mID = 0;
		mPath = path;
		this.user = user;
		this.password = password;
		videoTittle.setText("");
		// An empty channel makes captures use the fixed name in VideoGLSurfaceView.writeToSD.
		channel = "";
		glSurfaceView.setVideoID(0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				glSurfaceView.setDataSource(mPath, VideoView.this.user, VideoView.this.password);
			}
		}).start();
		updateTimeThread.start();
	}

	public String getChannel() {
		return channel;
	}

	public void deAlloc() {
		glSurfaceView.deAlloc();
		glSurfaceView.onPause();
		// Setting isDead stops the clock thread and suppresses later error reports from a
		// connection still in progress.
		isDead = true;
	}

	public void drawBitmap(Bitmap bmp) {
		glSurfaceView.drawBitmap(bmp);
	}

	public void drawBitmap(boolean isBigSizeImage) {
		glSurfaceView.drawBitmap(channel, isBigSizeImage);
	}

	public void screenShot() {
		glSurfaceView.screenShot();
	}

	public boolean isSetUp() {
		return glSurfaceView.isSetUp();
	}

	public void resetOpenGL() {
		mScaleFactor = 1.0f;
		// Native and local state are reset together so that the next drag starts from the origin.
		glSurfaceView.setCoordinate(0.0f, 0.0f);
		glSurfaceView.setScale(mScaleFactor, mScaleFactor);
		mPosY = 0.0f;
		mPosX = 0.0f;
	}
}
