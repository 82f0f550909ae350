/*
 * Checks the stored level and level_percent that each game adds to once per minute of play. Within
 * a level, progress is capped at level*level-1. Levels stay between 1 and 99, and a full level
 * rolls over to the next one.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	static final List<Class<? extends Activity>> GAMES = Arrays.asList(BlackBoardActivity.class,
			CarDodgeActivity.class, GearActivity.class, JigsawPuzzleActivity.class, MatchingActivity.class,
			MusicNotesActivity.class, SwingCarsActivity.class);

	/**
	 * Also used by LifecycleTest to start from a known level and progress.
	 */
	static void store(int level, int percent) {
		prefs().edit().putInt("level", level).putInt("level_percent", percent).commit();
	}

	@Test
	public void eachMinuteInAnyGameAddsAStepThatTheNextGameReadsBack() {
		store(3, 0);
		int step = 0;
		for (Class<? extends Activity> game : GAMES) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(game).setup();
			// At 50 s no step has been added yet. By 61 s exactly one has, and the count carries
			// into the next game.
			idle(50000);
			assertEquals(game.getSimpleName(), step, prefs().getInt("level_percent", -1));
			idle(11000);
			assertEquals(game.getSimpleName(), ++step, prefs().getInt("level_percent", -1));
			controller.pause().stop().destroy();
		}
		// Seven steps reach 7, below the cap of 3*3-1 = 8, so the level stays 3.
		assertEquals(3, prefs().getInt("level", 0));
	}

	@Test
	public void aFullLevelMovesToTheNextAndTheTopLevelStaysFull() {
		// At level 2 the cap is 2*2-1 = 3, so one more minute moves to level 3 with progress 0.
		store(2, 3);
		ActivityController<SwingCarsActivity> controller = Robolectric.buildActivity(SwingCarsActivity.class).setup();
		idle(61000);
		assertEquals(3, prefs().getInt("level", 0));
		assertEquals(0, prefs().getInt("level_percent", -1));
		controller.pause().stop().destroy();

		// At level 99 with progress 9800, the top, a minute changes nothing.
		store(99, 99 * 99 - 1);
		Robolectric.setupActivity(SwingCarsActivity.class);
		idle(61000);
		assertEquals(99, prefs().getInt("level", 0));
		assertEquals(99 * 99 - 1, prefs().getInt("level_percent", -1));
	}

	@Test
	public void storedProgressIsClampedToItsLevel() {
		// Level 0 is raised to 1 and progress -5 to 0. Level 150 is lowered to 99 with progress
		// 9800. Progress 50 at level 3 is cut to 8.
		store(0, -5);
		CarDodgeStage first = Robolectric.setupActivity(CarDodgeActivity.class).findViewById(R.id.my_stage);
		assertEquals(1, first.level);
		assertEquals(0, first.level_percent);
		store(150, 99999);
		GearStage high = Robolectric.setupActivity(GearActivity.class).findViewById(R.id.my_stage);
		assertEquals(99, high.level);
		assertEquals(99 * 99 - 1, high.level_percent);
		store(3, 50);
		MatchingStage full = Robolectric.setupActivity(MatchingActivity.class).findViewById(R.id.my_stage);
		assertEquals(8, full.level_percent);
	}
}
