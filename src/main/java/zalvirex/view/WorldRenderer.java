/*
 * Generic base renderer that holds the world, the game, a Renderer3D slot and the last texture
 * atlas. Texture updates go through updateWorldObjectsTextures, which stores the atlas so
 * reapplyTextures can repeat it, and passes it to the world when one is set. The gamepad help
 * methods post their work to the game's render thread with a zero delay instead of running it on
 * the caller's thread. onWorldReady is an empty hook that subclasses call after a resize once a
 * world exists.
 */
package zalvirex.view;

import zalvirex.BaseScreen;
import zalvirex.Zalvirex;
import zalvirex.ZalvirexTextureAtlas;
import zalvirex.model.World;

/**
 * Render objects inside of the world
 */
public class WorldRenderer<W extends World> {
    protected W world;
    public Zalvirex game;
    public Renderer3D renderer3D;
    ZalvirexTextureAtlas textureAtlas;

    public WorldRenderer(Zalvirex game) {
        this.game = game;
    }

    public void reapplyTextures() {
        // Uses the atlas from the last updateWorldObjectsTextures call, which is null if none has
        // happened yet.
        initTextures(textureAtlas);
    }

    public void initTextures(ZalvirexTextureAtlas textureAtlas) {
        updateWorldObjectsTextures(textureAtlas);
    }

    public void updateWorldObjectsTextures(ZalvirexTextureAtlas textureAtlas) {
        this.textureAtlas = textureAtlas;
        // With no world yet, the atlas is only stored, ready for a later reapply.
        if (world != null) {
            world.updateWorldObjectsTextures(textureAtlas);
        }
    }

    public void showGamepadButtonSwipeHelp(final BaseScreen.SwipeType swipeType) {
        // swipeType is final so the posted runnable can capture it; the help is shown with the
        // left button sprite.
        game.runOnRenderThreadDelayed(new Zalvirex.DelayedRunnable(0f) {
            @Override
            public void run() {
                WorldRenderer.this.game.showGamepadButtonSwipeHelp(WorldRenderer.this.game.gamepad1PLeftButtonSprite, swipeType);
            }
        });
    }

    public void setGamepadButtonPressHelp() {
        game.runOnRenderThreadDelayed(new Zalvirex.DelayedRunnable(0f) {
            @Override
            public void run() {
                WorldRenderer.this.game.setGamepadButtonPressHelp(WorldRenderer.this.game.gamepad1PRightButtonSprite);
            }
        });
    }

    /**
     * Empty by default; MaterialWorldRenderer.resize calls it only when world is not null.
     */
    public void onWorldReady() {

    }

}
