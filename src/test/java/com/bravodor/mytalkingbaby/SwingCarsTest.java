/*
 * Drives SwingCarsActivity under Robolectric by tapping its stage and advancing time with the Play
 * helpers, then reads the stage's public fields to check status, score, stored high score, sounds
 * played and ad visibility. Each test gets a fresh activity from launch. dodge is an autopilot
 * that picks a target x every 16 ms frame and taps whenever the car's acceleration points the
 * wrong way. crash expects one tap and 4 s of idling to reach game over.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static com.bravodor.mytalkingbaby.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwingCarsTest {

	SwingCarsActivity activity;
	SwingCarsStage stage;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(SwingCarsActivity.class);
		stage = activity.findViewById(R.id.my_stage);
		idle(100);
	}

	/** Steers frame by frame towards the nearest place clear of the cars coming, tapping to swing. */
	void dodge(int untilScore) {
		// Capped at 60000 ms of simulated time (3750 frames of 16 ms), so a stuck game cannot loop
		// forever.
		for (int t = 0; t < 60000 && stage.game_status == SwingCarsStage.STATUS_PLAY
				&& stage.swing_cars_score < untilScore; t += 16) {
			SwingCarsStage.SCar me = stage.car[0];
			float target = me.x, best = -100000;
			for (float x = 60; x <= 390; x += 5) {
				float clear = 1000;
				for (SwingCarsStage.SCar other : stage.car) {
					// Only cars between y 300 and 645 are weighed; the rest are too far to matter.
					if (other == me || other.y < 300 || other.y > 645)
						continue;
					// Never cross a car that is already level with this one.
					if (other.y > 440 && other.x > Math.min(me.x, x) - 45 && other.x < Math.max(me.x, x) + 45)
						clear = -1000;
					// Once set to -1000 by a blocked path, clear stays there because min keeps it.
					clear = Math.min(clear, Math.abs(other.x - x));
				}
				// Clearance counts only up to 60, so past that the nearer x wins: clear 60 at 20
				// px away scores 580, clear 100 at 50 px away scores 550.
				float score = Math.min(clear, 60) * 10 - Math.abs(x - me.x);
				if (score > best) {
					best = score;
					target = x;
				}
			}
			float gap = target - me.x;
			// The fastest approach that can still stop in time.
			float wanted = Math.signum(gap) * (float) Math.sqrt(2 * SwingCarsStage.YOUR_CAR_A_X * Math.abs(gap)) * 0.8f;
			// A tap is needed only when the sign of a_x disagrees with whether velocity must rise
			// or fall.
			if ((me.a_x > 0) != (wanted > me.v_x))
				tap(stage, 225, 400);
			idle(16);
		}
	}

	void crash() {
		tap(stage, 225, 400);
		idle(4000);
		assertEquals(SwingCarsStage.STATUS_GAME_OVER, stage.game_status);
	}

	@Test
	public void aTapStartsEachTapSwingsAndEveryPassedCarScores() {
		tap(stage, 225, 400);
		assertEquals(SwingCarsStage.STATUS_PLAY, stage.game_status);
		assertEquals(View.GONE, SwingCarsActivity.adView.getVisibility());
		float a = stage.car[0].a_x;
		tap(stage, 100, 100);
		// A tap anywhere on the stage reverses a_x exactly.
		assertEquals(-a, stage.car[0].a_x, 0);

		dodge(3);
		assertEquals(SwingCarsStage.STATUS_PLAY, stage.game_status);
		assertEquals(3, stage.swing_cars_score);
		assertEquals(3, prefs().getInt("swing_cars_score_highest", 0));
		assertTrue(plays(stage.soundPool, "cd_score") > 0);
	}

	@Test
	public void hittingTheRoadEdgeShakesIntoGameOverAndOkOrBackResets() {
		tap(stage, 225, 400);
		boolean shook = false;
		for (int t = 0; t < 3000 && stage.game_status != SwingCarsStage.STATUS_GAME_OVER; t += 16) {
			shook |= stage.rung_x != 0 || stage.rung_y != 0;
			idle(16);
		}
		assertTrue(shook);
		// The round ended at the road edge, below 20 or at 430 and above.
		assertTrue(stage.car[0].x < 20 || stage.car[0].x >= 430);
		assertEquals(SwingCarsStage.STATUS_GAME_OVER, stage.game_status);
		assertEquals(0, stage.rung_x);
		idle(1000);
		assertEquals(View.VISIBLE, SwingCarsActivity.adView.getVisibility());

		// A tap at y 500 leaves game over; only the one at y 692 resets.
		tap(stage, 225, 500);
		assertEquals(SwingCarsStage.STATUS_GAME_OVER, stage.game_status);
		tap(stage, 225, 692);
		assertEquals(SwingCarsStage.STATUS_READY, stage.game_status);
		assertEquals(225, stage.car[0].x, 0);

		crash();
		activity.onBackPressed();
		assertEquals(SwingCarsStage.STATUS_READY, stage.game_status);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void hittingACarEndsTheRound() {
		tap(stage, 225, 400);
		SwingCarsStage.SCar other = stage.car[1];
		// Steer straight under the first car and keep there.
		for (int t = 0; t < 15000 && stage.game_status == SwingCarsStage.STATUS_PLAY; t += 16) {
			// Wanted velocity is 0.004 per pixel of gap, clamped to ±0.2: a 25 px gap gives 0.1.
			float wanted = Math.max(-0.2f, Math.min(0.2f, (other.x - stage.car[0].x) * 0.004f));
			if ((stage.car[0].a_x > 0) != (wanted > stage.car[0].v_x))
				tap(stage, 225, 400);
			idle(16);
		}
		assertEquals(SwingCarsStage.STATUS_CRASH, stage.game_status);
		// The crash happened level with the other car, within 90 of y 550.
		assertTrue(Math.abs(other.y - 550) < 90);
		assertEquals(0, stage.swing_cars_score);
	}
}
