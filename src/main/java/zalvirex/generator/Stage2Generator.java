/*
 * Builds the stage-2 layout: the full margin frame and pillar grid, a column of soft bricks at
 * x=7, the players at the left end of the middle row and one type-1 NPC at the right end of that
 * row. No door, power or random placement happens here.
 */
package zalvirex.generator;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import zalvirex.SavedData;
import zalvirex.model.Brick;
import zalvirex.model.SoftBrick;
import zalvirex.model.World;
import zalvirex.model.WorldObject;
import zalvirex.model.npc.Npc;
import zalvirex.model.npc.Npc1;
import zalvirex.screen.GameScreen;

public class Stage2Generator extends Generator {
    @Override
    public void createLevel(SavedData prefs, World.Info worldInfo, int playerCount,
                            GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        if (worldInfo == null) throw new Error("Invalid info="+worldInfo);
        this.info = worldInfo;
        this.prefs = prefs;
        playerX = 1;
        playerY = info.height/2;
        generateMarginBricks();

        generateHardBricks();

        // column of soft bricks at x=7, y=1..9
        int y=0;
        // Pre-increment yields y = 1 to 9; x = 7 is odd, so no cell of the column falls on a
        // pillar.
        while (y<9){
            info.worldObjects.add(new WorldObject.Info<>(SoftBrick.class,new Vector3(7,++y,0),Brick.State.getDefault()));
        }
        generatePlayers(info, playerCount, updatePlayerInfoTextureListener);
        // Last interior column, on the players' row.
        WorldObject.Info npcInfo = new WorldObject.Info<>(Npc1.class,
             new Vector3(info.width-2,playerY,0), Npc.State.getDefault());
        info.worldObjects.add(npcInfo);
    }

    @Override
    Vector2 getPlayerRelativePosition(int playerIndex) {
        float deltaX = 0;
        // Whole-cell offsets for indexes 0 to 3, half-cell offsets from index 4, all along the
        // row.
        if (playerIndex >= 4) {
            deltaX = 1f/2+(playerIndex-4);
        } else {
            deltaX = playerIndex;
        }
        return new Vector2(deltaX, 0);
    }
}
