/*
 * A GLSurfaceView runs a gear-chain puzzle. ResetGame builds a chain of meshing gears over fixed
 * dots, and the start button scatters the gears so they fall, leaving the player to drag each one
 * back onto a dot. Each onDrawFrame advances the timers and turns dot 0. It then spreads rotation
 * through placed gears that mesh, ends the round when every gear spins, moves falling gears and
 * sprites, and draws everything in logical 450x800 units. Touch handlers run on the UI thread and
 * change the touch, gear and dot arrays that the renderer thread reads. Score counts seconds of
 * play, and lower is better; the best score and level progress persist in SharedPreferences.
 */
package com.bravodor.mytalkingbaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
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

public class GearStage extends GLSurfaceView {
	/**
	 * One gear's state. id selects GEAR_R and gives number_rang = id*2+6, so 6, 8, 10 or 12 teeth,
	 * which also picks the g_<teeth>_<color+1> image. dot_id is the dot the gear sits on, or -1
	 * when loose. vx, vy and ground_y drive falling, and spinning is recomputed every frame.
	 */
	class SGear {
		int id;		//0..3
		int number_rang;
		float r;
		float x;
		float y;
		float angle;
		int dot_id;
		
		float vx;
		float vy;
		float ground_y;
		int color;
		
		boolean spinning;
	};
	
	/**
	 * A fixed socket at a gear's solved position. gear_id is the gear now on it, or -1. The
	 * socket's angle persists, so a gear snapped onto it takes that angle.
	 */
	class SDot {
		float x;
		float y;
		float angle;
		int gear_id;
	};
	
	/**
	 * Radii in logical pixels, indexed by gear id. OnAllPressed widens the hit radius of 29 to 38.
	 */
	static final float[] GEAR_R = {29.0f, 38.0f, 48.0f, 57.0f};
	static final int[] NUMBER_GEAR_COLOR = {8, 8, 8, 8};
	String package_name = "com.bravodor.mytalkingbaby";
	Random rand = new Random();
	long lastTime = System.currentTimeMillis();
	int timer_1s = 0;
	int timer_60s = 0;
	int level;
	int level_percent;
	int gear_score_highest;
	int loop_sound;
	/**
	 * Degrees per millisecond for dot 0, set in ResetGame. teeth times speed is 0.6 for each size
	 * (6*0.1, 8*0.075, 10*0.06, 12*0.05), so teeth pass the driver at the same rate whatever its
	 * size.
	 */
	float dot0_v;
	int number_gear;
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	int[] soundPoolID = new int[MAX_NUMBER_SOUND];
	String[] soundKey = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	/**
	 * Stream id returned by SoundPool.play, which StopLastSound uses to stop it.
	 */
	int last_sound_id = -9999;	//-9999: null sound
	STouch[] touch = new STouch[10];
	/**
	 * 32 slots, but ResetGame uses only 5..15 gears (nextInt(11)+5).
	 */
	SGear[] gear = new SGear[32];
	/**
	 * Permutation of 0..number_gear-1 giving draw order. The last entry is drawn on top, and
	 * OnAllPressed hit-tests from the end, so the topmost gear is grabbed first.
	 */
	int[] gear_order = new int[32];
	SDot[] dot = new SDot[32];
	SFall[] fall = new SFall[20];
	/**
	 * 0..3, chooses which block of fall image ids the completion sprites use.
	 */
	int fall_set;
	static final int MAX_NUMBER_SOUND = 8;
	
	static final int STATUS_READY = 0;	//Man hinh khi bắt đầu chơi
	static final int STATUS_PLAY = 1;	//Đang xếp hình
	static final int STATUS_COMPLETE = 2;	//Kết quả
	int game_status;
	int gear_score;
	
	Context context;
	/**
	 * Vertical offset that centers the 450x800 logical area. Example: a 1080x2340 screen gives
	 * scale 2.4, 800*2.4 = 1920, and shift_y = (2340-1920)/2 = 210.
	 */
	float shift_y;
	float screenScaleWidth;
	float screenScaleHeight;
    private FloatBuffer vertexBuffer;
    // Screen size
    int screenWidth;
    int screenHeight;
    
    String[] image_name = {"fall1","fall2","fall3","fall4","fall5","fall6","fall7","fall8","fall9",
    		"fall10","fall11","fall12","fall13","fall14","fall15","fall16","fall17","fall18","fall19",
    		"fall20","fall21","fall22","fall23","fall24","fall25","fall26","fall27",
    		"g_6_1", "g_6_2", "g_6_3", "g_6_4", "g_6_5", "g_6_6", "g_6_7", "g_6_8",
    		"g_8_1", "g_8_2", "g_8_3", "g_8_4", "g_8_5", "g_8_6", "g_8_7", "g_8_8",
    		"g_10_1", "g_10_2", "g_10_3", "g_10_4", "g_10_5", "g_10_6", "g_10_7", "g_10_8",
    		"g_12_1", "g_12_2", "g_12_3", "g_12_4", "g_12_5", "g_12_6", "g_12_7", "g_12_8",
    		"g_dot_b", "g_dot_r", "g_refresh", "jp_score", "jp_score_highest", "jp_start"};
    Texture[] image = new Texture[image_name.length];	//Textures
    /**
     * Set for every texture when a surface is created; each Draw* method loads the texture on the
     * GL thread the first time it is drawn afterwards.
     */
    boolean[] image_need_load = new boolean[image_name.length];
	
