/*
 * Runs a picture-to-word matching game as an OpenGL view laid out in a 450 by 800 logical space
 * that is scaled to the real surface. Four pictures are drawn in a grid, and a word label for each
 * picture slides up from below the screen. The player drags each label into the slot under its
 * picture. A CountDownTimer ticking about every 16 ms acts as the game clock: it moves gliding
 * labels and falling decorations, counts seconds, frees idle touches and asks for a redraw. Touch
 * handlers and CheckComplete move the game between the READY, PLAY and COMPLETE states, and the
 * renderer draws whatever state the shared fields hold.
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
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MatchingStage extends GLSurfaceView
{
	
	/**
	 * Used both as the SharedPreferences file name and as the package for looking up raw sound
	 * resources in AddSound.
	 */
	String package_name = "com.bravodor.mytalkingbaby";
	Random rand = new Random();
	//
	int level, level_percent, matching_score, matching_score_highest;
	//
	CountDownTimer countDownTimer = null;
	boolean timer_is_running = false;
	/**
	 * Adds up the clamped milliseconds from each tick. It is reset to 0 when it reaches 1000, so
	 * any amount over 1000 is dropped rather than carried into the next second.
	 */
	int timer_1s = 0;
	/**
	 * Counts whole seconds modulo 60, so CongDiemLenCap runs once every 60 ticks of timer_1s,
	 * whatever the game state.
	 */
	int timer_60s = 0;
	//
	static final int MAX_NUMBER_SOUND = 256;
	/**
	 * Allows at most 4 sounds to play at once, on the music stream.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	/**
	 * This array and soundKey are parallel arrays, filled only from index 0 up to number_sound -
	 * 1.
	 */
	int soundPoolID[] = new int[MAX_NUMBER_SOUND];
	String soundKey[] = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	/**
	 * -9999 is the sentinel for "no stream to stop"; StopLastSound checks for it.
	 */
	int last_sound_id = -9999;	
	/**
	 * Holds the loop count that the shared load listener reads when a newly loaded sample finishes
	 * loading; each AddSound call overwrites it.
	 */
	int loop_sound;
	//
	STouch touch[] = new STouch[10];
	//
	static final int STATUS_READY = 0;
	/**
	 * The game moves READY -> PLAY through the start button or a tap on a picture, PLAY ->
	 * COMPLETE in CheckComplete, and back to READY through ResetGame.
	 */
	static final int STATUS_PLAY = 1;
	static final int STATUS_COMPLETE = 2;
	int game_status;
	//
	int screenWidth, screenHeight;
	/**
	 * Multiply a logical 450x800 coordinate by these to get surface pixels; touch coordinates are
	 * divided by them to get back to logical units.
	 */
	float screenScaleWidth, screenScaleHeight;
	//
	String[] item_name =
	{
		"cow",					//0
		"crocodile",			//1
		"bear",					//2
		"deer",					//3
		"dog",					//4
		"elephant",				//5
		"fox",					//6
		"frog",					//7
		"gaur",					//8
		"giraffe",				//9
		"goat",					//10
		"horse",				//11
		"monkey", 				//12
		"pig",					//13
		"sheep",				//14
		"snake", 				//15
		"squirrel",				//16
		"tiger",				//17
		"turtle",				//18
		"zebra",				//19
		"ant",					//20
		"bee",					//21
		"bug",					//22
		"butterfly",			//23
		"dragonfly",			//24
		"grasshopper",			//25
		"grub",					//26
		"mantis",				//27
		"snail",				//28
		"spider",				//29
		"apple",				//30
		"banana",				//31
		"cherry", 				//32
		"coconut",				//33
		"grape",				//34
		"lemon",				//35
		"mangoes", 				//36
		"orange",				//37
		"pear",					//38
		"pineapple",			//39
		"strawberry",			//40
		"watermelon", 			//41
		"chicken_fried", 		//42
		"fries", 				//43
		"hamburger",			//44
		"hot_dog", 				//45
		"pizza", 				//46
		"sandwich",				//47
		"soda", 				//48
		"spaghetti",			//49
		"cabbage", 				//50
		"carrot",				//51
		"cauliflower", 			//52
		"corn",					//53
		"eggplant", 			//54
		"kohlrabi", 			//55
		"mushroom",				//56
		"potato",				//57
		"radish",				//58
		"rocoto",				//59
		"tomato",				//60
		"vegetable", 			//61
	};
	//
	static final float item_pos_x[] =
	{
		30 + 85, 
		250 + 85, 
		30 + 85, 
		250 + 85,
	};
	/**
	 * Centers of the four picture cells. Index i here is the cell where item[i]'s picture is
	 * drawn.
	 */
	static final float item_pos_y[] =
	{
		150 + 80, 
		150 + 80, 
		460 + 60, 
		460 + 60,
	};
	/**
	 * Slot under picture i where label i must end up; CheckComplete compares each label's exact x
	 * and y with these values and text_true_pos_y.
	 */
	static final float text_true_pos_x[] =
	{
		30 + 85, 
		250 + 85, 
		30 + 85, 
		250 + 85,
	};
	static final float text_true_pos_y[] =
	{
		250 + 85, 
		250 + 85, 
		545 + 80, 
		545 + 80,
	};
	/**
	 * One word label. x,y is its current center and fall_x,fall_y is the target it glides toward.
	 * fall_vx,fall_vy grow while it glides, and fall_cx,fall_cy are the absolute parts of the unit
	 * direction. fall is true while it glides, and a gliding label cannot be grabbed.
	 */
	class SItem
	{
		int id;
		float x, y;
		float fall_x, fall_y;
		float fall_vx, fall_vy;
		float fall_cx, fall_cy;
		boolean fall;
	}
	/**
	 * Index i ties label i to picture i: both draw item_name[item[i].id].
	 */
	SItem[] item = new SItem[4];
	//
	class SFall
	{
		int id;
		float x, y;
		float vx, vy;
		float angle, vangle;
		float percent;
	}
	/**
	 * Pool of celebration sprites; an id of -1 marks a free entry.
	 */
	SFall[] fall = new SFall[20];
	/**
	 * Picks which group of fall images is spawned, chosen in CheckComplete.
	 */
	int fall_set;
	//

	class STouch
	{
		/**
		 * Pointer id from the MotionEvent, or -9999 when the slot is free.
		 */
		int id;
		float x_press, y_press;
		boolean move;
		/**
		 * Index into item of the label this pointer drags, or -1 if it drags none.
		 */
		int select_item;
		/**
		 * Seconds of inactivity left. The tick decrements it once per second, and at zero the slot
		 * is freed and the dragged label glides back.
		 */
		int time_out;
		
	}
	//
	String[] image_name = 
	{
		"b_cow",				//0
		"b_crocodile", 			//1
		"b_bear",				//2
		"b_deer",				//3
		"b_dog", 				//4
		"b_elephant", 			//5
		"b_fox",				//6
		"b_frog",				//7
		"b_gaur",				//8
		"b_giraffe",			//9
		"b_goat",				//10
		"b_horse", 				//11
		"b_monkey",				//12
		"b_pig",				//13	
		"b_sheep", 				//14
		"b_snake",				//15
		"b_squirrel", 			//16	
		"b_tiger",				//17
		"b_turtle",				//18
		"b_zebra",				//19
		"b_ant",				//20
		"b_bee",				//21
		"b_bug",				//22
		"b_butterfly",			//23
		"b_dragonfly",			//24
		"b_grasshopper",		//25
		"b_grub",				//26
		"b_mantis",				//27
		"b_snail",				//28
		"b_spider",				//29
		"b_apple", 				//30	
		"b_banana",				//31
		"b_cherry",				//32	
		"b_coconut",			//33
		"b_grape",				//34
		"b_lemon",				//35
		"b_mangoes", 			//36	
		"b_orange",				//37	
		"b_pear",				//38
		"b_pineapple",			//39
		"b_strawberry",			//40
		"b_watermelon", 		//41
		"b_chicken_fried", 		//42
		"b_fries", 				//43
		"b_hamburger",			//44
		"b_hot_dog",			//45	
		"b_pizza",				//46
		"b_sandwich",			//47
		"b_soda",				//48
		"b_spaghetti", 			//49
		"b_cabbage",			//50
		"b_carrot",				//51
		"b_cauliflower",		//52
		"b_corn",				//53		
		"b_eggplant",			//54
		"b_kohlrabi",			//55
		"b_mushroom", 			//56
		"b_potato",				//57
		"b_radish",				//58
		"b_rocoto",				//59
		"b_tomato", 			//60
		"b_vegetable",			//61
		"dot_white2",			//62
		"fall1",				//63
		"fall2",				//64
		"fall3",				//65
		"fall4",				//66
		"fall5",				//67
		"fall6",				//68
		"fall7",				//69
		"fall8",				//70
		"fall9",				//71
		"fall10",				//72
		"fall11",				//73
		"fall12",				//74
		"fall13",				//75
		"fall14",				//76
		"fall15",				//77
		"fall16",				//78
		"fall17",				//79
		"fall18",				//80
		"fall19",				//81
		"fall20",				//82
		"fall21",				//83
		"fall22",				//84
		"fall23",				//85
		"fall24",				//86
		"fall25",				//87
		"fall26",				//88
		"fall27",				//89
		"g_refresh",			//90
		"jp_score",				//91
		"jp_start",				//92
		"m_b",					//93
		"m_tb1",				//94
		"m_tb2",				//95
	};
	/**
	 * Index-aligned with image_name; the draw helpers find an entry by comparing names.
	 */
	Texture[] image = new Texture[image_name.length];
	/**
	 * True until the texture is loaded on the GL thread; reset to true when a new GL surface is
	 * created.
	 */
	boolean[] image_need_load = new boolean[image_name.length];

	//
    private FloatBuffer vertexBuffer;
    /**
     * Value of millisUntilFinished at the previous tick, used to work out the real time that
     * passed between ticks.
     */
    long millisUntilFinishedLast;
    //
    Context context;
	//------------------------------------------------------------------------
	public MatchingStage(Context c, AttributeSet attrs)
	{
		super(c, attrs);
		context = c;
		// RGBA 8 bits per channel, with no depth or stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		// setRenderMode must follow setRenderer. With RENDERMODE_WHEN_DIRTY, frames are drawn only
		// when requestRender is called.
		setRenderer(new MyRenderer());
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		float vertices[] = { // unit quad drawn as a triangle strip
				-0.5f, -0.5f, 0.0f, // left-bottom
				0.5f, -0.5f, 0.0f, // right-bottom
				-0.5f, 0.5f, 0.0f, // left-top
				0.5f, 0.5f, 0.0f // right-top
		};
		// Four bytes per float. The buffer is direct and in native order because glVertexPointer
		// reads it in place.
		ByteBuffer vbb2 = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb2.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb2.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);	
		//
		InitValue();
		//
		millisUntilFinishedLast = 100000000;
		// Used as a frame clock, not a countdown. 100000000 ms is about 27.8 hours, and a tick
		// comes roughly every 16 ms.
		countDownTimer = new CountDownTimer(millisUntilFinishedLast, 16)
		{
		     public void onTick(long millisUntilFinished)
		     {
		    	 timer_is_running = true;
		    	 //
		    	 long millis = millisUntilFinishedLast - millisUntilFinished;
		    	 millisUntilFinishedLast = millisUntilFinished;
		    	 // Caps one step at 100 ms, so after a stall a gliding label or a sprite moves at
		    	 // most one large step instead of jumping.
		    	 if (millis > 100)
		    		 millis = 100;
		    	 // After Resume restarts the timer, millisUntilFinished starts near the full
		    	 // length again while millisUntilFinishedLast is lower. The first tick then gives
		    	 // a negative value and is skipped, which resynchronizes the two.
		    	 if (millis <= 0)
		    		 return;		    	 
		    	 timer_1s += millis;
		    	 // Runs once per accumulated second.
		    	 if (timer_1s >= 1000)
		    	 {
		    		 timer_1s = 0;
		    		 //
		    		 for (int i = 0;i <10;i ++)
		    		 {
		    			 // A held pointer that has not moved for about 5 more seconds is released
		    			 // here. Any label it was dragging is sent gliding back to its last
		    			 // fall_x,fall_y.
		    			 if (touch[i].id != -9999)
		    			 {
		    				 if (touch[i].time_out > 0)
		    				 {
		    					 touch[i].time_out --;
		    				 }
		    				 else
		    				 {
		    					 touch[i].id = -9999;
		    					 if (touch[i].select_item != -1)
		    					 {
		    						 float distance;		    							
		    						 // Distance to the target, used to split the glide into unit x
		    						 // and y parts.
		    						 distance = (float)Math.sqrt((item[touch[i].select_item].fall_x - item[touch[i].select_item].x)*(item[touch[i].select_item].fall_x - item[touch[i].select_item].x)+(item[touch[i].select_item].fall_y - item[touch[i].select_item].y)*(item[touch[i].select_item].fall_y - item[touch[i].select_item].y));
		    						 // At zero distance the label snaps to its target, which also
		    						 // avoids dividing by zero.
		    						 if (distance != 0.0f)
		    						 {
		    							 item[touch[i].select_item].fall_cx = Math.abs(item[touch[i].select_item].fall_x - item[touch[i].select_item].x)/distance;
		    							 item[touch[i].select_item].fall_cy = Math.abs(item[touch[i].select_item].fall_y - item[touch[i].select_item].y)/distance;
		    						 }
		    						 else
		    						 {
		    							 item[touch[i].select_item].fall_cx = 0;
		    							 item[touch[i].select_item].fall_cy = 0;
		    							 item[touch[i].select_item].x = item[touch[i].select_item].fall_x;
		    							 item[touch[i].select_item].y = item[touch[i].select_item].fall_y;		    							 
		    						 }
		    						 item[touch[i].select_item].fall_vx = 0.0f;
		    						 item[touch[i].select_item].fall_vy = 0.0f;	
		    						 item[touch[i].select_item].fall = true;
		    						 touch[i].select_item = -1;		    						 
		    					 }
		    				 }
		    			 }
		    		 }
		    		 //
		    		 if (game_status == STATUS_PLAY)
		    		 {
		    			 // The score is the number of seconds spent in PLAY, so lower is better.
		    			 matching_score ++;
		    		 }
		    		 //		    		 
		    		 timer_60s++;
		    		 timer_60s %= 60;
		    		 if (timer_60s == 0)
		    		 {
		    			 CongDiemLenCap();
		    		 }
		    	 }	    	 
		    	 //
		    	 boolean need_render = false;
		    	 switch (game_status)
		         {
		         // Labels move only in PLAY, so in READY the new labels stay below the screen
		         // until play starts.
		         case STATUS_PLAY:
		        	 for (int i = 0;i < 4;i ++)
		        	 {
			        	 if (item[i].fall)
			        	 {
			        		 boolean x_done = false;
			        		 // Example for a 16 ms tick: fall_vx rises by 0.08 each tick, so the
			        		 // first step is fall_cx*1.28 units, the next fall_cx*2.56, and so on.
			        		 // The overshoot check clamps x exactly onto fall_x.
			        		 if (item[i].x < item[i].fall_x)
			        		 {
			        			 item[i].fall_vx += 0.005f*millis; //when fall speed will increase
			        			 item[i].x += item[i].fall_cx*item[i].fall_vx*millis;
			        			 if (item[i].x >= item[i].fall_x)
			        			 {
			        				 item[i].x = item[i].fall_x;
			        				 x_done = true;
			        			 }
			        		 }
			        		 else
			        		 if (item[i].x > item[i].fall_x)
			        		 {
			        			 item[i].fall_vx += 0.005f*millis;
			        			 item[i].x -= item[i].fall_cx*item[i].fall_vx*millis;
			        			 if (item[i].x <= item[i].fall_x)
			        			 {
			        				 item[i].x = item[i].fall_x;
			        				 x_done = true;
			        			 }
			        		 }
			        		 else
			        			 x_done = true;
			        		 //
			        		 boolean y_done = false;
			        		 // Same acceleration and clamping on y. The clamp makes y exactly
			        		 // equal fall_y, which CheckComplete's exact comparison relies on.
			        		 if (item[i].y < item[i].fall_y)
			        		 {
			        			 item[i].fall_vy += 0.005f*millis;
			        			 item[i].y += item[i].fall_cy*item[i].fall_vy*millis;
			        			 if (item[i].y >= item[i].fall_y)
			        			 {
			        				 item[i].y = item[i].fall_y;
			        				 y_done = true;
			        			 }
			        		 }
			        		 else
			        		 if (item[i].y > item[i].fall_y)
			        		 {
			        			 item[i].fall_vy += 0.005f*millis;
			        			 item[i].y -= item[i].fall_cy*item[i].fall_vy*millis;
			        			 if (item[i].y <= item[i].fall_y)
			        			 {
			        				 item[i].y = item[i].fall_y;
			        				 y_done = true;
			        			 }
			        		 }
			        		 else
			        			 y_done = true;
			        		 //
			        		 if (x_done && y_done)
			        		 {
			        			 // Each time a label lands the board is checked, so the game
			        			 // completes on the tick when the last correct label arrives.
			        			 item[i].fall = false;
			        			 CheckComplete();
			        		 }
			        		 //
			        		 need_render = true;
			        	 }
		        	 }
		             break;
		         // Each tick in COMPLETE refills every free sprite, so up to 20 stay on screen.
		         case STATUS_COMPLETE:
		        	 for (int i = 0;i < 20;i ++)
		        	 {
		        		 if (fall[i].id == -1)
		        		 {
		        			 // Groups map to ids 0-5, 6-12, 13-17 and 18-26. The renderer draws
		        			 // id+1 as fallN, so group 0 uses fall1 to fall6.
		        			 switch (fall_set)
		        			 {
		        			 case 0:
		        				 fall[i].id = rand.nextInt(6);
		        				 break;
		        			 case 1:
		        				 fall[i].id = 6 + rand.nextInt(7);
		        				 break;
		        			 case 2:
		        				 fall[i].id = 13 + rand.nextInt(5);
		        				 break;
		        			 case 3:
		        				 fall[i].id = 18 + rand.nextInt(9);
		        				 break;		        				 
		        			 }
		        			 // x in 0..449, sideways speed from -0.04 to 0.05 units per ms, start
		        			 // y from -849 to -50. The staggered start makes sprites enter over
		        			 // time instead of all at once.
		        			 fall[i].x = rand.nextInt(450);
		        			 fall[i].vx = 0.05f - rand.nextInt(10)/100.0f;
		        			 fall[i].y = -50 - rand.nextInt(800);
		        			 fall[i].vy = 0.1f + rand.nextInt(10)/100.0f;
		        			 fall[i].percent = 0.5f + rand.nextInt(50)/100.0f;
		        			 fall[i].angle =  0;
		        			 fall[i].vangle = 0.05f - rand.nextInt(10)/100.0f;

		        		 }
		        	 }
		        	 break;
		         }
		    	 // falling decorations keep moving in every state
		    	 for (int i = 0;i < 20;i ++)
		    	 {
		    		 // Sprites already spawned keep moving in any state until they pass y 850,
		    		 // below the 800-unit screen, and are freed.
		    		 if (fall[i].id != -1)
		    		 {
		    			 fall[i].x += fall[i].vx*millis;
		    			 fall[i].vy += 0.00001f*millis; //gravity
		    			 fall[i].y += fall[i].vy*millis;
		    			 if (fall[i].y >= 850.0f)
		    			 {
		    				 fall[i].id = -1;
		    			 }
		    			 fall[i].angle += fall[i].vangle*millis;
		    			 //
		    			 need_render = true;
		    		 }
		    	 }
		     	// Skips the redraw on ticks where nothing moved.
		     	if (need_render)
		    		requestRender();	        
		     }
		     public void onFinish()
		     {
		    	 timer_is_running = false;
		     }
		};
		countDownTimer.start();		
	}
	//------------------------------------------------------------------------------------
	void InitValue()
	{
		// LoadValue returns 0 for a missing key, so a first run starts at level 1. Stored values
		// are clamped to 1..99.
		level = LoadValue("level");
		if (level < 1)
			level = 1;
		if (level > 99)
			level = 99;		
		//
		level_percent = LoadValue("level_percent");
		if (level_percent < 0)
			level_percent = 0;
		// level_percent must stay below level*level. For example, level 3 allows 0..8.
		if (level_percent > level*level-1)
			level_percent = level*level-1;
		//
		matching_score_highest = LoadValue("matching_score_highest");
		// A missing or zero record becomes 999, the worst allowed value, because lower scores are
		// better here.
		if (matching_score_highest <= 0)
			matching_score_highest = 999;
		if (matching_score_highest > 999)
			matching_score_highest = 999;
		//
		for (int i = 0;i < 10;i ++)
		{
			touch[i] = new STouch();
			touch[i].id = -9999;
		}
		//
		for (int i = 0;i < 4;i ++)
		{
			item[i] = new SItem();
		}
		//
		for (int i = 0;i < 20;i ++)
		{
			fall[i] = new SFall();
			fall[i].id = -1;
		}
		//
		for (int i = 0;i < image_name.length;i ++)
		{
			// The resource id is looked up by name now; the bitmap is loaded later, on the GL
			// thread, by the draw helpers.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}
		// Runs last because it needs the item slots created above.
		ResetGame();
	}
	//
	void ResetGame()
	{		
		// Picks four different item ids. A repeat of an earlier id sets result and redraws; with
		// 62 names this ends quickly.
		for (int i = 0;i < 4;i ++)
		{
			boolean result = false;
			do
			{				
				item[i].id = rand.nextInt(item_name.length);
				result = false;				
				for (int j = 0;j < i;j ++)
				{
					if (item[i].id == item[j].id)
					{
						result = true;
						break;
					}
				}
			} while (result);
			// y = 0 marks a label as not yet placed; the placement loops below look for it.
			item[i].fall_x = item[i].x = item[i].fall_y = item[i].y = 0;
			item[i].fall_vx = item[i].fall_vy = 0;
			item[i].fall_cx = 0;
			// Until a drag changes it, the glide is purely vertical at this fixed weight, starting
			// from x == fall_x.
			item[i].fall_cy = 0.1f;
			item[i].fall = true;
		}		
		//
		int select;
		// labels start below the screen and slide up into the bottom rows
		select = rand.nextInt(4);
		// Labels go to columns in slot order 0..3, but the label chosen for each column is random,
		// so the labels start shuffled.
		item[select].fall_x = item[select].x = 0 + text_true_pos_x[0];
		item[select].y = 820;
		// Top-row labels start at y 820 and rise to 695; bottom-row labels start at 920 and rise
		// to 745. All of them start below the 800-unit screen.
		item[select].fall_y = 0 + 800 - 105;
		//
		do
		{
			select = rand.nextInt(4);
		} while (item[select].y != 0);
		item[select].fall_x = item[select].x = 0 + text_true_pos_x[1];
		item[select].y = 820;
		item[select].fall_y = 0 + 800 - 105;
		//
		do
		{
			select = rand.nextInt(4);
		} while (item[select].y != 0);
		item[select].fall_x = item[select].x = 0 + text_true_pos_x[2];
		item[select].y = 920;
		item[select].fall_y = 0 + 800 - 55;
		//
		do
		{
			select = rand.nextInt(4);
		} while (item[select].y != 0);
		item[select].fall_x = item[select].x = 0 + text_true_pos_x[3];
		item[select].y = 920;
		item[select].fall_y = 0 + 800 - 55;
		//
		matching_score = 0;
		// Returning to READY shows the start and refresh buttons again.
		game_status = STATUS_READY;
	}
	//--------------------------------------------------------------------
	void AddSound(String key, String res_name, final int loop)
	{
		// A key that is already registered is ignored, so each sound is loaded once.
		for (int i = 0;i < number_sound;i ++)
			if (key.compareTo(soundKey[i]) == 0)
			{
				return;
			}
		if (number_sound < MAX_NUMBER_SOUND)
		{
			soundKey[number_sound] = key;
			loop_sound = loop;
			// Replaces the pool's single listener. Each sample plays once its asynchronous load
			// succeeds (status 0), using the current loop_sound.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() 
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) 
				{
					if (status == 0)
					{
						last_sound_id = soundPool.play(sampleId, 1.0f, 1.0f, 1, loop_sound, 1f);
					}						
				}
			});
			// The raw resource is found by res_name; the sample id returned is stored under this
			// key.
			soundPoolID[number_sound] = soundPool.load(this.getContext(), getResources().getIdentifier(res_name, "raw", package_name), 1); 
			number_sound ++;
		}
	}
	//
	void PlaySound(String key, int loop)
	{
		if (key == "")
			return;
		// Stops the previous stream first, so only the latest one is tracked and can be stopped.
		StopLastSound();
		for (int i = 0;i < number_sound;i ++)
			if (key.compareTo(soundKey[i]) == 0)
			{
				last_sound_id = soundPool.play(soundPoolID[i], 1.0f, 1.0f, 1, loop, 1.0f); 
				return;
			}
		// On first use the sound is loaded instead, and the load listener plays it when loading
		// finishes. Its resource name is the key itself.
		AddSound(key, key, loop);
	}
	//
	void StopLastSound()
	{
		if (last_sound_id != -9999)
		{
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}
	}
	//------------------------------------------------------------------------------------
    void SaveValue(String key, int value)
    {
    	// commit writes synchronously and blocks the caller until the value is stored.
    	SharedPreferences settings = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(key, value);
    	editor.commit();
    }
    int LoadValue(String key)
    {
    	SharedPreferences settings = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
	    // 0 when the key has never been saved.
	    return settings.getInt(key, 0);
    }
    //
    void CongDiemLenCap()
    {
    	// Each call adds one step. At level 2 with level_percent 3 (= 2*2-1), the next call moves
    	// to level 3 with level_percent 0. At level 99 and the last step, nothing changes.
    	if (level_percent < level*level-1)
		{
			level_percent ++;
			SaveValue("level_percent", level_percent);
		}
		else
		{
			if (level < 99)
			{
				level ++;
				level_percent = 0;
				SaveValue("level", level);
				SaveValue("level_percent", level_percent);
			}
		}
    }
	//------------------------------------------------------------------------------------
	public void Pause()
    {
		// Cancelling the timer freezes all motion and second counting while paused.
		onPause();
		countDownTimer.cancel();
		StopLastSound();
    }
    public void Resume()
    {
    	onResume();
    	// start() adds a tick chain of its own, so the running one is cancelled first.
    	countDownTimer.cancel();
    	countDownTimer.start();
    }
    public void Destroy()
    {
    	countDownTimer.cancel();
    	// Frees every texture wrapper, including ones never loaded.
    	for (int i = 0;i < image_name.length;i ++)
			image[i].destroy();
    	soundPool.release();
    }
    //------------------------------------------------------------------------------------
	private final class MyRenderer implements Renderer
	{
		/**
		 * A new surface means a new GL context, so every texture is marked to reload on its next
		 * draw.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			// premultiplied alpha: dst = srcRGB + dstRGB * (1 - srcALPHA)
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			//
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);            
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            //            
			for (int i = 0;i < image_name.length;i ++)
				image_need_load[i] = true;
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

			screenWidth = width;
			screenHeight = height;
			//
			screenScaleWidth = screenWidth/450.0f;
			screenScaleHeight = screenHeight/800.0f;
			gl.glViewport(0, 0, width, height); 
			//	            
		    gl.glMatrixMode(GL10.GL_PROJECTION);        
		    gl.glLoadIdentity();        
		    // Top and bottom are swapped so y grows downward with the origin at the top left,
		    // matching touch coordinates.
		    gl.glOrthof(0, width, height, 0, -1, 1);
		
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            //
            gl.glLoadIdentity();
		}

		public void onDrawFrame(GL10 gl)
		{
			int i;
			// Drawing order sets layering: background, panels, pictures and slots, labels, buttons
			// or score, then sprites on top.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			//
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);            
            //
            DrawImage3(gl, "m_b", 0, 0, 450, 800);
            DrawImage3(gl, "dot_white2", 10, 10 + 80, 210, 280);
            DrawImage3(gl, "dot_white2", 230, 10 + 80, 210, 280);
            DrawImage3(gl, "dot_white2", 10, 10 + 370, 210, 280);
            DrawImage3(gl, "dot_white2", 230, 10 + 370, 210, 280);
            //                   
            for (i = 0;i < 4;i ++)
            {
            	// Pictures are found by name, "b_" plus the item name, so image_name order does
            	// not matter.
            	DrawImage2Center(gl, "b_" + item_name[item[i].id], item_pos_x[i], item_pos_y[i]);
            	DrawImage2Center(gl, "m_tb2", text_true_pos_x[i], text_true_pos_y[i]);
            }
            for (i = 0;i < 4;i ++)
            {
            	DrawImage2Center(gl,"m_tb1", item[i].x, item[i].y);
            	// Draws the text into a 180x40 box centered on the label. Anchor 90,19 centers it
            	// horizontally, and DrawString adds font_size/3 to the baseline.
            	DrawString(gl, item_name[item[i].id].replace('_', ' '), Paint.Align.CENTER, 24, Typeface.BOLD, Color.rgb(0, 0, 0), (int)item[i].x-90, (int)item[i].y-20, 180, 40, 90, 19);
            }
            //
            switch (game_status)
            {
            case STATUS_READY:
            	// These are top-left positions in logical units; the touch boxes in OnAllReleased
            	// surround them.
            	DrawImage2(gl, "jp_start", 100 + 50, 630 + 70);
            	//
            	DrawImage2(gl, "g_refresh", 15 + 30, 630 + 70);
            	break;
            case STATUS_COMPLETE:
            	DrawImage2(gl, "jp_score", 165, 670);
            	// The score text goes in a 120x120 box at the same corner as jp_score; the same
            	// box is the tap area for restarting.
            	DrawString(gl, String.format("%d", matching_score), Paint.Align.CENTER, 60, Typeface.NORMAL, Color.rgb(128, 128, 128), 165, 670, 120, 120, 60, 61);
            	break;
            }
             for (i = 0;i < 20;i ++)
             {
            	 if (fall[i].id != -1)
            	 {
            		 // Sprite ids are 0-based and the image names are 1-based.
            		 DrawImage2CenterPercentAngle(gl, String.format("fall%d", fall[i].id+1), fall[i].x, fall[i].y, fall[i].percent, fall[i].angle);
            	 }
             }
		}
	}
	//------------------------------------------------------------------------------------
    void DrawImage2(GL10 gl, String name, float x, float y)
    {
    	// Linear search by name on every draw. It loads the texture on first use on the GL thread,
    	// then draws it with its top-left at x,y.
    	for (int i = 0;i < image_name.length;i ++)
    		if (name.equals(image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(this.getContext());
    	    	}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 0);
    		}
    }
    void DrawImage2Center(GL10 gl, String name, float x, float y)
    {
    	for (int i = 0;i < image_name.length;i ++)
    		if (name.equals(image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(this.getContext());
    	    	}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			// Puts the image's center at x,y by subtracting half its unscaled size before
    			// scaling.
    			image[i].draw(gl, (x - image[i].getWidth()/2)*screenScaleWidth, (y - image[i].getHeight()/2)*screenScaleHeight, image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 0);
    		}
    }
    void DrawImage2CenterPercentAngle(GL10 gl, String name, float x, float y, float percent, float angle)
    {
    	for (int i = 0;i < image_name.length;i ++)
    		if (name.equals(image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(this.getContext());
    	    	}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			// percent scales only the drawn size, and angle is passed through to the texture
    			// draw.
    			image[i].draw(gl, (x - image[i].getWidth()/2)*screenScaleWidth, (y - image[i].getHeight()/2)*screenScaleHeight, image[i].getWidth()*screenScaleWidth*percent, image[i].getHeight()*screenScaleHeight*percent, angle);
    		}
    }
    void DrawImage3(GL10 gl, String name, float x, float y, float width, float height)
    {
    	for (int i = 0;i < image_name.length;i ++)
    		if (name.equals(image_name[i]))
    		{
    			if (image_need_load[i])
    			{
    				image_need_load[i] = false;
    				image[i].load(this.getContext());
    	    	}
    			image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
    			// Stretches the image to the given logical box, whatever its native size.
    			image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, width*screenScaleWidth, height*screenScaleHeight, 0);
    		}
    }
    void DrawString(GL10 gl, String str, Paint.Align align, int font_size, int font_style, int color, int x, int y, int width, int height, int center_x, int center_y)
    {		
    	// Texture coordinates for the four corners of the unit quad in vertexBuffer, in the same
    	// order.
    	final float textures[] =
    	{
        /* texCoordinates[0]    */ 0.0f,   0.0f,
        /* texCoordinates[1]    */ 1.0f,   0.0f,
        /* texCoordinates[2]    */ 0.0f,   1.0f,
        /* texCoordinates[3]    */ 1.0f,   1.0f 
    	};
    	//
    	ByteBuffer byteBuf = ByteBuffer.allocateDirect(textures.length * 4);
    	byteBuf.order(ByteOrder.nativeOrder());
    	FloatBuffer textureBuffer = byteBuf.asFloatBuffer();
    	textureBuffer.put(textures);
    	textureBuffer.position(0);
    	//
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	// The bitmap starts fully transparent. Text is drawn at center_x and at center_y +
    	// font_size/3 as the baseline, so a 24-size font at center_y 19 gets baseline 27.
    	Canvas canvas = new Canvas(bitmap); 
    	bitmap.eraseColor(0x00000000);
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    	Typeface tf = Typeface.create("Arial", font_style);
    	paint.setTypeface(tf);
    	paint.setTextSize(font_size);
    	paint.setColor(color);
    	paint.setTextAlign(align);
    	//
    	canvas.drawText(str, center_x, center_y+font_size/3, paint);
    	//

        int textureId[] = new int[1]; 
		// A texture is created, used and deleted on every call, so the text is rasterized again
		// each frame.
		gl.glGenTextures(1, textureId, 0); 
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);        
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);        
        // Uploads the bitmap to the bound texture.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        //
        gl.glEnable(GL10.GL_TEXTURE_2D); 
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]); 
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE); 
        //
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        //
        gl.glPushMatrix();
        // The quad is unit-sized around the origin, so translating to the box center and scaling
        // by the box size fills the box exactly.
        gl.glTranslatef((x + width/2)*screenScaleWidth, (y + height/2)*screenScaleHeight, 0);
        gl.glRotatef(0,0,0,1);
        gl.glScalef(width*screenScaleWidth, height*screenScaleHeight, 0);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4); 
        gl.glPopMatrix();
        //
        bitmap.recycle();        
        // The texture is deleted only after the draw call that uses it has been issued.
        GLES10.glDeleteTextures(1, textureId, 0);
    }
    //------------------------------------------------------------------------------------
    void CheckScoreHighest()
    {
    	// Keeps the smallest completion time as the record.
    	if (matching_score_highest > matching_score)
		{
			matching_score_highest = matching_score;
			SaveValue("matching_score_highest", matching_score_highest);
		}
    	//
    	CongDiemLenCap();
    }
    //
    void CheckComplete()
    {
    	// Exact float comparison works because a glide clamps x and y onto text_true_pos values
    	// taken from these same arrays.
    	for (int i = 0;i < 4;i ++)
    	{
    		if (item[i].x != text_true_pos_x[i])
    		{
    			return;
    		}
    		if (item[i].y != text_true_pos_y[i])
    		{
    			return;
    		}
    	}
		game_status = STATUS_COMPLETE;
		//
		CheckScoreHighest();		
		// Picks the sprite group the COMPLETE tick will spawn from.
		fall_set = rand.nextInt(4);
		// Loop -1 repeats music1..music3 until the next PlaySound or Pause stops it.
		// MatchingActivity.adView is then made visible 1000 ms later.
		PlaySound(String.format("music%d", rand.nextInt(3)+1), -1);
		//
		MatchingActivity.adView.postDelayed(new Runnable() 
		{
            @Override
            public void run() 
            {
            	MatchingActivity.adView.setVisibility(View.VISIBLE);
            }
        }, 1000); 
    }
    //------------------------------------------------------------------------------------
    public boolean onBackPressed() 
    {
    	// From COMPLETE, Back resets the board and returns false. In every other state it returns
    	// true.
    	if (game_status == STATUS_COMPLETE)
    	{
        	PlaySound("tick1", 0);
            ResetGame();
            return false;
    	}
        else
        {
			return true;
        }
    }
    //------------------------------------------------------------------------------------
    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	float touch_x, touch_y;
    	// The action index identifies the pointer that went down or up. Its id stays stable while
    	// the pointer is held.
    	int iPointerIndex = event.getActionIndex();
    	int id = event.getPointerId(iPointerIndex);
        switch (event.getActionMasked()) 
        {  		
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
    		touch_x = event.getX(iPointerIndex);
    		touch_y = event.getY(iPointerIndex);
    		// Dividing by the scale gives logical coordinates, so every hit test uses the 450x800
    		// layout.
    		OnAllPressed(id, touch_x/screenScaleWidth, touch_y/screenScaleHeight);
    		break;
        	case MotionEvent.ACTION_MOVE:
        	// One MOVE event carries every active pointer, so each one is forwarded.
        	int pointerCount = event.getPointerCount();
        	for (int i = 0;i < pointerCount;i ++)
        	{
        		id = event.getPointerId(i);
        		touch_x = event.getX(i);
	            touch_y = event.getY(i);
	    		OnAllMoved(id, touch_x/screenScaleWidth, touch_y/screenScaleHeight);
        	}
        	break;
    	case MotionEvent.ACTION_UP:    		    		
    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_POINTER_UP:
    		touch_x = event.getX(iPointerIndex);
            touch_y = event.getY(iPointerIndex);    		
    		OnAllReleased(id, touch_x/screenScaleWidth, touch_y/screenScaleHeight);
    		break;
        }
        return true;
    }
    
    void OnAllPressed(int id, float x, float y)
    {
		int i;
		// Claims the first free touch slot; at most 10 pointers are tracked.
		for (i = 0;i < 10;i ++)
		{
			if (touch[i].id == -9999)
			{
				touch[i].id = id;
				
				touch[i].x_press = x;
				touch[i].y_press = y;
				touch[i].move = false;
				touch[i].select_item = -1;
				touch[i].time_out = 5;
				break;
			}
		}
		// Every slot is busy, so the touch is ignored.
		if (i == 10)
			return;
		//
    	if (game_status == STATUS_PLAY)
    	   {
    		// First a tight 180x40 box, then a 200x70 box. A label directly under the finger wins
    		// over a nearby one.
    		for (int j = 0;j < 4;j ++)
       		{
    			if (item[j].fall == true)
    				continue;
    			if ((x >= item[j].x -  90 && x < item[j].x + 90) && (y >= item[j].y - 20 && y < item[j].y + 20))
        		{
        			touch[i].select_item = j;
        			return;
        		}
       		}
        	for (int j = 0;j < 4;j ++)
   		{
    			if (item[j].fall == true)
    				continue;
    			if ((x >= item[j].x - 100 && x < item[j].x + 100) && (y >= item[j].y - 35 && y < item[j].y + 35))
        		{
        			touch[i].select_item = j;
        			return;
        		}
       		}
    	   }
    }
    
    void OnAllMoved(int id, float x, float y)
    {
    	int i;
    	for (i = 0;i < 10;i ++)
    	{
    		if (touch[i].id == id)
    		{
    			// The pointer counts as a drag once it moves more than 5 logical units from where
    			// it went down on either axis.
    			if (Math.abs(touch[i].x_press - x) > 5.0f || Math.abs(touch[i].y_press - y) > 5.0f)
    				touch[i].move = true;
    			// Any movement, even small, restarts the 5-second idle countdown.
    			touch[i].time_out = 5;
    			break;
    		}
    	}
    	//
    	if (i == 10)
    		return;
    	//    	
    	if (game_status == STATUS_PLAY && touch[i].move)
    	{
    		// The label follows the finger directly; its glide target is set only on release.
    		if ((touch[i].select_item != -1))
    		{
    			item[touch[i].select_item].x = x;
        		item[touch[i].select_item].y = y;    			
    			//
    			requestRender();
    		}
    	}    	
    	return;
    }
    
    void OnAllReleased(int id, float x, float y)
    {
		int i;
		// Free slots are skipped, so a pointer id can only match a slot in use.
		for (i = 0;i < 10;i ++)
		{
			if (touch[i].id == -9999)
				continue;
			if (touch[i].id == id)
				break;
		}
		if (i == 10)
			return;
		//
		touch[i].id = -9999;
		// The slot is freed before handling, so it can be reused whatever branch returns below.
		switch (game_status)
		{
		case STATUS_PLAY:
			// A tap without dragging plays the word of the label under it. If there is none, it
			// plays the word of the picture whose cell contains the tap.
			if (!touch[i].move)
			{
				for (int j = 0;j < 4;j ++)
				{
					if ((x >= item[j].x -  90 && x < item[j].x + 90) && (y >= item[j].y - 20 && y < item[j].y + 20))
					{
						PlaySound(item_name[item[j].id], 0);
						return;
					}
				}
				for (int j = 0;j < 4;j ++)
				{
					if ((x >= item[j].x - 100 && x < item[j].x + 100) && (y >= item[j].y - 35 && y < item[j].y + 35))
					{
						PlaySound(item_name[item[j].id], 0);
						return;
					}
				}
				if (y >= 100 && y < 380)
				{
					if (x >= 10 && x < 220)
						PlaySound(item_name[item[0].id], 0);
					else
					if (x >= 230 && x < 440)
						PlaySound(item_name[item[1].id], 0);
				}
				else
				if (y >= 390 && y < 670)
				{
					if (x >= 10 && x < 220)
						PlaySound(item_name[item[2].id], 0);
					else
					if (x >= 230 && x < 440)
						PlaySound(item_name[item[3].id], 0);
				}
				return;
			}
			// A drop inside a picture cell snaps the target to that cell's slot. Anywhere else,
			// the label stays where it was released.
			if (touch[i].select_item != -1)
			{
				// Example: a drop at (50, 200) is in the top-left cell, so the target becomes
				// (115, 335). The glide then runs from the release point.
				if (y >= 100 && y < 380)
	    		{
					if (x >= 10 && x < 220)
					{
						item[touch[i].select_item].fall_x =  + text_true_pos_x[0];
						item[touch[i].select_item].fall_y =  + text_true_pos_y[0];
					}
					else
					if (x >= 230 && x < 440)
					{
						item[touch[i].select_item].fall_x =  + text_true_pos_x[1];
						item[touch[i].select_item].fall_y =  + text_true_pos_y[1];
					}
					else
					{
						item[touch[i].select_item].fall_x = x;
						item[touch[i].select_item].fall_y = y;
					}
	    		}
				else
				if (y >= 390 && y < 670)
	    		{
					if (x >= 10 && x < 220)
					{
						item[touch[i].select_item].fall_x =  + text_true_pos_x[2];
						item[touch[i].select_item].fall_y =  + text_true_pos_y[2];
					}
					else
					if (x >= 230 && x < 440)
					{
						item[touch[i].select_item].fall_x =  + text_true_pos_x[3];
						item[touch[i].select_item].fall_y =  + text_true_pos_y[3];
					}
					else
					{
					item[touch[i].select_item].fall_x = x;
					item[touch[i].select_item].fall_y = y;
					}
	    		}
				else
	    		{
					item[touch[i].select_item].fall_x = x;
					item[touch[i].select_item].fall_y = y;
				}
				//
				float distance;
				
				// Same split into unit x and y parts as in the tick's timeout path, so both kinds
				// of release glide the same way.
				distance = (float)Math.sqrt((item[touch[i].select_item].fall_x - item[touch[i].select_item].x)*(item[touch[i].select_item].fall_x - item[touch[i].select_item].x)+(item[touch[i].select_item].fall_y - item[touch[i].select_item].y)*(item[touch[i].select_item].fall_y - item[touch[i].select_item].y));
				if (distance != 0.0f)
				{
					item[touch[i].select_item].fall_cx = Math.abs(item[touch[i].select_item].fall_x - item[touch[i].select_item].x)/distance;
					item[touch[i].select_item].fall_cy = Math.abs(item[touch[i].select_item].fall_y - item[touch[i].select_item].y)/distance;
				}
				else
				{
					item[touch[i].select_item].fall_cx = 0;
					item[touch[i].select_item].fall_cy = 0;
					item[touch[i].select_item].x = item[touch[i].select_item].fall_x;
					item[touch[i].select_item].y = item[touch[i].select_item].fall_y;
				}
				//				
				item[touch[i].select_item].fall_vx = 0.0f;
				item[touch[i].select_item].fall_vy = 0.0f;
				item[touch[i].select_item].fall = true;
				//
			    PlaySound("tick1", 0);
				return;
			}
			break;
		case STATUS_READY:
			// Refresh area: x 35..114, y 690..769. It deals a new set of items without starting
			// play.
			if (y >= 630 + 60 && y < 630 + 140 && x >= 35 && x < 115)
			{
				PlaySound("tick1", 0);
				ResetGame();
				requestRender();
				return;
			}
			// Start area: x 140..309 on the same rows. It begins play and hides
			// MatchingActivity.adView.
			if (y >= 630 + 60 && y < 630 + 140 && x >= 100 + 40 && x < 100 + 210)
			{
				game_status = STATUS_PLAY;
				PlaySound("tick1", 0);
				//
				MatchingActivity.adView.setVisibility(View.GONE);
				return;
			}
			//
			if (touch[i].move)
				return;
			//
			if (y >= 100 && y < 380)
    		{
				// In READY, tapping a picture cell also plays that word and starts play. A drag or
				// a tap outside the cells does nothing.
				if (x >= 10 && x < 220)
				{
					PlaySound(item_name[item[0].id], 0);
					game_status = STATUS_PLAY;
					MatchingActivity.adView.setVisibility(View.GONE);
				}
				else
				if (x >= 230 && x < 440)
				{
					PlaySound(item_name[item[1].id], 0);					
					game_status = STATUS_PLAY;
					MatchingActivity.adView.setVisibility(View.GONE);
				}
				return;
    		}
			if (y >= 390 && y < 670)
    		{
				if (x >= 10 && x < 220)
				{
					PlaySound(item_name[item[2].id], 0);
					game_status = STATUS_PLAY;
					MatchingActivity.adView.setVisibility(View.GONE);
				}
				else
				if (x >= 230 && x < 440)
				{
					PlaySound(item_name[item[3].id], 0);
					game_status = STATUS_PLAY;
					MatchingActivity.adView.setVisibility(View.GONE);
				}
				return;
    		}    		
			break;
		case STATUS_COMPLETE:
			// Only the score box restarts the game; other taps in COMPLETE are ignored.
			if (y >= 670 && y < 790 && x >= 165 && x < 285)
			{
				PlaySound("tick1", 0);
				ResetGame();
				requestRender();
			}
			return;
		}
    }
}
