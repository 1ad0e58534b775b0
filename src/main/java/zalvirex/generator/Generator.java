/*
 * Builds a stage's starting layout by appending object descriptions to a World.Info: a margin
 * frame, a grid of hard pillars, the players, random soft bricks hiding a door and one power, and
 * a mix of NPC types. Every placement method reads info, playerX and playerY, so they only work
 * after createLevel has set them. The NPC mix comes from a difficulty model. Each stage gets a
 * budget that grows geometrically with the stage number. That budget is spent first on the
 * strongest type the stage allows, then greedily on weaker types. Random cells are redrawn until
 * they avoid bricks and a radius around the start cell.
 */
package zalvirex.generator;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import zalvirex.D;
import zalvirex.Helper;
import zalvirex.SavedData;
import zalvirex.model.Brick;
import zalvirex.model.HardBrick;
import zalvirex.model.MarginBrick;
import zalvirex.model.Player;
import zalvirex.model.SoftBrick;
import zalvirex.model.World;
import zalvirex.model.WorldObject;
import zalvirex.model.hiddenobject.BombPassPower;
import zalvirex.model.hiddenobject.BombsPower;
import zalvirex.model.hiddenobject.DetonatorPower;
import zalvirex.model.hiddenobject.Door;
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
import zalvirex.screen.GameScreen;

public class Generator {
    /**
     * The world being filled, stored by createLevel and read by every placement and collision
     * check.
     */
    World.Info info;
    /**
     * Grid cell of the first player's start; the other players are offset from it and both
     * distance rules measure from it.
     */
    int playerX;
    int playerY;
    SavedData prefs;
    /**
     * Composition string from the previous stage-based generateNpcs call, compared only to flag
     * two consecutive stages with the same mix in the log.
     */
    String prevStageNpcs = "";

    /**
     * Growth factor of the stage at which each NPC type first appears.
     */
    double npcTypeFirstStageIncrease = 1.547;
    /**
     * Radii for isCloseToPlayer: an NPC needs dx²+dy² of at least 16 from the start cell, a soft
     * brick at least 4.
     */
    int minNpcDistToPlayer = 4;
    int minBrickDistToPlayer = 2;

    /**
     * Logs difficulty and first stage for types 1 to 9, then the mix of stages 1 to 51; this also
     * overwrites prevStageNpcs.
     */
    public void debugAllStages() {
        for (int npcType=1; npcType<=9; npcType++) {
            int firstStage = getFirstStage(npcType);
            double difficulty = getNpcDifficulty(npcType);
            D.w("N"+npcType+": difficulty="+(Math.round(difficulty*10)/10.0)+", firstStage="+firstStage);
        }

        for (int stage=1; stage<=51; stage++) {
            generateNpcs(stage, true);
        }
    }
    /**
     * ceil(1.547^type): types 1 to 9 first appear at stages 2, 3, 4, 6, 9, 14, 22, 33 and 51.
     */
    private int getFirstStage(int npcType) {
        return (int) Math.ceil(Math.pow(npcTypeFirstStageIncrease, npcType));
    }
    /**
     * floor of the base-1.547 logarithm, agreeing with getFirstStage for stages up to 51; stage 1
     * gives 0 and stage 5 gives 3 (ln 5 / ln 1.547 ≈ 3.69).
     */
    private int getMaxNpcType(int stage) {
        return (int) Math.floor(Math.log(stage)/Math.log(npcTypeFirstStageIncrease));
    }

    /**
     * The result equals 113.64^((stage+19)/69): about 3.94 at stage 1, 4.84 at stage 4 and 5.19 at
     * stage 5.
     */
    double getStageDifficulty(int stage) {
        // Ten type-8 NPCs plus 0.5: 11.31 × 10 + 0.5 ≈ 113.64.
        double stage01Difficulty = getNpcDifficulty(8)*10+0.5;
        // grows geometrically and reaches stage01Difficulty at stage 50
        double difficulty = Math.pow(Math.pow(stage01Difficulty, 1.0/69), stage+19.0);
        return difficulty;
    }

    int getStageMaxNpcs(int stage, int npcType) {
        return getMaxNpcs(getStageDifficulty(stage), npcType);
    }

    /**
     * Truncates toward zero, so a budget of 5.19 fits (int)(5.19/2) = 2 type-3 NPCs; a negative
     * budget gives 0 or less.
     */
    int getMaxNpcs(double difficulty, int npcType) {
        double npcDifficulty = getNpcDifficulty(npcType);
        return (int) (difficulty / npcDifficulty);
    }

