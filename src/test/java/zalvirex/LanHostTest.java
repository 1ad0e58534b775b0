package zalvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zalvirex.LanPeer.waitFor;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.controller.BomberWorldController;
import zalvirex.controller.Client;
import zalvirex.controller.WorldController;
import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.Player;
import zalvirex.screen.BomberGameScreen;
import zalvirex.screen.LoadingScreen;
import zalvirex.screen.TcpConnectionScreen;

/** two_players -> LAN -> phone_server: the game hosts, the peer joins as the other device's copy would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class LanHostTest {
	@Test
	public void hostStartsTheGameAndRunsTheJoinersMoves() throws Exception {
		GameHarness h = new GameHarness().frames(3);
		LanPeer.openLan(h, false);
		assertEquals(TcpConnectionScreen.class, h.game.screen.getClass());
		assertEquals(11731, LanPeer.gamePort(h));
		assertTrue(h.labels().contains("2")); // the last byte of 127.0.0.2
		h.key(KeyEvent.KEYCODE_ENTER); // right pad released with only the host ready
		assertTrue(h.labels().contains("waiting players..."));

		// the joiner, as its connect does: the host's address, then its own ready notice
		LanPeer joiner = new LanPeer();
		assertEquals(11732, joiner.port);
		Client client = new Client(null, joiner.conn, false);
		joiner.recordWorldRunnables();
		joiner.conn.addRemoteDevice("127.0.0.2", 11731);
		joiner.ready.notifyPlayerAsReady(joiner.conn.getDeviceId(), false, 8);
		waitFor(h, null, () -> h.labels().contains("x 2/8") && joiner.got.contains("confirmed"));

		h.key(KeyEvent.KEYCODE_ENTER); // start
		waitFor(h, null, () -> joiner.got.contains("127.0.0.2:11731__127.0.0.2:11732 2 1") && joiner.got.contains("zalvirex.model.World$1"));
		assertEquals(LoadingScreen.class, h.game.screen.getClass());
		// the joiner's world got the host's world (World$1): it tells it is ready and skips its loading screen
		WorldController.setPlayerAsReady(client, 1);
		WorldController.skipLoadingScreen(client);
		waitFor(h, null, () -> h.game.screen instanceof BomberGameScreen);

		BomberMaterialWorld world = (BomberMaterialWorld) h.game.gameScreen.world;
		Player p1 = world.getPlayers().get(1);
		float x = p1.getPosition().x;
		int sent = joiner.got.size();
		WorldController.keyPressed(client, 1, WorldController.NAVIGATION_RIGHT);
		waitFor(h, null, () -> p1.getPosition().x > x + 1 && joiner.got.size() > sent + 10);
		WorldController.resetWay(client, 1);
		int bx = Math.round(p1.getPosition().x);
		BomberWorldController.bombPressed(client, 1, bx, Math.round(p1.getPosition().y));
		waitFor(h, null, () -> world.getBombs().size() == 1);
		assertEquals(bx, world.getBombs().get(0).getPosition().x, 0);
		waitFor(h, null, () -> joiner.got.contains("zalvirex.model.BomberMaterialWorld$4")); // putBombNoisy, sent back

		joiner.conn.dispose(); // the joiner drops out
		waitFor(h, null, () -> h.game.screen instanceof TcpConnectionScreen);
	}
}
