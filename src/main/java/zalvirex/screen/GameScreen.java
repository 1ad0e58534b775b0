/*
 * Runs a playable game session on top of a MaterialWorld model, a MaterialWorldRenderer and the
 * client's WorldController. preLoad builds the textures, the world and the client, show resets the
 * lost, won and paused state, and each render frame checks for loss or win, steps the controller
 * and then draws through the renderer. Pausing saves the game when no player has lost or is dying,
 * stops the theme and opens an OptionsScreen whose entries resume or end the game through
 * WorldController. The static WorldController.paused flag gates both input and world updates.
 * Subclasses supply the world, the renderer and the win and loss rules by overriding the hooks.
 */
package zalvirex.screen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import zalvirex.BaseScreen;
import zalvirex.D;
import zalvirex.ExtParticleEffect;
import zalvirex.Helper;
import zalvirex.MaterialZalvirex;
import zalvirex.Option;
import zalvirex.SavedData;
import zalvirex.controller.Client;
import zalvirex.controller.WorldController;
import zalvirex.model.MaterialWorld;
import zalvirex.model.World;
import zalvirex.model.WorldObject;
import zalvirex.view.MaterialWorldRenderer;

/**
 * A pausable game screen.
 *
 * Extend this class for games where the user can pause the game and go to an options menu.
 *
 * Subclasses can override {@link #getNewWorld(MaterialZalvirex, SavedData, int, boolean)} to return their own
 * world model and {@link #getNewWorldRenderer()} to return their own {@link MaterialWorldRenderer}.
 *
 * The {@link World} returned by {@link #getNewWorld} is passed to the {@link MaterialWorldRenderer},
 * and on the server device it is handed to the client's {@link WorldController}.
 */
public class GameScreen<W extends MaterialWorld, MWR extends MaterialWorldRenderer> extends BaseScreen<MaterialZalvirex> {
    /**
     * Callback passed to every world built by getNewWorld. It gets player info together with the
     * player number and the player count.
     */
    public interface UpdatePlayerInfoTextureListener {
        void updatePlayerInfoTexture(WorldObject.Info info, int playerNumber, int playersCount);
    }

    /**
     * Created lazily by getRenderer and set back to null in dispose, so callers go through
     * getRenderer rather than this field.
     */
    MWR renderer;
    /**
     * Client-side world, always built with isServer false in initWorld. On a single-player server
     * device it is also handed to the controller.
     */
    public W world;

    private float marginLabelsPaddingPx;
    private Timer gameWonTimer;
    /**
     * Written on the render thread and fired on the Timer thread. The task's only job is to set
     * isGameWon.
     */
    private TimerTask gameWonTimerTask;

    public String gameId;

    public Client.ConnectionMode connectionMode = Client.ConnectionMode.DIRECT;

    /**
     * On a server device, show requires game.client.worldController to exist, and initWorld hands
     * it a world to run.
     */
    public boolean isServerDevice = true;
    public int playersCount = 1;
    /**
     * Set once a player is dying or has just died.
     */
    private boolean isGameLost;
    /**
     * Volatile because the Timer thread sets it while renderWorld reads it on the render thread.
     */
    private volatile boolean isGameWon;
    private Label scoreLabel;
    OptionsScreen pauseScreen;

    public GameScreen(MaterialZalvirex game) {
        super(game);
        bgR = 1;
        bgG = 1;
        bgB = 1;
    }

    @Override
    public void show() {
        // Throwing on a negative player id before initWorld runs stops a bad id from reaching the
        // controller calls.
        super.show();

        setPlayingGamepadButtons();

        if (game.playerId < 0) {
            throw new Error("Invalid deviceId=" + game.playerId);
        }

        this.isGameLost = false;

        WorldController.soundOn = game.getPrefs().getSoundOn();
        // Cancels a win timer left over from an earlier round, so a stale task cannot flag the new
        // round as won.
        if (this.gameWonTimer != null) this.gameWonTimer.cancel();
        this.gameWonTimerTask = null;
        this.gameWonTimer = null;
        this.isGameWon = false;
        // Shared static flag: clearing it re-enables button handling and world updates.
        WorldController.paused = false;

        if (isServerDevice && game.client.worldController == null) {
            throw new Error("invalid client.worldController=" + game.client.worldController);
        }
        // The renderer does not exist yet on the first show before preLoad, so the theme only
        // restarts on later shows.
        if (this.renderer != null)  {
            this.renderer.playMainTheme();
        }
    }

