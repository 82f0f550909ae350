// Stand-in for the GL thread and the GPU that a device gives every GLSurfaceView: Robolectric runs
// no renderer, so this shadow calls it on the main looper. A GL10 that does nothing but hand out
// texture names takes the stages' drawing calls.
package com.bravodor.mytalkingbaby;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

	static int textureNames = 0;
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (proxy, method, args) -> {
				if (method.getName().equals("glGenTextures")) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (int) args[0]; i++)
						names[(int) args[2] + i] = ++textureNames;
				}
				return method.getReturnType() == int.class ? 0 : null;
			});

	@RealObject GLSurfaceView view;
	GLSurfaceView.Renderer renderer;
	int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	boolean running = true;
	boolean surface = false;
	boolean dirty = true;
	int width, height;
	int frames = 0;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable frame = this::frame;

	/** How many frames the view's renderer has drawn. */
	static int framesOf(GLSurfaceView view) {
		return ((ShadowGLSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).frames;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		schedule(0);
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	@Implementation
	protected void requestRender() {
		dirty = true;
		if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY)
			schedule(0);
	}

	@Implementation
	protected void onPause() {
		running = false;
		surface = false;
		handler.removeCallbacks(frame);
	}

	@Implementation
	protected void onResume() {
		if (!running) {
			running = true;
			dirty = true;
			schedule(0);
		}
	}

	void schedule(int delay) {
		handler.removeCallbacks(frame);
		handler.postDelayed(frame, delay);
	}

	/** Waits for the view to be laid out, then creates the surface and draws as the mode asks. */
	void frame() {
		if (!running)
			return;
		if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
			// A window that goes away takes the surface with it.
			if (!surface)
				schedule(16);
			surface = false;
			return;
		}
		if (!surface) {
			surface = true;
			width = height = 0;
			renderer.onSurfaceCreated(GL, null);
		}
		if (view.getWidth() != width || view.getHeight() != height) {
			width = view.getWidth();
			height = view.getHeight();
			renderer.onSurfaceChanged(GL, width, height);
			dirty = true;
		}
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty) {
			dirty = false;
			frames++;
			renderer.onDrawFrame(GL);
		}
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
			schedule(16);
	}
}
