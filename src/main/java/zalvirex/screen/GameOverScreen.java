/*
 * Shows a centered "GAME OVER" label and loops a game-over track while sound is enabled in the
 * preferences. The track is reloaded on every show and started from render once it is no longer
 * playing. Hide and pause stop it, resume starts it again, and dispose releases it. A back key, or
 * a press of either game button, returns to the intro screen.
 */
package zalvirex.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.Sprite;

import zalvirex.BaseScreen;
import zalvirex.D;
import zalvirex.Helper;
import zalvirex.MaterialZalvirex;

public class GameOverScreen extends BaseScreen<MaterialZalvirex> {

    Music sound;

    /**
     * Read from the preferences on every show; it gates all playback.
     */
    public boolean soundOn;

    public GameOverScreen(MaterialZalvirex game) {
        super(game);
    }

    @Override
    public void show() {
        super.show();
        game.setGamepadLeftButtonIcons((Sprite)null);
        game.setGamepadRightButtonIcons((Sprite)null);
        soundOn = game.getPrefs().getSoundOn();
        loadSounds();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The label is one world unit tall in pixels and vertically centered, e.g. height 720 and
        // cameraWorldHeight 12 give textHeight 60 and y 330.
        final int textHeight = (int) (height / cameraWorldHeight);
        final int y = (int) ((height - textHeight) / 2f);
        Helper.addLabel(stage, game.skin, "GAME OVER", 0, y, width, textHeight, null);
    }

    private void loadSounds() {
        // The previous Music is released before a new one is loaded, since show runs each time the
        // screen appears.
        if (sound != null) sound.dispose();
        sound = Gdx.audio.newMusic(Gdx.files.internal("audio/game-over.mp3"));
    }

    void showIntro() {
        game.setScreen(game.introScreen);
    }

    @Override
    public boolean keyUp (final int keycode) {
        if (keycode == Keys.BACK) {
            showIntro();
        }
        // Returns true for every key, so all key releases are consumed here.
        return true;
    }



    private void playMusic() {
        if (!soundOn) return;
        // render calls this every frame, so the isPlaying check starts the track only once;
        // playback errors are logged instead of stopping the screen.
        if (!sound.isPlaying()) {
            sound.setLooping(true);
            try {
                sound.play();
            } catch (Throwable e) {
                D.w("ERROR: " + e);
                e.printStackTrace();
            }
        }
    }

    @Override public void render(float delta) {
        super.render(delta);
        if (soundOn) playMusic();
    }

    @Override
    public void hide() {
        super.hide();
        // Hide only stops the track; the Music object stays loaded until the next show or dispose.
        if (sound != null) {
            sound.stop();
        }
    }

    @Override
    public void pause() {
        // This assumes show has already loaded the sound; it has no null check, unlike hide.
        sound.stop();
    }

    @Override
    public void resume() {
        playMusic();
    }

    @Override
    public void dispose () {
        if (sound != null) {
            sound.stop();
            sound.dispose();
            sound = null;
        }
        soundOn = false;
        super.dispose();
    }

    @Override
    public void buttonPressed(int player, ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        // A press-down of either button leaves the screen; releases are ignored.
        if(buttonType == ButtonType.RIGHT && pressType == PressType.DOWN) {
            game.showScreen(game.introScreen);
        }
        if(buttonType == ButtonType.LEFT && pressType == PressType.DOWN) {
            game.showScreen(game.introScreen);
        }
    }
}
