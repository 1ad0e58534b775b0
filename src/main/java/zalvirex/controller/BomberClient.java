/*
 * Client variant whose only difference is the controller it builds: a server client gets a
 * BomberWorldController, in place of the base WorldController, during initialization.
 */
package zalvirex.controller;

import zalvirex.connection.Connection;
import zalvirex.model.MaterialWorld;

public class BomberClient extends Client {
	public BomberClient(MaterialWorld game, Client.ConnectionMode connectionMode, boolean isServerClient) {
		super(game, connectionMode, isServerClient);
	}
	
	public BomberClient(MaterialWorld game, Connection connection, boolean isServerClient) {
		super(game, connection, isServerClient);
	}
	
	@Override
	protected WorldController getNewWorldController(Connection connection) {
		return new BomberWorldController(connection);
	}
}
