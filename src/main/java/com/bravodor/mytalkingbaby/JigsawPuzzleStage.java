/*
 * Runs a 4x4 jigsaw puzzle screen on a GLSurfaceView, using a 450 by 800 design space that is
 * scaled to the real surface. The constructor builds a shared unit quad and restores saved
 * progress. Touch callbacks on the UI thread move pieces and drive the game_status state machine.
 * The inner renderer, on the GL thread, advances timers and animations and draws each frame from
 * the same piece arrays. A round goes READY, then STARTING (pieces fly to random grid cells), then
 * PLAY (drag and snap), then MOVE_COMPLETE (pieces fly back to the solved layout), then COMPLETE,
 * while MOVE_LEFT and MOVE_RIGHT slide between images. Level, best time and unlock progress are
 * stored as ints in SharedPreferences under package_name.
 */
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JigsawPuzzleStage extends GLSurfaceView {

	String package_name = "com.bravodor.mytalkingbaby";
	Random rand = new Random();
	/**
	 * Time of the previous frame; onDrawFrame subtracts it from the current time to get deltaTime.
	 */
	long lastTime = System.currentTimeMillis();

	/**
	 * Collects milliseconds of frame time and is set back to 0 on reaching 1000, so each reset is
	 * one one-second tick; milliseconds beyond 1000 are dropped.
	 */
	int timer_1s = 0; //ticktack, 1 giay tng so 1
	/**
	 * Counts one-second ticks modulo 60; each time it wraps to 0, CongDiemLenCap runs once.
	 */
	int timer_60s = 0; //ticktack, 1 giay tng so 1

	/**
	 * Pool allows at most 4 streams playing at the same time.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	/**
	 * soundPoolID and soundKey are parallel arrays: entry i pairs a key with its loaded sample id,
	 * and number_sound entries are filled.
	 */
	int[] soundPoolID = new int[MAX_NUMBER_SOUND];
	String[] soundKey = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	/**
	 * -9999 means no stream is playing; StopLastSound tests for it.
	 */
	int last_sound_id = -9999;
	/**
	 * Loop count for the sample being loaded, kept in a field because the load listener cannot
	 * take it as a parameter.
	 */
	int loop_sound;

	/**
	 * Unit quad centred on the origin, four vertices in triangle-strip order; DrawString
	 * translates and scales it to a box, and onDrawFrame binds it every frame.
	 */
	private FloatBuffer vertexBuffer; //the buffer holding the vertices

	/**
	 * Pixels per design unit, set in onSurfaceChanged; touch positions are divided by these and
	 * drawing multiplies by them.
	 */
	float screenScaleWidth;
	float screenScaleHeight;
	int screenWidth;
	int screenHeight;

	/**
	 * Scratch reference used when moving or swapping pieces.
	 */
	SPiece tg; //data temp

	/**
	 * Values of game_status; the renderer and the touch handlers switch on them.
	 */
	static final int STATUS_READY = 0;
	static final int STATUS_MOVE_LEFT = 1;
	static final int STATUS_MOVE_RIGHT = 2;
	static final int STATUS_STARTING = 3;
	static final int STATUS_PLAY = 4;
	static final int STATUS_MOVE_COMPLETE = 5;
	static final int STATUS_COMPLETE = 6;


	/**
	 * Whole seconds spent in STATUS_PLAY for the current round; a lower value is better.
	 */
	int jigsaw_puzzle_score;
	/**
	 * Best (lowest) round time; 999 means no time recorded yet, and the HUD hides it in that case.
	 */
	int jigsaw_puzzle_score_highest;
	/**
	 * Highest image index that can be played, kept within 0..NUMBER_IMAGE-1.
	 */
	int jigsaw_puzzle_unlock;

	/**
	 * Player level, 1..99; level_percent is progress within it, 0..level*level-1.
	 */
	int level;
	int level_percent;

	/**
	 * Index 0..9 of the image on screen; its pieces use the drawables jp_<index+1>_<piece+1>.
	 * select_image_next is the target of a slide.
	 */
	int select_image;
	int select_image_next;

	int game_status;

	/**
	 * Tracks a single pointer; id -9999 means no pointer is held.
	 */
	STouch touch = new STouch();
	/**
	 * Array order is draw order, so the last element is drawn on top and is the one being dragged;
	 * each element's id is its slot in the solved image, row by row.
	 */
	SPiece[] piece = new SPiece[4 * 4]; //mang chua cac manh ghep
	/**
	 * Filled with references into piece, ordered by id, only for the completion check; it holds no
	 * objects of its own.
	 */
	SPiece[] piece_temp = new SPiece[4 * 4]; //mang chua cac manh ghep
	/**
	 * piece1 holds start positions and piece2 target positions for the fly animations in STARTING
	 * and MOVE_COMPLETE, indexed like piece.
	 */
	SPiece[] piece1 = new SPiece[4 * 4]; //mang chua cac manh ghep
	SPiece[] piece2 = new SPiece[4 * 4]; //mang chua cac manh ghep

	/**
	 * True while piece[15] follows the finger.
	 */
	boolean select_piece = false;

	/**
	 * Picks which of four ranges of fall images the celebration uses.
	 */
	int fall_set;
	/**
	 * Falling sprite slots; id -1 marks a free slot.
	 */
	SFall[] fall = new SFall[20];
	/**
	 * Slide offset in design units, running from 0 to 500 during MOVE_LEFT and MOVE_RIGHT.
	 */
	float move_x;

	/**
	 * Index i here is the index into image and image_need_load. Sprite id n is drawn from "fall" +
	 * (n+1), so ids 0..26 cover fall1..fall27, and the draw helpers find an image by searching
	 * this list for its name.
	 */
	String[] image_name = {
			"fall1","fall2","fall3","fall4","fall5",
			"fall6","fall7","fall8","fall9","fall10",
			"fall11","fall12","fall13","fall14","fall15",
			"fall16","fall17","fall18","fall19","fall20",
			"fall21","fall22","fall23","fall24","fall25",
			"fall26","fall27",
			"jp_1_1", "jp_1_2", "jp_1_3", "jp_1_4", "jp_1_5",
			"jp_1_6", "jp_1_7", "jp_1_8", "jp_1_9", "jp_1_10",
			"jp_1_11", "jp_1_12", "jp_1_13", "jp_1_14", "jp_1_15",
			"jp_1_16",
			"jp_2_1", "jp_2_2", "jp_2_3", "jp_2_4", "jp_2_5",
			"jp_2_6", "jp_2_7", "jp_2_8", "jp_2_9", "jp_2_10",
			"jp_2_11", "jp_2_12", "jp_2_13", "jp_2_14", "jp_2_15",
			"jp_2_16",
			"jp_3_1", "jp_3_2", "jp_3_3", "jp_3_4", "jp_3_5",
			"jp_3_6", "jp_3_7", "jp_3_8", "jp_3_9", "jp_3_10",
			"jp_3_11", "jp_3_12", "jp_3_13", "jp_3_14", "jp_3_15",
			"jp_3_16",
			"jp_4_1", "jp_4_2", "jp_4_3", "jp_4_4", "jp_4_5",
			"jp_4_6", "jp_4_7", "jp_4_8", "jp_4_9", "jp_4_10",
			"jp_4_11", "jp_4_12", "jp_4_13", "jp_4_14", "jp_4_15",
			"jp_4_16",
			"jp_5_1", "jp_5_2", "jp_5_3", "jp_5_4", "jp_5_5",
			"jp_5_6", "jp_5_7", "jp_5_8", "jp_5_9", "jp_5_10",
			"jp_5_11", "jp_5_12", "jp_5_13", "jp_5_14", "jp_5_15",
			"jp_5_16",
			"jp_6_1", "jp_6_2", "jp_6_3", "jp_6_4", "jp_6_5",
			"jp_6_6", "jp_6_7", "jp_6_8", "jp_6_9", "jp_6_10",
			"jp_6_11", "jp_6_12", "jp_6_13", "jp_6_14", "jp_6_15",
			"jp_6_16",
			"jp_7_1", "jp_7_2", "jp_7_3", "jp_7_4", "jp_7_5",
			"jp_7_6", "jp_7_7", "jp_7_8", "jp_7_9", "jp_7_10",
			"jp_7_11", "jp_7_12", "jp_7_13", "jp_7_14", "jp_7_15",
			"jp_7_16",
			"jp_8_1", "jp_8_2", "jp_8_3", "jp_8_4", "jp_8_5",
			"jp_8_6", "jp_8_7", "jp_8_8", "jp_8_9", "jp_8_10",
			"jp_8_11", "jp_8_12", "jp_8_13", "jp_8_14", "jp_8_15",
			"jp_8_16",
			"jp_9_1", "jp_9_2", "jp_9_3", "jp_9_4", "jp_9_5",
			"jp_9_6", "jp_9_7", "jp_9_8", "jp_9_9", "jp_9_10",
			"jp_9_11", "jp_9_12", "jp_9_13", "jp_9_14", "jp_9_15",
			"jp_9_16",
			"jp_10_1", "jp_10_2", "jp_10_3", "jp_10_4", "jp_10_5",
			"jp_10_6", "jp_10_7", "jp_10_8", "jp_10_9", "jp_10_10",
			"jp_10_11", "jp_10_12", "jp_10_13", "jp_10_14", "jp_10_15",
			"jp_10_16",
			"jp_left", "jp_lock", "jp_right",
			"jp_score","jp_score_highest","jp_start"
	};

	Texture[] image = new Texture[image_name.length];
	/**
	 * Textures are loaded lazily on first draw; onSurfaceCreated sets every flag back to true so
	 * that each texture is loaded again on a new surface.
	 */
	boolean[] image_need_load = new boolean[image_name.length];

	Context context;

	static final int MAX_NUMBER_SOUND = 8;
	/**
	 * Number of puzzle images, matching the jp_1 to jp_10 groups.
	 */
	static final int NUMBER_IMAGE = 10;

	/**
	 * Chuan bi doi tuong
	 */
	public JigsawPuzzleStage(Context context, AttributeSet atts) {
		super(context,atts);

		this.context = context;

		// Requests 8 bits per RGBA channel and no depth or stencil buffer; GLSurfaceView needs the
		// config chooser set before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		setRenderer(new MyRenderer());

		//tao bo dem dinh
		//create the vertex buffer
		float[] vertices = {
				-0.5f, -0.5f, 0.0f,
				0.5f, -0.5f, 0.0f,
				-0.5f, 0.5f, 0.0f,
				0.5f, 0.5f, 0.0f,
		};

		// 4 bytes per float, in a direct buffer with native byte order as GL reads it.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		// Rewinds the buffer so GL reads from the first vertex.
		vertexBuffer.position(0);

		//khoi tao cac gia tri
		InitValue();
	}

	/**
	 * Khoi tao gia tri
	 */
	void InitValue() {
		//doc du lieu da luu
		level = LoadValue("level");
		// A missing key loads as 0, which this clamp turns into level 1.
		if (level < 1) level = 1;
		if (level > 99) level = 99;

		level_percent = LoadValue("level_percent");
		if (level_percent < 0) level_percent = 0;
		// For example, level 3 allows 0..8 points.
		if (level_percent > level * level - 1) level_percent = level * level - 1;

		jigsaw_puzzle_score_highest = LoadValue("jigsaw_puzzle_score_highest");
		// A missing record loads as 0 and becomes 999, the value meaning no best time.
		if (jigsaw_puzzle_score_highest <= 0) jigsaw_puzzle_score_highest = 999;
		if (jigsaw_puzzle_score_highest > 999) jigsaw_puzzle_score_highest = 999;

		jigsaw_puzzle_unlock = LoadValue("jigsaw_puzzle_unlock");
		if (jigsaw_puzzle_unlock < 0) jigsaw_puzzle_unlock = 0;
		// Keeps the unlock index a valid image index, 0..9.
		if (jigsaw_puzzle_unlock > NUMBER_IMAGE - 1) jigsaw_puzzle_unlock = NUMBER_IMAGE - 1;

		//khoi tao cac doi tuong
		for (int i = 0; i < 4 * 4; i++) {
			piece[i] = new SPiece();
			piece1[i] = new SPiece();
			piece2[i] = new SPiece();
		}

		for (int i = 0; i < 20; i++) {
			fall[i] = new SFall();
			// Every sprite slot starts free.
			fall[i].id = -1;
		}

		for (int i = 0; i < image_name.length; i++) {
			// The drawable is resolved by name here, but its pixels are loaded only when it is
			// first drawn.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}

		// No pointer held at start.
		touch.id = -9999;

		// Puts the pieces in the solved layout so the menu shows the whole picture.
		ResetTable();

		// While images remain locked, the newest unlocked one is shown; once all are unlocked, a
		// random one is. For example, unlock 3 gives image 3, and unlock 9 gives any of 0..9.
		if (jigsaw_puzzle_unlock < NUMBER_IMAGE - 1) {
			select_image = jigsaw_puzzle_unlock;
		}
		else {
			select_image = rand.nextInt(NUMBER_IMAGE);
		}

		select_image_next = select_image;

		game_status = STATUS_READY;
	}

	/**
	 * Reset table, sap xep cac manh ghep vao dung vi tri
	 */
	void ResetTable() {
		//sap xep cac manh ghep vao dung vi tri
		for (int i = 0; i < 4*4; i++) {
			// With id equal to the index, array order is the solved order again.
			piece[i].id = i;
			// Column i%4 and row i/4, with centres 117 units apart from (50, 225). For example,
			// i=6 gives column 2, row 1, at (284, 342).
			piece[i].x = i % 4 * 117 + 50;
			piece[i].y = i / 4 * 117 + 225;
		}

		//reset tat ca
		jigsaw_puzzle_score = 0;
	}

	/**
	 * Them am thanh
	 */
	void AddSound(String key, String sound_name, int loop_sound) {
		// A key that is already registered is ignored.
		for (int i = 0; i < number_sound; i++) {
			if (key.compareTo(soundKey[i]) == 0) return;
		}

		// Keys beyond the first MAX_NUMBER_SOUND are dropped.
		if (number_sound < MAX_NUMBER_SOUND) {
			soundKey[number_sound] = key;
			this.loop_sound = loop_sound;

			// The listener is replaced on each call and plays whichever sample finishes loading
			// with status 0, so the first PlaySound of a new key plays once the load ends.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0)
						last_sound_id = soundPool.play(sampleId, 1.0f, 1.0f, 1, JigsawPuzzleStage.this.loop_sound, 1f);
				}
			});
			// The raw resource is looked up by sound_name within package_name.
			soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(sound_name, "raw", package_name), 1);
			number_sound++;
		}
	}

	/**
	 * Play sound
	 */
	void PlaySound(String key, int loop) {
		if (key == "") return;
		// Only one stream is kept at a time: the previous one is stopped first.
		StopLastSound();
		for (int i = 0; i < number_sound; i++) {
			if (key.compareTo(soundKey[i]) == 0) {
				// A loop of 0 plays once and -1 repeats until stopped.
				last_sound_id = soundPool.play(soundPoolID[i], 1.0f, 1.0f, 1, loop, 1f);
				return;
			}
		}
		// For an unknown key, the resource named by the key is loaded, and the load listener plays
		// it.
		AddSound(key, key, loop);
	}

	void StopLastSound() {
		// Clears the id after stopping so a second call does nothing.
		if (last_sound_id != -9999) {
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}

	void SaveValue(String key, int value) {
		SharedPreferences.Editor e = context.getSharedPreferences(package_name, Context.MODE_PRIVATE).edit();
		e.putInt(key, value);
		// commit writes synchronously on the calling thread.
		e.commit();
	}

	int LoadValue(String key) {
		SharedPreferences sp = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		// A missing key returns 0; callers clamp the value.
		return sp.getInt(key, 0);
	}

	/**
	 * Cong 1 diem kinh nghiem len cap cho nguoi choi
	 * cu len 1 cap, luu tren the nho
	 */
	void CongDiemLenCap() {
		// Each call adds one point. At level*level-1 points, the next call raises the level and
		// resets the points; level 2, for example, holds points 0..3, and the fifth call moves to
		// level 3 with 0 points. At level 99 with full points, calls change nothing.
		if (level_percent < level * level - 1) {
			level_percent++;
			SaveValue("level_percent", level_percent);
		}
		else {
			if (level < 99) {
				level++;
				level_percent = 0;
				SaveValue("level", level);
				SaveValue("level_percent", level_percent);
			}
		}
	}

	/**
	 * Khi pause game
	 */
	public void Pause() {
		// Pauses the GL thread and stops the current stream.
		onPause();
		StopLastSound();
	}

	/**
	 * Khi resume game
	 */
	public void Resume() {
		onResume();
	}

	/**
	 * Giai phong boi nho
	 */
	public void Destroy() {
		// Releases every texture and then the sound pool; the pool is not used after this.
		for (int i = 0; i < image_name.length; i++)
			image[i].destroy();
		soundPool.release();
	}

	/**
	 * Draw an image from drawable resource by its top-left corner,
	 * scaled by screenScaleWidth & screenScaleHeight
	 */
	void DrawImage2(GL10 gl, String name, float x, float y) {
		// Linear search by name; a name not in image_name draws nothing.
		for (int i = 0; i < image_name.length; i++) {
			if (name.equals(image_name[i])) {
				//load it
				if (image_need_load[i]) {
					image_need_load[i] = false;
					image[i].load(getContext());
				}

				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				// Converts the design-space position and the image's own size to pixels.
				image[i].draw(gl,
						x * screenScaleWidth, y * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight,
						0
				);
			}
		}
	}

	/**
	 * Draw an image from drawable resource centered at (x, y),
	 * scaled by screenScaleWidth & screenScaleHeight
	 */
	void DrawImageCenter(GL10 gl, String name, float x, float y) {
		for (int i = 0; i < image_name.length; i++) {
			if (name.equals(image_name[i])) {
				//load it
				if (image_need_load[i]) {
					image_need_load[i] = false;
					image[i].load(getContext());
				}

				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				// Subtracts half the image size so (x, y) becomes the centre.
				image[i].draw(gl,
						(x - image[i].getWidth() / 2) * screenScaleWidth, (y - image[i].getHeight() / 2) * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight,
						0
				);
			}
		}
	}

	/**
	 * Draw la cac doi tuong tu fall
	 */
	void DrawImageCenterPercent(GL10 gl, String name, float x, float y, float percent) {
		for (int i = 0; i < image_name.length; i++) {
			if (name.equals(image_name[i])) {
				//load it
				if (image_need_load[i]) {
					image_need_load[i] = false;
					image[i].load(getContext());
				}

				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				// The offset uses the full size while the drawn size is multiplied by percent, so
				// a percent below 1 keeps the top-left corner where the full-size image would
				// start and shrinks it toward the lower right.
				image[i].draw(gl,
						(x - image[i].getWidth() / 2) * screenScaleWidth, (y - image[i].getHeight() / 2) * screenScaleHeight,
						image[i].getWidth() * screenScaleWidth * percent, image[i].getHeight() * screenScaleHeight * percent,
						0
				);
			}
		}
	}

	/**
	 * Text
	 */
	void DrawString(GL10 gl, String text, Paint.Align text_align,
					int textSize, int textStyle, int textColor,
					int sx, int sy, int swidth, int sheight,
					int ex, int ey
	)
	{
		// Renders text into a temporary bitmap, uploads it to a texture made for this call, draws
		// it over the box (sx, sy, swidth, sheight), and then frees both.
		FloatBuffer textureBuffer; //the buffer holding the texture coordinates

		//create the buffer for the texture coordinates
		float texture[] = {
				//Mapping coordinates for the vertices
				0.0f, 0.0f,
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f
		};
		// Texture coordinates follow the same vertex order as vertexBuffer, so the bitmap maps
		// onto the quad upright.
		ByteBuffer fbb = ByteBuffer.allocateDirect(texture.length*4);
		fbb.order(ByteOrder.nativeOrder());
		textureBuffer = fbb.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);

		//create an empty bitmap
		Bitmap temp_bitmap = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.ARGB_8888);
		// The bitmap is swidth by sheight pixels and is stretched to the scaled box when drawn;
		// (ex, ey) is the text anchor inside it.
		Canvas temp_canvas = new Canvas(temp_bitmap);
		temp_bitmap.eraseColor(0x00000000); //make it transparent

		Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint1.setTypeface(Typeface.create("Arial", textStyle));
		paint1.setTextSize(textSize);
		paint1.setColor(textColor);
		// Adding textSize/3 to ey moves the baseline down so the text sits roughly centred on ey.
		paint1.setTextAlign(text_align);

		//draw the text into the empty bitmap at (ex, ey)
		temp_canvas.drawText(text, ex, ey + textSize / 3, paint1);

		//create an empty texture
		int[] temp_texture_id = new int[1];
		// A new texture for every call, deleted at the end.
		gl.glGenTextures(1, temp_texture_id, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, temp_texture_id[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		//upload the bitmap on it
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, temp_bitmap, 0);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, temp_texture_id[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		//Enable the texture coordinate array for rendering.
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		//specifies the location and data format of the array of texture
		//coordinates to use when rendering.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		//ve hinh
		gl.glPushMatrix();
		// The quad is centred on the origin, so it is moved to the box centre and scaled to the
		// box size; sx=165 and swidth=120, for example, give a centre x of 225 before scaling.
		gl.glTranslatef((sx + swidth / 2) * screenScaleWidth, (sy + sheight / 2) * screenScaleHeight, 0.0f);
		gl.glRotatef(0, 0, 0, 1); //(a, x, y, z)
		gl.glScalef(swidth * screenScaleWidth, sheight * screenScaleHeight, 0);
		// Four vertices drawn as a triangle strip make the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4); //start_offset & number vertices
		gl.glPopMatrix();

		//recycle the bitmap, free when not needed
		temp_bitmap.recycle();

		// delete the texture
		GLES10.glDeleteTextures(1, temp_texture_id, 0);
	}

	/**
	 * Kiem tra diem cao nhat, unlock
	 */
	void CheckUnlockAndScoreHighest() {
		//neu choi dung man tiep the thi unlock man tiep the
		if (jigsaw_puzzle_unlock == select_image && jigsaw_puzzle_unlock < NUMBER_IMAGE - 1) {
			// Only finishing the newest unlocked image unlocks the next one; for example, unlock 2
			// with image 2 finished becomes 3, while replaying image 1 changes nothing.
			jigsaw_puzzle_unlock++;
			SaveValue("jigsaw_puzzle_unlock", jigsaw_puzzle_unlock);
		}
		//neu lap ky luc thi luu lai
		if (jigsaw_puzzle_score_highest > jigsaw_puzzle_score) {
			jigsaw_puzzle_score_highest = jigsaw_puzzle_score;
			SaveValue("jigsaw_puzzle_score_highest", jigsaw_puzzle_score_highest);
		}
		// A finished puzzle also adds one level point.
		CongDiemLenCap();
	}

	/**
	 * Khi an nut back tren dien thoai
	 */
	public boolean onBackPressed() {
		// On the result screen it starts the slide to the next image and returns false; in every
		// other state it returns true and changes nothing.
		if (this.game_status == STATUS_COMPLETE) {
			ResetTable();

			if (select_image < NUMBER_IMAGE - 1)
				select_image_next = select_image + 1;
			else
				select_image_next = 0;

			move_x = 0;
			game_status = STATUS_MOVE_RIGHT;

			PlaySound("tick1", 0);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Touch to play
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The action index picks the pointer that went up or down.
		int index = event.getActionIndex();
		int pointerId = event.getPointerId(index);

		switch (event.getActionMasked()) {
			//co the cham moi diem
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Converts pixels to design units before handing off.
				OnAllReleased(pointerId, event.getX(index) / screenScaleWidth, event.getY(index) / screenScaleHeight);
				break;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				OnAllPressed(pointerId, event.getX(index) / screenScaleWidth, event.getY(index) / screenScaleHeight);
				break;

			case MotionEvent.ACTION_MOVE:
				// MOVE reports every pointer; OnAllMoved ignores all but the tracked one.
				for (int i = 0; i < event.getPointerCount(); i++) {
					OnAllMoved(event.getPointerId(i), event.getX(i) / screenScaleWidth, event.getY(i) / screenScaleHeight);
				}
				break;
		}

		// Returns true for every event, so the whole gesture keeps coming to this view.
		return true;
	}

	/**
	 * Touch cho phep da diem
	 */
	void OnAllPressed(int touch_id, float x, float y) {
		// Only the first pointer is tracked; others are ignored until it is released.
		if (touch.id != -9999) return;
		touch.id = touch_id;
		// Counted down by the renderer's one-second tick; at 0 the touch is released as if the
		// finger lifted.
		touch.time_out = 5;

		switch (game_status) {
			case STATUS_PLAY:
				//tim manh ghep gan nhat
				int ci = 0; //chi so
				float cl = 9999; //khoang cach ngan nhat
				// Finds the piece whose centre is closest to the touch.
				for (int i = 0; i < 16; i++) {
					float l = (float)Math.sqrt((piece[i].x - x) * (piece[i].x - x) + (piece[i].y - y) * (piece[i].y - y));
					if (cl > l) {
						ci = i;
						cl = l;
					}
				}
				//neu can dung du gan
				if (cl < 100) {
					// The piece is picked only if its centre is within 100 units.
					tg = piece[ci];
					// Shifts later pieces down one place, keeping their order, and puts the picked
					// one last so it draws on top; with ci=3, for example, pieces 4..15 move to
					// 3..14.
					for (int i = ci; i < 16 - 1; i++)
						piece[i] = piece[i+1];
					piece[16 - 1] = tg;
					// The picked piece jumps so its centre is under the finger.
					piece[16 - 1].x = x;
					piece[16 - 1].y = y;

					select_piece = true;
					PlaySound("tick1", 0);
				}
				break;
		}
	}

	void OnAllMoved(int touch_id, float x, float y) {
		if (touch.id != touch_id) return;
		// Any movement restarts the auto-release countdown.
		touch.time_out = 5;

		switch (game_status) {
			case STATUS_PLAY:
				if (select_piece) {
					piece[16 - 1].x = x;
					piece[16 - 1].y = y;
				}
				break;
		}
	}

	void OnAllReleased(int touch_id, float x, float y) {
		// Clears the tracked pointer before handling, so the next press can be taken.
		if (touch.id != touch_id) return; //chua tung an o diem nay
		touch.id = -9999; //release it

		switch (game_status) {
			//cac nut duoi man hinh
			case STATUS_READY:
				// Bottom button band, y 658..764, split by x into left (0..134), start (135..314)
				// and right (315..449).
				if (y >= 658 && y < 658 + 107)
				{
					if (x >= 0 && x < 135)
					{
						// Steps to the previous image, wrapping from 0 to 9.
						if (select_image > 0)
							select_image_next = select_image - 1;
						else
							select_image_next = NUMBER_IMAGE - 1;

						move_x = 0;
						game_status = STATUS_MOVE_LEFT;

						PlaySound("tick1", 0);
					}
					else if (x >= 135 && x < 315)
					{
						// Locked images cannot be started.
						if (select_image <= jigsaw_puzzle_unlock)
						{
							//xao tron cac manh ghep vao cac o ngau nhien khac nhau
							for (int i = 0; i < 4 * 4; i++) {
								//last state, save
								piece1[i].id = piece[i].id;
								// The current solved layout becomes the start of the fly
								// animation.
								piece1[i].x = piece[i].x;
								piece1[i].y = piece[i].y;

								while (true) {
									//random vi tri cho no
									piece2[i].x = rand.nextInt(12) * 39 + 11;
									piece2[i].y = rand.nextInt(20) * 39 + 30;

									//kiem tra unique
									boolean is_unique = true;

									for (int j = 0; j < i; j++) {
										if (piece2[i].x == piece2[j].x && piece2[i].y == piece2[j].y) {
											is_unique = false;
											break;
										}
									}

									//neu la duy nhat thi break, mac dinh la se break
									if (is_unique) break;
								}
							}

							// The renderer moves pieces toward piece2 and switches to STATUS_PLAY
							// when all arrive.
							game_status = STATUS_STARTING;
							PlaySound("fly1", 0);
							// Hides the ad while the puzzle is played.
							JigsawPuzzleActivity.adView.setVisibility(View.GONE);
						}
					}
					else if (x >= 315 && x < 450)
					{
						if (select_image < NUMBER_IMAGE - 1)
							select_image_next = select_image + 1;
						else
							select_image_next = 0;

						move_x = 0;
						game_status = STATUS_MOVE_RIGHT;

						PlaySound("tick1", 0);
					}
				}
				break;

			case STATUS_PLAY:
				if (select_piece)
				{
					// Snaps to the nearest grid cell: col = (x+8)/39, truncated and clamped to
					// 0..11, then x = col*39+11; x=100 gives col 2 and x=89. Rows use (y-11)/39,
					// so y=200 gives row 4 and y=186.
					int col = (int)(piece[16 - 1].x + 28 - 20) / 39;
					if (col < 0) col = 0;
					if (col > 11) col = 11;
					piece[16 - 1].x = col * 39 + 11;

					int row = (int)(piece[16 - 1].y + 9 - 20) / 39;
					if (row < 0) row = 0;
					if (row > 19) row = 19;
					piece[16 - 1].y = row * 39 + 30;

					select_piece = false;
					PlaySound("tick1", 0);

					//kiem tra hoan tat
					//fill piece temp
					for (int i = 0; i < 16; i++) {
						//tim manh co id = i
						for (int j = 0; j < 16; j++) {
							// Places the piece whose id is i at index i, so piece_temp is in
							// solved order.
							if (piece[j].id == i) {
								piece_temp[i] = piece[j];
								break;
							}
						}
					}
					//kiem tra dieu kien hoan tat
					boolean is_complete = true;
					// Solved means every piece sits at piece 0's position plus its column and row
					// times 117, anywhere on the board; 117 is three grid cells, so snapped pieces
					// can meet this. For example, id 5 must be at piece 0 plus (117, 117).
					for (int i = 0; i < 16; i++) {
						if (piece_temp[i].id != i || piece_temp[i].x != piece_temp[0].x + i % 4 * 117 || piece_temp[i].y != piece_temp[0].y + i / 4 * 117) {
							is_complete = false;
							break;
						}
					}
					//neu xong roi
					if (is_complete) {
						// Records unlock, best time and a level point before the board is changed.
						CheckUnlockAndScoreHighest();

						//fall_set
						fall_set = rand.nextInt(4);

						//sap xep cac manh ghep vao dung vi tri
						for (int i = 0; i < 4 * 4; i++) {
							//sap xep lai cho dung id
							for (int j = i; j < 4 * 4; j++) {
								// Selection swap so index equals id again; piece1 and piece2 are
								// indexed the same way for the fly-back.
								if (piece[j].id == i) {
									tg = piece[i];
									piece[i] = piece[j];
									piece[j] = tg;
									break;
								}
							}

							// Each piece flies from where the player left it to the menu layout.
							piece1[i].x = piece[i].x;
							piece1[i].y = piece[i].y;
							piece2[i].x = i % 4 * 117 + 50;
							piece2[i].y = i / 4 * 117 + 225;
						}

						game_status = STATUS_MOVE_COMPLETE;
					}
				}
				break;

			// On the result screen only the right button responds.
			case STATUS_COMPLETE:
				//tick vao nut next
				if (y >= 658 && y < 658 + 107)
				{
					if (x >= 315 && x < 450)
					{
						// Puts the pieces back in the menu layout before sliding to the next
						// image.
						ResetTable();

						if (select_image < NUMBER_IMAGE - 1)
							select_image_next = select_image + 1;
						else
							select_image_next = 0;

						move_x = 0;
						game_status = STATUS_MOVE_RIGHT;

						PlaySound("tick1", 0);
					}
				}
				break;
		}
	}

	/**
	 * Renderer run on the GL thread; it reads and writes the same fields as the touch handlers.
	 */
	private final class MyRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The blend of ONE with ONE_MINUS_SRC_ALPHA suits premultiplied-alpha colour, which is
			// how Android Bitmaps store pixels; depth testing is off because draw order alone
			// decides overlap.
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL10.GL_DEPTH_TEST);

			//Enabled the vertices buffer for writing and to be used during
			//rendering.
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			//Enabled the texture state, which way be confusingly named the
			// texture coordinate array.
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// A new surface needs every texture loaded again, so each flag is set so the next draw
			// reloads it.
			for (int i = 0; i < image_name.length; i++) {
				image_need_load[i] = true;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);

			screenWidth = w;
			screenHeight = h;

			// Design space is 450 by 800; a 1080 by 1920 surface, for example, gives 2.4 for both.
			screenScaleWidth = (float) screenWidth / 450.0f;
			screenScaleHeight = (float) screenHeight / 800.0f;

			//a callback to inform us of changes in the screen.
			gl.glViewport(0, 0, screenWidth, screenHeight); //the buffer where you're going to render.

			gl.glMatrixMode(GL10.GL_PROJECTION); //these two lines set the matrix mode to orthographic/2d.
			gl.glLoadIdentity();

			// Pixel units with the origin at the top left and y growing downward, matching touch
			// coordinates.
			gl.glOrthof(0.0f, screenWidth, screenHeight, 0.0f, -1.0f, 1.0f); //2d projection with the origin at the top left

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			long nowTime = System.currentTimeMillis();
			int deltaTime = (int)(nowTime - lastTime);
			lastTime = nowTime;
			// Clamping keeps a long gap, such as after a pause, from jumping animations forward.
			if (deltaTime > 100) deltaTime = 100; //step is at most 100 ms

			timer_1s += deltaTime; //tick len sau thoi gian nay, 1 giay
			// Once a second: the held-touch timeout, the play-time score and the 60-second level
			// point.
			if (timer_1s >= 1000) {
				timer_1s = 0; //reset timer
				//tick nhan giu, click va giu
				if (touch.id != -9999) {
					// With a timeout of 5, a touch held without moving is released on the sixth
					// tick, about 5 to 6 seconds after the last move.
					if (touch.time_out > 0) {
						touch.time_out--;
					}
					else {
						touch.id = -9999; //release it

						//danh cho man choi
						if (game_status == STATUS_PLAY) {
							if (select_piece) {
								// Same snap and completion steps as the STATUS_PLAY branch of
								// OnAllReleased; changes to one should be made to both.
								int col = (int)(piece[16 - 1].x + 28 - 20) / 39;
								if (col < 0) col = 0;
								if (col > 11) col = 11;
								piece[16 - 1].x = col * 39 + 11;

								int row = (int)(piece[16 - 1].y + 9 - 20) / 39;
								if (row < 0) row = 0;
								if (row > 19) row = 19;
								piece[16 - 1].y = row * 39 + 30;

								select_piece = false;
								PlaySound("tick1", 0);

								//kiem tra hoan tat
								//fill piece temp
								for (int i = 0; i < 16; i++) {
									//tim manh co id = i
									for (int j = 0; j < 16; j++) {
										if (piece[j].id == i) {
											piece_temp[i] = piece[j];
											break;
										}
									}
								}
								//kiem tra dieu kien hoan tat
								boolean is_complete = true;
								for (int i = 0; i < 16; i++) {
									if (piece_temp[i].id != i || piece_temp[i].x != piece_temp[0].x + i % 4 * 117 || piece_temp[i].y != piece_temp[0].y + i / 4 * 117) {
										is_complete = false;
										break;
									}
								}
								//neu xong roi
								if (is_complete) {
									CheckUnlockAndScoreHighest();

									//fall_set
									fall_set = rand.nextInt(4);

									//sap xep cac manh ghep vao dung vi tri
									for (int i = 0; i < 4 * 4; i++) {
										//sap xep lai cho dung id
										for (int j = i; j < 4 * 4; j++) {
											if (piece[j].id == i) {
												tg = piece[i];
												piece[i] = piece[j];
												piece[j] = tg;
												break;
											}
										}

										piece1[i].x = piece[i].x;
										piece1[i].y = piece[i].y;
										piece2[i].x = i % 4 * 117 + 50;
										piece2[i].y = i / 4 * 117 + 225;
									}

									game_status = STATUS_MOVE_COMPLETE;
								}
							}
						}
					}
				}

				//xu ly so diem
				if (game_status == STATUS_PLAY) jigsaw_puzzle_score++;

				// One level point for every 60 seconds of rendering, in any state.
				timer_60s = (timer_60s + 1) % 60;
				if (timer_60s == 0) {
					CongDiemLenCap();
				}
			} //1000ms

			switch (game_status) {
				case STATUS_STARTING:
					boolean is_complete = true;
					for (int i = 0; i < 4 * 4; i++) {
						if (piece[i].x != piece2[i].x) {
							// Each axis advances by the whole trip times deltaTime*0.005, so every
							// piece takes about 200 ms whatever the distance; with a start of 50,
							// a target of 206 and 16 ms, the step is 12.48.
							piece[i].x += (piece2[i].x - piece1[i].x) * deltaTime * 0.005f;
							// A positive product means the piece has passed the target, so it is
							// set exactly on it.
							if ((piece[i].x - piece1[i].x) * (piece[i].x - piece2[i].x) > 0) piece[i].x = piece2[i].x;
							is_complete = false;
						}
						if (piece[i].y != piece2[i].y) {
							piece[i].y += (piece2[i].y - piece1[i].y) * deltaTime * 0.005f;
							if ((piece[i].y - piece1[i].y) * (piece[i].y - piece2[i].y) > 0) piece[i].y = piece2[i].y;
							is_complete = false;
						}
					}

					// Play starts only after every piece has arrived.
					if (is_complete) game_status = STATUS_PLAY;
					break;

				case STATUS_MOVE_COMPLETE:
					// Same fly movement as STARTING, toward the solved layout.
					is_complete = true;
					for (int i = 0; i < 4 * 4; i++) {
						if (piece[i].x != piece2[i].x) {
							piece[i].x += (piece2[i].x - piece1[i].x) * deltaTime * 0.005f;
							if ((piece[i].x - piece1[i].x) * (piece[i].x - piece2[i].x) > 0) piece[i].x = piece2[i].x;
							is_complete = false;
						}
						if (piece[i].y != piece2[i].y) {
							piece[i].y += (piece2[i].y - piece1[i].y) * deltaTime * 0.005f;
							if ((piece[i].y - piece1[i].y) * (piece[i].y - piece2[i].y) > 0) piece[i].y = piece2[i].y;
							is_complete = false;
						}
					}

					if (is_complete) {
						// Loops one of music1..music3 until another sound stops it.
						game_status = STATUS_COMPLETE;

						//am thanh am nhac
						PlaySound(String.format("music%d", rand.nextInt(3) + 1), -1);
						// The ad is shown one second later on the UI thread, because setVisibility
						// cannot be called from this GL thread.
						JigsawPuzzleActivity.adView.postDelayed(new Runnable() {
							@Override
							public void run() {
								JigsawPuzzleActivity.adView.setVisibility(View.VISIBLE);
							}
						}, 1000);
					}
					break;
			}

			//random ruoi tu tren cao xuong duoi thap
			for (int i = 0; i < 20; i++) {
				if (fall[i].id != -1) {
					// vy is in units per millisecond; vy 0.15 over 16 ms, for example, moves 2.4
					// units.
					fall[i].y = fall[i].y + deltaTime * fall[i].vy;

					// A sprite is freed 50 units below the bottom edge, where it can no longer be
					// seen.
					if (fall[i].y >= 800 + 50) {
						fall[i].id = -1;
					}
				}
			}

			// The vertex array is bound again every frame before any drawing.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

			//hieu ung cuon trai phai
			switch (game_status) {
				case STATUS_MOVE_LEFT:
					// The slide moves 1 unit per millisecond and ends at 500, about half a second;
					// then the target image becomes current and the menu returns.
					move_x = move_x + deltaTime;
					if (move_x >= 500) {
						move_x = 500;
						select_image = select_image_next;
						game_status = STATUS_READY;
					}

					if (jigsaw_puzzle_unlock >= select_image) {
						for (int i = 0; i < 16; i++) {
							// The current image moves right while the next one enters from 500
							// units to the left; locked images show jp_lock instead.
							DrawImageCenter(gl, String.format("jp_%d_%d", select_image + 1, piece[i].id + 1), piece[i].x + move_x, piece[i].y);
						}
					}
					if (jigsaw_puzzle_unlock >= select_image_next) {
						for (int i = 0; i < 16; i++) {
							DrawImageCenter(gl, String.format("jp_%d_%d", select_image_next + 1, piece[i].id + 1), piece[i].x + move_x - 500, piece[i].y);
						}
					}

					if (jigsaw_puzzle_unlock < select_image) DrawImage2(gl, "jp_lock", move_x, 175);
					if (jigsaw_puzzle_unlock < select_image_next) DrawImage2(gl, "jp_lock", move_x - 500, 175);
					break;

				case STATUS_MOVE_RIGHT:
					move_x = move_x + deltaTime;
					if (move_x >= 500) {
						move_x = 500;
						select_image = select_image_next;
						game_status = STATUS_READY;
					}

					if (jigsaw_puzzle_unlock >= select_image) {
						for (int i = 0; i < 16; i++) {
							// Mirror of MOVE_LEFT: the current image leaves to the left and the
							// next one enters from the right.
							DrawImageCenter(gl, String.format("jp_%d_%d", select_image + 1, piece[i].id + 1), piece[i].x - move_x, piece[i].y);
						}
					}
					if (jigsaw_puzzle_unlock >= select_image_next) {
						for (int i = 0; i < 16; i++) {
							DrawImageCenter(gl, String.format("jp_%d_%d", select_image_next + 1, piece[i].id + 1), piece[i].x - move_x + 500, piece[i].y);
						}
					}

					if (jigsaw_puzzle_unlock < select_image) DrawImage2(gl, "jp_lock", -move_x, 175);
					if (jigsaw_puzzle_unlock < select_image_next) DrawImage2(gl, "jp_lock", 500 - move_x, 175);
					break;

				default:
					// Covers READY, STARTING, PLAY, MOVE_COMPLETE and COMPLETE, drawing pieces in
					// array order so the last one is on top.
					if (jigsaw_puzzle_unlock >= select_image) {
						int sum = 0;
						// Ids 0..15 add up to 120, which equals 1+2+...+15, so when each id
						// appears once the body runs once; a different total clears the screen and
						// draws again.
						do {
							if (sum != 0) {
								gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
								gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
								sum = 0;
							}

							for (int i = 0; i < 16; i++) {
								sum += piece[i].id;
								DrawImageCenter(gl, String.format("jp_%d_%d", select_image + 1, piece[i].id + 1), piece[i].x, piece[i].y);
							}
						}
						while (sum != 1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 9 + 10 + 11 + 12 + 13 + 14 + 15);
					}
					else {
						DrawImage2(gl, "jp_lock", 0, 175);
					}
					break;
			}

			//cac diem
			switch (game_status) {
				case STATUS_COMPLETE:
					DrawImage2(gl, "jp_score_highest", 10, 90);
					// 999 means no record, so only the label is drawn.
					if (jigsaw_puzzle_score_highest < 999)
						DrawString(gl, String.format("%d", jigsaw_puzzle_score_highest), Paint.Align.RIGHT, 28, Typeface.NORMAL, 0xFF808080, 55, 95, 60, 30, 60, 16);

					DrawImage2(gl, "jp_score", 165, 652);
					DrawString(gl, String.format("%d", jigsaw_puzzle_score), Paint.Align.CENTER, 60, Typeface.NORMAL, 0xFF808080, 165, 652, 120, 120, 60, 61);

					DrawImage2(gl, "jp_right", 330, 658);

					//tao ruoi tu tren cao
					for (int i = 0; i < 20; i++) {
						// Free slots are refilled on every COMPLETE frame. fall_set 0 uses ids
						// 0..5, 1 uses 6..12, 2 uses 13..17 and 3 uses 18..26.
						if (fall[i].id == -1) {
							switch (fall_set) {
								case 0: fall[i].id = rand.nextInt(6) + 0; break;
								case 1: fall[i].id = rand.nextInt(7) + 6; break;
								case 2: fall[i].id = rand.nextInt(5) + 13; break;
								case 3: fall[i].id = rand.nextInt(9) + 18; break;
							}
							fall[i].x = rand.nextInt(450);
							// Starts up to 850 units above the screen so the sprites arrive at
							// staggered times.
							fall[i].y = -50 - rand.nextInt(800);
							// Speed 0.10..0.19 units per millisecond and size factor 0.50..0.99.
							fall[i].vy = 0.1f + rand.nextInt(10) / 100.0f;
							fall[i].percent = 0.5f + rand.nextInt(50) / 100.0f;
						}
					}
					break;

				case STATUS_READY:
				case STATUS_MOVE_LEFT:
				case STATUS_MOVE_RIGHT:
					DrawImage2(gl, "jp_score_highest", 10, 90);
					if (jigsaw_puzzle_score_highest < 999)
						DrawString(gl, String.format("%d", jigsaw_puzzle_score_highest), Paint.Align.RIGHT, 28, Typeface.NORMAL, 0xFF808080, 55, 95, 60, 30, 60, 16);

					DrawImage2(gl, "jp_left", 19, 658);
					// In READY, select_image_next equals the image shown, so the start button
					// appears only for an unlocked image.
					if (jigsaw_puzzle_unlock >= select_image_next) {
						DrawImage2(gl, "jp_start", 150, 682);
					}
					DrawImage2(gl, "jp_right", 330, 658);
					break;
			}

			//draw la rung tu tren cao
			for (int i = 0; i < 20; i++) {
				if (fall[i].id != -1) {
					DrawImageCenterPercent(gl, String.format("fall%d", fall[i].id + 1), fall[i].x, fall[i].y, fall[i].percent);
				}
			}
		} //ondraw
	}

	/**
	 * Pointer id -9999 means none; time_out counts one-second ticks left before auto-release.
	 */
	class STouch {
		public int id;
		public int time_out;
	}

	/**
	 * Piece centre in design units, with id as its slot 0..15 in the solved image, row by row.
	 */
	class SPiece {
		public int id;
		public float x, y;
	}

	/**
	 * Falling sprite: id -1 is a free slot, vy is in units per millisecond, and percent is the
	 * size factor.
	 */
	class SFall {
		public int id;
		public float x, y;
		public float vy;
		public float percent;
	}
}
