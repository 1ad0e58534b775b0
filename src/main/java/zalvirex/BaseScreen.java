/*
 * Base for libGDX screens that also take raw input. resize stores the pixel size and runs init.
 * init disposes the old stage, recomputes the world camera and the pixel-space batch and shape
 * renderer, reloads the screen's texture atlas, sets the background color, and then builds a new
 * stage with an optional back button. render acts and draws the stage. Input callbacks do nothing
 * except F, which toggles the FPS display. Subclasses override hooks such as getTextureAtlasPath,
 * hasBackIcon and onBackButtonPressed, and call drawTitlebar to draw a title icon.
 */
package zalvirex;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.lang.reflect.Field;

public class BaseScreen<PG extends Zalvirex> implements InputProcessor {
	public Stage stage;

	/**
	 * Static, so it is shared by all screens; when set, render draws it in the lower-left corner
	 * at three scales.
	 */
	public static TextureRegion debugTextureRegion;

	/**
	 * Clear color components, taken from the config's menu background color, or black when that is
	 * null.
	 */
	public float bgR = 1, bgG = 1, bgB = 1;
	public ZalvirexTextureAtlas textureAtlas;
	public float lineHeightPx;
	public boolean isFullScreen = false;
    public boolean isFsGamepad = false;
    public int configId = 0;
	protected int width;
	protected int height;
	/**
	 * World camera size in units; the shorter screen side is always getMinCameraUn units long and
	 * the longer side is scaled by the aspect ratio.
	 */
	protected float cameraWorldWidth;
	protected float cameraWorldHeight;
	/**
	 * Pixels per world unit across the game area (gameScreenWidth and gameScreenHeight), not
	 * across this screen's own width and height.
	 */
	protected float ppuX;
	protected float ppuY;
	public PG game;

	protected float titleBarBigHeightPercent = 0.3f;
    protected float titleBarHeightPercent = 0.2f;
	protected OrthographicCamera worldCamera;
	protected ShapeRenderer pixelShapeRenderer;
	protected SpriteBatch pixelSpriteBatch;
	ImageButton backImageButton;

	public BaseScreen(PG game) {
		this.game = game;
	}

	public enum ButtonType {
		LEFT,
		RIGHT
	}

    public static class PlayerId {
		public static final int P1 = 0;
		public static final int P2 = 1;
	}

	/**
	 * Order matters: the old stage goes first, sizes must be known before textures are read at a
	 * density based on them, and the views need the loaded atlas for the back button.
	 */
	protected void init() {
		disposeViews();

		updateSize();

		initTextures();

		initViews();
	}



	protected void disposeTextures() {
		if (textureAtlas != null) {
			textureAtlas.dispose();
		}
		textureAtlas = null;
	}

	int getMinCameraUn() {
		return Zalvirex.DEFAULT_CAMERA_WH;
	}

	void updateSize() {
		D.w("");
		int camUn = getMinCameraUn();
		// Example: with camUn 10 on a 1920x1080 screen, the world is about 17.78 by 10 units and
		// lineHeightPx is 1080 / 10 = 108.
		cameraWorldWidth = (width >= height ? (float) (camUn * width) / height : camUn);
		cameraWorldHeight = (width >= height ? camUn : (float) (camUn * height) / width);
		lineHeightPx = height / cameraWorldHeight;
		D.w("lineHeightPx=" + lineHeightPx);

		// The camera, batch and renderer are created once and reused on later resizes; only their
		// projections are reset.
		if (worldCamera == null) {
			worldCamera = new OrthographicCamera(cameraWorldWidth, cameraWorldHeight);
		} else {
			worldCamera.setToOrtho(false, cameraWorldWidth, cameraWorldHeight);
		}
		worldCamera.position.set(cameraWorldWidth / 2, cameraWorldHeight / 2, 0);
		worldCamera.update();

		if (pixelSpriteBatch == null) {
			pixelSpriteBatch = new SpriteBatch();
		}
		// The batch maps pixels over this screen's own width by height, while the shape renderer
		// spans the full screen, offset by the game area's origin.
		setGameProjectionMatrixResolution(pixelSpriteBatch.getProjectionMatrix());
		if (pixelShapeRenderer == null) {
			pixelShapeRenderer = new ShapeRenderer();
			pixelShapeRenderer.setAutoShapeType(true);
		}
		setFullProjectionMatrixResolution(pixelShapeRenderer.getProjectionMatrix());
		pixelShapeRenderer.updateMatrices();

		ppuX = (float) game.gameScreenWidth / cameraWorldWidth;
		ppuY = (float) game.gameScreenHeight / cameraWorldHeight;
	}

