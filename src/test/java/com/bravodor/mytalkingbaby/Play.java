package com.bravodor.mytalkingbaby;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * What a player does to a stage: touches in design units, sent as MotionEvents in screen pixels,
 * and time passing on the main looper, which draws the frames and ticks the timers.
 */
final class Play {

	private Play() {
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Screen pixels per design unit: BlackBoard is 720 units wide, the other stages 450. */
	static float scale(View stage) {
		return stage.getWidth() / (stage instanceof BlackBoardStage ? 720f : 450f);
	}

	static void touch(View stage, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x * scale(stage), y * scale(stage), 0);
		stage.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View stage, float x, float y) {
		touch(stage, MotionEvent.ACTION_DOWN, x, y);
		touch(stage, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(View stage, float x0, float y0, float x1, float y1) {
		touch(stage, MotionEvent.ACTION_DOWN, x0, y0);
		touch(stage, MotionEvent.ACTION_MOVE, x1, y1);
		touch(stage, MotionEvent.ACTION_UP, x1, y1);
	}

	static int raw(String name) {
		Context context = RuntimeEnvironment.getApplication();
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}

	/** How many times the pool has played the named sound. */
	static int plays(SoundPool pool, String name) {
		return shadowOf(pool).getResourcePlaybacks(raw(name)).size();
	}

	static boolean released(SoundPool pool) {
		return ((ShadowLoadingSoundPool) Shadow.extract(pool)).released;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.bravodor.mytalkingbaby", 0);
	}
}