    /**
     * Generate HashMap<NpcType,MaxNpcsOfType> structure.
     */
    public HashMap<Integer, Integer> generateNpcs(int stage, boolean print) {
        HashMap<Integer, Integer> npcs = new HashMap<>();
        double stageDifficulty = getStageDifficulty(stage);
        // Stage 1 computes type 0 and is raised to type 1.
        int maxNpcType = getMaxNpcType(stage);
        if (maxNpcType < 1) {
            maxNpcType = 1;
        }
        // Stages firstStage..lastStage form the run that shares maxNpcType as its strongest type;
        // for type 3 that is 4..5.
        int firstStage = getFirstStage(maxNpcType);
        int lastStage = getFirstStage(maxNpcType+1)-1;
        // What the last stage of the run can afford of the strongest type; earlier stages of the
        // run scale toward it.
        int maxNpcs = getStageMaxNpcs(lastStage, maxNpcType);
        double percent = getPercent(firstStage, stage, lastStage);
        // A run's first stage gets a single strongest NPC, its last stage the full count, and
        // stages between interpolate from 1 to maxNpcs-1, cast down. Stage 4 gets 1 type-3 NPC and
        // stage 5 gets 2. Stage 1 lies before its run 2..2, so its percent is 0 and it also gets
        // 1.
        if (stage == firstStage) {
            maxNpcs = 1;
        } else if (stage != lastStage) {
            maxNpcs = (int) getValue(Math.min(1,maxNpcs), percent, Math.max(1,maxNpcs-1));
        }
        // Spends count × per-NPC difficulty, e.g. 2 × 2.0 = 4.0 for stage 5.
        double stageDifficulty2 = generateNpc(npcs, maxNpcs, maxNpcType);
        String npcSizes = " "+maxNpcs+"*N"+maxNpcType;

        // fill the remaining difficulty with weaker NPC types
        double difficultyLeft = stageDifficulty-stageDifficulty2;
        // Greedy from strong to weak with the budget recomputed after each type. Stage 5 has 5.19
        // − 4.0 = 1.19 left, which fits no type-2 NPC (1.41) but one type-1, giving " 2*N3 1*N1".
        // Stage 4 has 4.84 − 2.0 = 2.84 left, which takes two type-2 NPCs. Counts of 0 or below
        // are skipped.
        for (int npcType=maxNpcType-1; npcType>=1; npcType--) {
            int maxNpcs2 = getMaxNpcs(difficultyLeft, npcType);
            if (maxNpcs2 > 0) {
                stageDifficulty2 += generateNpc(npcs, maxNpcs2, npcType);
                npcSizes += " " + maxNpcs2+"*N"+npcType;
                difficultyLeft = stageDifficulty-stageDifficulty2;
            }
        }
        // The trailing marker appears when this mix string equals the previous call's.
        if (print) {
            D.w("Stage "+stage+", d="+(Math.round(stageDifficulty2*10)/10.0)+", npcs="+npcSizes+(prevStageNpcs.equals(npcSizes) ? " !!!!!!!" : ""));
        }
        // Updated on every call, printed or not.
        prevStageNpcs = npcSizes;
        return npcs;
    }

    double generateNpc(HashMap<Integer,Integer> npcs, int legNpcs, int npcType) {
        // HashMap.put replaces any earlier count stored for the same type.
        npcs.put(npcType, legNpcs);
        return legNpcs * getNpcDifficulty(npcType);
    }

    /**
     * Gets the difficulty of one NPC of the given type: sqrt(2)^(npcType-1).
     */
    double getNpcDifficulty(int npcType) {
        double difficultyIncrement = Math.pow(2, 0.5); // 1.41 per type
        // Dividing by one increment makes type 1 cost 1.0, type 2 about 1.41 and type 8 about
        // 11.31.
        return Math.pow(difficultyIncrement, npcType) / difficultyIncrement;
    }

    /**
     * Types 1 to 8 map to their classes; 0 and any other value give null.
     */
    Class<?> getNpcClass(int npcType) {
        switch (npcType) {
            case 0: return null;
            case 1: return Npc1.class;
            case 2: return Npc2.class;
            case 3: return Npc3.class;
            case 4: return Npc4.class;
            case 5: return Npc5.class;
            case 6: return Npc6.class;
            case 7: return Npc7.class;
            case 8: return Npc8.class;
        }
        return null;
    }

