/*
 * Waits for game controllers before a multiplayer game on one device. Every frame it polls how
 * many controllers are connected and stores that count in playersCount and the "x n/8" label, then
 * draws the title bar and a gamepad image. A right-button release with a left swipe goes back to
 * the intro screen. Any other right release tries to start. Starting needs at least two
 * controllers; it then configures the shared game screen for a direct connection with that many
 * players, and goes either to loading or to the win screen.
 */
package zalvirex.screen;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import zalvirex.BaseScreen;
import zalvirex.MaterialZalvirex;
import zalvirex.controller.Client;

public class ControllersConnectionScreen extends BaseScreen<MaterialZalvirex> {
    /**
     * The initial 8 is overwritten by updateConnectedControllers in initViews and on every render,
     * so it tracks the current number of controllers.
     */
    int playersCount = 8;
    private int minPlayersCount = 2;

    Label infoLabel;
    Label connectedLabel;

    TextureRegion titleTextureRegion;
    TextureRegion gamepadTextureRegion;

    public ControllersConnectionScreen(MaterialZalvirex game) {
        super(game);
    }

    @Override protected void initTextures() {
        super.initTextures();
    }

    @Override public void show() {
        super.show();
        game.setGamepadLeftButtonIcons((Sprite)null, null, null, null);
        // The right button shows a back arrow and a done icon, matching buttonPressed: swipe left
        // goes back, any other release starts.
        game.setGamepadRightButtonIcons(new Sprite(game.arrowLeftIconSprite), null, null, null, game.doneIconSprite);
    }

    @Override protected String getTextureAtlasPath() {
        return "data/icons";
    }

    @Override public void render(float delta) {
        // The count is polled each frame, so the label and playersCount follow connects and
        // disconnects without relying on the listener callbacks.
        updateConnectedControllers();
        drawTitlebar(titleTextureRegion, false);
        // The gamepad image is drawn in the game viewport, then the full viewport is restored
        // before super.render draws the stage.
        game.setGameViewport();
        pixelSpriteBatch.begin();
        pixelSpriteBatch.draw(gamepadTextureRegion, width * 0.405f, height * 0.46f,
                gamepadTextureRegion.getRegionWidth(), gamepadTextureRegion.getRegionHeight());
        pixelSpriteBatch.end();
        game.setFullViewport();
        super.render(delta);
    }

    @Override protected void initViews() {
        super.initViews();
        titleTextureRegion = textureAtlas.findRegion("mp_ondevice_wc");

        infoLabel = new Label("", game.skin);
        infoLabel.setX(width * 0.1f);
        infoLabel.setY(height * 0.1f);
        game.setFont(infoLabel, game.smallBitmapFont);
        stage.addActor(infoLabel);

        // Placeholder text, replaced by the first updateConnectedControllers call a few steps
        // below.
        connectedLabel = new Label("x ?/8", game.skin);
        connectedLabel.setX(width * 0.5f);
        connectedLabel.setY(height * 0.465f);
        stage.addActor(connectedLabel);
        connectedLabel.setVisible(true);

        gamepadTextureRegion = textureAtlas.findRegion("gamepad");
        // This must come after connectedLabel is created, since the update writes to it.
        updateConnectedControllers();

    }

    void updateConnectedControllers() {
        final int size = Controllers.getControllers().size;
        playersCount = size;
        connectedLabel.setText("x " + size + "/8");
    }


    @Override public void buttonPressed(int playerNumber, ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        if(buttonType == ButtonType.RIGHT && pressType == PressType.UP) {
            if (swipeType == SwipeType.LEFT) {
                game.setScreen(game.introScreen);
            } else {
                startMPOnSameDevice();
            }
        }
    }

    void setFont(Label label) {
        // Copies the style, so that setting white text does not change other labels that share the
        // original style object.
        Label.LabelStyle font = new Label.LabelStyle(label.getStyle());
        font.fontColor = Color.WHITE;
        label.setStyle(font);

        label.setWidth(width * 0.1f);
        label.setAlignment(Align.center);
    }

    /**
     * With fewer than two controllers, only a hint is shown. For example, with three controllers
     * the game screen gets playersCount 3, gameId "3", and the local playerId is 0.
     */
    protected void startMPOnSameDevice() {
        final int controllers = playersCount;
        if (controllers < minPlayersCount) {
            infoLabel.setText("Connect at least " + minPlayersCount + " controllers");
            return;
        }
        game.setSecondPlayerControlsActive(false, true);
        game.gameScreen.connectionMode = Client.ConnectionMode.DIRECT;
        game.gameScreen.playersCount = controllers;
        game.gameScreen.gameId = String.valueOf(controllers);
        game.playerId = 0;
        if (!game.gameScreen.hasWon()) {
            game.showLoadingScreen();
        } else {
            game.goToWinScreen();
        }
    }



    @Override public void onControllerConnected(Controller controller) {
        infoLabel.setText("Connected: " + controller.getName());
    }

    @Override public void onControllerDisconnected(Controller controller) {
        infoLabel.setText("Disconnected: " + controller.getName());
    }

    @Override public void dispose() {
        super.dispose();
    }
}
