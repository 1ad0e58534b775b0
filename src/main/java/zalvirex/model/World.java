/*
 * Holds a game world's live objects alongside a serializable Info snapshot of their info records,
 * and relays world events from a server to client worlds. The object list and info.worldObjects
 * are kept in step: addWorldObject and removeWorldObject touch both, updateInfoFromObjects
 * rebuilds the snapshot from the objects, and setInfoAndUpdateObjects rebuilds the objects from a
 * received snapshot. Each static helper wraps an instance call in a Client.WorldRunnable and hands
 * it to the server's runOnClient or runOnClientReliably. The matching instance method then does
 * the work on the receiving world, and server worlds ignore snapshot copies.
 */
package zalvirex.model;

import java.io.Serializable;
import java.util.ArrayList;

import zalvirex.BaseScreen;
import zalvirex.D;
import zalvirex.Zalvirex;
import zalvirex.ZalvirexTextureAtlas;
import zalvirex.SavedData;
import zalvirex.controller.Client;
import zalvirex.controller.Server;
import zalvirex.view.WorldRenderer;

public class World<WR extends WorldRenderer, I extends World.Info> {
	public Server server;
	public WR worldRenderer;
	public I info;
	public Zalvirex game;
	public SavedData prefs;
	public int playersCount;
	public boolean isServerWorld;

	/**
	 * Rejects zero or negative player counts with an Error; getNewInfo runs before game, prefs and
	 * the flags are set, so an override must not read them.
	 */
	public World(Zalvirex game, SavedData prefs, int playersCount, boolean isServerWorld, int width, int height) {
		if (playersCount <= 0) {
			throw new Error("Invalid playersCount=" + playersCount);
		}
		D.w("playersCount=" + playersCount);
		this.info = (I) getNewInfo(width, height);
		this.game = game;
		this.prefs = prefs;
		this.playersCount = playersCount;
		this.isServerWorld = isServerWorld;
		worldObjects = new ArrayList<>();
	}

	public I getNewInfo(int width, int height) {
		return (I) new Info(width, height);
	}

	public void updateInfoFromObjects() {
		info.resetAndCopyObjectsFrom(this);
	}

	/**
	 * Stages start at 1 and the game counts as finished once stageId passes 50, for example after
	 * loadNextLevel raises it from 50 to 51.
	 */
	public boolean hasFinishedGame() {
		return getStageId() > 50;
	}

	public int getStageId() {
		return getInfo().stageId;
	}

	/**
	 * Order matters: stageId is raised first, then every non-player object is dropped and the
	 * snapshot rebuilt, and only then are new objects added by generateLevelObjects.
	 */
	public void loadNextLevel() {
		info.stageId++;

		clearNonPlayerObjectsAndUpdateInfo(getPlayerClass());

		D.w("worldObjects.size()=" + worldObjects.size());
		D.w("info.worldObjects.size()=" + info.worldObjects.size());

		generateLevelObjects();
	}

	/**
	 * Does nothing on a server world, and only switches screens when the game screen is not
	 * already showing.
	 */
	public void showGameScreen() {
		if (isServerWorld)
			return;
		if (game.screen != game.getGameScreen())
			game.showGameScreen();
	}

	/**
	 * Base worlds return null, which makes clearNonPlayerObjectsAndUpdateInfo keep no objects at
	 * all.
	 */
	protected Class<? extends WorldObject> getPlayerClass() {
		return null;
	}

	public I getInfo() {
		return info;
	}

	/**
	 * The null check looks at the current info, not the argument, so it throws only if no info was
	 * ever set; a renderer, if attached, gets its textures reapplied after the rebuild.
	 */
	public void setInfoAndUpdateObjects(I info) {
		if (this.info == null) throw new Error("Invalid info="+this.info);
		this.info = info;
		// Passes false because this.info is already the incoming snapshot, and clearing it would
		// empty the list about to be rebuilt from.
		clearObjects(false);
		updateObjectsFromInfo(worldObjects);
		if(worldRenderer != null) {
			worldRenderer.reapplyTextures();
		}
	}

