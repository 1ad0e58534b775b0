/*
 * Drives a bomb-laying game on the server: each update applies held navigation keys, detonates
 * bombs in state BOOM, removes destroyed bricks, dead NPCs, spent blasts and hidden objects, kills
 * what stands in a blast, then updates every object. World changes go through static
 * BomberMaterialWorld calls given the server, with objects addressed by their index in the world's
 * lists. On stage 1 a scripted tutorial steps through numbered stages and mirrors each stage to
 * the client screen. The static methods at the end let a client queue bomb placement or detonation
 * on this controller.
 */
package zalvirex.controller;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Map;

import zalvirex.BaseScreen;
import zalvirex.D;
import zalvirex.MaterialZalvirex;
import zalvirex.SavedData;
import zalvirex.connection.Connection;
import zalvirex.model.Bomb;
import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.Boom;
import zalvirex.model.BoomPart;
import zalvirex.model.Brick;
import zalvirex.model.HardBrick;
import zalvirex.model.Location;
import zalvirex.model.Player;
import zalvirex.model.SoftBrick;
import zalvirex.model.World;
import zalvirex.model.WorldObject;
import zalvirex.model.hiddenobject.Door;
import zalvirex.model.hiddenobject.HiddenObject;
import zalvirex.model.npc.Npc;
import zalvirex.model.npc.Npc1;
import zalvirex.screen.BomberGameScreen;

/**
 * Binds WorldController to BomberMaterialWorld, so the inherited world field is typed for the
 * bomb, brick, NPC and hidden-object lists used below.
 */
public class BomberWorldController extends WorldController<BomberMaterialWorld> {

    public BomberWorldController(Connection connection) {
        super(connection);
    }

    /**
     * Creates the Server that pairs this controller with the given connection.
     */
    protected Server getNewServer(Connection connection) {
        D.w("#type BomberWorldController");
        return new Server<BomberWorldController>(this, connection);
    }

    /**
     * Sets up the tutorial on every world init, whatever the stage, though updateTutorial only
     * runs on stage 1.
     */
    public void initWorld(BomberMaterialWorld world, String gameId, SavedData savedData, int playersCount) {
        super.initWorld(world, gameId, savedData, playersCount);
        startTutorial();
    }

    @Override
    public void update(float dt) {
        // Order matters: keys are applied before explosions are resolved, and killByBoom runs
        // while this frame's blasts are still listed, before removeBooms drops those in state
        // BOOM.
        super.update(dt);
        processInput();
        // checkBombsTimer creates new blasts and marks bricks DESTROYING; destroyBricks only
        // removes bricks already in state DESTROYED.
        checkBombsTimer();
        destroyBricks();
        removeDeadNpc();
        killByBoom();
        removeHiddenObjects();

        // Players and NPCs get an extra update that is handed the server and their list index; the
        // plain update(dt) for all object lists follows in updateServerWorldObjects.
        for (int p = 0; p < world.players.size(); p++) {
            world.players.get(p).update(server, p, dt);
        }
        for (int i = 0; i < world.getNpcs().size(); i++) {
            world.getNpcs().get(i).update(server, i, dt);
        }
        removeBooms();
        updateServerWorldObjects(dt);
        // The tutorial runs only in the world whose stage id is 1.
        if (world.getStageId() == 1) updateTutorial(dt);
    }

