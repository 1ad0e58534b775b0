package zalvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.BaseScreen.ButtonType;
import zalvirex.controller.WorldController;
import zalvirex.model.*;
import zalvirex.model.hiddenobject.*;
import zalvirex.model.npc.Npc;
import zalvirex.model.npc.Npc1;
import zalvirex.screen.*;

/**
 * One player plays from the intro: every step is a key or a pad touch. Stages with a known layout
 * are reached through the checkpoint save 1.sav, as a player who saved there would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class SinglePlayerTest {
	static final int L = KeyEvent.KEYCODE_DPAD_LEFT, R = KeyEvent.KEYCODE_DPAD_RIGHT, U = KeyEvent.KEYCODE_DPAD_UP, D = KeyEvent.KEYCODE_DPAD_DOWN;
	// Entry k is the power hidden under the k-th letter of "Tbfsdpwlm" in save, so the two must
	// change together. T and d both map to DetonatorPower.
	static final Class<?>[] POWERS = { DetonatorPower.class, BombsPower.class, FlamesPower.class, SpeedPower.class,
			DetonatorPower.class, BombPassPower.class, WallPassPower.class, FlamePassPower.class, MysteryPower.class };
	final GameHarness h = new GameHarness();

	BomberMaterialWorld world() {
		return (BomberMaterialWorld) h.game.gameScreen.world;
	}

	Player player() {
		return world().getPlayers().get(0);
	}

	/** Runs frames until done, each with some wall time: the fuse and other timers run on the wall clock. */
	void until(BooleanSupplier done) {
		// Each wait is bounded by 8 s of wall time. The short sleep lets wall-clock timers such as
		// the fuse move on between frames.
		long end = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out on " + h.shows(), System.currentTimeMillis() < end);
			h.frames(1);
			try { Thread.sleep(3); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Until the player's state, or else the screen, is of class c. */
	void until(Class<?> c) {
		// A Player.State subclass is tested against the first player's state, which needs a loaded
		// world. Any other class is tested against the current screen.
		until(() -> c.isInstance(Player.State.class.isAssignableFrom(c) ? player().getState() : h.game.screen));
	}

	void bombs(int n) {
		until(() -> world().getBombs().size() == n);
	}

	void key(int action, int code) {
		h.view.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** Holds an arrow key for n frames (3 tiles a second), then waits till the player stands. */
	void walk(int code, int n) {
		h.hold(code, n);
		until(Player.State.IDLE.class);
	}

	/** ENTER (pad R centre) down and up within one frame. */
	void enter() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		h.frames(1);
	}

	/** Chooses one_player on the intro, then skips the loading screen with pad R once the world loads. */
	void onePlayer() {
		h.frames(3);
		enter();
		assertEquals(LoadingScreen.class, h.game.screen.getClass());
		h.frames(3);
		enter();
		until(BomberGameScreen.class);
	}

	void swipe(ButtonType pad, float toFx, float toFy) {
		h.swipe(h.pad(0, pad), .5f, .5f, toFx, toFy);
	}

	/**
	 * Saves the checkpoint 1.sav. Row i is y = i: M margin, H hard brick, T/O soft brick over a
	 * DetonatorPower/the Door, N idle and W walking Npc1, P the player, b..m a power (POWERS).
	 */
	void save(int stage, int bombs, int detonator, String... rows) {
		// Width comes from the first row, so every row must be as long. Height is the row count.
		World.Info info = new World.Info(rows[0].length(), rows.length);
		info.stageId = stage;
		info.gameId = "1";
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				Vector3 v = new Vector3(x, y, 0);
				char c = rows[y].charAt(x);
				// A T cell gets its power here and its SoftBrick below it. An O cell likewise gets
				// both a Door and a SoftBrick on the same cell.
				int k = "Tbfsdpwlm".indexOf(c);
				if (k >= 0) info.worldObjects.add(new WorldObject.Info<>(POWERS[k], v, HiddenObject.State.getDefault()));
				if (c == 'O') info.worldObjects.add(new WorldObject.Info<>(Door.class, v, HiddenObject.State.getDefault()));
				k = "MHTO".indexOf(c);
				if (k >= 0) info.worldObjects.add(new WorldObject.Info<>(k == 0 ? MarginBrick.class : k == 1 ? HardBrick.class : SoftBrick.class, v, Brick.State.getDefault()));
				if (c == 'N' || c == 'W') info.worldObjects.add(new WorldObject.Info<>(Npc1.class, v, c == 'N' ? new Npc.State.IDLE() : new Npc.State.MOVING()));
				if (c == 'P') {
					// The .01 offset matches the 1.01 the assertions expect, and assertAt's
					// tolerance of .02 absorbs it.
					Player.Info p = new Player.Info(Player.class, new Vector3(x + .01f, y + .01f, 0));
					p.state = new Player.State.IDLE();
					p.bombs = bombs;
					p.detonator = detonator;
					info.worldObjects.add(p);
				}
			}
		}
		// The null name writes the checkpoint. The paused save is the separate file that
		// pausedSaved checks.
		h.game.prefs.saveWorldInfo(info, null);
	}

	boolean pausedSaved() {
		return Gdx.files.local("1__paused.sav").exists();
	}

	void assertShows(String... labels) {
		assertTrue(h.labels().containsAll(Arrays.asList(labels)));
	}

	void assertAt(float x, float y) {
		assertEquals(x, player().getPosition().x, .02);
		assertEquals(y, player().getPosition().y, .02);
	}

	@Test
	public void tutorialIsPlayedThroughToStage2() {
		h.frames(3);
		enter();
		assertEquals(LoadingScreen.class, h.game.screen.getClass());
		h.frames(40);
		assertEquals(Arrays.asList(1f), h.soundsPlayed()); // level-start, at 0.6 s
		enter();
		until(BomberGameScreen.class);
		assertShows("STAGE 1", "0 pts");

		// the marker slides right, then the right arrow asks the player to follow it
		until(() -> h.icons(ButtonType.LEFT)[1] == h.game.arrowRightIconSprite);
		assertEquals(7.75f, world().getFirstObject(Location.class).getPosition().x, 0);
		key(KeyEvent.ACTION_DOWN, R);
		until(() -> world().getNpcs().size() == 1);
		key(KeyEvent.ACTION_UP, R);
		until(() -> h.icons(ButtonType.RIGHT)[4] == ((BomberGameScreen) h.game.gameScreen).bombIconSprite);
		enter();
		until(() -> h.icons(ButtonType.LEFT)[0] == h.game.arrowLeftIconSprite);
		walk(L, 60);
		// All four left-pad icons cleared means no more hints are shown.
		until(() -> Arrays.asList(h.icons(ButtonType.LEFT)).equals(Arrays.asList(null, null, null, null)));

		// the fuse burns, the flame kills the npc: the stage is won
		until(Player.State.WONGAME.class);
		h.frames(1);
		assertShows("100 pts");
		List<Float> sounds = h.soundsPlayed();
		assertEquals(.8f, sounds.get(sounds.size() - 1), 0); // level-complete
		long won = System.currentTimeMillis();
		until(LoadingScreen.class);
		// More than 3.5 s pass between winning and the loading screen.
		assertTrue(System.currentTimeMillis() - won > 3500);
		assertEquals(2, h.game.prefs.getWorldInfo("1", null).stageId);
		int[] loading = { 0 };
		// The counter rises on every check, one per frame, and the first check never ends the
		// wait. So loading[0] counts the frames spent loading.
		until(() -> loading[0]++ > 0 && h.game.screen instanceof BomberGameScreen);
		assertShows("STAGE 2");
		assertTrue("loading frames " + loading[0], loading[0] > 240); // 4 s again
	}

	@Test
	public void playerMovesBombsBreaksBricksTakesPowersAndDetonates() {
		save(3, 1, 0, "MMMMMMM",
				"MP.TO.M",
				"M.HHH.M",
				"MMMMMMM");
		onePlayer();
		h.swipe(h.pad(0, ButtonType.LEFT), .5f, .5f, .9f, .5f, 40);
		until(Player.State.IDLE.class);
		assertAt(2, 1.01f); // stopped by the soft brick
		walk(U, 20);
		assertAt(2, 1.01f); // and by the hard one
		enter();
		bombs(1);
		walk(L, 30);
		walk(R, 20);
		// The bomb on cell 2 blocks the way back, so the player stays on cell 1.
		assertAt(1, 1.01f); // the bomb is in the way
		walk(U, 30);

		// the fuse burns out: the brick breaks and shows the detonator, which is taken
		until(() -> world().map[1][3] == 0);
		assertTrue(world().getHiddenObjects().get(0) instanceof DetonatorPower);
		walk(D, 30);
		walk(R, 60);
		assertAt(3, 1.01f);
		// Walking onto the power takes it and drops it from the hidden objects, which leaves the
		// Door first.
		assertEquals(1, ((Player.Info) player().info).detonator);
		assertSame(((BomberGameScreen) h.game.gameScreen).detonateIconSprite, h.icons(ButtonType.RIGHT)[3]);
		assertTrue(world().getHiddenObjects().get(0) instanceof Door);

		// two bombs (the save has an extra one): the detonator sets off the first, its flame the second
		enter();
		walk(L, 21);
		enter();
		bombs(2);
		walk(L, 30);
		walk(U, 30);
		// An upward swipe on the right pad fires the detonator. A leftward one (.1f, .5f) pauses.
		swipe(ButtonType.RIGHT, .5f, .1f);
		bombs(0);
		assertEquals(2, world().getBooms().size());

		// the door is uncovered; a flame on it brings npcs
		until(() -> world().getBooms().isEmpty() && world().map[1][4] == 0);
		walk(D, 30);
		walk(R, 100);
		assertAt(5, 1.01f);
		enter();
		bombs(1);
		walk(U, 30);
		swipe(ButtonType.RIGHT, .5f, .1f);
		until(() -> world().getNpcs().size() == 8);
		assertTrue(world().getNpcs().get(7) instanceof Npc1); // the type of stages below 10
		assertTrue(world().getHiddenObjects().get(0) instanceof Door); // a burnt door stays
	}

	@Test
	public void npcIsBombedForItsPointsAnotherKillsThePlayerAndTheStageRestarts() {
		// the walking npc is shut in under the brick the flame breaks; then its one way is straight up into the player
		save(3, 0, 1, "MMMMM",
				"MHHWM",
				"MNPTM",
				"MH..M",
				"MMMMM");
		h.frames(3);
		enter();
		// Without ENTER, the loading screen stays for its full time.
		h.frames(240);
		assertEquals(LoadingScreen.class, h.game.screen.getClass());
		until(BomberGameScreen.class); // after 4 s
		assertShows("STAGE 3", "0 pts");
		enter();
		bombs(1);
		walk(U, 60);
		walk(R, 30);
		swipe(ButtonType.RIGHT, .5f, .1f);
		until(() -> h.labels().contains("100 pts"));
		h.key(KeyEvent.KEYCODE_BACK); // a paused save, which dying must not restart from
		until(() -> pausedSaved());
		// ENTER picks play, the first item of the pause menu.
		enter();

		List<String> states = new ArrayList<>();
		until(() -> {
			String s = player().getState().getClass().getSimpleName();
			if (!states.contains(s)) states.add(s);
			return h.game.screen instanceof LoadingScreen;
		});
		// Each state is recorded once, in the order it is first seen.
		assertEquals(Arrays.asList("IDLE", "DYING", "JUSTDIED", "LOSTGAME"), states);
		until(BomberGameScreen.class);
		assertShows("STAGE 3", "0 pts");
		// The restart comes from 1.sav, not the paused save: the player is back on its saved cell
		// and both npcs are there again.
		assertAt(2.01f, 2.01f);
		assertEquals(2, world().getNpcs().size());
	}

	@Test
	public void eachPowerChangesThePlayerAsItsClassSays() {
		save(3, 0, 0, "MMMMMMMMMMM",
				"MPbfsdpwlmM",
				"MMMMMMMMMMM");
		onePlayer();
		walk(R, 180);
		Player.Info p = (Player.Info) player().info;
		// Values follow the POWERS order after the leading DetonatorPower, one power each, for a
		// player that started with none.
		assertEquals(Arrays.asList(1, 1, 4f, 1, true, true, true, true),
				Arrays.asList(p.bombs, p.flames, p.speed, p.detonator, p.bombpass, p.wallpass, p.flamepass, p.invincibility));
	}

	@Test
	public void winningStage50ShowsTheWinScreen() {
		save(50, 0, 1, "MMMM",
				"MPNM",
				"M.HM",
				"M.HM",
				"MMMM");
		onePlayer();
		enter();
		bombs(1);
		walk(U, 60);
		swipe(ButtonType.RIGHT, .5f, .1f);
		until(WinScreen.class);
		h.frames(1);
		// Winning stage 50 still advances the saved stage, to 51.
		assertEquals(51, h.game.prefs.getWorldInfo("1", null).stageId);
		assertShows("CONGRATULATIONS!", "YOU WON THE GAME", "THE JOURNEY ENDS");
		assertEquals(1, h.playingMusic().size());
		// A swipe that ends where it starts is a tap.
		swipe(ButtonType.LEFT, .5f, .5f); // a tap
		assertEquals(h.game.introScreen, h.game.screen);
		assertEquals(1, h.playingMusic().size()); // the intro's theme alone
	}

	@Test
	public void pausedGameIsSavedResumedClosedAndContinued() {
		save(3, 0, 0, "MMMMMM",
				"MP...M",
				"MMMMMM");
		onePlayer();
		walk(R, 25);
		float x = player().getPosition().x;
		swipe(ButtonType.RIGHT, .1f, .5f);
		until(OptionsScreen.class);
		assertEquals(Arrays.asList("play", "close"), h.menu());
		assertTrue(pausedSaved());
		assertEquals(0, h.playingMusic().size());
		enter();
		until(() -> h.game.screen instanceof BomberGameScreen && !WorldController.paused);
		assertEquals(1, h.playingMusic().size());

		h.key(KeyEvent.KEYCODE_BACK);
		until(OptionsScreen.class);
		// The tap and ENTER close the game while keeping the paused save. So the one_player below
		// continues from it at x.
		swipe(ButtonType.LEFT, .5f, .5f); // a tap
		enter();
		until(() -> h.game.screen == h.game.introScreen);

		onePlayer();
		assertAt(x, 1.01f);

		// Android onPause pauses and saves once the game draws again; onResume goes on at once
		walk(R, 20);
		float moved = player().getPosition().x;
		h.pause();
		h.controller.resume();
		// The saved x must equal the position read before the pause exactly, so the player must
		// not move in between.
		until(() -> h.game.prefs.getWorldInfo("1").worldObjects.stream().anyMatch(o -> o instanceof Player.Info && o.position.x == moved));
		until(() -> h.game.screen instanceof BomberGameScreen && !WorldController.paused);
	}
}
