package stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's GL thread, as a Robolectric shadow of GLSurfaceView (registered in
 * robolectric.properties): once a renderer is set, its own thread calls onSurfaceCreated,
 * onSurfaceChanged with the view's size (640x400 before layout), then onDrawFrame about 30 times a
 * second until onPause. Its GL10 draws nothing; glReadPixels reads one plain colour.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowSurfaceView {
	/** The colour glReadPixels reads, as RGBA bytes. */
	static final byte[] FRAME_RGBA = { 0x20, 0x40, (byte) 0x80, (byte) 0xff };

	@RealObject
	private GLSurfaceView view;
	private volatile boolean running;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		running = true;
		Thread thread = new Thread(() -> {
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> {
						if (method.getName().equals("glReadPixels")) {
							ByteBuffer pixels = (ByteBuffer) args[6];
							while (pixels.remaining() >= FRAME_RGBA.length)
								pixels.put(FRAME_RGBA);
							pixels.rewind();
						}
						return null;
					});
			// GLSurfaceView passes the chosen EGLConfig here; this stub passes null.
			renderer.onSurfaceCreated(gl, null);
			boolean laidOut = view.getWidth() > 0 && view.getHeight() > 0;
			renderer.onSurfaceChanged(gl, laidOut ? view.getWidth() : 640, laidOut ? view.getHeight() : 400);
			while (running) {
				renderer.onDrawFrame(gl);
				try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "GLThread");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void onPause() {
		running = false;
	}
}
