/*
 * Shows one playback stream in a GLSurfaceView whose native drawing, scaling and panning are keyed
 * by the view's id. setDataSource opens the stream through a native call, and its result decides
 * whether the inner Renderer starts drawing. The Renderer runs on the GL thread: onSurfaceChanged
 * prepares native GL state and frame storage for the surface size, and onDrawFrame draws and
 * serves capture requests. Those requests come from the UI thread through the volatile isCapture
 * flag, set last by drawBitmap(String, boolean) and screenShot. On the next frame the Renderer
 * reads the pixels back and either keeps them as a bitmap or writes an image file.
 */
package com.veltazo.view;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veltazo.widget.Widget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlaybackVideoGLSurfaceView extends GLSurfaceView
{
	private static String TAG = "VS/PlaybackVideoGLSurfaceView";

	private int mID;

	private boolean isInitialized;
	private boolean isSetUp;

	public Object lock;

	/**
	 * Written on the UI thread by drawBitmap and screenShot and read on the GL thread in
	 * onDrawFrame; volatile makes the write visible there.
	 */
	private volatile boolean isCapture;
	private boolean isScreenShot;

	private int mWidth;
	private int mHeight;

	private String channel;
	private boolean isBigSizeImage;
	private Context context;

	/**
	 * Holds the frame from the last screenShot request; in zoomable mode a save request writes
	 * this bitmap instead of the current frame.
	 */
	private Bitmap screenShotBitmap;

	private Renderer videoRenderer;

	public PlaybackVideoGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mID = 0;
		isInitialized = false;
		isSetUp = false;

		lock = new Object();

		isCapture = false;
		isScreenShot = false;

		mWidth = 0;
		mHeight = 0;

		channel = null;
		isBigSizeImage = false;
		videoRenderer = null;

		Log.e(TAG, "created");
		this.context = context;

		videoRenderer = new Renderer();

	}

	public Renderer getVideoRenderer()
	{
		return videoRenderer;
	}

	public void setVideoID(int id)
	{
		mID = id;

		// The outer view starts with id -1, so that value is mapped to 0 before it reaches the
		// native calls.
		if (mID == -1)
		{
			mID = 0;
		}
	}

	public int getVideoID()
	{
		return mID;
	}

	public boolean isSetUp()
	{
		return isSetUp;
	}

	public boolean isInitialized()
	{
		return isInitialized;
	}

	/**
	 * Blocks for as long as the native connection call does, so the outer view runs it on a worker
	 * thread. A zero result sets isInitialized, which lets onDrawFrame start drawing; a nonzero
	 * result sets only isSetUp.
	 */
	public int setDataSource(final String path, final String userName, final String password)
	{
		int returnValue = NativeCalls.connectionPlayback(mID, path, userName, password);

		if (returnValue != 0)
		{
			isSetUp = true;
		}
		else
		{
			isInitialized = true;
		}

		return returnValue;
	}

	public void setInit(boolean b)
	{
		isInitialized = b;
	}

	public void deAlloc()
	{
		// The flag is cleared before the native free, so a repeated call frees the playback for
		// this id only once.
		if (isInitialized)
		{
			isInitialized = false;
			NativeCalls.dePlaybackAlloc(mID);
		}
	}

	public void drawBitmap(Bitmap bitmap)
	{
		Log.d(TAG, "drawBitmap");
		NativeCalls.drawBitmap(bitmap, mID);
	}

	public void drawBitmap(String channel, boolean isBigSizeImage)
	{
		// The flag is set last, so the GL thread sees the channel and size set with it.
		this.channel = channel;
		this.isBigSizeImage = isBigSizeImage;
		isCapture = true;
	}

	public void screenShot()
	{
		isScreenShot = true;
		isCapture = true;
	}

	public void setScale(float scaleX, float scaleY)
	{
		NativeCalls.setPlaybackScale(mID, scaleX, scaleY);
	}

	public void setCoordinate(float x, float y)
	{
		NativeCalls.setPlaybackCoordinate(mID, x, y);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
	}

	@Override
	public void invalidate()
	{
		super.invalidate();

		// Each invalidate also places the surface behind the window again, so the overlays the
		// outer view adds above it stay visible.
		this.setZOrderOnTop(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private class Renderer implements GLSurfaceView.Renderer
	{

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// Native drawing starts only after a zero connection result; isSetUp is then set again
			// on each frame.
			if (isInitialized)
			{
				NativeCalls.playbackDisplay(mID);
				isSetUp = true;
			}

			if (isCapture)
			{
				// Four bytes per RGBA pixel; the size comes from onSurfaceChanged, so a request
				// before the first size change reads an empty buffer.
				ByteBuffer bb = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
				bb.order(ByteOrder.nativeOrder());
				gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

				// Both flags clear before the file is written, so each request captures one frame
				// and a request made while it is written yields a capture on a later frame.
				boolean screenShotOnly = isScreenShot;
				isScreenShot = false;
				isCapture = false;
				if (screenShotOnly)
				{
					screenShotBitmap = screenShot(bb, mWidth, mHeight);
				}
				else
				{
					// In zoomable mode the saved image is the bitmap kept by the last screenShot
					// request, not this frame; it stays null until one has run.
					if (Widget.isZoomable())
					{
						writeToSD(screenShotBitmap);
					}
					else
					{
						writeToSD(screenShot(bb, mWidth, mHeight));
					}
				}
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{

		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// Runs on the GL thread at each size change: native GL state first, then frame storage
			// sized to the new surface, and the size is kept for glReadPixels.
			NativeCalls.initPlaybackOpenGLes(mID);
			mWidth = width;
			mHeight = height;
			NativeCalls.initPlaybackFrameStorage(mWidth, mHeight, mID);
		}

		private Bitmap screenShot(ByteBuffer bb, int w, int h)
		{
			int screenshotSize = w * h;
			int pixelsBuffer[] = new int[screenshotSize];
			bb.asIntBuffer().get(pixelsBuffer);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			// glReadPixels stores the bottom row first, so the offset starts at the last row and
			// the negative stride walks upward; with w 4 and h 3 the first bitmap row is taken
			// from ints 8 to 11.
			bitmap.setPixels(pixelsBuffer, screenshotSize - w, -w, 0, 0, w, h);

			short sBuffer[] = new short[screenshotSize];
			ShortBuffer sb = ShortBuffer.wrap(sBuffer);
			bitmap.copyPixelsToBuffer(sb);

			// Swap the red and blue channels of each RGB565 pixel
			for (int i = 0; i < screenshotSize; i++)
			{
				short v = sBuffer[i];
				// With native order on a little-endian device the RGBA bytes read as 0xAABBGGRR,
				// so Bitmap takes blue for red; the masks swap them back, and masking after the
				// short is widened drops its sign bits: 0xF800 becomes 0x001F.
				sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x07e0) | ((v & 0xf800) >> 11));
			}

			sb.rewind();
			bitmap.copyPixelsFromBuffer(sb);

			return bitmap;
		}

		private void writeToSD(Bitmap bitmap)
		{
			// An empty channel, set by the outer view's three-argument setDataSource, saves under
			// a fixed name with the big-size flag on.
			if (channel.equals(""))
			{
				Widget.createImageFile(context, "messoa", bitmap, true);
			}
			else
			{
				Widget.createImageFile(context, channel, bitmap, isBigSizeImage);
			}
		}
	}

}
