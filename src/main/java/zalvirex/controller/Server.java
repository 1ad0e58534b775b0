/*
 * Runs commands on the controller side. Runnables received on any listed connection execute
 * against the world controller, and runOnClient sends world runnables back through every
 * connection. Given a non-direct connection, it also creates a direct one placed first, so an
 * in-process client can attach at index 0. The world controller's initWorld sets controllerWorld
 * and disposeWorld clears it; while it is null, runOnClient does nothing.
 */
package zalvirex.controller;

import java.io.Serializable;
import java.util.ArrayList;

import zalvirex.D;
import zalvirex.Zalvirex;
import zalvirex.connection.Connection;
import zalvirex.connection.DirectConnection;
import zalvirex.model.World;

public class Server<WC extends WorldController> {
	World controllerWorld;
	public ArrayList<Connection> connections = new ArrayList<Connection>();
	public Server(final WC worldController, Connection connection) {
		if (!(connection instanceof DirectConnection)) {
			// The extra direct connection gets the same listener, so an in-process client reaches
			// the same controller.
			DirectConnection clientCon = new DirectConnection("server con.", WorldControllerRunnable.class, getNewOnObjectReceivedListener(worldController));
			connections.add(clientCon);
		}
		D.w("Setting server(worldController) listener");
		connection.setOnObjectReceivedListener(WorldControllerRunnable.class, getNewOnObjectReceivedListener(worldController));
		connections.add(connection);
	}

	/**
	 * Serializable command shipped from client to server and run against the world controller.
	 */
	public static abstract class WorldControllerRunnable<WC2 extends WorldController> implements Serializable {
		/** Generated serial version uid */
		private static final long serialVersionUID = 6861311252900157412L;
		public abstract void run(WC2 worldController);
	}
	
	private Connection.OnObjectReceivedListener getNewOnObjectReceivedListener(final WC worldController) {
		return new Connection.OnObjectReceivedListener<WorldControllerRunnable<WC>>() {
			@Override
			public boolean onObjectReceived(WorldControllerRunnable<WC> objectReceived) {
				objectReceived.run(worldController);
				return true;
			}
		};
	}
	
	public void runOnClient(final Client.WorldRunnable worldRunnable) {
		runOnClient(worldRunnable, false);
	}

	public void runOnClientReliably(final Client.WorldRunnable worldRunnable) {
		runOnClient(worldRunnable, true);
	}
	
	/**
	 * Passes false for localOnly, so the server's own world is skipped and the runnable only goes
	 * out over the connections.
	 */
	public void runOnClientOnly(Client.WorldRunnable worldRunnable, boolean reliably) {
		runOnClient(worldRunnable, reliably, false);
	}

	public void runOnClient(final Client.WorldRunnable worldRunnable, boolean reliably) {
		runOnClient(worldRunnable, reliably, true);
	}
	
	/**
	 * With localOnly the runnable also runs on the server's world, deferred to the render thread
	 * when a game exists without multiplayer and run at once otherwise. Every connection is sent
	 * it either way.
	 */
	public void runOnClient(final Client.WorldRunnable worldRunnable, boolean reliably, boolean localOnly) {
		if (controllerWorld != null) {
			if (localOnly) {
				if (controllerWorld.game != null && !controllerWorld.game.hasMultiplayer) {
					controllerWorld.game.runOnRenderThreadDelayed(new Zalvirex.DelayedRunnable() {
						@Override
						public void run() {
							worldRunnable.run(controllerWorld);
						}
					});
				}
				else {
					worldRunnable.run(controllerWorld);
				}
			}
			for (Connection connection : connections) {
				connection.sendObject(worldRunnable, reliably);
			}
		}
	}
	
	/**
	 * The server must not be used after this, because connections becomes null.
	 */
	public void dispose() {
		for (Connection connection : connections) {
			connection.dispose();
		}
		connections.clear();
		connections = null;
	}
}
