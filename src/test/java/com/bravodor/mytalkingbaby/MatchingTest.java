/*
 * Plays the matching game with taps and drags and checks dealing, spoken names, label movement and
 * timing. Card c shows the picture of item[c], so label i belongs on card i. A tap at (225, 730)
 * starts a round, the labels rise for 2 s, and then they are dragged onto cards while the seconds
 * count as the score.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.drag;
import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static com.bravodor.mytalkingbaby.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchingTest {

	/** The middle of each picture card. */
	static final float[][] CARD = {{115, 240}, {335, 240}, {115, 530}, {335, 530}};

	MatchingActivity activity;
	MatchingStage stage;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MatchingActivity.class);
		stage = activity.findViewById(R.id.my_stage);
		idle(100);
	}

	String name(int item) {
		// Maps an item to the sound name the stage keeps for its id, so plays can count how often
		// that name was spoken.
		return stage.item_name[stage.item[item].id];
	}

	/**
	 * Copies the four dealt ids so a later deal can be compared with Arrays.equals.
	 */
	int[] dealt() {
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++)
			ids[i] = stage.item[i].id;
		return ids;
	}

	void startAndLetTheLabelsSlideUp() {
		tap(stage, 225, 730);
		assertEquals(MatchingStage.STATUS_PLAY, stage.game_status);
		// 2000 ms lets every label finish rising, after which none is falling.
		idle(2000);
		for (MatchingStage.SItem label : stage.item)
			assertFalse(label.fall);
	}

	/** Drags label i onto card c. */
	void match(int i, int c) {
		drag(stage, stage.item[i].x, stage.item[i].y, CARD[c][0], CARD[c][1]);
		// The idle lets the dropped label fly to where it lands.
		idle(1000);
	}

	@Test
	public void tappingAPictureOrALabelSaysItsNameAndNewDealsOtherPictures() {
		int[] first = dealt();
		// A tap at (75, 730) deals again without starting, so the ids must differ.
		tap(stage, 75, 730);
		assertEquals(MatchingStage.STATUS_READY, stage.game_status);
		assertFalse(Arrays.equals(first, dealt()));

		// Tapping a card speaks its item once and starts play, which hides the ad.
		tap(stage, CARD[2][0], CARD[2][1]);
		idle(50);
		assertEquals(1, plays(stage.soundPool, name(2)));
		assertEquals(MatchingStage.STATUS_PLAY, stage.game_status);
		assertEquals(View.GONE, MatchingActivity.adView.getVisibility());

		idle(2000);
		// Once the labels have risen, tapping a label or a card speaks that item's name once.
		tap(stage, stage.item[1].x, stage.item[1].y);
		idle(50);
		assertEquals(1, plays(stage.soundPool, name(1)));
		tap(stage, CARD[3][0], CARD[3][1]);
		idle(50);
		assertEquals(1, plays(stage.soundPool, name(3)));
	}

	@Test
	public void eachLabelUnderItsOwnPictureCompletesTheRound() {
		float y = stage.item[0].y;
		startAndLetTheLabelsSlideUp();
		assertTrue(stage.item[0].y < y);
		// A label dropped on any card lands at that card's slot in text_true_pos, here slot 1 for
		// label 0.
		match(0, 1);
		assertEquals(MatchingStage.text_true_pos_x[1], stage.item[0].x, 0);
		assertEquals(MatchingStage.text_true_pos_y[1], stage.item[0].y, 0);
		for (int i = 0; i < 4; i++)
			match(i, i);
		assertEquals(MatchingStage.STATUS_COMPLETE, stage.game_status);
		int seconds = stage.matching_score;
		// About 2000 ms of rising plus five match calls of 1000 ms each gives 6 or 7 seconds.
		assertTrue(seconds >= 6 && seconds <= 7);
		assertEquals(seconds, prefs().getInt("matching_score_highest", 0));
		idle(1000);
		assertEquals(View.VISIBLE, MatchingActivity.adView.getVisibility());

		int[] round = dealt();
		// After a complete round, the start tap deals a new set and returns to READY.
		tap(stage, 225, 730);
		assertEquals(MatchingStage.STATUS_READY, stage.game_status);
		assertFalse(Arrays.equals(round, dealt()));
	}

	@Test
	public void backAfterARoundDealsANewOneAndABetterBestIsKept() {
		// Written before the relaunch, so the new stage reads a best of 1, and the new round's
		// time must not replace it.
		prefs().edit().putInt("matching_score_highest", 1).commit();
		launch();
		startAndLetTheLabelsSlideUp();
		for (int i = 0; i < 4; i++)
			match(i, i);
		assertEquals(1, prefs().getInt("matching_score_highest", 0));
		// The first back after a finished round returns to READY. Only the second back finishes
		// the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(MatchingStage.STATUS_READY, stage.game_status);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLabelDroppedBesideTheCardsStaysThereAndALabelInFlightCannotBeTaken() {
		startAndLetTheLabelsSlideUp();
		// A label dropped away from every card stays exactly at (225, 60).
		drag(stage, stage.item[0].x, stage.item[0].y, 225, 60);
		idle(1000);
		assertEquals(225, stage.item[0].x, 0);
		assertEquals(60, stage.item[0].y, 0);
		match(0, 0);
		drag(stage, stage.item[1].x, stage.item[1].y, CARD[0][0], CARD[0][1]);
		// Label 1 is on its way; a drag from where it is now moves nothing.
		float x = stage.item[1].x, y = stage.item[1].y;
		// This drag starts where label 1 is mid-flight, so label 1 must not be redirected to card
		// 3's slot.
		drag(stage, x, y, CARD[3][0], CARD[3][1]);
		assertNotEquals(MatchingStage.text_true_pos_x[3], stage.item[1].fall_x, 0);
		idle(1000);
		// Two labels on one slot complete nothing.
		assertEquals(MatchingStage.STATUS_PLAY, stage.game_status);
	}
}
