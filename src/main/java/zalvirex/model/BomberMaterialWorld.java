/*
 * Holds the bomber game's world. It keeps typed lists of the world objects (npcs, bombs, booms,
 * hidden objects, bricks and players) and an integer grid of bricks, and changes them on request.
 * After level generation fills the base info, updateCollectionsAndMap sorts every world object
 * into these lists and rebuilds the grid that movement code reads for obstacles. Most changes come
 * in pairs: an instance method edits this world's lists by index, and a static method taking a
 * Server wraps the same call in a Client.WorldRunnable passed to server.runOnClient. Each world
 * that runs such a runnable resolves the index against its own lists.
 */
package zalvirex.model;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

import zalvirex.D;
import zalvirex.MaterialZalvirex;
import zalvirex.SavedData;
import zalvirex.controller.Client;
import zalvirex.controller.Server;
import zalvirex.generator.Generator;
import zalvirex.generator.Stage1Generator;
import zalvirex.generator.Stage2Generator;
import zalvirex.model.hiddenobject.BombPassPower;
import zalvirex.model.hiddenobject.BombsPower;
import zalvirex.model.hiddenobject.DetonatorPower;
import zalvirex.model.hiddenobject.FlamePassPower;
import zalvirex.model.hiddenobject.FlamesPower;
import zalvirex.model.hiddenobject.HiddenObject;
import zalvirex.model.hiddenobject.MysteryPower;
import zalvirex.model.hiddenobject.SpeedPower;
import zalvirex.model.hiddenobject.WallPassPower;
import zalvirex.model.npc.Npc;
import zalvirex.model.npc.Npc1;
import zalvirex.model.npc.Npc2;
import zalvirex.model.npc.Npc3;
import zalvirex.model.npc.Npc4;
import zalvirex.model.npc.Npc5;
import zalvirex.model.npc.Npc6;
import zalvirex.model.npc.Npc7;
import zalvirex.model.npc.Npc8;
import zalvirex.screen.BomberGameScreen;
import zalvirex.screen.GameScreen;

public class BomberMaterialWorld extends MaterialWorld<World.Info> {

    /**
     * Brick grid indexed as map[y][x]: 0 is free, 1 is a brick that is not a SoftBrick, and 2 is a
     * SoftBrick. It is rebuilt by updateCollectionsAndMap, cells are zeroed by removeBrick, and it
     * is null after clearCollectionsAndMap, so code must not read it between a clear and the next
     * rebuild.
     */
    public int[][] map;

    /**
     * Typed views over world objects, filled by updateCollectionsAndMap. Some methods add only to
     * a list and not to the world objects (putBoom(Boom), generateNpcOnPosition), so a list can
     * hold entries the base world does not have. Server-side indices sent to clients refer to
     * positions in these lists.
     */
    ArrayList<Npc> npcs = new ArrayList<Npc>();
    ArrayList<Bomb> bombs = new ArrayList<Bomb>();
    ArrayList<Boom> booms = new ArrayList<Boom>();
    ArrayList<HiddenObject> hiddenObjects = new ArrayList<HiddenObject>();
    ArrayList<Brick> blocks = new ArrayList<Brick>();
    public ArrayList<Player> players = new ArrayList<Player>();

    public BomberMaterialWorld(MaterialZalvirex zalvirex, SavedData prefs, int playersCount, boolean isServerWorld, GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        super(zalvirex, prefs, playersCount, isServerWorld, updatePlayerInfoTextureListener, 11, 11);
    }

    protected Class<? extends WorldObject> getPlayerClass() {
        return Player.class;
    }

    /**
     * Runs the base generation first. For stage 51 no generator is used and the lists are not
     * rebuilt here. Otherwise stage 1 and stage 2 get their own generators, every other stage uses
     * the plain Generator, and the filled info is then applied so the lists and grid match it.
     */
    @Override
    public void generateLevelObjects() {
        super.generateLevelObjects();
        Generator generator;
        final int stageId = getStageId();
        D.w("stageId=" + stageId);
        D.w("playersCount=" + playersCount);
        if (stageId != 51) {
            switch (stageId) {
                case 1:
                    generator = new Stage1Generator();
                    break;
                case 2:
                    generator = new Stage2Generator();
                    break;
                default:
                    generator = new Generator();
            }
            generator.createLevel(prefs, info, playersCount, updatePlayerInfoTextureListener);

            setInfoAndUpdateObjects(info);
        }
    }

