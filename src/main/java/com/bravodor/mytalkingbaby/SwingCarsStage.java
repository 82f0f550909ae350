/*
 * Runs a tap-to-steer car game drawn with OpenGL ES 1.x on a fixed 450 by 800 virtual canvas that
 * is scaled to the real surface. The renderer's onDrawFrame advances the simulation by the elapsed
 * milliseconds and checks collisions, then redraws the road, cars, scores and status overlay every
 * frame. Touch handlers reverse the player's steering and move the game between ready, play and
 * game over. A crash starts a 750 ms shake countdown that ends in game over. Best score, level and
 * level progress persist in SharedPreferences, sounds enter a SoundPool on first use, and each
 * texture loads the first time it is drawn.
 */
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import javax.microedition.khronos.opengles.GL11;

public class SwingCarsStage extends GLSurfaceView {
	// Game
	static final int NUMBER_CAR = 5;
	/**
	 * Count of car looks; ids 0..5 pick the images car1_* to car6_* through id + 1.
	 */
	static final int NUMBER_CAR_ID = 6;
	/**
	 * Speeds are virtual units per millisecond: the dashes scroll at 0.2, which is 200 units per
	 * second, and computer cars fall at 0.1.
	 */
	static final float LINE_V_Y = 0.2f;
	static final float COM_CAR_V_Y = 0.1f;
	/**
	 * Sideways accelerations in units per ms squared; the player's is three times a computer
	 * car's, so the player swings faster.
	 */
	static final float YOUR_CAR_A_X = 0.0003f;
	static final float COM_CAR_A_X = 0.0001f;
	/**
	 * State flow: READY goes to PLAY on release, PLAY to CRASH on a hit, CRASH to GAME_OVER when
	 * the shake countdown ends, and GAME_OVER back to READY through ResetGame.
	 */
	static final int STATUS_READY = 0;
	static final int STATUS_PLAY = 1;
	static final int STATUS_CRASH = 2;
	static final int STATUS_GAME_OVER = 3;
	/**
	 * Written both by touch handlers on the UI thread and by onDrawFrame on the renderer thread.
	 */
	int game_status;
	
	// Cap
	int level;
	/**
	 * Progress inside the current level, kept in 0 .. level*level-1; onDrawFrame adds one point
	 * per 60 s.
	 */
	int level_percent;
	
	// Sound
	static final int MAX_NUMBER_SOUND = 8;
	int number_sound;
	/**
	 * -9999 means no stream is remembered for StopLastSound.
	 */
	int last_sound_id;
	SoundPool soundPool;
	/**
	 * soundPoolID and soundKey are parallel arrays, filled from index 0 up to number_sound.
	 */
	int soundPoolID[];
	String soundKey[];

	// Time
	long lastTime = System.currentTimeMillis();
	/**
	 * timer_1s collects milliseconds up to one second; timer_60s counts seconds modulo 60.
	 */
	int timer_1s;
	int timer_60s;
	Random rand;

	// Package
	String package_name = "com.bravodor.mytalkingbaby";

	// Screen
	int screenWidth;
	int screenHeight;
	/**
	 * Factors from the 450x800 virtual canvas to pixels, set in onSurfaceChanged and used for
	 * drawing and for touch input.
	 */
	float screenScaleWidth;
	float screenScaleHeight;

	// Score
	int swing_cars_score;
	int swing_cars_score_highest;

	// Stage
	float length_2_car;
	/**
	 * Global cap on computer sideways speed; it grows during play, and only cars recycled after
	 * that take a share of it.
	 */
	float v_x_max;
	SCar car[];
	/**
	 * Offset of the dashed centre line, kept in (-50, 50] so nine dashes spaced 100 apart cover
	 * the 800-unit height.
	 */
	float line_y;
	int time_nhap_nhay;
	/**
	 * Shake offset added to every draw position during a crash; rung_time is the shake time left
	 * in ms, rung_ms the time until the next offset.
	 */
	int rung_x;
	int rung_y;
	int rung_time;
	int rung_ms;
	