    /**
     * Offsets from the start cell: index 0 stays, 1 and 2 move one cell to +x and −x, 3 one cell
     * to +y. Indexes 4 and 5 move half a cell to +x and −x, 6 and 7 half and a quarter cell to +y.
     * Higher indexes stay at (0,0).
     */
    Vector2 getPlayerRelativePosition(int playerIndex) {
        float deltaX = 0;
        if (playerIndex == 5) deltaX = -1f/2;
        else if (playerIndex == 4) deltaX = 1f/2;
        else if (playerIndex == 2) deltaX = -1;
        else if (playerIndex == 1) deltaX = 1;
        float deltaY = 0;
        if (playerIndex == 7) deltaY = 1/4f;
        else if (playerIndex == 6) deltaY = 1f/2;
        else if (playerIndex == 3) deltaY = 1;
        return new Vector2(deltaX, deltaY);
    }

    /**
     * Existing Player.Info entries are reused in list order and repositioned, and new ones are
     * appended only for indexes past them, so a world that already holds players gets no
     * duplicates. Entries beyond playerCount are left untouched.
     */
    void generatePlayers(World.Info worldInfo, int playerCount, GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        ArrayList<Player.Info> players = new ArrayList<>();
        for (int i=0; i<worldInfo.worldObjects.size(); i++) {
            WorldObject.Info worldObjectInfo = worldInfo.worldObjects.get(i);
            if (worldObjectInfo instanceof Player.Info) {
                players.add((Player.Info) worldObjectInfo);
            }
        }
        for (int playerIndex=0; playerIndex<playerCount; playerIndex++) {
            Vector2 relXY = getPlayerRelativePosition(playerIndex);
            Player.Info player = null;
            boolean isNewPlayer = playerIndex >= players.size();
            if (!isNewPlayer) {
                player = players.get(playerIndex);
            }
            // Start cell plus offset; updatePlayer adds another 0.01 to each coordinate.
            float playerX2 = playerX + relXY.x;
            float playerY2 = playerY + relXY.y;
            player = updateOrCreatePlayer(player, playerX2, playerY2, playerIndex+1, playerCount, updatePlayerInfoTextureListener);
            if (isNewPlayer) {
                worldInfo.worldObjects.add(player);
            }
        }
    }

    /**
     * Order matters: margin and pillars plus playerX/playerY must exist before soft bricks and
     * NPCs, whose placement rejects brick cells and cells near the start. hiddenPowerName must be
     * set before generateBricks reads it.
     */
    public void createLevel(SavedData prefs, World.Info worldInfo, int playerCount,
                            GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        if (worldInfo == null) throw new Error("Invalid worldInfo="+ worldInfo);
        this.info = worldInfo;
        this.prefs = prefs;
        generateMarginBricks();
        generateHardBricks();
        // For width 31 the start cell is (15,1), the interior row next to margin row 0.
        playerX = info.width/2;
        playerY = 1;
        generatePlayers(info, playerCount, updatePlayerInfoTextureListener);

        // Each stageId from 1 to 50 appears in exactly one of the lists below; any other stageId
        // keeps the hiddenPowerName already in info.
        int stageId = info.stageId;
        if (stageId == 1 || stageId == 7 || stageId == 15 || stageId == 27 || stageId == 38)
            info.hiddenPowerName = FlamesPower.class.getSimpleName();
        if (stageId == 2 || stageId == 5 || stageId == 6 || stageId == 11 || stageId == 12 || stageId == 17 || stageId == 19 || stageId == 23 || stageId == 28 || stageId == 32)
            info.hiddenPowerName = BombsPower.class.getSimpleName();
        if (stageId == 3 || stageId == 8 || stageId == 13 || stageId == 20 || stageId == 22 || stageId == 24 || stageId == 29 || stageId == 33 || stageId == 37 || stageId == 41 || stageId == 44 || stageId == 48)
            info.hiddenPowerName = DetonatorPower.class.getSimpleName();

        if (stageId == 4)
            info.hiddenPowerName = SpeedPower.class.getSimpleName();

        if (stageId == 9 || stageId == 14 || stageId == 18 || stageId == 21 || stageId == 25 || stageId == 35 || stageId == 43 || stageId == 47)
            info.hiddenPowerName = BombPassPower.class.getSimpleName();
        if (stageId == 10 || stageId == 16 || stageId == 31 || stageId == 39 || stageId == 42 || stageId == 46)
            info.hiddenPowerName = WallPassPower.class.getSimpleName();

        if (stageId == 30 || stageId == 36 || stageId == 49)
            info.hiddenPowerName = FlamePassPower.class.getSimpleName();

        if (stageId == 26 || stageId == 34 || stageId == 40 || stageId == 45 || stageId == 50)
            info.hiddenPowerName = MysteryPower.class.getSimpleName();

        // One soft brick per three interior cells: a 31×13 world gets 29 × 11 / 3 = 106.
        generateBricks((info.width-2) * (info.height-2) / 3);
        generateAllNpc(stageId);
    }

