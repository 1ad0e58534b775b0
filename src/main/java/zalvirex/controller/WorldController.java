/*
 * Keeps the controller-side state for one game: the world, per-player key maps, readiness flags,
 * and the Server built from the connection. Most public actions have a static twin taking a
 * Client, which wraps the call in a WorldControllerRunnable and sends it, so the instance method
 * runs where the server receives it. initWorld must run before any ready or key calls, because it
 * sizes playersReady and fills the key maps. The game screen shows once every player is ready and
 * a skip has been requested, in either order.
 */
package zalvirex.controller;

import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

import zalvirex.D;
import zalvirex.SavedData;
import zalvirex.connection.Connection;
import zalvirex.model.World;

public class WorldController<W extends World> {
	/**
	 * Shared by all instances; each constructor resets it to false.
	 */
	public static boolean paused;
	public static boolean soundOn;
	/**
	 * Nothing in this class assigns it, so key and way messages go out without the reliable flag.
	 */
	private static boolean sendNavigationReliableMessage;
	public Server server;
	public W world;
	public static int NAVIGATION_LEFT = 1, NAVIGATION_RIGHT = 2, NAVIGATION_UP = 3, NAVIGATION_DOWN = 4;
	/**
	 * The first two maps exist from construction; initKeysMap places them at indices 0 and 1 of
	 * pKeysMap, which is indexed by controller number.
	 */
	Map<Integer, Boolean> p1KeysMap = getNewPlayerKeysMap();	
	Map<Integer, Boolean> p2KeysMap = getNewPlayerKeysMap();
	Array<Map<Integer, Boolean>> pKeysMap = new Array<Map<Integer, Boolean>>();
	/**
	 * One slot per player: 0 until that player reports ready, then 1.
	 */
	int[] playersReady;
	/**
	 * Set by a skip request and cleared when the game screen is shown.
	 */
	private boolean canSkipLoadingScreen = false;
	
	public WorldController(Connection connection) {
		paused = false;
		server = getNewServer(connection);
    }
	
	/**
	 * Example: playersCount 3 gives p1, p2 and one fresh map at indices 0 to 2; playersCount 1 or
	 * 0 gives p1 alone.
	 */
	void initKeysMap(int playersCount) {
		pKeysMap.add(p1KeysMap);
		if (playersCount >= 2)
    		pKeysMap.add(p2KeysMap);
    	for (int p = 2; p < playersCount; p++) {
    		pKeysMap.add(getNewPlayerKeysMap());
    	}
	}
	
	protected Server getNewServer(Connection connection) {
		return new Server(this, connection);
	}
	
	public void update(float deltaTime) {	
	}
	
	public void disposeWorld() {
		world = null;
		if (server != null) {
			server.controllerWorld = null;
		}
	}
	
	public void initWorld(W world, String gameId, SavedData savedData, int playersCount) {	
		D.w("playersCount="+playersCount);
		initKeysMap(playersCount);
		this.world = world;
		// A saved info for gameId restores the world; otherwise fresh level objects are generated,
		// and gameId is written after either path.
		World.Info worldInfo = savedData.getWorldInfo(gameId);
		D.w("savedWorldInfo="+worldInfo);
		if (worldInfo != null) {
			world.setInfoAndUpdateObjects(worldInfo);
		} else {
			world.generateLevelObjects();
		}
		world.info.gameId = gameId;
		world.server = server;
		// From here, runOnClient on the server reaches this world.
		server.controllerWorld = world;
		playersReady = new int[playersCount];
		if (world.isServerWorld) {
			World.copyFromServerWorldInfo(server, world.getInfo());
		}
		else {
			// A world that is not a server world is ready right away.
			world.onWorldReady();
		}
	}
	
	// Called if the server received a message from the client that wants to set himself as ready
	private void setPlayerAsReady(int playerId) {
		// A second ready report from the same player throws an Error instead of being ignored.
		if (playersReady[playerId] == 1) {
			throw new Error("Player " + playerId + " already set as ready!");
		} else {
			playersReady[playerId] = 1;
		}
		// Each ready report rechecks whether the screen can show now.
		showGameScreen();
	}

