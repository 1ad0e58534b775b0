package zalvirex;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import zalvirex.connection.ReadyListener;
import zalvirex.connection.TcpConnection;
import zalvirex.controller.Client;
import zalvirex.screen.TcpConnectionScreen;

/**
 * The other device of a LAN test (Lan*Test, run only inside a network namespace whose lo holds
 * 127.0.0.2/8 alone), played with the game's own TcpConnection and ReadyListener.
 */
class LanPeer implements TcpConnection.OnEventsListener {
	/** What happened: "confirmed", "ready <device>", "disconnected", "<gameId> <count> <id>", world runnables' class names. */
	final List<String> got = new CopyOnWriteArrayList<>();
	final CountDownLatch portSet = new CountDownLatch(1);
	final ReadyListener ready = new ReadyListener(() -> got.add("confirmed"), (id, n, p) -> got.add(id + " " + n + " " + p)) {
		@Override
		protected void setPlayerAsReady(String deviceId) {
			super.setPlayerAsReady(deviceId);
			got.add("ready " + deviceId);
		}
	};
	final TcpConnection conn = new TcpConnection("peer", ReadyListener.ReadyMessage.class, ready, this);
	int port;

	LanPeer() throws InterruptedException {
		ready.setConnection(conn);
		assertTrue(portSet.await(5, TimeUnit.SECONDS));
	}

	@Override
	public void onPortSet(int p) {
		port = p;
		portSet.countDown();
	}

	@Override
	public void onDisconnected() {
		got.add("disconnected");
	}

	/** Records the world runnables that arrive, in place of a world that would run them. */
	void recordWorldRunnables() {
		conn.setOnObjectReceivedListener(Client.WorldRunnable.class, r -> got.add(r.getClass().getName()));
	}

	/** two_players -> mp_lan -> phone_server (or phone_client), with the arrow keys and ENTER. */
	static void openLan(GameHarness h, boolean join) {
		int down = KeyEvent.KEYCODE_DPAD_DOWN, enter = KeyEvent.KEYCODE_ENTER;
		for (int k : join ? new int[] { down, enter, down, down, enter, down, enter } : new int[] { down, enter, down, down, enter, enter }) h.key(k);
	}

	/** Runs game frames (and each, if any) until done, for at most 10 s of wall time. */
	static void waitFor(GameHarness h, Runnable each, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + h.shows(), System.currentTimeMillis() < end);
			h.frames(1);
			if (each != null) each.run();
			Thread.sleep(5);
		}
	}

	/** The port the game's pairing screen listens on, once its connection has bound one. */
	static int gamePort(GameHarness h) throws Exception {
		Field f = TcpConnectionScreen.class.getDeclaredField("devicePortLabel");
		f.setAccessible(true);
		long end = System.currentTimeMillis() + 5000;
		while (f.getInt(h.game.screen) == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
		return f.getInt(h.game.screen);
	}
}