	// Image
	String[] image_name = { 
		"car1_1", "car1_2", "car1_3", "car1_4", "car1_5", "car1_6", "car1_7", 
		"car2_1", "car2_2", "car2_3", "car2_4", "car2_5", "car2_6", "car2_7", 
		"car3_1", "car3_2", "car3_3", "car3_4", "car3_5", "car3_6", "car3_7", 
		"car4_1", "car4_2", "car4_3", "car4_4", "car4_5", "car4_6", "car4_7", 
		"car5_1", "car5_2", "car5_3", "car5_4", "car5_5", "car5_6", "car5_7", 
		"car6_1", "car6_2", "car6_3", "car6_4", "car6_5", "car6_6", "car6_7", 
		"cd_game_over", "cd_ok", "cd_score", "dot_white",
		"jp_score_highest", "sc_tt", "sc_tts"};
	/**
	 * Parallel to image_name; the DrawImage methods find an index by a linear search on the name.
	 */
	Texture[] image;
	/**
	 * True means the texture must be loaded before its next draw; onSurfaceCreated sets every
	 * entry again for each new GL surface.
	 */
	boolean[] image_need_load;

	// Context
	Context context;

	public SwingCarsStage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// OpenGL
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		// The config chooser has to be set before setRenderer starts the render thread; it asks
		// for 8-bit RGBA with no depth or stencil buffer.
		this.setRenderer(new MyRenderer());