	public void setGameProjectionMatrixResolution(Matrix4 m) {
		m.setToOrtho2D(0, 0, width, height);
	}

	public void setFullProjectionMatrixResolution(Matrix4 m) {
		// A negated game-area offset as the origin makes drawing relative to the game area land at
		// its place on screen; with a game area at x 100, x 0 maps to screen x 100.
		m.setToOrtho2D(-game.gameScreenX, -game.gameScreenY, game.screenWidth, game.screenHeight);
	}

	protected void initTextures() {
		disposeTextures();

		readTextures();

		updateBackgroundColor();
	}

	protected void updateBackgroundColor() {
		setBackgroundColor(game.config.menuBackgroundColor);
	}

	protected void setBackgroundColor(Color c) {
		if (c == null) {
			c = Color.BLACK;
		}
		bgR = c.r;
		bgG = c.g;
		bgB = c.b;
	}

	protected void readTextures() {
		// The density is the shorter side in pixels.
		readTextures(Math.min(width, height));
	}

	protected void readTextures(int density) {
		String path = getTextureAtlasPath();
		if (path != null) {
            Color color = null;
            // Only the icons and load atlases are tinted with the menu icon color; any other path
            // is read with a null color.
            if (path.equals("data/icons")) {
                color = game.config.menuIconColor;
            }
            if (path.equals("data/load")) {
                color = game.config.menuIconColor;
            }
			D.w("width=" + width + ", height=" + height);
			textureAtlas = Helper.getScreenTextureAtlas(path, density, 40, color, convertToSrgb(), game.cache);
			D.w("textureAtlas=" + textureAtlas);
		}
	}

    protected String getTextureAtlasPath() {
        return null;
    }

    protected boolean convertToSrgb() {
		return game.convertScreenIconsToSrgb;
	}

	public void render(float delta) {
		if (stage != null) {
			stage.act();
			stage.draw();
		}


		if (debugTextureRegion != null) {
			pixelSpriteBatch.begin();
			// With a 64-pixel-wide region, the quarter copy spans x 0-16, the half copy spans
			// 16-48 and the full-size copy starts at 48, so the three sit side by side.
			pixelSpriteBatch.draw(debugTextureRegion, debugTextureRegion.getRegionWidth() / 4 + debugTextureRegion.getRegionWidth() / 2, 0, debugTextureRegion.getRegionWidth(), debugTextureRegion.getRegionHeight());
			pixelSpriteBatch.draw(debugTextureRegion, debugTextureRegion.getRegionWidth() / 4, 0, debugTextureRegion.getRegionWidth() / 2, debugTextureRegion.getRegionHeight() / 2);
			pixelSpriteBatch.draw(debugTextureRegion, 0, 0, debugTextureRegion.getRegionWidth() / 4, debugTextureRegion.getRegionHeight() / 4);
			pixelSpriteBatch.end();
		}
	}

	public void resize(int w, int h, int configId) {
        D.w("width=" + w + ", height=" + h + ", configId=" + configId);
		// A zero side would make updateSize divide by zero and give non-finite camera sizes, so it
		// is rejected with an Error.
		if (w == 0 || h == 0) {
			throw new Error("Invalid size: " + w + "x" + h);
		}
        this.configId = configId;

		width = w;
		height = h;

		init();
	}

	protected void disposeViews() {
		if (stage != null) {
			stage.dispose();
			// the stage does not own the batch initViews gave it
			stage.getBatch().dispose();
		}
	}

