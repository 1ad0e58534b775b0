/*
 * Base renderer for tile worlds: it sets up cameras and sprite batches, draws world objects, score
 * text, margin bands and rotated side labels, and owns the main theme and sound effects. The
 * constructor loads audio. init must then run with the world and camera before render, because
 * centerWorld and every draw read world, worldCamera and the batches init creates. Each frame,
 * render runs the world batch pass (subclass drawWorldObjects plus the score), then the margin
 * rectangles, the vertical labels and the playMusic hook. dispose releases the batches, the audio
 * and the world.
 */
package zalvirex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.HashMap;
import java.util.Map;

import zalvirex.Zalvirex;
import zalvirex.ZalvirexTextureAtlas;
import zalvirex.controller.WorldController;
import zalvirex.model.MaterialWorld;

/**
 * Render static objects (bricks, door) and dynamic objects
 */
public class MaterialWorldRenderer<W extends MaterialWorld> extends WorldRenderer<W> {

    public Label scoreLabel;
    protected SpriteBatch worldSpriteBatch;
    /**
     * centerWorld gives these two batches +90 and -90 degree transforms so text drawn with them
     * runs vertically.
     */
    SpriteBatch cRotatedSpriteBatch;
    SpriteBatch ccRotatedSpriteBatch;
    SpriteBatch pixelSpriteBatch;
    BitmapFont verticalFont;
    /**
     * lineHeight is pixels per vertical world unit, computed in centerWorld.
     */
    int height, width, lineHeight;
    /**
     * Visible camera extent in world units; the margin bands are sized from it.
     */
    public float cameraWorldWidth, cameraWorldHeight;
    public OrthographicCamera worldCamera;
    public boolean foundDoor;
    public Map<String, Sound> sounds = new HashMap<>();
    Music music;
    String pointsLabel;
    Color gameMarginColor;
    ShapeRenderer worldShapeRenderer;
    /**
     * Last event sound chosen by a subclass playMusic; init resets it to none.
     */
    CurrentSound currentSound;
    float marginLabelsPaddingPx = 0f;


    /**
     * loadSounds runs during construction and calls hasGameSounds, which works because the
     * override returns a constant and reads no subclass field.
     */
    public MaterialWorldRenderer(Zalvirex parent) {
        super(parent);
        loadSounds();
    }

    /**
     * Step order matters: world must be set before pointsLabel and centerWorld read it, and the
     * batches must exist before centerWorld sets their matrices. pixelSpriteBatch is stored but
     * not created here.
     */
    public void init(Zalvirex parent, W w, ZalvirexTextureAtlas textureAtlas, OrthographicCamera cam, SpriteBatch pixelSpriteBatch,
                     int screenWidth, int screenHeight, float camWorldWidth, float camWorldHeight, Label scoreLabel,
                     float marginLabelsPaddingPx
    ) {
        cameraWorldWidth = camWorldWidth;
        cameraWorldHeight = camWorldHeight;
        worldCamera = cam;
        world = w;
        game = parent;
        this.scoreLabel = scoreLabel;
        width = screenWidth;
        height = screenHeight;
        this.marginLabelsPaddingPx = marginLabelsPaddingPx;
        this.pixelSpriteBatch = pixelSpriteBatch;

        pointsLabel = world.game.config.pointsLabel;
        if (world.playersCount > 1) {
            // Example: with two or more players, a configured label "pts" becomes "p".
            pointsLabel = pointsLabel.substring(0, 1); // only the first letter with several players
        }

        worldShapeRenderer = new ShapeRenderer();
        worldSpriteBatch = new SpriteBatch();
        cRotatedSpriteBatch = new SpriteBatch();
        ccRotatedSpriteBatch = new SpriteBatch();
        centerWorld();
        foundDoor = false;
        currentSound = CurrentSound.none;
        updateWorldObjectsTextures(textureAtlas);
    }

