package zalvirex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zalvirex.AndroidLauncher;
import zalvirex.SavedData;
import zalvirex.ShadowAndroidGraphics;
import zalvirex.ShadowGLES20ForGdx;
import zalvirex.controller.BomberClient;
import zalvirex.controller.BomberWorldController;
import zalvirex.controller.Client;
import zalvirex.controller.WorldController;
import zalvirex.model.hiddenobject.FlamesPower;
import zalvirex.model.hiddenobject.HiddenObject;
import zalvirex.model.npc.Npc;
import zalvirex.model.npc.Npc1;

/**
 * The rules of the bomber world, played on the server world as a multiplayer game wires it: a
 * separate world without a game, driven by the BomberWorldController of a BomberClient over
 * DirectConnections. Bombs and the detonator are asked for through the client, as the screen does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class})
public class WorldRulesTest {
	BomberMaterialWorld world;
	BomberClient client;
	BomberWorldController controller;
	World.Info info;

	@Before
	public void startApp() {
		// Gdx.app and Gdx.files (effects, saves), as on the device
		Robolectric.buildActivity(AndroidLauncher.class).setup();
	}

	/** Row i is y = i: M margin, H hard, S soft brick, F soft brick over a FlamesPower, N idle npc. */
	void level(String... rows) {
		// The world is always 11 by 11, and cells the rows leave out stay empty.
		info = new World.Info(11, 11);
		info.stageId = 3;
		info.gameId = "rules";
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				Vector3 p = new Vector3(x, y, 0);
				char c = rows[y].charAt(x);
				if (c == 'M') info.worldObjects.add(new WorldObject.Info<>(MarginBrick.class, p, Brick.State.getDefault()));
				if (c == 'H') info.worldObjects.add(new WorldObject.Info<>(HardBrick.class, p, Brick.State.getDefault()));
				// An F cell gets both a SoftBrick and, on the next line, the FlamesPower.
				if (c == 'S' || c == 'F') info.worldObjects.add(new WorldObject.Info<>(SoftBrick.class, p, Brick.State.getDefault()));
				if (c == 'F') info.worldObjects.add(new WorldObject.Info<>(FlamesPower.class, p, HiddenObject.State.getDefault()));
				if (c == 'N') info.worldObjects.add(new WorldObject.Info<>(Npc1.class, p, new Npc.State.IDLE()));
			}
		}
	}

	/** A player on cell (x, y), nudged off the cell border as the generator places players. */
	Player.Info player(int x, int y) {
		Player.Info p = new Player.Info(Player.class, new Vector3(x + .01f, y + .01f, 0));
		p.state = new Player.State.IDLE();
		info.worldObjects.add(p);
		return p;
	}

	/** Loads the level as a saved game, as GameScreen.initWorld does on the server device. */
	void start(int players) {
		SavedData prefs = new SavedData("rules");
		// The level is saved under the paused name so that initWorld loads it.
		prefs.saveWorldInfo(info, SavedData.SAVE_NAME_PAUSED);
		zalvirex.screen.GameScreen.UpdatePlayerInfoTextureListener noTextures = (i, index, count) -> { };
		// There are two worlds: the client's, and the server world driven by the client's
		// controller, which the tests inspect.
		client = new BomberClient(new BomberMaterialWorld(null, prefs, players, false, noTextures), Client.ConnectionMode.DIRECT, true);
		world = new BomberMaterialWorld(null, prefs, players, true, noTextures);
		controller = (BomberWorldController) client.worldController;
		controller.initWorld(world, info.gameId, prefs, players);
	}

	void frames(int n) {
		// Each frame is a fixed step of 1/60 s with no wall time, so movement is deterministic
		// while fuses run on the wall clock.
		for (int i = 0; i < n; i++) controller.update(1 / 60f);
	}

	/** Waits (wall time, bounded) for what another thread does: a message or a bomb's fuse. */
	void waitFor(BooleanSupplier done, boolean runFrames) throws InterruptedException {
		long end = System.currentTimeMillis() + 6000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Without runFrames the world does not move, so waiting for a message leaves positions
			// as they are.
			if (runFrames) frames(1);
			Thread.sleep(5);
		}
	}

	void putBomb(int player, int x, int y) throws InterruptedException {
		int bombs = world.getBombs().size();
		BomberWorldController.bombPressed(client, player, x, y);
		// The request goes through the client, so this waits for the server world to hold one more
		// bomb.
		waitFor(() -> world.getBombs().size() > bombs, false);
	}

	void detonate(int player) throws InterruptedException {
		BomberWorldController.boomBombPressed(client, player);
		// Only the first bomb placed is watched. The extra frame lets the blast take effect.
		waitFor(() -> world.getBombs().get(0).getState() instanceof Bomb.State.BOOM, false);
		frames(1);
	}

	void walk(int player, int key) {
		controller.keyPressed(player, key);
		frames(60);
		controller.keyReleased(player, key);
	}

	Player p(int i) {
		return world.getPlayers().get(i);
	}

	Brick brickAt(int x, int y) {
		// The comparison is exact because bricks sit on whole cells.
		for (Brick b : world.getBlocks()) if (b.getPosition().x == x && b.getPosition().y == y) return b;
		return null;
	}

	@Test
	public void playerWalksUntilABrickOrABomb() throws InterruptedException {
		level("MMMMMM",
			  "M...HM",
			  "MMMMMM");
		player(1, 1).detonator = 1;
		start(1);
		putBomb(0, 1, 1);

		controller.keyPressed(0, WorldController.NAVIGATION_RIGHT);
		frames(60);
		// The hard brick at x = 4 stops the player on cell 3. It stays WALKING as long as the key
		// is held.
		assertEquals(3f, p(0).getPosition().x, 1e-4);
		assertTrue(p(0).getState() instanceof Player.State.WALKING);
		controller.keyReleased(0, WorldController.NAVIGATION_RIGHT);
		frames(1);
		assertTrue(p(0).getState() instanceof Player.State.IDLE);

		// back over its tile the bomb is in the way
		walk(0, WorldController.NAVIGATION_LEFT);
		// The player has left the bomb's cell, so walking back stops beside it on cell 2. y keeps
		// its .01 nudge.
		assertEquals(2f, p(0).getPosition().x, 1e-4);
		assertEquals(1.01f, p(0).getPosition().y, 1e-4);
	}

	@Test
	public void aStepFollowsTheHeldKeysAndNeverTurnsBack() throws InterruptedException {
		level("MMMMMM",
			  "M....M",
			  "M....M",
			  "M....M",
			  "MMMMMM");
		player(1, 1);
		start(1);
		controller.keyPressed(0, WorldController.NAVIGATION_RIGHT);
		controller.keyPressed(0, WorldController.NAVIGATION_UP);
		frames(10);
		controller.keyReleased(0, WorldController.NAVIGATION_UP);
		frames(1);
		float y = p(0).getPosition().y;
		float x = p(0).getPosition().x;
		frames(10);
		// Once UP is released, the player keeps to its row and goes on right instead of stepping
		// back to the row it left.
		assertEquals(y, p(0).getPosition().y, 1e-6);
		assertTrue(p(0).getPosition().x > x);

		// an object that moves away from a brick right behind it is not pulled back onto it
		assertEquals(.01f, BomberWorldObject.getMovableDistance(world, new Vector3(.6f, 2, 0), new Vector2(.01f, 0), false, .5f).x, 1e-6);
		assertEquals(-.01f, BomberWorldObject.getMovableDistance(world, new Vector3(4.4f, 2, 0), new Vector2(-.01f, 0), false, .5f).x, 1e-6);
	}

	@Test
	public void aBlastSparesWhatBricksShieldAndStopsTheFuseItSetsOff() throws InterruptedException {
		level("MMMMMMM",
			  "M..H..M",
			  "MMHMMMM",
			  "MMNMMMM",
			  "MMNMMMM",
			  "MMMMMMM");
		Player.Info detonating = player(1, 1);
		detonating.detonator = 1;
		detonating.bombs = 2;
		detonating.flames = 2;
		detonating.flamepass = true;
		// Both players stand on (1, 1) with flamepass. Only player 0 has the detonator and the
		// extra bombs.
		player(1, 1).flamepass = true;
		start(2);
		// Flame length is flames + 1: here 2 gives 3, and in the next test 1 gives 2.
		putBomb(0, 2, 1); // goes off first, with a flame of 3
		putBomb(0, 4, 1); // two bombs and two npcs, each pair behind a hard brick
		putBomb(0, 5, 1);
		putBomb(1, 1, 1); // fused, in the open
		// Indexes follow placement order: 2 is the bomb on (5, 1) and 3 the one on (1, 1).
		Bomb shielded = world.getBombs().get(2), fused = world.getBombs().get(3);
		detonate(0);
		assertTrue(fused.getState() instanceof Bomb.State.BOOM);
		assertTrue(shielded.getState() instanceof Bomb.State.NONE);
		for (Npc npc : world.getNpcs()) assertTrue(npc.getState() instanceof Npc.State.IDLE);
		// No npc dies, so there are no points.
		assertEquals(0, world.getPoints(0));
		// The chained bomb's fuse timer is cleared.
		waitFor(() -> fused.timer == null, false);
	}

	@Test
	public void fusedBombBlastsChainsKillsAndBurnsOut() throws InterruptedException {
		level("MMMMMM",
			  "M..FSM",
			  "MHHHHM",
			  "MMMMMM");
		Player.Info chainer = player(1, 1);
		chainer.flamepass = true;
		chainer.detonator = 1;
		Player.Info burner = player(2, 1);
		burner.flames = 1;
		Player.Info invincible = player(2, 1);
		invincible.invincibility = true;
		start(3);
		// Player 0 has a detonator, so this bomb gets no fuse.
		putBomb(0, 1, 1); // no fuse: it only goes off in a chain
		putBomb(1, 2, 1);
		long put = System.currentTimeMillis();

		waitFor(() -> world.getBombs().isEmpty(), true);
		// The fuse lasts over 2.9 s of wall time.
		assertTrue(System.currentTimeMillis() - put > 2900);
		// the flame of length 2 stops at the margin on the left and below, at the hard brick above
		// and at the first soft brick, which breaks; the chained bomb burns too
		assertEquals(2, world.getBooms().size());
		HashSet<Vector3> cells = new HashSet<>();
		for (BoomPart part : world.getBooms().get(0).getParts()) cells.add(part.getPosition());
		// The parts are the bomb's cell and the one left of it. The breaking soft brick's cell is
		// not a part.
		assertEquals(new HashSet<>(Arrays.asList(new Vector3(2, 1, 0), new Vector3(1, 1, 0))), cells);
		assertTrue(brickAt(3, 1).getState() instanceof Brick.State.DESTROYING);
		assertTrue(brickAt(4, 1).getState() instanceof Brick.State.NONE);
		assertTrue(p(1).getState() instanceof Player.State.DYING);
		assertTrue(p(0).getState() instanceof Player.State.IDLE); // flamepass
		assertTrue(p(2).getState() instanceof Player.State.IDLE); // invincible

		// 65 frames end the blast and remove the broken brick. map is indexed [y][x].
		frames(65);
		assertTrue(world.getBooms().isEmpty());
		assertEquals(null, brickAt(3, 1));
		assertEquals(0, world.map[1][3]);
		assertTrue(p(1).getState() instanceof Player.State.JUSTDIED);

		// the power-up under the broken brick is taken by walking onto it
		walk(0, WorldController.NAVIGATION_RIGHT);
		frames(1);
		assertEquals(3f, p(0).getPosition().x, 1e-4);
		assertEquals(1, p(0).info.flames);
		assertTrue(p(0).hasTakenPower(FlamesPower.class));
		assertTrue(world.getHiddenObjects().isEmpty());

		frames(150);
		// 150 more frames take the dead player from JUSTDIED to LOSTGAME.
		assertTrue(p(1).getState() instanceof Player.State.LOSTGAME);
	}

	@Test
	public void killingTheLastNpcWins() throws InterruptedException {
		level("MMMM",
			  "M.NM",
			  "M.HM",
			  "M.NM",
			  "MHMM");
		player(1, 1).detonator = 1;
		start(1);
		putBomb(0, 1, 1);
		walk(0, WorldController.NAVIGATION_UP);
		// The hard brick at (1, 4) stops the player on row 3, out of the bomb's reach.
		assertEquals(3f, p(0).getPosition().y, 1e-4);
		detonate(0);
		assertTrue(world.getNpcs().get(0).getState() instanceof Npc.State.DYING);
		assertTrue(p(0).getState() instanceof Player.State.IDLE);

		// 65 frames let the first npc finish dying before the second bomb.
		frames(65);
		putBomb(0, 1, 3);
		walk(0, WorldController.NAVIGATION_DOWN);
		detonate(0);
		// Killing the last npc wins the stage.
		assertTrue(p(0).getState() instanceof Player.State.WONGAME);
		assertFalse(p(0).isDeadOrDying());
	}
}