    /**
     * Applies the info in the base class before the lists are rebuilt, because the rebuild walks
     * the world objects that the base call sets up.
     */
    public void setInfoAndUpdateObjects(World.Info info) {
        super.setInfoAndUpdateObjects(info);
        updateCollectionsAndMap();
    }

    /**
     * Clears all lists, including players, and refills them in world-object order. The instanceof
     * checks are independent, so an object matching several types goes into each matching list.
     * Fails hard with an Error when the number of Player objects found differs from playersCount.
     */
    void updateCollectionsAndMap() {
        clearCollectionsAndMap(true);
        for (int i = 0; i < getWorldObjectsSize(); i++) {
            WorldObject worldObject = getWorldObject(i);
            if (worldObject instanceof Npc) {
                npcs.add((Npc) worldObject);
            }
            if (worldObject instanceof Bomb) {
                bombs.add((Bomb) worldObject);
            }
            if (worldObject instanceof Boom) {
                booms.add((Boom) worldObject);
            }
            if (worldObject instanceof HiddenObject) {
                hiddenObjects.add((HiddenObject) worldObject);
            }
            if (worldObject instanceof Brick) {
                blocks.add((Brick) worldObject);
            }
            if (worldObject instanceof Player) {
                players.add((Player) worldObject);
            }
        }

        if (players.size() != playersCount) {
            throw new Error("Invalid players.size()=" + players.size() + ", must be equal to playersCount=" + playersCount);
        }

        // One extra column beyond info.width is allocated. Brick positions are truncated to ints
        // to pick the cell, so a brick at (3.0, 5.0) marks map[5][3].
        map = new int[info.height][info.width + 1];
        for (Brick brick : blocks) {
            if (brick instanceof SoftBrick) {
                map[(int) brick.getPosition().y][(int) brick.getPosition().x] = 2;
            } else {
                map[(int) brick.getPosition().y][(int) brick.getPosition().x] = 1;
            }
        }
    }

    /**
     * Passes false so the players list survives, matching the base method that clears only
     * non-player objects. The grid is still set to null.
     */
    public void clearNonPlayerObjectsAndUpdateInfo(Class<? extends WorldObject> cl) {
        super.clearNonPlayerObjectsAndUpdateInfo(cl);
        clearCollectionsAndMap(false);
    }

    /**
     * Lists and grid are emptied before the base objects are cleared.
     */
    @Override
    public void clearObjects(boolean resetInfo) {
        clearCollectionsAndMap(true);
        super.clearObjects(resetInfo);
    }

    /**
     * withPlayersToo decides whether players are dropped too. Dropping the map reference makes any
     * grid read fail until the next rebuild.
     */
    void clearCollectionsAndMap(boolean withPlayersToo) {
        npcs.clear();
        bombs.clear();
        booms.clear();
        hiddenObjects.clear();
        blocks.clear();
        if (withPlayersToo) {
            players.clear();
        }
        map = null;
    }

    @Override
    public void dispose() {
        clearCollectionsAndMap(false);
        super.dispose();
    }

