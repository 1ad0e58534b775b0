/*
 * Shows the title screen: an app icon title bar, developer and app name labels, and a list of menu
 * options with looping theme music. The constructor builds the options once, adding one player,
 * two players when multiplayer exists, any entries from game.gameScreen, and settings. The right
 * button runs the selected option or, when swiped left, exits the app. The left button moves the
 * selection. The music is recreated on each show and restarts after resume.
 */
package zalvirex.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;

import zalvirex.BaseScreen;
import zalvirex.Helper;
import zalvirex.MaterialZalvirex;
import zalvirex.Option;
import zalvirex.ZalvirexTextureAtlas;

/**
 * Title screen with the main menu options.
 */
public class IntroScreen<T extends MaterialZalvirex> extends OptionsScreen<T> {

    private TextureRegion titleBarTextureRegion;
    /**
     * Guards playMusic so the theme does not restart while it is already playing. resume clears it
     * to allow a restart.
     */
    private boolean startedPlaying;
    private boolean soundOn;
    /**
     * Fraction of screen height added to the title bar to make room for the name labels.
     */
    private float labelsHeight = .13f;
    private Music sound;

    public IntroScreen(T game) {
        super(game, ZalvirexTextureAtlas.APP_ICON_NAME, null, null);
        // getListItems reads game.gameScreen, so the game screen must exist before this screen is
        // constructed.
        listItems = getListItems();
        listXPercent = .4f;
    }

    @Override
    protected void initTextures() {
        super.initTextures();
        titleBarTextureRegion = textureAtlas.findRegion(ZalvirexTextureAtlas.APP_ICON_NAME);
    }

    public void show() {
        super.show();
        game.setGamepadLeftButtonIcons(
                game.introScreenHasAllArrowsIcons ? game.arrowLeftIconSprite : null,
                game.introScreenHasAllArrowsIcons ? game.arrowRightIconSprite : null,
                game.arrowTopIconSprite, game.arrowBottomIconSprite);
        game.setGamepadRightButtonIcons(null, null, null, null,
                game.introScreenHasPlayIcon ? game.playIconSprite : game.doneIconSprite);

        // Second player controls are switched off on the menu. GameScreen checks this flag to
        // ignore pause and resume on desktop.
        game.setSecondPlayerControlsActive(false);

        startedPlaying = false;
        soundOn = game.getPrefs().getSoundOn();
        loadSounds();
    }

    protected float getTitleBarHeightPercent() {
        return super.getTitleBarHeightPercent() + labelsHeight; // Reserve space for app and dev name.
    }

    protected float getTitleIconY() {
        return (1 - titleBarBigHeightPercent) * height;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The labels start just under the title bar, 1% of the height lower.
        float titleBarLabelYPercent = 1 - getTitleBarHeightPercent() - .01f;

        Label.LabelStyle labelStyle = game.getNewLabelStyle(game.config.gameTextColor);

        // Add dev name label:
        Label devNameLabel = new Label(game.devName, game.skin);
        devNameLabel.setX((int) (width * .467f));
        // The developer name is placed 0.75 of a line above the app name, so the two stack inside
        // the reserved space.
        devNameLabel.setY((int) (height * titleBarLabelYPercent + lineHeightPx * 0.75f));
        devNameLabel.setStyle(labelStyle);
        game.setFont(devNameLabel, game.smallBitmapFont);
        table.addActor(devNameLabel);

        // Add app name label:
        Label appNameLabel = new Label(game.appName, game.skin);
        appNameLabel.setX((int) (width * .462f));
        appNameLabel.setY((int) (height * titleBarLabelYPercent));
        appNameLabel.setStyle(labelStyle);
        game.setFont(appNameLabel, game.largeBitmapFont);
        table.addActor(appNameLabel);
    }

    @Override
    public void pause () {
        if (sound != null) {
            sound.stop();
        }
    }

    @Override
    public void resume () {
        // Clearing the flag first makes playMusic restart the theme, which pause stopped.
        startedPlaying = false;
        playMusic();
    }

    @Override
    public void hide() {
        super.hide();
        if (sound != null) {
            sound.stop();
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        if (sound != null) {
            sound.stop();
            sound.dispose();
        }
    }

    @Override
    public void buttonPressed(int playerId, ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        if (buttonType == ButtonType.RIGHT && pressType == PressType.UP) {
            // A release of the right button with a left swipe exits the app. Any other release
            // runs the selected option.
            if (swipeType == SwipeType.LEFT) {
                Gdx.app.exit();
            } else {
                runSelectedOption(listItems, list);
            }
        }

        if (buttonType == ButtonType.LEFT && pressType == PressType.UP) {
            // A release of the left button moves the list selection, passing whether the swipe was
            // upward.
            Helper.changeListSelection(list, swipeType == SwipeType.UP);
        }
    }

    @Override
    protected boolean hasBigTitleBarHeight() {
        return true;
    }

    protected ArrayList<Option> getListItems() {
        ArrayList<Option> itemList = new ArrayList<Option>();

        // The one-player entry uses the game's configured icon name and continues the
        // single-player game.
        itemList.add(new Option(game.onePlayerIconName, new Runnable() {
            @Override public void run() {
                game.continue1PGame();
            }
        }));

        if (game.hasMultiplayer) {
            itemList.add(new Option("two_players", new Runnable() {
                @Override public void run() {
                    game.showScreen(getNewMultiplayerOptionsScreen());
                }
            }));
        }

        // Let the game screen add its own options.
        game.gameScreen.populateIntroScreenListItems(itemList);

        // Add settings option.
        itemList.add(new Option("settings", new Runnable() {
            @Override public void run() {
                showSettings();
            }
        }));

        return itemList;
    }

    private void loadSounds() {
        try {
            if (soundOn) {
                // Any earlier music is disposed before a new one is made, because show runs this
                // on every visit. With sound off, nothing loads or plays.
                if (sound != null) sound.dispose();
                sound = Gdx.audio.newMusic(Gdx.files.internal("audio/stage-main-theme.mp3"));
                playMusic();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void playMusic() {
        // Stops before playing so looping restarts cleanly from the start.
        if (!startedPlaying && soundOn) {
            sound.stop();
            sound.setLooping(true);
            sound.play();
            startedPlaying = true;
        }
    }

    private void showSettings() {
        game.setScreen(game.settingsScreen);
    }


    protected MultiPlayerOptionsScreen getNewMultiplayerOptionsScreen() {
        return new MultiPlayerOptionsScreen<T>(game);
    }
}
