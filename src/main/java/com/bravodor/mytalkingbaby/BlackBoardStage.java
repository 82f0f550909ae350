/*
 * A finger-painting board drawn with OpenGL ES 1.0 over a fixed 720x1280 design area, scaled to
 * the screen width and centred vertically. Touches are converted into design coordinates, tracked
 * in ten pointer slots and painted into an off-screen bitmap. Each frame that bitmap is uploaded
 * as a texture and drawn over the board background, with a row of eight crayons and an eraser, the
 * selected one slid upward. A tap near the bottom edge picks the tool. The render thread also
 * frees idle pointer slots once a second and adds one progress point per minute to a level saved
 * in shared preferences.
 */
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BlackBoardStage extends GLSurfaceView {
	
	/**
	 * A unit square centred on the origin, drawn as a triangle strip and stretched by the
	 * model-view matrix to each image's rectangle.
	 */
	private FloatBuffer vertexBuffer;  // buffer holding the vertices
	String package_name = "com.bravodor.mytalkingbaby";
	Context context;
    /**
     * The time of the previous frame; it is set at construction, so the first frame's tick also
     * passes through the 100 ms clamp.
     */
    long lastTime = System.currentTimeMillis();
	/**
	 * Milliseconds collected toward the next one-second tick.
	 */
	int timer_1s = 0;
	/**
	 * Counts seconds 0 to 59; wrapping back to 0 adds a progress point.
	 */
	int timer_60s = 0;
	
    SoundPool soundPool; 
	/**
	 * Once eight keys are registered, PlaySound of a new key neither loads nor plays anything.
	 */
	static final int MAX_NUMBER_SOUND = 8;
	int[] soundPoolID;
	String[] soundKey;
	int number_sound = 0;
	/**
	 * -9999 means no stream to stop; touch slots use the same value to mark a free slot.
	 */
	int last_sound_id = -9999;
	
	/**
	 * One tracked pointer: its pointer id (-9999 when free), the seconds left before it is
	 * dropped, the gesture's start point and the last point drawn.
	 */
	class STouch {
		int id, time_out;
		float x_dau, y_dau;
		float x_truoc, y_truoc;
	};
	
	/**
	 * Index into paint_draw: 0 to 7 are the crayon colours and 8 is the eraser.
	 */
	int select_pen;
	/**
	 * How far each tool is raised, in design units above its rest position; 70 is fully raised.
	 */
	float[] pen_y;
	
	STouch[] touch;
	
	Bitmap bitmap_draw;
    Canvas canvas_draw;
    Paint[] paint_draw;
    String[] image_name;
    Texture[] image;
    /**
     * True where a texture must be loaded before its next draw.
     */
    boolean[] image_need_load;
    
    int level;    
    int level_percent;
    
    int screenHeight;
    int screenWidth;
    float screenScaleWidth;
    float screenScaleHeight;
    /**
     * The screen pixels above the design area; they are added when drawing and subtracted from the
     * touch y.
     */
    float shift_y;
    
    public BlackBoardStage(Context context, AttributeSet att) {
		super(context, att);
		this.context = context;
		// At most four streams play at once.
		soundPool  = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPoolID = new int[MAX_NUMBER_SOUND];
		soundKey = new String[MAX_NUMBER_SOUND];
		touch = new STouch[10];
		// The bitmap uses design units, so strokes keep their place on any screen size.
		bitmap_draw = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        canvas_draw = new Canvas(bitmap_draw);
        paint_draw = new Paint[9];
        pen_y = new float[9];
        image_name = new String[] {"bb_b", "bb_c",
                "bb_p1", "bb_p2", "bb_p3", "bb_p4", "bb_p5",
                "bb_p6", "bb_p7", "bb_p8"};
        image = new Texture[image_name.length];
        image_need_load = new boolean[image_name.length];
		
		
		// Requests an 8-bit RGBA surface with no depth or stencil buffer; GLSurfaceView needs this
		// before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		setRenderer (new MyRenderer() );
    
	    float[] vertices = {
	            -0.5f, -0.5f,  0.0f,
	             0.5f, -0.5f,  0.0f,
	            -0.5f,  0.5f,  0.0f,
	             0.5f,  0.5f,  0.0f,
	    };

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); // (# of coordinate values * 4 bytes per float)
        // A direct buffer in native byte order lets GL read the floats in place.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        InitValue();             
	
	}

	/**
	 * Restores the saved progress and builds the touch slots, paints and textures. The constructor
	 * runs it once.
	 */
	void InitValue() {
        level = LoadValue("level");
        // A missing key reads as 0, so the first run starts at level 1.
        if (level < 1)
            level = 1;
        if (level > 99)
            level = 99;
        
        level_percent = LoadValue("level_percent");
        if (level_percent < 0)
        	level_percent = 0;
        // Level L holds points 0 through L*L-1. At level 3, for example, a stored 12 becomes 8.
        if (level_percent > (level * level - 1))
        	level_percent = level * level - 1;
        
        for (int i=0; i<10; i++) {
        	touch[i] = new STouch();
        	touch[i].id = -9999;
        }
        
        for (int i=0; i<9; i++) {
        	paint_draw[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
        	// Crayons draw 10-unit lines; the eraser's 60-unit line matches its 30-radius dots.
        	if (i < 8)
        		paint_draw[i].setStrokeWidth(10);
        	else
        		paint_draw[i].setStrokeWidth(60);
        }
        
        paint_draw[0].setColor(Color.rgb(255, 255, 255));
        paint_draw[1].setColor(Color.rgb(255, 239, 0));
        paint_draw[2].setColor(Color.rgb(247, 147, 30));
        paint_draw[3].setColor(Color.rgb(229, 78, 77));
        paint_draw[4].setColor(Color.rgb(216, 17, 124));
        paint_draw[5].setColor(Color.rgb(127, 63, 152));
        paint_draw[6].setColor(Color.rgb(0, 110, 183));
        paint_draw[7].setColor(Color.rgb(0, 147, 82));        
        // CLEAR makes the covered bitmap pixels transparent, so the board background shows through
        // again.
        paint_draw[8].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
		for (int i=0; i<image_name.length; i++) {
			// Only the resource id is looked up here; the pixels are loaded on the first draw.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}

        ResetGame();
	
	}
	
	/**
	 * Lowers every tool, raises crayon 0 fully and wipes the drawing layer to transparent.
	 */
	void ResetGame() {
        for (int i=0; i<9; i++)
        	pen_y[i] = 0;
        
        select_pen = 0;
        pen_y[select_pen] = 70;
        bitmap_draw.eraseColor(0);
	
	}
	
	/**
	 * Registers a raw resource under a key. A key that is already present is ignored.
	 */
	void AddSound(String sound_key, String sound_name) {
		for (int i=0; i<number_sound; i++)
			if (sound_key.compareTo(soundKey[i]) == 0)
				return;
		
		if (number_sound < MAX_NUMBER_SOUND) {
			soundKey[number_sound] = sound_key;
			
			// The listener belongs to the whole pool, so each finished load plays its sample at
			// once. That is how the first PlaySound of a new key is heard.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0)
						last_sound_id = soundPool.play(sampleId, (float) 1.0, (float) 1.0, 1, 0, (float) 1.0);
				}
			});
			
			// load returns a sample id right away; decoding finishes later and is reported to the
			// listener.
			soundPoolID[number_sound] = soundPool.load(getContext(),
					getResources().getIdentifier(sound_name, "raw", package_name), 1);
			
			number_sound++;
		}
	}
	
	/**
	 * Plays a sample by key and loads the raw resource of the same name on first use.
	 */
	void PlaySound(String sound_key) {
		if (sound_key == "")
			return;
		
		for (int i=0; i<number_sound; i++)
			if (sound_key.compareTo(soundKey[i]) == 0) {
				last_sound_id = soundPool.play(soundPoolID[i], (float) 1.0, (float) 1.0, 1, 0, (float) 1.0);
				return;
			}
        
        AddSound(sound_key, sound_key);
	}
	
	void StopLastSound() {
		// Only the most recently started stream can be stopped here; earlier streams keep playing.
		if (last_sound_id != -9999) {
			soundPool.stop(last_sound_id);        
			last_sound_id = -9999;
		}
	}
	
	void SaveValue(String key_name, int value) {
        SharedPreferences settings = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);

	    // We need an Editor object to make preference changes.
	    SharedPreferences.Editor ed = settings.edit();
	    ed.putInt(key_name, value);
	    // commit writes the change before returning, on whichever thread calls it; from
	    // CongDiemLenCap that is the render thread.
	    ed.commit();
	
	}
	
	int LoadValue(String key_name) {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
        return settings.getInt(key_name, 0);
	}
	
	/**
	 * Adds one progress point. When the level is full, it moves to the next level with zero
	 * points: level 2 with 3 points becomes level 3 with 0. A full level 99 stays unchanged.
	 */
	void CongDiemLenCap() {
		if (level_percent < (level * level - 1)) {
			level_percent = level_percent + 1;
			SaveValue("level_percent", level_percent);
		} else {
			if (level < 99) {
				level = level + 1;
				level_percent = 0;
				SaveValue("level", level);
				SaveValue("level_percent", level_percent);
			}
		}
	
	}
	
	public void Pause() {
		// GLSurfaceView.onPause stops the render thread until Resume calls onResume.
		onPause();
		StopLastSound();
	}
	
	public void Resume() {
		onResume();
	}
	
	/**
	 * Frees every texture and the sound pool; no sound can be played afterward.
	 */
	public void Destroy() {
        for (int i=0; i<image_name.length; i++) {
        	image[i].destroy();
        }
        
        soundPool.release();
	}

    /**
     * Draws the named texture at design coordinates, converted to screen pixels by scale and
     * shift_y. An unknown name draws nothing.
     */
    void DrawImage2(GL10 gl, String name, float x, float y) {
            for (int i=0; i<image_name.length; i++) {
                    if (name.equals(image_name[i])) {
                            if (image_need_load[i]) {
                                    image_need_load[i] = false;
                                    image[i].load(getContext());
                            }
                            
                            image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                            image[i].draw(gl, x * screenScaleWidth, y * screenScaleHeight + shift_y,
                                            image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight, 0);
                    }
            }
    }

    /**
     * Like DrawImage2, but x and y are already screen pixels and only the size is scaled.
     */
    void DrawImage2NotScale(GL10 gl, String name, float x, float y) {
            for (int i=0; i<image_name.length; i++) {
                    if (name.equals(image_name[i])) {
                            if (image_need_load[i]) {
                                    image_need_load[i] = false;
                                    image[i].load(getContext());
                            }
                            
                            image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
                            image[i].draw(gl, x, y,
                                            image[i].getWidth() * screenScaleWidth, image[i].getHeight() * screenScaleHeight, 0);

                    }
            }
    }

	/**
	 * Each frame this uploads the whole drawing bitmap into a new texture, draws it over the
	 * design area and deletes it. That way strokes added by touch events appear on the next frame.
	 */
	void DrawBitmap(GL10 gl) {
        // texture coordinates for the bitmap
        float texturePoints[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
        };
	
        // initialize buffer for texture points
        ByteBuffer temp = ByteBuffer.allocateDirect(texturePoints.length * 4);
        temp.order(ByteOrder.nativeOrder());
        FloatBuffer texture_buffer = temp.asFloatBuffer();
        texture_buffer.put(texturePoints);
        texture_buffer.position(0);        
        
        int[] texBitmap = new int[1];

        // Generate texture in OpenGL
        gl.glGenTextures(1, texBitmap, 0);

        // Associated texture with bitmap
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texBitmap[0]);

        // Set filtering to bitmap
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);

        // repeats the texture indefinitely
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_draw, 0);

        // Enable bitmap texture rendering
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texBitmap[0]);

        // Clamping keeps the edge texels from sampling the opposite side of the bitmap.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Enable the texture state
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Points to the buffer where the code for texture is stored
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture_buffer);

        gl.glPushMatrix();

        // Moves the unit square's centre to the centre of the design area, for example (540, 960 +
        // shift_y) at scale 1.5.
        gl.glTranslatef(720/2 * screenScaleWidth, 1280/2 * screenScaleHeight + shift_y, 0);
        gl.glRotatef(0, 0.0f, 0.0f, 1.0f);
        // Stretches the square over the scaled area. The projection points y downward, so texture
        // (0,0) lands at the top-left and the bitmap is not flipped.
        gl.glScalef(720 * screenScaleWidth, 1280 * screenScaleHeight, 0);

        // draw 4 vertices
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();
        
        // The texture is deleted right after drawing, so none pile up across frames.
        GLES10.glDeleteTextures(1, texBitmap, 0);

	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
	    // The masked action drops the pointer index, so POINTER_DOWN and POINTER_UP match for any
	    // finger.
	    int action = event.getActionMasked();
	    int index = event.getActionIndex();
	    int pointerId = event.getPointerId(index);
	    
	    switch (action) {
	    	
		    case MotionEvent.ACTION_DOWN:
		    case MotionEvent.ACTION_POINTER_DOWN:
		    	// Converts screen pixels to design units: subtract the vertical margin, then
		    	// divide by the scale.
		    	OnAllPressed(pointerId, event.getX(index) / screenScaleWidth, (event.getY(index) - shift_y) / screenScaleHeight);
		        break;
		    	
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_POINTER_UP:
		    case MotionEvent.ACTION_CANCEL:
		    	OnAllReleased(pointerId, event.getX(index) / screenScaleWidth, (event.getY(index) - shift_y) / screenScaleHeight);
		        break;
		    	
		    case MotionEvent.ACTION_MOVE:
		        
		    	int pointerCount = event.getPointerCount();
		        // A MOVE event carries every active pointer, not only the action index, so all of
		        // them are updated.
		        for (index = 0; index < pointerCount; index++) {
		        	pointerId = event.getPointerId(index);
		        	OnAllMoved(pointerId, event.getX(index) / screenScaleWidth, (event.getY(index) - shift_y) / screenScaleHeight);
		        }
		        break;
	    }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
	}
	
	/**
	 * Claims the first free slot for the new pointer and starts its stroke there.
	 */
	void OnAllPressed(int pointerId, float x, float y) {
    	int id;
		for (id=0; id<10; id++) {
			if (touch[id].id == -9999) {
				touch[id].id = pointerId;
				touch[id].x_dau = touch[id].x_truoc = x;
				touch[id].y_dau = touch[id].y_truoc = y;
				touch[id].time_out = 5;
				break;
			}
		}
		// With all ten slots busy the press is ignored, and later moves of that pointer find no
		// slot.
		if (id == 10)
			return;
		
		// touches on the pen tray at the bottom of the screen don't draw
		if ((y + 150) * screenScaleHeight + shift_y >= screenHeight
				&& (x >= 30 && x < 510 || x >= 590 && x < 690))
			return;
		
		// A dot at the press point lets a tap with no movement leave a mark. A press in the tray
		// still holds its slot, so its release can pick a tool.
		if (select_pen != 8)
			canvas_draw.drawCircle(x, y, 5, paint_draw[select_pen]);
		else
			canvas_draw.drawCircle(x, y, 30, paint_draw[select_pen]);
		
		PlaySound("tick1");
    }
    
    void OnAllMoved(int pointerId, float x, float y) {
    	int id;
    	for (id=0; id<10; id++) {
    		if (touch[id].id == pointerId) {
    			touch[id].time_out = 5;
    			break;
    		}
    	}
		// A pointer with no slot, whether it was never given one or was dropped by the timeout,
		// draws nothing.
		if (id == 10)
			return;
		
		// The line uses the current tool, so switching tools mid-stroke changes the rest of the
		// stroke.
		canvas_draw.drawLine(touch[id].x_truoc, touch[id].y_truoc, x, y, paint_draw[select_pen]);
		
		// A round dot at each point fills the joins between thick line segments.
		if (select_pen != 8)
			canvas_draw.drawCircle(x, y, 5, paint_draw[select_pen]);
		else
			canvas_draw.drawCircle(x, y, 30, paint_draw[select_pen]);

		touch[id].x_truoc = x;
		touch[id].y_truoc = y;
	
    }

    /**
     * Frees the pointer's slot, and if the gesture was a short tap in the tray strip, picks a
     * tool.
     */
    void OnAllReleased(int pointerId, float x, float y) {
    	int id;
    	for (id=0; id<10; id++) {
    		if (touch[id].id == pointerId) {
        		touch[id].id = -9999;
                break;
    		}
    	}
    	if (id == 10)
    		return;
    	
    	// The tap moved less than 20 design units on each axis from its start and ended within 150
    	// units of the screen's bottom edge.
    	if (Math.abs(x - touch[id].x_dau) < 20 && Math.abs(y - touch[id].y_dau) < 20 &&
    			(y + 150) * screenScaleHeight + shift_y >= screenHeight) {
    		if (x >= 30 && x < 510) {
        		// Each crayon is 60 units wide starting at x 30: x 200 gives (200-30)/60 = 2, the
        		// third crayon.
        		int select = ((int) x - 30) / 60;
        		if (select < 0)
        			select = 0;
                if (select > 7)
                    select = 7;
        		select_pen = select;
        		PlaySound("tick1");
    		} else if (x >= 590 && x < 690) {
        		select_pen = 8;
        		PlaySound("tick1");
    		}
    	}
    		
    }
    
    /**
     * Always lets the activity close.
     */
    public boolean onBackPressed() {
    	return true;
    }

    private final class MyRenderer implements Renderer {
		
    	@Override
        public void onSurfaceCreated(GL10 GL, EGLConfig config) {
			GL.glEnable(GL10.GL_ALPHA_TEST);
			GL.glEnable(GL10.GL_BLEND);
			// The source colour is added unscaled, which suits the premultiplied alpha of Android
			// bitmaps.
			GL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			GL.glDisable(GL10.GL_DEPTH_TEST);
			
			GL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
			GL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			
			// A new surface brings a new GL context, so each texture is marked to load again on
			// its next draw.
			for (int i=0; i<image_name.length; i++)
				 image_need_load[i] = true;
			
    	}
        
        @Override
        public void onSurfaceChanged(GL10 GL, int width, int height) {
        	GL.glClearColor(0.2f, 0.2f, 0.2f, 1);//entre 0 et 1

        	screenWidth = width;
        	screenHeight = height;
        	
           // The width sets one scale for both axes so the design area keeps its shape. On a
           // 1080x2160 screen the scale is 1.5 and shift_y is (2160-1920)/2 = 120.
           screenScaleWidth = screenWidth / 720.0f;
           screenScaleHeight = screenScaleWidth;

           // center the 720x1280 design area vertically
           shift_y = (screenHeight - screenScaleWidth * 1280) / 2;
        	
        	// The viewport covers the whole screen, letterbox margins included.
        	GL.glViewport(0, 0, screenWidth, screenHeight);
        	
            GL.glMatrixMode(GL10.GL_PROJECTION);
            GL.glLoadIdentity();
        	
            // A pixel-space projection with y growing downward, matching touch coordinates.
            GL.glOrthof(0.0f, screenWidth, screenHeight, 0.0f, -1.0f, 1.0f);
            GL.glMatrixMode(GL10.GL_MODELVIEW);
            GL.glLoadIdentity();
        	
        	
        }
        
        @Override
        public void onDrawFrame(GL10 GL) {
        	long curTime = System.currentTimeMillis();
        	// Milliseconds since the previous frame, clamped to 100 so a stall or pause does not
        	// jump the timers or the pen animation forward.
        	int time_tick = (int) (curTime - lastTime);
        	lastTime = curTime;
        	if (time_tick > 100)
        		time_tick = 100;

            timer_1s += time_tick;
            if (timer_1s >= 1000) {
            	// The timer is reset rather than reduced by 1000, so any overshoot past 1000 ms is
            	// dropped.
            	timer_1s = 0;
            	
            	// Every move resets time_out to 5 and it drops by one each second, so a slot with
            	// no move for six seconds is freed.
            	for (int id=0; id<10; id++) {
            		if (touch[id].id != -9999) {
            			if (touch[id].time_out > 0)
            				touch[id].time_out -= 1;
            			else
            				touch[id].id = -9999;
            		}
            	}
            	
		        // Only rendered frames advance this, so a minute spent paused adds no progress.
		        timer_60s += 1;
		        timer_60s %= 60;
		        if (timer_60s == 0)
		        	CongDiemLenCap();
            }
            
            // The selected tool rises toward 70 and the others sink toward 0 at 0.5 units per ms,
            // so a full slide takes 140 ms.
            for (int index=0; index<9; index++) {
            	if (index == select_pen) {
            		if (pen_y[index] < 70) {
                		pen_y[index] += time_tick * 0.5f;
                		if (pen_y[index] > 70)
                			pen_y[index] = 70;
            		}
            	} else {
            		if (pen_y[index] > 0) {
                		pen_y[index] -= time_tick * 0.5f;
                		if (pen_y[index] < 0)
                			pen_y[index] = 0;
            		}
            	}
            }
            
            GL.glClear(GL10.GL_COLOR_BUFFER_BIT);
            
            // Every textured quad is built on this unit square.
            GL.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);	            	
        	
        	// Draw order is the background, then the drawing layer, then the tools on top.
        	DrawImage2(GL, "bb_b", 0, 0);
        	DrawBitmap(GL);
        	
        	// Crayons bb_p1 to bb_p8 sit at design x 40, 100, up to 460. Their y is measured from
        	// the screen's bottom edge rather than the design area, so a larger pen_y lifts the
        	// crayon.
        	for (int index=0; index<8; index++)
        		DrawImage2NotScale(GL, String.format("bb_p%d", index + 1), (40 + index * 60) * screenScaleWidth, screenHeight - (80 + pen_y[index]) * screenScaleHeight);

        	DrawImage2NotScale(GL, "bb_c", 600 * screenScaleWidth, screenHeight - (80 + pen_y[8]) * screenScaleHeight);
        }
    }
}
