/*
 * Draws a bomber-style world in a fixed layer order and picks event sounds from player states.
 * drawWorldObjects replaces the base index loop with typed groups painted on the shared
 * worldSpriteBatch, which the base render has already begun. Later groups cover earlier ones. The
 * base render calls playMusic each frame while sound is on and the game is not paused. It compares
 * player states with currentSound so each one-shot sound starts once per state change.
 * hasGameSounds returns true, so the base constructor loads the event sounds.
 */
package zalvirex.view;

import zalvirex.Zalvirex;
import zalvirex.controller.WorldController;
import zalvirex.model.Bomb;
import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.Boom;
import zalvirex.model.BoomPart;
import zalvirex.model.Brick;
import zalvirex.model.Player;
import zalvirex.model.hiddenobject.HiddenObject;
import zalvirex.model.npc.Npc;

public class BomberWorldRenderer extends MaterialWorldRenderer<BomberMaterialWorld> {

    public BomberWorldRenderer(Zalvirex parent) {
        super(parent);
    }

    /**
     * The call order is the layering: hidden objects go under bricks, and players and NPCs are
     * drawn last so they sit above bombs and explosions.
     */
    @Override
    void drawWorldObjects(float deltaTime) {
        drawObjects(deltaTime);
        drawBricks(deltaTime);
        if (!WorldController.paused) { // booms are not drawn while paused
            drawBooms(deltaTime);
        }
        drawBombs(deltaTime);
        drawBomberman(deltaTime);
        drawNpcs(deltaTime);
    }

    private void drawObjects(float deltaTime) {
        for (HiddenObject hiddenObject : world.getHiddenObjects()) {
            hiddenObject.render(deltaTime, worldSpriteBatch);
        }
    }

    private void drawBooms(float deltaTime) {
        // A NullPointerException anywhere in these loops is printed and ends explosion drawing for
        // this frame, so the parts not yet reached are skipped.
        try {
            for (Boom boom : world.getBooms()) {
                for (BoomPart boomPart : boom.getParts()) {
                    boomPart.render(deltaTime, worldSpriteBatch);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void drawBombs(float deltaTime) {
        for (Bomb bomb : world.getBombs()) {
            bomb.render(deltaTime, worldSpriteBatch);
        }
    }

    private void drawNpcs(float deltaTime) {
        for (Npc npc : world.getNpcs()) {
            npc.render(deltaTime, worldSpriteBatch);
        }
    }

    private void drawBricks(float deltaTime) {
        for (Brick brick : world.getBlocks()) {
            brick.render(deltaTime, worldSpriteBatch);
        }
    }

    private void drawBomberman(float deltaTime) {
        for (Player bomberMan : world.getPlayers()) {
            // Every player's info must be a Player.Info; any other type throws here.
            if (bomberMan.info.invincibility) {
                worldSpriteBatch.setColor(0.9f, 0.9f, 0.9f, 0.7f); // mark invincibility
            }
            bomberMan.render(deltaTime, worldSpriteBatch);
            // Resets the tint to opaque white so the invincibility tint does not carry over to the
            // next player or to later draws on the batch.
            worldSpriteBatch.setColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Winning has top priority. On the first frame any player is WONGAME, the music stops and
     * level-complete plays once. Every later frame then returns at the currentSound == won check,
     * so no other state can change the sound again.
     */
    @Override
    protected void playMusic() {
        if (!WorldController.soundOn) return;

        if (world.anyPlayerHasState(Player.State.WONGAME.class) && currentSound != CurrentSound.won) {
            stopMusic();
            currentSound = CurrentSound.won;
            sounds.get("level-complete").play(0.8f);
        }
        if (currentSound == CurrentSound.won) {
            return;
        }
        // The dying sound starts only when currentSound is not already dying, so a player who
        // stays in DYING does not restart it each frame.
        if (world.anyPlayerHasState(Player.State.DYING.class) && currentSound != CurrentSound.dying) {
            stopMusic();
            currentSound = CurrentSound.dying;
            sounds.get("dying").play(0.8f);
        }
        // just-died plays once per state change, but the main theme is stopped on every frame
        // while any player is JUSTDIED.
        if (world.anyPlayerHasState(Player.State.JUSTDIED.class)) {
            if (currentSound != CurrentSound.justDied) {
                currentSound = CurrentSound.justDied;
                sounds.get("just-died").play(0.8f);
            }
            stopMainTheme();
        }
        if (world.anyPlayerHasState(Player.State.LOSTGAME.class) ||
                world.anyPlayerHasState(Player.State.WONGAME.class)) {
            stopMainTheme();
        }
        // Walking only records the state and plays nothing. Leaving it resets currentSound to
        // none, so the next dying or just-died state counts as new.
        if (world.anyPlayerHasState(Player.State.WALKING.class)) {
            if (currentSound != CurrentSound.walking) {
                currentSound = CurrentSound.walking;
            }
        } else {
            if (currentSound == CurrentSound.walking) {
                currentSound = CurrentSound.none;
            }
        }
    }

    /**
     * Returning true makes the base loadSounds fill the sound map and lets stopSound look up
     * names.
     */
    @Override
    boolean hasGameSounds() {
        return true;
    }

}
