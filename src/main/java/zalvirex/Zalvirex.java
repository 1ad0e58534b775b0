/*
 * Abstract libGDX application base that owns the current BaseScreen, fits a square game viewport
 * and on-screen gamepad buttons to the display, and turns touch, keyboard and controller input
 * into buttonPressed calls on that screen. create() builds the config, cache, batches and the
 * single InputProcessor. Each resize() disposes and rebuilds the pad atlas, skin and fonts around
 * a fresh layout pass, then shows or resizes the screen. defaultScreen must be set before the
 * first resize, because layout reads it while no screen is set. render() runs queued
 * DelayedRunnables, draws the background and the screen, then overlays the pad controls, messages
 * and the finger help animation. The four ButtonInput objects, the pointer map and curInputDevice
 * are the state shared by the touch, key and controller paths and the drawing code.
 */
package zalvirex;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import zalvirex.connection.Connection;
import zalvirex.model.Cache;

/**
 * Subclasses supply the game-specific lifecycle through the abstract methods and may override the
 * protected hooks (initTextures, initTexturesLater, renderScreen, getDeviceType).
 */
public abstract class Zalvirex implements ApplicationListener {

    public static int DEFAULT_CAMERA_WH = 12;
    protected BaseScreen defaultScreen;

    public abstract void setPlayerAsReady();
    public abstract void pauseGame();
    public abstract void resumeGame();
    public abstract BaseScreen getGameScreen();
    public abstract void showGameScreen();
    public abstract void endGame();

    public String skinName;

    public boolean DEBUG_DRAW_REFERENCE_IS_MERGED;

    /**
     * Kinds of pointer or key event passed to handleTouchEvent and handleKeyEvent; keys only ever
     * use DOWN and UP.
     */
    enum InputType { DOWN, UP, DRAGGED }
    /**
     * The device whose shortcut keys are shown on the buttons; a null curInputDevice stands for
     * touch and means no shortcut labels.
     */
    enum InputDevice { Keyboard, Remote, Gamepad }

    /**
     * Source codes passed through to BaseScreen.buttonPressed so a screen can tell a real press
     * from the synthetic UP events sent when the gamepads help opens.
     */
    public final static int PressButtonSource_UserInput = 0;
    public final static int PressButtonSource_ShowGamepadsHelp = 1;
    public int playerId = 0;
    public int gameScreenWidth;
    public int gameScreenHeight;
    public int gameScreenY;
    int gameScreenX;
    public int screenWidth;
    public int screenHeight;
    public Config config;
    public Cache cache;
    public boolean secondPlayerControlsActive = false;
    public boolean sameDeviceMultiplePlayersActive = false;
    private double density = 0;
    public Skin skin;
    private BitmapFont fpsBitmapFont, padBitmapFont;
    public BitmapFont tinyBitmapFont, smallBitmapFont, mediumBitmapFont, largeBitmapFont;
    protected boolean gameScreensReceiveInput = false;
    public BaseScreen screen; // current screen
    private InputMultiplexer inputMultiplexer; // forwards input to the current screen when gameScreensReceiveInput is set
    private InputDevice curInputDevice;
    private SpriteBatch gamepadSpriteBatch;
    private ShapeRenderer gamepadShapeRenderer;
    public ZalvirexTextureAtlas gamepadTextureAtlas;
    private TextureRegion gamepadSingleButtonSprite, gamepadMultiButtonSprite;
    public Connection connection = null;
    public Sprite gamepad1PLeftButtonSprite = new Sprite();
    public Sprite arrowLeftIconSprite = new Sprite();
    public Sprite arrowRightIconSprite = new Sprite();
    public Sprite arrowTopIconSprite = new Sprite();
    public Sprite arrowBottomIconSprite = new Sprite();
    private Sprite fingerSprite = new Sprite();
    private Sprite touchSprite = new Sprite();
    private Sprite keySprite = new Sprite();
    public Sprite doneIconSprite = new Sprite();
    public Sprite closeIconSprite = new Sprite();
    public Sprite playIconSprite = new Sprite();
    public Sprite pauseIconSprite = new Sprite();
    public Sprite gamepad1PRightButtonSprite = new Sprite();
    private Sprite gamepad2PLeftButtonSprite = new Sprite();
    private Sprite gamepad2PRightButtonSprite = new Sprite();
    private Sprite gamepad1PLeftButtonIcons[];
    private Sprite gamepad1PRightButtonIcons[];
    private Sprite gamepad2PLeftButtonIcons[];
    private Sprite gamepad2PRightButtonIcons[];
    public boolean drawGamepadsHelp = false;
    public boolean convertSkinIconsToSrgb;
    public boolean convertScreenIconsToSrgb;
    public boolean convertPadIconsToSrgb;
    private int gamepadButtonW, gamepadButtonH, minGamepadButtonSize, padFontSize, fpsFontSize, gameScreenTopMargin, minDragDelta;
    /**
     * One ButtonInput per on-screen button group: player 0 or 1 paired with a LEFT or RIGHT group.
     * Touch, keyboard and controller handling all write their swipe state into these shared
     * objects.
     */
    private ButtonInput p1LeftInput = new ButtonInput(0, BaseScreen.ButtonType.LEFT);
    public ButtonInput p1RightInput = new ButtonInput(0, BaseScreen.ButtonType.RIGHT);
    private ButtonInput p2LeftInput = new ButtonInput(1, BaseScreen.ButtonType.LEFT),
            p2RightInput = new ButtonInput(1, BaseScreen.ButtonType.RIGHT);
    /**
     * Maps a libGDX pointer index to the button it pressed, so later DRAGGED and UP events from
     * the same finger reach that button even after leaving its sprite.
     */
    private HashMap<Integer, ButtonInput> pressedPointerInputHashMap = new HashMap<>();
    private int gamepadIconSize, gamepadSmallIconSize, gamepadIconPadding, gamepadSmallIconPadding, gamepadHelpSepSize;
    boolean isFullscreenDesktop = false;
    /**
     * State of the finger help animation. gamepadHelpElapsed is -1 until the first update, and the
     * Perc values are fractions of the helped button's width and height.
     */
    private boolean gamepadHelpActive = false, gamepadHelpTouched = false;
    private float gamepadHelpElapsed = -1, gamepadHelpDuration = 2, gamepadHelpStartXPerc = .5f, gamepadHelpStartYPerc = .5f, gamepadHelpDistanceXPerc = 0, gamepadHelpDistanceYPerc = 0;
    private Sprite gamepadHelpActiveButton;
    private Runnable gamepadHelpAnimationListener;
    private ArrayList<DelayedRunnable> delayedRunnables = new ArrayList<>();

    /**
     * isLandscape is recomputed on each layout; iconsOpacity below 1 is applied as alpha to every
     * icon placed by updateGamepadButtonIcons.
     */
    private boolean isLandscape = false;
    private float iconsOpacity = 1f;
    private Color gamepadBkgrColor = Color.BLACK;
    /**
     * Screens remember the configId they were last resized with, so setScreen can skip a resize
     * when a screen is already up to date.
     */
    int configId = 0; // incremented on each resize
    private GlyphLayout glyphLayout = new GlyphLayout();

    /**
     * userMessage is drawn until userMessageEndTS passes, then cleared by drawPadControls;
     * debugKeyCode of -1 means nothing to show.
     */
    public String userMessage;
    private long userMessageEndTS = 0;

    private boolean debugKeyPressed = false;
    private int debugKeyCode = -1;
    private String debugKeyInputDevice = null;
    private long debugKeyCodeEndTS = 0;



    /**
     * Marker types for the platform; getDeviceType returns a new instance of one of the two
     * subclasses.
     */
    public static class DeviceType {
        DeviceType() {}
    }
    private static class DesktopDeviceType extends DeviceType { }
    static class AndroidDeviceType extends DeviceType { }
    public DeviceType deviceType = null;
    public boolean hasMultiplayer = true;
    /**
     * Is the gamepad always-on and fullscreen?
     */
    private boolean isFsGamepad = false;
    /**
     * Set from !isFsGamepad in setScreen; when false a second finger down while another is held
     * opens the gamepads help instead of pressing.
     */
    private boolean allowTwoPointers = true;

    /**
     * FPS counter state used by render: frames are counted over fpsUpdateSec and turned into a
     * per-second rate.
     */
    public boolean debugFps = false;
    private float elapsedTime = 0;
    private float fpsUpdateSec = 0.5f;
    private int frames = 0,
            fps = 0;

    private boolean firstRender = true;

    public boolean DEBUG_DRAW_CENTER = false;
    public boolean DEBUG_DRAW_REFERENCE = false;

    private ArrayList<Integer> allShortcuts = new ArrayList<>();
    /**
     * The instance is a LinkedHashMap, so iteration follows the order controllers joined;
     * getPlayerId relies on that order.
     */
    private HashMap<Controller, ControllerKey> controllerKeyMap = new LinkedHashMap<>();
    /**
     * Game screen bounds in bottom-up pixel coordinates, rebuilt by updateLayout and used as the
     * clip area by drawToGameScreen.
     */
    private Rectangle gameScreenRectangle = new Rectangle();

    /**
     * The flag lives on the current screen, so screen must be non-null here.
     */
    public void toggleFullScreenGame() {
        setFullScreenGame(!screen.isFullScreen);
    }

    /**
     * Going through resize rebuilds layout, textures and fonts and bumps configId, so the screen
     * is re-laid out for the new area.
     */
    private void setFullScreenGame(boolean isFullScreen) {
        screen.isFullScreen = isFullScreen;
        D.w("isFullScreen=" + isFullScreen);
        resize(screenWidth, screenHeight);
    }

    /**
     * Get a property from the current skin by name and type.
     * @return the property or null when it can't be read
     */
    public <T> T getSkinProperty(String name, Class<T> atype) {
        // Throws when no skin is loaded, for example between disposeTextures and initSkin during a
        // resize.
        return getSkinProperty(skin, name, atype);
    }

