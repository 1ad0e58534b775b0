/*
 * Shows the loading sprite from the "data/load" atlas while a transition is pending, with every
 * gamepad icon and the back icon cleared.
 */
package zalvirex.screen;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import zalvirex.BaseScreen;
import zalvirex.MaterialZalvirex;

public class WaitScreen extends BaseScreen<MaterialZalvirex> {

    TextureRegion loadingTextureRegion;
    SpriteBatch worldSpriteBatch;

    public WaitScreen(MaterialZalvirex game) {
        super(game);
    }

    @Override
    protected String getTextureAtlasPath() {
        return "data/load";
    }

    @Override
    protected void readTextures() {
        super.readTextures();
        loadingTextureRegion = textureAtlas.findRegion("loading");
    }

    @Override
    public void show() {
        super.show();
        game.setGamepadLeftButtonIcons((Sprite) null, null, null, null, null);
        game.setGamepadRightButtonIcons((Sprite) null, null, null, null, null);
        // The batch is created on the first show and reused afterwards.
        if (worldSpriteBatch == null) worldSpriteBatch = new SpriteBatch();
        // The projection is taken after the camera is moved and updated, so the batch uses the
        // matrix of this move.
        worldCamera.position.set(cameraWorldWidth / 2f - 0.5f, cameraWorldHeight / 2f - 0.5f, 0);
        worldCamera.update();
        worldSpriteBatch.setProjectionMatrix(worldCamera.combined);
    }

    @Override
    protected boolean hasBackIcon() {
        return false;
    }

    @Override
    public void render(float delta) {
        // The sprite is drawn as one world unit square in the game viewport; the full viewport is
        // restored before the stage renders.
        game.setGameViewport();
        worldSpriteBatch.begin();
        worldSpriteBatch.draw(loadingTextureRegion, cameraWorldWidth / 2f - 0.5f, cameraWorldHeight / 2f - 0.5f, 1, 1);
        worldSpriteBatch.end();
        game.setFullViewport();
        super.render(delta);
    }
}