	/**
	 * Creates one object per info record by reflection, sharing the same info instances as the
	 * snapshot; a record whose class cannot be built adds null.
	 */
	private <WO extends WorldObject> void updateObjectsFromInfo(ArrayList<WO> worldObjects) {
		ArrayList<? extends WorldObject.Info> objs = this.info.worldObjects;
		worldObjects.clear();
		for (WorldObject.Info o : objs) {
			WO obj = (WO) WorldObject.getNewWorldObject(this, o);
			worldObjects.add(obj);
		}
	}

	public void clearObjects() {
		clearObjects(true);
	}

	public void clearObjects(boolean resetInfo) {
		worldObjects.clear();
		if (resetInfo && info != null)
			info.clear();
	}

	/**
	 * Keeps, in their original order, only instances of playerClass (none when it is null), then
	 * rebuilds info.worldObjects from what remains; with a player and two bricks, only the player
	 * and its info stay.
	 */
	public void clearNonPlayerObjectsAndUpdateInfo(Class<? extends WorldObject> playerClass) {
		ArrayList<WorldObject> keptWorldObjects = new ArrayList<>();
		if (playerClass != null) {
			for (int i = 0; i < worldObjects.size(); i++) {
				WorldObject<?, ?, ?> obj = worldObjects.get(i);
				if (playerClass.isInstance(obj)) {
					keptWorldObjects.add(obj);
				}
			}
		}
		D.w("keptWorldObjects.size()=" + keptWorldObjects.size());
		worldObjects.clear();
		if (keptWorldObjects.size() > 0)
			worldObjects.addAll(keptWorldObjects);

		updateInfoFromObjects();
	}

	/**
	 * Null on server worlds; setTextureRegion treats a null atlas as clearing the object's region.
	 */
	ZalvirexTextureAtlas getTextureAtlas() {
		if (isServerWorld)
			return null;
		return game.getGameScreen().textureAtlas;
	}

	public void setWorldRenderer(WR worldRenderer) {
		this.worldRenderer = worldRenderer;
	}

	/**
	 * Leaves worldObjects null, so later calls that touch the list throw; the static setPosition
	 * runnable checks for that case.
	 */
	public void dispose() {
		for (WorldObject obj : worldObjects) {
			obj.dispose();
		}
		worldObjects.clear();
		worldObjects = null;
	}

	/**
	 * Sends the whole Info through runOnClientReliably, while the other static relays call
	 * runOnClient with false.
	 */
	public static void copyFromServerWorldInfo(Server server, final Info info) {
		server.runOnClientReliably(new Client.WorldRunnable() {
			@Override
			public void run(World world) {
				world.copyFromServerWorldInfo(info);
			}
		});
	}

	/**
	 * On a client the snapshot replaces all objects before onWorldReady, which needs worldRenderer
	 * to be set already.
	 */
	private void copyFromServerWorldInfo(I info) {
		if (game != null)
			D.w("world.game.playerId=" + game.playerId);
		D.w("world.isServerWorld=" + isServerWorld);
		if (isServerWorld)
			return;

		setInfoAndUpdateObjects(info);

		onWorldReady();
	}

	public void onWorldReady() {
		worldRenderer.onWorldReady();
		game.setPlayerAsReady();
	}

	public static void showGameScreen(Server server) {
		server.runOnClientReliably(new Client.WorldRunnable() {
			@Override
			public void run(World world) {
				world.showGameScreen();
			}
		});
	}

	/**
	 * Returns the first object in list order that is an instance of cls, or null when none is.
	 */
	public <WO extends WorldObject> WO getFirstObject(Class<WO> cls) {
		for (WorldObject obj : worldObjects) {
			if (cls.isInstance(obj)) {
				return (WO) obj;
			}
		}
		return null;
	}

	public void updateWorldObjectsTextures(ZalvirexTextureAtlas textureAtlas) {
		for (int i = 0; i < worldObjects.size(); i++) {
			WorldObject obj = worldObjects.get(i);
			obj.setTextureRegion(textureAtlas);
		}
	}

	/**
	 * Objects are addressed across worlds by their index in worldObjects, so the lists on both
	 * sides must be in the same order.
	 */
	public void setPosition(final Server server, final WorldObject object, final float x, final float y) {
		setPosition(server, worldObjects.indexOf(object), x, y);
	}

