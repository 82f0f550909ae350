/*
 * Plays CarDodgeActivity through taps: (225, 700) starts from READY, (225, 400) during play flips
 * car 0's lanes69, and (225, 712) is the OK that leaves GAME_OVER. drive runs the game in 16 ms
 * steps, steering car 0 toward or away from car 1. The tests check the banner's visibility, lap
 * scoring, speed and the best score kept in preferences.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static com.bravodor.mytalkingbaby.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarDodgeTest {

	CarDodgeActivity activity;
	CarDodgeStage stage;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(CarDodgeActivity.class);
		stage = activity.findViewById(R.id.my_stage);
		idle(100);
	}

	boolean sameLane() {
		return stage.car[0].lanes69 == stage.car[1].lanes69;
	}

	/** Plays frame by frame, tapping whenever the cars' lanes are (dodge) or aren't (crash) the same. */
	void drive(boolean dodge, BooleanSupplier done) {
		// Stops after 60000 ms, that is 3750 frames of 16 ms, or earlier once play ends or done
		// holds.
		for (int t = 0; t < 60000 && stage.game_status == CarDodgeStage.STATUS_PLAY && !done.getAsBoolean(); t += 16) {
			// With dodge true a tap moves car 0 out of car 1's lane; with dodge false it moves car
			// 0 into it.
			if (sameLane() == dodge)
				tap(stage, 225, 400);
			idle(16);
		}
	}

	void crash() {
		tap(stage, 225, 700);
		drive(false, () -> false);
		assertEquals(CarDodgeStage.STATUS_CRASH, stage.game_status);
		// The crash lasts under 4000 ms before the game-over screen, where the banner shows again.
		idle(4000);
		assertEquals(CarDodgeStage.STATUS_GAME_OVER, stage.game_status);
		assertEquals(View.VISIBLE, CarDodgeActivity.adView.getVisibility());
	}

	@Test
	public void startChangeLanesAndScoreALapWhileTheBannerHides() {
		assertEquals(View.VISIBLE, CarDodgeActivity.adView.getVisibility());
		float x = stage.car[0].x;
		idle(500);
		// In READY car 0 does not move.
		assertEquals(x, stage.car[0].x, 0);

		tap(stage, 225, 700);
		assertEquals(CarDodgeStage.STATUS_PLAY, stage.game_status);
		assertEquals(View.GONE, CarDodgeActivity.adView.getVisibility());
		boolean lane = stage.car[0].lanes69;
		tap(stage, 225, 400);
		assertNotEquals(lane, stage.car[0].lanes69);
		idle(500);
		// r settles at 111 after leaving the lane marked by lanes69 true, and at 69 otherwise.
		assertEquals(lane ? 111 : 69, stage.car[0].r, 0);
		assertNotEquals(x, stage.car[0].x, 1);

		drive(true, () -> stage.car_dodge_score == 2);
		assertEquals(CarDodgeStage.STATUS_PLAY, stage.game_status);
		assertEquals(2, stage.car_dodge_score);
		// Speed starts at 1, as the reset check in the next test shows, and exceeds 1.2 after two
		// scores.
		assertTrue(stage.speed > 1.2f);
		assertEquals(2, prefs().getInt("car_dodge_score_highest", 0));
		assertTrue(plays(stage.soundPool, "cd_score") > 0);
	}

	@Test
	public void carsInOneLaneCrashIntoGameOverAndOkOrBackGiveANewRoad() {
		crash();
		float x = stage.car[0].crash_x, y = stage.car[0].crash_y;
		assertTrue(Math.hypot(stage.car[0].x - x, stage.car[0].y - y) > 1);
		assertTrue(plays(stage.soundPool, "cd_crash") > 0);

		tap(stage, 225, 712);
		assertEquals(CarDodgeStage.STATUS_READY, stage.game_status);
		assertEquals(0, stage.car_dodge_score);
		assertEquals(1, stage.speed, 0);

		crash();
		// Back from GAME_OVER only returns to READY; a second back, from READY, finishes the
		// activity.
		activity.onBackPressed();
		assertEquals(CarDodgeStage.STATUS_READY, stage.game_status);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapsOnlyStartOnTheButtonAndOnlyOkLeavesGameOver() {
		// Neither a tap beside the start button nor a tap on the lane area starts the game.
		tap(stage, 100, 700);
		tap(stage, 225, 400);
		assertEquals(CarDodgeStage.STATUS_READY, stage.game_status);
		crash();
		tap(stage, 225, 500);
		assertEquals(CarDodgeStage.STATUS_GAME_OVER, stage.game_status);
	}

	@Test
	public void theFirstPassOfTheStartLineDoesNotScoreAndTheBestIsKept() {
		// A saved best of 5 is written before launching again, so the new stage starts with it.
		prefs().edit().putInt("car_dodge_score_highest", 5).commit();
		launch();
		tap(stage, 225, 700);
		// The car starts just before the line: the first pass only arms the score.
		drive(true, () -> !stage.first_score);
		assertEquals(0, stage.car_dodge_score);
		drive(true, () -> stage.car_dodge_score == 1);
		assertEquals(1, stage.car_dodge_score);
		assertEquals(5, stage.car_dodge_score_highest);
		assertEquals(5, prefs().getInt("car_dodge_score_highest", 0));
	}
}
