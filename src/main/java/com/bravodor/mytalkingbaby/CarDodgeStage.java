/*
 * Runs a two-car dodging game on an OpenGL ES 1.0 surface: the renderer thread advances and draws
 * the game each frame, while touch handlers on the UI thread change lanes and switch states. Both
 * cars follow a closed loop of 8 cells taken from one of 12 layouts on a 3-by-3 grid; a tap moves
 * the player's car to the other lane, while the other car drives the opposite way and sometimes
 * swaps lanes. The state goes READY to PLAY (start button), PLAY to CRASH (collision), CRASH to
 * GAME_OVER (both cars stop), and back to READY through ResetGame (OK button or back key). All
 * drawing uses a fixed 450 by 800 layout scaled to the screen, and level progress, level and best
 * score are kept in SharedPreferences.
 */
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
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

public class CarDodgeStage extends GLSurfaceView
{	
	String package_name = "com.bravodor.mytalkingbaby";
    static final int STATUS_READY = 0;
    static final int STATUS_PLAY = 1;
    static final int STATUS_CRASH = 2;
    static final int STATUS_GAME_OVER = 3;
    /**
     * Bounds passed to rand: NUMBER_ROAD rows in road, and NUMBER_TREE_ID and NUMBER_CAR_ID sprite
     * variants, whose ids become the 1-based suffixes of the cd_t and cd_c image names;
     * NUMBER_BACK_COLOR is the count of RGB triples in color.
     */
    static final int NUMBER_ROAD = 12;
    static final int NUMBER_TREE_ID = 3;
    static final int NUMBER_CAR_ID = 8;
    static final int NUMBER_BACK_COLOR = 3;
    int screenWidth;
	int screenHeight;
	/**
	 * Factors from the 450 by 800 layout space to pixels, set in onSurfaceChanged; drawing
	 * multiplies layout coordinates by them and touch handling divides pixel coordinates by them.
	 */
	float screenScaleWidth;
	float screenScaleHeight;
	Random rand = new Random();
	/**
	 * Time of the previous frame; onDrawFrame measures dt in milliseconds from it and then
	 * overwrites it.
	 */
	long lastTime = System.currentTimeMillis();
	/**
	 * timer_1s collects milliseconds until a full second passes; timer_60s counts those seconds
	 * modulo 60, and each wrap to 0 grants one step of level progress.
	 */
	int timer_1s = 0;
	int timer_60s = 0;
	/**
	 * level stays within 1..99; level_percent counts elapsed minutes inside the level, from 0 up
	 * to level*level-1, so level L takes L*L minutes of running frames to finish.
	 */
	int level;
	int level_percent;
	int car_dodge_score;
	int car_dodge_score_highest;
	/**
	 * The cars start 135 units into cell 0, so the first time the player's car finishes cell 0 the
	 * pass is not scored; this flag skips exactly that pass.
	 */
	boolean first_score;
	int game_status;
	/**
	 * Set to 1 by ResetGame and raised only during PLAY, by 0.00005 per millisecond, so it reaches
	 * the cap of 3 after 40 seconds.
	 */
	float speed; //0->3 (3 = 1 vong mat 2 giay)
	/**
	 * Milliseconds into the blink cycle of the READY and GAME_OVER overlays: shown while below
	 * 500, hidden until it passes 1000, then restarted from 0.
	 */
	int time_nhap_nhay;
	static final int MAX_NUMBER_SOUND = 8;
	/**
	 * At most 4 sounds play at once; soundKey and soundPoolID are parallel arrays, filled in order
	 * up to number_sound.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	int[] soundPoolID = new int[MAX_NUMBER_SOUND];
	String[] soundKey = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	/**
	 * -9999 marks that no stream is recorded, so StopLastSound has nothing to stop.
	 */
	int last_sound_id = -9999;
	/**
	 * Three RGB triples for the clear colour; triple k starts at index k*3, with k taken from
	 * back_color.
	 */
	static final float[] color = 
	{
		0.67f, 0.89f, 0.51f,
		0.86f, 0.86f, 0.86f,
		0.85f, 0.77f, 0.60f
	};
	int back_color;
	/**
	 * ResetGame can run on the UI thread, where GL calls cannot be made, so it only raises this
	 * flag; the next frame applies the clear colour and lowers it.
	 */
	boolean reset_back_color = false;
	/**
	 * Twelve loops of 8 cells, one row per layout, picked by road_id. A value v names a cell of a
	 * 3-by-3 grid at column v%3 and row v/3 (v = 5 gives column 2, row 1), whose top-left in
	 * layout space is (180*column-45, 180*row+130). Each cell's road piece and each car's path are
	 * chosen from the rows and columns of the cells before and after it in the row, wrapping from
	 * the last to the first.
	 */
	static final int[] road =
	{
		7, 8, 5, 2, 1, 0, 3, 6,
		3, 6, 7, 8, 5, 2, 1, 0,
		5, 2, 1, 0, 3, 6, 7, 8,
		1, 0, 3, 6, 7, 8, 5, 2,
		7, 8, 5, 4, 1, 0, 3, 6,
		3, 6, 7, 8, 5, 4, 1, 0,
		7, 8, 5, 2, 1, 4, 3, 6,
		5, 2, 1, 4, 3, 6, 7, 8,
		1, 0, 3, 6, 7, 4, 5, 2,
		3, 6, 7, 4, 5, 2, 1, 0,
		1, 0, 3, 4, 7, 8, 5, 2,
		5, 2, 1, 0, 3, 4, 7, 8
	};
	/**
	 * Row index into road; -1 only until the first ResetGame picks one.
	 */
	int road_id = -1;
	/**
	 * pos is one of 8 slots on a 2-column, 4-row grid (column pos%2, row pos/2); id picks the cd_t
	 * sprite.
	 */
	class STree
	{
		int pos;
		int id;
	};
	STree[] tree = new STree[5];
	/**
	 * road_index is the car's cell within the layout row. pos is progress through that cell:
	 * 0..180 units on straights, 0..90 degrees on corners. dir_up means moving to higher indices.
	 * lanes69 is the target lane: r eases towards 69 when true and 111 when false. During a crash
	 * r is reused as the distance flown from the crash point. x, y and angle are the layout-space
	 * pose, recomputed every frame.
	 */
	class SCar
	{
		int road_index; //0->7
		int id;
		float pos; //goc (0->180) = khoang cach tu 0->180 (1 vong mat 2 giay)
		boolean dir_up; //la di len
		boolean lanes69; //true=lanes 6-9 - false=lanes 1-11
		float r; //=(69->111), (100->80)
		float x, y, angle;
		float crash_x, crash_y, crash_angle, crash_vr, crash_vangle;
	};
	/**
	 * car[0] is the player's car, the only one that scores and reacts to taps; car[1] is the
	 * oncoming car.
	 */
	SCar[] car = new SCar[2];
	Context context;
	
	
    public CarDodgeStage(Context c, AttributeSet attr)
    {
    	super(c, attr);
    	context = c;
    	// Asks for an 8-bit RGBA surface with no depth or stencil buffer; the renderer draws in
    	// painter's order with the depth test off.
    	setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    	setRenderer(new MyRenderer());
    	
        // A unit square centred on the origin, in triangle-strip order; DrawString translates and
        // scales it to its text box. The buffer must be direct and in native order because GL
        // reads it outside the Java heap.
        float vertices[] = 
        {
        	-0.5f, -0.5f, 0,
			0.5f, -0.5f, 0,
			-0.5f, 0.5f, 0,
			0.5f, 0.5f, 0
        };
        ByteBuffer vbb;
        
        vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        InitValue();
    }
    