    /**
     * Queues a client-only runnable that stores the stage on the game screen before calling
     * setPlayingGamepadButtons; the casts require the game to be a MaterialZalvirex and its screen
     * a BomberGameScreen, or they throw ClassCastException.
     */
    private static void updateGamepadButtonIcons(Server server, final int tutorialStage) {
        server.runOnClientOnly(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                ((BomberGameScreen) ((MaterialZalvirex) world.worldRenderer.game).gameScreen)
                        .tutorialStage = tutorialStage;
                ((BomberGameScreen) ((MaterialZalvirex) world.worldRenderer.game).gameScreen)
                        .setPlayingGamepadButtons();
            }
        }, false);
    }

    /**
     * Current tutorial step: 1 the marker walks to the bomb spot, 2 waits for a player to reach
     * it, 3 waits for a bomb, 4 waits for players to back off; 0 matches no step, so the tutorial
     * is idle.
     */
    int tutorialStage;

    /**
     * Stage changes that must reach the client go through here, since it also pushes the new value
     * to the gamepad icons.
     */
    void nextTutorialStage() {
        tutorialStage++;
        updateGamepadButtonIcons(server, tutorialStage);
    }

    /**
     * targetBombPosX is where the player is led to drop a bomb and targetNpcPosX where the
     * tutorial NPC spawns; nextGestureHelpMs is the wall-clock time at which the current stage's
     * hint is shown again.
     */
    private float targetBombPosX;
    private float targetNpcPosX;
    private long nextGestureHelpMs;

    private void startTutorial() {
        // Starts at 0 and advances once, so stage 1 begins and the client icons are refreshed.
        tutorialStage = 0;
        nextTutorialStage();
        // With a world width of 15 the NPC spot is x = 13 and the bomb spot x = 11.75.
        targetBombPosX = (targetNpcPosX = world.info.width - 2) - 1.25f;
        // The first Location is the walking marker; stage 1 dereferences it, so a stage-1 world
        // needs one.
        targetLocation = world.getFirstObject(Location.class);
    }

    Location targetLocation;

    /**
     * Each stage is a separate if, not an else-if, so a stage that advances falls into the next
     * block in the same call; the one-second help delay set on advancing keeps the new hint from
     * showing at once.
     */
    private void updateTutorial(float dt) {
        if (tutorialStage == 1) {
            // Slides the marker right at 5 units per second, e.g. 0.08 per 16 ms frame, keeping
            // its y.
            world.setPosition(server, targetLocation, targetLocation.getPosition().x + dt * 5f,
                    targetLocation.getPosition().y);
            if (targetLocation.getPosition().x >= targetBombPosX) {
                nextTutorialStage();
                // Snaps the marker exactly onto the bomb spot in case the last step overshot it,
                // and allows one second before the first swipe hint.
                world.setPosition(server, targetLocation, targetBombPosX, targetLocation.getPosition().y);
                showGestureHelp(1f);
            }
        }
        if (tutorialStage == 2) {
            // Shows a right-swipe hint whenever its time comes, then repeats it every 5 seconds
            // until the stage ends.
            if (System.currentTimeMillis() > nextGestureHelpMs) {
                World.showGamepadButtonSwipeHelp(server, BaseScreen.SwipeType.RIGHT);
                showGestureHelpLater();
            }
            for (Player player : world.players) {
                // The first player to reach the bomb spot advances the stage; the NPC spawns on
                // the marker's row and is set IDLE, and the break stops a second player from
                // spawning another.
                if (player.getPosition().x >= targetBombPosX) {
                    nextTutorialStage();
                    BomberMaterialWorld.addNpc(server, Npc1.class,
                            targetNpcPosX, targetLocation.getPosition().y);
                    world.getFirstObject(Npc1.class).setState(new Npc.State.IDLE());
                    showGestureHelp(1f);
                    break;
                }
            }
        }
        if (tutorialStage == 3) {
            if (System.currentTimeMillis() > nextGestureHelpMs) {
                World.setGamepadButtonPressHelp(server);
                showGestureHelpLater();
            }
            // Any bomb in the world, from any player, counts as placed; help time 0 lets the
            // left-swipe hint show as soon as the clock passes the current millisecond.
            if (world.getFirstObject(Bomb.class) != null) {
                nextTutorialStage();
                showGestureHelp(0);
            }
        }
        if (tutorialStage == 4) {
            if (System.currentTimeMillis() > nextGestureHelpMs) {
                World.showGamepadButtonSwipeHelp(server, BaseScreen.SwipeType.LEFT);
                showGestureHelpLater();
            }
            boolean end = true;
            for (Player player : world.players) {
                // The tutorial ends only when every player is left of targetBombPosX - 2, e.g.
                // below 9.75 for a bomb spot of 11.75; with no players the loop leaves end true.
                if (player.getPosition().x >= targetBombPosX - 2) end = false;
            }
            if (end) {
                // Setting -1 and advancing lands on 0, which matches no stage and still pushes the
                // final value to the client.
                tutorialStage = -1;
                nextTutorialStage();
            }
        }
    }

    private void showGestureHelp(float next) {
        // Converts seconds to a millisecond deadline: 1 gives now + 1000, 5 gives now + 5000, 0
        // gives now.
        nextGestureHelpMs = System.currentTimeMillis() + (int) (next * 1000f);
    }

    private void showGestureHelpLater() {
        showGestureHelp(5);
    }

    /**
     * Ignores bomb requests from players who are dead or dying; x and y go unchanged to
     * putBombNoisy.
     */
    private void bombPressed(int player, int x, int y) {
        if (!world.players.get(player).isDeadOrDying()) {
            BomberMaterialWorld.putBombNoisy(server, player, x, y);
        }
    }

    /**
     * applies each player's navigation keys
     */
    private void processInput() {
        // pKeysMap is looked up by player index, so it needs an entry for every player; any
        // failure passes both sizes and the index to D.w, then is rethrown wrapped in an Error,
        // which ends the update.
        for (int i = 0; i < world.players.size(); i++) {
            try {
                processInput(world.players.get(i), pKeysMap.get(i));
            } catch (Throwable e) {
                D.w("world.players.size()=" + world.players.size());
                D.w("pKeysMap.size()=" + pKeysMap.size);
                D.w("i=" + i);
                throw new Error(e);
            }
        }
    }

    /**
     * Each of the four navigation keys must have an entry in the map, since a missing one unboxes
     * null and throws NullPointerException.
     */
    private void processInput(Player player, Map<Integer, Boolean> playerKeysMap) {
        player.resetDirection();
        if (player.isDeadOrDying()) {
            // Dead or dying players are held still whatever keys are down.
            player.getVelocity().x = 0;
            player.getVelocity().y = 0;
        } else {
            // When both keys on an axis are held, each sets the velocity in turn and the later
            // check resets that axis to 0, as it does when neither is held.
            if (playerKeysMap.get(NAVIGATION_LEFT)) {
                player.setState(new Player.State.WALKING());
                player.setDirection(Player.Direction.LEFT, true);
                player.getVelocity().x = -player.getSpeed();
            }
            if (playerKeysMap.get(NAVIGATION_RIGHT)) {
                player.setDirection(Player.Direction.RIGHT, true);
                player.setState(new Player.State.WALKING());
                player.getVelocity().x = player.getSpeed();
            }
            if (playerKeysMap.get(NAVIGATION_UP)) {
                player.setDirection(Player.Direction.UP, true);
                player.setState(new Player.State.WALKING());
                player.getVelocity().y = player.getSpeed();
            }
            if (playerKeysMap.get(NAVIGATION_DOWN)) {
                player.setDirection(Player.Direction.DOWN, true);
                player.setState(new Player.State.WALKING());
                player.getVelocity().y = -player.getSpeed();
            }
            if (playerKeysMap.get(NAVIGATION_LEFT).equals(playerKeysMap.get(NAVIGATION_RIGHT))) {
                player.getVelocity().x = 0;
            }
            if (playerKeysMap.get(NAVIGATION_UP).equals(playerKeysMap.get(NAVIGATION_DOWN))) {
                player.getVelocity().y = 0;
            }
            // With no key held the player stands.
            if (!playerKeysMap.get(NAVIGATION_LEFT) && !playerKeysMap.get(NAVIGATION_RIGHT)
                    && !playerKeysMap.get(NAVIGATION_UP) && !playerKeysMap.get(NAVIGATION_DOWN)) {
                player.getVelocity().x = 0;
                player.getVelocity().y = 0;
                player.setState(new Player.State.IDLE());
            }
        }
    }

    /**
     * Delegates to BomberMaterialWorld.boomFirstBomb for the given player index.
     */
    public void boomBombPressed(int player) {
        BomberMaterialWorld.boomFirstBomb(server, player);
    }

    /**
     * updates all server-side world objects
     */
    private void updateServerWorldObjects(float dt) {
        updateServerWorldObjects(world.getNpcs(), dt);
        updateServerWorldObjects(world.getBombs(), dt);
        updateServerWorldObjects(world.getBooms(), dt);
        updateServerWorldObjects(world.getHiddenObjects(), dt);
        updateServerWorldObjects(world.getBlocks(), dt);
        updateServerWorldObjects(world.getPlayers(), dt);
    }

    /**
     * Calls the plain update(dt) on each element; the list must not change size during the loop,
     * or the enhanced for throws ConcurrentModificationException.
     */
    private void updateServerWorldObjects(ArrayList<? extends WorldObject> worldObjects, float dt) {
        for (WorldObject object : worldObjects) {
            object.update(dt);
        }
    }

    private void removeHiddenObjects() {
        // Walks backwards so removing index i does not shift entries still to visit; TAKEN objects
        // go through removeObjectNoisy, DESTROYED ones through removeObject.
        for (int i = world.getHiddenObjects().size() - 1; i >= 0; i--) {
            HiddenObject hiddenObject = world.getHiddenObjects().get(i);
            if (hiddenObject.getState() instanceof HiddenObject.State.TAKEN) {
                BomberMaterialWorld.removeObjectNoisy(server, i);
            }
            if (hiddenObject.getState() instanceof HiddenObject.State.DESTROYED) {
                // a destroyed door stays in the world
                if (!(hiddenObject instanceof Door)) world.removeObject(server, i);
            }
        }
    }

    private void removeBooms() {
        // Booms in state BOOM are removed, then every hidden object on exactly the same
        // coordinates as one of their parts is set DESTROYED and its position passed to
        // generateNpcAfterDestroyingObject; removeHiddenObjects removes it on the next update.
        for (int i = world.getBooms().size() - 1; i >= 0; i--) {
            Boom boom = world.getBooms().get(i);
            if (boom.getState() instanceof Boom.State.BOOM) {
                world.removeBoom(server, i);
                for (BoomPart boomPart : boom.getParts()) {
                    for (int j = 0; j < world.getHiddenObjects().size(); j++) {
                        HiddenObject hiddenObject = world.getHiddenObjects().get(j);
                        // Exact float comparison, so a hidden object matches only when both
                        // coordinates equal the part's grid values.
                        if (hiddenObject.getPosition().x == boomPart.getPosition().x &&
                                hiddenObject.getPosition().y == boomPart.getPosition().y) {
                            BomberMaterialWorld.setHiddenObjectState(server, j,
                                    new HiddenObject.State.DESTROYED());
                            world.generateNpcAfterDestroyingObject(server, hiddenObject.getPosition());
                        }
                    }
                }
            }
        }
    }

    private void destroyBricks() {
        // Removes DESTROYED bricks from the end backwards, keeping lower indices valid; bricks
        // still DESTROYING stay.
        for (int i = world.getBlocks().size() - 1; i >= 0; i--) {
            Brick brick = world.getBlocks().get(i);
            if (brick.getState() instanceof Brick.State.DESTROYED) {
                world.removeBrick(server, i);
            }
        }
    }

    private void removeDeadNpc() {
        // Only DEAD NPCs are removed; DYING ones stay until their state reaches DEAD.
        for (int i = world.getNpcs().size() - 1; i >= 0; i--) {
            if (world.getNpcs().get(i).getState() instanceof Npc.State.DEAD) {
                world.removeNpc(server, i);
            }
        }
    }

    /**
     * a method to kill the npc and player by bomb
     */
    private void killByBoom() {
        // Runs every update for each listed blast, so anything that walks into a part while the
        // blast is still listed is hit, not only what stood there when the bomb went off.
        for (Boom boom : world.getBooms()) {
            // Points for NPC kills go to the player who owns the blast.
            int playerId = boom.playerId;
            for (BoomPart boomPart : boom.getParts()) {
                for (int i = 0; i < world.getNpcs().size(); i++) {
                    Npc npc = world.getNpcs().get(i);
                    // NPCs are matched by rounding to the nearest tile, e.g. x 6.4 counts as 6 and
                    // 6.5 as 7.
                    float npcPosX = Math.round(npc.getPosition().x);
                    float npcPosY = Math.round(npc.getPosition().y);
                    if (npcPosX == boomPart.getPosition().x && npcPosY == boomPart.getPosition().y) {
                        // DYING and DEAD NPCs are skipped, so a kill is scored once even though
                        // the blast is checked over many updates.
                        if (!(npc.getState() instanceof Npc.State.DYING)) {
                            if (!(npc.getState() instanceof Npc.State.DEAD)) {
                                BomberMaterialWorld
                                        .setPoints(server, playerId, world.getPoints(playerId) + npc.getPoints());
                                BomberMaterialWorld.setNpcState(server, i, new Npc.State.DYING());
                                // checkIfWon runs after each kill, while the NPC is still listed
                                // as DYING.
                                world.checkIfWon(server);
                            }
                        }
                    }
                }
                for (int i = 0; i < world.players.size(); i++) {
                    Player player = world.players.get(i);
                    // Players are matched by the tile under their centre: size 1 at x 4.6 gives
                    // (int) 5.1 = 5.
                    float playerPosX = (int) (player.getPosition().x + player.size / 2f);
                    float playerPosY = (int) (player.getPosition().y + player.size / 2f);
                    if (playerPosX == boomPart.getPosition().x && playerPosY == boomPart.getPosition().y) {
                        // Invincibility or flamepass each protect the player.
                        if (!player.info.invincibility) {
                            if (!player.info.flamepass) {
                                BomberMaterialWorld.setBombermanState(server, i, new Player.State.DYING());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * killing npc near the bombs
     */
    private void killNearNpc(Bomb bomb) {
        // Collects NPCs whose rounded tile lies on the bomb's cross within bomb.length tiles: a
        // length-2 bomb at (5,5) checks (6,5), (4,5), (5,6), (5,4), then (7,5), (3,5), (5,7),
        // (5,3); the bomb's own tile is not checked since i starts at 1.
        Array<Npc> killNpc = new Array<>();

        float bombX = bomb.getPosition().x;
        float bombY = bomb.getPosition().y;
        for (int i = 1; i <= bomb.length; i++) {
            for (Npc npc : world.getNpcs()) {
                float npcPosX = Math.round(npc.getPosition().x);
                float npcPosY = Math.round(npc.getPosition().y);
                if ((npcPosX == bombX + i && npcPosY == bombY) ||
                        (npcPosX == bombX - i && npcPosY == bombY) ||
                        (npcPosX == bombX && npcPosY == bombY + i) ||
                        (npcPosX == bombX && npcPosY == bombY - i)) {
                    killNpc.add(npc);
                }
            }
        }
        // spare npcs shielded by a brick between them and the bomb
        for (Brick brick : world.getBlocks()) {
            // Iterates a copy because removeValue changes killNpc; any brick in getBlocks, of any
            // kind or state, strictly between NPC and bomb on a shared row or column spares it:
            // bomb (5,5), brick (5,6), NPC (5,7) survives.
            for (Npc npc : new Array<>(killNpc)) {
                float npcPosX = Math.round(npc.getPosition().x);
                float npcPosY = Math.round(npc.getPosition().y);
                if (brick.getPosition().x == npcPosX &&
                        ((brick.getPosition().y > npcPosY && brick.getPosition().y < bomb.getPosition().y) ||
                        (brick.getPosition().y < npcPosY && brick.getPosition().y > bomb.getPosition().y))) {
                    killNpc.removeValue(npc, true);
                }
                if (brick.getPosition().y == npcPosY &&
                        ((brick.getPosition().x > npcPosX && brick.getPosition().x < bomb.getPosition().x) ||
                        (brick.getPosition().x < npcPosX && brick.getPosition().x > bomb.getPosition().x))) {
                    killNpc.removeValue(npc, true);
                }
            }
        }
        for (Npc npc : killNpc) {
            // Already dying or dead NPCs give no points; indexOf finds the NPC's current slot for
            // the index-based setNpcState.
            if (!(npc.getState() instanceof Npc.State.DYING) && !(npc.getState() instanceof Npc.State.DEAD)) {
                BomberMaterialWorld
                        .setPoints(server, bomb.playerId, world.getPoints(bomb.playerId) + npc.getPoints());
                BomberMaterialWorld.setNpcState(server, world.getNpcs().indexOf(npc), new Npc.State.DYING());
                world.checkIfWon(server);
            }
        }
    }

    private void checkBombsTimer() {
        // Resolves each exploding bomb in a fixed order: NPCs and players in range are killed,
        // nearby bombs are set off, bricks are hit and the blast is created, and only then is the
        // bomb removed; the backward walk keeps lower indices valid across removeBombNoisy(i).
        for (int i = world.getBombs().size() - 1; i >= 0; i--) {
            Bomb b = world.getBombs().get(i);
            if (b.getState() instanceof Bomb.State.BOOM) {
                killNearNpc(b);
                killBomberman(b);
                checkAroundBombs(b);
                destroyNearObjects(b);
                BomberMaterialWorld.removeBombNoisy(server, i);
            }
        }
    }

    /**
     * Chains explosions: every bomb on b's cross within b.length tiles and not shielded by a brick
     * is set to BOOM for checkBombsTimer to resolve; b itself is never picked since i starts at 1.
     */
    private void checkAroundBombs(Bomb b) {
        float bombX = b.getPosition().x;
        float bombY = b.getPosition().y;
        Array<Bomb> autoBoom = new Array<>();
        for (int i = 1; i <= b.length; i++) {
            for (Bomb nextBomb : world.getBombs()) {
                float nextBombX = nextBomb.getPosition().x;
                float nextBombY = nextBomb.getPosition().y;
                if ((nextBombX == bombX + i && nextBombY == bombY) ||
                        (nextBombX == bombX - i && nextBombY == bombY) ||
                        (nextBombX == bombX && nextBombY == bombY + i) ||
                        (nextBombX == bombX && nextBombY == bombY - i)) {
                    autoBoom.add(nextBomb);
                }
            }
        }

        // bombs behind a brick are not set off
        for (Brick brick : world.getBlocks()) {
            // Same shielding rule as for NPCs: a brick strictly between the two bombs on a shared
            // row or column keeps the far bomb from going off.
            for (Bomb bomb : new Array<>(autoBoom)) {
                if (brick.getPosition().x == bomb.getPosition().x &&
                        ((brick.getPosition().y > bomb.getPosition().y && brick.getPosition().y < b.getPosition().y) ||
                        (brick.getPosition().y < bomb.getPosition().y && brick.getPosition().y > b.getPosition().y))) {
                    autoBoom.removeValue(bomb, true);
                }
                if (brick.getPosition().y == bomb.getPosition().y &&
                        ((brick.getPosition().x > bomb.getPosition().x && brick.getPosition().x < b.getPosition().x) ||
                        (brick.getPosition().x < bomb.getPosition().x && brick.getPosition().x > b.getPosition().x))) {
                    autoBoom.removeValue(bomb, true);
                }
            }
        }
        for (Bomb bomb : autoBoom) {
            // indexOf finds each bomb's current list slot for the index-based setBombState.
            BomberMaterialWorld.setBombState(server, world.getBombs().indexOf(bomb), new Bomb.State.BOOM());
        }
    }

    /**
     * Looks up the brick's index so its state change goes through BomberMaterialWorld with the
     * server.
     */
    private void setState(Brick brick, Brick.State state) {
        BomberMaterialWorld.setBlockState(server, world.getBlocks().indexOf(brick), state);
    }

    /**
     * destroying objects near bombs
     */
    private void destroyNearObjects(Bomb bomb) {
        D.w("");
        ArrayList<BoomPart.TransferData> parts = new ArrayList<>();
        // The blast starts with a MIDDLE part on the bomb's own tile.
        parts.add(new BoomPart.TransferData(
                new Vector3(bomb.getPosition().x, bomb.getPosition().y, 0), BoomPart.Type.MIDDLE));

        // Preselects bricks on the bomb's cross within its length, so the walk below scans only
        // those.
        Array<Brick> nearBricks = new Array<>();
        for (int i = 1; i <= bomb.length; i++) {
            for (Brick brick : world.getBlocks()) {
                if ((brick.getPosition().x == bomb.getPosition().x + i &&
                        brick.getPosition().y == bomb.getPosition().y) ||
                        (brick.getPosition().x == bomb.getPosition().x - i &&
                                brick.getPosition().y == bomb.getPosition().y) ||
                        (brick.getPosition().y == bomb.getPosition().y - i &&
                                brick.getPosition().x == bomb.getPosition().x) ||
                        (brick.getPosition().y == bomb.getPosition().y + i &&
                                brick.getPosition().x == bomb.getPosition().x)) {
                    nearBricks.add(brick);
                }
            }
        }

        // Each flag marks a direction blocked by the first brick met: a hard brick just stops the
        // flame, a soft brick is set DESTROYING, kills players on its tile and also stops it.
        // Parts for distance i are added after the brick scan for that i, so the brick's own tile
        // gets none: length 3 with a soft brick at x + 2 yields a HORIZONTAL part only at x + 1.
        boolean LEFT = false, RIGHT = false, UP = false, DOWN = false;
        for (int i = 1; i <= bomb.length; i++) {
            for (Brick brick : nearBricks) {
                if (!UP) {
                    if (brick instanceof HardBrick && brick.getPosition().y - i * 1f == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x) {
                        UP = true;
                    }
                    if (brick instanceof SoftBrick && brick.getPosition().y - i * 1f == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x) {
                        killBombermanInsideBrick((int) brick.getPosition().x, (int) brick.getPosition().y);
                        setState(brick, new Brick.State.DESTROYING());
                        UP = true;
                    }
                }
                if (!DOWN) {
                    if (brick instanceof HardBrick && brick.getPosition().y + i * 1f == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x) {
                        DOWN = true;
                    }
                    if (brick instanceof SoftBrick && brick.getPosition().y + i * 1f == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x) {
                        killBombermanInsideBrick((int) brick.getPosition().x, (int) brick.getPosition().y);
                        setState(brick, new Brick.State.DESTROYING());
                        DOWN = true;
                    }
                }
                if (!LEFT) {
                    if (brick instanceof HardBrick && brick.getPosition().y == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x - i * 1f) {
                        LEFT = true;
                    }
                    if (brick instanceof SoftBrick && brick.getPosition().y == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x - i * 1f) {
                        killBombermanInsideBrick((int) brick.getPosition().x, (int) brick.getPosition().y);
                        setState(brick, new Brick.State.DESTROYING());
                        LEFT = true;
                    }
                }
                if (!RIGHT) {
                    if (brick instanceof HardBrick && brick.getPosition().y == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x + i * 1f) {
                        RIGHT = true;
                    }
                    if (brick instanceof SoftBrick && brick.getPosition().y == bomb.getPosition().y &&
                            brick.getPosition().x == bomb.getPosition().x + i * 1f) {
                        killBombermanInsideBrick((int) brick.getPosition().x, (int) brick.getPosition().y);
                        setState(brick, new Brick.State.DESTROYING());
                        RIGHT = true;
                    }
                }
            }
            // Adds a part at distance i only in directions still open after the bricks at that
            // distance were checked.
            if (!RIGHT)
                parts.add(new BoomPart.TransferData(
                        new Vector3(bomb.getPosition().x + i * 1f, bomb.getPosition().y, 0), BoomPart.Type.HORIZONTAL));
            if (!LEFT)
                parts.add(new BoomPart.TransferData(
                        new Vector3(bomb.getPosition().x - i * 1f, bomb.getPosition().y, 0), BoomPart.Type.HORIZONTAL));
            if (!UP)
                parts.add(new BoomPart.TransferData(
                        new Vector3(bomb.getPosition().x, bomb.getPosition().y + i * 1f, 0), BoomPart.Type.VERTICAL));
            if (!DOWN)
                parts.add(new BoomPart.TransferData(
                        new Vector3(bomb.getPosition().x, bomb.getPosition().y - i * 1f, 0), BoomPart.Type.VERTICAL));
        }
        // An unblocked arm reaches full length, so its tip at exactly bomb.length tiles becomes an
        // end cap typed LEFT, RIGHT, UP or DOWN; blocked arms keep HORIZONTAL or VERTICAL tips.
        // With length 0 the only part is MIDDLE, and each of these loops retypes it, leaving DOWN.
        if (!LEFT) {
            for (BoomPart.TransferData part : parts) {
                if (part.getPosition().x == bomb.getPosition().x - bomb.length * 1f &&
                        part.getPosition().y == bomb.getPosition().y) {
                    part.setType(BoomPart.Type.LEFT);
                }
            }
        }
        if (!RIGHT) {
            for (BoomPart.TransferData part : parts) {
                if (part.getPosition().x == bomb.getPosition().x + bomb.length * 1f &&
                        part.getPosition().y == bomb.getPosition().y) {
                    part.setType(BoomPart.Type.RIGHT);
                }
            }
        }
        if (!UP) {
            for (BoomPart.TransferData part : parts) {
                if (part.getPosition().x == bomb.getPosition().x &&
                        part.getPosition().y - bomb.length * 1f == bomb.getPosition().y) {
                    part.setType(BoomPart.Type.UP);
                }
            }
        }
        if (!DOWN) {
            for (BoomPart.TransferData part : parts) {
                if (part.getPosition().x == bomb.getPosition().x &&
                        part.getPosition().y + bomb.length * 1f == bomb.getPosition().y) {
                    part.setType(BoomPart.Type.DOWN);
                }
            }
        }
        // The finished part list, with the bomb owner's id, becomes a Boom via putBoom; killByBoom
        // checks it each update until removeBooms drops it.
        BomberMaterialWorld.putBoom(server, bomb.playerId, parts);
    }

    /**
     * kills players standing on a brick that is being blown up
     */
    private void killBombermanInsideBrick(int posX, int posY) {
        // Uses rounded player coordinates, so a player with x in [posX - 0.5, posX + 0.5) on the
        // brick's row counts as inside; the state is set directly on the player object.
        for (Player player : world.players) {
            if (posX == Math.round(player.getPosition().x) && posY == Math.round(player.getPosition().y)) {
                if (!player.info.invincibility) {
                    if (!player.info.flamepass) {
                        player.setState(new Player.State.DYING());
                    }
                }
            }
        }
    }

    private void killBomberman(Bomb bomb) {
        for (Player player : world.players) {
            // Runs the single-player check against the same bomb for each player.
            killBomberman(player, bomb);
        }
    }

    /**
     * bomberman will die when faces bomb's collision
     */
    private void killBomberman(Player player, Bomb bomb) {
        boolean death = false;
        float bombX = bomb.getPosition().x;
        float bombY = bomb.getPosition().y;
        // Unlike the NPC check, i below starts at 0, so the bomb's own tile is included; the
        // player's coordinates are truncated with (int) and offset by 0.03 before the exact float
        // comparisons, e.g. x 5.8 becomes 5.03.
        float playerX = (int) player.getPosition().x + 0.03f;
        float playerY = (int) player.getPosition().y + 0.03f;

        for (int i = 0; i <= bomb.length; i++) {
            if ((playerX == bombX + i && playerY == bombY) ||
                    (playerX == bombX - i && playerY == bombY) ||
                    (playerX == bombX && playerY == bombY + i) ||
                    (playerX == bombX && playerY == bombY - i)) {
                death = true;
            }
        }
        // Any brick, of any kind, strictly between player and bomb on a shared row or column
        // clears death.
        for (Brick brick : world.getBlocks()) {
            if (brick.getPosition().x == playerX &&
                    ((brick.getPosition().y > playerY && brick.getPosition().y < bomb.getPosition().y) ||
                    (brick.getPosition().y < playerY && brick.getPosition().y > bomb.getPosition().y))) {
                death = false;
            }
            if (brick.getPosition().y == playerY &&
                    ((brick.getPosition().x > playerX && brick.getPosition().x < bomb.getPosition().x) ||
                    (brick.getPosition().x < playerX && brick.getPosition().x > bomb.getPosition().x))) {
                death = false;
            }
        }
        if (death) {
            // Invincibility or flamepass each prevent the kill; otherwise the state change goes
            // through setBombermanState by the player's index.
            if (!player.info.invincibility) {
                if (!player.info.flamepass) {
                    BomberMaterialWorld.setBombermanState(server, world.players.indexOf(player), new Player.State.DYING());
                }
            }
        }
    }

    /**
     * Sends a runnable over the client's connection that, on the receiving controller, calls the
     * private bombPressed with the player index and tile coordinates.
     */
    public static void bombPressed(Client client, final int player, final int x, final int y) {
        client.connection.sendObject(new Server.WorldControllerRunnable<BomberWorldController>() {
            @Override
            public void run(BomberWorldController worldController) {
                worldController.bombPressed(player, x, y);
            }
        });
    }

    /**
     * Same pattern through client.runOnServer, ending in boomBombPressed for the given player
     * index.
     */
    public static void boomBombPressed(Client client, final int player) {
        client.runOnServer(new Server.WorldControllerRunnable<BomberWorldController>() {
            @Override
            public void run(BomberWorldController worldController) {
                worldController.boomBombPressed(player);
            }
        });
    }
}
