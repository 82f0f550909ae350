package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One drawable resource as a GL texture. load decodes the bitmap on the render thread; prepare
 * uploads it once per load and binds it; draw places the stage's unit quad over an x, y, w, h box.
 */
public class Texture {

	private int resId;
	Bitmap bitmap;
	private int width;
	private int height;
	private boolean need_upload = false;
	private int[] textures = new int[1];
	/** The same for every texture, and only read once built. */
	private static final FloatBuffer texBuffer;

	static {
		// Texture (0, 0) is the bitmap's first row, which matches the quad's top-left vertex
		// (-0.5, -0.5) with y pointing down.
		float[] texCoords = {
			0.0f, 0.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f
		};
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		texBuffer = byteBuffer.asFloatBuffer();
		texBuffer.put(texCoords);
		texBuffer.position(0);
	}

	public Texture(int resId) {
		this.resId = resId;
	}

	/**
	 * Decodes the drawable without density scaling, so its pixel size is its size in design
	 * units, and marks it for upload into the current GL context.
	 */
	public void load(Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		if (bitmap != null)
			bitmap.recycle();
		bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		need_upload = true;
	}

	/**
	 * Uploads the bitmap after each load, then binds the texture with the given wrap mode.
	 */
	public void prepare(GL10 gl, int wrap) {
		if (need_upload) {
			need_upload = false;
			gl.glGenTextures(1, textures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
	}

	/**
	 * Draws the stage's unit quad (its vertex pointer is already set) over the box with top-left
	 * (x, y) and size w x h, rotated by angle degrees about the box centre.
	 */
	public void draw(GL10 gl, float x, float y, float w, float h, float angle) {
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glPushMatrix();
		gl.glTranslatef(x + w / 2, y + h / 2, 0f);
		gl.glRotatef(angle, 0f, 0f, 1.0f);
		gl.glScalef(w, h, 0f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Runs on the UI thread, where there is no GL context: only the bitmap is freed.
	 */
	public void destroy() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
