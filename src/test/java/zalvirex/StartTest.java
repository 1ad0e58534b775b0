/*
 * Checks that a new GameHarness starts on a WaitScreen and, after three frames, shows the Android
 * intro with its four menu entries, its title labels and exactly one looping music track. A second
 * test checks that GameResolutionFileResolver.choose picks the descriptor sized to the screen.
 */
package zalvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.resolvers.ResolutionFileResolver.Resolution;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.model.d3.GameResolutionFileResolver;
import zalvirex.screen.AndroidIntroScreen;
import zalvirex.screen.WaitScreen;

/** The start: the launcher waits, then shows the intro menu with the main theme playing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class StartTest {
	@Test
	public void launcherShowsTheIntroMenu() {
		GameHarness h = new GameHarness();
		assertTrue(h.game.screen instanceof WaitScreen);
		h.frames(3);
		// Prints what the harness shows, so a failure below can be read against it.
		System.out.println("shows: " + h.shows());
		assertEquals(AndroidIntroScreen.class, h.game.screen.getClass());
		assertEquals(Arrays.asList("one_player", "two_players", "cast", "settings"), h.menu());
		assertTrue(h.labels().containsAll(Arrays.asList("Bird vs Cats", "Zalvirex")));
		assertEquals(1, h.playingMusic().size());
		assertTrue(h.playingMusic().get(0).isLooping());
	}

	/** Of descriptors listed narrow to wide, the smallest covering the screen's short side is chosen. */
	@Test
	public void resolverChoosesTheSmallestDescriptorCoveringTheScreen() {
		// The harness is built only so that Gdx.graphics, read on the next line, is set up.
		new GameHarness();
		int s = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// With s the short side, the first sizes are s/2, s and 2s: "half" falls short, and
		// "double" covers but is larger.
		assertEquals("screen", GameResolutionFileResolver.choose(new Resolution(s / 2, s, "half"),
				new Resolution(s, 2 * s, "screen"), new Resolution(2 * s, 4 * s, "double")).folder);
	}
}