	protected void initViews() {
		int w = game.screenWidth;
		int h = game.screenHeight;

		OrthographicCamera camera = new OrthographicCamera(w, h);
		// Stretching a world the size of the full screen keeps stage units equal to screen pixels.
		Viewport viewport = new ScalingViewport(Scaling.stretch, w, h, camera);
		SpriteBatch sb = new SpriteBatch();
		setFullProjectionMatrixResolution(sb.getProjectionMatrix());
		stage = new Stage(viewport, sb);
		viewport.update(w, h, true);

		// Inside a game area smaller than the screen, the camera is moved by the area's offset;
		// full-screen screens keep the plain screen origin.
		if (!isFullScreen) {
			camera.position.add(-game.gameScreenX, -game.gameScreenY, 0);
		}

		if (textureAtlas != null && hasBackIcon()) {
			TextureRegion textureRegion = textureAtlas.findRegion("arrow_left");
			backImageButton = new ImageButton(new TextureRegionDrawable(textureRegion));
			stage.addActor(backImageButton);
			// Placed at 1% of the game-area width and 88% of its height; drawTitlebar later moves
			// it to the title icon's y.
			backImageButton.setX(game.gameScreenWidth * 0.01f);
			backImageButton.setY(game.gameScreenHeight * 0.88f);
			backImageButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					onBackButtonPressed();
				}
			});
		}
	}

	protected boolean hasBackIcon() {
		return true;
	}

	/**
	 * Uses reflection to read a field declared on the Viewport class by name from obj; if the
	 * lookup or access throws, it prints the trace and returns null.
	 */
	public static Object getField(Object obj, String name) {
		try {
			Field field = Viewport.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(obj);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public void dispose() {
		// Disposes the stage and atlas, then releases and nulls the pixel batch and renderer, so a
		// later resize creates new ones in updateSize.
		disposeViews();
		disposeTextures();
		worldCamera = null;
		if (pixelSpriteBatch != null) {
			pixelSpriteBatch.dispose();
			pixelSpriteBatch = null;
		}
		if (pixelShapeRenderer != null) {
			pixelShapeRenderer.dispose();
			pixelShapeRenderer = null;
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		// F toggles the FPS display and consumes the key; every other key is left unhandled.
		if (keycode == Input.Keys.F) {
			game.debugFps = !game.debugFps;
			return true;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	public enum SwipeType {
		LEFT, UP, RIGHT, DOWN
	}

	public enum PressType {
		DOWN, UP
	}

	public void buttonPressed(int playerId, ButtonType type, SwipeType swipeType, PressType pressType, int source) {

	}

	public void show() {

	}

	public void hide() {

	}

	public void pause() {

	}

	public void resume() {

	}

	public void onControllerConnected(Controller controller) {

	}

	public void onControllerDisconnected(Controller controller) {

	}

	public void showTouchHelp() {
		game.setGamepadButtonPressHelp(game.gamepad1PRightButtonSprite);
	}

	protected void drawTitlebar(TextureRegion textureRegion, boolean isBigIcon) {
		// By default a big icon is drawn without the back button and a small icon with it.
		drawTitlebar(textureRegion, isBigIcon, !isBigIcon);
	}

    protected void drawTitlebar(TextureRegion textureRegion, boolean isBigIcon, boolean drawBackButton) {
        float iconMarginX = 0;
        float titleBarHeightPercent = getTitleBarHeightPercent();
        if (!isBigIcon) {
            // A small icon is shifted right by 14% of the screen width, while a big one is
            // centered in drawTitlebarIcon.
            iconMarginX = width * 0.14f;
        }

        // The pixel batch draws under the game viewport, and the full viewport is restored
        // afterwards; backImageButton must already exist from initViews.
        game.setGameViewport();

        pixelSpriteBatch.begin();

        drawTitlebarIcon(textureRegion, isBigIcon, titleBarHeightPercent, iconMarginX);
        if (drawBackButton) {
            backImageButton.setVisible(true);
            // Moves the button to the same y as the bottom of the title icon.
            backImageButton.setY((int)getTitleIconY());
        }
        else
            backImageButton.setVisible(false);

        pixelSpriteBatch.end();

        game.setFullViewport();
    }

    protected float getTitleBarHeightPercent() {
        // Picks the big fraction (0.3 by default) or the normal one (0.2) of the height, depending
        // on hasBigTitleBarHeight.
        return hasBigTitleBarHeight() ? titleBarBigHeightPercent : titleBarHeightPercent;
    }

    protected boolean hasBigTitleBarHeight() {
        return false;
    }

    private void drawTitlebarBackground(float titleBarHeightPercent) {
        float h = height * titleBarHeightPercent;

		// Background
		pixelShapeRenderer.set(ShapeRenderer.ShapeType.Filled);
		pixelShapeRenderer.setColor(0.9f, 0.9f, 0.9f, 1);
		pixelShapeRenderer.rect(0, height - h, width, h);
	}

	private void drawTitlebarIcon(TextureRegion textureRegion, boolean isBigIcon, float titleBarHeightPercent, float iconMarginX) {
		float iconWidth = textureRegion.getRegionWidth();
		float iconHeight = textureRegion.getRegionHeight();
		float iconX = iconMarginX;
		if (isBigIcon) {
			// A big icon is centered: a width of 1000 and a 200-pixel icon give x 400, plus any
			// margin.
			iconX += (width - iconWidth) / 2;
		}
		pixelSpriteBatch.draw(textureRegion, (int) iconX, (int) getTitleIconY(), (int) iconWidth, (int) iconHeight);
	}

    protected float getTitleIconY() {
		// Bottom of the title icon: with height 1000 and a 0.2 bar this is 800, and the icon
		// extends upward from there by its own height.
		return (1f - getTitleBarHeightPercent()) * height;
    }

    protected void onBackButtonPressed() {
    }
}