    /**
     * Pillars go on cells with both coordinates even, from 2 up to but not including width-2 and
     * height-2; for width 31 that is x = 2, 4, …, 28.
     */
    protected void generateHardBricks() {
        for (int x=2; x<info.width-2; x++)
        for (int y=2; y<info.height-2; y++)
        if (x%2==0 && y%2==0)
        info.worldObjects.add(new WorldObject.Info<>(HardBrick.class, new Vector3(x,y,0),
                Brick.State.getDefault()));
    }

    /**
     * The stage overload of generateNpcs only computes type→count; the (count, type) overload then
     * places each group.
     */
    private void generateAllNpc(int stage) {
        HashMap<Integer,Integer> npcs = generateNpcs(stage, false);
        for (int npcType : npcs.keySet()) {
            int maxNpcs = npcs.get(npcType);
            generateNpcs(maxNpcs, npcType);
        }
    }

    /**
     * Places legBricks soft bricks on random cells, then appends the door and power, each sharing
     * the cell of an earlier soft brick.
     */
    private void generateBricks(int legBricks) {
        Random random = new Random();
        int x=0;
        int y=0;
        WorldObject.Info doorInfo=null;
        WorldObject.Info powerInfo=null;
        int bricks = 0;
        while (bricks < legBricks) {
            // shift x-pos if on both even number
            boolean isLegPosition = false;
            while (!isLegPosition) {
                // Draws from the interior; an even/even cell is a pillar position, so x moves one
                // right. When width-2 is even, that shift can reach the margin column, which
                // isBrickOnPosition then rejects.
                x=random.nextInt(this.info.width-2)+1;
                y=random.nextInt(this.info.height-2)+1;
                if (x%2==0 && y%2==0) x++;
                // Keeps drawing until a cell is at least distance 2 from the start and holds no
                // brick; each check scans the whole object list.
                isLegPosition = !isCloseToPlayer(x, y, minBrickDistToPlayer)
                        && !isBrickOnPosition(x, y);
            }
            info.worldObjects.add(new WorldObject.Info<>(SoftBrick.class,
                new Vector3(x, y, 0), Brick.State.getDefault()));
            // the first brick hides the door, the second one the stage power
            if (doorInfo == null) {
                doorInfo = new WorldObject.Info<>(Door.class, new Vector3(x,y,0),
                    HiddenObject.State.getDefault());
            } else if (powerInfo == null) {
                // The simple class names differ, so at most one of these checks matches the name
                // createLevel chose.
                if (info.hiddenPowerName.equals(FlamesPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(FlamesPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(BombsPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(BombsPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(SpeedPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(SpeedPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(BombPassPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(BombPassPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(WallPassPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(WallPassPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(DetonatorPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(DetonatorPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(FlamePassPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(FlamePassPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
                if (info.hiddenPowerName.equals(MysteryPower.class.getSimpleName())) {
                    powerInfo = new WorldObject.Info<>(MysteryPower.class, new Vector3(x, y, 0),
                            HiddenObject.State.getDefault());
                }
            }
            bricks++;
        }
        // Both are appended only after all soft bricks are in the list.
        info.worldObjects.add(doorInfo);
        info.worldObjects.add(powerInfo);
    }

    /**
     * Compares squared distance to avoid a square root. With the start at (15,1) and minDist 4,
     * (15,4) counts as close because 9 < 16; (15,5) does not, at exactly 16.
     */
    boolean isCloseToPlayer(int x, int y, int minDist) {
        int dx = x - playerX;
        int dy = y - playerY;
        return (dx*dx+dy*dy) < minDist*minDist;
    }

    /**
     * Matches any object at exactly this cell whose class Helper.isSubClassOfSuperClass accepts
     * against Brick, which covers margin, hard and soft bricks alike.
     */
    boolean isBrickOnPosition(int x, int y) {
        for (WorldObject.Info worldObjectInfo : info.worldObjects) {
            Class<?> worldObjectClass = Helper.getClass(worldObjectInfo.cls);
            if (Helper.isSubClassOfSuperClass(worldObjectClass, Brick.class) && worldObjectInfo.getPosition().x == x && worldObjectInfo.getPosition().y == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only bricks and the start-cell radius are checked, so NPCs of this or earlier calls may
     * share a cell. There is no even/even shift here; pillar cells are rejected as bricks and
     * redrawn.
     */
    public void generateNpcs(int legNpcs, int npcType) {
        Random random = new Random();
        int x=0, y=0;
        int npcs = 0;
        while (npcs < legNpcs) {
            boolean isLegPosition = false;
            while (!isLegPosition) {
                x=random.nextInt(info.width-2)+1;
                y=random.nextInt(info.height-2)+1;
                isLegPosition = !isCloseToPlayer(x, y, minNpcDistToPlayer)
                        && !isBrickOnPosition(x, y);
            }
            WorldObject.Info npc = generateNpc(npcType, x,y);
            info.worldObjects.add(npc);
            npcs++;
        }
    }

    /**
     * Uses the class's full name rather than a Class object; npcType must be one that getNpcClass
     * maps, 1 to 8.
     */
    WorldObject.Info generateNpc(int npcType, int x, int y) {
        return new WorldObject.Info<>(getNpcClass(npcType).getName(),
                new Vector3(x,y,0), Npc.State.getDefault());
    }

    Player.Info updateOrCreatePlayer(Player.Info player, float playerX2, float playerY2, int playerId, int playerCount, GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        // The origin is a placeholder that updatePlayer overwrites.
        if (player == null) player = new Player.Info(Player.class, new Vector3(0,0,0));
        return updatePlayer(player, playerX2, playerY2, playerId, playerCount, updatePlayerInfoTextureListener);
    }

    Player.Info updatePlayer(Player.Info player, float playerX2, float playerY2, int playerId, int playerCount, GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        // Only a position with both coordinates below 1, the margin corner cell (0,0), is refused.
        if (playerX2 >= 1 || playerY2 >= 1) {
            player.position.x = playerX2+0.01f;
            player.position.y = playerY2+0.01f;
        } else {
            throw new Error("Invalid playerX="+ playerX2 +", playerY="+playerY2);
        }
        player.state = new Player.State.IDLE();
        // The listener gets the 1-based id and the total player count.
        updatePlayerInfoTextureListener.updatePlayerInfoTexture(player, playerId, playerCount);
        return player;
    }

    protected void generateMarginBricks() {
        generateMarginBricks(0,0);
    }

    /**
     * Frame inset by minX columns and minY rows on each side: (0,4) in a height-13 world puts rows
     * at y=4 and y=8, with columns at x=0 and x=width-1 between them.
     */
    protected void generateMarginBricks(int minX, int minY) {
        int maxX = info.width-1-minX;
        int maxY = info.height-1-minY;
        for (int x=minX; x<=maxX; x++) {
            info.worldObjects.add(new WorldObject.Info<>(MarginBrick.class, new Vector3(x,minY,0),
                    Brick.State.getDefault()));
            info.worldObjects.add(new WorldObject.Info<>(MarginBrick.class, new Vector3(x,maxY,0),
                    Brick.State.getDefault()));
        }
        // Side columns run strictly between minY and maxY, because the rows already hold those cells.
        for (int y=minY+1; y<maxY; y++) {
            info.worldObjects.add(new WorldObject.Info<>(MarginBrick.class, new Vector3(minX,y,0),
                    Brick.State.getDefault()));
            info.worldObjects.add(new WorldObject.Info<>(MarginBrick.class, new Vector3(maxX,y,0),
                    Brick.State.getDefault()));
        }
    }

    /**
     * Position of value in min..max, clamped to 0..1; when min equals max the early returns avoid
     * dividing by zero, e.g. stage 1 in run 2..2 gives 0.
     */
    double getPercent(double min, double value, double max) {
        if (value <= min) return 0;
        else if (value >= max) return 1;
        return (value-min) / (max-min);
    }

    /**
     * Linear interpolation clamped at both ends: min 1, max 5, percent 0.5 gives 3.0, which
     * generateNpcs truncates.
     */
    double getValue(double min, double percent, double max) {
        if (percent <= 0) return min;
        else if (percent >= 1) return max;
        return min + (max-min) * percent;
    }
}
