package zalvirex;

import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.android.AndroidGL20;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the game as the device would, with Robolectric as the host: starts AndroidLauncher, drives
 * the GL thread's callbacks on the test thread (one frame = 16 ms of the fake clock) and sends key
 * and touch events through the game's view.
 */
public class GameHarness {
	/**
	 * Every method returns null, so a GL10 method with a primitive result would throw if it were
	 * called.
	 */
	static final GL10 GL10_STUB = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);

	public final ActivityController<AndroidLauncher> controller;
	public final AndroidLauncher activity;
	public final AndroidGraphics graphics;
	public final View view;
	public final AndroidMaterialZalvirex<?> game;

	/** Starts the game and shows its first screen (create + resize), without any frame yet. */
	public GameHarness() {
		// every audio file: a 1 s clip
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
		activity = controller.get();
		graphics = (AndroidGraphics) Gdx.graphics;
		view = graphics.getView();
		game = (AndroidMaterialZalvirex<?>) activity.getApplicationListener();
		graphics.setGL20(new AndroidGL20()); // what onSurfaceCreated would set up
		// The first surface change gives the game its create and resize.
		graphics.onSurfaceChanged(GL10_STUB, view.getWidth(), view.getHeight());
	}

	/** Each frame ends once the messages it sent have arrived, as they do well within a frame on a device. */
	public GameHarness frames(int n) {
		for (int i = 0; i < n; i++) {
			// The fake clock moves 16 ms before each frame, so the game sees about 62.5 frames a
			// second.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			graphics.onDrawFrame(GL10_STUB);
			delivered();
		}
		return this;
	}

	/** Presses and releases an Android key code, one frame each. */
	public void key(int keyCode) {
		// Press and release come on separate frames, so the game reads each one.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(1);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(1);
	}

	/** Sends one touch event at view coordinates (top-down) and runs a frame. */
	public void touch(int action, float x, float y) {
		// The fake clock's time, so the event matches the frames.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		frames(1);
	}

	public void tap(float x, float y) {
		// A tap takes two frames: one for down and one for up.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Player 0 or 1's LEFT or RIGHT pad, placed by the game's own layout. */
	public Sprite pad(int playerId, BaseScreen.ButtonType button) {
		try {
			// Looked up by name; renaming the private method breaks this.
			Method m = Zalvirex.class.getDeclaredMethod("getButtonSprite", int.class, BaseScreen.ButtonType.class);
			m.setAccessible(true);
			return (Sprite) m.invoke(game, playerId, button);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Touches a pad at (fx, fy), drags to (toFx, toFy) and lets go; all in fractions of the pad's
	 * size, bottom-up as the game lays it out. Equal points make a tap.
	 */
	public void swipe(Sprite pad, float fx, float fy, float toFx, float toFy) {
		swipe(pad, fx, fy, toFx, toFy, 0);
	}

	/** As swipe, holding the finger at the end of the drag for some frames before letting go (one more frame). */
	public void swipe(Sprite pad, float fx, float fy, float toFx, float toFy, int holdFrames) {
		// Down, move, hold and up take 3 + holdFrames frames, and one more follows.
		touch(MotionEvent.ACTION_DOWN, padX(pad, fx), padY(pad, fy));
		touch(MotionEvent.ACTION_MOVE, padX(pad, toFx), padY(pad, toFy));
		frames(holdFrames);
		touch(MotionEvent.ACTION_UP, padX(pad, toFx), padY(pad, toFy));
		frames(1);
	}

	/**
	 * Holds an Android key down for some frames once the world has it, then lets it go: one frame
	 * reads each, and after the release one more stops the player and shows the client every move.
	 */
	public void hold(int keyCode, int holdFrames) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// One frame reads the press before the held frames are counted.
		frames(1 + holdFrames);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// One frame reads the release, and one more stops the player and lets the client see the
		// last move.
		frames(2);
	}

	/** Until no message between the game's direct connections is in flight: each travels on a thread of its own. */
	public static void delivered() {
		// Wall-clock time, not the fake clock. A busy wait fails after 8 s.
		long end = System.currentTimeMillis() + 8000;
		// Matches threads by name prefix, which must be the one the connections give their
		// receiving threads.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-Receiving for")))
			assertTrue("messages in flight", System.currentTimeMillis() < end);
	}

	/** The icons player 1's LEFT or RIGHT pad shows: left, right, up, down, centre. */
	public Sprite[] icons(BaseScreen.ButtonType button) {
		try {
			// Looked up by field name; only player 1's pads are covered.
			Field f = Zalvirex.class.getDeclaredField(button == BaseScreen.ButtonType.LEFT ? "gamepad1PLeftButtonIcons" : "gamepad1PRightButtonIcons");
			f.setAccessible(true);
			return (Sprite[]) f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The volume of every short sound (SoundPool) played so far, in order; under Robolectric all load as id 0, so the volume is what tells them apart. */
	public List<Float> soundsPlayed() {
		List<Float> volumes = new ArrayList<>();
		try {
			Field f = Gdx.audio.getClass().getDeclaredField("soundPool");
			f.setAccessible(true);
			Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
			played.setAccessible(true);
			// Only the left volume is read; it tells the sounds apart.
			for (Object p : (List<?>) played.get(Shadow.extract(f.get(Gdx.audio))))
				volumes.add(((ShadowSoundPool.Playback) p).leftVolume);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return volumes;
	}

	private float padX(Sprite pad, float f) {
		// A pad at x 100, 200 wide, gives 200 for f 0.5.
		return pad.getX() + f * pad.getWidth();
	}

	private float padY(Sprite pad, float f) {
		// Flips to top-down: view height 800, pad at y 100, 200 high, f 0.25 gives 800 - 150 =
		// 650.
		return view.getHeight() - (pad.getY() + f * pad.getHeight());
	}

	/** Turns the device to landscape, as a requested landscape orientation does: new configuration, new surface size. */
	public void landscape() {
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Runs what the configuration change has queued on the main thread.
		ShadowLooper.idleMainLooper();
		// The game gets the new surface size, as a device would pass it.
		graphics.onSurfaceChanged(GL10_STUB, view.getWidth(), view.getHeight());
	}

	/** Pauses the activity and waits until the GL thread has paused the game. */
	public void pause() {
		controller.pause();
		// An event queued after the pause runs once the GL thread has handled it, and then counts
		// the latch down.
		CountDownLatch done = new CountDownLatch(1);
		((GLSurfaceView) view).queueEvent(done::countDown);
		try {
			assertTrue(done.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Icon names of the current screen's menu, top to bottom. */
	public List<String> menu() {
		List<String> names = new ArrayList<>();
		// Icon lists at any depth of the stage count, in tree order.
		for (Actor a : actors(game.screen.stage.getRoot(), new ArrayList<>()))
			if (a instanceof IconsList)
				for (Option o : ((IconsList) a).getItems())
					names.add(o.getIconName());
		return names;
	}

	public List<String> labels() {
		List<String> texts = new ArrayList<>();
		for (Actor a : actors(game.screen.stage.getRoot(), new ArrayList<>()))
			if (a instanceof Label)
				texts.add(((Label) a).getText().toString());
		return texts;
	}

	private static List<Actor> actors(Group g, List<Actor> out) {
		// Parents come before their children.
		for (Actor a : g.getChildren()) {
			out.add(a);
			if (a instanceof Group)
				actors((Group) a, out);
		}
		return out;
	}

	/** The music tracks the game has open: libGDX 1.9.12 keeps disposed ones in its list, without their player. */
	@SuppressWarnings("unchecked")
	public List<Music> music() {
		List<Music> open = new ArrayList<>();
		try {
			Field f = Gdx.audio.getClass().getDeclaredField("musics");
			f.setAccessible(true);
			for (Music m : (List<Music>) f.get(Gdx.audio)) {
				// The field name inside libGDX's Android music.
				Field player = m.getClass().getDeclaredField("player");
				player.setAccessible(true);
				// A disposed track has a null player.
				if (player.get(m) != null)
					open.add(m);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return open;
	}

	/** The music tracks the game has open that are playing now. */
	public List<Music> playingMusic() {
		List<Music> playing = new ArrayList<>();
		for (Music m : music())
			if (m.isPlaying())
				playing.add(m);
		return playing;
	}

	/** What the player sees: the screen, its menu and its labels. */
	public String shows() {
		return game.screen.getClass().getSimpleName() + " menu=" + menu() + " labels=" + labels() + " music=" + playingMusic().size();
	}
}
