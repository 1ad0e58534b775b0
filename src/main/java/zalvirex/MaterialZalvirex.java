/*
 * Base game class that owns the shared screens, the saved preferences and the network client, and
 * moves the player between intro, loading, game and win screens. create builds the preferences
 * first, writes default settings on the first run, then creates the screens through overridable
 * factory methods and makes the intro screen the default. When the active screen's atlas is not
 * loaded yet, texture setup is postponed: the wait screen is shown, and initTexturesLater later
 * builds the textures and returns to the remembered screen. Level changes run through
 * loadNextLevel and showLoadingScreen, which defers the game screen's preload to the render
 * thread.
 */
package zalvirex;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.ArrayList;

import zalvirex.controller.Client;
import zalvirex.screen.GameOverScreen;
import zalvirex.screen.GameScreen;
import zalvirex.screen.IntroScreen;
import zalvirex.screen.LoadingScreen;
import zalvirex.screen.OptionsScreen;
import zalvirex.screen.SettingsScreen;
import zalvirex.screen.WaitScreen;
import zalvirex.screen.WinScreen;

public abstract class MaterialZalvirex<SD extends SavedData> extends Zalvirex {

	public static final String gameId1P = "1";

	public GameScreen gameScreen;
	public IntroScreen introScreen;
	public SettingsScreen settingsScreen;
	public WaitScreen waitScreen;
	public LoadingScreen loadingScreen;
	public GameOverScreen gameOverScreen;
	public WinScreen winScreen;
	public SD prefs;
	public Client client;

	public String onePlayerIconName = "one_player";
	public boolean introScreenHasAllArrowsIcons = true;
	public boolean introScreenHasPlayIcon = true;

	/**
	 * Copies the skin's default label style and swaps in the font, leaving the skin's shared style
	 * unchanged.
	 */
	public static Label.LabelStyle getLabelStyle(Skin skin, BitmapFont font) {
		Label.LabelStyle s = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
		s.font = font;
		return s;
	}

	public SD getPrefs() {
		return prefs;
	}

	/**
	 * Saves only when the client holds a world controller, using that controller's world info;
	 * otherwise it just logs.
	 */
	public void save(String name) {
		if (client.worldController != null)
			prefs.saveWorldInfo(client.worldController.world.getInfo(), name);
		else
			D.w("skipped saving; not server.");

	}

	public void deleteSave(String name) {
		prefs.deleteWorldInfo(gameScreen.gameId, name);
	}

	/** Override to get custom preferances */
	protected SD getNewSavedData() {
		return (SD) new SavedData(getPreferancesName());
	}

	@Override
	public void create() {
		prefs = getNewSavedData();
		super.create();
		// The initialised flag marks the first run: defaults are written once, while checkSettings
		// runs on every start.
		boolean initialised = prefs.getBoolean("initialised", false);
		if (!initialised) {
			prefs.putBoolean("initialised", true);
			prefs.saveDefaultSettings();
		}
		prefs.checkSettings();
		waitScreen = getNewWaitScreen();
		gameOverScreen = new GameOverScreen(this);
		loadingScreen = new LoadingScreen(this);
		gameScreen = getNewGameScreen();
		introScreen = getNewIntroScreen();
		settingsScreen = getNewSettingsScreen();
		defaultScreen = introScreen;
	}

	@Override
	protected void initTextures(int width, int height) {
		// Uses the current screen, or the default one before any screen is set; textures count as
		// loaded only if its atlas exists and has regions.
		BaseScreen s = screen != null ? screen : defaultScreen;
		D.w("activeScreen=" + s);
		boolean texturesLoaded = s.textureAtlas != null && s.textureAtlas.getRegions().size > 0;
		D.w("texturesLoaded=" + texturesLoaded);
		if (!texturesLoaded) {
			// textures are loaded later on; show the wait screen meanwhile
			initTexturesOnLaterRenderReturnScreen = s;
			if (screen != null)
				screen = null;
			defaultScreen = waitScreen;
		} else {
			super.initTextures(width, height);
		}
	}

	@Override
	protected void initTexturesLater() {
		D.w("initTexturesOnLaterRenderReturnScreen=" + initTexturesOnLaterRenderReturnScreen);
		// Both calls take the smaller side of their size; the remembered screen is shown only
		// after its textures are read.
		super.initTextures(Math.min(screenWidth, screenHeight));
		initTexturesOnLaterRenderReturnScreen.readTextures(Math.min(gameScreenWidth, gameScreenHeight));
		setScreen(initTexturesOnLaterRenderReturnScreen);
		super.initTexturesLater();
	}

	protected abstract String getPreferancesName();

