/*
 * Renders the caller's drawing into frame buffers at twice the requested width and height. A
 * second buffer takes that image, draws it shifted one pixel in eight directions, and draws the
 * unshifted copy last. That result is read back as a pixmap, passed with a pixmap of the requested
 * size to F.resize, uploaded as a texture, and drawn once into frameBufferResizedForGlowAndText. A
 * last buffer draws that buffer's color texture with the same shifted copies and then the text.
 * render() replays the passes in the order in which each pass reads the one before it.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import zalvirex.Helper;

public class AntialiasedFrameBuffer {
	private FrameBuffer frameBufferNoAA;
	private FrameBuffer frameBufferNoAAWithGlow;
	private FrameBuffer frameBufferResized;
	private FrameBuffer frameBufferResizedForGlowAndText;
	private SpriteBatch resizeSpriteBatch;
	private F.OnDrawRunnable onGlowDrawRunnable;
	private F.OnDrawRunnable onResizeDrawRunnable;
	public F.OnDrawRunnable onDrawRunnable;

	/**
	 * The onDrawRunnable parameter is used only to build frameBufferNoAA; it is not stored in the
	 * public field of the same name.
	 */
	public AntialiasedFrameBuffer(final int width, final int height, final boolean useTexture2,
			final BitmapFont bitmapFont, final String text, final F.OnDrawRunnable onDrawRunnable) {
		// Work buffers are doubled on each axis, so a 100x50 request draws at 200x100 before the
		// pixmap step.
		final int factor = 2;
		final int w = width * factor;
		final int h = height * factor;
		this.frameBufferNoAA = F.getNewFlippedTextureNoAA(w, h, true, onDrawRunnable);
		// Each run makes and disposes its own batch, and it reads frameBufferNoAA's color texture,
		// so frameBufferNoAA must already hold the current drawing.
		this.onGlowDrawRunnable = () -> {
			final SpriteBatch glowSpriteBatch = F.getNewSpriteBatch(w, h, true);
			drawToBatchWithOptionalTransparentGlow(glowSpriteBatch,
										new TextureRegion(this.frameBufferNoAA.getColorBufferTexture()), w, h);
			glowSpriteBatch.dispose();
		};
		this.frameBufferNoAAWithGlow = F.getNewFlippedTextureNoAA(w, h, true, this.onGlowDrawRunnable);
		// The pixels of the doubled-size glow buffer become the source pixmap; it is disposed once
		// F.resize has used it.
		final Pixmap pixmapGlow = F.bindAndGetNewPixmap(this.frameBufferNoAAWithGlow);
		final Pixmap pixmapNoGlow = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		pixmapGlow.setFilter(Pixmap.Filter.BiLinear); pixmapNoGlow.setFilter(Pixmap.Filter.BiLinear);
		F.resize(pixmapNoGlow, pixmapGlow, width, height, false, null);
		pixmapGlow.dispose();
		final boolean skipSmothResize = true;
		// pixmapNoGlow can be disposed right after this line because the texture has already been
		// built from it.
		final Texture resized = new Texture(pixmapNoGlow);
		pixmapNoGlow.dispose();
		this.frameBufferResizedForGlowAndText = F.getNewFlippedTextureNoAA(width, height,
				true, () -> {
					resized.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					final SpriteBatch spriteBatch2 = F.getNewSpriteBatch(width, height, true);
					drawToBatch(spriteBatch2, new TextureRegion(resized), 0,0, width, height);
					spriteBatch2.dispose();
				});
		// The frame buffer now holds the resized pixels, and render() never redraws it.
		resized.dispose();
		final Texture colorBufferTexture = this.frameBufferResizedForGlowAndText.getColorBufferTexture();
		// skipSmothResize is true here, so Helper.setSmoothResize is not applied to this color
		// texture.
		this.frameBufferResized = getNewFlippedResizedTexture(colorBufferTexture, skipSmothResize, width, height,
				useTexture2, bitmapFont, text);
	}
	
	/**
	 * Sets standard alpha blending: source times its alpha plus destination times one minus source
	 * alpha.
	 */
	static   void resetBlend(SpriteBatch sb) {
		sb.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public static void drawToBatchWithOptionalTransparentGlow(final SpriteBatch spriteBatch,
			final TextureRegion textureRegion, final int width, final int height) {
		// The loop starts at 1 and stops below 1, so it runs once and draws a single ring with
		// radius 1.
		for (int i = 1; i >= 1; i--) {
			drawInCircle(spriteBatch, textureRegion, width, height, i);
		}
		F.setAlphaToTransparent(width, height, textureRegion);
		// The unshifted copy is drawn after the eight shifted ones, so it lies on top of them.
		drawToBatch(spriteBatch, textureRegion, 0, 0, width, height);
	}

	/**
	 * The offsets are the radius in each of the eight neighbouring directions.
	 */
	private static void drawInCircle(final SpriteBatch spriteBatch, final TextureRegion textureRegion,
			final int width, final int height, final int radius) {
		drawToBatch(spriteBatch, textureRegion, -radius,-radius, width,height);
		drawToBatch(spriteBatch, textureRegion, -radius,0, width,height);
		drawToBatch(spriteBatch, textureRegion, -radius,radius, width,height);
		drawToBatch(spriteBatch, textureRegion, 0,-radius, width,height);
		drawToBatch(spriteBatch, textureRegion, 0,radius, width,height);
		drawToBatch(spriteBatch, textureRegion, radius,-radius, width,height);
		drawToBatch(spriteBatch, textureRegion, radius,0, width,height);
		drawToBatch(spriteBatch, textureRegion, radius,radius, width,height);
	}

	/**
	 * Each call runs its own begin/end pair, so it must not be called while the batch is already
	 * between begin and end, or SpriteBatch.begin throws.
	 */
	private static void drawToBatch(final SpriteBatch spriteBatch,
			final TextureRegion textureRegion, final int x,final int y, final int width, final int height) {
		spriteBatch.begin(); 
		spriteBatch.draw(textureRegion, x,y, width, height);
		spriteBatch.end();
	}
	
	public FrameBuffer getFrameBuffer() {
		return this.frameBufferResized;
	}

	/**
	 * Compares only red, green and blue by exact float equality; alpha is ignored.
	 */
	private static boolean hasSameColor(final Color pixel,final Color c){
		return pixel.r==c.r && pixel.g==c.g && pixel.b==c.b;
	}

	/**
	 * Copies red, green and blue and leaves the pixel's alpha unchanged.
	 */
	private static void setColorOnly(final Color pixel,final Color c){
		pixel.r=c.r; pixel.g=c.g; pixel.b=c.b;
	}

	public FrameBuffer getNewFlippedResizedTexture(final Texture texture, final boolean skipSmothResize,
			final int width,final int height, final boolean useTexture2, final BitmapFont bitmapFont, final String text) {
		if (!skipSmothResize) {Helper.setSmoothResize(texture);}
		final TextureRegion textureRegion = new TextureRegion(texture);
		// The batch is kept in resizeSpriteBatch rather than being made per draw, so dispose() can
		// free it.
		final SpriteBatch spriteBatch = this.resizeSpriteBatch = F.getNewSpriteBatch(width, height, false);
		// The runnable is kept in a field so render() can replay it. The shifted copies are drawn
		// before the text, so the text lies on top.
		this.onResizeDrawRunnable = new F.OnDrawRunnable() {
			public void run() {
				drawToBatchWithOptionalTransparentGlow(spriteBatch, textureRegion, width, height);
				F.drawText(bitmapFont, text, width, height);
			}
		};
		return F.getNewFlippedTextureNoAA(width, height, useTexture2, onResizeDrawRunnable);
	}

	/**
	 * The public onDrawRunnable must be set by the caller before the first call, otherwise this
	 * throws an Error.
	 */
	public void render() {
		if (onDrawRunnable == null) {throw new Error("Invalid onDrawRunnable="+onDrawRunnable);}
		if (onResizeDrawRunnable == null) {throw new Error("Invalid onResizeDrawRunnable="+onResizeDrawRunnable);}
		F.renderFrameBuffer(this.frameBufferNoAA, this.frameBufferNoAA.getWidth(), 
				this.frameBufferNoAA.getHeight(), this.onDrawRunnable);
		// The glow pass comes after the first pass because it samples frameBufferNoAA's texture.
		F.renderFrameBuffer(this.frameBufferNoAAWithGlow, this.frameBufferNoAAWithGlow.getWidth(), 
				this.frameBufferNoAAWithGlow.getHeight(), this.onGlowDrawRunnable);
		F.renderFrameBuffer(this.frameBufferResized, this.frameBufferResized.getWidth(), 
				this.frameBufferResized.getHeight(), this.onResizeDrawRunnable);
	}

	/**
	 * Each field is nulled after it is freed, so a second call does nothing. The batches made
	 * inside the runnables are already freed by the runnables.
	 */
	public void dispose() {
		if (this.frameBufferNoAA != null) {
			this.frameBufferNoAA.dispose(); this.frameBufferNoAA=null;
		}
		if (this.frameBufferNoAAWithGlow != null) {
			this.frameBufferNoAAWithGlow.dispose(); this.frameBufferNoAAWithGlow=null;
		}
		if (this.frameBufferResized != null) {
			this.frameBufferResized.dispose(); this.frameBufferResized=null;
		}
		if (this.frameBufferResizedForGlowAndText != null) {
			this.frameBufferResizedForGlowAndText.dispose(); this.frameBufferResizedForGlowAndText=null;
		}
		if (this.resizeSpriteBatch != null) {
			this.resizeSpriteBatch.dispose(); this.resizeSpriteBatch=null;
		}
	}
}