    /**
     * Persisted values are clamped so that a missing key, read as 0, or a stored value out of
     * range still gives level 1..99, progress 0..level*level-1 and a best score of 0..999. Trees,
     * cars and one Texture per image name are then created, and a round is started.
     */
    void InitValue()
    {
    	level = LoadValue("level");
    	if (level < 1) level = 1;
    	if (level > 99) level = 99;
    	level_percent = LoadValue("level_percent");
    	if (level_percent < 0) level_percent = 0;
    	if (level_percent > level * level - 1) level_percent = level * level - 1;
    	car_dodge_score_highest = LoadValue("car_dodge_score_highest");
    	if (car_dodge_score_highest < 0) car_dodge_score_highest = 0;
    	if (car_dodge_score_highest > 999) car_dodge_score_highest = 999;
    	
    	for (int i = 0; i < 5; i++) tree[i] = new STree();
    	for (int i = 0; i < 2; i++) car[i] = new SCar();
    	
    	// Resource ids are resolved by image name among the drawables; the pixels are loaded only
    	// on first draw, because no GL context exists yet.
    	for (int i = 0; i < image_name.length; i++)
		{
    		image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
    		image_need_load[i] = true;
		}
    	
    	ResetGame();
    }
    
    /**
     * Puts every piece of round state back to READY values; both the GAME_OVER OK button and the
     * back key come here.
     */
    void ResetGame()
    {
    	boolean ok;
    	// Draws a slot from 0..7 and retries until it differs from every earlier tree, so the five
    	// trees take distinct slots.
    	for (int i = 0; i < 5; i++)
		{
    		do
			{
    			tree[i].pos = rand.nextInt(8);
    			ok = true;
    			for (int j = 0; j < i; j++)
				{
    				if (tree[i].pos == tree[j].pos)
					{
    					ok = false;
    					break;
					}
				}
			}
    		while (!ok);
    		tree[i].id = rand.nextInt(NUMBER_TREE_ID);
		}
    	
    	road_id = rand.nextInt(NUMBER_ROAD);
    	
    	// The cars start together at pos 135 of cell 0, moving opposite ways in opposite lanes.
    	// car[1].r is set to 180 minus car[0].r, so the two r values sum to 180, which the
    	// collision test treats as no collision.
    	car[0].id = rand.nextInt(NUMBER_CAR_ID);
    	car[0].dir_up = rand.nextBoolean();
    	car[0].lanes69 = rand.nextBoolean();
		if (car[0].lanes69) car[0].r = 69;
		else car[0].r = 180 - 69;
		car[0].road_index = 0;
		car[0].pos = 45 * 3;
		// Redraws until the two car sprites differ.
		do car[1].id = rand.nextInt(NUMBER_CAR_ID);
		while (car[0].id == car[1].id);
    	car[1].dir_up = !car[0].dir_up;
    	car[1].lanes69 = !car[0].lanes69;
		car[1].r = 180 - car[0].r;
		car[1].road_index = 0;
		car[1].pos = 45 * 3;
		
		// speed 1 means a straight cell takes 900 ms to cross (see IncPosLine).
		speed = 1;
		time_nhap_nhay = 0;
		car_dodge_score = 0;
		first_score = true;
		back_color = rand.nextInt(NUMBER_BACK_COLOR);
    	reset_back_color = true;
		game_status = STATUS_READY;
    }
    