	@Override
	protected void renderScreen(float delta) {
		if (client != null) {
			// Runs the pending GL listeners against the game world before the frame is drawn.
			client.runPendingGlListeners(gameScreen.world);
		}
		super.renderScreen(delta);
	}

	protected GameScreen getNewGameScreen() {
		return new GameScreen<>(this);
	}

	protected IntroScreen getNewIntroScreen() {
		return new IntroScreen<>(this);
	}

	protected SettingsScreen getNewSettingsScreen() {
		return new SettingsScreen<>(this);
	}

	protected WaitScreen getNewWaitScreen() {
		return new WaitScreen(this);
	}

	@Override
	public BaseScreen getGameScreen() {
		return gameScreen;
	}

	@Override
	public void pauseGame() {
		gameScreen.pauseGame();
	}

	@Override
	public void resumeGame() {
		gameScreen.resumeGame();
	}

	@Override
	public void endGame() {
		gameScreen.endGame();
	}

	@Override
	public void showGameScreen() {
		showScreen(gameScreen);
	}

	@Override
	public void setPlayerAsReady() {
		gameScreen.setPlayerAsReady();
	}

	public void showOptionsScreen(String title, ArrayList<Option> options, BaseScreen nextScreen) {
		showScreen(new OptionsScreen<MaterialZalvirex<SD>>(this, title, options, nextScreen));
	}

	public void loadNextLevel() {
		// The local world advances its stage first; when this side has a world controller, its
		// world also loads the next level, the paused save is removed and a fresh save is written.
		gameScreen.world.clearObjects();
		gameScreen.world.info.stageId++;
		if (client.worldController != null) {
			client.worldController.world.loadNextLevel();
			deleteSave(SavedData.SAVE_NAME_PAUSED);
			save(null);
		}
		// After the last level the win screen is shown instead of loading another.
		if (!gameScreen.world.hasFinishedGame())
			showLoadingScreen();
		else
			goToWinScreen();
	}

	public void goToWinScreen() {
		// The win screen is created anew here and only here, which is why dispose checks it for
		// null.
		setScreen(winScreen = getNewWinScreen());
	}

	/** returns WinScreen. */
	WinScreen getNewWinScreen() {
		return new WinScreen<>(this);
	}

	public void showLoadingScreen() {
		D.w("playerId=" + playerId);
		setScreen(loadingScreen);
		preloadAsync();
	}

	void preloadAsync() {
		D.w("");
		// preload runs later from the render thread, not inside showLoadingScreen, so
		// setScreen(loadingScreen) has already happened when it starts.
		runOnRenderThreadDelayed(new DelayedRunnable(0, 2) {
			@Override
			public void run() {
				preload();
			}
		});
	}

	/** Prepares the game screen for the new level at its target size. */
	void preload() {
		D.w("");
		// Full-screen game screens use the whole screen size, others the game area; prePreload,
		// resize and preLoad run in that order.
		int w = gameScreen.isFullScreen ? screenWidth : gameScreenWidth;
		int h = gameScreen.isFullScreen ? screenHeight : gameScreenHeight;
		gameScreen.prePreload();
		gameScreen.resize(w, h, configId);
		gameScreen.preLoad();
	}

	public void setFont(Label fpsLabel, BitmapFont font) {
		Label.LabelStyle style = new Label.LabelStyle(fpsLabel.getStyle());
		style.font = font;
		fpsLabel.setStyle(style);
	}

	public void setWaitScreen() {
		setScreen(waitScreen);
	}

	@Override
	public void dispose() {
		waitScreen.dispose();
		introScreen.dispose();
		settingsScreen.dispose();
		loadingScreen.dispose();
		gameOverScreen.dispose();
		gameScreen.dispose();
		if (winScreen != null)
			winScreen.dispose();
		super.dispose();
	}

	@Override
	public void resize(int width, int height) {
		D.w("width=" + width + ", height=" + height);
		// A running game is saved as paused before the resize is applied.
		if (screen == gameScreen)
			gameScreen.savePausedGame();
		super.resize(width, height);
	}

	public void continue1PGame() {
		gameScreen.continue1PGame();
	}

	public void start1PGame() {
		// Sets one-player mode, game id and player index before showing the loading screen, which
		// then schedules the preload.
		this.setSecondPlayerControlsActive(false);
		gameScreen.connectionMode = Client.ConnectionMode.DIRECT;
		gameScreen.playersCount = 1;
		gameScreen.gameId = gameId1P;
		playerId = 0;
		showLoadingScreen();
	}

	public boolean canPlayOnSameDevice() {
		return true;
	}

	@Override
	public String getSkinName() {
		return "material";
	}

}
