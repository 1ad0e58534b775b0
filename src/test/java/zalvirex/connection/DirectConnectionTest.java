/*
 * Sends 200 integers from a client DirectConnection to a server one and checks that the server's
 * handler got them all, in send order.
 */
package zalvirex.connection;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.AndroidLauncher;
import zalvirex.GameHarness;
import zalvirex.ShadowAndroidGraphics;
import zalvirex.ShadowGLES20ForGdx;

/** The connection that single-player and same-device games use between client and server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class DirectConnectionTest {
	@Test
	public void messagesArriveInTheOrderTheyWereSent() {
		Robolectric.buildActivity(AndroidLauncher.class).setup(); // Gdx.app, as on the device
		// Synchronized because delivery is awaited by GameHarness.delivered(), not assumed to be
		// on the test thread.
		List<Integer> received = Collections.synchronizedList(new ArrayList<>());
		DirectConnection server = new DirectConnection("server", Integer.class, i -> received.add(i));
		// The client only sends here, so its handler just accepts.
		DirectConnection client = new DirectConnection("client", Integer.class, i -> true);
		client.setTargetConnection(server);
		List<Integer> sent = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			client.sendObject(i);
			sent.add(i);
		}
		// Without this wait, received could still be partly filled.
		GameHarness.delivered();
		assertEquals(sent, received);
	}
}
