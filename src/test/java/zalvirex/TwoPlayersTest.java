package zalvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.BaseScreen.ButtonType;
import zalvirex.controller.WorldController;
import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.Player;
import zalvirex.screen.ControllersConnectionScreen;
import zalvirex.screen.LoadingScreen;

/** Two players on one device: touch pads and keyboard, or one gamepad per player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class TwoPlayersTest {
	GameHarness h;

	@Test
	public void onThisDeviceEachPlayerPlaysWithOwnPadsOrKeys() {
		start2P();
		// The spacing inside the score label must match exactly.
		assertTrue(h.shows(), h.labels().contains("I: 0 p        II: 0 p"));
		assertEquals("I", info(0).textureLabel);
		assertEquals("II", info(1).textureLabel);
		// player 1's pads on the right of the game, player 2's mirrored on the left
		for (ButtonType b : ButtonType.values()) {
			Sprite p1 = h.pad(0, b), p2 = h.pad(1, b);
			// Player 2's pads are player 1's turned half a turn about the screen centre, mirrored
			// in both x and y.
			assertTrue(p1.getX() >= h.game.gameScreenX + h.game.gameScreenWidth);
			assertEquals(h.game.screenWidth - p1.getX() - p1.getWidth(), p2.getX(), 0);
			assertEquals(h.game.screenHeight - p1.getY() - p1.getHeight(), p2.getY(), 0);
		}
		// player 2 walks right on D and bombs with a tap on its right pad; player 1 stays
		walks(1, () -> key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D), () -> key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
		// A swipe that starts and ends at one point is a tap.
		bombs(1, () -> h.swipe(h.pad(1, ButtonType.RIGHT), .5f, .5f, .5f, .5f));
		// player 1 walks on a swipe of its left pad (up to player 2's bomb) and bombs with a tap on its right pad
		Sprite left = h.pad(0, ButtonType.LEFT);
		// The swipe is split into down and move, then up, so that walks holds it until the player
		// has moved.
		walks(0, () -> {
			touch(MotionEvent.ACTION_DOWN, left, .5f);
			touch(MotionEvent.ACTION_MOVE, left, .9f);
		}, () -> touch(MotionEvent.ACTION_UP, left, .9f));
		bombs(0, () -> h.swipe(h.pad(0, ButtonType.RIGHT), .5f, .5f, .5f, .5f));
	}

	@Test
	public void oneLocalPlayerDrivesItsOwnPlayerAndPlayer2KeysAreIgnored() {
		start2P();
		// one player on this device, player II, as a LAN joiner plays
		h.game.setSecondPlayerControlsActive(false);
		// With second-player controls off, the arrow keys drive the player at playerId. D and
		// SPACE, player 2's keys, must then move and bomb nothing.
		h.game.playerId = 1;
		walks(1, () -> key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), () -> key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		float x0 = world().players.get(0).getPosition().x, x1 = world().players.get(1).getPosition().x;
		h.hold(KeyEvent.KEYCODE_D, 30);
		h.key(KeyEvent.KEYCODE_SPACE);
		h.frames(30);
		assertEquals(x0, world().players.get(0).getPosition().x, .5f);
		assertEquals(x1, world().players.get(1).getPosition().x, .5f);
		assertEquals(0, world().getBombs().size());
	}

	@Test
	public void withControllersEachControllerPlaysItsOwnPlayer() {
		h = new GameHarness().frames(3);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_ENTER); // two_players
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_ENTER); // mp_ondevice_wc
		assertEquals(ControllersConnectionScreen.class, h.game.screen.getClass());
		// The counter shows joined controllers out of eight.
		assertTrue(h.shows(), h.labels().contains("x 0/8"));
		Pad xbox = new Pad("Xbox Wireless Controller"), ps = new Pad("Wireless Controller");
		send(l -> l.connected(xbox));
		// 96, 97, 99 and 103 are Android's BUTTON_A, BUTTON_B, BUTTON_X and BUTTON_R1 key codes.
		// What a code does depends on the pad's name: 99 bombs on one pad and pauses on the other.
		press(xbox, 96); // A joins an Xbox pad
		assertTrue(h.shows(), h.labels().containsAll(Arrays.asList("x 1/8", "Connected: Xbox Wireless Controller")));
		h.key(KeyEvent.KEYCODE_ENTER);
		// ENTER with one controller does not start the game and shows this hint.
		assertTrue(h.shows(), h.labels().contains("Connect at least 2 controllers"));
		send(l -> l.connected(ps));
		press(ps, 97); // cross joins other pads
		send(l -> l.disconnected(ps));
		// A disconnect lowers the count again, and the pad must press again after reconnecting.
		assertTrue(h.shows(), h.labels().containsAll(Arrays.asList("x 1/8", "Disconnected: Wireless Controller")));
		send(l -> l.connected(ps));
		press(ps, 97);
		assertTrue(h.shows(), h.labels().containsAll(Arrays.asList("x 2/8", "Connected: Wireless Controller")));
		h.key(KeyEvent.KEYCODE_ENTER);
		startGame(2);
		// the POV hat walks the controller's own player, RB or triangle bombs
		int px = walks(-1, () -> pov(xbox, PovDirection.east), () -> pov(xbox, PovDirection.center)), pp = 1 - px;
		bombs(px, () -> press(xbox, 103));
		walks(pp, () -> pov(ps, PovDirection.east), () -> pov(ps, PovDirection.center));
		bombs(pp, () -> press(ps, 99));
		press(xbox, 99); // X pauses
		until(() -> h.menu().equals(Arrays.asList("play", "close")));
		press(xbox, 103); // RB plays on
		until(() -> h.game.screen == h.game.gameScreen);
		// the cross detonates for a player who holds a detonator (on both worlds, as taking the power does)
		BomberMaterialWorld server = (BomberMaterialWorld) h.game.client.worldController.world;
		// The detonator is set on both the client's world and the server's, as taking the power
		// does.
		info(pp).detonator = ((Player.Info) server.players.get(pp).info).detonator = 1;
		long t = System.currentTimeMillis();
		press(ps, 97);
		// Bombs are read from the server world, where the detonation happens.
		until(() -> server.getBombs().stream().noneMatch(b -> b.playerId == pp));
		assertTrue(System.currentTimeMillis() - t < 1000); // well before the fuse
	}

	@Test
	public void startedByTouchBothPadsStillDrawWhenARemoteKeyComes() {
		h = new GameHarness().frames(3);
		h.swipe(h.pad(0, ButtonType.LEFT), .5f, .5f, .5f, .1f); // two_players
		h.swipe(h.pad(0, ButtonType.RIGHT), .5f, .5f, .5f, .5f);
		h.swipe(h.pad(0, ButtonType.RIGHT), .5f, .5f, .5f, .5f); // mp_ondevice
		h.landscape();
		until(() -> h.game.screen == h.game.gameScreen);
		h.swipe(h.pad(0, ButtonType.RIGHT), .5f, .5f, .1f, .5f); // pauses: both players' pads show "done"
		until(() -> h.menu().equals(Arrays.asList("play", "close")));
		// DPAD_CENTER acts as the centre of pad R, picking play.
		h.key(KeyEvent.KEYCODE_DPAD_CENTER); // a remote's centre: pad R centre, play
		until(() -> h.game.screen == h.game.gameScreen && !WorldController.paused);
	}

	@Test
	public void aFirstControllerKeepsItsPlayerWhenASecondJoins() {
		h = new GameHarness().frames(3);
		// a device's controllers hash by identity, in any order; these two hash so that the second sorts first
		Pad first = new Pad("Xbox Wireless Controller") { public int hashCode() { return 1; } };
		Pad second = new Pad("Xbox Wireless Controller") { public int hashCode() { return 0; } };
		send(l -> l.connected(first));
		press(first, 96);
		send(l -> l.connected(second));
		press(second, 96);
		press(first, 103); // RB runs one_player
		assertEquals(LoadingScreen.class, h.game.screen.getClass());
	}

	/** Intro, two_players, mp_ondevice: the device turns to landscape and the game of 2 starts. */
	void start2P() {
		h = new GameHarness().frames(3);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_ENTER); // two_players
		assertEquals("[mp_ondevice, mp_ondevice_wc, mp_lan]", h.menu().toString());
		h.key(KeyEvent.KEYCODE_ENTER); // mp_ondevice
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
		h.landscape();
		startGame(2);
	}

	/** Skips the loading screen and waits for the game of n players. */
	void startGame(int n) {
		h.key(KeyEvent.KEYCODE_ENTER);
		until(() -> h.game.screen == h.game.gameScreen);
		assertEquals(n, world().players.size());
	}

	BomberMaterialWorld world() {
		return (BomberMaterialWorld) h.game.gameScreen.world;
	}

	Player.Info info(int p) {
		return (Player.Info) world().players.get(p).info;
	}

	/** Holds the input until player p (or, for -1, some player) walked half a cell right; once the release is in, checks the other stayed; returns who walked. */
	int walks(int p, Runnable press, Runnable release) {
		float[] x = { world().players.get(0).getPosition().x, world().players.get(1).getPosition().x };
		press.run();
		// For p < 0, either player walking half a cell ends the wait.
		until(() -> world().players.get(p < 0 ? 0 : p).getPosition().x > x[p < 0 ? 0 : p] + .5f
				|| p < 0 && world().players.get(1).getPosition().x > x[1] + .5f);
		release.run();
		h.frames(1);
		// The mover is taken as 0 if player 0 passed half a cell, otherwise as 1. The other may
		// drift at most a quarter cell.
		int moved = world().players.get(0).getPosition().x > x[0] + .5f ? 0 : 1;
		assertEquals(x[1 - moved], world().players.get(1 - moved).getPosition().x, .25f);
		return moved;
	}

	/** Runs the input and checks that a bomb of player p lies on p's cell. */
	void bombs(int p, Runnable input) {
		input.run();
		until(() -> world().getBombs().stream().anyMatch(b -> b.playerId == p));
		Vector3 at = world().getBombs().stream().filter(b -> b.playerId == p).findFirst().get().getPosition();
		// The bomb lies on the player's rounded x, its nearest cell. y is not checked.
		assertEquals(Math.round(world().players.get(p).getPosition().x), at.x, 0);
	}

	void until(BooleanSupplier done) {
		// Frames run here without sleeping, bounded by 5 s of wall time.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + h.shows(), System.currentTimeMillis() < end);
			h.frames(1);
		}
	}

	/** Sends a controller event to the listeners, as the device does, and runs a frame. */
	void send(Consumer<ControllerListener> event) {
		for (ControllerListener l : Controllers.getListeners())
			event.accept(l);
		h.frames(1);
	}

	void press(Controller c, int button) {
		// Down and up each get their own frame.
		send(l -> l.buttonDown(c, button));
		send(l -> l.buttonUp(c, button));
	}

	void pov(Controller c, PovDirection d) {
		send(l -> l.povMoved(c, 0, d));
	}

	void key(int action, int code) {
		h.view.dispatchKeyEvent(new KeyEvent(action, code));
		h.frames(1);
	}

	/** Touches the pad at (fx, half its height), bottom-up, as GameHarness.swipe does. */
	void touch(int action, Sprite pad, float fx) {
		// View y grows downward while sprite y grows upward, hence the flip.
		h.touch(action, pad.getX() + fx * pad.getWidth(), h.view.getHeight() - pad.getY() - pad.getHeight() / 2);
	}

	/** A gamepad as the device reports it: only its name matters here. */
	static class Pad implements Controller {
		final String name;

		Pad(String name) {
			this.name = name;
		}

		public boolean getButton(int b) { return false; }
		public float getAxis(int a) { return 0; }
		public PovDirection getPov(int p) { return PovDirection.center; }
		public boolean getSliderX(int s) { return false; }
		public boolean getSliderY(int s) { return false; }
		/**
		 * Vector3.Zero is a shared static vector.
		 */
		public Vector3 getAccelerometer(int a) { return Vector3.Zero; }
		public void setAccelerometerSensitivity(float s) { }
		public String getName() { return name; }
		public void addListener(ControllerListener l) { }
		public void removeListener(ControllerListener l) { }
	}
}