    /**
     * Returns true as soon as one player's current state is an instance of the given state class,
     * which also matches subclasses. With no players it returns false.
     */
    public boolean anyPlayerHasState(Class<? extends Player.State> state) {
        for (Player player : getPlayers()) {
            if (state.isInstance(player.getState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates over a copy of the npc list. The level counts as won only when every npc is DYING
     * or DEAD, so an empty list also wins. On a win, Player.win is sent for each player with that
     * player's list index.
     */
    public void checkIfWon(Server server) {
        boolean win = true;
        ArrayList<Npc> npcCopy = new ArrayList<Npc>(getNpcs());
        for (Npc npc : npcCopy) {
            if (!(npc.getState() instanceof Npc.State.DYING) && !(npc.getState() instanceof Npc.State.DEAD)) {
                win = false;
            }
        }
        if (win) {
            for (Player player : players) {
                Player.win(server, players.indexOf(player));
            }
        }
    }

    /**
     * Looks the bomb up before removal and takes it out of both the world objects and the bombs
     * list, so the two stay in step. The sound plays only where a renderer is attached.
     */
    public void removeBombNoisy(int bombIndex) {
        if (worldRenderer != null) {
            worldRenderer.playBoomSound();
        }
        final Bomb bomb = getBombs().get(bombIndex);
        removeWorldObject(bomb);
        bombs.remove(bomb);
    }

    /**
     * Removes the hidden object from the list only, then plays the door music if a renderer
     * exists.
     */
    public void removeObjectNoisy(int objectIndex) {
        getHiddenObjects().remove(objectIndex);
        if (worldRenderer != null) {
            worldRenderer.playFindDoorMusic();
        }
    }

    public void removeObject(int objectIndex) {
        getHiddenObjects().remove(objectIndex);
    }

    /**
     * Turns transferred part data into BoomPart objects owned by this world and wraps them in one
     * Boom credited to playerId. The Boom is added only to the booms list.
     */
    public void putBoom(int playerId, ArrayList<BoomPart.TransferData> boomParts) {
        final Array<BoomPart> parts = new Array<BoomPart>();
        for (BoomPart.TransferData data : boomParts) {
            parts.add(new BoomPart(this, data));
        }
        putBoom(new Boom(this, getTextureAtlas(), playerId, parts));
    }


    void setBlockState(final int blockIndex, final Brick.State state) {
        blocks.get(blockIndex).setState(state);
    }

    void setBombermanState(final int bombermanIndex, final Player.State state) {
        // Only the upper bound is checked, so an index at or past the player count is ignored.
        if (bombermanIndex < players.size()) {
            players.get(bombermanIndex).setState(state);
        }
    }

    /**
     * The kill sound plays only for the DYING state and only where a renderer exists.
     */
    void setNpcState(final int npcIndex, final Npc.State state) {
        npcs.get(npcIndex).setState(state);
        if (state instanceof Npc.State.DYING) {
            if (worldRenderer != null) {
                worldRenderer.playKillNpcSound();
            }
        }
    }

    public void setBombState(final int bombsIndex, final Bomb.State state) {
        bombs.get(bombsIndex).setState(state);
    }

    /**
     * Sets the state. Only the TAKEN state triggers the power pickup sound.
     */
    public void setHiddenObjectState(final int hiddenObjectsIndex, final HiddenObject.State state) {
        hiddenObjects.get(hiddenObjectsIndex).setState(state);
        if (state instanceof HiddenObject.State.TAKEN) {
            if (worldRenderer != null) {
                worldRenderer.playTakePowerSound();
            }
        }
    }


    /**
     * Resolves the npc at the index first, then removes that object from the list.
     */
    public void removeNpc(int npcIndex) {
        getNpcs().remove(npcs.get(npcIndex));
    }

    public void setPoints(final int bombermanIndex, final int points) {
        D.w("points=" + points);
        players.get(bombermanIndex).info.points = points;
    }

    public int getPoints(final int bombermanIndex) {
        return players.get(bombermanIndex).info.points;
    }

    public void removeBoom(final int boomIndex) {
        getBooms().remove(getBooms().get(boomIndex));
    }

    public void putBoom(Boom boom) {
        booms.add(boom);
    }

    public ArrayList<HiddenObject> getHiddenObjects() {
        return hiddenObjects;
    }

    public ArrayList<Brick> getBlocks() {
        return blocks;
    }

    /**
     * Callers must pass a brick whose truncated position lies inside the grid. The cell is zeroed
     * so movement no longer sees an obstacle there.
     */
    public void removeBrick(Brick brick) {
        blocks.remove(brick);
        map[(int) brick.getPosition().y][(int) brick.getPosition().x] = 0;
    }

    public ArrayList<Npc> getNpcs() {
        return npcs;
    }

    /**
     * Runs the detonation on each client world for the given player.
     */
    public static void boomFirstBomb(final Server server, final int playerId) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.boomFirstBomb(playerId);
            }
        });
    }