	public void skipLoadingScreen() {
		// Further skips before the screen shows are ignored. The first one also tries to show the
		// screen at once, in case all players are already ready.
		if (!canSkipLoadingScreen) {
			canSkipLoadingScreen = true;
			showGameScreen();
		}
	}
	
	/**
	 * Example: two players, player 0 ready, skip requested gives nothing yet; when player 1
	 * reports ready, both conditions hold and the screen shows.
	 */
	void showGameScreen() {
		if (areAllClientsReady() && canSkipLoadingScreen) {
			// the skip is used up, so the next loading screen waits for its own
			canSkipLoadingScreen = false;
			World.showGameScreen(server);
		}
	}
	
	private boolean areAllClientsReady() {
		// With zero players the loop never runs, so everyone counts as ready.
		for (int p = 0; p < playersReady.length; p++) {
			if (playersReady[p] == 0) {
				return false;
			}
		}
		return true;
	}
	
	void setKey(int controllerNumber, int key, boolean value) {
		// controllerNumber must be below the size built by initKeysMap, or Array.get throws.
		pKeysMap.get(controllerNumber).put(key, value);
	}
	
	public void keyReleased(int controllerNumber, int key) {
		setKey(controllerNumber, key, false);
    }
	
	/* Free all resources */
	public void dispose() {
		D.wc("");
		// Disposing the server also disposes every connection it holds.
		server.dispose();
		server = null;
	}
	
	protected HashMap<Integer, Boolean> getNewPlayerKeysMap() {
		HashMap<Integer, Boolean> pKeysMap = new HashMap<Integer, Boolean>();
	    pKeysMap.put(NAVIGATION_LEFT, false);
	    pKeysMap.put(NAVIGATION_RIGHT, false);
	    pKeysMap.put(NAVIGATION_UP, false);
	    pKeysMap.put(NAVIGATION_DOWN, false);
	    return pKeysMap;
	}

	public static void setPlayerAsReady(Client client, final int playerId) {
		D.w("playerId="+playerId);
		// Sent reliably; on arrival the private instance method records the player and may show
		// the screen.
		client.runOnServerReliably(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.setPlayerAsReady(playerId);
			}
		});
	}
	
	public static void skipLoadingScreen(Client client) {
		client.runOnServerReliably(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.skipLoadingScreen();
			}
		});
	}
	
	public void keyPressed(int controllerNumber, int key) {
		setKey(controllerNumber, key, true);
	}
	
	public static void keyPressed(Client client, final int controllerNumber, final int key) {
		client.runOnServer(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.keyPressed(controllerNumber, key);
			}
		}, sendNavigationReliableMessage);
	}
	
	/**
	 * Clears all four directions for one controller.
	 */
	public void resetWay(int controllerNumber) {
		keyReleased(controllerNumber, NAVIGATION_LEFT);
		keyReleased(controllerNumber, NAVIGATION_RIGHT);
        keyReleased(controllerNumber, NAVIGATION_UP);
        keyReleased(controllerNumber, NAVIGATION_DOWN);
	}
	
	public static void resetWay(Client client, final int controllerNumber) {
		client.runOnServer(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.resetWay(controllerNumber);
			}
		}, sendNavigationReliableMessage);
	}
	
	public void pause(int playerNum) {
		World.pause(server, playerNum);
	}
	
	public static void pause(Client client, final int playerNum) {
		// Pause, resume and end are sent reliably and forward to the World statics with this
		// controller's server.
		client.runOnServer(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.pause(playerNum);
			}
		}, true);
	}
	
	public void resume() {
		World.resume(server);
	}
	
	public static void resume(Client client) {
		client.runOnServer(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.resume();
			}
		}, true);
	}
	
	public void end() {
		World.end(server);
	}
	
	public static void end(Client client) {
		client.runOnServer(new Server.WorldControllerRunnable() {
			@Override
			public void run(WorldController worldController) {
				worldController.end();
			}
		}, true);
	}
}
