/*
 * Takes three games through pause, resume and destroy with ActivityController, checking that
 * sound, frames, timers and per-minute progress halt at the right step. ProgressTest.store sets
 * level and progress first, so the final level_percent checks start from a known 0.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.drag;
import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static com.bravodor.mytalkingbaby.Play.released;
import static com.bravodor.mytalkingbaby.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void pauseSilencesAndStopsTheGameResumeGoesOnAndLeavingFreesTexturesAndSounds() {
		ActivityController<CarDodgeActivity> controller = Robolectric.buildActivity(CarDodgeActivity.class).setup();
		CarDodgeStage stage = controller.get().findViewById(R.id.my_stage);
		idle(100);
		tap(stage, 225, 700);
		idle(100);
		// The tap must leave a recorded sound id other than -9999. Pause must set it back to
		// -9999.
		assertNotEquals(-9999, stage.last_sound_id);

		controller.pause();
		assertEquals(-9999, stage.last_sound_id);
		// The frame count and the first car's position are taken at pause and must be unchanged
		// after a second of idle.
		int frames = ShadowGLSurfaceView.framesOf(stage);
		float x = stage.car[0].x, y = stage.car[0].y;
		idle(1000);
		assertEquals(frames, ShadowGLSurfaceView.framesOf(stage));
		assertEquals(x, stage.car[0].x, 0);
		assertEquals(y, stage.car[0].y, 0);

		controller.resume();
		idle(300);
		// After resume the car must move more than one unit within 300 ms.
		assertTrue(Math.hypot(stage.car[0].x - x, stage.car[0].y - y) > 1);
		boolean loaded = false;
		for (Texture texture : stage.image)
			loaded |= texture.bitmap != null;
		assertTrue(loaded);

		// Destroy must null every texture bitmap and release the sound pool.
		controller.pause().stop().destroy();
		for (Texture texture : stage.image)
			assertNull(texture.bitmap);
		assertTrue(released(stage.soundPool));
	}

	@Test
	public void aSongHoldsWhilePausedGoesOnAtResumeAndStopsWithTheScreen() {
		ProgressTest.store(3, 0);
		ActivityController<MusicNotesActivity> controller = Robolectric.buildActivity(MusicNotesActivity.class).setup();
		MusicNotesStage stage = controller.get().findViewById(R.id.my_stage);
		idle(100);
		for (int cell = 0; cell < 3; cell++)
			drag(stage, 25, 260, 285, 160 + 80 * cell);
		tap(stage, 425, 360);
		idle(600);
		// The tap at (425, 360) starts the song. After 600 ms only the first s_fa1 has played.
		assertEquals(1, plays(stage.soundPool, "s_fa1"));

		controller.pause();
		idle(3000);
		assertEquals(1, plays(stage.soundPool, "s_fa1"));
		controller.resume();
		idle(3000);
		// Three paused seconds add no note. Three seconds after resume the other two notes have
		// played and the song is over.
		assertEquals(3, plays(stage.soundPool, "s_fa1"));
		assertFalse(stage.isPlayingSong);

		tap(stage, 425, 360);
		idle(600);
		controller.pause().stop().destroy();
		// The restarted song is destroyed after its first note. Over 61 s only one more s_fa1
		// plays and no minute of progress is stored.
		idle(61000);
		assertEquals(4, plays(stage.soundPool, "s_fa1"));
		assertEquals(0, prefs().getInt("level_percent", -1));
	}

	@Test
	public void matchingCountsNoTimeWhilePausedOrAfterTheScreenIsGone() {
		ProgressTest.store(3, 0);
		ActivityController<MatchingActivity> controller = Robolectric.buildActivity(MatchingActivity.class).setup();
		MatchingStage stage = controller.get().findViewById(R.id.my_stage);
		idle(100);
		tap(stage, 225, 730);
		idle(2500);
		// After 2500 ms of play the score is 2. It holds through five paused seconds and reaches 4
		// two seconds after resume.
		assertEquals(2, stage.matching_score);

		controller.pause();
		idle(5000);
		assertEquals(2, stage.matching_score);
		controller.resume();
		idle(2000);
		assertEquals(4, stage.matching_score);

		controller.pause().stop().destroy();
		idle(61000);
		assertEquals(4, stage.matching_score);
		assertEquals(0, prefs().getInt("level_percent", -1));
	}
}
