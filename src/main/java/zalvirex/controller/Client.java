/*
 * Links a game world to a controller over a connection. Runnables sent by the server arrive
 * through a listener and are queued. They run against the world only when runPendingGlListeners is
 * called, so they execute on the caller's thread rather than the receiving one. Commands go the
 * other way through runOnServer. A server client builds its own world controller and joins its
 * server's first direct connection to a fresh client-side direct connection, so both ends talk
 * in-process.
 */
package zalvirex.controller;

import java.io.Serializable;
import java.util.ArrayList;

import zalvirex.D;
import zalvirex.connection.Connection;
import zalvirex.connection.DirectConnection;
import zalvirex.connection.TcpConnection;
import zalvirex.model.World;

public class Client {
	public Connection connection;
	private final ArrayList<WorldRunnable> pendingGlListeners = new ArrayList<WorldRunnable>(); // Pending listeners which will run on the GL thread
	public WorldController worldController = null;
	/**
	 * The listener is registered before initialize runs. For a server client, this connection then
	 * goes to the controller's server, and the client switches to a new direct connection.
	 */
	public Client(World game, Connection connection, boolean isServerClient) {
		D.w("setting client(world) listener");
		connection.setOnObjectReceivedListener(WorldRunnable.class, getNewOnObjectReceivedListener(game));
		initialize(game, connection, isServerClient);
    }
	
	/**
	 * For a server client the mode is ignored, because getNewConnection then builds a direct
	 * connection, which becomes the server side.
	 */
	public Client(World game, ConnectionMode connectionMode, boolean isServerClient) {
		initialize(game, getNewConnection(game, connectionMode, isServerClient, isServerClient ? "server con." : "client con."), isServerClient);
    }
	
	public static enum ConnectionMode { DIRECT, TCP, GPG };
	
	public void initialize(World game, Connection connection, boolean isServerClient) {
		if (isServerClient) {
			this.connection = getNewConnection(game, ConnectionMode.DIRECT, true, "client con.");
			// The server's first entry is direct in both cases: the passed connection when it is
			// direct, otherwise one the server adds in front of it. Targeting it at this client's
			// connection wires the two together.
			worldController = getNewWorldController(connection);
			((DirectConnection) worldController.server.connections.get(0)).setTargetConnection((DirectConnection) this.connection);
		}
		else this.connection = connection;
    }
	
	protected WorldController getNewWorldController(Connection connection) {
		return new WorldController(connection);
	}
	
	/**
	 * Serializable work shipped from server to client and run against the client's world; W2 lets
	 * a subclass take a narrower world type.
	 */
	public static abstract class WorldRunnable<W2 extends World> implements Serializable {
		/** Generated serial version uid */
		private static final long serialVersionUID = 1660634164565481302L;
		public abstract void run(W2 game);
	}
	
	public void runOnServer(Server.WorldControllerRunnable worldControllerRunnable) {
		runOnServer(worldControllerRunnable, false);
	}

	public void runOnServerReliably(Server.WorldControllerRunnable worldControllerRunnable) {
		runOnServer(worldControllerRunnable, true);
	}
	
	/**
	 * What reliably guarantees is left to the Connection implementation.
	 */
	public void runOnServer(Server.WorldControllerRunnable worldControllerRunnable, boolean reliably) {
		connection.sendObject(worldControllerRunnable, reliably);
	}
	
	private Connection.OnObjectReceivedListener<WorldRunnable> getNewOnObjectReceivedListener(final World world) {
		return new Connection.OnObjectReceivedListener<WorldRunnable>() {
			@Override
			public boolean onObjectReceived(WorldRunnable objectReceived) {
				runOnGlThread(world, objectReceived);
				return true;
			}
		};
	}
	
	private Connection getNewConnection(World world, ConnectionMode connectionMode, boolean isServerClient, String name) {
		// A server client gets a direct connection whatever the mode.
		if (connectionMode == ConnectionMode.DIRECT || isServerClient) {
			return new DirectConnection(name, WorldRunnable.class, getNewOnObjectReceivedListener(world));
		}
		else if (connectionMode == ConnectionMode.TCP) {
			return connection = new TcpConnection(name, WorldRunnable.class, getNewOnObjectReceivedListener(world), null);
		} else {
			return null;
		}
	}

	/**
	 * Only queues; the runnable waits until runPendingGlListeners drains the list, and the lock
	 * keeps adding and draining apart.
	 */
	void runOnGlThread(World world, WorldRunnable objectReceived) {
		synchronized (pendingGlListeners) {
			pendingGlListeners.add(objectReceived);
		}
	}
	
	// Run every pending listener, then clear the list.
	public void runPendingGlListeners(World world) {
		// Runnables run while the lock is held, so anything arriving meanwhile waits until the
		// batch finishes and is cleared.
		synchronized (pendingGlListeners) {
			for (WorldRunnable worldRunnable : pendingGlListeners) {
				worldRunnable.run(world);
			}
			pendingGlListeners.clear();
		}
	}
	
	/* Free all resources */
	public void dispose() {
		D.wc("");
		// The controller goes first, since it owns the server side of the link. Both fields are
		// nulled, so a second dispose does nothing.
		if (worldController != null){
			worldController.dispose();
			worldController = null;
			D.w("worldController="+worldController);
		}
		if (connection != null){
			connection.dispose();
			connection = null;
		}
	}
}
