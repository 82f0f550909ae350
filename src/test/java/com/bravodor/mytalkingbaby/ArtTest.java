/*
 * Collects the image_name arrays of all seven stages, decodes each image through Texture.load and
 * compares its pixel size with the first SIZES entry whose pattern matches the whole name. It then
 * requires a nonzero Play.raw result for every sound name, drawn from a fixed list, the matching
 * stage's item_name and fourteen note names.
 */
package com.bravodor.mytalkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every image and sound the stages load by name ships, at its size in design units. */
@RunWith(RobolectricTestRunner.class)
public class ArtTest {

	/** Name pattern, width, height; the first matching pattern gives the size. */
	static final Object[][] SIZES = {
		{"bb_b", 720, 1280}, {"bb_p\\d", 40, 150}, {"bb_c", 80, 150}, {"cd_[1-6]", 180, 180},
		{"cd_l1", 16, 90}, {"cd_l2", 90, 16}, {"cd_t\\d", 80, 80}, {"cd_c\\d", 66, 36}, {"cd_y", 30, 30},
		{"cd_tt", 246, 40}, {"g_6_\\d", 58, 58}, {"g_8_\\d", 76, 76}, {"g_10_\\d", 96, 96},
		{"g_12_\\d", 114, 114}, {"g_dot_[rb]", 30, 30}, {"jp_\\d+_\\d+", 117, 117}, {"jp_lock", 450, 450},
		{"jp_(left|right)", 100, 100}, {"jp_start", 150, 60}, {"g_refresh", 60, 60}, {"jp_score", 120, 120},
		{"jp_score_highest|cd_score", 110, 40}, {"cd_game_over", 258, 56}, {"cd_ok", 120, 120},
		{"fall\\d+", 48, 48}, {"dot_white|dot_black5", 8, 8}, {"dot_white2", 210, 280}, {"b_\\w+", 150, 150},
		{"m_tb2", 190, 50}, {"m_tb1", 180, 40}, {"mn_line", 4, 4}, {"mn_ks", 156, 90},
		{"mn_nu\\d", 38, 38}, {"mn_n\\w+", 166, 60}, {"mn_bplay", 40, 96}, {"mn_bstop", 36, 36},
		{"mn_a(down|up)", 40, 100}, {"car\\d_\\d", 40, 90}, {"sc_tt", 320, 120}, {"sc_tts", 250, 40},
		{"m_b", 0, 0},
	};

	@Test
	public void everyNamedImageDecodesAtItsSizeAndEverySoundShips() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> images = new ArrayList<>();
		images.addAll(Arrays.asList(new BlackBoardStage(context, null).image_name));
		images.addAll(Arrays.asList(new CarDodgeStage(context, null).image_name));
		images.addAll(Arrays.asList(new GearStage(context, null).image_name));
		images.addAll(Arrays.asList(new JigsawPuzzleStage(context, null).image_name));
		// The matching stage is kept in a local because its item_name also supplies sound names
		// further down.
		MatchingStage matching = new MatchingStage(context, null);
		images.addAll(Arrays.asList(matching.image_name));
		images.addAll(Arrays.asList(new MusicNotesStage(context, null).image_name));
		images.addAll(Arrays.asList(new SwingCarsStage(context, null).image_name));
		for (String name : images) {
			// getIdentifier returns 0 when no drawable has the given name.
			Texture texture = new Texture(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
			texture.load(context);
			// Order in SIZES matters because matches needs the whole name: a name such as mn_nu3
			// fits both mn_nu\d and mn_n\w+, and the earlier mn_nu\d gives 38 x 38.
			for (Object[] size : SIZES) {
				if (name.matches((String) size[0])) {
					// A width of 0, as for m_b, marks an image that only has to decode; its size
					// is not checked.
					if ((int) size[1] > 0) {
						assertEquals(name, size[1], texture.getWidth());
						assertEquals(name, size[2], texture.getHeight());
					}
					// A name that matches no pattern is still decoded, but its size goes
					// unchecked.
					break;
				}
			}
		}

		List<String> sounds = new ArrayList<>(Arrays.asList("tick1", "fly1", "music1", "music2", "music3",
				"cd_car", "cd_click", "cd_change_lanes", "cd_crash", "cd_score", "sc_car", "empty"));
		sounds.addAll(Arrays.asList(matching.item_name));
		// Notes 1 to 14 read NOTES_NAME[0] to NOTES_NAME[13], each prefixed with s_.
		for (int note = 1; note <= 14; note++)
			sounds.add("s_" + MusicNotesStage.NOTES_NAME[note - 1]);
		for (String name : sounds)
			assertNotEquals(name, 0, Play.raw(name));
	}
}
