/*
 * Ending screen that shows three lines of text and loops the ending theme while sound is on. A
 * press of either gamepad button goes back to the intro screen. show builds the batch, reads the
 * sound preference and loads the music; render starts playback whenever it has stopped; hide stops
 * the music and dispose releases it.
 */
package zalvirex.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import zalvirex.BaseScreen;
import zalvirex.Helper;
import zalvirex.MaterialZalvirex;
import zalvirex.model.MaterialWorld;

public class WinScreen<W extends MaterialWorld> extends BaseScreen<MaterialZalvirex> {

    public boolean soundOn;
    Music sound;
    protected SpriteBatch worldSpriteBatch;

    public WinScreen(MaterialZalvirex game) {
        super(game);
    }

    @Override
    public void show() {
        super.show();
        game.setGamepadLeftButtonIcons((Sprite) null);
        game.setGamepadRightButtonIcons((Sprite) null);
        worldSpriteBatch = new SpriteBatch();
        worldSpriteBatch.setProjectionMatrix(worldCamera.combined);
        // The sound preference is read again on each show.
        soundOn = game.getPrefs().getSoundOn();
        loadSounds();
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        // Checked every frame; playMusic starts looping playback only if the music is not already
        // playing.
        if (soundOn) {
            playMusic();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // fontSize is the pixel size of one world unit: with a height of 720 and cameraWorldHeight
        // 12 it is 60, y is 330, and the three lines sit at 390, 330 and 270.
        int fontSize = (int) (height / cameraWorldHeight);
        int y = (int) ((height - fontSize) / 2f);
        Helper.addLabel(stage, game.skin, "CONGRATULATIONS!", 0, y + fontSize, width, fontSize, null);
        Helper.addLabel(stage, game.skin, "YOU WON THE GAME", 0, y, width, fontSize, null);
        Helper.addLabel(stage, game.skin, "THE JOURNEY ENDS", 0, y - fontSize, width, fontSize, null);
    }

    @Override
    public void hide() {
        super.hide();
        // Stopping here keeps the theme from carrying over into the next screen.
        sound.stop();
    }

    @Override
    public void dispose() {
        sound.stop();
        sound.dispose();
        worldSpriteBatch.dispose();
        super.dispose();
    }

    @Override
    public void buttonPressed(int playerId, BaseScreen.ButtonType buttonType, SwipeType swipeType, BaseScreen.PressType pressType, int source) {
        if (buttonType == BaseScreen.ButtonType.LEFT) {
            // Both buttons react on press down, not on release.
            if (pressType == BaseScreen.PressType.DOWN) {
                startFromBegining();
            }
        }
        if (buttonType == BaseScreen.ButtonType.RIGHT) {
            if (pressType == BaseScreen.PressType.DOWN) {
                startFromBegining();
            }
        }
    }

    W getNewWorld() {
        // The cast to W is unchecked, so this creates a plain MaterialWorld whatever W is.
        return (W) new MaterialWorld(game, game.getPrefs(), 1, false, null, 11, 11);
    }

    private void loadSounds() {
        sound = Gdx.audio.newMusic(Gdx.files.internal("audio/ending-theme.mp3"));
    }

    private void playMusic() {
        if (!sound.isPlaying()) {
            sound.setLooping(true);
            sound.play();
        }
    }

    void startFromBegining() {
        game.showScreen(game.introScreen);
    }
}
