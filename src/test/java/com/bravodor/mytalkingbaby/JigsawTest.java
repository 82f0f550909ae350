/*
 * Drives the jigsaw activity with touches and main-looper time, then checks the stage's fields and
 * the stored preferences. Each test gets a fresh activity from launch. The helpers slide, start
 * and solve each assert the status the stage must reach, so a test stops at the first step that
 * goes wrong.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.drag;
import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.prefs;
import static com.bravodor.mytalkingbaby.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JigsawTest {

	JigsawPuzzleActivity activity;
	JigsawPuzzleStage stage;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(JigsawPuzzleActivity.class);
		stage = activity.findViewById(R.id.my_stage);
		// Lets 100 ms of frames and timers run before any touch.
		idle(100);
	}

	/**
	 * A tap at x 400 moves to the next picture and one at x 50 to the previous one. The 600 ms
	 * idle lets the move finish, after which the stage must be READY again.
	 */
	void slide(float x) {
		tap(stage, x, 700);
		idle(600);
		assertEquals(JigsawPuzzleStage.STATUS_READY, stage.game_status);
	}

	JigsawPuzzleStage.SPiece piece(int id) {
		for (JigsawPuzzleStage.SPiece p : stage.piece)
			if (p.id == id)
				return p;
		return null;
	}

	/**
	 * A tap at (225, 700) must switch to STARTING at once and reach PLAY within 500 ms.
	 */
	void start() {
		tap(stage, 225, 700);
		assertEquals(JigsawPuzzleStage.STATUS_STARTING, stage.game_status);
		idle(500);
		assertEquals(JigsawPuzzleStage.STATUS_PLAY, stage.game_status);
	}

	/** Drags each piece, by its centre, onto its place in the picture (near it: the grid snaps). */
	void solve() {
		for (int id = 0; id < 16; id++) {
			JigsawPuzzleStage.SPiece p = piece(id);
			// For id 5 the target is (1*117+50+10, 1*117+225-12) = (177, 330), a few units off the
			// place, so the snap has to correct it.
			drag(stage, p.x, p.y, id % 4 * 117 + 50 + 10, id / 4 * 117 + 225 - 12);
			// The piece just dragged must end up last in the array.
			assertEquals(id, stage.piece[15].id);
		}
		assertEquals(JigsawPuzzleStage.STATUS_MOVE_COMPLETE, stage.game_status);
		idle(1000);
		assertEquals(JigsawPuzzleStage.STATUS_COMPLETE, stage.game_status);
	}

	@Test
	public void arrowsSlideThroughTenPicturesAndALockedOneCannotStart() {
		assertEquals(0, stage.select_image);
		slide(400);
		assertEquals(1, stage.select_image);
		// No unlock is stored, so picture 1 is locked and the start tap leaves the stage READY.
		tap(stage, 225, 700);
		assertEquals(JigsawPuzzleStage.STATUS_READY, stage.game_status);
		// Going back from 1 twice wraps through 0 to 9, and forward from 9 wraps to 0.
		slide(50);
		slide(50);
		assertEquals(9, stage.select_image);
		slide(400);
		assertEquals(0, stage.select_image);
	}

	@Test
	public void startScattersThePiecesOntoTheGridAndTheSolvedPictureUnlocksTheNext() {
		start();
		assertEquals(View.GONE, JigsawPuzzleActivity.adView.getVisibility());
		Set<String> cells = new HashSet<>();
		for (JigsawPuzzleStage.SPiece p : stage.piece) {
			// Every scattered piece sits on a 39-unit grid that starts at (11, 30). The set of
			// coordinates shows that no two pieces share a cell.
			assertEquals(0, ((int) p.x - 11) % 39);
			assertEquals(0, ((int) p.y - 30) % 39);
			cells.add(p.x + "," + p.y);
		}
		assertEquals(16, cells.size());
		idle(2000);

		solve();
		int seconds = stage.jigsaw_puzzle_score;
		// The score must be 2 or 3, close to the 2000 ms idled after start.
		assertTrue(seconds >= 2 && seconds <= 3);
		assertEquals(seconds, prefs().getInt("jigsaw_puzzle_score_highest", 0));
		// Solving picture 0 stores the first best time and raises the unlock to 1, which lets
		// picture 1 start below.
		assertEquals(1, prefs().getInt("jigsaw_puzzle_unlock", 0));
		idle(1000);
		assertEquals(View.VISIBLE, JigsawPuzzleActivity.adView.getVisibility());

		slide(400);
		assertEquals(1, stage.select_image);
		start();
	}

	@Test
	public void backAfterASolvedPictureMovesOnAndAnOldPictureUnlocksNothing() {
		// The preferences are written before launch() runs again, so the new activity reads them
		// and opens on picture 3.
		prefs().edit().putInt("jigsaw_puzzle_unlock", 3).putInt("jigsaw_puzzle_score_highest", 1).commit();
		launch();
		assertEquals(3, stage.select_image);
		slide(50);
		start();
		solve();
		// Solving the older picture 2 leaves the unlock at 3 and keeps the stored best of 1.
		assertEquals(3, prefs().getInt("jigsaw_puzzle_unlock", 0));
		assertEquals(1, prefs().getInt("jigsaw_puzzle_score_highest", 0));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		idle(600);
		assertEquals(JigsawPuzzleStage.STATUS_READY, stage.game_status);
		assertEquals(3, stage.select_image);
	}

	@Test
	public void aPieceSnapsToTheGridAndOnlyTheWholePictureCompletes() {
		start();
		JigsawPuzzleStage.SPiece last = piece(15);
		drag(stage, last.x, last.y, 100, 100);
		// Dropped at (100, 100), the piece snaps to the nearest grid point. 100-11 = 89 is about
		// 2.3 steps of 39, which rounds to 11+78 = 89. 100-30 = 70 is about 1.8 steps, which
		// rounds to 2 and gives 108.
		assertEquals(89, last.x, 0);
		assertEquals(108, last.y, 0);
		for (int id = 0; id < 15; id++) {
			JigsawPuzzleStage.SPiece p = piece(id);
			drag(stage, p.x, p.y, id % 4 * 117 + 50, id / 4 * 117 + 225);
		}
		// Fifteen pieces in place do not complete the picture. Piece 15 dropped on (401, 576),
		// that is (3*117+50, 3*117+225), does.
		assertEquals(JigsawPuzzleStage.STATUS_PLAY, stage.game_status);
		drag(stage, 89, 108, 401, 576);
		assertEquals(JigsawPuzzleStage.STATUS_MOVE_COMPLETE, stage.game_status);
	}
}
