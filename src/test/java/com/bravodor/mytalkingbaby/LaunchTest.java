/*
 * Finds every launcher activity of the package through the package manager and starts each one
 * with a launcher intent. It then checks that the GLSurfaceView stage draws frames, stops drawing
 * while paused and draws again on resume. Each controller is torn down before the next game
 * starts, so only one stage runs on the main looper at a time.
 */
package com.bravodor.mytalkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start here: launches every launcher Activity of the manifest as the launcher does,
 * runs three seconds of frames and prints one line for each.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launchesEveryGame() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.bravodor.mytalkingbaby");
		// A bare Activity is started only to get a PackageManager that knows the manifest.
		List<ResolveInfo> games = Robolectric.setupActivity(Activity.class).getPackageManager()
				.queryIntentActivities(launcher, 0);
		assertEquals(7, games.size());
		for (ResolveInfo game : games) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(game.activityInfo.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
					new Intent(launcher).setClassName(game.activityInfo.packageName, game.activityInfo.name)).setup();
			GLSurfaceView stage = controller.get().findViewById(R.id.my_stage);
			// Each game's stage class carries its activity's name with Stage in place of Activity,
			// such as CarDodgeActivity and CarDodgeStage.
			assertEquals(type.getName().replace("Activity", "Stage"), stage.getClass().getName());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			int frames = ShadowGLSurfaceView.framesOf(stage);
			System.out.println(type.getSimpleName() + ": " + stage.getClass().getSimpleName()
					+ " drew " + frames + " frames in 3 s");
			assertTrue(frames > 0);

			// While paused, the frame count must not move for a full second. After resume it must
			// grow again.
			controller.pause();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(frames, ShadowGLSurfaceView.framesOf(stage));
			controller.resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(ShadowGLSurfaceView.framesOf(stage) > frames);
			// On a ready game, back leaves.
			controller.get().onBackPressed();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
		}
	}
}