    /**
     * Get property from skin file by type.
     * See Skin load method.
     */
    private static <T> T getSkinProperty(Skin skin, String name, Class<T> atype) {
        // A null skin is treated as a programming error and fails loudly, while a missing entry
        // only yields null.
        if (skin == null) {
            throw new Error("Invalid skin=" + skin);
        }
        // Any Throwable from Skin.get, including an unknown name or wrong type, is turned into
        // null so callers can fall back to defaults.
        try {
            return skin.get(name, atype);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns defaultObject when the skin has no Color with this name.
     */
    public Color getSkinColor(String name, Color defaultObject) {
        return getSkinObject(name, defaultObject);
    }

    /**
     * defaultObject must be non-null: its runtime class picks the type looked up in the skin.
     */
    public <O> O getSkinObject(String name, O defaultObject) {
        return getSkinObject(skin, name, defaultObject);
    }

    /**
     * Get arbitrary object from skin file and relying on object type
     */
    private static <O> O getSkinObject(Skin skin ,String name, O defaultObject) {
            // The cast is unchecked, but the value was fetched by defaultObject's own class, so it
            // matches that type.
            Object value = getSkinProperty(skin, name, defaultObject.getClass());
            return value != null ? (O)value : defaultObject;
    }

    /**
     * Calls TextureRegion.split based on xtiles and ytiles
     */
    static TextureRegion[][] split(Texture texture, int xtiles, int ytiles) {
        // Tile size uses integer division, so leftover pixels are dropped: a 100 px wide texture
        // split in 3 gives 33 px tiles. libGDX returns the tiles as [row][column].
        return TextureRegion.split(texture, texture.getWidth() / xtiles, texture.getHeight() / ytiles);
    }
    /**
     * Calls TextureRegion.split based on xtiles and ytiles
     */
    static TextureRegion[][] split(TextureRegion textureRegion, int xtiles, int ytiles) {
        // Same as the Texture version, but measured on the region's size rather than the whole
        // texture.
        return textureRegion.split(textureRegion.getRegionWidth() / xtiles, textureRegion.getRegionHeight() / ytiles);
    }

    /**
     * Any application type other than Desktop yields AndroidDeviceType.
     */
    protected DeviceType getDeviceType() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop ? new DesktopDeviceType() : new AndroidDeviceType();
    }

    /**
     * Once at least one controller has joined, the current device is Gamepad; when the last one
     * leaves it becomes null (touch), not the keyboard.
     */
    private void updateControllerInput() {
        setControllerInput(controllerKeyMap.size() > 0);
    }

    /**
     * Going through setCurInputDevice rebuilds the shortcut labels only when the device actually
     * changes.
     */
    private void setControllerInput(boolean controllerInput) {
        setCurInputDevice(controllerInput ? InputDevice.Gamepad : null);
    }

    /**
     * Order matters: config is needed by later layout and texture code, and the sprite batch and
     * shape renderer must exist before the first resize sets their projection matrices in
     * updateLayout.
     */
    @Override
    public void create() {
        deviceType = getDeviceType();
        D.w("deviceType=" + deviceType);
        config = Config.getNewConfig();
        skinName = getSkinName();
        cache = new Cache();
        gamepadSpriteBatch = new SpriteBatch();
        gamepadShapeRenderer = new ShapeRenderer();
        // The input processor is installed before the default device is chosen; on desktop this
        // starts with Keyboard shortcuts, elsewhere with none.
        initInputProcessor();
        setCurInputDevice(getDefaultInputDevice());
    }
    /**
     * Every device change rebuilds the shortcut key arrays and labels of the button inputs.
     */
    private void setCurInputDevice(InputDevice inputDevice) {
        if (inputDevice != curInputDevice) {
            curInputDevice = inputDevice;
            updateShortcutKeys();
        }
    }

    /**
     * Called by libGDX at startup and on every size change, and also by setFullScreenGame.
     */
    @Override
    public void resize (int width, int height) {
        D.w(width + "x" + height);
        // Old atlas, skin and fonts are freed first because initSkin refuses to run while a skin
        // is still loaded.
        disposeTextures();
        configId ++;
        D.w("configId=" + configId);
        // Layout must run before initTextures: it computes padFontSize and fpsFontSize, which
        // initFonts reads.
        setSize(width, height);
        updateGamepadBkgrColor();
        initTextures(width, height);
        // notify the game screens about the layout changes:
        if (screen == null) {
            // On the first resize there is no screen yet, so defaultScreen is shown; setScreen
            // then resizes it because its configId differs.
            setScreen(defaultScreen);
        } else {
            screen.resize(gameScreenWidth, gameScreenHeight, configId);
        }
    }

    /**
     * While initTexturesOnLaterRenderReturnScreen is set, texture creation is skipped here. The
     * smaller side is used as the resolution, e.g. 1920x1080 gives 1080.
     */
    protected void initTextures(int screenWidth, int screenHeight) {
        if (initTexturesOnLaterRenderReturnScreen == null) {
            initTextures(Math.min(screenWidth, screenHeight));
        }
    }

    // called on render (after the first one) while initTexturesOnLaterRenderReturnScreen is set
    protected void initTexturesLater() {
        // In this class clearing the field is the whole hook; a subclass can override it to do its
        // deferred work.
        initTexturesOnLaterRenderReturnScreen = null;
    }
    public BaseScreen initTexturesOnLaterRenderReturnScreen;

    @Override
    public void render() {
        // The deferred hook is skipped on the very first render and runs on later ones while the
        // field is set.
        if (!firstRender) {
            if (initTexturesOnLaterRenderReturnScreen != null) {
                initTexturesLater();
            }
        }

        if (screen != null) {
            float delta = Gdx.graphics.getDeltaTime();

            // The list size is re-read each pass and i is stepped back after a removal, so no
            // entry is skipped. A runnable added from inside run() is visited in the same loop and
            // can fire this frame if its delay is already met.
            for (int i=0; i<delayedRunnables.size(); i++) {
                DelayedRunnable runn = delayedRunnables.get(i);
                runn.elapsedSeconds += delta;
                runn.elapsedFrames ++;
                // Both delays must be met. The default DelayedRunnable (0 s, 1 frame) runs on the
                // first render after it is queued.
                if (runn.elapsedSeconds >= runn.delaySeconds && runn.elapsedFrames >= runn.delayFrames) {
                    // The entry is removed before run() so the runnable can queue itself or others
                    // without being run twice.
                    delayedRunnables.remove(runn);
                    i--;
                    runn.run();
                }
            }
            // Full-screen gamepad long press: a held button that has not swiped for
            // GAMEPAD_LONG_PRESS_MS switches to showing only its side buttons.
            if (isFsGamepad) {
                // check if one of the pressed buttons should remove the side buttons
                if (pressedPointerInputHashMap.size() > 0) {
                    for (ButtonInput inp : pressedPointerInputHashMap.values()) {
                        if (inp.activeSwiping == null && inp.downTimeMs > 0 /* ignore when button was processed for removal*/) {
                            // downTimeMs is set to 0 right after, so each press triggers this at
                            // most once.
                            boolean makeSingleButtonGamepad = System.currentTimeMillis() - inp.downTimeMs >= GAMEPAD_LONG_PRESS_MS;
                            if (makeSingleButtonGamepad) {
                                inp.downTimeMs = 0;
                                drawSideButtonsOnly(inp);
                            }
                        }
                    }
                }
            }

            // The viewport is forced back to the whole display before clearing and again after the
            // screen renders, since the screen may have switched to the game viewport.
            setFullViewport();
            drawBackground();

            renderScreen(delta);

            if (DEBUG_DRAW_CENTER) {
                // draw the center of the screen
                screen.pixelShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                screen.pixelShapeRenderer.setColor(1, 0, 0, 1f);
                float ratio = 0.52f;
                float y = gameScreenHeight * ratio;
                screen.pixelShapeRenderer.line(0, y, gameScreenWidth, y);
                screen.pixelShapeRenderer.line(gameScreenWidth /2, 0, gameScreenWidth /2, gameScreenHeight);
                screen.pixelShapeRenderer.end();
            }

            setFullViewport();
            drawPadControls(delta);

            // Example: 30 frames counted within 0.5 s gives fps 60. Subtracting fpsUpdateSec
            // rather than zeroing keeps the leftover time in the next window.
            if (debugFps && fpsBitmapFont != null) {
                frames++;
                elapsedTime += delta;
                if (elapsedTime >= fpsUpdateSec) {
                    // The rate assumes exactly fpsUpdateSec elapsed, which holds closely because
                    // elapsedTime only just crossed it.
                    fps = (int)(frames / fpsUpdateSec);
                    elapsedTime -= fpsUpdateSec;
                    frames = 0;
                }
                gamepadSpriteBatch.begin();
                fpsBitmapFont.draw(gamepadSpriteBatch, "fps:" + fps, 0, fpsBitmapFont.getLineHeight());
                gamepadSpriteBatch.end();
            }
        }

        if (firstRender) {
            D.w("firstRender=" + firstRender);
            firstRender = false;
        }
    }

    /**
     * Draws everything above the game: the user message, debug key code, the button groups (the 2P
     * ones only with second player controls), and the help finger, all in one batch in display
     * pixels.
     */
    private void drawPadControls(float delta) {
        gamepadSpriteBatch.begin();
        if (userMessage != null) {
            // The message sits at 1% of the width and 5% of the height from the bottom-left; it is
            // drawn one last time on the frame it expires.
            smallBitmapFont.draw(gamepadSpriteBatch, userMessage, screenWidth / 100, screenHeight / 20);
            if (System.currentTimeMillis() > userMessageEndTS) {
                userMessage = null;
            }
        }
        // Key codes shown by debugKeyCode appear near the top, at 98% of the display height, for
        // two seconds.
        if (debugKeyCode > -1) {
            smallBitmapFont.draw(gamepadSpriteBatch, debugKeyInputDevice + ": " + debugKeyCode, screenWidth / 100, screenHeight * 0.98f);
            if (System.currentTimeMillis() > debugKeyCodeEndTS) {
                debugKeyCode = -1;
            }
        }
        drawGamepadButtonGroup(gamepadSpriteBatch, gamepad1PLeftButtonSprite, gamepad1PLeftButtonIcons, p1LeftInput);
        drawGamepadButtonGroup(gamepadSpriteBatch, gamepad1PRightButtonSprite, gamepad1PRightButtonIcons, p1RightInput);
        if (secondPlayerControlsActive) {
            drawGamepadButtonGroup(gamepadSpriteBatch, gamepad2PLeftButtonSprite, gamepad2PLeftButtonIcons, p2LeftInput);
            drawGamepadButtonGroup(gamepadSpriteBatch, gamepad2PRightButtonSprite, gamepad2PRightButtonIcons, p2RightInput);
        }
        // The help animation is advanced here, so it only moves while render draws the pad
        // controls.
        if (gamepadHelpActive) {
            updateGamepadButtonHelp(delta);
            if (gamepadHelpTouched) {
                touchSprite.draw(gamepadSpriteBatch);
            }
            fingerSprite.draw(gamepadSpriteBatch);
        }
        gamepadSpriteBatch.end();
    }

    /**
     * The whole display is cleared to the pad background color; unless the screen is full screen,
     * the game area is then filled with the screen's own background color.
     */
    private void drawBackground() {
        Gdx.gl.glClearColor(gamepadBkgrColor.r, gamepadBkgrColor.g, gamepadBkgrColor.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // A full-screen screen covers the whole display itself, so no separate game area fill is
        // drawn.
        if (!screen.isFullScreen) {
            screen.pixelShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            screen.pixelShapeRenderer.setColor(screen.bgR, screen.bgG, screen.bgB, 1);
            screen.pixelShapeRenderer.rect(0, 0, gameScreenWidth, gameScreenHeight);
            screen.pixelShapeRenderer.end();
        }
    }

    /**
     * Mirrors the GL viewport and scissor state so the two setters below only issue GL calls when
     * the mode changes.
     */
    private boolean isFullViewport = true; // avoid extra changes

    /**
     * For example, used for rendering in full screen the gamepad controls, FPS display and debug messages
     */
    public void setFullViewport() {
        // Turning off the scissor test is needed too, otherwise drawing would still be clipped to
        // the game area.
        if (!isFullViewport) {
            isFullViewport = true;
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glViewport(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Limits rendering to the game screen area at "gameScreenWidth, gameScreenHeight".
     */
    public void setGameViewport() {
        // GL viewport and scissor use bottom-left origins, matching gameScreenX and gameScreenY
        // from updateLayout.
        if (isFullViewport) {
            isFullViewport = false;
            Gdx.gl.glViewport(gameScreenX, gameScreenY, gameScreenWidth, gameScreenHeight);
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glScissor(gameScreenX, gameScreenY, gameScreenWidth, gameScreenHeight);
        }
    }

    /**
     * Draw the base button and its buttons
     */
    private void drawGamepadButtonGroup(SpriteBatch spriteBatch, Sprite btn, Sprite btnIcons[], ButtonInput inp) {
        // The group background is drawn only when drawingPadBkgr is set and the sprite has a
        // texture; in full-screen gamepad mode resetDrawingButtonInput clears drawingPadBkgr.
        if (!inp.drawingPadBkgr || btn.getTexture() == null) {
            // ignore
        } else {
            btn.draw(spriteBatch);
        }
        // Icons are indexed left, right, up, down, center, the same order as the shortcut keys.
        if (btnIcons != null) {
            for (int i = 0; i < btnIcons.length; i++) {
                // With help on, every icon is drawn. Without a swipe, indices 0 to 3 follow
                // drawingSideButtons, index 4 follows drawingCenterButton, and any higher index is
                // always drawn. During a swipe only the swiped direction's icon shows (LEFT 0,
                // RIGHT 1, UP 2, DOWN 3); any other swipe value draws all icons.
                boolean drawBtn = drawGamepadsHelp || (inp.activeSwiping == null ?
                        // press button
                        (i == 0 ? inp.drawingSideButtons :
                        i == 1 ? inp.drawingSideButtons :
                            i == 2 ? inp.drawingSideButtons :
                                i == 3 ? inp.drawingSideButtons :
                                        i != 4 || inp.drawingCenterButton
                        )

                        // swipe button: only the swiped direction is drawn
                        :
                        inp.activeSwiping == BaseScreen.SwipeType.LEFT ? i == 0 :
                        inp.activeSwiping == BaseScreen.SwipeType.RIGHT ? i == 1 :
                        inp.activeSwiping == BaseScreen.SwipeType.UP ? i == 2 :
                        inp.activeSwiping != BaseScreen.SwipeType.DOWN || i == 3
                );

                if (drawBtn) {
                    drawGamepadButton(btnIcons[i], inp, i);
                }
            }
        }
    }

    /**
     * draws a gamepad button icon.
     * Ignores the sprite if it doesn't have a texture
     * Draws the keyboard shortcut when defined.
     */
    private void drawGamepadButton(Sprite btn, ButtonInput inp, int shortcutIndex) {
        // Icon arrays may hold null entries, for example from getPadSprite with a null name.
        if (btn == null) {
            return;
        }
        if (btn.getTexture() != null) {
            btn.draw(gamepadSpriteBatch);
        }
        // With no current input device, updateShortcutKeys has cleared the shortcut arrays, and
        // player 2 has shortcut keys on the keyboard only. Returning here keeps them from being
        // indexed while null or left from the keyboard.
        if (curInputDevice == null || inp.playerId == 1 && !hasP2KeyInput()) {
            return;
        }
        // The label array is parallel to the icon index; arrow keys have a null label, so they get
        // no key cap.
        String shortcutKey = inp.shortcutKeysLabels[shortcutIndex];
        if (shortcutKey == null) {
            return;
        }

        // The key cap sits below and slightly right of the icon's corner. With a 70 px small icon
        // it is drawn at (x + 21, y - 52.5).
        float keyX = btn.getX() + (gamepadSmallIconSize * 0.3f);
        float keyY = btn.getY() - (gamepadSmallIconSize * 0.75f);
        keySprite.setX(keyX);
        keySprite.setY(keyY);

        keySprite.draw(gamepadSpriteBatch);

        // The text is centred on the key cap at 49% of its width, with its top at 70% of its
        // height. A 30 px wide label on a 70 px cap starts at keyX + 34.3 - 15 = keyX + 19.3.
        if (this.padBitmapFont != null) {
            glyphLayout.setText(this.padBitmapFont, shortcutKey);
            float textW = glyphLayout.width;
            this.padBitmapFont.draw(gamepadSpriteBatch, shortcutKey,
                    keyX +
                            gamepadSmallIconSize * 0.49f - textW / 2,
                    keyY +
                            gamepadSmallIconSize * 0.7f
            );
        }
    }

    /**
     * Pause and resume are forwarded only when a screen has been set.
     */
    @Override
    public void pause () {
        if (screen != null) screen.pause();
    }

    @Override
    public void resume () {
        if (screen != null) screen.resume();
    }

    /**
     * The screen is hidden before the shared textures and fonts it may use are freed.
     */
    @Override
    public void dispose () {
        D.wc("");
        if (screen != null) {
            screen.hide();
        }
        disposeTextures();
        gamepadSpriteBatch.dispose();
        gamepadShapeRenderer.dispose();
        // Gives the back key and input processing back to the system, undoing initInputProcessor.
        Gdx.input.setCatchBackKey(false);
        Gdx.input.setInputProcessor(null);
        cache.dispose();
    }

    /**
     * Builds every resolution-dependent asset: pad atlas and sprites, skin and fonts. Callers must
     * dispose the previous ones first, since initSkin throws if a skin is still loaded.
     */
    protected void initTextures(int screenRes) {
        // A zero size would make the texture scale meaningless, so it is rejected outright.
        if (screenRes == 0) {
            throw new Error("screenRes=" + screenRes);
        }
        double ratio = Helper.getTextureScale(screenRes);
        // The pad atlas is loaded through the shared cache, tinted with config.padIconColor and
        // optionally converted to sRGB.
        gamepadTextureAtlas = Helper.getScreenTextureAtlas("data/pad", screenRes, 31f, config.padIconColor, convertPadIconsToSrgb, cache);
        // The 'false' argument to findRegion means a missing region yields null, which the checks
        // below tolerate; the regions fetched without it are expected to exist.
        gamepadMultiButtonSprite = gamepadTextureAtlas.findRegion("touchpad", false);
        gamepadSingleButtonSprite = gamepadTextureAtlas.findRegion("touchpad", false);
        if (gamepadMultiButtonSprite != null) {
            gamepad1PLeftButtonSprite.setRegion(gamepadMultiButtonSprite);
            gamepad2PLeftButtonSprite.setRegion(gamepadMultiButtonSprite);
        }
        if (gamepadSingleButtonSprite != null) {
            gamepad1PRightButtonSprite.setRegion(gamepadSingleButtonSprite);
            gamepad2PRightButtonSprite.setRegion(gamepadSingleButtonSprite);
        }
        // icons:
        this.doneIconSprite.setRegion(gamepadTextureAtlas.findRegion("done"));
        // Icons for the screens to use are taken from the same pad atlas as the buttons.
        this.playIconSprite.setRegion(gamepadTextureAtlas.findRegion("play"));
        this.pauseIconSprite.setRegion(gamepadTextureAtlas.findRegion("pause"));

        this.fingerSprite.setRegion(gamepadTextureAtlas.findRegion("finger"));
        this.touchSprite.setRegion(gamepadTextureAtlas.findRegion("touch"));
        this.keySprite.setRegion(gamepadTextureAtlas.findRegion("key"));

        TextureAtlas.AtlasRegion closeIcon = gamepadTextureAtlas.findRegion("close", false);
        if (closeIcon != null) {
            closeIconSprite.setRegion(closeIcon);
        }
        // One arrow region serves four sprites. The top one is used as is, the bottom is flipped
        // vertically, and left and right are rotated a quarter turn in opposite directions.
        TextureAtlas.AtlasRegion arrowIcon = gamepadTextureAtlas.findRegion("arrow");
        arrowTopIconSprite.setRegion(arrowIcon);
        arrowBottomIconSprite.setRegion(arrowIcon);
        arrowLeftIconSprite.setRegion(arrowIcon);
        arrowRightIconSprite.setRegion(arrowIcon);

        // rotate the icons:
        this.arrowBottomIconSprite.flip(false, true);
        this.arrowLeftIconSprite.rotate90(false);
        this.arrowRightIconSprite.rotate90(true);

        // Skin, then fonts, then assigning fonts to the skin styles: setSkinFont needs both to
        // exist.
        initSkin(ratio);
        initFonts(ratio);
        setSkinFont(skin, smallBitmapFont, mediumBitmapFont, largeBitmapFont);
    }

    /**
     * Without a configured pad background color, the previous color (black at first) stays in use.
     */
    void updateGamepadBkgrColor() {
        // initialise the color
        if (config.padBackgroundColor != null) {
            this.gamepadBkgrColor = config.padBackgroundColor;
        }
    }

    /**
     * Safe to call repeatedly: each resource is disposed only when present and its field is reset.
     */
    private void disposeTextures() {
        if (gamepadTextureAtlas != null) {
            gamepadTextureAtlas.dispose();
            gamepadTextureAtlas = null;
        }
        // The four skin fonts and the fps and pad fonts are disposed together with the skin,
        // because initFonts creates them alongside it.
        if (skin != null) {
            skin.dispose();
            tinyBitmapFont.dispose();
            smallBitmapFont.dispose();
            mediumBitmapFont.dispose();
            largeBitmapFont.dispose();
            fpsBitmapFont.dispose();
            if (padBitmapFont != null) padBitmapFont.dispose();
            padBitmapFont = null;
            skin = null;
        }
    }


    /**
     * Bounds are inclusive on all four edges and in bottom-up pixel coordinates, which is why
     * touch y values are flipped before this is called.
     */
    private boolean isInsideSprite(Sprite sprite, int x, int y) {
        float blockX = sprite.getX();
        float blockY = sprite.getY();
        if (x >= blockX && x <= blockX + sprite.getWidth()) {
            if (y >= blockY && y <= blockY + sprite.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Showing is deferred to the next render through a zero-second, one-frame DelayedRunnable
     * rather than done during the caller's own event handling.
     */
    public void showScreenDelayed(final BaseScreen screen) {
        runOnRenderThreadDelayed(new DelayedRunnable() {
            @Override
            public void run() {
                showScreen(screen);
            }
        });
    }

    /**
     * The skin is created from skinName at the given scale; appName and devName are refreshed from
     * config each time.
     */
    private void initSkin(double ratio) {
        if (skin != null) {
            throw new Error("You must dispose previous skin first");
        }

        // Fonts are attached later by initTextures, since they are created after the skin.
        skin = getScaledSkinWithoutFonts(skinName, ratio, convertSkinIconsToSrgb, cache);
        appName = config.appName;
        devName = config.devName;
    }

    /**
     * Font pixel sizes scale with the texture ratio: at 1.0 they are 4, 16, 28 and 40; at 1.5 they
     * become 6, 24, 42 and 60.
     */
    private void initFonts(double ratio) {
        // load the default font
        int tinyFontSize = (int) Math.round(4f * ratio);
        int smallFontSize = (int) Math.round(16f * ratio);
        int midFontSize = (int) Math.round(28f * ratio);
        int bigFontSize = (int) Math.round(40f * ratio);

        // fpsFontSize and padFontSize come from the last layout pass, so setSize must have run
        // before this.
        this.fpsBitmapFont = Helper.getBitmapFont(fpsFontSize, getDefaultFontName());
        // A pad font of 1 px or less is not created; drawGamepadButton then draws key caps without
        // text.
        if (padFontSize > 1) {
            padBitmapFont = Helper.getBitmapFont(padFontSize, getDefaultFontName());
        }
        this.tinyBitmapFont = Helper.getBitmapFont(tinyFontSize, getDefaultFontName());
        this.smallBitmapFont = Helper.getBitmapFont(smallFontSize, getDefaultFontName());
        this.mediumBitmapFont = Helper.getBitmapFont(midFontSize, getDefaultFontName());
        this.largeBitmapFont = Helper.getBitmapFont(bigFontSize, getDefaultFontName());
        // The medium font is shared with the cache so other code can draw with it.
        cache.bitmapFont = this.mediumBitmapFont;
    }

    /**
     * The font name comes from config, so fonts follow whatever font the config selects.
     */
    public String getDefaultFontName() {
        return config.font;
    }

    /**
     * Replaces the fonts of the skin's default styles: buttons get the first font; labels, check
     * boxes, text fields, select boxes and window titles the second; lists the third.
     * Skin.get(Class) returns the style named "default", so a skin without one of these defaults
     * fails here.
     */
    private static void setSkinFont(Skin skin, BitmapFont buttonBitmapFont, BitmapFont labelBitmapFont, BitmapFont listBitmapFont) {
        TextButton.TextButtonStyle buttonStyle = skin.get(TextButton.TextButtonStyle.class);
        buttonStyle.font = buttonBitmapFont;

        Label.LabelStyle labelStyle = skin.get(Label.LabelStyle.class);
        labelStyle.font = labelBitmapFont;

        CheckBox.CheckBoxStyle cbs = skin.get(CheckBox.CheckBoxStyle.class);
        cbs.font = labelBitmapFont;

        TextField.TextFieldStyle textFieldStyle = skin.get(TextField.TextFieldStyle.class);
        textFieldStyle.font = labelBitmapFont;

        SelectBox.SelectBoxStyle selectBoxStyle = skin.get(SelectBox.SelectBoxStyle.class);
        selectBoxStyle.font = labelBitmapFont;

        Window.WindowStyle windowStyle = skin.get(Window.WindowStyle.class);
        windowStyle.titleFont = labelBitmapFont;

        List.ListStyle listStyle = skin.get(List.ListStyle.class);
        listStyle.font = listBitmapFont;
    }


    /**
     * Public variant for building extra skins with their own fonts, separate from the app's own
     * skin.
     */
    public static Skin getScaledSkin(String fileName, double ratio, BitmapFont buttonBitmapFont, BitmapFont labelBitmapFont, BitmapFont listBitmapFont, boolean convertIconsToSrgb, Cache cache) {
        Skin res = getScaledSkinWithoutFonts(fileName, ratio, convertIconsToSrgb, cache);
        setSkinFont(res, buttonBitmapFont, labelBitmapFont, listBitmapFont);
        return res;
    }

    /**
     * The skin atlas is loaded from data/skin at the given scale, and the JSON from
     * data/skin/<fileName>.json.
     */
    private static Skin getScaledSkinWithoutFonts(String fileName, double ratio, boolean convertIconsToSrgb, Cache cache) {
        Skin res;
        ZalvirexTextureAtlas pa = ZalvirexTextureAtlas.getNewZalvirexTextureAtlas("data/skin", ratio, true, 40f, null, convertIconsToSrgb, cache);
        FileHandle skinFile = Gdx.files.internal("data/skin/" + fileName + ".json");
        res = new Skin();
        // Regions are added before loading so the JSON's drawable names can resolve against the
        // scaled atlas.
        res.addRegions(pa);
        res.load(skinFile);
        return res;
    }

    /**
     * Default skin name; a subclass can override it to load another JSON.
     */
    public String getSkinName() {
        return "material";
    }


    /**
     * Only stops drawing every icon; a finger animation already running continues until it
     * finishes.
     */
    private void hideGamepadsHelp() {
        drawGamepadsHelp = false;
    }

    /**
     * Every held pointer first gets an UP tagged PressButtonSource_ShowGamepadsHelp, so the screen
     * sees each held button released before the help takes over.
     */
    public void showGamepadsHelp() {
        drawGamepadsHelp = true;

        for (ButtonInput in : pressedPointerInputHashMap.values()) {
            pressButton(in.playerId, in.buttonType, in.activeSwiping, BaseScreen.PressType.UP, PressButtonSource_ShowGamepadsHelp);
            in.reset();
        }
        // Cleared after the loop so later events from these fingers are no longer tied to a
        // button.
        pressedPointerInputHashMap.clear();

        // The help opens with a downward swipe demo on player 1's right button.
        showGamepadButtonSwipeHelp(gamepad1PRightButtonSprite, BaseScreen.SwipeType.DOWN);
    }

    private void handleTwoFingersPressed() {
        // not allowed
        showGamepadsHelp();
    }



    /**
     * Handle either mouse or touch event.
     * If event handled and used it returns true.
     * Call this method at beginning of inputProcessor down/up/dragged event methods and only when this returns false,
     * pass the event to ui stage and any other processor.
     */
    private boolean handleTouchEvent(int pointer, InputType inputEvent, int x, int y) {
        // Result: true when the event was taken by a gamepad button, so callers do not pass it on
        // to the stage or game screen.
        BaseScreen.PressType pressButton = null;
        ButtonInput inp = null;
        // it was touched
        setCurInputDevice(null);
        // Any touch switches the current device to touch, which hides the shortcut key labels.
        inp = pressedPointerInputHashMap.get(pointer);
        if (inputEvent == InputType.DOWN) {
            // Only when two pointers are not allowed (full-screen gamepad): a second finger while
            // one is held opens the help and is consumed.
            if (!allowTwoPointers && pressedPointerInputHashMap.size() > 0) {
                handleTwoFingersPressed();
                return true;
            }
            // check if it pressed a button
            if (this.isInsideSprite(gamepad1PLeftButtonSprite, x, y)) {
                // Hit tests run in this order and the first match wins; player 2 buttons are
                // tested only with second player controls on.
                inp = p1LeftInput;
            } else if (this.isInsideSprite(gamepad1PRightButtonSprite, x, y)) {
                inp = p1RightInput;
            } else if (secondPlayerControlsActive && this.isInsideSprite(gamepad2PLeftButtonSprite, x, y)) {
                inp = p2LeftInput;
            } else if (secondPlayerControlsActive && this.isInsideSprite(gamepad2PRightButtonSprite, x, y)) {
                inp = p2RightInput;
            }
            if (inp != null) {
                inp.inputDownX = x;
                inp.inputDownY = y;
            }
            // The press start is stored for swipe detection and for the long-press check in
            // render; a DOWN without a swipe is sent right away.
            if (inp != null) {
                inp.reset();
                pressedPointerInputHashMap.put(pointer, inp);
                pressButton = BaseScreen.PressType.DOWN;
                inp.downTimeMs = System.currentTimeMillis();
            }
        } else if (inp != null) {
            // pressing swipe
            if (inputEvent == InputType.DRAGGED && inp.activeSwiping == null) {
                // Coordinates are bottom-up, so a positive dy is an upward drag.
                int dx = x - inp.inputDownX;
                int dy = y - inp.inputDownY;
                // Later checks overwrite earlier ones, so a vertical move wins over a horizontal
                // one when both pass the threshold. With minDragDelta 10, dx 15 and dy -12 give
                // RIGHT, then DOWN.
                if (dx > minDragDelta) {
                    inp.activeSwiping = BaseScreen.SwipeType.RIGHT;
                }
                if (dx < -minDragDelta) {
                    inp.activeSwiping = BaseScreen.SwipeType.LEFT;
                }
                if (dy > minDragDelta) {
                    inp.activeSwiping = BaseScreen.SwipeType.UP;
                }
                if (dy < -minDragDelta) {
                    inp.activeSwiping = BaseScreen.SwipeType.DOWN;
                }
                // A recognised swipe sends a second DOWN with the swipe type; since detection only
                // runs while activeSwiping is null, one press yields at most one swipe.
                if (inp.activeSwiping != null) {
                    pressButton = BaseScreen.PressType.DOWN;
                    // remove the side buttons
                    resetDrawingButtonInput(inp);
                    hideGamepadsHelp();
                }
            }

            // On release the button always gets an UP, with the swipe type it ended with.
            if (inputEvent == InputType.UP) {
                if (drawGamepadsHelp) {
                    // While the help is showing, a tap outside the centre area plays a swipe demo
                    // for that side; the DOWN sent at touch down is ended by an UP from the help.
                    if (inp.activeSwiping == null && !isCenterButton(inp, x, y)) {
                        // The synthetic UP is tagged as help input, and the demo's direction comes
                        // from where the finger went down relative to the button centre.
                        pressButton(inp.playerId, inp.buttonType, inp.activeSwiping, BaseScreen.PressType.UP, PressButtonSource_ShowGamepadsHelp);
                        inp.reset();
                        pressedPointerInputHashMap.remove(pointer);
                        handleSideButtonPressInsideHelp(inp, getButtonSprite(inp));
                        return true;
                    }
                    // hide the help so the button can be used
                    hideGamepadsHelp();
                }
                // A release sends the UP that ends the DOWN sent at touch down. A long-pressed
                // full-screen button that is released without swiping also plays a swipe hint.
                pressButton = BaseScreen.PressType.UP;
                // Only a long-pressed full-screen button (drawSideButtonsOnly set by render)
                // released without a swipe reaches this branch.
                if (inp.activeSwiping == null && inp.drawSideButtonsOnly) {
                    pressedPointerInputHashMap.remove(pointer);
                    resetDrawingButtonInput(inp);
                    handleSwipeNotFinished(inp);
                } else {
                    // show the side buttons back again
                    resetDrawingButtonInput(inp);
                }
            }
        }
        // send the result
        if (pressButton != null){
            // inp is non-null here: pressButton is only set when a button was hit or a tracked
            // pointer moved or lifted.
            pressButton(inp.playerId, inp.buttonType, inp.activeSwiping, pressButton);
            if (pressButton == BaseScreen.PressType.UP) {
                inp.reset();
                pressedPointerInputHashMap.remove(pointer);
            }
            return true;
        }
        return false;
    }

    /**
     * The centre zone is the button minus a quarter of the button width and height on each side. A
     * 200x200 button at (0,0) has a centre zone with x and y strictly between 50 and 150.
     */
    private boolean isCenterButton(ButtonInput inp, int x, int y) {
        Sprite btn = getButtonSprite(inp);
        if (btn == null) {
            throw new Error("invalid sprite=" + btn);
        }
        // Margins come from the layout's gamepadButtonW and gamepadButtonH rather than this
        // sprite's own size.
        int marginX = gamepadButtonW / 4;
        int marginY = gamepadButtonH / 4;
        if (x > btn.getX() + marginX && y > btn.getY() + marginY) {
            if (x < btn.getX() + btn.getWidth() - marginX && y < btn.getY() + btn.getHeight() - marginY) {
                return true;
            }
        }
        return false;
    }

    /**
     * The help demo direction is derived from inp.inputDownX/Y, which were stored on touch down.
     */
    private void handleSideButtonPressInsideHelp(ButtonInput inp, Sprite btn) {
        showGamepadButtonSwipeHelp(inp, btn);
    }

    /**
     * Always demonstrates an upward swipe on the button that was released.
     */
    private void handleSwipeNotFinished(ButtonInput inp) {
        D.w("");
        // swipe was not finished: show the swipe animation
        Sprite btn = getButtonSprite(inp);
        showGamepadButtonSwipeHelp(btn, BaseScreen.SwipeType.UP);
    }

    /**
     * Input from the user, as opposed to synthetic presses from the help.
     */
    private void pressButton(int playerId, BaseScreen.ButtonType b, BaseScreen.SwipeType swipeType, BaseScreen.PressType pressType) {
        pressButton(playerId, b, swipeType, pressType, PressButtonSource_UserInput);
    }

    /**
     * With single-player-per-device, only the local player 0 controls are accepted and are
     * re-tagged with this.playerId; all other player ids are dropped. With same-device multiplayer
     * the id passes through unchanged.
     */
    private void pressButton(int playerId, BaseScreen.ButtonType b, BaseScreen.SwipeType swipeType, BaseScreen.PressType pressType, int source) {
        if (!sameDeviceMultiplePlayersActive) {
            if (playerId != 0) {
                D.w("Ignoring playerId=" + playerId);
                return;
            }
            playerId = this.playerId;
        }
        screen.buttonPressed(playerId, b, swipeType, pressType, source);
    }

    /**
     * Requires inp.shortcutKeys to be set, so curInputDevice must be non-null. The first matching
     * slot wins, checked left, right, up, down, center. The matched direction is written into
     * inp.activeSwiping and inp is returned; no match returns null.
     */
    private ButtonInput handleKeyEventForButton(ButtonInput inp, int keyCode, boolean isRightInput) {
        // check if it's the configured shortcut keys
        int shLeft = inp.shortcutKeys[0],
                shRight = inp.shortcutKeys[1],
                shUp = inp.shortcutKeys[2],
                shDown = inp.shortcutKeys[3],
                shCenter = inp.shortcutKeys[4]
        ;
        // On the right button, BACK and ESCAPE act as a left swipe as well as the configured
        // key.
        if (shLeft == keyCode || (isRightInput && (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE))) {
            // With isRightInput, BACK and ESCAPE also land here as a left swipe on the right
            // button.
            inp.activeSwiping = BaseScreen.SwipeType.LEFT;
            return inp;
        }
        if (shRight == keyCode ) {
            inp.activeSwiping = BaseScreen.SwipeType.RIGHT;
            return inp;
        }
        if (shUp == keyCode ) {
            inp.activeSwiping = BaseScreen.SwipeType.UP;
            return inp;
        }
        if (shDown == keyCode) {
            inp.activeSwiping = BaseScreen.SwipeType.DOWN;
            return inp;
        }
        // The center slot clears activeSwiping so the press is reported with no swipe.
        if (shCenter == keyCode) {
            inp.activeSwiping = null;
            return inp;
        }
        return null;
    }

    /**
     * Without a device both arrays are cleared, which drawGamepadButton and the key handlers rely
     * on.
     */
    private void updateShortcutKeys(ButtonInput inp) {
        if (curInputDevice != null) {
            inp.setShortcutKeys(curInputDevice,
                    getShortcutKey(curInputDevice, inp, BaseScreen.SwipeType.LEFT),
                    getShortcutKey(curInputDevice, inp, BaseScreen.SwipeType.RIGHT),
                    getShortcutKey(curInputDevice, inp, BaseScreen.SwipeType.UP),
                    getShortcutKey(curInputDevice, inp, BaseScreen.SwipeType.DOWN),
                    getShortcutKey(curInputDevice, inp, null)
            );
        } else {
            inp.shortcutKeys = null;
            inp.shortcutKeysLabels = null;
        }
    }

    /**
     * Fixed key tables per device and button. Keyboard maps all four buttons; Remote and Gamepad
     * map only player 1. Any other combination gives -1, which no real key code matches.
     */
    private int getShortcutKey(InputDevice inputDevice, ButtonInput inp, BaseScreen.SwipeType swipeType) {
        if (inputDevice == InputDevice.Keyboard) {
            if (inp == p1LeftInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.LEFT;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.RIGHT;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.UP;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.DOWN;
                if (swipeType == null) return Input.Keys.CONTROL_RIGHT;
            }
            if (inp == p1RightInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.NUMPAD_4;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.NUMPAD_6;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.NUMPAD_8;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.NUMPAD_2;
                if (swipeType == null) return Input.Keys.ENTER;
            }
            if (inp == p2LeftInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.A;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.D;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.W;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.S;
                if (swipeType == null) return Input.Keys.SHIFT_LEFT;
            }
            if (inp == p2RightInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.G;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.J;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.Y;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.H;
                // Center button:
                if (swipeType == null) return Input.Keys.SPACE;
            }
        }
        // Remote: player 1 left uses the arrow keys with play/pause as centre, and the right
        // button uses media keys.
        if (inputDevice == InputDevice.Remote) {
            if (inp == p1LeftInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.LEFT;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.RIGHT;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.UP;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.DOWN;
                // center:
                if (swipeType == null) return Input.Keys.MEDIA_PLAY_PAUSE;
            }
            if (inp == p1RightInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.MEDIA_PREVIOUS;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.MEDIA_NEXT;
                if (swipeType == BaseScreen.SwipeType.UP) return Key.MEDIA_PLAY;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.MEDIA_STOP;
                if (swipeType == null) return Input.Keys.DPAD_CENTER;
            }
        }
        // Gamepad: the left button also uses arrow key codes, while the right button uses the
        // controller button key codes.
        if (inputDevice == InputDevice.Gamepad) {
            if (inp == p1LeftInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.LEFT;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.RIGHT;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.UP;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.DOWN;
                if (swipeType == null) return Input.Keys.BUTTON_Y;
            }
            if (inp == p1RightInput) {
                if (swipeType == BaseScreen.SwipeType.LEFT) return Input.Keys.BUTTON_A;
                if (swipeType == BaseScreen.SwipeType.RIGHT) return Input.Keys.BUTTON_C;
                if (swipeType == BaseScreen.SwipeType.UP) return Input.Keys.BUTTON_X;
                if (swipeType == BaseScreen.SwipeType.DOWN) return Input.Keys.BUTTON_B;
                if (swipeType == null) return Input.Keys.BUTTON_Z;
            }
        }
        // -1 is the 'no key' value for this button and direction.
        return -1;
    }


    /**
     * Player 2 arrays are rebuilt only for the keyboard, the one device with player 2 keys, so for
     * other devices they keep their previous contents.
     */
    private void updateShortcutKeys() {
        updateShortcutKeys(p1LeftInput);
        updateShortcutKeys(p1RightInput);
        if (hasP2KeyInput()) {
            updateShortcutKeys(p2LeftInput);
            updateShortcutKeys(p2RightInput);
        }
    }

    /**
     * Player 2 controls react to keys only when the keyboard is the current device.
     */
    boolean hasP2KeyInput() {
        return curInputDevice == InputDevice.Keyboard;
    }

    /**
     * Desktop starts with keyboard shortcuts shown; other platforms start in touch mode with none.
     */
    InputDevice getDefaultInputDevice() {
        // defaults are:
        return Gdx.app.getType() == Application.ApplicationType.Desktop ? InputDevice.Keyboard : null;
    }

    /**
     * Device assumed for any key other than ENTER or DPAD_CENTER; overriding it changes which
     * shortcut table is active for key input.
     */
    InputDevice getDefaultKeyInputDevice() {
        // default is:
        return InputDevice.Keyboard;
    }


    /**
     * Picks the key's device, toggles the help on F1 or key 165 release, and otherwise maps the
     * key to a button swipe and sends it with the event's press type. Unmatched keys show the 'not
     * assigned' message on both down and up, the up restarting its two seconds.
     */
    private void handleKeyEvent(InputType inputEvent, int keyCode) {
        InputDevice keyInputDevice = null;
        // ENTER and DPAD_CENTER are the centre keys of the keyboard and remote tables, so pressing
        // one switches to that device's shortcuts.
        if (keyCode == Input.Keys.ENTER) {
            // center button device:
            keyInputDevice =InputDevice.Keyboard;
        } else if (keyCode == Input.Keys.DPAD_CENTER) {
            // center button device:
            keyInputDevice =InputDevice.Remote;
        } else {
            keyInputDevice = getDefaultKeyInputDevice();
        }
        // A device switch happens before matching, so the key is looked up in the new device's
        // table.
        if (keyInputDevice != curInputDevice ) {
            setCurInputDevice(keyInputDevice);
        }

        // releasing F1 or key 165 toggles the gamepads help
        if ((keyCode == Input.Keys.F1 || keyCode == 165) && inputEvent == InputType.UP) {
            if (!this.drawGamepadsHelp) {
                showGamepadsHelp();
            } else {
                hideGamepadsHelp();
            }
        } else {
            // All swipe states are cleared first so each key event is matched fresh; a key UP gets
            // its swipe type from the key itself, not from the earlier DOWN.
            p1LeftInput.reset();
            p1RightInput.reset();
            p2LeftInput.reset();
            p2RightInput.reset();
            // see if any button can handle this
            ButtonInput matchInput = handleKeyEventForButton(p1LeftInput, keyCode, false);
            // Search order is player 1 left, player 1 right, then player 2 when keyboard is
            // active; the first match wins. Only the player 1 right button treats BACK and ESCAPE
            // as a left swipe. Example: NUMPAD_8 on the keyboard matches player 1 right as UP.
            if (matchInput == null) {
                matchInput = handleKeyEventForButton(p1RightInput, keyCode, true);
            }
            if (hasP2KeyInput()) {
                if (matchInput == null) {
                    matchInput = handleKeyEventForButton(p2LeftInput, keyCode, false);
                }
                if (matchInput == null) {
                    matchInput = handleKeyEventForButton(p2RightInput, keyCode, false);
                }
            }

            // Stays null only for event types other than DOWN and UP, which key handling never
            // passes here.
            BaseScreen.PressType pressType = null;

            if (inputEvent == InputType.DOWN) {
                pressType = BaseScreen.PressType.DOWN;
            }
            if (inputEvent == InputType.UP) {
                pressType = BaseScreen.PressType.UP;
            }
            if (matchInput != null) {


                // The swipe is read before an UP clears it, so the UP still reports the direction
                // that was pressed.
                BaseScreen.SwipeType swipeType = matchInput.activeSwiping;
                if (inputEvent == InputType.UP) {
                    matchInput.activeSwiping = null;
                }
                pressButton(matchInput.playerId, matchInput.buttonType, swipeType, pressType);
            } else {
                handleUnassignedKeyCode(keyCode);
            }
        }
    }

    /**
     * Shows the raw code with a device tag ('kb' or 'gp') for two seconds, while debugKeyPressed
     * is set.
     */
    private void debugKeyCode(int keyCode, String inputDeviceName) {
        D.w("keycode=" + keyCode + ", inputDevice=" + inputDeviceName);
        debugKeyCode = keyCode;
        debugKeyInputDevice = inputDeviceName;
        debugKeyCodeEndTS = System.currentTimeMillis() + 2000;
    }

    private void handleUnassignedKeyCode(int keyCode) {
        // The message gives the numeric code and its name from Key.toString.
        if (keyCode != Input.Keys.VOLUME_UP && keyCode != Input.Keys.VOLUME_DOWN) // ignore the audio buttons
            showUserMessage(keyCode + ":" + Key.toString(keyCode) + " is not assigned");
    }

    /**
     * Show this message at bottom of the screen for two seconds.
     */
    public void showUserMessage(String msg) {
        // Each call replaces the current message and restarts its two-second window.
        userMessage = msg;
        userMessageEndTS = System.currentTimeMillis() + 2000;
    }

    /**
     * Listen for keyboard or touch input
     */
    private void initInputProcessor() {
        // Sets up one InputProcessor for keys and pointers plus a controller listener. Gamepad
        // buttons get the first look at pointer events; when gameScreensReceiveInput is set, the
        // screen's stage and then the multiplexer get the rest.
        D.w("");
        // The multiplexer holds the current screen as a processor while gameScreensReceiveInput is
        // set; setScreen swaps it.
        inputMultiplexer = new InputMultiplexer();
        InputProcessor inputProcessor = new InputProcessor() {
                // With game input on, the stage then the multiplexer can consume a key first;
                // otherwise the key goes on to the debug display and the shortcut handling.
                @Override
                public boolean keyDown (int keycode) {
                    if (gameScreensReceiveInput) {
                        if (screen.stage.keyDown(keycode)) return true;
                        if (inputMultiplexer.keyDown(keycode)) return true;
                    }

                    if (debugKeyPressed) {
                        debugKeyCode(keycode, "kb");
                    }
                    handleKeyEvent(InputType.DOWN, keycode);
                    return false;
                }

                // Key releases take the same path as presses, without the debug display.
                @Override
                public boolean keyUp (int keycode) {
                    if (gameScreensReceiveInput) {
                        if (screen.stage.keyUp(keycode)) return true;
                        if (inputMultiplexer.keyUp(keycode)) return true;
                    }
                    handleKeyEvent(InputType.UP, keycode);
                    return false;
                }

                // Typed characters only go to the stage and screen; they never reach the gamepad
                // shortcut handling.
                @Override
                public boolean keyTyped (char character) {
                    if (gameScreensReceiveInput) {
                        if (screen.stage.keyTyped(character)) return true;
                        if (inputMultiplexer.keyTyped(character)) return true;
                    }
                    return false;
                }

                // Touch path: desktop right click, then gamepad buttons, then stage, then the
                // screen through the multiplexer.
                @Override
                public boolean touchDown (int x, int y, int pointer, int button) {
                    // On desktop a right click swaps the window's width and height instead of
                    // acting as a touch.
                    if (Gdx.app.getType() == Application.ApplicationType.Desktop && button == Input.Buttons.RIGHT) {
                        handleDesktopRightClick();
                        return true;
                    }
                    // flip y from LibGDX to bottom-up coordinates for the gamepad
                    int flippedY = screenHeight - y;

                    // libGDX reports y from the top, while sprites use bottom-up coordinates: with
                    // a 1080 px tall display, y 100 becomes 980. A touch taken by a button is not
                    // passed further.
                    if (handleTouchEvent(pointer, InputType.DOWN, x, flippedY)) {
                        return false;
                    }
                    if (gameScreensReceiveInput) {
                        // The stage gets the raw coordinates; the screen gets coordinates relative
                        // to the game area's top-left. With a 1080x1080 game area at x 420 and no
                        // top margin, a touch at (500, 200) reaches the screen as (80, 200).
                        if (screen.stage.touchDown(x, y, pointer, button)) return true;
                        return inputMultiplexer.touchDown(x - gameScreenX, y - gameScreenTopMargin, pointer, button);
                    } else {
                        // Without game input, a touch that hit no gamepad button asks the screen
                        // to show its touch help.
                        screen.showTouchHelp();
                        return false;

                    }
                }

                // Releases follow the touchDown path without the right click and touch help
                // handling.
                @Override
                public boolean touchUp (int x, int y, int pointer, int button) {
                    // flip y from LibGDX to bottom-up coordinates for the gamepad
                    int flippedY = screenHeight - y;
                    if (handleTouchEvent(pointer, InputType.UP, x, flippedY)) {
                        return false;
                    }
                    if (gameScreensReceiveInput) {
                        if (screen.stage.touchUp(x, y, pointer, button)) return true;
                        return inputMultiplexer.touchUp(x - gameScreenX, y - gameScreenTopMargin, pointer, button);
                    } else {
                        return false;
                    }
                }

                // Drags go to handleTouchEvent first, where they may turn a held button into a
                // swipe.
                @Override
                public boolean touchDragged (int x, int y, int pointer) {
                    // flip y from LibGDX to bottom-up coordinates for the gamepad
                    int flippedY = screenHeight - y;
                    if (handleTouchEvent(pointer, InputType.DRAGGED, x, flippedY)) {
                        return false;
                    }
                    if (gameScreensReceiveInput) {
                        if (screen.stage.touchDragged(x, y, pointer)) return true;
                        return inputMultiplexer.touchDragged(x - gameScreenX, y - gameScreenTopMargin, pointer);
                    } else {
                        return false;
                    }
                }

                // Mouse moves and scrolling skip the gamepad buttons and go only to the stage and
                // screen when game input is on.
                @Override
                public boolean mouseMoved (int x, int y) {
                    if (gameScreensReceiveInput) {
                        if (screen.stage.mouseMoved(x, y)) return true;
                        return inputMultiplexer.mouseMoved(x - gameScreenX, y - gameScreenTopMargin);
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean scrolled (float amountX, float amountY) {
                    if (gameScreensReceiveInput) {
                        if (screen.stage.scrolled(amountX, amountY)) return true;
                        return inputMultiplexer.scrolled(amountX, amountY);
                    } else {
                        return false;
                    }
                }
        };
        // Catching the back key makes BACK arrive as a key event, which the right button treats as
        // a left swipe.
        Gdx.input.setInputProcessor(inputProcessor);
        Gdx.input.setCatchBackKey(true);
        // Controllers are ignored until they join; connection alone only logs.
        Controllers.addListener(new ControllerListener() {
            @Override
            public void connected(Controller controller) {
                D.w("controller.getName()=" + controller.getName());
            }

            // Only joined controllers are dropped and reported to the screen. Player ids of
            // controllers that joined later shift down by one.
            @Override
            public void disconnected(Controller controller) {
                D.w("controller.getName()=" + controller.getName());
                if (controllerKeyMap.containsKey(controller)) {
                    controllerKeyMap.remove(controller);
                    updateControllerInput();
                    screen.onControllerDisconnected(controller);
                }
            }

            // Button events go to handleControllerKeyEvent, which handles both joining and
            // pressing.
            @Override
            public boolean buttonDown(Controller controller, int buttonCode) {
                D.w("controller.getName()=" + controller.getName() + ", buttonCode=" + buttonCode);
                if (debugKeyPressed) {
                    debugKeyCode(buttonCode, "gp");
                }
                handleControllerKeyEvent(controller, buttonCode, BaseScreen.PressType.DOWN);
                return false;
            }

            @Override
            public boolean buttonUp(Controller controller, int buttonCode) {
                D.w("controller.getName()=" + controller.getName() + ", buttonCode=" + buttonCode);
                handleControllerKeyEvent(controller, buttonCode, BaseScreen.PressType.UP);
                return false;
            }

            @Override
            public boolean axisMoved(Controller controller, int i, float v) {
                // ignored
                return false;
            }

            // D-pad moves from a joined controller drive the left button. The swipe state is kept
            // in p1LeftInput for every controller, while the player id comes from the controller's
            // join order.
            @Override
            public boolean povMoved(Controller controller, int povCode, PovDirection value) {
                D.w("controller=" + controller.getName()+", povCode="+povCode+", value="+value);
                if (controllerKeyMap.containsKey(controller)) {
                    if (curInputDevice != InputDevice.Gamepad) {
                        setCurInputDevice(InputDevice.Gamepad);
                    }
                    // A direction sends DOWN with its swipe. Directions other than the four main
                    // ones leave the swipe null and press with no swipe.
                    if (value != PovDirection.center) {
                        p1LeftInput.activeSwiping = null;
                        if (value == PovDirection.north) {
                            p1LeftInput.activeSwiping = BaseScreen.SwipeType.UP;
                        }
                        if (value == PovDirection.south) {
                            p1LeftInput.activeSwiping = BaseScreen.SwipeType.DOWN;
                        }
                        if (value == PovDirection.west) {
                            p1LeftInput.activeSwiping = BaseScreen.SwipeType.LEFT;
                        }
                        if (value == PovDirection.east) {
                            p1LeftInput.activeSwiping = BaseScreen.SwipeType.RIGHT;
                        }
                        pressButton(getPlayerId(controller), BaseScreen.ButtonType.LEFT, p1LeftInput.activeSwiping, BaseScreen.PressType.DOWN);
                    } else {
                        // Returning to centre sends UP with the last direction, then clears it.
                        pressButton(getPlayerId(controller), BaseScreen.ButtonType.LEFT, p1LeftInput.activeSwiping, BaseScreen.PressType.UP);
                        p1LeftInput.reset();
                    }
                } else {
                    D.w("Controller not joined");
                }
                return false;
            }

            @Override
            public boolean xSliderMoved(Controller controller, int i, boolean b) {
                D.w("controller.getName()=" + controller.getName());
                D.w("sliderCode=" + i);
                D.w("value=" + b);
                return false;
            }

            @Override
            public boolean ySliderMoved(Controller controller, int i, boolean b) {
                D.w("controller.getName()=" + controller.getName());
                D.w("sliderCode=" + i);
                D.w("value=" + b);
                return false;
            }

            @Override
            public boolean accelerometerMoved(Controller controller, int i, Vector3 vector3) {
                D.w("controller.getName()=" + controller.getName());
                D.w("accelerometerCode=" + i);
                D.w("value=" + vector3);
                return false;
            }

        });
    }

    /**
     * Joins a controller when its connect key is released and forwards the button presses of joined controllers
     */
    private void handleControllerKeyEvent(Controller controller, int buttonCode, BaseScreen.PressType pressType) {
        // Unjoined controllers can only join, on the release of their connect key; joined ones
        // drive the left and right button groups.
        D.w("buttonCode=" + buttonCode + ", pressType="+pressType);
        D.w("controllerKeyMap.size()=" + controllerKeyMap.size());
        ControllerKey key = controllerKeyMap.get(controller);
        if (key == null) {
            // Joining happens on the key's release, so that press is not also handled as a button
            // press.
            if (pressType == BaseScreen.PressType.UP && ControllerKey.isControllerConnectKey(controller, buttonCode)) {
                // keep track of that controller

                D.w("ADDED controller.getName()=" + controller.getName());
                // Adding to the ordered map gives the controller the next player id.
                key = new ControllerKey(controller);
                controllerKeyMap.put(controller, key);
                // update the controller input device state:
                updateControllerInput();
                screen.onControllerConnected(controller);
            } else {
                D.w("Controller not joined; buttonCode=" + buttonCode);
            }
        } else {
            // Any button from a joined controller switches the shortcut display to the gamepad
            // table.
            if (curInputDevice != InputDevice.Gamepad) {
                setCurInputDevice(InputDevice.Gamepad);
            }
            if (pressType == BaseScreen.PressType.DOWN) {
                // The left group reacts only to its centre key here and always presses without a
                // swipe; directional input for the left group comes from the D-pad in povMoved.
                if (isControllerLeftButtonGroupKey(key, buttonCode)) {
                    p1LeftInput.activeSwiping = null;
                    pressButton(getPlayerId(controller), BaseScreen.ButtonType.LEFT, p1LeftInput.activeSwiping, BaseScreen.PressType.DOWN);
                } else if (isControllerRightButtonGroupKey(key, buttonCode)) {
                    // highlight the click buttons:
                    p1RightInput.activeSwiping = null;
                    // Each right-group key maps to a swipe direction, and the centre key to no
                    // swipe. Only keys matched by isControllerRightButtonGroupKey get here.
                    if (buttonCode == key.rightUp) {
                        p1RightInput.activeSwiping = BaseScreen.SwipeType.UP;
                    }
                    if (buttonCode == key.rightDown) {
                        p1RightInput.activeSwiping = BaseScreen.SwipeType.DOWN;
                    }
                    if (buttonCode == key.rightLeft) {
                        p1RightInput.activeSwiping = BaseScreen.SwipeType.LEFT;
                    }
                    if (buttonCode == key.rightRight) {
                        p1RightInput.activeSwiping = BaseScreen.SwipeType.RIGHT;
                    }
                    if (buttonCode == key.rightCenter) {
                        p1RightInput.activeSwiping = null;
                    }
                    pressButton(getPlayerId(controller), BaseScreen.ButtonType.RIGHT, p1RightInput.activeSwiping, BaseScreen.PressType.DOWN);
                } else {
                    handleUnassignedKeyCode(buttonCode);
                }
            }
            // Releases of either group send UP with the stored swipe; only the right group's swipe
            // is cleared afterwards.
            if (pressType == BaseScreen.PressType.UP) {
                if (isControllerLeftButtonGroupKey(key, buttonCode)) {
                    pressButton(getPlayerId(controller), BaseScreen.ButtonType.LEFT, p1LeftInput.activeSwiping, BaseScreen.PressType.UP);
                }
                if (isControllerRightButtonGroupKey(key, buttonCode)) {
                    pressButton(getPlayerId(controller), BaseScreen.ButtonType.RIGHT, p1RightInput.activeSwiping, BaseScreen.PressType.UP);
                }
                p1RightInput.reset();
            }
        }
    }

    /**
     * Swaps the window's width and height, turning a landscape window portrait and back; the
     * resulting resize rebuilds the layout.
     */
    private void handleDesktopRightClick() {
        Gdx.graphics.setWindowedMode(Gdx.graphics.getHeight(), Gdx.graphics.getWidth());
    }

    /**
     * The left group maps only its centre key to a controller button.
     */
    private boolean isControllerLeftButtonGroupKey(ControllerKey key, int buttonCode) {
        if (buttonCode == key.leftCenter) return true;
        return false;
    }
    /**
     * Any of the five right-group keys counts, so an UP for one of them is sent to the right
     * group.
     */
    private boolean isControllerRightButtonGroupKey(ControllerKey key, int buttonCode) {
        if (buttonCode == key.rightCenter) return true;
        if (buttonCode == key.rightUp) return true;
        if (buttonCode == key.rightDown) return true;
        if (buttonCode == key.rightLeft) return true;
        if (buttonCode == key.rightRight) return true;
        return false;
    }

    /**
     * The player id is the controller's position in the order the controllers joined; a controller
     * that leaves moves the later ones up by one.
     */
    private int getPlayerId(Controller controller) {
        // Counting from -1 makes the first controller in join order id 0.
        int i = -1;
        for (Controller ctrl : controllerKeyMap.keySet()) {
            i++;
            if (ctrl == controller) {
                return i;
            }
        }
        throw new Error("Invalid state: controller not found");
    }

    /**
     * Unknown player and button combinations give nulls, which the next method ignores.
     */
    public void showGamepadButtonSwipeHelp(int playerId, BaseScreen.ButtonType buttonType) {
        ButtonInput inp = getButtonInput(playerId, buttonType);
        Sprite spr = getButtonSprite(playerId, buttonType);
        showGamepadButtonSwipeHelp(inp, spr);
    }

    /**
     * Picks the demo direction from where the last touch went down relative to the button's
     * centre, by angle in degrees counter-clockwise from the right.
     */
    public void showGamepadButtonSwipeHelp(ButtonInput inp, Sprite gamepadButtonSprite) {
        if (inp == null || gamepadButtonSprite == null) return;
        // find out the closest swipe to this
        BaseScreen.SwipeType s = null;
        float centerX = gamepadButtonSprite.getX() + gamepadButtonSprite.getWidth() / 2.0f;
        float centerY = gamepadButtonSprite.getY() + gamepadButtonSprite.getHeight() / 2.0f;

        // Coordinates are bottom-up, so a positive dy means the touch was above the centre.
        double dx = inp.inputDownX - centerX;
        double dy = inp.inputDownY - centerY;
        // atan of |dy/dx| gives 0 to 90 degrees, then the quadrant fixes below map it to 0 to 360.
        // With dx 0 the ratio is infinite and gives 90 (or 270 when dy < 0); with dx and dy both 0
        // it is NaN and every comparison below fails.
        double degrees = Math.toDegrees(Math.atan(Math.abs(dy / dx)));
        // adjust anything based on quadrant:
        if (dx < 0) {
            // Left half: dx -10, dy 5 gives 26.57, then 153.43.
            degrees = 180 - degrees;
        }
        if (dy < 0) {
            degrees = 360 - degrees;
        }

        // Divide the pie into 4 pieces
        s = BaseScreen.SwipeType.RIGHT;
        // Sectors: up to 45 RIGHT, above 45 to 135 UP, above 135 to 225 LEFT, above 225 to 315
        // DOWN, above that RIGHT. Exactly 45 stays RIGHT and exactly 135 stays UP. A NaN angle
        // stays RIGHT.
        if (degrees > 45) {
            s = BaseScreen.SwipeType.UP;
        }
        if (degrees > 135) {
            s = BaseScreen.SwipeType.LEFT;
        }
        if (degrees > 225) {
            s = BaseScreen.SwipeType.DOWN;
        }
        if (degrees > 315) {
            s = BaseScreen.SwipeType.RIGHT;
        }

        // The chosen direction is played on the same button sprite.
        showGamepadButtonSwipeHelp(gamepadButtonSprite, s);
    }

    /**
     * Maps a ButtonInput to its sprite by identity; any other object gives null.
     */
    private Sprite getButtonSprite(ButtonInput inp) {
        // first check left side:
        if (inp == p1LeftInput) return gamepad1PLeftButtonSprite;
        if (inp == p1RightInput) return gamepad1PRightButtonSprite;
        if (inp == p2LeftInput) return gamepad2PLeftButtonSprite;
        if (inp == p2RightInput) return gamepad2PRightButtonSprite;
        return null;
    }

    private Sprite getButtonSprite(int playerId, BaseScreen.ButtonType buttonType) {
        // first check left side:
        if (playerId == 0 && buttonType == BaseScreen.ButtonType.LEFT) return gamepad1PLeftButtonSprite;
        if (playerId == 0 && buttonType == BaseScreen.ButtonType.RIGHT) return gamepad1PRightButtonSprite;
        if (playerId == 1 && buttonType == BaseScreen.ButtonType.LEFT) return gamepad2PLeftButtonSprite;
        if (playerId == 1 && buttonType == BaseScreen.ButtonType.RIGHT) return gamepad2PRightButtonSprite;
        return null;
    }

    private ButtonInput getButtonInput(int playerId, BaseScreen.ButtonType buttonType) {
        // first check left side:
        if (playerId == 0 && buttonType == BaseScreen.ButtonType.LEFT) return p1LeftInput;
        if (playerId == 0 && buttonType == BaseScreen.ButtonType.RIGHT) return p1RightInput;
        if (playerId == 1 && buttonType == BaseScreen.ButtonType.LEFT) return p2LeftInput;
        if (playerId == 1 && buttonType == BaseScreen.ButtonType.RIGHT) return p2RightInput;
        return null;
    }

    /**
     * Plays a four-step finger animation chained through completion runnables: a 0.2 s slide in
     * without touch, a 0.1 s touched swipe, a 1 s touched hold at the end, then a 0.1 s lift.
     * Positions are fractions of the button's size measured from its bottom-left corner.
     */
    public void showGamepadButtonSwipeHelp(final Sprite gamepadButtonSprite, BaseScreen.SwipeType s) {

        // The finger starts and ends 5% right of and below its touch point, so it looks lifted off
        // the button.
        final float MARGIN_VISIBLE_BUTTON_IS_PRESSED = 0.05f;
        final float MARGIN_VISIBLE_FINGER_YPERC = MARGIN_VISIBLE_BUTTON_IS_PRESSED;
        final float MARGIN_VISIBLE_FINGER_XPERC = MARGIN_VISIBLE_BUTTON_IS_PRESSED;

        final float MARGIN_XPERC = 0.27f;
        final float MARGIN_YPERC = 0.27f;
        // The swipe spans 27% of the button along its direction. It starts a quarter of that
        // behind the centre, so it is not centred on the button's middle.
        float MARGINX = s == BaseScreen.SwipeType.LEFT ? -MARGIN_XPERC : 0;
        MARGINX += s == BaseScreen.SwipeType.RIGHT ? MARGIN_XPERC : 0;
        float MARGINY = s == BaseScreen.SwipeType.UP ? MARGIN_YPERC : 0;
        MARGINY += s == BaseScreen.SwipeType.DOWN ? -MARGIN_YPERC : 0;
        final float curX = .5f;
        final float curY = .5f;

        // For UP: MARGINY 0.27, so startY = 0.5 - 0.0675 = 0.4325 and endY = 0.7025, with x
        // staying at 0.5.
        final float startX = curX - (MARGINX / 4.0f);
        final float startY = curY - (MARGINY / 4.0f);
        final float endX = startX + MARGINX;
        final float endY = startY + MARGINY;

        // For UP the finger enters from (0.55, 0.3825) and slides to the start point.
        final float newX = startX + MARGIN_VISIBLE_FINGER_XPERC;
        final float newY = startY - MARGIN_VISIBLE_FINGER_YPERC;


        // Each step's runnable starts the next one; because the animation state is a single set of
        // fields, starting any other help replaces the remaining chain.
        moveGamepadButtonHelpTo(gamepadButtonSprite, newX, newY, startX, startY, 0.2f, false, new Runnable() {
            @Override
            public void run() {
                moveGamepadButtonHelpTo(gamepadButtonSprite, startX, startY, endX, endY, 0.1f, true, new Runnable() {
                    @Override
                    public void run() {

                        // A zero distance keeps the touched finger still at the swipe end for one
                        // second.
                        moveGamepadButtonHelpBy(gamepadButtonSprite, endX, endY, 0, 0, 1f, true, new Runnable() {
                            @Override
                            public void run() {
                                // The last step moves the finger 5% right and down from the end
                                // point without touch, and has no follow-up.
                                moveGamepadButtonHelpBy(gamepadButtonSprite, endX, endY, MARGIN_VISIBLE_FINGER_XPERC, -MARGIN_VISIBLE_FINGER_YPERC, 0.1f, false, null);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Press demo: the finger slides from (0.55, 0.45) to the centre in 0.2 s, holds touched for
     * 0.3 s, then lifts 5% right and down in 0.1 s.
     */
    public void setGamepadButtonPressHelp(final Sprite gamepadButtonSprite) {

        final float MARGIN_VISIBLE_BUTTON_IS_PRESSED = 0.05f;
        final float MARGIN_VISIBLE_FINGER_YPERC = MARGIN_VISIBLE_BUTTON_IS_PRESSED;
        final float MARGIN_VISIBLE_FINGER_XPERC = MARGIN_VISIBLE_BUTTON_IS_PRESSED;

        final float curX = .5f;
        final float curY = .5f;

        final float newX = curX + MARGIN_VISIBLE_FINGER_XPERC;
        final float newY = curY - MARGIN_VISIBLE_FINGER_YPERC;

        moveGamepadButtonHelpBy(gamepadButtonSprite, newX, newY, -MARGIN_VISIBLE_FINGER_XPERC, MARGIN_VISIBLE_FINGER_YPERC, 0.2f, false, new Runnable() {
            @Override
            public void run() {
                moveGamepadButtonHelpBy(gamepadButtonSprite, .5f, .5f, 0, 0, 0.3f, true, new Runnable() {
                    @Override
                    public void run() {
                        moveGamepadButtonHelpBy(gamepadButtonSprite, .5f, .5f, MARGIN_VISIBLE_FINGER_XPERC, -MARGIN_VISIBLE_FINGER_YPERC, 0.1f, false, null);
                    }
                });
            }
        });
    }

    /**
     * Move a button help in the app.
     * @param gamepadButtonSprite the button to show the help. Can be any sprite but used here for gamepad buttons
     * @param endXPerc The end position, based on the sprite's screen position and dimensions
     * @param endYPerc
     * @param touched true when a touch should be shown under the finger
     * @param onFinishRunnable A Runnable to receive an event if needed. Is this crashes (Exception is thrown) the app can crash
     */
    private void moveGamepadButtonHelpTo(Sprite gamepadButtonSprite, float startXPerc, float startYPerc, float endXPerc, float endYPerc, float durationSeconds, boolean touched, Runnable onFinishRunnable) {
        // Converts an absolute end position into the distance form used by
        // moveGamepadButtonHelpBy.
        moveGamepadButtonHelpBy(gamepadButtonSprite, startXPerc, startYPerc, endXPerc - startXPerc, endYPerc - startYPerc, durationSeconds, touched, onFinishRunnable);
    }

    /**
     * Move a button help in the app.
     * @param gamepadButtonSprite the button to show the help. Can be any sprite but used here for gamepad buttons
     * @param xPerc The start position, based on the sprite's screen position and dimensions
     * @param yPerc
     * @param distanceXPerc
     * @param distanceYPerc
     * @param touched true when a touch should be shown under the finger
     * @param onFinishRunnable A Runnable to receive an event if needed. Is this crashes (Exception is thrown) the app can crash
     */
    private void moveGamepadButtonHelpBy(Sprite gamepadButtonSprite, float xPerc, float yPerc, float distanceXPerc, float distanceYPerc, float durationSeconds, boolean touched, Runnable onFinishRunnable) {
        // Only stores the animation; updateGamepadButtonHelp advances it from drawPadControls on
        // each render.
        gamepadHelpTouched = touched;
        gamepadHelpActiveButton = gamepadButtonSprite;
        gamepadHelpElapsed = -1; // use deltaTime from last 0 to init this cycle
        gamepadHelpActive = true;
        gamepadHelpStartXPerc = xPerc;
        gamepadHelpStartYPerc = yPerc;
        gamepadHelpDistanceXPerc = distanceXPerc;
        gamepadHelpDistanceYPerc = distanceYPerc;
        // Replaces any pending completion runnable of an earlier animation, so that runnable will
        // never run.
        gamepadHelpAnimationListener = onFinishRunnable;
        gamepadHelpDuration = durationSeconds;
    }

    /**
     * Update the finger. Require deltaTime
     * @param deltaTime
     */
    private void updateGamepadButtonHelp(float deltaTime) {
        // On the first update elapsed stays 0, so the finger starts exactly at the start point
        // whatever the frame's delta.
        if(gamepadHelpElapsed == -1) {
            gamepadHelpElapsed = 0;
        } else {
            gamepadHelpElapsed += deltaTime;
        }

        float buttonW = gamepadHelpActiveButton.getWidth();
        float buttonH = gamepadHelpActiveButton.getHeight();

        // The start point is re-read from the sprite every frame, so the finger follows the button
        // if a layout change moves it.
        float startX = gamepadHelpActiveButton.getX() + (buttonW * gamepadHelpStartXPerc);
        float startY = gamepadHelpActiveButton.getY() + (buttonH * gamepadHelpStartYPerc);

        // Progress is linear and clamped at 1. Example: 0.05 s into a 0.2 s step gives 0.25 of the
        // distance.
        float ratio = gamepadHelpElapsed / gamepadHelpDuration;

        if (ratio > 1) ratio = 1;


        float movingX = buttonW * (gamepadHelpDistanceXPerc * ratio);
        float movingY = buttonH * (gamepadHelpDistanceYPerc * ratio);

        float x = startX + movingX;
        float y = startY + movingY;

        positionFinger(x, y);

        // The listener is cleared before it runs because it usually starts the next step and sets
        // its own listener; clearing afterwards would erase that one and stop the chain.
        if(ratio == 1) {
            gamepadHelpActive = false;
            Runnable runnable = gamepadHelpAnimationListener;
            gamepadHelpAnimationListener = null;
            if (runnable != null) {
                runnable.run();
            }

        }
    }

    /**
     * The finger is offset so a point at about 39% of its width and 95% of its height sits on (x,
     * y).
     */
    private void positionFinger(float x, float y) {
        // hardcoded hand pivot position:
        fingerSprite.setX(x - fingerSprite.getWidth() * 0.3928571428571429f); // *11/28f;
        fingerSprite.setY(y - fingerSprite.getHeight() * 0.9476190476190476f);

        // The touch marker is centred on the point.
        touchSprite.setX(x - touchSprite.getWidth() * 0.5f);
        touchSprite.setY(y - touchSprite.getHeight() * 0.5f);
    }

    /**
     * Run this runnable on the render thread after its delay.
     * Delays only advance while a screen is set.
     * @param runn
     */
    public void runOnRenderThreadDelayed(DelayedRunnable runn) {
        // Runs only from render and only while a screen is set, so queued runnables wait until a
        // screen exists.
        delayedRunnables.add(runn);
    }

    /**
     * Override this to render your game screen
     *
     * @param delta
     */
    protected void renderScreen(float delta) {
        // Default rendering delegates to the current screen with the frame's delta.
        screen.render(delta);
    }

    public void showScreen(BaseScreen newScreen) {
        setScreen(newScreen);
    }

    /**
     * Sets the screen without resizing it to the current configuration.
     */
    public void switchToScreen(BaseScreen newScreen) {
        // Skips the configId check, so the new screen keeps whatever layout it last had.
        setScreen(newScreen, false);
    }

    /**
     * Unlike setScreen, does nothing when the screen is already current instead of throwing.
     */
    public void setScreenIfNotSet(BaseScreen newScreen) {
        if (screen != newScreen) {
            setScreen(newScreen, true);
        }
    }

    /**
     * Restores a button's normal look: full-screen gamepad buttons show neither side icons nor
     * background, others show both. The derived drawing flags are then refreshed by update().
     */
    private void resetDrawingButtonInput(ButtonInput inp) {
        inp.drawSideButtonsOnly = false;

        if (isFsGamepad) {
            inp.drawSideButtons = false;
            inp.drawingPadBkgr = false;
        } else {
            inp.drawSideButtons = true;
            inp.drawingPadBkgr = true;
        }
        inp.update();
    }
    /**
     * Both branches set the same flag; update() then hides the centre icon and shows the side
     * icons.
     */
    private void drawSideButtonsOnly(ButtonInput inp) {
        if (isFsGamepad) {
            inp.drawSideButtonsOnly = true;
        } else {
            inp.drawSideButtonsOnly = true;
        }
        inp.update();
    }

    /**
     * Swaps screens: hides the old one, takes over the new screen's gamepad mode, resets every
     * button's drawing flags and held pointers, and shows the new one. Passing null or the screen
     * already set throws.
     */
    public void setScreen(BaseScreen newScreen, boolean checkScreenConfig) {
        if (newScreen == null) {
            throw new Error("Invalid screen=" + newScreen);
        }
        BaseScreen curScreen = this.screen;
        if (curScreen == newScreen) {
            throw new Error(newScreen +" was already set!");
        }
        // The layout is redone only when the full-screen flag differs between the two screens,
        // since that changes the game area.
        boolean differentLayout = false;
        if (curScreen != null) {
            // The old screen is removed from the multiplexer before it is hidden, so it gets no
            // more input.
            if (gameScreensReceiveInput) {
                inputMultiplexer.removeProcessor(curScreen);
            }

            screen.hide();
            differentLayout = screen.isFullScreen != newScreen.isFullScreen;
        }
        screen = newScreen;

        // The gamepad mode comes from the new screen, and in full-screen gamepad mode only one
        // finger may press at a time.
        isFsGamepad = screen.isFsGamepad;
        allowTwoPointers = !isFsGamepad;

        // initialize all flags
        resetDrawingButtonInput(p1LeftInput);
        resetDrawingButtonInput(p1RightInput);
        resetDrawingButtonInput(p2LeftInput);
        resetDrawingButtonInput(p2RightInput);
        // clear the pressed buttons
        pressedPointerInputHashMap.clear();
        // Held pointers were dropped without UP events, so the new screen starts with no pressed
        // buttons.
        if (differentLayout) {
            updateLayout();
        }
        // A screen last resized under an older configId is resized now with the current game area
        // size.
        if (checkScreenConfig) {
            if (newScreen.configId != configId) {
                newScreen.resize(gameScreenWidth, gameScreenHeight, configId);
            }
        }
        // update the input multiplexer
        if (gameScreensReceiveInput) {
            // The new screen is added just before show(), mirroring its removal when it is
            // replaced.
            inputMultiplexer.addProcessor(newScreen);
        }
        newScreen.show();
    }

    /**
     * One flag drives both the second player's controls and same-device multiplayer ids.
     */
    public void setSecondPlayerControlsActive(boolean val) {
        setSecondPlayerControlsActive(val, val);
    }

    /**
     * With useLocalPlayerId false, the 2P buttons are shown but pressButton drops their presses,
     * as it accepts only player 0 then.
     */
    public void setSecondPlayerControlsActive(boolean val, boolean useLocalPlayerId) {
        secondPlayerControlsActive = val;
        sameDeviceMultiplePlayersActive = useLocalPlayerId;
        updateLayout();
    }

    /**
     * The new size is stored before the layout pass that reads it.
     */
    private void setSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        updateLayout();
    }

    /**
     * Places the game screen and the gamepad buttons for the current screen size and mode
     */
    private void updateLayout() {
        // Computes the square game area, its position and the gamepad button size and placement
        // from the display size, second player mode, full-screen flags and gamepad mode. Ties
        // count as landscape.
        isLandscape = screenWidth >= screenHeight;

        // long and short side of the display
        int availableWidth = isLandscape ? screenWidth : screenHeight;
        int availableHeight = isLandscape ? screenHeight : screenWidth;
        // Games wider than 16:9 get equal side margins. A 2400x1080 display uses 1920 px, leaving
        // extraWidth (2400 - 1920) / 2 = 240 on each side; exactly 16:9 such as 1920x1080 has no
        // margin.
        float gameScreenRatio = 16 / 9f;
        float availableScreenRatio = availableWidth / (float)availableHeight;

        // the used width is limited to 16:9; the rest is split as a margin on both sides
        int maxGameWidth = availableWidth;
        int extraWidth = 0;
        if (availableScreenRatio > gameScreenRatio) {
            // The cast truncates, so the used width can be one pixel under the exact 16:9 value.
            maxGameWidth = (int) (availableHeight * gameScreenRatio);
            extraWidth = (availableWidth - maxGameWidth) / 2;
        }

        // square game screen
        gameScreenWidth = availableHeight;
        gameScreenHeight = availableHeight;

        // The texture scale follows the game area's size from the square layout.
        this.density = Helper.getTextureScale(gameScreenHeight);


        // With second player controls the game area is centred on both axes.
        if (secondPlayerControlsActive) {
            gameScreenX = (screenWidth - gameScreenWidth)/2;
            gameScreenY = (screenHeight - gameScreenHeight)/2;

        } else {
            // Landscape: centred horizontally at the bottom; 1920x1080 gives gameScreenX 420.
            // Portrait: at the top, pushed down by any extra width, so 1080x1920 gives gameScreenY
            // 840.
            if (isLandscape) {
                gameScreenX = (screenWidth - gameScreenWidth)/2;
                gameScreenY = 0;
            } else {
                gameScreenX = 0;
                gameScreenY = screenHeight - gameScreenHeight - extraWidth;
            }
        }

        // game screen position before the full screen adjustment
        int bottomY = gameScreenY;
        int gameHeight = gameScreenHeight;
        // Before any screen is set, the default screen's flag decides, so defaultScreen must be
        // non-null here.
        if (screen != null ? screen.isFullScreen : defaultScreen.isFullScreen) {
            // adjust the screen dimensions
            gameScreenX = 0;
            gameScreenY = 0;
            gameScreenWidth = screenWidth;
            gameScreenHeight = screenHeight;
        }

        // Distance from the top of the display to the top of the game area, used to turn libGDX
        // top-down touch y into game-area y.
        gameScreenTopMargin = screenHeight - gameScreenY - gameScreenHeight;

        gameScreenRectangle.set(gameScreenX, gameScreenY, gameScreenWidth, gameScreenHeight);

        // Pad drawing uses display pixels with a bottom-left origin, matching the flipped touch
        // coordinates.
        gamepadSpriteBatch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
        gamepadShapeRenderer.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
        // update the matrix immediately:
        gamepadShapeRenderer.updateMatrices();

        // Full-screen gamepad: two large buttons split the display with a gap of a fifth of the
        // short side. In 1920x1080 landscape the gap is 216 and each button is 852x1080.
        if (isFsGamepad) {
            int visibleW = screenWidth;
            int visibleH = screenHeight;
            // 20%
            gamepadHelpSepSize = Math.max(availableHeight/5, 1);
            gamepadButtonW = isLandscape ? (visibleW - gamepadHelpSepSize)/2 : visibleW;
            gamepadButtonH = isLandscape ? visibleH : (visibleH - gamepadHelpSepSize)/2;
            // Standard mode: square buttons half the width left beside the square area. For
            // 1920x1080, (1920 - 1080) / 2 = 420.
            minGamepadButtonSize = Math.min(gamepadButtonW, gamepadButtonH);

        } else {
            // square, using half of the width left beside the game screen
            gamepadButtonW = gamepadButtonH = (maxGameWidth - availableHeight)/2;
            minGamepadButtonSize = (maxGameWidth - availableHeight)/2;
        }
        // With a 420 px button the large icon is 210 and the small icon 70.
        gamepadIconSize = minGamepadButtonSize/2;
        gamepadSmallIconSize = minGamepadButtonSize/6;

        // The padding centres the large icon: (420 - 210) / 2 = 105. Full-screen gamepad icons get
        // no small padding and sit on the button edges.
        gamepadIconPadding = (minGamepadButtonSize - gamepadIconSize)/2;
        gamepadSmallIconPadding = isFsGamepad ? 0 : minGamepadButtonSize/6;

        // Drag threshold for swipes: 420 / 8 = 52 px with integer division.
        minDragDelta = minGamepadButtonSize/8;

        // Pad font size follows the button size (420 / 12 = 35); the fps font never goes below 16.
        padFontSize = minGamepadButtonSize/12;
        fpsFontSize = Math.max(padFontSize, 16);

        // All four button sprites share the same size, whatever the mode.
        gamepad1PLeftButtonSprite.setSize(gamepadButtonW, gamepadButtonH);
        gamepad1PRightButtonSprite.setSize(gamepadButtonW, gamepadButtonH);
        gamepad2PLeftButtonSprite.setSize(gamepadButtonW, gamepadButtonH);
        gamepad2PRightButtonSprite.setSize(gamepadButtonW, gamepadButtonH);

        fingerSprite.setSize(gamepadIconSize, gamepadIconSize);
        touchSprite.setSize(gamepadSmallIconSize, gamepadSmallIconSize);
        keySprite.setSize(gamepadSmallIconSize, gamepadSmallIconSize);

        // align to center:
        int midAdditionalW = (availableHeight - minGamepadButtonSize * 2) / 2;
        // Inset of the buttons from the display edge: half of what the short side leaves after two
        // buttons. With 1080 and 420 buttons, midAdditionalW is 120 and buttonX 60.
        int buttonX = Math.min( (int)(midAdditionalW *0.5f), midAdditionalW);

        // Two players: in landscape, player 1's buttons run down the right edge and player 2's
        // mirror them on the left; in portrait, player 1 is below the game area and player 2 above
        // it.
        if (secondPlayerControlsActive) {
            if (isLandscape) {
                // 1P buttons at right
                int startY = this.screenHeight;


                // Player 1's buttons sit minGamepadButtonSize from the right edge, minus any side
                // margin, at buttonX from the bottom and top.
                int availableX = (screenWidth - minGamepadButtonSize);
                gamepad1PLeftButtonSprite.setPosition(availableX - extraWidth, buttonX);
                gamepad1PRightButtonSprite.setPosition(availableX - extraWidth, startY - minGamepadButtonSize - buttonX);

                // copy the setup from 1P, mirrored on the left side
                gamepad2PLeftButtonSprite.setPosition(extraWidth, startY - minGamepadButtonSize - buttonX);
                gamepad2PRightButtonSprite.setPosition(extraWidth, buttonX);
            } else {
                // 1P buttons below the game screen
                gamepad1PLeftButtonSprite.setPosition(buttonX, (bottomY - minGamepadButtonSize));
                // bottomY and gameHeight are the values from before the full-screen adjustment, so
                // the buttons keep hugging the square area.
                gamepad1PRightButtonSprite.setPosition((this.screenWidth - minGamepadButtonSize - buttonX), (bottomY - minGamepadButtonSize));

                // copy the setup from 1P, mirrored above the game screen
                gamepad2PLeftButtonSprite.setPosition((this.screenWidth - minGamepadButtonSize - buttonX), (bottomY + gameHeight));
                gamepad2PRightButtonSprite.setPosition( buttonX, (bottomY + gameHeight));
            }
        } else {
            // Full-screen gamepad, single player: the two halves sit side by side in landscape,
            // left button on the left; in portrait the left button is on top.
            if (isFsGamepad) {
                // place buttons side by side
                if (isLandscape) {
                    gamepad1PLeftButtonSprite.setPosition(0, 0);
                    // Right half starts after the gap: (1920 + 216) / 2 = 1068, so 1068 + 852 ends
                    // at 1920.
                    gamepad1PRightButtonSprite.setPosition((screenWidth + gamepadHelpSepSize)/2, 0);
                } else {
                    gamepad1PLeftButtonSprite.setPosition(0, (screenHeight + gamepadHelpSepSize)/2);
                    gamepad1PRightButtonSprite.setPosition(0, 0);
                }
            } else {
                if (isLandscape) {
                    // landscape
                    int buttonY = (availableHeight - minGamepadButtonSize) / 2;

                    // Landscape single player: buttons centred vertically inside the side margins.
                    // On 1920x1080 they sit at (0, 330) and (1500, 330).
                    gamepad1PLeftButtonSprite.setPosition(extraWidth, buttonY);
                    gamepad1PRightButtonSprite.setPosition(availableWidth - minGamepadButtonSize - extraWidth, buttonY);

                } else {

                    // Portrait single player: buttons sit 85% of a button height above the bottom
                    // plus any extra width. On 1080x1920 they are at (60, 357) and (600, 357).
                    int buttonY =  extraWidth + (int) (minGamepadButtonSize * 0.85f);

                    gamepad1PLeftButtonSprite.setPosition(buttonX, buttonY);
                    gamepad1PRightButtonSprite.setPosition(screenWidth - minGamepadButtonSize - buttonX, buttonY);

                }
            }
        }

        // Re-applies the current player 1 icons so they follow the new button sizes and positions;
        // player 2 receives fresh copies of them.
        setGamepadLeftButtonIcons(gamepad1PLeftButtonIcons);
        setGamepadRightButtonIcons(gamepad1PRightButtonIcons);
    }

    /**
     * Returns a copy/clone of the specified Sprites. Keeps the null sprites as they are when found
     * @return
     */
    public Sprite[] makeCopy(Sprite... sprites) {
        // Copies are made through Sprite's copy constructor so each player's icons can be
        // positioned on their own button without moving the other's.
        if (sprites == null) return null;
        Sprite result[] = new Sprite[sprites.length];
        for (int i=0; i<sprites.length; i++) {
            result[i] = sprites[i] != null ? new Sprite(sprites[i]) : null;
        }
        return result;
    }

    /**
     * Get a Sprite from the gamepad atlas region with the given name; a null name gives null
     * @param spriteName
     * @return
     */
    public Sprite getPadSprite(String spriteName) {
        // The pad atlas must be loaded; a null name gives a null slot, which the drawing code
        // skips.
        return spriteName != null ? new Sprite(gamepadTextureAtlas.findRegion(spriteName)) : null;
    }

    /**
     * Names are turned into sprites in the same order: left, right, up, down, center, or one name
     * for a single icon.
     */
    public void setGamepadLeftButtonIcons(String... spriteNames) {
        Sprite sprites[] = new Sprite[spriteNames.length];
        for (int i=0; i<spriteNames.length; i++) {
            sprites[i] = getPadSprite(spriteNames[i]);
        }
        setGamepadLeftButtonIcons(sprites);
    }
    public void setGamepadRightButtonIcons(String... spriteNames) {
        Sprite sprites[] = new Sprite[spriteNames.length];
        for (int i=0; i<spriteNames.length; i++) {
            sprites[i] = getPadSprite(spriteNames[i]);
        }
        setGamepadRightButtonIcons(sprites);
    }

    /**
     * Player 1 keeps the given sprites and player 2 gets copies, so both show the same icons in
     * different places.
     */
    public void setGamepadLeftButtonIcons(Sprite... sprites) {
        setGamepad1PLeftButtonIcons(sprites);
        setGamepad2PLeftButtonIcons(makeCopy(sprites));
    }

    public void setGamepadRightButtonIcons(Sprite... sprites) {
        setGamepad1PRightButtonIcons(sprites);
        setGamepad2PRightButtonIcons(makeCopy(sprites));
    }

    private void setGamepad1PLeftButtonIcons(Sprite... sprites) {
        this.gamepad1PLeftButtonIcons = sprites;
        if (sprites != null) // ignore only nulls, since an empty array is allowed as the "reset"
            updateGamepadButtonIcons(gamepad1PLeftButtonSprite, sprites);
    }

    private void setGamepad2PLeftButtonIcons(Sprite... sprites) {
        this.gamepad2PLeftButtonIcons = sprites;
        if (sprites != null) // ignore only nulls, since an empty array is allowed as the "reset"
            updateGamepadButtonIcons(gamepad2PLeftButtonSprite, sprites);
    }

    public void setGamepad1PRightButtonIcons(Sprite... sprites) {
        this.gamepad1PRightButtonIcons = sprites;
        if (sprites != null) // ignore only nulls, since an empty array is allowed as the "reset"
            updateGamepadButtonIcons(gamepad1PRightButtonSprite, sprites);
    }

    public void setGamepad2PRightButtonIcons(Sprite... sprites) {
        this.gamepad2PRightButtonIcons = sprites;
        if (sprites != null) // ignore only nulls, since an empty array is allowed as the "reset"
            updateGamepadButtonIcons(gamepad2PRightButtonSprite, sprites);
    }

    /**
     * Use this to reset the button with its basic background and icons
     * @param gamepadButtonSprite
     * @param sprites
     */
    private void updateGamepadButtonIcons(Sprite gamepadButtonSprite, Sprite... sprites) {
        // One icon means a single-icon button: single background and one large centred icon. Any
        // other count, including an empty array, uses the multi background with small icons at the
        // edges.
        boolean hasIcon = sprites.length == 1;

        // The background region may be null before the pad atlas has loaded; the button then keeps
        // its previous region.
        TextureRegion prevR = hasIcon ? gamepadSingleButtonSprite : gamepadMultiButtonSprite;

        // reset gamepad button background:
        if (prevR != null) {
            // A region without a texture would leave the button undrawable, so it fails right
            // away.
            gamepadButtonSprite.setRegion(prevR);
            if (gamepadButtonSprite.getTexture() == null) {
                throw new Error("Invalid region texture=" + gamepadButtonSprite.getTexture());
            }
        }
        if (hasIcon) {
            if (sprites[0] != null) {
                sprites[0].setSize(gamepadIconSize, gamepadIconSize);

                if (iconsOpacity < 1) {
                    sprites[0].setAlpha(iconsOpacity);
                }
                // With a 420 px button at (0, 330), a 210 px icon and padding 105, the icon lands
                // at (105, 435), centred.
                sprites[0].setPosition(gamepadButtonSprite.getX() + gamepadIconPadding, gamepadButtonSprite.getY() + gamepadIconPadding);
            }
        } else {

            // Alpha is only lowered, never reset to 1, so icons dimmed once stay dimmed even if
            // iconsOpacity rises later.
            for (Sprite sprite : sprites) {
                if (sprite != null) {
                    sprite.setSize(gamepadSmallIconSize, gamepadSmallIconSize);
                    // 0 = invisible, 1 = fully visible
                    if (this.iconsOpacity < 1) {
                        sprite.setAlpha(iconsOpacity);
                    }
                }
            }


            // Example: a 420 px button at (0, 330) with 70 px icons and padding 70 has its middle
            // at (210, 540).
            int spriteX = (int)gamepadButtonSprite.getX();
            int spriteY  = (int)gamepadButtonSprite.getY();
            int spriteW  = (int)gamepadButtonSprite.getWidth();
            int spriteH = (int)gamepadButtonSprite.getHeight();
            int midX =  spriteX + (spriteW / 2);
            int midY = spriteY + (spriteH / 2);
            int rightX = spriteX + spriteW;
            int topY = spriteY + spriteH;


            int spriteHalfW = gamepadSmallIconSize/2;
            int padding = gamepadSmallIconPadding;

            // Order: Left, right, top, bottom and center
            int i=0;
            // With the example values: left icon at (70, 505), right at (280, 505), top at (175,
            // 610), bottom at (175, 400), centre at (175, 505). Missing trailing entries and null
            // slots are skipped.
            if (sprites.length > i && sprites[i] != null) {
                sprites[i].setPosition(spriteX + padding, midY - spriteHalfW);
            }
            i=1;
            if (sprites.length > i && sprites[i] != null) {
                sprites[i].setPosition(rightX - padding - gamepadSmallIconSize, midY - spriteHalfW);
            }
            i=2;
            if (sprites.length > i && sprites[i] != null) {
                sprites[i].setPosition(midX - spriteHalfW, topY - padding - gamepadSmallIconSize);
            }
            i=3;
            if (sprites.length > i && sprites[i] != null) {
                sprites[i].setPosition(midX - spriteHalfW, spriteY + padding);
            }
            i=4;
            if (sprites.length > i && sprites[i] != null) {
                sprites[i].setPosition(midX - spriteHalfW, midY - spriteHalfW);
            }
        }
    }

    /**
     * Sets the given screen and resizes it when its configuration is outdated
     *
     * @param newScreen
     */
    public void setScreen(BaseScreen newScreen) {
        setScreen(newScreen, true);
    }

    /**
     * Get a new LabelStyle with the configured skin label style and a custom font color
     * @param fontColor
     * @return
     */
    public Label.LabelStyle getNewLabelStyle(Color fontColor) {
        // The skin's default style is copied so setting the color does not change the shared style
        // used by every label.
        Label.LabelStyle style = new Label.LabelStyle(skin.get(Label.LabelStyle.class));
        style.fontColor = fontColor;
        return style;
    }

    /**
     * @param camera          This is not thread safe
     * @param coord
     * @param screenReusePool Receives the result; make sure no other caller uses it at the same time
     * @return
     */
    public Vector3 getScreenCoords(PerspectiveCamera camera, Vector3 coord, Vector3 screenReusePool) {
        // The result is written into the caller's vector and returned. Projection uses the game
        // area size with a 0,0 origin, so results are relative to the game area.
        screenReusePool.set(coord);
        // An infinite component makes validateCoord throw.
        camera.project(screenReusePool, 0, 0, gameScreenWidth, gameScreenHeight);
        validateCoord(screenReusePool);
        return screenReusePool;
    }

    /**
     * @param camera This is not thread safe
     * @param screen
     * @return
     */
    public Vector3 get3dCoords(PerspectiveCamera camera, Vector3 screen) {

        // Works on a copy, so the caller's screen vector stays unchanged.
        Vector3 coord3D = screen.cpy();

        // Unprojects against the game area size with a 0,0 origin, so input screen coordinates
        // must be relative to the game area.
        camera.unproject(coord3D, 0, 0, gameScreenWidth, gameScreenHeight);

        validateCoord(coord3D);
        return coord3D;
    }

    /**
     * Throws when a coordinate is infinite
     *
     * @param coord3D
     */
    private static void validateCoord(Vector3 coord3D) {
        // Each axis is checked in turn; the first infinite one throws, naming that axis.
        if (coord3D.x == Float.NEGATIVE_INFINITY || coord3D.x == Float.POSITIVE_INFINITY) {
            throw new Error("Invalid coord3D.x=" + coord3D.x);
        }
        if (coord3D.y == Float.NEGATIVE_INFINITY || coord3D.y == Float.POSITIVE_INFINITY) {
            throw new Error("Invalid coord3D.y=" + coord3D.y);
        }
        if (coord3D.z == Float.NEGATIVE_INFINITY || coord3D.z == Float.POSITIVE_INFINITY) {
            throw new Error("Invalid coord3D.z=" + coord3D.z);
        }
    }


    /**
     * Runs the given drawing code clipped to the game screen area using ScissorStack.
     *
     * @param camera   Camera is used by using the camera matrix projection
     * @param batch
     * @param children
     */
    public void drawToGameScreen(Camera camera, SpriteBatch batch, Runnable children) {
        // Clips drawing to the current game area bounds from the last layout.
        drawToBounds(camera, batch, gameScreenRectangle, children);
    }

    private void drawToBounds(Camera camera, SpriteBatch batch, Rectangle bounds, Runnable children) {

        // Bounds are converted into a scissor rectangle through the camera and the batch's
        // transform before being pushed.
        ScissorStack.calculateScissors(camera, batch.getTransformMatrix(), bounds, tmpScissorsRectangle);
        ScissorStack.pushScissors(tmpScissorsRectangle);

        // If children throws, the pop below is skipped and the scissor stays pushed.
        children.run();

        // Each push is paired with a pop so the ScissorStack stays balanced across calls.
        ScissorStack.popScissors();
    }

    /**
     * Reused by every drawToBounds call to avoid allocating a rectangle per draw.
     */
    private Rectangle tmpScissorsRectangle = new Rectangle();

    /**
     * Use this when you need to run stuff after the given delay in seconds and frames.
     */
    public static abstract class DelayedRunnable implements Runnable {
        /**
         * Counters are advanced by render each frame while a screen is set; the runnable fires
         * once both elapsed values reach their delays.
         */
        int elapsedFrames;
        float delaySeconds;
        float delayFrames;
        float elapsedSeconds;

        /**
         * Zero seconds and one frame: runs on the next render.
         */
        protected DelayedRunnable() {
            this(0);
        }

        /**
         * Seconds-only delays still wait at least one frame.
         */
        protected DelayedRunnable(float delaySeconds) {
            this(delaySeconds, 1);
        }

        /**
         * A (0.5, 3) delay runs on the first frame where at least 0.5 s and at least 3 frames have
         * passed.
         */
        DelayedRunnable(float delaySeconds, int frames) {
            // A negative delay or fewer than one frame is rejected when the runnable is created.
            if (delaySeconds < 0) {
                throw new Error("Invalid delaySeconds=" + delaySeconds);
            }
            if (frames < 1) {
                throw new Error("Invalid delayFrames=" + frames);
            }
            this.delaySeconds = delaySeconds;
            this.delayFrames = frames;
        }
    }

    // press time after which a full screen gamepad button shows only its side buttons
    private final long GAMEPAD_LONG_PRESS_MS = 300;
    /**
     * Shared state for one on-screen button group, written by the touch, key and controller paths
     * and read when drawing.
     */
    public static class ButtonInput {

        /**
         * Owning player (0 or 1) and group, set once; pressButton forwards both to the screen.
         */
        int playerId;
        /**
         * Time the press began for the long-press check in render; 0 once the long press has been
         * handled.
         */
        long downTimeMs;
        /**
         * Touch-down point in bottom-up display pixels, the origin for swipe detection and the
         * help demo direction.
         */
        int inputDownX;
        int inputDownY;
        /**
         * Current swipe direction, null for a plain press or no press.
         */
        BaseScreen.SwipeType activeSwiping = null;
        /**
         * Settings for what to draw; update() turns them into the drawing flags below, which the
         * drawing code reads.
         */
        public boolean drawCenterButton = true;
        public boolean drawSideButtons = true;
        public boolean drawSideButtonsOnly = false;
        BaseScreen.ButtonType buttonType;
        /**
         * Shortcut key codes in left, right, up, down, center order and their labels; both are
         * null while no input device is current.
         */
        int[] shortcutKeys;
        String[] shortcutKeysLabels;

        // derived from the draw flags in update()
        boolean drawingCenterButton = true;
        boolean drawingSideButtons = true;
        boolean drawingPadBkgr = true;

        /**
         * playerId and buttonType never change after construction.
         */
        ButtonInput(int playerId, BaseScreen.ButtonType buttonType) {
            this.playerId = playerId;
            this.buttonType = buttonType;
        }
        /**
         * Clears only the swipe; drawing flags and the press time are kept.
         */
        public void reset() {
            activeSwiping = null;
        }

        /**
         * Rebuilds both arrays for the given device; the keys are stored in the same order as the
         * icons.
         */
        void setShortcutKeys(InputDevice inputDevice, int left, int right, int up, int down, int center) {
            // -1 entries stand for keys this button does not have on the device.
            shortcutKeys = new int[]{left, right, up, down, center};
            // update the labels:
            shortcutKeysLabels = new String[shortcutKeys.length];
            for (int i=0; i<shortcutKeys.length; i++) {
                int key = shortcutKeys[i];
                // Gamepad labels come from ControllerKey, all other devices from Key.
                String keyDesc = inputDevice == InputDevice.Gamepad ? ControllerKey.toShortString(key) : Key.toShortString(key);
                // Arrow keys get no label, so no key cap is drawn for them. Any other key without
                // a short name throws.
                if (key == Input.Keys.LEFT || key == Input.Keys.RIGHT || key == Input.Keys.UP || key == Input.Keys.DOWN) {
                    keyDesc = null;
                } else {
                    if (keyDesc == null) {
                        throw new Error("toString() not updated with key=" + key);
                    }
                }

                shortcutKeysLabels[i] = keyDesc;
            }
        }

        /**
         * Side-only mode hides the centre and forces the sides on. Example: drawCenterButton true,
         * drawSideButtons false, drawSideButtonsOnly true gives no centre icon and side icons
         * shown.
         */
        public void update() {
            drawingCenterButton = drawCenterButton && !drawSideButtonsOnly;
            drawingSideButtons = drawSideButtons || drawSideButtonsOnly;
        }
    }

    /**
     * appName and devName are copied from config in initSkin.
     */
    public String appName;
    public String appVersion;
    public String devName;


}