    /**
     * The worldCamera check lets resize run before init without centering, but centerWorld also
     * needs world and the batches, which only init sets.
     */
    public void resize(ZalvirexTextureAtlas textureAtlas, int width, int height) {
        this.width = width;
        this.height = height;
        if (worldCamera != null) {
            centerWorld();
        }
        initTextures(textureAtlas);
        if (world != null) {
            onWorldReady();
        }
    }

    /**
     * Besides refreshing object textures through the base class, this reapplies the configured
     * text color and margin color after a resize.
     */
    @Override
    public void initTextures(ZalvirexTextureAtlas textureAtlas) {
        super.initTextures(textureAtlas);
        verticalFont = game.mediumBitmapFont;
        verticalFont.setColor(game.config.gameTextColor);
        gameMarginColor = game.config.gameMarginColor;
    }

    public void setCamera(float x, float y) {
        worldCamera.position.set(x, y, 0f);
        worldCamera.update();
    }

    void centerWorld() {
        // set the coords to be in the center of map and not on lower left corner
        final float centerX = (world.info.width - 1) / 2.0f;
        final float centerY = (world.info.height - 1) / 2.0f;
        setCamera(centerX, centerY);
        worldSpriteBatch.setProjectionMatrix(worldCamera.combined);

        // Integer division truncates. For example, height 720 and cameraWorldHeight 15 give 48
        // pixels per unit.
        lineHeight = (int) (this.height / cameraWorldHeight);

        // Pixel projection with a +90 degree rotation about z, then a shift of -height along the
        // rotated axis, so text from this batch reads upward.
        final Matrix4 projectionMatrix = cRotatedSpriteBatch.getProjectionMatrix();
        projectionMatrix.setToOrtho2D(0, 0, this.width, this.height);
        final Matrix4 transformMatrix = cRotatedSpriteBatch.getTransformMatrix();
        transformMatrix.idt();
        transformMatrix.rotate(new Vector3(0, 0, 1), 90);
        transformMatrix.translate(0, -this.height, 0);

        // Setup the projection matrix for the other SpriteBatch
        final Matrix4 ccProjectionMatrix = ccRotatedSpriteBatch.getProjectionMatrix();
        ccProjectionMatrix.setToOrtho2D(0, 0, this.width, this.height);
        final Matrix4 ccTransformMatrix = ccRotatedSpriteBatch.getTransformMatrix();
        ccTransformMatrix.idt();
        ccTransformMatrix.rotate(new Vector3(0, 0, 1), -90);
        ccTransformMatrix.translate(-this.width, 0, 0);
    }

    /**
     * The main theme always loads. The event sounds load only when hasGameSounds is true, and
     * their keys must match those used by the play and stop methods.
     */
    private void loadSounds() {
        music = Gdx.audio.newMusic(Gdx.files.internal("audio/stage-main-theme.mp3"));
        if (hasGameSounds()) {
            sounds.put("dying", Gdx.audio.newSound(Gdx.files.internal("audio/dying.mp3")));
            sounds.put("just-died", Gdx.audio.newSound(Gdx.files.internal("audio/just-died.mp3")));
            sounds.put("level-complete", Gdx.audio.newSound(Gdx.files.internal("audio/level-complete.mp3")));
            sounds.put("boom", Gdx.audio.newSound(Gdx.files.internal("audio/boom.mp3")));
            sounds.put("put-bomb", Gdx.audio.newSound(Gdx.files.internal("audio/put-bomb.mp3")));
            sounds.put("kill-npc", Gdx.audio.newSound(Gdx.files.internal("audio/kill-npc.mp3")));
            sounds.put("take-power", Gdx.audio.newSound(Gdx.files.internal("audio/take-power.mp3")));
        }
    }