    @Override
    protected void updateBackgroundColor() {
        setBackgroundColor(game.config.gameBackgroundColor);
    }

    @Override
    public void render(float delta) {
        // The world is stepped and drawn before the base screen draws the stage, so labels and
        // other stage actors appear on top.
        renderWorld(delta);
        super.render(delta);
    }

    @Override
    public void resize(int screenWidth, int screenHeight, int configId) {
        D.w("");
        super.resize(screenWidth, screenHeight, configId);
        // The atlas is rebuilt for the new size before the renderer gets it, so the renderer never
        // keeps regions from the old atlas.
        super.initTextures();
        getRenderer().resize(textureAtlas, screenWidth, screenHeight);
    }

    /**
     * Creates actors in stage.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initLabels();
    }

    /**
     * Creates label actors in stage.
     */
    protected void initLabels() {
        int headerLabelHeight;
        // The header label takes three quarters of a line and headerYPos centres it in the line.
        // For example, lineHeightPx 40 gives a label height of 30 and an offset of 5.
        headerLabelHeight = (int) (lineHeightPx * 0.75);
        int headerYPos = (int) ((lineHeightPx - headerLabelHeight) / 2f);

        marginLabelsPaddingPx = game.config.marginLabelsPadding * ppuX;

        // The stage label sits at the top of the screen, one line plus the centring offset below
        // the top edge and pushed up by the margin padding. It spans 70% of the width.
        Label stageLabel = Helper.addLabel(stage, game.skin,
                game.config.stageLabel + " "+ getStageId(),
                0, (int) (height - lineHeightPx - headerYPos + marginLabelsPaddingPx),
                (int) (width * 0.70f), headerLabelHeight, null);

        // The score label sits near the bottom: the offset plus 0.3 of a line, minus the padding.
        // With a line of 40 and no padding that is y = 5 + 12 = 17.
        scoreLabel = Helper.addLabel(stage, game.skin,
                "",
                0, (int) (headerYPos + lineHeightPx * 0.3 - marginLabelsPaddingPx),
                width, headerLabelHeight, null);

        Label.LabelStyle labelStyle = game.getNewLabelStyle(game.config.gameTextColor);
        scoreLabel.setStyle(labelStyle);
        stageLabel.setStyle(labelStyle);

        // initWorld also passes scoreLabel to renderer.init, so this assignment only matters when
        // the views are rebuilt after the renderer exists.
        if (renderer != null) {
            this.renderer.scoreLabel = scoreLabel;
        }
    }

    @Override
    public void pause () {
        WorldController.pause(game.client, game.playerId);
    }

    @Override
    public void resume () {
        WorldController.resume(game.client);
    }

    @Override
    public void dispose() {
        if (gameWonTimer != null) gameWonTimer.cancel();
        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }

        if (game.client != null && game.client.worldController != null) {
            game.client.worldController.disposeWorld();
        }
    }

    @Override
    public void buttonPressed(int playerId, ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        // While paused, the pause screen handles the input, so game buttons must not reach the
        // controller.
        if (!WorldController.paused) {
            onGameButtonPressed(playerId, buttonType, swipeType, pressType, source);
        }
    }

    @Override
    public void showTouchHelp() {
        game.showGamepadsHelp();
    }

    public void savePausedGame() {
        game.save(SavedData.SAVE_NAME_PAUSED);
    }

    public void pauseGame() {
        // Skipped on desktop with several players when the second player's controls are off.
        if (ignorePauseAndResumeEvents()) {
            D.w("IGNORED for debug purposes");
            return;
        }

        if (!WorldController.paused) {
            // Saving only when nobody has lost or is dying, and a world exists, avoids a paused
            // save of a round that restartStage is about to discard.
            if (!hasAnyPlayerLostTheGame() &&
                    !isAnyPlayerDyingOrJustDied() &&
                    game.client.worldController != null && game.client.worldController.world != null) {
                savePausedGame();
            }
            renderer.stopMainTheme();
            WorldController.paused = true;

            // The list order is fixed: play first, then the subclass entries, then close last.
            ArrayList<Option> itemList = new ArrayList<Option>();

            itemList.add(new Option("play", new Runnable() {
                @Override
                public void run() {
                    WorldController.resume(game.client);
                }
            }));
            addPauseScreenOptions(itemList);

            itemList.add(new Option("close", new Runnable() {
                @Override
                public void run() {
                    WorldController.end(game.client);
                }
            }));

            // The pause screen is built fresh on each pause. It receives game.gameScreen as its
            // parent screen.
            pauseScreen = new OptionsScreen(game, "loading", itemList, game.gameScreen);
            game.setScreenIfNotSet(pauseScreen);
            game.setGamepadLeftButtonIcons(null, null, game.arrowTopIconSprite, game.arrowBottomIconSprite);
            game.setGamepadRightButtonIcons(null, null, null, null, game.doneIconSprite);
        }
    }

    protected void addPauseScreenOptions(ArrayList<Option> optionList) {
    }

    public void resumeGame() {
        if (ignorePauseAndResumeEvents()) {
            D.w("IGNORED for debug purposes");
            return;
        }
        // Resuming can start from the pause screen, so the game screen is brought back first.
        if (game.screen != game.gameScreen) {
            game.setScreen(game.gameScreen);
        }
        setPlayingGamepadButtons();
        renderer.playMainTheme();
        // The flag is cleared last, after the icons and the theme are restored, so input and
        // updates resume only on a ready screen.
        WorldController.paused = false;
    }

    protected void onGameButtonPressed(int playerId, ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        if (buttonType == ButtonType.LEFT) {
            // A press-down of the left button with a swipe becomes one navigation key for that
            // player. A press-down without a swipe sends nothing.
            if (pressType == PressType.DOWN) {
                if (swipeType == SwipeType.LEFT) {
                    WorldController.keyPressed(game.client, playerId, WorldController.NAVIGATION_LEFT);
                }
                if (swipeType == SwipeType.RIGHT) {
                    WorldController.keyPressed(game.client, playerId, WorldController.NAVIGATION_RIGHT);
                }
                if (swipeType == SwipeType.UP) {
                    WorldController.keyPressed(game.client, playerId, WorldController.NAVIGATION_UP);
                }
                if (swipeType == SwipeType.DOWN) {
                    WorldController.keyPressed(game.client, playerId, WorldController.NAVIGATION_DOWN);
                }
            }

            if (pressType == PressType.UP) {
                // Releasing the left button always clears the player's current way, whether or not
                // a swipe happened.
                WorldController.resetWay(game.client, playerId);
                // A tap without a swipe shows the swipe help.
                if (swipeType == null) {
                    // On stage 1 the help always shows a right swipe on the one-player left button
                    // sprite. Other stages show help for the pressing player's button.
                    if (world.getStageId() == 1) {
                        game.showGamepadButtonSwipeHelp(game.gamepad1PLeftButtonSprite, SwipeType.RIGHT);
                    } else {
                        game.showGamepadButtonSwipeHelp(playerId, buttonType);
                    }
                }
            }
        }

        if (buttonType == ButtonType.RIGHT) {
            if (pressType == PressType.UP) {
                // Only releasing the right button with a left swipe is handled, and it asks the
                // controller to pause for that player.
                if (swipeType == SwipeType.LEFT) {
                    D.w("");
                    WorldController.pause(game.client, playerId);
                }
            }
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void prePreload() {
    }

    /**
     * Loads textures, effects and the world for later use.
     */
    public void preLoad() {
        D.w("playersCount=" + playersCount);

        // Loads the three named particle effects during preload, before play starts.
        ExtParticleEffect.getEffect("breath");
        ExtParticleEffect.getEffect("increase");
        ExtParticleEffect.getEffect("shrink");

        // Textures load first, because initWorld passes textureAtlas to the renderer, and the
        // renderer's own textures are set up only after its init.
        initTextures();
        initWorld();
        getRenderer().initTextures(textureAtlas);
    }

    /**
     * @return the world stageId
     */
    public int getStageId() {
        // Falls back to the saved world info for gameId when no world exists yet, and then to
        // stage 1 when nothing is saved.
        if (world != null) {
            return world.getStageId();
        } else {
            World.Info info = game.prefs.getWorldInfo(gameId);
            if (info != null) {
                return info.stageId;
            }
        }
        return 1;
    }

    /**
     * Override this to return the listener that updates the player info texture.
     *
     * @return a listener
     */
    protected GameScreen.UpdatePlayerInfoTextureListener getUpdatePlayerInfoTextureListener() {
        return null;
    }

    /**
     * Must return a world object model.
     *
     * @return  The world
     */
    public W getNewWorld(MaterialZalvirex zalvirex,
                                  SavedData prefs,
                                  int playersCount,
                                  boolean isServer) {
        // The default builds a plain MaterialWorld and casts it to W unchecked, so a subclass with
        // a narrower W must override this.
        return (W) new MaterialWorld(zalvirex, prefs, playersCount, isServer,
                getUpdatePlayerInfoTextureListener(), 11, 11);
    }

    /**
     * @return the texture atlas path.
     */
    @Override
    protected String getTextureAtlasPath() {
        return "data/game";
    }

    @Override
    protected boolean hasBackIcon() {
        return false;
    }

    protected boolean hasAnyPlayerWon() {
        return false;
    }

    public boolean hasWon() {
        return false;
    }

    void initWorld() {
        // Preconditions: playersCount is at least 1 and 0 <= playerId < playersCount. For example,
        // with 2 players, ids 0 and 1 pass and id 2 throws.
        if (playersCount <= 0) {
            throw new Error("Invalid playersCount=" + playersCount);
        }
        if (game.playerId < 0) {
            throw new Error("Invalid playerId=" + game.playerId);
        }
        if (game.playerId >= playersCount) {
            throw new Error("Invalid playerId=" + game.playerId + " must be smaller than playersCount=" + playersCount);
        }
        D.w("playersCount=" + playersCount);

        world = getNewWorld(game, game.getPrefs(), playersCount, false);
        getRenderer().init(game, world, textureAtlas, worldCamera, pixelSpriteBatch,
                width, height, cameraWorldWidth, cameraWorldHeight, scoreLabel, marginLabelsPaddingPx);

        world.setWorldRenderer(renderer);
        // A client is created only once. An existing connection takes priority over
        // connectionMode.
        if (game.client == null) {
            if (game.connection != null) {
                game.client = getNewClientForConnection();
            } else {
                game.client = getNewClientForConnectionMode();
            }
        }
        if (isServerDevice) {
            MaterialWorld worldModel;
            // With multiplayer, the controller runs its own server world, built with a null game
            // and isServer true. Without it, the controller and the renderer share the same world.
            if (game.hasMultiplayer) {
                // Separate server-side world instance for multiplayer
                worldModel = getNewWorld(null, game.getPrefs(), playersCount, true);
            } else {
                worldModel = world;
            }
            game.client.worldController.initWorld(worldModel, gameId, game.getPrefs(), playersCount);
        }
    }

    public void continue1PGame() {
        game.start1PGame();
    }

    Client getNewClientForConnection() {
        return new Client(world, game.connection, isServerDevice);
    }

    Client getNewClientForConnectionMode() {
        return new Client(world, connectionMode, isServerDevice);
    }

    protected void setPlayingGamepadButtons() {
        game.setGamepadLeftButtonIcons((Sprite) null);
        game.setGamepadRightButtonIcons((Sprite) null);
    }

    /**
     * Waits a bit before moving on to the next level.
     */
    private void setGameWonDelayed() {
        // Only the first call arms the timer. Later calls during the 4 second wait do nothing,
        // because gameWonTimer is then non-null.
        if (gameWonTimer == null) {
            gameWonTimerTask = new TimerTask() {
                @Override
                public void run() {
                    isGameWon = true;
                }
            };
            gameWonTimer = new Timer();
            // After 4000 ms the task sets isGameWon. renderWorld then cancels the timer and loads
            // the next level.
            gameWonTimer.schedule(gameWonTimerTask, 4000);
        }
    }

    /**
     * Marks the game as lost.
     */
    public void setGameToLost() {
        this.isGameLost = true;
    }

    /**
     * Override this to restart stage where supposed.
     */
    void restartStage() {
        // Deleting the paused save first stops a restarted stage from resuming the lost round.
        game.deleteSave(SavedData.SAVE_NAME_PAUSED);
        game.showLoadingScreen();
    }

    /**
     * Override this to add options to the Intro Screen.
     *
     * @param listItemList  the list items of Options
     */
    void populateIntroScreenListItems(ArrayList<Option> listItemList) {
    }

    /**
     * If player is losing the game (and we must restart or allow replay).
     * <p/>
     * Override for custom behaviour.
     *
     * @return false by default
     */
    protected boolean hasAnyPlayerLostTheGame() {
        return false;
    }

    protected boolean isAnyPlayerDyingOrJustDied() {
        return false;
    }

    private void renderWorld(float delta) {
        // The lost flag is set only once, on the first frame where a player is dying or has just
        // died.
        if (!isGameLost && isAnyPlayerDyingOrJustDied()) {
            setGameToLost();
        }
        // A loss ends the frame without updating or drawing, because restartStage has already
        // switched to the loading screen.
        if (hasAnyPlayerLostTheGame()) {
            restartStage();
            return;
        }

        if (hasAnyPlayerWon()) {
            // While the win delay runs, the world keeps drawing but is no longer updated, because
            // of the hasAnyPlayerWon check further down.
            if (isGameWon) {
                gameWonTimer.cancel();
                gameWonTimer.purge();
                gameWonTimer = null;
                game.loadNextLevel();
                return;
            } else {
                setGameWonDelayed();
            }
        }

        // Frames faster than 80 fps get a fixed 1/60 s step. For example, delta 0.01 gives 100
        // fps, so the step becomes about 0.0167. Delta 0 gives infinity and is clamped the same
        // way.
        if (1f / delta > 80f) {
            delta = 1 / 60f;
        }

        /**
         * Deal with game logic updates:
         */
        if (game.client.worldController != null &&!WorldController.paused) {
            if (!hasAnyPlayerWon())
            game.client.worldController.update(delta);
        }

        /**
         * Update view only now:
         */
        renderer.render(delta);
    }

    MWR getNewWorldRenderer() {
        return (MWR) new MaterialWorldRenderer(game);
    }

    protected MWR getRenderer() {
        if (renderer == null) {
            renderer = getNewWorldRenderer();
        }
        return renderer;
    }

    private boolean ignorePauseAndResumeEvents() {
        // True only on desktop with more than one player while the second player's controls are
        // inactive.
        return Gdx.app.getType() == Application.ApplicationType.Desktop &&
                playersCount > 1 && !game.secondPlayerControlsActive;
    }

    public void endGame() {
        // The game screen is made current before disposing it and showing the intro.
        if (game.screen != game.gameScreen) {
            game.setScreen(game.gameScreen);
        }
        dispose();
        game.setScreen(game.introScreen);
    }

    public void setPlayerAsReady() {
        WorldController.setPlayerAsReady(game.client, game.playerId);
        // With several players on one device, players 1 to playersCount - 1 are also marked ready.
        // For example, 3 players adds ids 1 and 2.
        if (game.sameDeviceMultiplePlayersActive) {
            for (int i = 1; i < playersCount; i++) {
                WorldController.setPlayerAsReady(game.client, i);
            }
        }
    }
}
