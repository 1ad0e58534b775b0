package zalvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zalvirex.screen.AndroidIntroScreen;
import zalvirex.screen.InvitationScreen;
import zalvirex.screen.OptionsScreen;
import zalvirex.screen.SettingsScreen;
import zalvirex.screen.WaitScreen;

/** The menus on a phone and on a TV: selection, options, settings, cast mode, messages, invitations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class MenusTest {
	GameHarness h;

	@Test
	public void introPadsMoveTheSelectionRunTheOptionAndQuit() {
		h = new GameHarness().frames(3);
		h.swipe(h.pad(0, BaseScreen.ButtonType.LEFT), .5f, .5f, .5f, .1f);
		assertEquals(1, list().getSelectedIndex());
		h.swipe(h.pad(0, BaseScreen.ButtonType.LEFT), .5f, .5f, .5f, .9f);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("settings", list().getSelected().getIconName());
		h.swipe(h.pad(0, BaseScreen.ButtonType.RIGHT), .5f, .5f, .5f, .5f);
		assertEquals(SettingsScreen.class, h.game.screen.getClass());
		h.key(KeyEvent.KEYCODE_BACK);
		assertEquals(AndroidIntroScreen.class, h.game.screen.getClass());
		h.swipe(h.pad(0, BaseScreen.ButtonType.RIGHT), .5f, .5f, .1f, .5f);
		ShadowLooper.idleMainLooper();
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void settingsToggleSoundForTheIntroAndShowTheVersion() {
		h = new GameHarness().frames(3);
		assertEquals(1, h.playingMusic().size());
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.key(KeyEvent.KEYCODE_ENTER);
		assertEquals("version  1.0.b5", list().getItems().get(1).label);
		h.key(KeyEvent.KEYCODE_ENTER);
		assertEquals("checkbox", list().getItems().get(0).getIconName());
		assertFalse(h.activity.getSharedPreferences(h.activity.getPackageName(), Context.MODE_PRIVATE).getBoolean("soundOn", true));
		h.key(KeyEvent.KEYCODE_BACK);
		assertEquals(AndroidIntroScreen.class, h.game.screen.getClass());
		assertEquals(0, h.playingMusic().size());
		h.key(KeyEvent.KEYCODE_ENTER);
		h.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(h.game.getPrefs().getSoundOn());
		h.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, h.playingMusic().size());
		h.key(KeyEvent.KEYCODE_BACK);
		ShadowLooper.idleMainLooper();
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void castOnAPhoneLocksLandscapeAndStartsTheCastApp() {
		h = new GameHarness().frames(3);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_ENTER);
		assertEquals("Go to phone Settings to activate mirror/cast screen to TV", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
		assertEquals("cast_turn_off", list().getSelected().getIconName());
		h.key(KeyEvent.KEYCODE_ENTER);
		assertEquals("TV mode disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, h.activity.getRequestedOrientation());
		assertEquals(Arrays.asList("one_player", "two_players", "cast", "settings"), h.menu());

		String cast = "com.google.android.apps.chromecast.app";
		ComponentName main = new ComponentName(cast, cast + ".Main");
		shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(main, filter);
		h.key(KeyEvent.KEYCODE_ENTER);
		assertEquals("Activate cast screen from drawer", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult started = shadowOf(h.activity).getNextStartedActivityForResult();
		assertEquals(cast, started.intent.getComponent().getPackageName());
		assertEquals(1, started.requestCode);
		assertTrue(((AndroidMaterialZalvirex<?>) h.game).castMode);
	}

	@Test
	public void onATvTheRemoteDrivesMenusWithoutCastOrOnDevicePlay() {
		UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		h = new GameHarness().frames(3);
		assertEquals(Arrays.asList("one_player", "two_players", "settings"), h.menu());
		assertArrayEquals(new String[] { "<<", ">>", ">", "[]", "OK" }, h.game.p1RightInput.shortcutKeysLabels);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Arrays.asList("mp_ondevice_wc", "mp_lan"), h.menu());
		h.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertEquals(SettingsScreen.class, h.game.screen.getClass());
		h.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		h.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		ShadowLooper.idleMainLooper();
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void messagesForUnassignedKeysTouchHelpAndGamepadHelp() throws Exception {
		h = new GameHarness().frames(3);
		h.key(KeyEvent.KEYCODE_Q);
		assertEquals("45:Q is not assigned", h.game.userMessage);
		java.lang.reflect.Field help = Zalvirex.class.getDeclaredField("gamepadHelpActive");
		help.setAccessible(true);
		assertFalse(help.getBoolean(h.game));
		h.tap(h.view.getWidth() / 2, 5); // above the pads
		assertTrue(help.getBoolean(h.game));
		h.key(165);
		assertTrue(h.game.drawGamepadsHelp);
		h.key(244);
		assertFalse(h.game.drawGamepadsHelp);
		h.game.showScreen(h.game.waitScreen); // a screen that takes no input
		for (int code = 0; code <= KeyEvent.getMaxKeyCode(); code++) {
			h.game.userMessage = null;
			h.key(code);
			if (h.game.userMessage != null)
				assertEquals(code + ":" + Key.toString(code) + " is not assigned", h.game.userMessage);
		}
	}

	@Test
	public void invitationAcceptAndDeclineReachItsListener() {
		h = new GameHarness().frames(3);
		List<Boolean> answers = new ArrayList<>();
		h.game.showScreen(new InvitationScreen(h.game, "Ann", answers::add));
		h.frames(1);
		assertTrue(h.labels().contains("Ann"));
		h.key(KeyEvent.KEYCODE_ENTER);
		h.key(KeyEvent.KEYCODE_BACK);
		h.swipe(h.pad(0, BaseScreen.ButtonType.LEFT), .5f, .5f, .5f, .5f);
		h.swipe(h.pad(0, BaseScreen.ButtonType.RIGHT), .5f, .5f, .5f, .5f);
		assertEquals(Arrays.asList(true, false, false, true), answers);
	}

	@Test
	public void aPressTheHelpOrALongHoldTakesOverStillEndsWithItsRelease() throws InterruptedException {
		h = new GameHarness().frames(3);
		List<Boolean> answers = new ArrayList<>();
		InvitationScreen invitation = new InvitationScreen(h.game, "Ann", answers::add);
		invitation.isFsGamepad = true; // a full-screen gamepad
		h.game.showScreen(invitation);
		h.frames(1);
		h.key(165); // the gamepads help
		h.swipe(h.pad(0, BaseScreen.ButtonType.RIGHT), .1f, .5f, .1f, .5f); // a tap beside the centre: the help shows the swipe
		assertEquals(Arrays.asList(true), answers);
		h.key(244);
		Sprite right = h.pad(0, BaseScreen.ButtonType.RIGHT);
		float x = right.getX() + right.getWidth() / 2, y = h.view.getHeight() - right.getY() - right.getHeight() / 2;
		h.touch(MotionEvent.ACTION_DOWN, x, y); // held past the long press, released without a swipe
		Thread.sleep(400);
		h.frames(1);
		h.touch(MotionEvent.ACTION_UP, x, y);
		assertEquals(Arrays.asList(true, true), answers);
	}

	@Test
	public void surfaceChangesLeaveNoOldBatchOrFont() {
		h = new GameHarness().frames(3);
		String meshes = Mesh.getManagedStatus(); // the count of each app's meshes
		int textures = Texture.getNumManagedTextures();
		for (int i = 0; i < 2; i++) {
			h.graphics.onSurfaceChanged(GameHarness.GL10_STUB, h.view.getWidth(), h.view.getHeight());
			h.frames(2);
		}
		assertEquals(meshes, Mesh.getManagedStatus());
		assertEquals(textures, Texture.getNumManagedTextures());
	}

	@Test
	public void screensShownAgainLeaveNoOldTrackOpenOrPlaying() {
		h = new GameHarness().frames(3);
		int open = h.music().size();
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.key(KeyEvent.KEYCODE_ENTER); // settings
		h.key(KeyEvent.KEYCODE_BACK);
		assertEquals(AndroidIntroScreen.class, h.game.screen.getClass());
		assertEquals(open, h.music().size());
		for (int i = 0; i < 2; i++) {
			h.game.showScreen(h.game.gameOverScreen);
			h.frames(1);
			assertEquals(1, h.playingMusic().size());
			h.swipe(h.pad(0, BaseScreen.ButtonType.LEFT), .5f, .5f, .5f, .5f); // back to the intro
			assertEquals(1, h.playingMusic().size());
		}
		assertEquals(open + 1, h.music().size());
	}

	@Test
	public void waitScreenShownAgainDrawsItsIconWhereItDidAtStart() {
		h = new GameHarness();
		float[] first = waitIconProjection();
		h.frames(3);
		h.game.showScreen(h.game.waitScreen);
		h.frames(1);
		assertArrayEquals(first, waitIconProjection(), 0);
	}

	float[] waitIconProjection() {
		try {
			java.lang.reflect.Field f = WaitScreen.class.getDeclaredField("worldSpriteBatch");
			f.setAccessible(true);
			return ((SpriteBatch) f.get(h.game.waitScreen)).getProjectionMatrix().val.clone();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	IconsList list() {
		try {
			java.lang.reflect.Field f = OptionsScreen.class.getDeclaredField("list");
			f.setAccessible(true);
			return (IconsList) f.get(h.game.screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