    /**
     * Dispose and deallocate all resources
     */
    public void dispose() {
        // Sounds are stopped first because disposeSounds disposes them. Each disposed object is
        // then set to null, so a second dispose skips it. The world is disposed here too, so this
        // renderer ends its lifetime.
        stopMusic();
        disposeSounds();
        try {
            if (worldSpriteBatch != null) {
                worldSpriteBatch.dispose();
                worldSpriteBatch = null;
            }
            if (worldShapeRenderer != null) {
                worldShapeRenderer.dispose();
                worldShapeRenderer = null;
            }
            if (cRotatedSpriteBatch != null) {
                cRotatedSpriteBatch.dispose();
                cRotatedSpriteBatch = null;
            }
            if (ccRotatedSpriteBatch != null) {
                ccRotatedSpriteBatch.dispose();
                ccRotatedSpriteBatch = null;
            }
            if (world != null) {
                world.dispose();
                world = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one line for all players. One player gives "1200 pts". Two give "I: 100 p        II:
     * 50 p", with the first-letter label and a wide separator. Three or more give "100p 50p 30p",
     * with no inner space and a single-space separator.
     */
    private void drawPoints() {
        if (scoreLabel == null) return;

        String text = "";
        String separator = "        "; // start wide space separator
        if (world.playersCount > 2) {
            separator = " "; // single space points
        }
        if (world.playersCount <= 2) {
            separator = "        "; // wide space separator
        }
        String playerLabel;
        String space = " ";
        if (world.playersCount > 2) {
            space = "";
        }
        for (int i = 0; i < world.playersCount; i++) {
            String points = Integer.toString(world.getPoints(i));
            playerLabel = i + 1 + "";
            if (world.playersCount == 2) {
                playerLabel = (i == 0 ? "I" : "II");
            }
            if (i > 0) {
                text += separator;
            }
            if (world.playersCount == 2) {
                text += playerLabel + ":" + space;
            }
            text += points + space + pointsLabel;
        }
        scoreLabel.setText(text);
    }

    /**
     * Runs inside the world batch pass of render; subclasses can override it to add more top text.
     */
    protected void drawTop() {
        drawPoints();
    }


    protected void drawMarginBackground() {
        final float marginLeftWidthRoomRatio = 1f;
        // Stage 1 gets a margin band 5 world units high; other stages get 1.
        float marginTopHeightRoomRatio = world.getStageId() == 1 ? 5f : 1f;
        drawMarginBackground(marginLeftWidthRoomRatio, marginTopHeightRoomRatio);
    }

    /**
     * Fills four margin bands in world units under the world camera: bottom, top, left and right.
     * Example: cameraWorldWidth 15 and world width 13 give bottomLeftX = -(15 - 13 + 1) / 2 =
     * -1.5, which is 6 - 7.5, the camera's left edge around centerX 6. The Y start reuses the same
     * value.
     */
    protected void drawMarginBackground(float marginLeftWidthRoomRatio, float marginTopHeightRoomRatio) {
        worldShapeRenderer.setProjectionMatrix(worldCamera.combined);
        worldShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        worldShapeRenderer.setColor(gameMarginColor);
        float bottomLeftX = -(cameraWorldWidth - world.info.width + 1) / 2f;
        float bottomLeftY = bottomLeftX;
        // The bottom band is widened by one margin width on each side and uses the top band's
        // height.
        worldShapeRenderer.rect(bottomLeftX - marginLeftWidthRoomRatio, bottomLeftY,
                cameraWorldWidth + marginLeftWidthRoomRatio * 2, marginTopHeightRoomRatio);
        bottomLeftY += cameraWorldHeight - marginTopHeightRoomRatio;
        worldShapeRenderer.rect(bottomLeftX, bottomLeftY,
                cameraWorldWidth, marginTopHeightRoomRatio);
        // Resets the start to the lower left corner after the top band moved bottomLeftY.
        bottomLeftX = -(cameraWorldWidth - world.info.width + 1) / 2f;
        bottomLeftY = bottomLeftX;
        worldShapeRenderer.rect(bottomLeftX, bottomLeftY, //start at left corner again
                marginLeftWidthRoomRatio, cameraWorldHeight);
        bottomLeftX += cameraWorldWidth - marginLeftWidthRoomRatio; // move to right corner
        worldShapeRenderer.rect(bottomLeftX, bottomLeftY,
                marginLeftWidthRoomRatio, cameraWorldHeight);
        worldShapeRenderer.end();
    }

    /**
     * The world batch is begun here, so drawWorldObjects overrides must not begin or end it.
     * Margins are drawn after the batch ends because ShapeRenderer has its own begin/end, and they
     * paint over any object past the world edge.
     */
    public void render(float deltaTime) {
        game.setGameViewport();

        worldSpriteBatch.begin();
        drawWorldObjects(deltaTime);
        drawTop();
        worldSpriteBatch.end();
        drawMarginBackground();
        drawVerticalLabels();

        game.setFullViewport();
        if (WorldController.soundOn && !WorldController.paused) {
            playMusic();
        }
    }

    /**
     * Draw objects of the world, such as blocks, bomber man etc.
     */
    void drawWorldObjects(float deltaTime) {
        // Default pass: draws the world's objects in index order on the already begun world batch.
        for (int i = 0; i < world.getWorldObjectsSize(); i++) {
            world.getWorldObject(i).render(deltaTime, worldSpriteBatch);
        }
    }


    protected void drawVerticalLabels() {
        cRotatedSpriteBatch.begin();
        // Positions are in the rotated batch's coordinate frame. The y offset uses integer
        // division, so lineHeight 48 gives 24.
        verticalFont.draw(cRotatedSpriteBatch, game.appName, width * 0.55f, height - lineHeight / 2 + marginLabelsPaddingPx);
        cRotatedSpriteBatch.end();

        ccRotatedSpriteBatch.begin();
        verticalFont.draw(ccRotatedSpriteBatch, game.devName, width * 0.65f, height - lineHeight / 2 + marginLabelsPaddingPx);
        ccRotatedSpriteBatch.end();
    }

    /**
     * Each play method does nothing when sound is off and needs its key to be present in the sound
     * map.
     */
    public void playBoomSound() {
        if (WorldController.soundOn) sounds.get("boom").play();
    }

    public void playPutingBombSound() {
        if (WorldController.soundOn) sounds.get("put-bomb").play();
    }

    public void playKillNpcSound() {
        if (WorldController.soundOn) sounds.get("kill-npc").play();
    }

    public void playTakePowerSound() {
        if (WorldController.soundOn) sounds.get("take-power").play();
    }

    /**
     * foundDoor is set even with sound off. With sound on, the stop followed by play restarts the
     * main theme from its start.
     */
    public void playFindDoorMusic() {
        foundDoor = true;
        if (!WorldController.soundOn) return;
        stopMainTheme();
        playMainTheme();
    }

    /**
     * Stops the playing sounds, then disposes the music and every sound; the sounds stay in the map.
     */
    public void disposeSounds() {
        stopMusic();
        stopSound("just-died");
        stopSound("dying");
        stopSound("boom");
        stopSound("put-bomb");
        // The music is disposed along with every sound in the map, including kill-npc, take-power
        // and level-complete, which are not stopped first.
        music.dispose();
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
    }

    /**
     * Stops the main theme and four event sounds; level-complete, kill-npc and take-power are left
     * playing.
     */
    public void stopMusic() {
        stopMainTheme();
        stopSound("just-died");
        stopSound("dying");
        stopSound("boom");
        stopSound("put-bomb");
    }

    /**
     * The hasGameSounds check means the base renderer, whose map is empty, never looks up a
     * missing name.
     */
    void stopSound(String name) {
        if (hasGameSounds()) {
            sounds.get(name).stop();
        }
    }

    public void stopMainTheme() {
        music.stop();
    }

    public void playMainTheme() {
        if (WorldController.soundOn) {
            // Looping keeps the theme running until stopMainTheme or stopMusic is called.
            music.setLooping(true);
            music.play();
        }
    }

    /**
     * Hook: false here, so only the music loads. Subclasses return true to load and stop the event
     * sounds.
     */
    boolean hasGameSounds() {
        return false;
    }

    /**
     * Hook called from render each frame while sound is on and the game is not paused; empty by
     * default.
     */
    protected void playMusic() {

    }

    /**
     * Event-sound states a subclass playMusic moves between; none is the idle state set by init.
     */
    enum CurrentSound {
        walking,
        dying,
        justDied,
        none,
        won
    }
}
