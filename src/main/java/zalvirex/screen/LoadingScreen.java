/*
 * Shows a waiting screen that plays a start sound once, 0.6 seconds after showing when sound is
 * enabled, and asks the world controller to skip the loading screen after 4 seconds or when the
 * right button is pressed down. show() resets the elapsed time and flags and reloads the sound,
 * then render() adds each frame's delta and checks both thresholds. pause() stops the sound and
 * clears startedPlaying so that resume() can play it again. The skip request goes out at most once
 * per showing, and only while game.client is non-null.
 */
package zalvirex.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.Timer;
import java.util.TimerTask;

import zalvirex.BaseScreen;
import zalvirex.MaterialZalvirex;
import zalvirex.controller.WorldController;

public class LoadingScreen extends WaitScreen {
    Sound sound;
    public boolean soundOn;
    float timeLeft;
    boolean startedPlaying;

    TimerTask task;
    Timer timer;
    boolean skipLoadingScreenSent = false;

    public void show() {
        super.show();

        game.setGamepadLeftButtonIcons((Sprite[])null);
        game.setGamepadRightButtonIcons((Sprite[])null);

        startedPlaying = false;
        timeLeft = 0.0f;
        soundOn = game.getPrefs().getSoundOn();
        task = null;
        timer = null;
        // Any previous sound is disposed before a new one is created, so repeated show() calls
        // keep a single sound instance.
        loadSounds();

        // Cleared on every show so that each showing can send its own skip request.
        skipLoadingScreenSent = false;
    }

    @Override
    public void hide() {
        // sound is assigned in show(), so hide() relies on show() having run first.
        sound.stop();
        super.hide();
    }

    private void loadSounds() {
        if (sound != null) sound.dispose();
        sound = Gdx.audio.newSound(Gdx.files.internal("audio/level-start.mp3"));
    }

    public LoadingScreen (MaterialZalvirex zalviRex) {
        super(zalviRex);
    }

    private void playMusic() {
        if(!startedPlaying && soundOn) {
            sound.play(1f);
            startedPlaying = true;
        }
    }

    public void render (float delta) {
        super.render(delta);

        timeLeft += delta;
        // From 4 seconds on this runs every frame; the skipLoadingScreenSent flag keeps it to one
        // request.
        if(timeLeft >= 4) {
            skipLoadingScreen();
        }
        // Every frame past 0.6 s calls playMusic(), but startedPlaying lets only the first call
        // play.
        if(timeLeft >= 0.6 && soundOn) {
            playMusic();
        }
    }

    void skipLoadingScreen() {
        // The early return leaves the flag unset, so later frames retry until a client exists.
        if(game.client == null) {
            return;
        }
        if(!skipLoadingScreenSent) {
            skipLoadingScreenSent = true;
            WorldController.skipLoadingScreen(game.client);
        }
    }

    @Override
    public void pause() {
        sound.stop();
        // Clearing the flag lets resume() play the sound again, and it does so regardless of
        // timeLeft.
        startedPlaying = false;
    }

    @Override
    public void resume() {
        playMusic();
    }

    @Override
    public void dispose() {
        super.dispose();
        // The null check covers dispose() running before show() ever loaded a sound.
        if(sound != null) {
            sound.stop();
            sound.dispose();
        }
        startedPlaying = false;
    }

    @Override
    public void buttonPressed(int player, BaseScreen.ButtonType buttonType, BaseScreen.SwipeType swipe, BaseScreen.PressType pressType, int source) {
        // Skips on press down, whereas the options screens act on release.
        if (buttonType == ButtonType.RIGHT && pressType == PressType.DOWN) {
            skipLoadingScreen();
        }
    }
}