	private final class MyRenderer implements Renderer
	{
		// Called when the surface is created
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);
            // GL_ONE for the source factor suits premultiplied-alpha bitmaps.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // A new surface means a new GL context, so every texture is flagged to load again on
            // its next draw.
            for(int i=0; i<image_name.length; ++i)
            	image_need_load[i] = true;
		}
		
		// Khi lật ngang màn hình (landscape / portrait)
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			gl.glClearColor(0.86f, 0.86f, 0.86f, 1);
            // Update size
            screenWidth = width;
            screenHeight = height;
    		// Width is fitted to 450 logical units, and the same factor is used for height to keep
    		// the aspect ratio.
    		screenScaleWidth = (float)screenWidth/(float)450;
    		screenScaleHeight = screenScaleWidth;
    		shift_y = (screenHeight - 800*screenScaleWidth)/2.0f;
            // Set viewport
            gl.glViewport(0, 0, screenWidth, screenHeight);
            // Set ortho matrix; use pixel size
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Top is 0 and bottom is screenHeight, so y grows downward as with touch coordinates.
            gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
		}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			//Đếm thời gian trôi qua
			long currentTime = System.currentTimeMillis();
			int elapsedTime = (int)(currentTime - lastTime);
			lastTime = currentTime;
			// Capping the step at 100 ms keeps a long stall, such as resuming after a pause, from
			// moving everything far in a single frame.
			if (elapsedTime > 100)
				elapsedTime = 100;
			
			//Đếm 1 giây
			timer_1s += elapsedTime;
			// Overshoot past 1000 ms is dropped, not carried into the next second.
			if (timer_1s >= 1000)
			{
				timer_1s = 0;
				// Giải thoát lâu nhớ chèn tay quá thời gian (5s)
				for(int i=0; i<10; ++i)
					if (touch[i].id != -9999)
					{
						// time_out counts down once per second and is reset to 5 by presses and
						// moves. A slot idle for about 5 s is freed, and its gear is dropped as if
						// released.
						if (touch[i].time_out > 0)
							touch[i].time_out--;
						else
						{
							touch[i].id = -9999;
							int select_gear = touch[i].select_gear;
							if (select_gear != -1)
							{
								gear[select_gear].vy = 0;
								gear[select_gear].ground_y = rand.nextInt(75) + 650;
								touch[i].select_gear = -1;
							}
						}
					}
				
				if (game_status == STATUS_PLAY)
					gear_score++;
				
				// Every 60 seconds of rendering adds level progress, whatever the game status.
				timer_60s = (timer_60s+1)%60;
				if (timer_60s == 0)
					CongDiemLenCap();
			}
			
			// Xoay gear 0 (khởi tạo ở gốc tọa độ)
			for(int i=0; i<number_gear; ++i)
				gear[i].spinning = false;
			// Dot 0 is the driver. Its angle advances even when empty, and only the gear sitting
			// on it copies the angle directly.
			dot[0].angle += dot0_v*elapsedTime;
			if (dot[0].gear_id != -1)
			{
				gear[dot[0].gear_id].angle = dot[0].angle;
				gear[dot[0].gear_id].spinning = true;
			}
		
			// Đệ quy truyền rotate
			for(int i=0; i<number_gear; ++i)
			{
				// Only spinning gears pass rotation on, and only to gears placed on a dot. Setting
				// i = -1 restarts the scan after each newly spinning gear. Each restart marks one
				// more gear, so there are at most number_gear restarts.
				if (gear[i].spinning == false) continue;
				for(int j=0; j<number_gear; ++j)
				{
					if (gear[j].spinning || gear[j].dot_id == -1) continue;
					
					float rang_distance = (float)Math.sqrt((gear[j].x-gear[i].x)*(gear[j].x-gear[i].x)+(gear[j].y-gear[i].y)*(gear[j].y-gear[i].y));
					if ((gear[i].r+gear[j].r-1) >= rang_distance && rang_distance >= (gear[i].r+gear[j].r-9))	//Đáng lẽ ko nên -1,-9 nhưng mà thực tế chỉ có cách này...
					{
						float new_j_rotate_angle;
						// atan is undefined for a vertical line between centers, so that case
						// takes 90 or 270 degrees by sign.
						if (gear[j].x == gear[i].x)
						{
							if (gear[j].y > gear[i].y)
								new_j_rotate_angle = 90;
							else
								new_j_rotate_angle = 270;
						}
						else
							new_j_rotate_angle = (float) (Math.atan((gear[j].y-gear[i].y)/(gear[j].x-gear[i].x))*180/Math.PI);
						// Gear j turns by the tooth ratio in the opposite direction, offset by
						// half a tooth pitch (180/teeth). Example: i has 6 teeth at 30 degrees, j
						// has 12, theta is 0: -(30*6/12 + 180 + 15) = -210. The dot keeps the
						// angle too, so a gear later snapped there continues from it.
						gear[j].angle = dot[gear[j].dot_id].angle = -((gear[i].angle-new_j_rotate_angle)*gear[i].number_rang/gear[j].number_rang-new_j_rotate_angle+180+180/gear[j].number_rang);
						gear[j].spinning = true;
						i = -1;
						break;
					}
				}
			}
			
			// Kiểm tra kết thúc
			if (game_status == STATUS_PLAY)
			{
				// Only placed gears and the gear on dot 0 can spin, so every gear spinning means
				// all are placed and chained to the driver.
				boolean finished = true;
				for(int i=0; i<number_gear; ++i)
					if (gear[i].spinning == false)
					{
						finished = false;
						break;
					}
				if (finished)
				{
					// Slots are freed so held gears stop following fingers after completion.
					for(int i=0; i<10; ++i)
						touch[i].id = -9999;
					game_status = STATUS_COMPLETE;
					CheckScoreHighest();
					fall_set = rand.nextInt(4);
					// Plays music1..music3 with loop -1. The next PlaySound call, such as a tap
					// sound, stops it.
					PlaySound(String.format("music%d", rand.nextInt(3)+1), -1);
					//Show ads
					GearActivity.adView.postDelayed(new Runnable() {
						@Override
						public void run() {
							GearActivity.adView.setVisibility(View.VISIBLE);
						}
					}, 1000);
				}
			}

			// Gears that are neither held nor placed fall to the ground
			boolean first_rotate_sound = true;
			for(int i=0; i<number_gear; ++i)
			{
				boolean fly = true;
				for(int j=0; j<10; ++j)
					if (touch[j].id != -9999 && i == touch[j].select_gear)
					{
						fly = false;
						break;
					}
				// Skipped gears: those a finger holds, those placed on a dot, and those already at
				// their ground level.
				if (fly == false || gear[i].dot_id != -1 || gear[i].y >= gear[i].ground_y)
					continue;
				
				//Ảnh hưởng theo chiều gió
				if (gear[i].vx > 0)
				{
					// Sideways speed decays by 0.001 per ms toward zero. A start speed of 2 px/ms
					// stops after about 2000 ms, bouncing off x = 0 and x = 450.
					gear[i].vx -= (0.001f)*elapsedTime;
					if (gear[i].vx < 0)
						gear[i].vx = 0;
					gear[i].x += gear[i].vx*elapsedTime;
					if (gear[i].x >= 450)
					{
						gear[i].x = 450;
						gear[i].vx = -gear[i].vx;
					}
				}
				else if (gear[i].vx < 0)
				{
					gear[i].vx += (0.001f)*elapsedTime;
					if (gear[i].vx > 0)
						gear[i].vx = 0;
					gear[i].x += gear[i].vx*elapsedTime;
					if (gear[i].x < 0)
					{
						gear[i].x = 0;
						gear[i].vx = -gear[i].vx;
					}
				}
				//Rơi
				gear[i].vy += (gear[i].number_rang)*elapsedTime*(0.0005f);
				// Gravity scales with teeth: a 12-tooth gear in a 16 ms frame gains 12*16*0.0005 =
				// 0.096 px/ms.
				gear[i].y += gear[i].vy*elapsedTime;
				//Chạm đất ko rơi được nữa
				if (gear[i].y > gear[i].ground_y)
				{
					gear[i].y = gear[i].ground_y;
					gear[i].vx = 0;
					// Only one landing sound per frame, however many gears land.
					if (first_rotate_sound)
					{
						PlaySound("fly1", 0);
						first_rotate_sound = false;
					}
				}
			}
			for(int i=0; i<20; ++i)
				if (fall[i].id != -1)
				{
					fall[i].y += fall[i].vy*elapsedTime;
					// Sprites are freed once below 850, past the 800-unit bottom. After a reset
					// they finish falling without respawning.
					if (fall[i].y >= 850)
						fall[i].id = -1;
				}

			// Vẽ bắt đầu vẽ từ vị trí Z=0
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

			// Vẽ dot
			for (int i=0; i<number_gear; ++i)
				if (i == 0)
					DrawImageCenterAngle(gl, "g_dot_r", dot[i].x, dot[i].y, dot[i].angle);
				else
					DrawImageCenterAngle(gl, "g_dot_b", dot[i].x, dot[i].y, dot[i].angle);
			
			// Đưa gear xuống cuối mảng (vẽ đi vẽ lại bằng mảng tạm, dùng cho vẽ hiệu ứng số sau)
			// The UI thread may release a gear meanwhile, so each slot's gear is read once.
			for(int i=0; i<10; ++i)
			{
				// The slot's gear is moved to the end of gear_order by shifting later entries
				// left. Example: [0,1,2,3] with gear 1 held becomes [0,2,3,1].
				int select_gear = touch[i].select_gear;
				if (touch[i].id != -9999 && select_gear != -1)
					if (gear_order[number_gear-1] != select_gear)
					{
						int select_gear_index = 0;
						while(gear_order[select_gear_index] != select_gear)
							select_gear_index++;
						while(select_gear_index < number_gear-1)
						{
							gear_order[select_gear_index] = gear_order[select_gear_index+1];
							select_gear_index++;
						}
						gear_order[number_gear-1] = select_gear;
					}
			}
			// Image name from teeth and color, for example id 2 with color 4 gives g_10_5.
			for(int i=0; i<number_gear; ++i)
				DrawImageCenterAngle(gl, String.format("g_%d_%d", gear[gear_order[i]].id*2+6, gear[gear_order[i]].color+1),
						 gear[gear_order[i]].x, gear[gear_order[i]].y, gear[gear_order[i]].angle);
			
			// Vẽ stage
			switch(game_status)
			{
			case STATUS_READY:
				//Score_highest 28
				DrawImage2(gl, "jp_score_highest", 10, 90);
				// 999 means no best score yet, so nothing is printed.
				if (gear_score_highest < 999)
					DrawString(gl, String.format("%d", gear_score_highest), Paint.Align.RIGHT, 28, Typeface.NORMAL, Color.rgb(128, 128, 128), 55, 95, 60, 30, 60, 16);
				//Button
				DrawImage2(gl, "jp_start", 150, 672+10);
				// Drawn over the refresh hit box that OnAllReleased checks (x 35..115, y
				// 672..752). jp_start sits in the start box (x 140..310).
				DrawImage2(gl, "g_refresh", 35+10, 672+10);
				break;
			case STATUS_PLAY:
				break;
			case STATUS_COMPLETE:
				//Score_highest 28
				DrawImage2(gl, "jp_score_highest", 10, 90);
				if (gear_score_highest < 999)
					DrawString(gl, String.format("%d", gear_score_highest), Paint.Align.RIGHT, 28, Typeface.NORMAL, Color.rgb(128, 128, 128), 55, 95, 60, 30, 60, 16);
				//Score text 60
				DrawImage2(gl, "jp_score", 165, 652);
				// Score is centered in the 120x120 box at 165,652, which is also the replay hit
				// box in OnAllReleased.
				DrawString(gl, String.format("%d", gear_score), Paint.Align.CENTER, 60, Typeface.NORMAL, Color.rgb(128, 128, 128), 165, 652, 120, 120, 60, 61);
				
				// Every frame in STATUS_COMPLETE refills each free sprite slot, so all 20 keep
				// raining. fall_set 0..3 maps to ids 0..5, 6..12, 13..17 or 18..26.
				for(int i=0; i<20; ++i)
					if (fall[i].id == -1)
					{
						switch(fall_set)
						{
						case 0:
							fall[i].id = rand.nextInt(6);
							break;
						case 1:
							fall[i].id = rand.nextInt(7)+6;
							break;
						case 2:
							fall[i].id = rand.nextInt(5)+13;
							break;
						case 3:
							fall[i].id = rand.nextInt(9)+18;
							break;
						}
						fall[i].x = rand.nextInt(450);
						// Start heights from -849 to -50 stagger arrivals. Speeds are 0.10..0.19
						// px/ms and scales are 0.5..0.99.
						fall[i].y = -50 - (rand.nextInt(800));
						fall[i].vy = 0.1f + (float)rand.nextInt(10)/100.0f;
						fall[i].percent = 0.5f + (float)rand.nextInt(50)/100.0f;
					}
				break;
			}
			
			// Vẽ hiệu ứng
			for(int i=0; i<20; ++i)
				if (fall[i].id != -1)
					DrawImageCenterPercent(gl, String.format("fall%d", fall[i].id+1), fall[i].x, fall[i].y, fall[i].percent);
		}
	}
	
	public GearStage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		// Must come before setRenderer, which GLSurfaceView requires. It asks for 8-bit RGBA with
		// no depth or stencil.
		setEGLConfigChooser( 8 , 8 , 8 , 8 , 0 , 0 );
		setRenderer(new MyRenderer());
		
	    // x,y,z: x, y, 0  (unit square centered at the origin)
        float[] BOX_VERTEX = { -0.5f, -0.5f, 0.0f,  // Upper left
        					   +0.5f, -0.5f, 0.0f,  // Upper right
                               -0.5f, +0.5f, 0.0f,  // Lower left
                               +0.5f, +0.5f, 0.0f}; // Lower right
        // Init vertex buffer (direct buffer, native byte order)
        ByteBuffer vbb = ByteBuffer.allocateDirect(BOX_VERTEX.length * 4);
        // Direct, native-order memory so GL can read the four vertices. They form a unit square
        // around the origin that DrawString translates and scales.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(BOX_VERTEX);
        vertexBuffer.position(0);
		
        // Runs after super so getResources and the context are available.
        InitValue();
	}
	
	void InitValue()
	{
		level = LoadValue("level");		//Nếu đến level 100 thì giữ giá trị 99, chỉ là hiễn thị thôi
		if (level < 1) level = 1;
		if (level > 99) level = 99;
		level_percent = LoadValue("level_percent");
		if (level_percent < 0) level_percent = 0;
		// Progress is clamped to 0..level*level-1, for example 0..24 at level 5.
		if (level_percent > level*level-1) level_percent = level*level-1;
		gear_score_highest = LoadValue("gear_score_highest");
		// LoadValue returns 0 for a key never saved, which maps to the 999 no-score value.
		if (gear_score_highest <= 0) gear_score_highest = 999;
		if (gear_score_highest > 999) gear_score_highest = 999;
		for(int i=0; i<10; ++i)
		{
			touch[i] = new STouch();
			touch[i].id = -9999;
		}
		for(int i=0; i<32; ++i)
		{
			gear[i] = new SGear();
			dot[i] = new SDot();
		}
		for(int i=0; i<20; ++i)
		{
			fall[i] = new SFall();
			fall[i].id = -1;
		}
		
		for(int i=0; i<image_name.length; ++i)
		{
			// Only resource ids are stored here; pixels are loaded later on the GL thread through
			// image_need_load.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}
		
		ResetGame();
	}
	
	void ResetGame()
	{
		// Init gear
		number_gear = rand.nextInt(11)+5;
		// init gear_0
		gear[0].id = rand.nextInt(4);
		gear[0].r = GEAR_R[gear[0].id];
		// Gear 0 gets x 10..439 and y 150..599, the same box later gears must fit in.
		gear[0].x = rand.nextInt(440-10)+10;
		gear[0].y = rand.nextInt(600-150)+150;
		gear[0].angle = rand.nextFloat()*360;
		gear[0].number_rang = gear[0].id*2+6;
		gear[0].color = rand.nextInt(NUMBER_GEAR_COLOR[gear[0].id]);
		gear[0].dot_id = 0;
		dot[0].angle = rand.nextFloat()*360;
		dot[0].gear_id = 0;
		switch(gear[0].id)
		{
		case 0:
			dot0_v = 0.1f;
			break;
		case 1:
			dot0_v = 0.075f;
			break;
		case 2:
			dot0_v = 0.06f;
			break;
		case 3:
			dot0_v = 0.05f;
			break;
		}
		gear_order[0] = 0;
		// init other gear
		for(int i=1; i<number_gear; ++i)
		{
			boolean checking;		//replace trick goto
			do {
				gear[i].id = rand.nextInt(4);
				gear[i].r = GEAR_R[gear[i].id];
				// New gear i is placed against a random earlier gear j at distance r_i+r_j-6,
				// which lies inside the 1..9 overlap band the mesh test accepts. It is retried
				// while it leaves the box or overlaps any other earlier gear.
				int j = rand.nextInt(i);		//Gear[j] trừ gear[0] là đang xét vì chưa tạo mà
				float rang_angle = rand.nextFloat()*2*(float)Math.PI;
				gear[i].x = gear[j].x + (gear[i].r+gear[j].r-6)*(float)Math.cos(rang_angle);
				gear[i].y = gear[j].y + (gear[i].r+gear[j].r-6)*(float)Math.sin(rang_angle);
				
				if (gear[i].x < 10 || gear[i].x >= 440 || gear[i].y < 150 || gear[i].y >= 600)	//Số 440 là lý do tại gear[0] bán đi 10 pixel
					checking = true;
				else
				{
					checking = false;
					// Kiểm tra các gear trước đều ko bị đá
					for(int k=0; k<i; ++k)
						if (k != j && gear[i].r+gear[k].r > Math.sqrt((gear[i].x-gear[k].x)*(gear[i].x-gear[k].x)+(gear[i].y-gear[k].y)*(gear[i].y-gear[k].y)))
						{
							checking = true;
							break;
						}
				}
			}while(checking);
			gear[i].angle = rand.nextFloat()*360;
			gear[i].number_rang = gear[i].id*2+6;
			gear[i].color = rand.nextInt(NUMBER_GEAR_COLOR[gear[i].id]);
			gear[i].dot_id = i;
			dot[i].angle = rand.nextFloat()*360;
			dot[i].gear_id = i;
			gear_order[i] = i;
		}
		//Tìm min max tọa độ gear
		float minX = gear[0].x;
		// Bounding box of the centers, used to move the layout's center to (225,375). Example:
		// minX 100 and maxX 300 give delta_x = 225-100-100 = 25.
		float maxX = gear[0].x;
		float minY = gear[0].y;
		float maxY = gear[0].y;
		for(int i=1; i<number_gear; ++i)
		{
			if (minX > gear[i].x)
				minX = gear[i].x;
			if (maxX < gear[i].x)
				maxX = gear[i].x;
			if (minY > gear[i].y)
				minY = gear[i].y;
			if (maxY < gear[i].y)
				maxY = gear[i].y;
		}
		//Đưa gốc tọa độ về trung tâm màn hình theo từng gear, tạm thời chỉ mục tiêu ko nằm ngoài màn hình
		float delta_x = 225 - minX - (maxX - minX)/2;
		float delta_y = 375 - minY - (maxY - minY)/2;
		for(int i=0; i<number_gear; ++i)
		{
			gear[i].x += delta_x;
			gear[i].y += delta_y;
			// Dots take the final positions, so gear i starting on dot i is the solved state.
			dot[i].x = gear[i].x;
			dot[i].y = gear[i].y;
		}
		
		gear_score = 0;
		game_status = STATUS_READY;
	}
	
	/**
	 * Registers a key, then loads the raw resource. Loading is asynchronous, so the sound plays
	 * from the completion listener, using the loop value stored at the last call. Keys already
	 * known, and keys beyond MAX_NUMBER_SOUND, are ignored.
	 */
	void AddSound(String keyID, String sound_name, int loop)
	{
		for(int i=0; i<number_sound; ++i)
			if (keyID.compareTo(soundKey[i]) == 0)
				return;
		
		if (number_sound >= MAX_NUMBER_SOUND)
			return;
		
		soundKey[number_sound] = keyID;
		loop_sound = loop;
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
						
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (status == 0)
					last_sound_id = soundPool.play(sampleId, 1, 1, 1, loop_sound, 1f);
			}
		});
		soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(sound_name, "raw", package_name), 1);
		number_sound++;
	}
	void PlaySound(String keyID, int loop)
	{
		if (keyID == "") return;
		
		// Only one stream is tracked, so any new sound stops the previous one.
		StopLastSound();

		for(int i=0; i<number_sound; ++i)
			if (keyID.compareTo(soundKey[i]) == 0)
			{
				last_sound_id = soundPool.play(soundPoolID[i], 1, 1, 1, loop, 1f);
				return;
			}
		
		// On first use the key is also the raw resource name, and AddSound plays it once loaded.
		AddSound(keyID, keyID, loop);
	}
	void StopLastSound()
	{
		if (last_sound_id != -9999)
		{
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}
	
	
	void SaveValue(String keyID, int value)
	{
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(package_name, Context.MODE_PRIVATE).edit();
		editor.putInt(keyID, value);
		// commit writes synchronously on the calling thread, which is the GL thread for timer and
		// completion calls.
		editor.commit();
	}
	int LoadValue(String keyID)
	{
		return context.getSharedPreferences(package_name, Context.MODE_PRIVATE).getInt(keyID, 0);
	}
	/**
	 * Advances level_percent until it reaches level*level-1; the next call raises the level and
	 * resets it. Level 3 therefore needs 9 calls. At level 99 with full progress nothing changes.
	 */
	void CongDiemLenCap()
	{
		if (level_percent < level*level-1)
		{
			level_percent++;
			SaveValue("level_percent", level_percent);
		}
		else
		if (level < 99)
		{
			level++;
			level_percent = 0;
			SaveValue("level", level);
			SaveValue("level_percent", level_percent);
		}
	}

	public void Pause()
	{
		onPause();
		// GLSurfaceView.onPause stops the render thread, and the current sound is stopped too.
		StopLastSound();
	}
	public void Resume()
	{
		onResume();
	}
	
	public void Destroy()
	{
		for(int i=0; i<image_name.length; ++i)
			image[i].destroy();
		// After release the SoundPool cannot be used, so this must be the last call on the view.
		soundPool.release();
	}

	/**
	 * Draws at logical top-left (x, y) with no rotation, sized by the texture's width and height
	 * treated as logical units. The name is found by linear search, and a name not in image_name
	 * draws nothing.
	 */
	void DrawImage2(GL10 gl, String image_name, float x, float y)
	{
		for(int i=0; i<this.image_name.length; ++i)
			if (image_name.equals(this.image_name[i]))
			{
				if (image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				
	            image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight+shift_y,
	            		image[i].getWidth()*screenScaleWidth,
	            		image[i].getHeight()*screenScaleHeight, 0.0f);
			}
	}

	/**
	 * Like DrawImage2, but (x, y) is the image center and angle is in degrees.
	 */
	void DrawImageCenterAngle(GL10 gl, String image_name, float x, float y, float angle)
	{
		for(int i=0; i<this.image_name.length; ++i)
			if (image_name.equals(this.image_name[i]))
			{
				if (image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				
	            image[i].draw(gl, (x-image[i].getWidth()/2)*screenScaleWidth,
	                    (y-image[i].getHeight()/2)*screenScaleHeight+shift_y,
	                    image[i].getWidth()*screenScaleWidth,
	                    image[i].getHeight()*screenScaleHeight, angle);
			}
	}
	
	/**
	 * Width and height are multiplied by percent; the position is computed from the unscaled half
	 * size.
	 */
	void DrawImageCenterPercent(GL10 gl, String image_name, float x, float y, float percent)
	{
		for(int i=0; i<this.image_name.length; ++i)
			if (image_name.equals(this.image_name[i]))
			{
				if (image_need_load[i])
				{
					image_need_load[i] = false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				
	            image[i].draw(gl, (x-image[i].getWidth()/2)*screenScaleWidth,
	                    (y-image[i].getHeight()/2)*screenScaleHeight+shift_y,
	                    image[i].getWidth()*screenScaleWidth*percent,
	                    image[i].getHeight()*screenScaleHeight*percent, 0.0f);
			}
	}
	
    /**
     * Renders text into a new sizeX x sizeY bitmap and uploads it to a new texture. It draws one
     * quad at logical (posX, posY), then deletes the texture and recycles the bitmap. This happens
     * on every call, so each frame pays it again. drawX and drawY place the text inside the
     * bitmap, with the baseline at drawY+font_size/3.
     */
    void DrawString(GL10 gl, String string, Paint.Align align, int font_size, int type_style, int color,
    				int posX, int posY, int sizeX, int sizeY,
    				int drawX, int drawY)
    {
        // Texture coordinates for the four vertices in the same order as the shared vertex square.
        float[] BOX_VERTEX = { 0.0f, 0.0f,  // Upper left
        					   1.0f, 0.0f,  // Upper right
                               0.0f, 1.0f,  // Lower left
                               1.0f, 1.0f}; // Lower right

        // Init texture coordinate buffer (direct buffer, native byte order)
        ByteBuffer vbb = ByteBuffer.allocateDirect(BOX_VERTEX.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer texBuffer = vbb.asFloatBuffer();
        texBuffer.put(BOX_VERTEX);
        texBuffer.position(0);

		// Render the text into a bitmap
		Bitmap text_bitmap2 =  Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
		
		Canvas c2 = new Canvas(text_bitmap2);
		text_bitmap2.eraseColor(0x00000000);
		Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		p2.setTypeface(Typeface.create("Arial", type_style));
		p2.setTextSize(font_size);
		p2.setColor(color);
		p2.setTextAlign(align);
		c2.drawText(string, drawX, drawY+font_size/3, p2);

		//Bắt đầu vẽ
		int[] textures2 = new int[1];
		gl.glGenTextures(1, textures2, 0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures2[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, text_bitmap2, 0);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures2[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glPushMatrix();
		// The shared square is centered on the origin, so it is moved to the box center and scaled
		// to the box. Example: posX 165 and sizeX 120 give center 225.
		gl.glTranslatef((posX+sizeX/2)*screenScaleWidth, (posY+sizeY/2)*screenScaleHeight+shift_y, 0);

		gl.glRotatef(0, 0.0f, 0.0f, 1.0f);
		gl.glScalef(sizeX*screenScaleWidth, sizeY*screenScaleHeight, 0);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl.glPopMatrix();
		text_bitmap2.recycle();
		GLES10.glDeleteTextures(1, textures2, 0);
    }
    
    void MoveGear(int select_gear, float x, float y)
    {
		// Di chuyển gear
		float nearest_distance = 9999f;
		// With no candidate dot the distance stays 9999, so the 30-unit test fails and index 0 is
		// never used.
		int nearest_i = 0;
		for(int k=0; k<number_gear; ++k)
		{
			// Candidates are free dots and the dot this gear already occupies.
			if (dot[k].gear_id != select_gear && dot[k].gear_id != -1)
				continue;
			float distance = (float)Math.sqrt((dot[k].x-x)*(dot[k].x-x) + (dot[k].y-y)*(dot[k].y-y));
			if (nearest_distance > distance)
			{
				nearest_distance = distance;
				nearest_i = k;
			}
		}
		if (nearest_distance <= 30f)
		{
			if (gear[select_gear].dot_id != nearest_i)
				PlaySound("tick1", 0);
			gear[select_gear].x = dot[nearest_i].x;
			gear[select_gear].y = dot[nearest_i].y;
			//Thu hồi dot trước liên kết
			if (gear[select_gear].dot_id != -1 && gear[select_gear].dot_id != nearest_i)
				dot[gear[select_gear].dot_id].gear_id = -1;
			//Cập nhật con mới liên kết
			gear[select_gear].dot_id = nearest_i;
			// The gear takes the dot's stored angle, so rotation continues without a jump.
			dot[nearest_i].gear_id = select_gear;
			//Cập nhật góc hiện tại của gear
			gear[select_gear].angle = dot[nearest_i].angle;
		}
		else
		{
			// Beyond 30 units the gear follows the finger and frees its dot, which stops the
			// rotation it passed on.
			gear[select_gear].x = x;
			gear[select_gear].y = y;
			//Thu hồi dot trước liên kết
			if (gear[select_gear].dot_id != -1)
			{
				dot[gear[select_gear].dot_id].gear_id = -1;
				gear[select_gear].dot_id = -1;
			}
		}
    }
    
    /**
     * Lower is better, so a smaller score replaces the best. Each completion also adds one level
     * step.
     */
    void CheckScoreHighest()
    {
    	if (gear_score_highest > gear_score)
    	{
    		gear_score_highest = gear_score;
    		SaveValue("gear_score_highest", gear_score_highest);
    	}
    	CongDiemLenCap();
    }
    
	/**
	 * Only STATUS_COMPLETE consumes the press, by starting a new round.
	 */
	public boolean onBackPressed()
	{
		// Returns false when the back press was handled here
		if (game_status == STATUS_COMPLETE)	//Go to menu
		{
			PlaySound("tick1", 0);
			ResetGame();
			return false;
		}
		return true;
	}
	
	/**
	 * id is the pointer id, or -9999 when the slot is free; time_out is in seconds.
	 */
	class STouch {
		int id;
		int select_gear;
		int time_out;
	}
	
	class SFall {
		public int id;
		public float x;
		public float y;
		public float vy;
		public float percent;
	}
	
	// Each finger is tracked by its pointer ID so several touches can move gears independently
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Screen coordinates become logical ones: x/scale and (y-shift_y)/scale. MOVE reports all
		// pointers, so each one is forwarded, and returning true keeps the rest of the gesture
		// coming.
		int pointID, index;
		
		index = ev.getActionIndex();
		pointID = ev.getPointerId(index);

		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	OnAllPressed(pointID, ev.getX(index)/screenScaleWidth, (ev.getY(index)-shift_y)/screenScaleHeight);
	    	break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	OnAllReleased(pointID, ev.getX(index)/screenScaleWidth, (ev.getY(index)-shift_y)/screenScaleHeight);
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	int pointerCount = ev.getPointerCount();
	    	for (int iPointer=0; iPointer<pointerCount; iPointer++)
	    		OnAllMoved(ev.getPointerId(iPointer), ev.getX(iPointer)/screenScaleWidth, (ev.getY(iPointer)-shift_y)/screenScaleHeight);
	    	break;
		}

		return true;
	}
	/**
	 * Takes the first free slot of ten; with all slots busy the press is ignored.
	 */
	void OnAllPressed(int pId, float x, float y)
	{
	    int iPointer = -1;

        for (int iPointerId=0; iPointerId<10; iPointerId++)
        {
	        if (touch[iPointerId].id == -9999)
	        {
	        	touch[iPointerId].id = pId;
	        	touch[iPointerId].select_gear = -1;
				touch[iPointerId].time_out = 5;//5s
	        	iPointer = iPointerId;
	        	break;
	        }
        }
        if (iPointer == -1)
        	return;
        
        //Xét chọn gear
        if (game_status == STATUS_PLAY)
        {
			for(int k=number_gear-1; k>=0; --k)
			{
				float r = gear[gear_order[k]].r;
				// Gears of radius 29 get a hit radius of 38.
				if (r == 29) r = 38;
				if (Math.sqrt((gear[gear_order[k]].x-x)*(gear[gear_order[k]].x-x) + (gear[gear_order[k]].y-y)*(gear[gear_order[k]].y-y)) < r)
				{
					touch[iPointer].select_gear = gear_order[k];
					// Called at once so snapping applies from the first touch.
					MoveGear(touch[iPointer].select_gear, x, y);
					break;
				}
			}
        }
	}
	void OnAllMoved(int pId, float x, float y)
	{
	    int iPointer = -1;

		for(int iPointerId=0; iPointerId<10; ++iPointerId)
	        if (touch[iPointerId].id == pId)
	        {
				// Any move keeps the slot alive against the one-second timeout.
				touch[iPointerId].time_out = 5;
	        	iPointer = iPointerId;
	        	break;
	        }
		if (iPointer == -1)
			return;
		
		//Di chuyển gear
		int select_gear = touch[iPointer].select_gear;
		if (game_status == STATUS_PLAY && select_gear != -1)
			MoveGear(select_gear, x, y);
	}
	/**
	 * The slot is freed before the status checks, so a release always ends tracking.
	 */
	void OnAllReleased(int pId, float x, float y)
	{
	    int iPointer = -1;

		for(int iPointerId=0; iPointerId<10; ++iPointerId)
	        if (touch[iPointerId].id == pId)
	        {
	        	touch[iPointerId].id = -9999;
	        	iPointer = iPointerId;
	            break;
	        }
		if (iPointer == -1)
			return;
		
		switch(game_status)
		{
		case STATUS_READY:
			if (y >= 672 && y < 752 && x >= 35 && x < 115)
			{
				PlaySound("tick1", 0);
				//Tạo level mới
				ResetGame();
			}
			else if (y >= 672 && y < 752 && x >= 140 && x < 310)
			{
				//banh xe bắt đầu rơi từ trên xuống với vận tốc v = 0
				for(int k=0; k<number_gear; ++k)
				{
					// Random sideways speed of -2..2 px/ms, zero fall speed and ground 650..724
					// for every gear.
					gear[k].vx = rand.nextFloat()*2.0f;
					if (rand.nextBoolean()) gear[k].vx = -gear[k].vx;	//banh xe tạt sang trái hay qua phải
					gear[k].vy = 0;
					gear[k].ground_y = rand.nextInt(75) + 650;
					//unconnected dot
					if (gear[k].dot_id != -1)
					{
						// All dots are emptied, so play starts with no gear placed.
						dot[gear[k].dot_id].gear_id = -1;
						gear[k].dot_id = -1;
					}
				}
				game_status = STATUS_PLAY;
				//sound
				PlaySound("tick1", 0);
				//Hide ads
				GearActivity.adView.setVisibility(View.GONE);
			}
			break;
		case STATUS_PLAY:
			// Release the held gear so it falls to a new ground level
			int select_gear = touch[iPointer].select_gear;
			// A gear still on a dot keeps its place, because the falling loop skips placed gears;
			// a loose one falls to its new ground level.
			if (select_gear != -1)
			{
				gear[select_gear].vy = 0;
				gear[select_gear].ground_y = rand.nextInt(75) + 650;
				touch[iPointer].select_gear = -1;
			}
			break;
		case STATUS_COMPLETE:
			if (y >= 652 && y < 772 && x >= 165 && x < 285)
			{
				PlaySound("tick1", 0);
				ResetGame();
			}
			break;
		}
	}
}