    /**
     * Takes the first bomb in list order that belongs to playerId. It is set to BOOM only when the
     * player has a detonator count of at least 1 or has taken the DetonatorPower. With no bomb of
     * that player nothing happens.
     */
    public void boomFirstBomb(int playerId) {
        Bomb bombToBoom = null;
        for (Bomb bomb: bombs) {
            if (bomb.playerId == playerId) {
                bombToBoom = bomb;
                break;
            }
        }
        final Player player = players.get(playerId);
        if (bombToBoom != null && (player.info.detonator >= 1 || player.hasTakenPower(DetonatorPower.class))) {
            bombToBoom.setState(new Bomb.State.BOOM());
        }
    }

    public ArrayList<Boom> getBooms() {
        return booms;
    }

    public ArrayList<Bomb> getBombs() {
        return bombs;
    }

    public ArrayList<Player> getPlayers() {
        return players;
    }

    public Player getBomberman(int index) {
        return players.get(index);
    }

    /**
     * Creates count npcs of type npcNo at the given x and y with z set to 0, each with its own
     * Vector3. Only npcNo values 1 through 8 map to an npc type. The new npcs go into the npcs
     * list only and are not added as world objects.
     */
    public void generateNpcOnPosition(int count, int npcNo, Vector3 position) {
        for (int i = 0; i < count; i++) {
            Npc npc = null;
            switch (npcNo) {
                case 1:
                    npc = new Npc1(this, new Vector3(position.x, position.y, 0));
                    break;
                case 2:
                    npc = new Npc2(this, new Vector3(position.x, position.y, 0));
                    break;
                case 3:
                    npc = new Npc3(this, new Vector3(position.x, position.y, 0));
                    break;
                case 4:
                    npc = new Npc4(this, new Vector3(position.x, position.y, 0));
                    break;
                case 5:
                    npc = new Npc5(this, new Vector3(position.x, position.y, 0));
                    break;
                case 6:
                    npc = new Npc6(this, new Vector3(position.x, position.y, 0));
                    break;
                case 7:
                    npc = new Npc7(this, new Vector3(position.x, position.y, 0));
                    break;
                case 8:
                    npc = new Npc8(this, new Vector3(position.x, position.y, 0));
                    break;
            }
            npc.setTextureRegion(getTextureAtlas());
            npcs.add(npc);
        }
    }

    /**
     * Tops the npc list up to 8. The type follows the stage: below 10 is type 1, below 20 type 2,
     * below 30 type 3, below 40 type 4, else type 5. For example, at stage 25 with 5 npcs, 3
     * type-3 npcs appear at the position. At 8 or more npcs nothing is created.
     */
    public void generateNpcAfterDestroyingObject(Vector3 position) {
        int stageId = getStageId();
        if (npcs.size() < 8) {
            generateNpcOnPosition(8 - npcs.size(),
                    stageId < 10 ? 1 :
                            stageId < 20 ? 2 :
                                    stageId < 30 ? 3 :
                                            stageId < 40 ? 4 : 5,
                    position);
        }
    }

    /**
     * The placing sound plays only when putBomb reports that the bomb was placed.
     */
    public void putBombNoisy(final int playerIndex, final int x, final int y) {
        boolean bombPut = putBomb(players.get(playerIndex), x, y, playerIndex);
        if (bombPut && worldRenderer != null) {
            worldRenderer.playPutingBombSound();
        }
    }

