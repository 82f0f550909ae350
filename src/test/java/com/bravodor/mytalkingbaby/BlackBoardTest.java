/*
 * Opens BlackBoardActivity, takes its stage from my_stage and checks drawing by reading pixels of
 * the stage's bitmap_draw after taps, drags and raw touch events. It also checks pen selection,
 * pen raising, tick1 plays and the freeing of per-finger touch slots.
 */
package com.bravodor.mytalkingbaby;

import static com.bravodor.mytalkingbaby.Play.drag;
import static com.bravodor.mytalkingbaby.Play.idle;
import static com.bravodor.mytalkingbaby.Play.plays;
import static com.bravodor.mytalkingbaby.Play.tap;
import static com.bravodor.mytalkingbaby.Play.touch;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes drawing into bitmap_draw produce real pixels for getPixel to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlackBoardTest {

	/**
	 * Colour expected from pen 2 once it is tapped.
	 */
	static final int ORANGE = Color.rgb(247, 147, 30);
	BlackBoardStage stage;

	@Before
	public void launch() {
		stage = Robolectric.setupActivity(BlackBoardActivity.class).findViewById(R.id.my_stage);
		idle(100);
	}

	int pixel(int x, int y) {
		return stage.bitmap_draw.getPixel(x, y);
	}

	@Test
	public void touchingAndDraggingDrawsDotsAndLinesInThePenColour() {
		tap(stage, 100, 200);
		assertEquals(Color.WHITE, pixel(100, 200));
		// 20 px right of the tap the board is still transparent 0, so a tap marks only a small
		// dot.
		assertEquals(0, pixel(120, 200));
		drag(stage, 100, 300, 300, 300);
		assertEquals(Color.WHITE, pixel(200, 300));
		assertEquals(Color.WHITE, pixel(300, 300));
		idle(50);
		assertEquals(2, plays(stage.soundPool, "tick1"));
	}

	@Test
	public void tappingAPenSelectsItsColourAndRaisesItAndTheEraserClears() {
		// Presses at y 1250 land in the pen tray: x 200 picks pen 2 and x 640 picks pen 8, whose
		// strokes write transparent 0.
		tap(stage, 200, 1250);
		assertEquals(2, stage.select_pen);
		idle(200);
		// After 200 ms the chosen pen has risen to pen_y 70 while pen 0 stays at 0.
		assertEquals(70, stage.pen_y[2], 0);
		assertEquals(0, stage.pen_y[0], 0);
		drag(stage, 100, 300, 300, 300);
		assertEquals(ORANGE, pixel(200, 300));

		tap(stage, 640, 1250);
		assertEquals(8, stage.select_pen);
		drag(stage, 100, 300, 300, 300);
		assertEquals(0, pixel(200, 300));
	}

	@Test
	public void theTrayTakesOnlyTapsAndAPressThereDrawsNoDot() {
		// A press on a pen draws no dot; the gap beside the pens selects nothing.
		tap(stage, 200, 1250);
		assertEquals(0, pixel(200, 1250));
		tap(stage, 550, 1250);
		assertEquals(2, stage.select_pen);
		// A stroke along the tray is no tap.
		drag(stage, 80, 1250, 400, 1250);
		assertEquals(2, stage.select_pen);
		// A press above the tray that ends in it is no tap either.
		drag(stage, 200, 1000, 80, 1250);
		assertEquals(2, stage.select_pen);
		assertEquals(ORANGE, pixel(200, 1000));
	}

	@Test
	public void eachFingerDrawsItsOwnStrokeAndAStaleOneIsFreed() {
		touch(stage, MotionEvent.ACTION_DOWN, 100, 400);
		// Pointer index 1 goes into the action's index bits, so this is the second finger going
		// down.
		twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100);
		twoFingers(MotionEvent.ACTION_MOVE, 300, 300);
		assertEquals(Color.WHITE, pixel(200, 400));
		// White at y 400 and at y 600 shows that each finger joined its own previous point to its
		// new one.
		assertEquals(Color.WHITE, pixel(200, 600));
		// Both slots are freed once their pointers go unseen for about six seconds.
		idle(6500);
		// -9999 is the id of a free touch slot.
		assertEquals(-9999, stage.touch[0].id);
		assertEquals(-9999, stage.touch[1].id);
	}

	/** Fingers 0 and 1 at (x0, 400) and (x1, 600). */
	void twoFingers(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = i == 0 ? x0 : x1;
			at[i].y = 400 + 200 * i;
		}
		// Both pointers travel in one event with pointerCount 2; downTime and eventTime are 0 and
		// both precisions are 1.
		stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
