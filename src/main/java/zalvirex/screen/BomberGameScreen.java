/*
 * Runs the bomber game on top of the generic game screen. It turns right-button releases into bomb
 * drops or detonations, sent through the static controller with the game's client. It builds the
 * world, the renderer and the network clients for this mode. It also maps player states to the
 * dying, lost and won checks. It sets the gamepad icons for the tutorial stage and for normal
 * stages, and labels each player's info texture by player count.
 */
package zalvirex.screen;

import com.badlogic.gdx.graphics.g2d.Sprite;

import zalvirex.BaseScreen;
import zalvirex.D;
import zalvirex.MaterialZalvirex;
import zalvirex.SavedData;
import zalvirex.controller.BomberClient;
import zalvirex.controller.BomberWorldController;
import zalvirex.controller.Client;
import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.Player;
import zalvirex.model.WorldObject;
import zalvirex.view.BomberWorldRenderer;

public class BomberGameScreen extends GameScreen<BomberMaterialWorld, BomberWorldRenderer> {
    /**
     * Used only on stage 1 to show a single hint icon: 2 shows the right arrow, 3 the bomb, and 4
     * the left arrow.
     */
    public int tutorialStage;

    /**
     * Created empty; the regions are assigned in initTextures, so both sprites must not be drawn
     * before that runs.
     */
    public Sprite bombIconSprite = new Sprite();
    public Sprite detonateIconSprite = new Sprite();

    public BomberGameScreen(MaterialZalvirex game) {
        super(game);
    }


    /**
     * The bomb's cell comes from the bomberman's position rounded to the nearest integer, e.g. x
     * 3.6 and y 2.4 give cell (4, 2).
     */
    void bombPressed(Player bomberman) {
        BomberWorldController.bombPressed(game.client, world.players.indexOf(bomberman),
                Math.round(bomberman.getPosition().x), Math.round(bomberman.getPosition().y));
    }

    void boomBombPressed(int playerIndex) {
        BomberWorldController.boomBombPressed(game.client, playerIndex);
    }

    // releasing the right button drops a bomb, or detonates bombs when swiped down
    @Override protected void onGameButtonPressed(int playerNumber, ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        super.onGameButtonPressed(playerNumber, buttonType, swipeType, pressType, source);
        // Acts only on release; a left swipe triggers neither action, a down swipe detonates, and
        // any other release drops a bomb.
        if (buttonType == ButtonType.RIGHT && pressType == PressType.UP && swipeType != SwipeType.LEFT) {
            if (swipeType == BaseScreen.SwipeType.DOWN) {
                boomBombPressed(playerNumber);
            } else {
                bombPressed(world.getBomberman(playerNumber));
            }
        }
    }

    /**
     * This factory reuses the game's existing connection, while the next one builds a client from
     * this screen's connectionMode.
     */
    @Override Client getNewClientForConnection() {
        return new BomberClient(world, game.connection, isServerDevice);
    }


    @Override Client getNewClientForConnectionMode() {
        return new BomberClient(world, connectionMode, isServerDevice);
    }

    /**
     * True while any player is in the DYING or JUSTDIED state.
     */
    @Override protected boolean isAnyPlayerDyingOrJustDied() {
        return anyPlayerHasState(Player.State.DYING.class) || anyPlayerHasState(Player.State.JUSTDIED.class);
    }

    @Override protected boolean hasAnyPlayerLostTheGame() {
        return anyPlayerHasState(Player.State.LOSTGAME.class);
    }

    @Override protected boolean hasAnyPlayerWon() {
        return anyPlayerHasState(Player.State.WONGAME.class);
    }

    @Override BomberWorldRenderer getNewWorldRenderer() {
        return new BomberWorldRenderer(game);
    }

    @Override public BomberMaterialWorld getNewWorld(final MaterialZalvirex game, SavedData savedData, final int level, final boolean state) {
        return new BomberMaterialWorld(game, savedData, level, state, getUpdatePlayerInfoTextureListener());
    }

    boolean anyPlayerHasState(Class<? extends Player.State> state) {
        return world.anyPlayerHasState(state);
    }

    @Override
    public void setPlayingGamepadButtons() {
        // Stage 1 is the tutorial: every icon is null except the one picked by tutorialStage.
        if (getStageId() == 1) {
            final Sprite leftIcon = tutorialStage == 4 ? game.arrowLeftIconSprite : null;
            final Sprite rightIcon = tutorialStage == 2 ? game.arrowRightIconSprite : null;
            final Sprite centerIcon = tutorialStage == 3 ? bombIconSprite : null;
            game.setGamepadLeftButtonIcons(leftIcon, rightIcon, null, null);
            game.setGamepadRightButtonIcons(null, null, null, null, centerIcon);
        } else {
            game.setGamepadLeftButtonIcons(game.arrowLeftIconSprite, game.arrowRightIconSprite, game.arrowTopIconSprite, game.arrowBottomIconSprite);
            // The detonate icon appears only while player 1's detonator count is positive; the
            // second player gets the same check below when their controls are active.
            game.setGamepad1PRightButtonIcons(game.pauseIconSprite, null, null, world.players.get(0).info.detonator > 0? detonateIconSprite : null, bombIconSprite);
            if (game.secondPlayerControlsActive) {
                game.setGamepad2PRightButtonIcons(game.makeCopy(game.pauseIconSprite, null, null, world.players.get(1).info.detonator > 0 ? detonateIconSprite : null, bombIconSprite));
            }
        }
    }

    @Override protected void initTextures() {
        super.initTextures();
        bombIconSprite.setRegion(game.gamepadTextureAtlas.findRegion("bomb"));
        detonateIconSprite.setRegion(game.gamepadTextureAtlas.findRegion("detonate"));
    }

    @Override protected UpdatePlayerInfoTextureListener getUpdatePlayerInfoTextureListener() {
        return new UpdatePlayerInfoTextureListener() {
            @Override public void updatePlayerInfoTexture(WorldObject.Info info, int playerNumber, int playersCount) {
                String font = null;
                // Two players map player 1 to "I" and any other player to "II"; more than two use
                // the number itself, e.g. player 3 gives "Player_3".
                if (playersCount == 2) {
                    font = playerNumber == 1 ? "I" : "II";
                }
                if (playersCount > 2) {
                    font = String.valueOf(playerNumber);
                }
                // Builds the atlas key from the Player class name, e.g. "Player_II" for two
                // players. A single player gets plain "Player" and a null label.
                String name = Player.class.getSimpleName() + (font != null ? "_" + font : "");
                D.w("playerNumber=" + playerNumber);
                // A missing region falls back to drawing the suffix text as a label instead of a
                // texture.
                boolean regionLoaded = textureAtlas.findRegion(name, null, false) != null;
                D.w("regionLoaded="+ regionLoaded);
                if (regionLoaded) {
                    info.textureName = name;
                } else {
                    info.textureLabel = font;
                }
            }
        };
    }

    @Override public boolean hasWon() {
        // Winning is defined as having reached stage id 51. Other screens check this before
        // starting, to go straight to the win screen.
        return getStageId() == 51;
    }

}