    /**
     * Returns true only when a bomb was placed. The cell must hold no bomb and no brick, with
     * positions truncated to ints, and the player must be under the bomb limit. The limit is
     * info.bombs + 1, or + 2 with BombsPower; with info.bombs=1 and no power, 2 bombs may be out
     * at once. The flame value is info.flames + 1, or + 2 with FlamesPower.
     */
    public boolean putBomb(Player player, int x, int y, int playerId) {
        boolean bombsIntersects = false;
        boolean bricksIntersects = false;
        boolean noFreeBombsOfThisPlayer = false;

        for (Bomb bomb : bombs) {
            if (((int) bomb.getPosition().x == x) && ((int) bomb.getPosition().y == y)) {
                bombsIntersects = true;
                break;
            }
        }
        for (Brick brick : blocks) {
            if (((int) brick.getPosition().x == x) && ((int) brick.getPosition().y == y)) {
                bricksIntersects = true;
                break;
            }
        }
        Bomb newBomb;
        if (!bombsIntersects && !bricksIntersects) {
            int playerDroppedBombs = getPlayerDroppedBombs(playerId);
            if (playerDroppedBombs < player.info.bombs + (player.hasTakenPower(BombsPower.class) ? 2 : 1)) {
                // The boolean argument is true when the player has neither a detonator count nor
                // the DetonatorPower.
                newBomb = new Bomb(this, getTextureAtlas(),
                        new Vector3(x, y, 0),
                        player.info.detonator < 1 && !player.hasTakenPower(DetonatorPower.class),
                        player.info.flames + (!player.hasTakenPower(FlamesPower.class) ? 1 : 2),
                        playerId);
                addWorldObject(newBomb);
                bombs.add(newBomb);
                // The player is now standing on the new bomb.
                player.isInsideBomb = true;
            } else {
                noFreeBombsOfThisPlayer = true;
            }
        }

        return !bombsIntersects && !bricksIntersects && !noFreeBombsOfThisPlayer;
    }