	/**
	 * Adds key if it is new and a slot is free; once MAX_NUMBER_SOUND keys exist, further new keys
	 * are dropped. The sound loads from the raw resource named title. The listener, replaced on
	 * every call, plays any sample whose load succeeds (status 0), so a sound's first request
	 * plays it after loading rather than at once.
	 */
	void AddSound(String key, String title)
	{
		//Kiem tra xem so trong danh sach chua
		//Neu chua thi them moi so
		for (int i = 0; i < number_sound; i++)
		{
			if (key.compareTo(soundKey[i]) == 0)
			{
				return;
			}
		}
		if (number_sound < MAX_NUMBER_SOUND)
		{
			soundKey[number_sound] = key;
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{
					if (status == 0)
						last_sound_id = soundPool.play(sampleId, 1, 1, 1, 0, 1);
				}
			});
			soundPoolID[number_sound] = soundPool.load(getContext(), 
					getResources().getIdentifier(title, "raw", package_name), 1);
			number_sound++;
		}
	}
	/**
	 * Plays a registered key at full volume with no loop, and keeps the stream id for
	 * StopLastSound; an unknown key is registered with the key itself as the resource name and
	 * played when its load completes.
	 */
	void PlaySound(String key)
	{
		if (key == "") return;
		//Kiem tra xem so trong danh sach co khong?
		//Neu co thi choi so
		//Neu khong thi them moi so va choi so
		for (int i = 0; i < number_sound; i++)
		{
			if (key.compareTo(soundKey[i]) == 0)
			{
				last_sound_id = soundPool.play(soundPoolID[i], 1, 1, 1, 0, 1);
				return;
			}
		}
		AddSound(key, key);
	}
	/**
	 * Stops only the most recently started stream, then clears the record so a second call does
	 * nothing.
	 */
	void StopLastSound()
	{
		if (last_sound_id != -9999)
		{
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}
    
	/**
	 * Writes a single int to the preferences file named package_name; commit writes synchronously
	 * on the calling thread.
	 */
	void SaveValue(String key, int value)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * Returns 0 when the key has never been saved; InitValue's clamping turns that into valid
	 * starting values.
	 */
	int LoadValue(String key)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		return sharedPrefs.getInt(key, 0);
	}
	
    /**
     * Called once per minute of frames. Example: at level 2 progress runs 0..3; the call made at 3
     * raises the level to 3 and resets progress to 0. At level 99 with full progress, nothing
     * changes.
     */
    void CongDiemLenCap()
    {
    	if (level_percent < level * level - 1)
		{
    		level_percent++;
    		SaveValue("level_percent", level_percent);
		}
    	else if (level < 99)
    	{
			level++;
			level_percent = 0;
			SaveValue("level", level);
        	SaveValue("level_percent", level_percent);
    	}
    }
    
    /**
     * Pauses the GL thread and silences the last sound; if the surface is recreated after resume,
     * onSurfaceCreated marks every texture for reloading.
     */
    public void Pause()
    {
    	onPause();
    	StopLastSound();
    }
    public void Resume()
    {
    	onResume();
    }
    /**
     * Frees every texture and the SoundPool; after this the view cannot draw or play sounds.
     */
    public void Destroy()
    {
    	for (int i = 0; i < image_name.length; i++)
		{
    		image[i].destroy();
		}
    	soundPool.release();
    }
    
    /**
     * Index i here matches image and image_need_load; the draw helpers find entries by name, and
     * the cd_t and cd_c names are built with String.format from ids.
     */
    String image_name[] = 
    {
    	"cd_1", "cd_2", "cd_3", 
    	"cd_4", "cd_5", "cd_6",
    	"cd_c1", "cd_c2", "cd_c3", 
    	"cd_c4", "cd_c5", "cd_c6",
    	"cd_c7", "cd_c8", "cd_game_over", 
    	"cd_l1", "cd_l2", "cd_ok",
    	"cd_score", "cd_t1", "cd_t2",
    	"cd_t3", "cd_tt", "cd_y",
    	"jp_score_highest", "jp_start"
    };
    Texture image[] = new Texture[image_name.length];
    boolean image_need_load[] = new boolean[image_name.length];
    
    /**
     * Draws the named image with its top-left at (x, y) in layout units and its own size, both
     * scaled to pixels; the first draw after surface creation loads the texture. An unknown name
     * draws nothing.
     */
    void DrawImage2(GL10 gl, String image_name, float x, float y)
    {
    	for (int i = 0; i < this.image_name.length; i++)
		{
    		if (image_name.equals(this.image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(getContext());
    			}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			image[i].draw(gl, x * screenScaleWidth, y * screenScaleHeight, 
    					image[i].getWidth() * screenScaleWidth, 
    					image[i].getHeight() * screenScaleHeight, 0);
    		}
		}
    }
    /**
     * Same lookup and lazy load as DrawImage2, but (x, y) is the image centre: half the image size
     * is subtracted before scaling.
     */
    void DrawImageCenter(GL10 gl, String image_name, float x, float y)
    {
    	for (int i = 0; i < this.image_name.length; i++)
		{
    		if (image_name.equals(this.image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(getContext());
    			}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			image[i].draw(gl, (x - image[i].getWidth() / 2) * screenScaleWidth, 
    					(y - image[i].getHeight() / 2) * screenScaleHeight, 
    					image[i].getWidth() * screenScaleWidth, 
    					image[i].getHeight() * screenScaleHeight, 0);
    		}
		}
    }
    /**
     * Centred like DrawImageCenter, with the car or arrow rotation passed on to Texture.draw.
     */
    void DrawImageCenterAngle(GL10 gl, String image_name, float x, float y, float angle)
    {
    	for (int i = 0; i < this.image_name.length; i++)
		{
    		if (image_name.equals(this.image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(getContext());
    			}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			image[i].draw(gl, (x - image[i].getWidth() / 2) * screenScaleWidth, 
    					(y - image[i].getHeight() / 2) * screenScaleHeight, 
    					image[i].getWidth() * screenScaleWidth, 
    					image[i].getHeight() * screenScaleHeight, angle);
    		}
		}
    }
    /**
     * Renders text into a transparent bitmap of imgWidth by imgHeight pixels, uploads it as a
     * temporary texture, draws it over the layout-space box at (x, y) of that size, then deletes
     * the texture. This happens on every call, so every frame creates and deletes one texture per
     * score.
     */
    void DrawString(GL10 gl, String text, Align alignX, int textSize, int textStyle, int color, 
    		int x, int y, int imgWidth, int imgHeight, int textPaddingX, int textPaddingY)
    {
		float[] texCoords =
		{
			0.0f, 0.0f, // top left (V2)
			1.0f, 0.0f, // top right (V1)
			0.0f, 1.0f, // bottom left (V4)
			1.0f, 1.0f // bottom right (V3)
		};
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer texBuffer = byteBuffer.asFloatBuffer();
		texBuffer.put(texCoords);
		texBuffer.position(0);
		
		Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    bitmap.eraseColor(0x00000000);
	    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = Typeface.create("Arial", textStyle);
        textPaint.setTypeface(tf);
	    textPaint.setTextSize(textSize);
	    textPaint.setColor(color);
	    textPaint.setTextAlign(alignX);
	    // The baseline sits textSize/3 (integer division) below textPaddingY: size 28 and padding
	    // 16 give 25. With Align.RIGHT and textPaddingX equal to the box width, as in both score
	    // calls (60), the text ends at the bitmap's right edge.
	    canvas.drawText(text, textPaddingX, textPaddingY + textSize / 3, textPaint);
        
        int[] textures = new int[1];
		// Generate a texture object, store the handle in texture[0]. 
		gl.glGenTextures(1, textures, 0);  
		 
		// Tell OpenGL that all subsequent OpenGL calls will modify the
		//texturing mode of the specified texture object.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]); 
		 
		// How to scale down the texture.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				        GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST); 
		// How to scale up when closer to the surface.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				        GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR); 
		// How to handle texture coordinates outside 0 to 1 - 
		// In this case outside is set to repeat.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT); 
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT); 
		 
		// Load the bitmap into the texture we defined
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		 
		// Enables 2D textures on OpenGl ES environment
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		// Texture is clamped to the edge if it goes beyond the boundary
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]); 
		// These overwrite the REPEAT wrap set earlier on the same texture, so clamping is what
		// applies when the quad is drawn.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE); 
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE); 
		 
		// Point to our buffers
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		 
		// Set pointer to texture buffer
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		 
		// Push matrix to the stack so that we can run scale local to this shape only
		gl.glPushMatrix();
		 
		// Translate the bitmap to where on the screen it needs to reside
		// As long as we push the matrix, this will only apply once
		gl.glTranslatef((x + imgWidth / 2) * screenScaleWidth, (y + imgHeight / 2) * screenScaleHeight, 0f);
		// The quad spans -0.5..0.5, so translating to the box centre and scaling by the box size
		// makes it cover x..x+imgWidth and y..y+imgHeight after layout-to-pixel scaling; the
		// zero-angle rotation leaves it unchanged.
		gl.glRotatef(0f, 0f, 0f, 1.0f);
		// Scale the drawing that we will load into the texture
		gl.glScalef(imgWidth * screenScaleWidth, imgHeight * screenScaleHeight, 0f);
		// Draw the square with texture
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		 
		// Pop matrix to the stack so that we can run scale local to this shape only
		gl.glPopMatrix();
		 
		// Remove bitmap from memory - we don't need it as we have loaded
		//the graphic into an OpenGL texture
		bitmap.recycle();
		 
		// Freeing the per-call texture stops textures piling up from frame to frame.
		GLES10.glDeleteTextures(1, textures, 0);
    }
    
    /**
     * The score stops at 999, the same ceiling InitValue enforces on the saved best; the best is
     * saved the moment it is passed, not at game over.
     */
    void CongDiem()
    {
    	if (car_dodge_score >= 999) return;
    	car_dodge_score++;
    	if (car_dodge_score_highest < car_dodge_score)
    	{
        	car_dodge_score_highest = car_dodge_score;
        	SaveValue("car_dodge_score_highest", car_dodge_score_highest);
    	}
    	PlaySound("cd_score");
    }
    
    /**
     * Runs after either car enters a new cell. When the cars' indices are 2 apart in the checked
     * direction (for car[0] moving up, car[0] at 5 and car[1] at 3 gives (5+8-3)%8 = 2), car[1]
     * swaps lanes on a coin flip. The swap happens only if car[1] has settled, meaning r equals
     * its lane's target, so a swap already in progress is never reversed.
     */
    void AutoCarChangeLanes()
    {
    	if (car[0].dir_up)
		{
    		//Vi tri cua cac xe = cach 2 cai thi maybe se qua chieu ben kia ra xa chieu xe 1 ra nhanh de phan tan
    		if ((car[0].road_index + 8 - car[1].road_index) % 8 == 2 && rand.nextBoolean())
			{
    			if (	(car[1].lanes69 && car[1].r == 69) || 
    					(!car[1].lanes69 && car[1].r == 180 - 69))
    				car[1].lanes69 = !car[1].lanes69;
			}
		}
    	else
		{
    		//Vi tri cua cac xe = cach 2 cai thi maybe se qua chieu ben kia ra xa chieu xe 1 ra nhanh de phan tan
    		if ((car[0].road_index + 8 - car[1].road_index) % 8 == 6 && rand.nextBoolean())
			{
    			if (	(car[1].lanes69 && car[1].r == 69) || 
    					(!car[1].lanes69 && car[1].r == 180 - 69))
    				car[1].lanes69 = !car[1].lanes69;
			}
		}
    }
    /**
     * Moves 0.2*speed units per millisecond: at speed 1 a 180-unit straight takes 900 ms, at speed
     * 3 it takes 300 ms. Clamping at 180 lets CheckPosLine see the exact end; any excess is
     * dropped instead of carried into the next cell.
     */
    void IncPosLine(int carIndex, int dt)
    {
    	if (game_status != STATUS_PLAY) return;
		car[carIndex].pos += speed * dt * 0.2f;
		if (car[carIndex].pos >= 180) car[carIndex].pos = 180;
    }
    /**
     * At the end of a straight, pos restarts at 0 and road_index steps forward or back with
     * wrap-around in 0..7. Only car[0] finishing cell 0 scores, and the first such finish after
     * ResetGame is skipped.
     */
    void CheckPosLine(int carIndex)
    {
    	if (car[carIndex].pos >= 180)
		{
    		//xe qua duong thang cong DIEM
    		if (carIndex == 0 && car[carIndex].road_index == 0)
    		{
    			if (first_score)
    				first_score = false;
    			else CongDiem();
    		}
    		//-----------------
    		car[carIndex].pos = 0;
    		if (car[carIndex].dir_up)
    		{
    			car[carIndex].road_index++;
    			car[carIndex].road_index %= 8;
    		}
    		else
    		{
    			if (car[carIndex].road_index > 0) car[carIndex].road_index--;
    			else car[carIndex].road_index = 7;
    		}
    		AutoCarChangeLanes();
		}    	
    }
    /**
     * Here pos is in degrees and r1 is the arc radius. Scaling by 69/r1 keeps the arc speed at
     * 0.2*speed*69*PI/180, about 0.24 units per ms at speed 1, whatever the lane. At speed 1 a
     * 90-degree turn takes 450 ms with radius 69 and about 724 ms with radius 111.
     */
    void IncPosRound(int carIndex, int dt, float r1)
    {
    	if (game_status != STATUS_PLAY) return;
		car[carIndex].pos += speed * dt * 0.2f * 69 / r1;
		if (car[carIndex].pos >= 90) car[carIndex].pos = 90;
    }
    /**
     * Same cell advance as CheckPosLine, but finishing a corner never scores.
     */
    void CheckPosRound(int carIndex)
    {
    	if (car[carIndex].pos >= 90)
		{
    		car[carIndex].pos = 0;
    		if (car[carIndex].dir_up)
    		{
    			car[carIndex].road_index++;
    			car[carIndex].road_index %= 8;
    		}
    		else
    		{
    			if (car[carIndex].road_index > 0) car[carIndex].road_index--;
    			else car[carIndex].road_index = 7;
    		}
    		AutoCarChangeLanes();
		}    	
    }
    
    
    /** The buffer holding the vertices */
	private FloatBuffer vertexBuffer;

	/**
	 * All callbacks run on the GLSurfaceView render thread.
	 */
	private final class MyRenderer implements Renderer
	{
		/**
		 * A new surface brings a new GL context in which earlier textures no longer exist, so
		 * every image is marked to reload on first draw.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			//Set up alpha blending
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);//Turn Blending On
			// Source colour is added unscaled, which suits textures with premultiplied alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			//Disable the depth test
			gl.glDisable(GL10.GL_DEPTH_TEST);
			//Enable vertex buffer
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);			
			//Enable texture coordinate array
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			for (int i = 0; i < image_name.length; i++)
			{
				image_need_load[i] = true;
			}
		}
		/**
		 * The orthographic projection is in pixels with top = 0, so y grows downward as in touch
		 * coordinates. Layout positions are turned into pixels by the scale factors: on a 1080 by
		 * 1920 screen both factors are 2.4.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			gl.glClearColor(color[back_color * 3], color[back_color * 3 + 1], color[back_color * 3 + 2], 1);
			screenWidth = width;
			screenHeight = height;
			screenScaleWidth = screenWidth / 450.0f;
	    	screenScaleHeight = screenHeight / 800.0f;
			
			// Set the viewport (display area) to cover the entire window
			gl.glViewport(0, 0, screenWidth, screenHeight);
			
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			
			gl.glLoadIdentity();
		}
		/**
		 * Each frame: time bookkeeping, per-state update, car motion and collision (READY and PLAY
		 * only), then drawing in order: road, start marker, trees, cars, scores, state overlay.
		 */
		@Override
		public void onDrawFrame(GL10 gl)
		{
			long currentTime = System.currentTimeMillis();
			int dt = (int)(currentTime - lastTime);
			lastTime = currentTime;
			// Capping dt at 100 ms keeps a stall, such as the first frame after a pause, from
			// moving cars or speed in one large jump.
			if (dt > 100) dt = 100;
    		timer_1s += dt;
    		// Once per second: a coin-flip engine sound during PLAY, and one step of level
    		// progress per full minute.
    		if (timer_1s >= 1000)
    		{
    			timer_1s = 0;
    	    	if (rand.nextBoolean())
    	    	{
    	    		if (game_status == STATUS_PLAY)
    	    			PlaySound("cd_car");
    	    	}
    	    	timer_60s++;
    	    	timer_60s %= 60;
    	    	if (timer_60s == 0)
    	    		CongDiemLenCap();
    		}
			switch (game_status)
			{
			case STATUS_READY:
				break;
			case STATUS_PLAY:
				if (speed < 3)
				{
					speed += 0.00005f * dt;
					if (speed > 3) speed = 3;
				}
				break;
			// Each car flies straight from its crash point along crash_angle while its outward
			// speed crash_vr and spin rate crash_vangle both drop by 0.001 per millisecond down to
			// 0. The round becomes GAME_OVER on the first frame in which both are already 0 for
			// both cars.
			case STATUS_CRASH:
			{
				boolean no_crash = true;
				for (int i = 0; i < 2; i++)
				{
					if (car[i].crash_vr > 0)
					{
						no_crash = false;
						car[i].crash_vr -= 0.001f * dt;
						if (car[i].crash_vr < 0) car[i].crash_vr = 0;
						car[i].r += dt * car[i].crash_vr;
						car[i].x = car[i].crash_x + car[i].r * (float)Math.cos(car[i].crash_angle * Math.PI / 180);
						car[i].y = car[i].crash_y + car[i].r * (float)Math.sin(car[i].crash_angle * Math.PI / 180);
					}
					if (car[i].crash_vangle > 0)
					{
						no_crash = false;
						car[i].crash_vangle -= 0.001f * dt;
						if (car[i].crash_vangle < 0) car[i].crash_vangle = 0;
						car[i].angle += dt * car[i].crash_vangle;
					}
					// Positions outside the layout are mirrored back in, so the cars bounce off
					// the screen edges: x = 460 becomes 440, and y = -10 becomes 10.
					if (car[i].x < 0) car[i].x = -car[i].x;
					while (car[i].x >= 450) car[i].x = 900 - car[i].x;
					if (car[i].y < 0) car[i].y = -car[i].y;
					while (car[i].y >= 800) car[i].y = 1600 - car[i].y;
				}
				//khi 2 xe da ngung
				if (no_crash)
				{
					// View.postDelayed runs the Runnable on the view's UI thread after 1000 ms,
					// which is also where the ad view's visibility must change.
					time_nhap_nhay = 0;
					game_status = STATUS_GAME_OVER;
					CarDodgeActivity.adView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							CarDodgeActivity.adView.setVisibility(View.VISIBLE);
						}
					}, 1000);
				}
			}
			default:
				break;
			}    

			// Cars only move and collide while ready or playing
			if (game_status == STATUS_READY || game_status == STATUS_PLAY)
			{
    		// In READY the IncPos methods return at once, so the cars stay put, but their poses
    		// are still computed and r still eases, giving the start screen real car positions.
    		for (int i = 0; i < 2; i++)
			{
    			// r moves 0.1*speed units per millisecond towards its lane: the 42-unit gap
    			// between 69 and 111 takes 420 ms at speed 1.
    			if (car[i].lanes69)
				{
    				if (car[i].r > 69)
					{
						car[i].r -= speed * dt * 0.1f;
						if (car[i].r < 69) car[i].r = 69;
					}
				}
    			else 
				{
    				if (car[i].r < 180 - 69)
					{
						car[i].r += speed * dt * 0.1f;
						if (car[i].r > 180 - 69) car[i].r = 180 - 69;
					}
				}
    			// The previous and next cell indices wrap around the loop of 8.
    			int pre1 = 0;
    			if (car[i].road_index == 0) pre1 = 7;
    			else pre1 = car[i].road_index - 1;
    			int next1 = (car[i].road_index + 1) % 8;
    			/*Cac truong hop
    			- Thang
    			- Thang nua
    			- Nua thang
    			- Cong
    			- Cong
    			- Vong
    			- Vong
    			*/
    			switch ((road[road_id * 8 + next1] / 3) - (road[road_id * 8 + pre1] / 3))
				{
    			// The cells before and after are in the same row: a horizontal straight. A cell's
    			// left edge is 180*column-45, its right edge +180 from there, its top 180*row+130
    			// and its bottom +180. When the next column is larger, the car moving up goes
    			// rightward and r is measured from the top edge; otherwise r is measured from the
    			// bottom. The r = 69 lane therefore stays on the same side relative to the loop's
    			// direction.
    			case 0: //Thang
					if ((road[road_id * 8 + next1] % 3) > (road[road_id * 8 + pre1] % 3))
					{
						IncPosLine(i, dt); //pos <= 180
						if (car[i].dir_up)
						{
							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + car[i].pos;
							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + car[i].r;
							car[i].angle = 0;
						}
						else
						{
							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - car[i].pos;
							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + car[i].r;
							car[i].angle = 180;
						}
						CheckPosLine(i); //neu pos = 180 thi chuyen sang o khac va pos = 0
					}
					else //(road[road_id * 8 + next1] % 3) < (road[road_id * 8 + pre1] % 3)
					{
						IncPosLine(i, dt); //pos <= 180
						if (car[i].dir_up)
						{
							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - car[i].pos;
							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - car[i].r;
							car[i].angle = 180;
						}
						else
						{
							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + car[i].pos;
							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - car[i].r;
							car[i].angle = 0;
						}
						CheckPosLine(i); //neu pos = 180 thi chuyen sang o khac va pos = 0
					}
    				break;
    			// The next cell is one row above the previous one: a corner. The column change
    			// picks the turn side, and whether the current cell shares the previous cell's
    			// column picks which cell corner the arc is centred on. The radius is r or 180 -
    			// r, so the two lanes swap between inner and outer track, and pos is the swept
    			// angle in degrees.
    			case -1: //Cong
    				if ((road[road_id * 8 + next1] % 3) - (road[road_id * 8 + pre1] % 3) == 1)
					{
    					//Re phai
    					if ((road[road_id * 8 + car[i].road_index] % 3) == (road[road_id * 8 + pre1] % 3))
    					{
    						//Vong
    						IncPosRound(i, dt, 180 - car[i].r); //pos <= 90
    						//CENTER + CHECK
    						if (car[i].dir_up)
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].angle = car[i].pos - 90;
    						}
    						else
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].angle = 180 - car[i].pos;
    						}
    						CheckPosRound(i);
    					}
    					else
    					{
    						//Vong + thang (thang di truoc)
    						IncPosRound(i, dt, car[i].r); //r <= 69 - pos <= 90
    						//TRAI + CHECK
    						if (car[i].dir_up)
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].angle = -car[i].pos;
    						}
    						else
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].angle = car[i].pos + 90;
    						}
    						CheckPosRound(i);
    					}
					}
    				else //(road1[next1] % 3) - (road1[pre1] % 3) == -1
					{
						//Re trai
						if ((road[road_id * 8 + car[i].road_index] % 3) == (road[road_id * 8 + pre1] % 3))
						{
							//Thang (thang di truoc)
							IncPosRound(i, dt, car[i].r); //r <= 69 - pos <= 90
							//GIUA + CHECK
							if (car[i].dir_up)
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].angle = -car[i].pos - 90;
							}
							else
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].angle = car[i].pos;
							}
							CheckPosRound(i);
						}
						else
						{
							//Vong
							IncPosRound(i, dt, 180 - car[i].r); //pos <= 90
							//FULL + CHECK
							if (car[i].dir_up)
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].angle = car[i].pos - 180;
							}
							else
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].angle = -car[i].pos + 90;
							}
							CheckPosRound(i);		
						}							
					}
    				break;
    			// The next cell is one row below the previous one: the mirrored set of corners,
    			// with arc centres and radii picked the same way as in case -1.
    			case 1: //Thang nua
    				if ((road[road_id * 8 + next1] % 3) - (road[road_id * 8 + pre1] % 3) == 1)
					{
    					//Re phai
    					if ((road[road_id * 8 + car[i].road_index] % 3) == (road[road_id * 8 + pre1] % 3))
    					{
    						//Thang (thang di truoc)
    						IncPosRound(i, dt, car[i].r); //r <= 69 - pos <= 90
    						//TRAI + CHECK
    						if (car[i].dir_up)
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].angle = -car[i].pos + 90;
    						}
    						else
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
    							car[i].angle = car[i].pos + 180;
    						}
    						CheckPosRound(i);
    					}
    					else
    					{
    						//Vong + thang (thang di truoc)
    						IncPosRound(i, dt, 180 - car[i].r); //pos <= 90
    						//CENTER + CHECK
    						if (car[i].dir_up)
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].angle = car[i].pos;
    						}
    						else
    						{
    							car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
    							car[i].angle = -car[i].pos - 90;
    						}
    						CheckPosRound(i);
    					}
					}
    				else //(road1[next1] % 3) - (road1[pre1] % 3) == -1
					{
						//Re trai
						if ((road[road_id * 8 + car[i].road_index] % 3) == (road[road_id * 8 + pre1] % 3))
						{
							//Vong
							IncPosRound(i, dt, 180 - car[i].r); //pos <= 90
							//FULL + CHECK
							if (car[i].dir_up)
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].angle = car[i].pos + 90;
							}
							else
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + (float)Math.cos((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + (float)Math.sin((90 - car[i].pos) * Math.PI / 180) * (180 - car[i].r);
								car[i].angle = -car[i].pos;
							}
							CheckPosRound(i);
						}
						else
						{
							//Thang (thang di truoc)
							IncPosRound(i, dt, car[i].r); //r <= 69 - pos <= 90
							//GIUA + CHECK
							if (car[i].dir_up)
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].angle = -car[i].pos - 180;
							}
							else
							{
								car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - (float)Math.cos(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - (float)Math.sin(car[i].pos * Math.PI / 180) * car[i].r;
								car[i].angle = car[i].pos - 90;
							}
							CheckPosRound(i);
						}							
					}
    				break;
    			// The next cell is two rows below the previous one: a vertical straight. The car
    			// moving up runs down the screen from the top edge, r is measured in from the
    			// right edge, and angle 90 points down.
    			case 2:
					IncPosLine(i, dt); //pos <= 180
					if (car[i].dir_up)
					{
						car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - car[i].r;
						car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + car[i].pos;
						car[i].angle = 90;
					}
					else
					{
						car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) + 135 - car[i].r;
						car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - car[i].pos;
						car[i].angle = -90;
					}
					CheckPosLine(i); //neu pos = 180 thi chuyen sang o khac va pos = 0
    				break;
    			// The next cell is two rows above the previous one: a vertical straight run upward
    			// by the car moving up, with r measured in from the left edge.
    			case -2:
					IncPosLine(i, dt); //pos <= 180
					if (car[i].dir_up)
					{
						car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + car[i].r;
						car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 310 - car[i].pos;
						car[i].angle = -90;
					}
					else
					{
						car[i].x = 180 * (road[road_id * 8 + car[i].road_index] % 3) - 45 + car[i].r;
						car[i].y = 180 * (road[road_id * 8 + car[i].road_index] / 3) + 130 + car[i].pos;
						car[i].angle = 90;
					}
					CheckPosLine(i); //neu pos = 180 thi chuyen sang o khac va pos = 0
    				break;
    			default:
    				break;
				}
			}
    		//Kiem tra 2 xe dung cach nhau bao nhieu de chac chan thay
    		if (car[0].r + car[1].r != 180 && Math.sqrt(
    				((car[1].x - car[0].x) * (car[1].x - car[0].x)) + 
    				((car[1].y - car[0].y) * (car[1].y - car[0].y))
    				) < 70)
    		{
    			//gay tai nan, xe 1 qua chieu bay vong (angle -= 180) diu xe 2 qua chieu bay vong them 45d
    			for (int i = 0; i < 2; i++)
				{
    				// Reached when the car centres are under 70 layout units apart and their r
    				// values do not sum to 180. Two settled opposite lanes give 69+111 = 180, so
    				// only cars in or moving into the same lane collide. When both cars are
    				// swapping at once, their changes cancel and the sum stays at 180.
    				car[i].crash_x = car[i].x;
    				car[i].crash_y = car[i].y;
    				// nextInt(90) is 0..89, so the flight direction lies between angle-224 and
    				// angle-135 degrees, roughly backward within 45 degrees.
    				car[i].crash_angle = car[i].angle - 180 + 45 - rand.nextInt(90);
    				// r becomes the distance flown from crash_x, crash_y.
    				car[i].r = 0;
    				// Launch speed ranges from 0.1 to 0.298 times speed and spin rate from 0.1 to
    				// 1.09 times speed. Both decay at 0.001 per ms, so at speed 1 a launch speed
    				// of 0.2 dies out after 200 ms.
    				car[i].crash_vr = speed * (0.1f + rand.nextInt(100) * 0.002f);
    				car[i].crash_vangle = speed * (0.1f + rand.nextInt(100) * 0.01f);
				}
				PlaySound("cd_crash");
        		// From the next frame motion and collision stop, and the CRASH branch animates the
        		// flight.
        		game_status = STATUS_CRASH;
    		}
			}
			
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			// Applies a colour chosen by ResetGame off the GL thread; the glClear above still used
			// the previous colour, so the new one shows from the next frame.
			if (reset_back_color)
			{
				gl.glClearColor(color[back_color * 3], color[back_color * 3 + 1], color[back_color * 3 + 2], 1);
				reset_back_color = false;
			}
			// Picks each cell's piece with the same previous/next test as the motion code: cd_1
			// for horizontal straights, cd_2 for vertical ones and cd_3 to cd_6 for corners.
			// Mirror-image corner cases share an image; for example cd_5 serves both a rightward
			// case-1 cell in the previous cell's column and a leftward case-(-1) cell outside it.
			for (int i = 0; i < 8; i++)
			{
				int pre1 = 0;
    			if (i == 0) pre1 = 7;
    			else pre1 = i - 1;
    			int next1 = (i + 1) % 8;
				/*Cac truong hop
    			- Thang
    			- Thang nua
    			- Nua thang
    			- Cong
    			- Cong
    			- Vong
    			- Vong
    			*/
    			switch ((road[road_id * 8 + next1] / 3) - (road[road_id * 8 + pre1] / 3))
				{
    			case 0:
    				DrawImage2(gl, "cd_1", 
    						road[road_id * 8 + i] % 3 * 180 - 45, 
    						road[road_id * 8 + i] / 3 * 180 + 130);
    				break;
    			case 1:
    				//Thang nua
    				if ((road[road_id * 8 + next1] % 3) - (road[road_id * 8 + pre1] % 3) == 1)
					{
    					if ((road[road_id * 8 + i] % 3) == (road[road_id * 8 + pre1] % 3))
    					{
    						DrawImage2(gl, "cd_5", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
    					else
    					{
    						DrawImage2(gl, "cd_3", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
					}
    				else //(road1[next1] % 3) - (road1[pre1] % 3) == -1
					{
    					if ((road[road_id * 8 + i] % 3) == (road[road_id * 8 + pre1] % 3))
    					{
    						DrawImage2(gl, "cd_4", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
    					else
    					{
    						DrawImage2(gl, "cd_6", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
					}
    				break;
    			case 2:
    			case -2:
    				DrawImage2(gl, "cd_2", 
    						road[road_id * 8 + i] % 3 * 180 - 45, 
    						road[road_id * 8 + i] / 3 * 180 + 130);
    				break;
    			case -1:
    				//Cong
    				if ((road[road_id * 8 + next1] % 3) - (road[road_id * 8 + pre1] % 3) == 1)
					{
    					if ((road[road_id * 8 + i] % 3) == (road[road_id * 8 + pre1] % 3))
    					{
    						DrawImage2(gl, "cd_6", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
    					else
    					{
    						DrawImage2(gl, "cd_4", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
					}
    				else //(road1[next1] % 3) - (road1[pre1] % 3) == -1
					{
    					if ((road[road_id * 8 + i] % 3) == (road[road_id * 8 + pre1] % 3))
    					{
    						DrawImage2(gl, "cd_3", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
    					else
    					{
    						DrawImage2(gl, "cd_5", 
    								road[road_id * 8 + i] % 3 * 180 - 45, 
    								road[road_id * 8 + i] / 3 * 180 + 130);
    					}
					}
    				break;
				default:
					break;
				}
			}
			// Marks cell 0, the scoring cell: cd_l1 when cells 0 and 1 are in different columns,
			// cd_l2 when they share one. It is centred 90 units in from the cell's left and top
			// edges, at the cell centre.
			if (road[road_id * 8] % 3 != road[road_id * 8 + 1] % 3)
				DrawImageCenter(gl, "cd_l1", 180 * (road[road_id * 8] % 3) + 45, 180 * (road[road_id * 8] / 3) + 220);
			else
				DrawImageCenter(gl, "cd_l2", 180 * (road[road_id * 8] % 3) + 45, 180 * (road[road_id * 8] / 3) + 220);
			
			// Tree centres fall on x = 135 or 315 and y = 130, 310, 490 or 670, which are grid
			// lines between cells.
			for (int i = 0; i < 5; i++)
			{
				DrawImageCenter(gl, String.format("cd_t%d", tree[i].id + 1), 
						180 * (tree[i].pos % 2) + 135, 180 * (tree[i].pos / 2) + 130);
			}
			// Cars are drawn after the road and trees so they appear on top.
			for (int i = 0; i < 2; i++)
			{
				DrawImageCenterAngle(gl, String.format("cd_c%d", car[i].id + 1), 
						car[i].x, car[i].y, 
						car[i].angle);
			}
			
			// Best score, then current score: each is an icon followed by its number,
			// right-aligned in a 60 by 30 box.
			DrawImage2(gl, "jp_score_highest", 10, 90);
			DrawString(gl, String.format("%d", car_dodge_score_highest), Align.RIGHT, 28, 
					Typeface.NORMAL, Color.rgb(128, 128, 128), 
					55, 95, 
					60, 30, 
					60, 16);
			DrawImage2(gl, "cd_score", 140, 90);
			DrawString(gl, String.format("%d", car_dodge_score), Align.RIGHT, 28, 
					Typeface.NORMAL, Color.rgb(128, 128, 128), 
					185, 95, 
					60, 30, 
					60, 16);
			
	    	// Overlays by state: READY blinks a hint plus an arrow at the player's car and shows
	    	// the start button, GAME_OVER blinks its banner and shows the OK button, and PLAY and
	    	// CRASH add nothing.
	    	switch (game_status)
	    	{
	    	case STATUS_READY:
	    		time_nhap_nhay += dt;
	    		if (time_nhap_nhay < 500)
				{
		    		DrawImage2(gl, "cd_tt", 102, 638);
		    		// An angle other than 0 or 180 means the car is on a vertical straight or a
		    		// corner, so the arrow goes 42 units to its side, towards the centre line x =
		    		// 225, turned by 90 degrees; on horizontal straights it goes 42 units above
		    		// the car.
		    		if (car[0].angle != 0 && car[0].angle != 180)
		    		{
		    			if (car[0].x > 225) DrawImageCenterAngle(gl, "cd_y", car[0].x - 42, car[0].y, -90);
		    			else DrawImageCenterAngle(gl, "cd_y", car[0].x + 42, car[0].y, 90);
		    		}
		    		else
		    		{
		    			DrawImageCenter(gl, "cd_y", car[0].x, car[0].y - 42);
		    		}
				}
	    		else if (time_nhap_nhay > 1000)
				{
					time_nhap_nhay = 0;
				}
	    		// The tap area for this button is checked in OnAllReleased.
	    		DrawImage2(gl, "jp_start", 150, 682);
	    		break;
	    	case STATUS_PLAY:
	    		break;
	    	case STATUS_CRASH:
	    		break;
	    	case STATUS_GAME_OVER:
	    		time_nhap_nhay += dt;
	    		if (time_nhap_nhay < 500)
				{
		    		DrawImage2(gl, "cd_game_over", 96, 372);
	    			if (time_nhap_nhay > 1000)
					{
						time_nhap_nhay = 0;
					}
				}
	    		else if (time_nhap_nhay > 1000)
				{
					time_nhap_nhay = 0;
				}
	    		// OnAllReleased checks the tap area for this button.
	    		DrawImage2(gl, "cd_ok", 165, 652);
	    		break;
	    	default:
	    		break;
	    	}
		}
	}
	/**
	 * Converts every pointer position to layout units before dispatch. Returning true keeps the
	 * rest of each gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int pointerIndex = event.getActionIndex();
		final int pointerID = event.getPointerId(pointerIndex);
		
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			OnAllPressed(pointerID, event.getX(pointerIndex) / screenScaleWidth, event.getY(pointerIndex) / screenScaleHeight);
			break;
		case MotionEvent.ACTION_MOVE:
			final int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++)
			{
				OnAllMoved(event.getPointerId(i),  event.getX(i) / screenScaleWidth, event.getY(i) / screenScaleHeight);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			OnAllReleased(pointerID, event.getX(pointerIndex) / screenScaleWidth, event.getY(pointerIndex) / screenScaleHeight);
			break;
		}
		return true;
	}
	/**
	 * During PLAY any new pointer, anywhere on screen, swaps the player's target lane; r then
	 * eases over in the next frames, and collisions are judged on those r values.
	 */
	void OnAllPressed(int pointerID, float x, float y)
	{
		switch (game_status)
		{
		case STATUS_READY:
			break;
		case STATUS_PLAY:
			car[0].lanes69 = !car[0].lanes69;
			PlaySound("cd_change_lanes");
			break;
		case STATUS_CRASH:
			break;
		case STATUS_GAME_OVER:
			break;
		default:
			break;
		}
	}
	void OnAllMoved(int pointerID, float x, float y)
	{
		
	}
	/**
	 * Buttons act on release. The start area is x 140..310, y 672..752, around the image drawn at
	 * (150, 682); starting hides the ad. The OK area is x 164..284, y 652..772, around the image
	 * drawn at (165, 652), and it starts a fresh round.
	 */
	void OnAllReleased(int pointerID, float x, float y)
	{
		switch (game_status)
		{
		case STATUS_READY:
			if (y >= 672 && y < 752 && x >= 140 && x < 310)
			{
				PlaySound("cd_car");
				PlaySound("cd_click");
				game_status = STATUS_PLAY;
				CarDodgeActivity.adView.setVisibility(View.GONE);
			}
			break;
		case STATUS_PLAY:
			break;
		case STATUS_CRASH:
			break;
		case STATUS_GAME_OVER:
			if (y >= 652 && y < 772 && x >= 164 && x < 284)
			{
				PlaySound("cd_click");
				ResetGame();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns false after resetting a finished round to READY, and true in every other state
	 * without changing anything.
	 */
	public boolean onBackPressed()
	{
		if (game_status == STATUS_GAME_OVER)
		{
			ResetGame();
			return false;
		}
		return true;
	}
}
