/*
 * Plays GearActivity through touch events. In READY the dealt chain spins; a tap at (225, 712)
 * starts a round and a tap at (75, 712) deals a new chain instead. Starting scatters the gears to
 * ground_y with no peg, and the helpers carry each loose gear beside a free peg of the same gear
 * id until the round completes. The round's time in seconds becomes gear_score, and the lowest
 * time is kept as the best in preferences.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static com.bravodor.mytalkingbaby.Play.tap;
import static com.bravodor.mytalkingbaby.Play.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GearTest {

	GearActivity activity;
	GearStage stage;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(GearActivity.class);
		stage = activity.findViewById(R.id.my_stage);
		idle(100);
	}

	boolean allSpin() {
		for (int i = 0; i < stage.number_gear; i++)
			if (!stage.gear[i].spinning)
				return false;
		return true;
	}

	/**
	 * Returns select_gear of the first touch slot in use, or -1; it may differ from the gear
	 * touched when gears overlap.
	 */
	int heldGear() {
		for (GearStage.STouch t : stage.touch)
			if (t.id != -9999)
				return t.select_gear;
		return -1;
	}

	/**
	 * Picks up whichever gear lies on top at a loose gear's place and drops it on a free peg
	 * that a gear of its size came from. Returns the peg.
	 */
	int placeOne() {
		for (int g = 0; g < stage.number_gear; g++) {
			// dot_id -1 marks a gear that sits on no peg.
			if (stage.gear[g].dot_id != -1)
				continue;
			touch(stage, MotionEvent.ACTION_DOWN, stage.gear[g].x, stage.gear[g].y);
			int held = heldGear();
			for (int d = 0; d < stage.number_gear; d++) {
				// Pairs peg d with gear d's id, so the held gear only goes to a free peg whose
				// gear shares its id.
				if (stage.dot[d].gear_id == -1 && stage.gear[d].id == stage.gear[held].id) {
					// The drop point is offset from the peg by (20, -15), so placing relies on the
					// stage snapping a nearby gear onto the peg.
					touch(stage, MotionEvent.ACTION_MOVE, stage.dot[d].x + 20, stage.dot[d].y - 15);
					touch(stage, MotionEvent.ACTION_UP, stage.dot[d].x + 20, stage.dot[d].y - 15);
					return d;
				}
			}
		}
		// -1 once no loose gear is left, which ends the loop in complete.
		return -1;
	}

	void start() {
		tap(stage, 225, 712);
		assertEquals(GearStage.STATUS_PLAY, stage.game_status);
		// The 3000 ms wait lets the scattered gears reach the ground; it also counts toward the
		// round time.
		idle(3000);
	}

	void complete() {
		while (placeOne() != -1)
			idle(16);
		idle(100);
		assertEquals(GearStage.STATUS_COMPLETE, stage.game_status);
	}

	@Test
	public void theReadyChainSpinsAndNewDealsAnother() {
		float angle = stage.gear[0].angle;
		idle(500);
		assertTrue(allSpin());
		assertNotEquals(angle, stage.gear[0].angle, 1);
		float x = stage.gear[0].x;
		tap(stage, 75, 712);
		assertEquals(GearStage.STATUS_READY, stage.game_status);
		// New moves gear 0, so a fresh chain was dealt without leaving READY.
		assertNotEquals(x, stage.gear[0].x, 0.001);
		idle(100);
		assertTrue(allSpin());
	}

	@Test
	public void startScattersGearsThatSnapToPegsAndTurnUntilTheRoundCompletes() {
		tap(stage, 225, 712);
		assertEquals(View.GONE, GearActivity.adView.getVisibility());
		idle(3000);
		for (int i = 0; i < stage.number_gear; i++) {
			assertEquals(-1, stage.gear[i].dot_id);
			assertEquals(stage.gear[i].ground_y, stage.gear[i].y, 0);
			assertFalse(stage.gear[i].spinning);
		}
		// The motor gear on its peg turns; a gear meshed with it turns too.
		touch(stage, MotionEvent.ACTION_DOWN, stage.gear[0].x, stage.gear[0].y);
		int held = heldGear();
		int peg = 0;
		while (stage.gear[peg].id != stage.gear[held].id)
			peg++;
		touch(stage, MotionEvent.ACTION_MOVE, stage.dot[peg].x, stage.dot[peg].y + 25);
		// During the move the gear already sits exactly on the peg, 25 px from the finger.
		assertEquals(stage.dot[peg].x, stage.gear[held].x, 0);
		assertEquals(stage.dot[peg].y, stage.gear[held].y, 0);
		touch(stage, MotionEvent.ACTION_UP, stage.dot[peg].x, stage.dot[peg].y + 25);
		idle(50);
		// Only peg 0 drives, so a lone gear turns only there.
		assertEquals(peg == 0, stage.gear[held].spinning);

		complete();
		assertTrue(allSpin());
		int seconds = stage.gear_score;
		// The round time includes the 3000 ms after the start tap, giving 3 or 4 seconds.
		assertTrue(seconds >= 3 && seconds <= 4);
		assertEquals(seconds, prefs().getInt("gear_score_highest", 0));
		idle(1000);
		assertEquals(View.VISIBLE, GearActivity.adView.getVisibility());
		assertTrue(plays(stage.soundPool, "music1") + plays(stage.soundPool, "music2") + plays(stage.soundPool, "music3") > 0);

		tap(stage, 225, 712);
		assertEquals(GearStage.STATUS_READY, stage.game_status);
		assertEquals(0, stage.gear_score);
	}

	@Test
	public void theBestIsTheLowestTimeAndBackFromTheResultDealsANewChain() {
		prefs().edit().putInt("gear_score_highest", 2).commit();
		launch();
		start();
		complete();
		// The stored 2 beats the round of 3 to 4 seconds, so the lower time stays as best.
		assertEquals(2, prefs().getInt("gear_score_highest", 0));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(GearStage.STATUS_READY, stage.game_status);
	}

	@Test
	public void aGearLetGoAwayFromAPegFallsAndAHeldOneIsDroppedAfterFiveIdleSeconds() {
		start();
		int g = 0;
		touch(stage, MotionEvent.ACTION_DOWN, stage.gear[g].x, stage.gear[g].y);
		int held = heldGear();
		touch(stage, MotionEvent.ACTION_MOVE, 225, 100);
		touch(stage, MotionEvent.ACTION_UP, 225, 100);
		// Let go at (225, 100), the gear stays off every peg, and by 2000 ms it lies on the ground
		// again.
		assertEquals(-1, stage.gear[held].dot_id);
		idle(2000);
		assertEquals(stage.gear[held].ground_y, stage.gear[held].y, 0);

		touch(stage, MotionEvent.ACTION_DOWN, stage.gear[held].x, stage.gear[held].y);
		held = heldGear();
		touch(stage, MotionEvent.ACTION_MOVE, 225, 100);
		idle(4000);
		// Held still for 4000 ms, the gear stays at the finger's y of 100; by 7000 ms the slot is
		// freed and the gear has fallen.
		assertEquals(100, stage.gear[held].y, 0);
		idle(3000);
		assertEquals(-1, heldGear());
		assertEquals(stage.gear[held].ground_y, stage.gear[held].y, 0);
	}
}
