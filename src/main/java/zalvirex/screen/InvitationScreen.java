/*
 * Asks the player to accept or decline an invitation, showing the inviter's name centred on screen
 * under an icon title bar. The result goes to the OnFinishedListener given at construction, which
 * must not be null. Releasing the right button accepts, unless it was swiped left, which declines.
 * Releasing the left button always declines.
 */
package zalvirex.screen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

import zalvirex.BaseScreen;
import zalvirex.MaterialZalvirex;

public class InvitationScreen extends BaseScreen<MaterialZalvirex> {
    String inviterName;
    TextureRegion titleTextureRegion;
    /**
     * Receives true for accept and false for decline. It may be called on every matching button
     * release.
     */
    OnFinishedListener onFinishedListener;

    public interface OnFinishedListener {
        public void onFinished(boolean isAccepted);
    }

    public InvitationScreen(MaterialZalvirex game, String inviterName, OnFinishedListener onFinishedListener) {
        super(game);
        this.inviterName = inviterName;
        this.onFinishedListener = onFinishedListener;
    }

    @Override
    public void show() {
        super.show();

        game.setGamepadLeftButtonIcons(null, null, null, null, game.closeIconSprite);
        game.setGamepadRightButtonIcons(null, null, null, null, game.playIconSprite);
    }

    @Override
    protected void initViews() {
        super.initViews();

        Table table = new Table(game.skin);
        table.setFillParent(true);
        stage.addActor(table);

        Label label = new Label(inviterName, game.skin);
        // The label spans the full width with centred text, at half the screen height.
        label.setY(height / 2);
        label.setWidth(width);
        label.setAlignment(Align.center);
        table.addActor(label);
    }

    @Override
    protected void initTextures() {
        super.initTextures();
        // Loaded from the icons atlas named by getTextureAtlasPath.
        titleTextureRegion = textureAtlas.findRegion("mp_web_missed");
    }

    @Override
    protected String getTextureAtlasPath() {
        return "data/icons";
    }

    @Override
    public void buttonPressed(int playerId, ButtonType buttonType, SwipeType swipeType,
                              PressType pressType, int source) {
        // A left swipe on the right button counts as a decline. Every other release of the right
        // button accepts.
        if (buttonType == ButtonType.RIGHT && pressType == PressType.UP) {
            if (swipeType == SwipeType.LEFT) {
                onFinishedListener.onFinished(false);
            } else {
                onFinishedListener.onFinished(true);
            }
        }

        if (buttonType == ButtonType.LEFT && pressType == PressType.UP) {
            onFinishedListener.onFinished(false);
        }
    }

    @Override
    public void render(float delta) {
        // The title bar is drawn before the stage, so stage actors appear over it.
        drawTitlebar(titleTextureRegion, false);
        super.render(delta);
    }
}
