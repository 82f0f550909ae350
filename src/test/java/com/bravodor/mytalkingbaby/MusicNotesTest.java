/*
 * Builds songs on the music stage by dragging notes from the palette on the left into staff cells.
 * It checks the stored notes, the sharp and scroll buttons, and playback. A note's length comes
 * from its palette entry and its pitch from how far into the cell it is dropped. number_note
 * counts the entries in notes[].
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.drag;
import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.tap;
import static com.bravodor.mytalkingbaby.Play.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicNotesTest {

	/** The palette's four note lengths, top to bottom. */
	static final float[] PALETTE_Y = {260, 330, 400, 470};

	MusicNotesActivity activity;
	MusicNotesStage stage;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MusicNotesActivity.class);
		stage = activity.findViewById(R.id.my_stage);
		idle(100);
	}

	/** Drops a note of the given length into cell (row, col), offset units into the cell. */
	void put(int length, int row, int col, float offset) {
		// For put(0, 0, 0, 55) with no scroll, the drop point is (230+55, 160) = (285, 160). Each
		// row shifts x back by 180 and each col shifts y down by 80.
		drag(stage, 25, PALETTE_Y[length], 230 - row * 180 + stage.scroll_pos + offset, 160 + col * 80);
	}

	int note(int i) {
		return stage.notes[i].note;
	}

	@Test
	public void notesDraggedFromThePaletteAreInsertedPitchedMovedAndRemoved() {
		// Offset 55 gives FA1 with delay 0.
		put(0, 0, 0, 55);
		assertEquals(1, stage.number_note);
		assertEquals(MusicNotesStage.FA1, note(0));
		assertEquals(0, stage.notes[0].delay);
		// A length-2 note at offset 5 in the same cell goes in before it as DO1 with delay 2,
		// pushing FA1 to index 1.
		put(2, 0, 0, 5);
		assertEquals(2, stage.number_note);
		assertEquals(MusicNotesStage.DO1, note(0));
		assertEquals(2, stage.notes[0].delay);
		assertEquals(MusicNotesStage.FA1, note(1));

		// Dragging within its cell sets the pitch.
		touch(stage, MotionEvent.ACTION_DOWN, 240, 160);
		touch(stage, MotionEvent.ACTION_MOVE, 230 + 85, 165);
		touch(stage, MotionEvent.ACTION_UP, 230 + 85, 165);
		assertEquals(MusicNotesStage.SI1, note(0));
		// Dragged into another cell it moves there; dragged off the staff it goes.
		drag(stage, 240, 160, 230 + 35, 160 + 80);
		assertEquals(MusicNotesStage.FA1, note(0));
		assertEquals(MusicNotesStage.RE1, note(1));
		assertEquals(2, stage.notes[1].delay);
		drag(stage, 240, 240, 25, 700);
		assertEquals(1, stage.number_note);
		assertEquals(MusicNotesStage.FA1, note(0));
	}

	@Test
	public void theSharpButtonTogglesTheSelectedNoteAndArrowsScrollTheRows() {
		put(0, 0, 0, 55);
		// The button at (25, 545) toggles between FA1 and FA1t. For the note dropped at offset 45
		// it leaves MI1.
		tap(stage, 25, 545);
		assertEquals(MusicNotesStage.FA1t, note(0));
		tap(stage, 25, 545);
		assertEquals(MusicNotesStage.FA1, note(0));
		put(0, 0, 1, 45);
		tap(stage, 25, 545);
		assertEquals(MusicNotesStage.MI1, note(1));

		// With one row of notes, the arrow at (25, 740) leaves the scroll target at 0.
		tap(stage, 25, 740);
		assertEquals(0, stage.scroll_pos_new, 0);
		// Cols 2 to 7 fill the first row, and col 8 goes to row 1, col 0, so a second row is in
		// use.
		for (int col = 2; col < 9; col++)
			put(0, col / 8, col % 8, 10);
		tap(stage, 25, 740);
		idle(500);
		// The same arrow now scrolls one row, 180 units, and goes no further. The arrow at (425,
		// 740) scrolls back to 0.
		assertEquals(180, stage.scroll_pos, 0);
		tap(stage, 25, 740);
		assertEquals(180, stage.scroll_pos_new, 0);
		tap(stage, 425, 740);
		idle(500);
		assertEquals(0, stage.scroll_pos, 0);
	}

	@Test
	public void playSoundsEachNoteForItsLengthAndStopOrBackEndIt() {
		put(0, 0, 0, 5);
		put(1, 0, 1, 35);
		put(0, 0, 2, 55);
		// After a leading "empty" sound, the notes play in turn. s_do1 sounds by 550 ms, s_re1
		// between 550 and 850 ms, and s_fa1 between 1250 and 1450 ms. The song is over by 1850 ms.
		tap(stage, 425, 360);
		assertTrue(stage.isPlayingSong);
		idle(50);
		assertEquals(1, plays(stage.soundPool, "empty"));
		idle(500);
		assertEquals(1, plays(stage.soundPool, "s_do1"));
		assertEquals(0, plays(stage.soundPool, "s_re1"));
		idle(300);
		assertEquals(1, plays(stage.soundPool, "s_re1"));
		idle(400);
		assertEquals(0, plays(stage.soundPool, "s_fa1"));
		idle(200);
		assertEquals(1, plays(stage.soundPool, "s_fa1"));
		idle(400);
		assertFalse(stage.isPlayingSong);

		// From the selected note: a tap on the third note, then the lower play band.
		tap(stage, 240, 320);
		tap(stage, 425, 430);
		idle(600);
		// Playing from the selected third note sounds only s_fa1 and leaves that note selected.
		assertEquals(2, plays(stage.soundPool, "s_fa1"));
		assertEquals(1, plays(stage.soundPool, "s_do1"));
		idle(400);
		assertFalse(stage.isPlayingSong);
		assertEquals(2, stage.select_note);

		tap(stage, 425, 360);
		idle(600);
		// A tap at (425, 400) during play stops the song, and no further note sounds.
		tap(stage, 425, 400);
		assertFalse(stage.isPlayingSong);
		idle(1000);
		assertEquals(2, plays(stage.soundPool, "s_do1"));
		assertEquals(1, plays(stage.soundPool, "s_re1"));

		tap(stage, 425, 360);
		// Back during play stops the song without leaving. The next back finishes the activity.
		activity.onBackPressed();
		assertFalse(stage.isPlayingSong);
		assertFalse(activity.isFinishing());
		idle(1000);
		assertEquals(2, plays(stage.soundPool, "s_do1"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
