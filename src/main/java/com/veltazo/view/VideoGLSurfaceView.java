/*
 * Displays one native video stream on an OpenGL surface and saves a frame of it as an image on
 * request. setDataSource connects through NativeCalls and, on success, sets isInitialized, which
 * lets the GL-thread Renderer draw the stream in each onDrawFrame. onSurfaceChanged sets up native
 * GL state and frame storage for the surface size. A capture is requested from the UI side through
 * the isCapture flag and carried out on the GL thread on the next frame by reading back the pixels
 * and handing the bitmap to Widget. Scale and offset calls go straight to native code under the
 * current video id.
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

public class VideoGLSurfaceView extends GLSurfaceView {
	private static String TAG = "VS/VideoGLSurfaceView";

	private class Renderer implements GLSurfaceView.Renderer {
		@Override
    	public void onDrawFrame(GL10 gl) {
			// Frames render only after a successful connection; the first rendered frame also
			// marks the view as set up.
			if (isInitialized) {
				NativeCalls.renderSreaming(mID);
				isSetUp = true;
			}

			if (isCapture) {
				// Four bytes per pixel for the RGBA read-back of the full surface size stored in
				// onSurfaceChanged.
				ByteBuffer bb = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
				bb.order(ByteOrder.nativeOrder());
				gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE, bb);
				
				// Cleared before the file is written, so a request made while it is written
				// yields a capture on a later frame.
				isCapture = false;
				Bitmap bmp = screenShot(bb, mWidth, mHeight);
				writeToSD(bmp);
			}
    	}

    	@Override
    	public void onSurfaceChanged(GL10 gl, int width, int height) {
    		// Native GL setup and frame storage are redone on every size change, and the size is
    		// stored for later capture read-back.
    		NativeCalls.initOpenGLes(mID);
    		mWidth = width;
    		mHeight = height;
    		NativeCalls.initFrameStorage(mWidth, mHeight, mID);

    		// Identity is loaded into the matrix that is current at this point, and projection
    		// becomes the current mode afterwards.
    		gl.glLoadIdentity();
    		gl.glMatrixMode(GL10.GL_PROJECTION);
    	}

    	@Override
    	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	}
    	
    	private Bitmap screenShot(ByteBuffer screenshotBuffer, int width,
    			int height) {
    		int screenshotSize = width * height;
    		int pixelsBuffer[] = new int[screenshotSize];
    		// Each int takes four RGBA bytes in native order, so setPixels, which expects ARGB,
    		// gets red and blue in each other's places.
    		screenshotBuffer.asIntBuffer().get(pixelsBuffer);

    		Bitmap bitmap = Bitmap.createBitmap(width, height,
    				Bitmap.Config.RGB_565);
    		// Starting at the last row with a negative stride flips the image vertically, because
    		// GL rows begin at the bottom of the surface.
    		bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width, 0, 0,
    				width, height);
    		
    		short sBuffer[] = new short[screenshotSize];
    		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
    		bitmap.copyPixelsToBuffer(sb);

    		for (int i = 0; i < screenshotSize; ++i) { // OpenGL ES uses a
    			 // different byte order
    			 short v = sBuffer[i];
    			 // Swaps the 5-bit red and blue fields of each RGB_565 pixel to undo the earlier
    			 // swap; for example, 0xF800 becomes 0x001F.
    			 sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
    			}
    		sb.rewind();
    		bitmap.copyPixelsFromBuffer(sb);
    		return bitmap;
    	}

    	private void writeToSD(Bitmap bmp) {
    		// An empty channel means the stream was opened without an id, so a fixed name and the
    		// large-size option are used.
    		if (channel.equals("")) 
    			Widget.createImageFile(context, "messoa", bmp, true);
    		else
    			Widget.createImageFile(context, channel, bmp, isBigSizeImage);
    	}
	}

	private int mID = 0;
	private boolean isInitialized = false;
	private boolean isSetUp = false;
	private Renderer renderer;
	public Object lock = new Object();
	private volatile boolean isCapture = false;
	private Context context;
	private int mWidth = 0;
	private int mHeight = 0;
	private String channel = null;
	private boolean isBigSizeImage = false;

	public VideoGLSurfaceView(Context context) {
		super(context);
		Log.e(TAG, "created");

		renderer = new Renderer();
		setRenderer(renderer);
		this.context = context;
	}

	public VideoGLSurfaceView(Context context, AttributeSet attr) {
		super(context, attr);
		Log.e(TAG, "created");

		renderer = new Renderer();
		setRenderer(renderer);
		this.context = context;
	}

	public void resetRender() {
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void setVideoID(int id) {
		// Maps -1, the id VideoView holds before it gets one, to 0.
		mID = id;
		if (id == -1)
			mID = 0;
	}

	public int getVideoID() {
		return mID;
	}

	public boolean isSetUp() {
		return isSetUp;
	}

	public int setDataSource(final String url, final String user, final String password) {
		int returnValue = NativeCalls.connection(mID, url, user, password);
		// A nonzero result counts as set up even though no stream is rendered, so isSetUp reports
		// that the attempt has finished, not that it succeeded.
		if (returnValue != 0)
			isSetUp = true;
		else
			isInitialized = true;
		return returnValue;
	}

	public void setInit(boolean value) {
		isInitialized = value;
	}

	public void deAlloc() {
		// Native resources are freed only when a connection succeeded.
		if (isInitialized)
			NativeCalls.deAlloc(mID);
		isInitialized = false;
	}

	public void drawBitmap(Bitmap bmp) {
		NativeCalls.drawBitmap(bmp, mID);
	}

	public void drawBitmap(String channel, boolean isBigSizeImage) {
		// Only records the request; the capture happens on the GL thread in the next onDrawFrame.
		// The flag is set last, so the GL thread sees the channel and size set with it.
		this.channel = channel;
		this.isBigSizeImage = isBigSizeImage;
		isCapture = true;
	}

	public void screenShot() {

	}

	public void setScale(float x, float y) {
		NativeCalls.setScale(mID, x, y);
	}

	public void setCoordinate(float x, float y) {
		NativeCalls.setCoordinate(mID, x, y);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Keeps the surface out of the top z-order each time the view is invalidated, so the
		// sibling overlays stay visible.
		setZOrderOnTop(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
