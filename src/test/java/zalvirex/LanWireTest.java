package zalvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.connection.ReadyListener;

/** The LAN connection's wire format and ports, with a plain socket on the other end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class })
public class LanWireTest {
	@Before
	public void startApp() {
		Robolectric.buildActivity(AndroidLauncher.class).setup(); // Gdx.net, as on the device
	}

	@Test
	public void aMessageIsALengthThenASerialisedObject() throws Exception {
		LanPeer peer = new LanPeer();
		// in: a big-endian length and the object, arriving in pieces, larger than the read buffer
		String id = "127.0.0.2:" + "1".repeat(20000);
		byte[] msg = Helper.getBytes(new ReadyListener.SetAsReadyMessage(id));
		try (Socket s = new Socket("127.0.0.2", peer.port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeByte(0);
			out.flush();
			Thread.sleep(50);
			out.writeByte(0);
			out.writeShort(msg.length);
			out.write(msg, 0, 100);
			out.flush();
			Thread.sleep(50);
			out.write(msg, 100, msg.length - 100);
			out.flush();
			long end = System.currentTimeMillis() + 5000;
			while (!peer.got.contains("ready " + id) && System.currentTimeMillis() < end) Thread.sleep(10);
			assertTrue(peer.got.contains("ready " + id));
		}
		// out: the same framing
		try (ServerSocket server = new ServerSocket(11900, 1, InetAddress.getByName("127.0.0.2"))) {
			server.setSoTimeout(5000);
			peer.conn.sendObject("127.0.0.2:11900", new ReadyListener.AllAreReadyMessage("g", 2, 1));
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] got = new byte[in.readInt()];
				in.readFully(got);
				ReadyListener.AllAreReadyMessage m = (ReadyListener.AllAreReadyMessage) new ObjectInputStream(new ByteArrayInputStream(got)).readObject();
				assertEquals("g", m.gameId);
				assertEquals(1, m.playerId);
			}
		}
	}

	@Test
	public void messagesSentFromTwoThreadsAtOnceArriveWhole() throws Exception {
		LanPeer peer = new LanPeer();
		try (ServerSocket server = new ServerSocket(11901, 1, InetAddress.getByName("127.0.0.2"))) {
			server.setSoTimeout(5000);
			// the GL thread and a received message's handler both send, as a host's frames and a joiner's bomb do
			Runnable send = () -> {
				for (int i = 0; i < 200; i++) peer.conn.sendObject("127.0.0.2:11901", new ReadyListener.AllAreReadyMessage("g", 2, i));
			};
			send.run(); // connects
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				new Thread(send).start();
				new Thread(send).start();
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (int i = 0; i < 600; i++) {
					int length = in.readInt();
					assertTrue("length " + length + " of message " + i, length > 0 && length < 1000);
					byte[] got = new byte[length];
					in.readFully(got);
					assertEquals("g", ((ReadyListener.AllAreReadyMessage) new ObjectInputStream(new ByteArrayInputStream(got)).readObject()).gameId);
				}
			}
		}
	}

	@Test
	public void twoPeersReadAtOnceEachGetTheirOwnBytes() throws Exception {
		LanPeer peer = new LanPeer();
		byte[][] sent = new byte[2][], read = new byte[2][];
		List<Thread> listeners = new ArrayList<>();
		for (int p = 0; p < 2; p++) {
			int i = p;
			sent[i] = ("peer " + i).repeat(200).getBytes();
			byte[] wire = ByteBuffer.allocate(4 + sent[i].length).putInt(sent[i].length).put(sent[i]).array();
			// a slow peer: each read returns 100 ms after its bytes came in
			InputStream in = new FilterInputStream(new ByteArrayInputStream(wire)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					return n;
				}
			};
			listeners.add(new Thread(() -> {
				try {
					read[i] = peer.conn.getBytes(in);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}));
		}
		listeners.get(0).start();
		Thread.sleep(50);
		listeners.get(1).start();
		for (Thread t : listeners) t.join();
		assertArrayEquals(sent[0], read[0]);
		assertArrayEquals(sent[1], read[1]);
	}

	@Test
	public void aBroadcastKeepsEachPeersConnection() throws Exception {
		LanPeer peer = new LanPeer();
		InetAddress lo = InetAddress.getByName("127.0.0.2");
		try (ServerSocket a = new ServerSocket(11902, 5, lo); ServerSocket b = new ServerSocket(11903, 5, lo)) {
			peer.conn.addRemoteDevice("127.0.0.2", 11902);
			peer.conn.addRemoteDevice("127.0.0.2", 11903);
			for (int i = 0; i < 3; i++) peer.conn.sendObject(new ReadyListener.AllAreReadyMessage("g", 2, i), true);
			for (ServerSocket server : new ServerSocket[] { a, b }) {
				server.setSoTimeout(5000);
				try (Socket s = server.accept()) {
					s.setSoTimeout(5000);
					DataInputStream in = new DataInputStream(s.getInputStream());
					for (int i = 0; i < 3; i++) {
						byte[] got = new byte[in.readInt()];
						in.readFully(got);
						assertEquals(i, ((ReadyListener.AllAreReadyMessage) new ObjectInputStream(new ByteArrayInputStream(got)).readObject()).playerId);
					}
				}
			}
		}
	}

	@Test
	public void listensOnTheNextFreePortFrom11731() throws Exception {
		List<ServerSocket> held = new ArrayList<>();
		for (int port = 11731; port < 11741; port++) {
			try {
				held.add(new ServerSocket(port)); // unless an earlier test's connection holds it
			} catch (BindException taken) {
			}
		}
		assertEquals(11741, new LanPeer().port);
		for (ServerSocket s : held) s.close();
	}
}