    /**
     * Counts bombs in the list owned by playerId. Removed bombs no longer count, which frees a
     * slot for the limit in putBomb.
     */
    private int getPlayerDroppedBombs(int playerId) {
        int ret = 0;
        for (Bomb bomb: bombs) {
            if (bomb.playerId == playerId) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Looks up both indices before broadcasting, since the clients act on indices. The power is
     * applied through the static increasePowerUp, then the object is marked TAKEN through the
     * static setHiddenObjectState, both via the server.
     */
    void takeAndIncreasePowerUp(Server server, Player player, HiddenObject hiddenObject) {
        final int hiddenObjectsIndex = getHiddenObjects().indexOf(hiddenObject);
        final String objectSimpleClassName = hiddenObject.getClass().getSimpleName();
        final int playerIndex = players.indexOf(player);
        increasePowerUp(server, playerIndex, objectSimpleClassName);
        setHiddenObjectState(server, hiddenObjectsIndex, new HiddenObject.State.TAKEN());
    }

    /**
     * The power is identified by its simple class name and compared against each power class. The
     * name is first recorded as taken, and then exactly one matching branch adjusts the player.
     * Bombs, detonator and flames are counters, the pass powers set flags, speed goes up by 1
     * through setSpeed, and the mystery power starts an invincibility timer.
     */
    private void increasePowerUp(final int playerIndex, final String objectSimpleClassName) {
        final Player player = players.get(playerIndex);
        player.setTakenPower(objectSimpleClassName);
        if (objectSimpleClassName.equals(BombPassPower.class.getSimpleName())) {
            player.info.bombpass = true;
        }
        if (objectSimpleClassName.equals(BombsPower.class.getSimpleName())) {
            player.info.bombs++;
        }
        if (objectSimpleClassName.equals(DetonatorPower.class.getSimpleName())) {
            player.info.detonator++;
            // The gamepad buttons are refreshed only when a game is attached.
            if (game != null) {
                getGameScreen().setPlayingGamepadButtons();
            }
        }
        if (objectSimpleClassName.equals(FlamePassPower.class.getSimpleName())) {
            player.info.flamepass = true;
        }
        if (objectSimpleClassName.equals(FlamesPower.class.getSimpleName())) {
            player.info.flames++;
        }
        if (objectSimpleClassName.equals(SpeedPower.class.getSimpleName())) {
            player.setSpeed(player.info.speed + 1);
        }
        if (objectSimpleClassName.equals(WallPassPower.class.getSimpleName())) {
            player.info.wallpass = true;
        }
        if (objectSimpleClassName.equals(MysteryPower.class.getSimpleName())) {
            player.createInvincibilityTimer();
        }
    }

    /**
     * Assumes the game's screen is a BomberGameScreen. Any other screen type makes the cast throw.
     */
    BomberGameScreen getGameScreen() {
        return (BomberGameScreen) game.getGameScreen();
    }

    /**
     * The brick is looked up by index in the receiving world's blocks list when the runnable runs,
     * not when it is sent.
     */
    public static void removeBrick(final Server server, final int blockIndex) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.removeBrick(world.blocks.get(blockIndex));
            }
        });
    }

    /**
     * Npc top-up runs on the client worlds using the receiving world's npc count and stage.
     */
    public static void generateNpcAfterDestroyingObject(Server server, final Vector3 position) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.generateNpcAfterDestroyingObject(position);
            }
        });
    }

    /**
     * Each receiving world runs its own checks in putBomb, so placement depends on that world's
     * lists.
     */
    public static void putBombNoisy(Server server, final int playerIndex, final int x, final int y) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.putBombNoisy(playerIndex, x, y);
            }
        });
    }

    /**
     * Sends the power by simple class name, so it can be matched by name in the instance method.
     */
    public static void increasePowerUp(Server server, final int bombermanIndex, final String powerUpSimpleClassName) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.increasePowerUp(bombermanIndex, powerUpSimpleClassName);
            }
        });
    }

    public static void removeBombNoisy(Server server, final int bombIndex) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.removeBombNoisy(bombIndex);
            }
        });
    }

    public static void removeObjectNoisy(Server server, final int objectIndex) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.removeObjectNoisy(objectIndex);
            }
        });
    }

    public static void removeObject(Server server, final int objectIndex) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.removeObject(objectIndex);
            }
        });
    }

    public static void putBoom(Server server, final int playerId, final ArrayList<BoomPart.TransferData> boomParts) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.putBoom(playerId, boomParts);
            }
        });
    }

    public static void setBlockState(final Server server, final int blockIndex, final Brick.State state) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.setBlockState(blockIndex, state);
            }
        });
    }

    public static void setBombermanState(final Server server, final int bombermanIndex, final Player.State state) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.setBombermanState(bombermanIndex, state);
            }
        });
    }

    public static void setNpcState(Server server, final int npcIndex, final Npc.State state) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.setNpcState(npcIndex, state);
            }
        });
    }

    public static void setBombState(Server server, final int bombsIndex, final Bomb.State state) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.setBombState(bombsIndex, state);
            }
        });
    }

    public static void setHiddenObjectState(Server server, final int hiddenObjectsIndex, final HiddenObject.State state) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.setHiddenObjectState(hiddenObjectsIndex, state);
            }
        });
    }

    public static void removeNpc(Server server, final int npcIndex) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.removeNpc(npcIndex);
            }
        });
    }

    public static void setPoints(Server server, final int bombermanIndex, final int points) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.setPoints(bombermanIndex, points);
            }
        });
    }

    public static void removeBoom(Server server, final int boomIndex) {
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.removeBoom(boomIndex);
            }
        });
    }

    /**
     * The npc is built with a MOVING state, and the state is set again after positioning. It is
     * added both as a world object and to the npcs list, so a later updateCollectionsAndMap keeps
     * it.
     */
    public void addNpc(Class<? extends Npc> npcClass, float x, float y) {
        D.w("this=" + this);
        D.w("this.isServerWorld=" + isServerWorld);
        Npc npc = WorldObject.getNewWorldObject(this, npcClass, new Npc.State.MOVING());
        npc.setPosition(x, y);
        npc.setState(new Npc.State.MOVING());
        npc.setTextureRegion(getTextureAtlas());
        addWorldObject(npc);
        npcs.add(npc);
    }

    /**
     * Unlike the other wrappers, this passes an extra false to runOnClient.
     */
    public static void addNpc(Server server, final Class<? extends Npc> npcClass, final float x, final float y) {
        D.w("");
        server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
            @Override
            public void run(BomberMaterialWorld world) {
                world.addNpc(npcClass, x, y);
            }
        }, false);
    }
}
