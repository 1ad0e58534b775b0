/*
 * Builds the stage-1 layout: an inset margin frame with no pillars, soft bricks or NPCs, the
 * players lined up on its middle row, and an IDLE Location on the first player's start cell.
 * playerX and playerY are set before generatePlayers, which reads them.
 */
package zalvirex.generator;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import zalvirex.D;
import zalvirex.SavedData;
import zalvirex.model.Location;
import zalvirex.model.World;
import zalvirex.model.WorldObject;
import zalvirex.model.hiddenobject.HiddenObject;
import zalvirex.screen.GameScreen;

public class Stage1Generator extends Generator {
    @Override
    public void createLevel(SavedData prefs, World.Info worldInfo, int playerCount,
                            GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener) {
        if (worldInfo == null) throw new Error("Invalid info="+worldInfo);
        this.info = worldInfo;
        this.prefs = prefs;
        generateMarginBricks();
        D.w("info.height="+info.height);
        playerX = 1;
        // In a height-13 world this is row 6, inside the frame rows 4 and 8.
        playerY = info.height/2;
        generatePlayers(info, playerCount, updatePlayerInfoTextureListener);
        WorldObject.Info locationInfo = new WorldObject.Info<>(Location.class,
                new Vector3(1,playerY,0), HiddenObject.State.getDefault());
        locationInfo.state = new HiddenObject.State.IDLE();
        info.worldObjects.add(locationInfo);
    }

    @Override
    Vector2 getPlayerRelativePosition(int playerIndex) {
        float deltaX = 0;
        // Indexes 0 to 3 stand on whole cells 0 to 3 to the right; from index 4 they fill the half
        // cells 0.5, 1.5 and so on.
        if (playerIndex >= 4) {
            deltaX = 1f/2+(playerIndex-4);
        } else {
            deltaX = playerIndex;
        }
        return new Vector2(deltaX, 0);
    }

    @Override
    protected void generateMarginBricks() {
        // Insetting four rows on each side leaves a corridor of three interior rows in a height-13
        // world.
        generateMarginBricks(0, 4);
    }
}