		// Vertex
		float vertices[] = { -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f, };
		// Unit quad centred on the origin, in triangle-strip order; DrawString translates and
		// scales it. GL needs a direct buffer in native byte order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		// Init
		InitValue();
	}
	
	/**
	 * Clamps each stored value because a missing key reads as 0, then builds the cars and texture
	 * handles and starts a fresh round.
	 */
	void InitValue() {
		// Sound
		number_sound = 0;
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPoolID = new int[MAX_NUMBER_SOUND];
		soundKey = new String[MAX_NUMBER_SOUND];
		last_sound_id = -9999;

		//Random
		rand = new Random();
		
		// Cap
		level = LoadValue("level");
		// Example: with no saved level the read gives 0, which becomes 1.
		if (level < 1)
			level = 1;
		if (level > 99)
			level = 99;
		
		level_percent = LoadValue("level_percent");
		if (level_percent < 0)
			level_percent = 0;
		// The upper bound depends on level, so level must be clamped first; at level 3 progress
		// stays in 0..8.
		if (level_percent > level * level - 1)
			level_percent = level * level - 1;

		// Score
		swing_cars_score_highest = LoadValue("swing_cars_score_highest");
		if (swing_cars_score_highest < 0)
			swing_cars_score_highest = 0;
		if (swing_cars_score_highest > 999)
			swing_cars_score_highest = 999;
		
		// Car
		car = new SCar[NUMBER_CAR];
		for(int i = 0; i < NUMBER_CAR; i++)
			car[i] = new SCar();
		
		// Image
		image = new Texture[image_name.length];
		image_need_load = new boolean[image_name.length];
		for (int i = 0; i < image_name.length; i++) {
			// Only the drawable id is looked up here; the pixels load on first draw, when a GL
			// context exists.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}

		// New Game
		ResetGame();
	}

	/**
	 * Puts the player at (225, 550) and stacks the four computer cars 250 apart above the screen
	 * at y = -100, -350, -600 and -850, each at a random x in 100..349 with a random swing
	 * direction.
	 */
	void ResetGame() {
		v_x_max = 0.0f;
		length_2_car = 250.0f;
		car[0].id = rand.nextInt(NUMBER_CAR_ID);
		car[0].x = 225;
		car[0].y = 550;
		car[0].v_x = 0.0f;
		car[0].a_x = YOUR_CAR_A_X;
		// Frame 4 is the middle of frames 1..7; steering moves it toward 1 or toward 7.
		car[0].car_frame = 4;
		car[0].car_frame_ms = 0;
		for(int i = 1; i < NUMBER_CAR; i++) {
			car[i].id = rand.nextInt(NUMBER_CAR_ID);
			car[i].x = 100 + rand.nextInt(250);
			car[i].y = -100 - (i - 1) * length_2_car;
			car[i].v_x = 0.0f;
			// v_x_max is 0 at this point, so these cars flip acceleration almost every frame and
			// hardly drift sideways until they are recycled.
			car[i].v_x_max = v_x_max;
			if(rand.nextInt(2) == 0)
				car[i].a_x = COM_CAR_A_X;
			else
				car[i].a_x = -COM_CAR_A_X;
			car[i].car_frame = 4;
			car[i].car_frame_ms = 0;
			
		}
		// The dash offset starts at a random value in -50..49.
		line_y = rand.nextInt(100) - 50;
		time_nhap_nhay = 0;
		swing_cars_score = 0;
		game_status = STATUS_READY;
	}

	/**
	 * A key already present is ignored, and once MAX_NUMBER_SOUND keys exist, new keys are never
	 * loaded. name is the raw resource name.
	 */
	void AddSound(String key, String name) {
		for (int i = 0; i < number_sound; i++)
			if (key.compareTo(soundKey[i]) == 0)
				return; // Exist sound
		if (number_sound < MAX_NUMBER_SOUND) {
			soundKey[number_sound] = key;
			// The listener is replaced on each add and plays whichever sample finishes loading
			// with status 0. Because loading is asynchronous, this is how the first PlaySound of a
			// new key still makes a sound.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0) {
						last_sound_id = soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
					}
				}
			});
			soundPoolID[number_sound] = soundPool.load(this.getContext(), getResources().getIdentifier(name, "raw", package_name), 1);
			number_sound++;
		}
	}

	/**
	 * Plays a known key at full volume, priority 1, no loop and normal rate; an unknown key is
	 * loaded from the raw resource of the same name and plays when its load completes.
	 */
	void PlaySound(String key) {
		if (key == "")
			return;
		for (int i = 0; i < number_sound; i++) {
			if (key.compareTo(soundKey[i]) == 0) {
				last_sound_id = soundPool.play(soundPoolID[i], 1.0f, 1.0f, 1, 0, 1.0f);
				return;
			}
		}
		AddSound(key, key);
	}

	/**
	 * Only the most recent stream id is kept, so earlier sounds that overlap it keep playing.
	 */
	void StopLastSound() {
		if (last_sound_id != -9999) {
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}

	/**
	 * commit writes synchronously; it is reached from the render thread whenever the best score or
	 * the level changes.
	 */
	void SaveValue(String name, int value) {
		SharedPreferences preferences = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(name, value);
		edit.commit();
	}

	int LoadValue(String name) {
		SharedPreferences preferences = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		return preferences.getInt(name, 0);
	}

	/**
	 * Example at level 2: progress goes 0, 1, 2, 3, then the next call sets level 3 with progress
	 * 0. At level 99 with full progress nothing changes.
	 */
	void CongDiemLenCap() {
		if (level_percent < level * level - 1) {
			level_percent++;
			SaveValue("level_percent", level_percent);
		} else if (level < 99) {
			level++;
			level_percent = 0;
			SaveValue("level", level);
			SaveValue("level_percent", level_percent);
		}
	}

	/**
	 * GLSurfaceView.onPause stops the render thread, and the GL context may be lost, which is why
	 * onSurfaceCreated marks every texture for reload.
	 */
	public void Pause() {
		onPause();
		StopLastSound();
	}

	public void Resume() {
		onResume();
	}

	/**
	 * The SoundPool cannot play after release, so this is the last call on the view.
	 */
	public void Destroy() {
		for (int i = 0; i < image_name.length; i++) {
			image[i].destroy();
		}
		soundPool.release();
	}
	
	/**
	 * Draws at the image's natural size with its top-left corner at virtual (x, y); a name not in
	 * image_name draws nothing.
	 */
	void DrawImage2(GL10 gl, String name, float x, float y) {
		for (int z = 0; z < image_name.length; z++) {
			if (name.equals(image_name[z])) {
				// The deferred load runs on the GL thread, once after each surface creation.
				if (image_need_load[z]) {
					image_need_load[z] = false;
					image[z].load(getContext());
				}
				image[z].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[z].draw(gl, x * screenScaleWidth, y * screenScaleHeight,
					image[z].getWidth() * screenScaleWidth, image[z].getHeight() * screenScaleHeight, 0);
				return;
			}
		}
	}

	/**
	 * Like DrawImage2, but (x, y) is the centre of the image.
	 */
	void DrawImage2Center(GL10 gl, String name, float x, float y) {
		for (int z = 0; z < image_name.length; z++) {
			if (name.equals(image_name[z])) {
				if (image_need_load[z]) {
					image_need_load[z] = false;
					image[z].load(getContext());
				}
				image[z].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[z].draw(gl, (x - image[z].getWidth() / 2) * screenScaleWidth, (y - image[z].getHeight() / 2)
					* screenScaleHeight, image[z].getWidth() * screenScaleWidth,
					image[z].getHeight() * screenScaleHeight, 0);
				return;
			}
		}
	}

	/**
	 * Centred draw with a rotation passed to the texture; onDrawFrame passes v_x * 100, so the
	 * tilt follows sideways speed.
	 */
	void DrawImage2CenterAngle(GL10 gl, String name, float x, float y, float angle) {
		for (int z = 0; z < image_name.length; z++) {
			if (name.equals(image_name[z])) {
				if (image_need_load[z]) {
					image_need_load[z] = false;
					image[z].load(getContext());
				}
				image[z].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[z].draw(gl, (x - image[z].getWidth() / 2) * screenScaleWidth, (y - image[z].getHeight() / 2)
					* screenScaleHeight, image[z].getWidth() * screenScaleWidth,
					image[z].getHeight() * screenScaleHeight, angle);
				return;
			}
		}
	}

	/**
	 * Stretches the image to width by height virtual units; onDrawFrame uses it with dot_white for
	 * the road edges and dashes.
	 */
	void DrawImage3(GL10 gl, String name, float x, float y, float width, float height) {
		for (int z = 0; z < image_name.length; z++) {
			if (name.equals(image_name[z])) {
				if (image_need_load[z]) {
					image_need_load[z] = false;
					image[z].load(getContext());
				}
				image[z].prepare(gl, GL11.GL_CLAMP_TO_EDGE);
				image[z].draw(gl, x * screenScaleWidth, y * screenScaleHeight, width * screenScaleWidth,
					height * screenScaleHeight, 0);
				return;
			}
		}
	}
	
	private FloatBuffer vertexBuffer;
	private final class MyRenderer implements GLSurfaceView.Renderer {
		/**
		 * Each new context gets alpha test, blending with source factor ONE and no depth test. Old
		 * texture names belong to the lost context, so all textures are marked for reload.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			for (int i = 0; i < image_name.length; i++) {
				image_need_load[i] = true;
			}
		}

		/**
		 * The orthographic projection puts the origin at the top left with y growing downward,
		 * like touch coordinates. Example: a surface 900 px wide gives screenScaleWidth 2.0.
		 */
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glClearColor(0.3f, 0.3f, 0.3f, 1.0f);
			screenWidth = w;
			screenHeight = h;
			screenScaleWidth = screenWidth / 450.0f;
			screenScaleHeight = screenHeight / 800.0f;
			gl.glViewport(0, 0, screenWidth, screenHeight);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		/**
		 * Each frame clamps the elapsed time, runs the one-second timers and updates by state,
		 * then updates the crash shake and draws back to front.
		 */
		public void onDrawFrame(GL10 gl) {
			int car_frame_time;
			int car_frame_time_ST;
			float last_y;
			
			// Frame time
			long nowTime = System.currentTimeMillis();
			int elapsedTime = (int) (nowTime - lastTime);
			lastTime = nowTime;
			// A long gap, such as after resuming, advances the game by at most 100 ms in one
			// frame.
			if (elapsedTime > 100) {
				elapsedTime = 100;
			}

			// 1s
			timer_1s += elapsedTime;
			if (timer_1s >= 1000) {
				timer_1s = 0;
				// Each second has a 50% chance of the cd_car sound, and only while ready or
				// playing.
				if(rand.nextBoolean())
					if((game_status == STATUS_READY) || (game_status == STATUS_PLAY))
					PlaySound("cd_car");
				timer_60s = (timer_60s + 1) % 60; 
				// Level progress ticks every 60 s of rendering in every state, not only during
				// play.
				if(timer_60s == 0) {
					CongDiemLenCap();
				}
			}
			
			// Running
			switch (game_status) {
			case STATUS_READY:
				line_y += elapsedTime * LINE_V_Y;
				// Wraps by whole 100-unit dash periods so the pattern stays continuous; for
				// example 63 becomes -37.
				while(line_y > 50)
					line_y -= 100;
				break;
			case STATUS_PLAY:
				line_y += elapsedTime * LINE_V_Y;
				// The cap grows 0.002 units/ms per second and reaches 0.15 after 75 s of play from
				// a reset.
				if(v_x_max < 0.15f) {
					v_x_max += 0.000002f * elapsedTime;
					if(v_x_max > 0.15f)
						v_x_max = 0.15f;
				}
				while(line_y > 50)
					line_y -= 100;
				for(int i = 0; i < NUMBER_CAR; i++) {
					// Velocity is updated first, so the position step uses the new velocity.
					car[i].v_x += car[i].a_x * elapsedTime;
					car[i].x += car[i].v_x * elapsedTime;
					car_frame_time = 300;
					car_frame_time_ST = 100;
					// Positive acceleration steps the frame down toward 1 and negative up toward
					// 7, one step per 100 ms for the player and 300 ms for the others.
					if(car[i].a_x > 0) {
						if(car[i].car_frame > 1) {
							car[i].car_frame_ms += elapsedTime;
							if(i == 0) {
								if (car[i].car_frame_ms >= car_frame_time_ST) {
									car[i].car_frame_ms = 0;
									car[i].car_frame--;
								}
							} else {
								if (car[i].car_frame_ms >= car_frame_time) {
									car[i].car_frame_ms = 0;
									car[i].car_frame--;
								}
							}
						}					
					}
					if(car[i].a_x < 0) {
						if(car[i].car_frame < 7) {
							car[i].car_frame_ms += elapsedTime;
							if(i == 0) {
								if (car[i].car_frame_ms >= car_frame_time_ST) {
									car[i].car_frame_ms = 0;
									car[i].car_frame++;
								}
							} else {
								if (car[i].car_frame_ms >= car_frame_time) {
									car[i].car_frame_ms = 0;
									car[i].car_frame++;
								}
							}
						}					
					}
					// Computer cars reverse acceleration at plus or minus their own v_x_max and so
					// swing side to side; the player reverses only on a tap.
					if(i > 0) {
						if (car[i].v_x >= car[i].v_x_max) {
							car[i].a_x = -COM_CAR_A_X;
							car[i].car_frame_ms = 0;
						} else
						if (car[i].v_x <= -car[i].v_x_max) {
							car[i].a_x = COM_CAR_A_X;
							car[i].car_frame_ms = 0;
						}
						
						last_y = car[i].y;
						car[i].y += elapsedTime * COM_CAR_V_Y;
						// Compares the y before and after the move, so each car scores once as it
						// crosses y = 650.
						if(last_y < 650 && car[i].y >= 650) {
							CongDiem();
						}
						// Past 850 a car is below the screen. It goes back in 250 above the car
						// before it in the cycle, with car 1 following car 4, and gets a new look,
						// x, and a random share of the current cap.
						if (car[i].y > 850) {
							int i_pre = i > 1 ? i - 1 : NUMBER_CAR - 1;
							car[i].id = rand.nextInt(NUMBER_CAR_ID);
							car[i].x = 100 + rand.nextInt(250);
							car[i].y = car[i_pre].y - length_2_car;
							car[i].v_x = 0;
							car[i].v_x_max = rand.nextFloat() * v_x_max;
							if(rand.nextInt(2) == 0)
								car[i].a_x = COM_CAR_A_X;
							else
								car[i].a_x = -COM_CAR_A_X;
							car[i].car_frame = 4;
							car[i].car_frame_ms = 0;
						}
					}
				}
				// A hit means the centres are within 40 across and 90 along. Several hits in one
				// frame each replay the crash sound and reset rung_time to 750.
				for(int i = 1; i < NUMBER_CAR; i++) {
					if(Math.abs(car[0].x - car[i].x) < 40 &&
							Math.abs(car[0].y - car[i].y) < 90) { // CRASH
						game_status = STATUS_CRASH;
						PlaySound("cd_crash");
						rung_time = 750;
					}	
				}
				// Leaving the band 20..429 also crashes; the edge stripes are drawn at x 10 and
				// 430.
				if((car[0].x < 20) || (car[0].x >= 430)) { // CRASH
					game_status = STATUS_CRASH;
					PlaySound("cd_crash");
					rung_time = 750;
				}
				break;
			case STATUS_CRASH:
				break;
			}
	
			// CRASHED
			if(rung_time > 0) {
				rung_time -= elapsedTime;
				if(rung_time <= 0) {
					rung_time = 0;
					rung_y = rung_x = 0;
					time_nhap_nhay = 0;
					game_status = STATUS_GAME_OVER;
					// The ad view shows again 1 s after game over; OnAllReleased hides it when
					// play starts.
					SwingCarsActivity.adView.postDelayed(new Runnable() {
						@Override
						public void run() {
							SwingCarsActivity.adView.setVisibility(View.VISIBLE);
						}
					}, 1000);
				} else {
					rung_ms -= elapsedTime;
					if(rung_ms <= 0) {
						rung_ms = 50;
						// The offset shrinks with the time left: at rung_time 750 it is
						// nextInt(31) - 15, so -15..15, and at 100 it is nextInt(5) - 2.
						rung_x = rand.nextInt(rung_time / 25 + 1) - rung_time / 50;
						rung_y = rand.nextInt(rung_time / 25 + 1) - rung_time / 50;
					}
				}				
			}
			
			// Clear
			gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
			// Every draw below uses the unit quad set here.
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			
			// Road edges
			for(int j = 0; j < 2; j++) {
				DrawImage3(gl, "dot_white", j * 420 + 10 + rung_x, 0 + rung_y, 10, 800);
			}
			
			// Line
			for(int i = 0; i < 9; i++) {
				// Nine 50-high dashes spaced 100 apart, starting at line_y.
				DrawImage3(gl, "dot_white", 220 + rung_x, i * 100 + line_y + rung_y, 10, 50);
			}
			
			// Car
			for(int i = NUMBER_CAR - 1; i >= 0; i--) {
				DrawImage2CenterAngle(gl, String.format("car%d_%d", car[i].id + 1, car[i].car_frame), 
						car[i].x + rung_x, car[i].y + rung_y, car[i].v_x * 100);
			}
			
			// Score
			DrawImage2(gl, "jp_score_highest", 10, 90);
			// The number is drawn into a 60x30 bitmap at virtual (55, 95), right-aligned at bitmap
			// x 60.
			DrawString(gl, String.format("%d", swing_cars_score_highest),
					Paint.Align.RIGHT, 28, Typeface.NORMAL, Color.rgb(128, 128, 128), 55, 95, 60, 30, 60, 16);
			DrawImage2(gl, "cd_score", 140, 90);
			DrawString(gl, String.format("%d", swing_cars_score),
					Paint.Align.RIGHT, 28, Typeface.NORMAL, Color.rgb(128, 128, 128), 185, 95, 60, 30, 60, 16);
			
			// Status overlay
			switch(game_status) {
			case STATUS_READY:
				time_nhap_nhay += elapsedTime;
				// Blink: the image shows for the first 500 ms of each cycle and stays hidden until
				// the timer passes 1000, then the cycle restarts.
				if (time_nhap_nhay < 500) {
					DrawImage2Center(gl, "sc_tts", 225, 638);
				} else if (time_nhap_nhay > 1000){
					time_nhap_nhay = 0;
				}
				DrawImage2Center(gl, "sc_tt", 225, 400);
				break;
			case STATUS_GAME_OVER:
				time_nhap_nhay += elapsedTime;
				if (time_nhap_nhay < 500) {
					DrawImage2(gl, "cd_game_over", 96, 372);
				} else if (time_nhap_nhay > 1000){
					time_nhap_nhay = 0;
				}
				DrawImage2(gl, "cd_ok", 165, 632);
				break;
			}
		}
	}

	/**
	 * Rasterises str into a bitmap with Canvas, uploads it as a temporary texture and draws it on
	 * the unit quad at virtual (str_x, str_y). This repeats on every call, which is every frame
	 * for the scores. draw_x and draw_y are unscaled bitmap pixels.
	 */
	void DrawString(GL10 gl, String str, Paint.Align align, int text_size, int text_style, int text_color, 
			int str_x, int str_y, int bitmap_w, int bitmap_h, int draw_x, int draw_y) {
		// The UVs map the whole bitmap to the quad corners, in the same order as vertexBuffer.
		float[] uv = { 0, 0, 1, 0, 0, 1, 1, 1 };
		ByteBuffer fbb = ByteBuffer.allocateDirect(uv.length * 4);
		fbb.order(ByteOrder.nativeOrder());
		FloatBuffer uvBuffer = fbb.asFloatBuffer();
		uvBuffer.put(uv);
		uvBuffer.position(0);

		// Bitmap chứa chuỗi
		Paint textpaint;
		Bitmap textbitmap;
		Canvas textcanvas;
		textbitmap = Bitmap.createBitmap(bitmap_w, bitmap_h, Bitmap.Config.ARGB_8888);
		textcanvas = new Canvas(textbitmap);
		textbitmap.eraseColor(Color.TRANSPARENT);
		textpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textpaint.setTypeface(Typeface.create("Arial", text_style));
		textpaint.setTextSize(text_size);
		textpaint.setColor(text_color);
		textpaint.setTextAlign(align);
		// Lowers the baseline by a third of the text size; size 28 at draw_y 16 gives baseline 25
		// in a 30-high bitmap.
		textcanvas.drawText(str, draw_x, draw_y + text_size / 3, textpaint);
		
		// Tạo texture từ bitmap chuỗi
		int textures[] = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, textbitmap, 0);
		
		// Draw chuỗi text
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);
		gl.glPushMatrix();
		// The quad spans -0.5..0.5, so translating to the rectangle's centre and scaling by its
		// pixel size fills the rectangle exactly.
		gl.glTranslatef((str_x + bitmap_w / 2) * screenScaleWidth, (str_y + bitmap_h / 2) * screenScaleHeight, 0.0f);
		gl.glRotatef(0, 0, 0, 1);
		gl.glScalef(bitmap_w * screenScaleWidth, bitmap_h * screenScaleHeight, 0.0f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();

		// The bitmap and texture are freed after the draw, so nothing is cached between frames.
		textbitmap.recycle();
		GLES10.glDeleteTextures(1, textures, 0);
	}

	/**
	 * At 999 nothing happens. Otherwise it adds a point, plays the score sound, and saves the best
	 * score the moment it is beaten.
	 */
	void CongDiem() {
		if (swing_cars_score >= 999) {
		} else {
			swing_cars_score++;
			if(swing_cars_score_highest < swing_cars_score) {
				swing_cars_score_highest = swing_cars_score;
				SaveValue("swing_cars_score_highest", swing_cars_score_highest);
			}		
			PlaySound("cd_score");
		}		
	}

	/**
	 * Returns false after resetting from game over and true in every other state.
	 */
	public boolean onBackPressed() {
		if(game_status == STATUS_GAME_OVER) {
			ResetGame();
			return false;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int iPointId;
		float x;
		float y;
		iPointId = event.getActionIndex();
		// Turns the action index into the stable pointer id passed to the handlers.
		iPointId = event.getPointerId(iPointId);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				iPointId = event.getPointerId(i);
				x = event.getX(i) / screenScaleWidth;
				y = event.getY(i) / screenScaleHeight;
				OnAllMoved(iPointId, x, y);
			}
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			x = event.getX(event.getActionIndex()) / screenScaleWidth;
			y = event.getY(event.getActionIndex()) / screenScaleHeight;
			OnAllPressed(iPointId, x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			x = event.getX(event.getActionIndex()) / screenScaleWidth;
			y = event.getY(event.getActionIndex()) / screenScaleHeight;
			OnAllReleased(iPointId, x, y);
			break;
		}

		return true;
	}

	/**
	 * Each press during play reverses the player's acceleration, so a tap swings the car the other
	 * way; the other states ignore presses.
	 */
	void OnAllPressed(int iPointId, float x, float y) {
		switch (game_status) {
		case STATUS_READY:
			break;
		case STATUS_PLAY:
			car[0].a_x = -car[0].a_x;
			car[0].car_frame_ms = 0;
			PlaySound("sc_car");
			break;
		case STATUS_CRASH:
			break;
		case STATUS_GAME_OVER:
			break;
		}
	}

	void OnAllMoved(int iPointId, float x, float y) {
	}

	/**
	 * A round starts on release, so the tap that starts it does not also steer. At game over, only
	 * a release inside the 120x120 OK box (x 164..283, y 632..751) restarts.
	 */
	void OnAllReleased(int iPointId, float x, float y) {
		switch (game_status) {
		case STATUS_READY:
			PlaySound("sc_car");
			game_status = STATUS_PLAY;
			SwingCarsActivity.adView.setVisibility(View.GONE);
			break;
		case STATUS_PLAY:
			break;
		case STATUS_CRASH:
			break;
		case STATUS_GAME_OVER:
			if(y >= 632 && y < 752 && x >= 164 && x < 284) {
				PlaySound("cd_click");
				ResetGame();
			}
			break;
		}
	}

	/**
	 * id picks the image set, (x, y) is the centre in virtual units, and v_x and a_x are per-ms
	 * sideways speed and acceleration. v_x_max bounds computer swings, and car_frame (1..7) with
	 * car_frame_ms drives the tilt animation.
	 */
	class SCar {
		int id;
		float x;
		float y;
		float v_x;
		float a_x;
		float v_x_max;
		int car_frame;
		int car_frame_ms;
	}
}