	public static void setPosition(final Server server, final int index, final float x, final float y) {
		server.runOnClient(new Client.WorldRunnable<World>() {
			@Override
			public void run(World world) {
				if (world.worldObjects != null) {
					WorldObject obj = (WorldObject) world.worldObjects.get(index);
					obj.setPosition(x, y);
				}
			}
		}, false);
	}

	public void showGamepadButtonSwipeHelp(BaseScreen.SwipeType swipeType) {
		if (worldRenderer != null)
			worldRenderer.showGamepadButtonSwipeHelp(swipeType);
	}

	public static void showGamepadButtonSwipeHelp(final Server server, final BaseScreen.SwipeType swipeType) {
		server.runOnClient(new Client.WorldRunnable<World>() {
			@Override
			public void run(World world) {
				world.showGamepadButtonSwipeHelp(swipeType);
			}
		}, false);
	}

	public void setGamepadButtonPressHelp() {
		if (worldRenderer != null)
			worldRenderer.setGamepadButtonPressHelp();
	}

	public static void setGamepadButtonPressHelp(final Server server) {
		server.runOnClient(new Client.WorldRunnable<World>() {
			@Override
			public void run(World world) {
				world.setGamepadButtonPressHelp();
			}
		}, false);
	}

	public void pause(final int playerId) {
		if (game != null)
			game.pauseGame();
	}

	public static void pause(Server server, final int playerId) {
		server.runOnClient(new Client.WorldRunnable<World>() {
			@Override
			public void run(World world) {
				world.pause(playerId);
			}
		}, false);
	}

	public void resume() {
		if (game != null)
			game.resumeGame();
	}

	public static void resume(Server server) {
		server.runOnClient(new Client.WorldRunnable<World>() {
			@Override
			public void run(World world) {
				world.resume();
			}
		}, false);
	}

	public void end() {
		D.w("game=" + this.game);
		if (game != null)
			game.endGame();
	}

	public static void end(Server server) {
		D.w("");
		server.runOnClient(new Client.WorldRunnable<World>() {
			@Override
			public void run(World world) {
				D.w("");
				world.end();
			}
		}, false);
	}

	//<editor-fold desc="generation handlers">
	public void generateLevelObjects() {
	}

	private ArrayList<WorldObject> worldObjects;

	public int getWorldObjectsSize() {
		return worldObjects.size();
	}

	public WorldObject getWorldObject(int worldObjectsIndex) {
		return worldObjects.get(worldObjectsIndex);
	}

	/**
	 * Adding to both lists keeps live objects and snapshot at the same length and order.
	 */
	protected void addWorldObject(WorldObject wo) {
		worldObjects.add(wo);
		info.worldObjects.add(wo.info);
	}

	/**
	 * Removes from both lists so indexes stay aligned between objects and snapshot.
	 */
	protected void removeWorldObject(WorldObject wo) {
		worldObjects.remove(wo);
		info.worldObjects.remove(wo.info);
	}
	//</editor-fold>

	public static class Info implements Serializable {
		private static final long serialVersionUID = 4316419060154142669L;
		public int stageId = 1;
		/**
		 * Holds the same info instances as the live objects rather than copies, so changes to an
		 * object show up in the snapshot.
		 */
		public ArrayList<WorldObject.Info> worldObjects;
		public int width;
		public int height;
		public String gameId;
		public String hiddenPowerName;

		public Info(int width, int height) {
			this.worldObjects = new ArrayList<>();
			this.width = width;
			this.height = height;
		}

		/**
		 * Replaces the list contents with each live object's info in list order; an empty world
		 * gives an empty list.
		 */
		public void resetAndCopyObjectsFrom(World world) {
			D.w("world=" + world);
			clear();
			copyFrom(this.worldObjects, world.worldObjects);
		}

		public void clear() {
			worldObjects.clear();
		}

		private static void copyFrom(ArrayList<WorldObject.Info> objs, ArrayList<? extends WorldObject> wo) {
			for (WorldObject obj : wo) {
				objs.add(obj.info);
			}
		}
	}
}
