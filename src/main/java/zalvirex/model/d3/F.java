/*
 * Static helpers for a libGDX 3D scene. They queue and load assets through one shared
 * AssetManager, set material colors and texture filters, build a tiled floor model and a dashed
 * axes model, and render a model into an icon. The icon path runs through getNewPixmapFromFbx: it
 * sizes an orthographic camera from the model's bounding box, draws into a frame buffer at twice
 * the target size, reads it back, halves it with resize and then gives fully transparent pixels
 * neighbouring RGB. Two static fields are shared: useMipMaps, read when textures are queued and
 * when filters are set, and the lazily created assetManager, released by disposeAssets. Methods
 * that touch GL need a current GL context; the rest turn class names into display names and paths,
 * and trim or join strings.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ScreenUtils;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import zalvirex.D;
import zalvirex.Helper;
import zalvirex.model.Cache;

public class F {
    /**
     * Prefix that getCP and getPP cut off by length alone (15 characters), so the class or package
     * must lie beneath it.
     */
    public static final String modelsPackage = "zalvirex.model.";

    /**
     * Copied into genMipMaps by loadTextureLater, and compared by setTextureFilters only for a log
     * line. It starts as false, Java's default for a static boolean.
     */
    private static boolean useMipMaps;
    /** Loads and owns every asset getAsset returns, until disposeAssets. */
    private static AssetManager assetManager;


    /**
     * The map is addressed map[y][x], and x is checked against that row's own length, so ragged
     * arrays work. Example: with 3 rows and row 1 of length 4, (3, 1) is valid and (4, 1) is not.
     */
    public static boolean isMapIndex(int[][] map, int x, int y) {
        return y >= 0 && x >= 0 && y < map.length && x < map[y].length;
    }

    /**
     * Only queues the asset; AssetManager loads it on a later update or finishLoading.
     * Already-loaded paths are skipped so they are not queued twice, and textures go through
     * loadTextureLater so the mipmap setting applies.
     */
    public static void loadAssetLater(AssetManager am, String path, Class<?> typ) {
        if (!am.isLoaded(path, typ)) {
            if (typ == Texture.class) {
                loadTextureLater(am, path);
            } else {
                am.load(path, typ);
            }
        }
    }

    /**
     * Builds a descriptor whose parameter carries useMipMaps as genMipMaps; unlike loadAssetLater
     * it does not check isLoaded first.
     */
    public static void loadTextureLater(AssetManager am, String path) {
        TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
        p.genMipMaps = useMipMaps;
        am.load(new AssetDescriptor(path, Texture.class, p));
    }


    /**
     * Example: a class named Old_Oak gives "Old Oak".
     */
    public static String getInfoName(Class<?> cls) {
        return cls.getSimpleName().replace("_", " ");
    }

    /**
     * Same as getInfoName, but each underscore becomes a line break, so Old_Oak shows as two
     * lines.
     */
    public static String getInventoryName(Class<?> cls) {
        return cls.getSimpleName().replace("_", "\n");
    }

    /**
     * cls must lie under modelsPackage. For example, zalvirex.model.d3.F gives "d3.F".
     */
    public static String getCP(Class<?> cls) {
        return cls.getName().substring(modelsPackage.length());
    }

    /**
     * Example: zalvirex.model.d3.F gives "d3/F".
     */
    public static String getCPurl(Class<?> cls) {
        return getCP(cls).replace(".", "/");
    }

    public static String getCPurl(String classPath) {
        return classPath.replace(".", "/");
    }

    /**
     * Works like getCP on the package name alone, so zalvirex.model.d3.F gives "d3"; getPPurl then
     * turns its dots into slashes.
     */
    public static String getPP(Class<?> cls) {
        return cls.getPackage().getName().substring(modelsPackage.length());
    }

    public static String getPPurl(Class<?> cls) {
        return getPP(cls).replace(".", "/");
    }

    /**
     * Returns a fresh material that holds only a diffuse ColorAttribute.
     */
    public static Material getNewMaterial(Color color) {
        Material m = new Material();
        setMaterialColor(m, color);
        return m;
    }

    /**
     * Leaves every other attribute in place; setMaterialColor adds a diffuse color again.
     */
    public static void clearMaterialColor(Material mat) {
        mat.remove(ColorAttribute.Diffuse);
    }

    public static void clearMaterialTexture(Material mat) {
        mat.remove(TextureAttribute.Diffuse);
    }

    /**
     * Material.set replaces any diffuse color already present, because attributes are keyed by
     * type.
     */
    public static void setMaterialColor(Material mat, Color color) {
        mat.set(new ColorAttribute(ColorAttribute.Diffuse, color));
    }

    public static void setMaterialTexture(Material mat, TextureRegion texRegion) {
        mat.set(new TextureAttribute(TextureAttribute.Diffuse, texRegion));
    }

    /**
     * Builds one flat rectangle in the z = 0 plane, facing +z, then rewrites its texture
     * coordinates so the texture repeats across it. The texture at texturePath must already be
     * loaded in am. The material also gets a green diffuse color next to the texture.
     */
    public static Model getFloorModel_tiledTex(ModelBuilder b, AssetManager am, int floorWTiles, int floorHTiles, String texturePath) {
        b.begin();
        float dx = floorWTiles + 0f;
        float dy = floorHTiles + 0f;
        float ox = dx / 2;
        float oy = dy / 2;
        Texture tex;
        {
            Material m = new Material();
            tex = am.get(texturePath, Texture.class);
            // Repeat wrap lets coordinates beyond 0..1 tile the texture instead of clamping at its
            // edge.
            tex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            F.setTextureFilters(tex);
            TextureAttribute textureAttribute = F.getTA(tex);
            m.set(textureAttribute);
            setMaterialColor(m, Color.GREEN);
            // dy is passed as the x extent and dx as the y extent, with scale 1, so x runs
            // 0..floorHTiles and y runs 0..floorWTiles.
            createRect(b.part("worldfloor", GL30.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates, m), -0f, -0f, 0, dy, dx, 1f);
        }
        Model m = b.end();
        D.w("model=" + m);
        // Only the first mesh is touched, because the builder made a single part here.
        Mesh mesh = m.meshes.get(0);
        // stretch the texture coordinates so that the texture repeats across the floor
        int vSize = F.getVertexSize(mesh);
        FloatBuffer verticesBuffer = mesh.getVerticesBuffer();
        // Steps one vertex at a time. The layout is position (3 floats), normal (3) and texture
        // coordinates (2), so offsets 6 and 7 hold u and v. Only exact 1s are replaced and the 0
        // corners stay: with 10 by 6 tiles, u runs 0..5 and v runs 0..-3, so the texture repeats 5
        // and 3 times.
        for (int i = 0; i < verticesBuffer.limit(); i += vSize) {
            int si = i + 6;
            float v = verticesBuffer.get(si);
            if (v == 1) {
                verticesBuffer.put(si, ox);
            }
            si = i + 7;
            v = verticesBuffer.get(si);
            if (v == 1) {
                verticesBuffer.put(si, -oy);
            }
        }
        return m;
    }

    /**
     * Sets the filters on tex as a side effect, then wraps it as a diffuse texture attribute.
     */
    public static TextureAttribute getTA(Texture tex) {
        F.setTextureFilters(tex);
        return new TextureAttribute(TextureAttribute.Diffuse, tex);
    }

    /**
     * Minification is trilinear only when the texture's own data has mipmaps, otherwise plain
     * linear; the static useMipMaps only triggers a log line when it disagrees. If the driver
     * lists the anisotropic extension, anisotropy is raised to the driver limit, capped at 16.
     */
    public static void setTextureFilters(Texture tex) {
        boolean usesMipMaps = tex.getTextureData().useMipMaps();
        if (useMipMaps != usesMipMaps) {
            D.w("useMipMaps=" + useMipMaps + ", but usesMipMaps=" + usesMipMaps + " for tex=" + tex.getWidth() + "x" + tex.getHeight());
        }
        tex.setFilter(usesMipMaps ? Texture.TextureFilter.MipMapLinearLinear : Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        String gcString = Gdx.gl.glGetString(GL20.GL_EXTENSIONS);
        if (null != gcString && gcString.contains("GL_EXT_texture_filter_anisotropic")) {
            // Only the first float is read; glGetFloatv writes the single limit value there.
            FloatBuffer tmp = BufferUtils.newFloatBuffer(64);
            if (Gdx.gl20 != null) {
                Gdx.gl20.glGetFloatv(GL20.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, tmp);
            } else if (Gdx.gl30 != null) {
                Gdx.gl30.glGetFloatv(GL20.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, tmp);
            } else {
                throw new GdxRuntimeException("GL11 not available");
            }
            float anisotropicMax = tmp.get(0);
            // glTexParameterf acts on the currently bound texture, so tex is bound first, and it
            // stays bound afterwards.
            tex.bind();
            // Example: a driver limit of 8 gives 8, and a limit of 32 gives 16.
            Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(16.0f, anisotropicMax));
        }
    }

    /**
     * Mesh vertex size is in bytes, and dividing by 4 gives floats per vertex when every attribute
     * is a float. Example: position, normal and UV make 32 bytes, so 8.
     */
    public static int getVertexSize(Mesh mesh) {
        return mesh.getVertexSize() / 4;
    }

    /**
     * Both the corner and the extents are multiplied by scale, so the far corner is (pX + pDx, pY
     * + pDy) times scale. Corners run counter-clockwise as seen from +z, and all of them get
     * normal (0, 0, 1).
     */
    public static void createRect(MeshPartBuilder builder, float pX, float pY, float pZ, float pDx, float pDy, float scale) {
        pX *= scale;
        pY *= scale;
        pZ *= scale;
        D.w("pos=" + pX + "x" + pY + "x" + pZ);
        float pDX = pX + pDx * scale;
        float pDY = pY + pDy * scale;
        builder.rect(pX, pY, pZ, pDX, pY, pZ, pDX, pDY, pZ, pX, pDY, pZ, 0, 0, 1);
    }

    /**
     * Calls the static no-argument getData declared on the runtime class of t. Each Thing subclass
     * must declare its own, because getDeclaredMethod does not find inherited methods.
     */
    public static Thing_Data getData(Thing t) {
        return (Thing_Data) runStatic(t.getClass(), "getData");
    }

    public static Thing_Data getData(Class<?> cls) {
        return (Thing_Data) runStatic(cls, "getData");
    }

    /**
     * Looks up a parameterless method declared directly on cls and invokes it with a null
     * receiver, so the method must be static and accessible. A failure in either step is logged
     * with the class and name, its stack trace is printed, and a bare Error without the cause is
     * thrown.
     */
    public static Object runStatic(Class<?> cls, String methodName) {
        Method m;
        try {
            m = cls.getDeclaredMethod(methodName);
        } catch (Throwable e) {
            D.w("cls=" + cls);
            D.w("methodName=" + methodName);
            e.printStackTrace();
            throw new Error();
        }
        try {
            // Through varargs, the (Object[]) null cast fills the receiver slot, so the receiver
            // is null and the argument list is empty.
            return m.invoke((Object[]) null);
        } catch (Throwable e) {
            D.w("cls=" + cls);
            D.w("methodName=" + methodName);
            e.printStackTrace();
            throw new Error();
        }
    }

    /**
     * Draws reference lines in one GL_LINES part with per-vertex colors. There is a green z line
     * of length size at the origin, then two red x lines at z = 0 and z = size, split into
     * maxXSize segments and joined by rungs at each multiple of size. The same ladder runs along y
     * in blue with maxZSize segments. Example: size 1 and maxXSize 3 give x lines to 3 with rungs
     * at 0, 1, 2 and 3.
     */
    public static Model createAxesModel(float size, int maxZSize, int maxXSize) {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        // ColorUnpacked stores a color per vertex, which is how the lines get their colors while
        // the material stays empty.
        MeshPartBuilder builder = modelBuilder.part("axes", GL30.GL_LINES, VertexAttributes.Usage.Position | VertexAttributes.Usage.ColorUnpacked, new Material());
        draw_dash_line(builder, Color.GREEN, new Vector3(0, 0, 0), new Vector3(0, 0, size), 1);
        draw_dash_line(builder, Color.RED, new Vector3(0, 0, 0), new Vector3(size * maxXSize, 0, 0), maxXSize);
        draw_dash_line(builder, Color.RED, new Vector3(0, 0, size), new Vector3(size * maxXSize, 0, size), maxXSize);
        for (int i = 0; i <= maxXSize; i++) {
            float xx = size * i;
            draw_dash_line(builder, Color.RED, new Vector3(xx, 0, 0), new Vector3(xx, 0, size), 1);
        }
        draw_dash_line(builder, Color.BLUE, new Vector3(0, 0, 0), new Vector3(0, size * maxZSize, 0), maxZSize);
        draw_dash_line(builder, Color.BLUE, new Vector3(0, 0, size), new Vector3(0, size * maxZSize, size), maxZSize);
        for (int i = 0; i <= maxZSize; i++) {
            float yy = size * i;
            draw_dash_line(builder, Color.BLUE, new Vector3(0, yy, 0), new Vector3(0, yy, size), 1);
        }
        return modelBuilder.end();
    }

    /**
     * Splits from..to into amount equal segments: even-indexed ones in color, odd ones yellow. It
     * advances from in place, so callers pass a fresh vector. With amount 0 the loop draws
     * nothing.
     */
    private static void draw_dash_line(MeshPartBuilder builder, Color color, Vector3 from, Vector3 to, int amount) {
        Vector3 step = new Vector3((to.x - from.x) / amount, (to.y - from.y) / amount, (to.z - from.z) / amount);
        Vector3 next = new Vector3();
        for (int i = 0; i < amount; i++) {
            Color c = ((i % 2) == 0) ? color : Color.YELLOW;
            next.set(from).add(step);
            builder.line(from, c, next, c);
            from.set(next);
        }
    }

    /**
     * Loads synchronously through getAsset without debug logging; the returned model belongs to
     * the shared manager.
     */
    public static Model getModel(String path) {
        return getAsset(path, Model.class, false);
    }

    /**
     * Uses the one shared AssetManager, which owns the asset, and blocks until the asset is
     * loaded, so it must run on the GL thread. Load errors are logged with the path and rethrown
     * unchanged.
     */
    public static <T> T getAsset(String path, Class<T> cls, boolean debug) {
        if (debug) {
            D.w("loading path=" + path);
            D.startBenchmark("getAsset", false);
        }
        // Created on first use, and again after disposeAssets has cleared it.
        if (assetManager == null) {
            assetManager = new AssetManager();
        }
        AssetManager am = assetManager;
        F.loadAssetLater(am, path, cls);
        try {
            // finishLoading blocks until the whole queue is done, including any other assets
            // queued earlier on this manager.
            am.finishLoading();
        } catch (Throwable e) {
            D.w("ERROR loading " + path);
            throw e;
        }
        if (debug) {
            D.endBenchmark("getAsset");
            D.w("done loading path=" + path);
        }
        return am.get(path, cls);
    }

    /** Disposes every asset getAsset loaded, with the manager that owns them. */
    public static void disposeAssets() {
        // The null check makes a second call do nothing, and the next getAsset builds a new
        // manager.
        if (assetManager != null) {
            assetManager.dispose();
            assetManager = null;
        }
    }

    /**
     * Returns the attribute's own Color object, not a copy, so changing it recolors the material.
     */
    public static Color getDiffuseColor(Material material) {
        return ((ColorAttribute) material.get(ColorAttribute.Diffuse)).color;
    }

    /**
     * Same as getDiffuseColor, for the emissive attribute, which the material must contain.
     */
    public static Color getEmissiveColor(Material material) {
        return ((ColorAttribute) material.get(ColorAttribute.Emissive)).color;
    }

    /**
     * Renders through getNewPixmapFromFbx and uploads the result into a new texture that the
     * caller owns and must dispose.
     */
    public static Texture getNewTextureFromFbx(String fbxPath, int heightPx, String errorMsg, Color backgroundFillColor, boolean forceDifferentInstance, Cache cache) {
        Pixmap pm = getNewPixmapFromFbx(fbxPath, heightPx, errorMsg, backgroundFillColor, forceDifferentInstance, cache);
        Texture t = new Texture(pm);
        // The texture holds its own copy of the pixels and is not managed, so it needs no pixmap.
        pm.dispose();
        Helper.setSmoothResize(t);
        return t;
    }

    /**
     * Converts an sRGB channel in 0..1 to linear light with the power segment of the sRGB curve.
     * Example: 1.0 stays 1.0.
     */
    static double getLinear(double c) {
        return Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Inverse of getLinear. Example: linear 0.5 gives about 0.735.
     */
    public static double getSrgb(double value) {
        return 1.055 * Math.pow(value, 1.0 / 2.4) - 0.055;
    }

    /**
     * Renders the model at twice the target size into a frame buffer, draws the optional text over it
     * and downsamples the result into a new pixmap.
     */
    public static Pixmap getNewPixmapFromFbx(String fbxPath, int heightPx, String errorMessage, Color backgroundFillColor, boolean forceDifferentInstance, Cache cache) {
        // heightPx is the number of pixels per world unit, applied to both the icon's width and
        // its height.
        if (heightPx <= 0) {
            throw new Error("Invalid density=" + heightPx);
        }

        // The instance is borrowed from the cache and handed back with free once rendering has
        // finished.
        ModelInstance modelInstance = cache.modelInstanceHandler.obtain(fbxPath, forceDifferentInstance);

        // Example: a maximum corner of (1.3, 0.8) with heightPx 32 gives a 2 by 1 unit icon of 64
        // by 32 pixels, rendered internally at 128 by 64.
        Vector2 iconSize = getIconSize(modelInstance);
        float camW = iconSize.x;
        float camH = iconSize.y;

        int dstWidth = Math.round(camW * heightPx);
        int dstHeight = Math.round(camH * heightPx);
        if (dstWidth <= 0) {
            throw new Error("Invalid dstWPx=" + dstWidth);
        }
        if (dstHeight <= 0) {
            throw new Error("Invalid dstHPx=" + dstHeight);
        }

        OrthographicCamera camera = F.getFbxCamera(camW, camH);

        int internalDstWidth = dstWidth * 2;
        int internalDstHeight = dstHeight * 2;

        FrameBuffer fb;
        // Created outside the callback so it can be disposed after the frame buffer render
        // returns.
        ModelBatch modelBatch = new ModelBatch();
        try {
            // The callback runs synchronously inside renderFrameBuffer, on a buffer cleared to
            // transparent black, before this call returns.
            fb = F.getNewFlippedTextureNoAA(internalDstWidth, internalDstHeight, true, new OnDrawRunnable() {
                @Override
                public void run() {
                    modelBatch.begin(camera);
                    modelBatch.render(modelInstance);
                    modelBatch.end();

                    // Text is drawn after the model so it sits on top; a null message draws
                    // nothing.
                    F.drawText(cache.bitmapFont, errorMessage, internalDstWidth, internalDstHeight);
                }
            });
        } catch (Throwable e) {
            D.w("ERROR camW=" + camW);
            D.w("ERROR camH=" + camH);
            D.w("ERROR heightPx=" + heightPx);
            D.w("ERROR path=" + fbxPath);
            throw e;
        }
        modelBatch.dispose();
        cache.modelInstanceHandler.free(fbxPath, modelInstance);

        // Read back before fb is disposed, because the pixels live in its color attachment.
        Pixmap internalPixmap = bindAndGetNewPixmap(fb);
        fb.dispose();
        // glReadPixels returns the bottom row first, so resize writes rows in reverse to set the
        // image upright.
        boolean flippedY = true;
        Pixmap pixmap = new Pixmap(dstWidth, dstHeight, Pixmap.Format.RGBA8888);

        // downsample 2x2 source pixels into one destination pixel
        resize(pixmap, internalPixmap, pixmap.getWidth(), pixmap.getHeight(), flippedY, backgroundFillColor);
        internalPixmap.dispose();
        // Transparent pixels left by the clear are black; giving them neighbouring RGB keeps
        // linear filtering of the final texture from pulling dark fringes into the edges.
        fixSmoothResizablePixmap(pixmap);
        return pixmap;
    }

    static void drawText(BitmapFont font, String errorMessage, int pixelsWidth, int pixelsHeight) {
        if (errorMessage != null) {
            GlyphLayout layout = new GlyphLayout();
            layout.setText(font, errorMessage);

            // Sets the font's shared color, which stays white for later users of this font.
            font.setColor(Color.WHITE);

            // centre the text
            float cx = (pixelsWidth - layout.width) / 2f;
            // BitmapFont.draw takes y as the top of the text, hence the added height. Example: a
            // 128 by 64 target and a 40 by 10 layout give cx 44 and cy 37.
            float cy = (pixelsHeight - layout.height) / 2f + layout.height;

            // A y-flipped batch sized to the target, disposed right after its single draw.
            SpriteBatch sb = getNewSpriteBatch(pixelsWidth, pixelsHeight, true);
            sb.begin();
            font.draw(sb, errorMessage, cx, cy);
            sb.end();
            sb.dispose();
        }
    }

    /**
     * Uses the font's shared cache; clearing it first drops text that earlier calls added, so only
     * this layout is drawn.
     */
    public static void drawTextLayout(BitmapFont font, GlyphLayout layout, float x, float y, SpriteBatch batch) {
        BitmapFontCache fontCache = font.getCache();
        fontCache.clear();
        fontCache.addText(layout, x, y);
        fontCache.draw(batch);
    }

    /**
     * Each destination pixel reads a 2x2 source block, so src must be at least twice dstWidth by
     * dstHeight.
     */
    public static void resize(Pixmap dst, Pixmap src, int dstWidth, int dstHeight, boolean flippedY, Color backgroundFillColor) {
        // Blending None makes drawPixel store the averaged color exactly, instead of mixing it
        // with what dst already held. The setting stays on dst afterwards.
        dst.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int srcX1 = x * 2;
                int srcX2 = srcX1 + 1;
                int srcY1 = y * 2;
                int srcY2 = srcY1 + 1;

                Color argb1 = new Color(src.getPixel(srcX1, srcY1));
                Color argb2 = new Color(src.getPixel(srcX2, srcY1));
                Color argb3 = new Color(src.getPixel(srcX1, srcY2));
                Color argb4 = new Color(src.getPixel(srcX2, srcY2));

                // average the RGB of the non-transparent source pixels only
                Color argb = new Color();
                // With a fill color, the RGB is that color, and only the alpha below comes from
                // the source.
                if (backgroundFillColor != null) {
                    argb.set(backgroundFillColor);
                } else {
                    float amount = 0;
                    if (argb1.a > 0) {
                        addRGB(argb, argb1);
                        amount++;
                    }
                    if (argb2.a > 0) {
                        addRGB(argb, argb2);
                        amount++;
                    }
                    if (argb3.a > 0) {
                        addRGB(argb, argb3);
                        amount++;
                    }
                    if (argb4.a > 0) {
                        addRGB(argb, argb4);
                        amount++;
                    }
                    // amount counts source pixels with nonzero alpha. Example: two opaque red
                    // pixels and two clear ones give red RGB and, below, an alpha of 0.5.
                    argb.mul(1f / amount);
                }
                // Alpha is always the plain mean of all four pixels and overrides the fill color's
                // own alpha.
                argb.a = (argb1.a + argb2.a + argb3.a + argb4.a) / 4f;
                // clamp keeps each channel in 0..1 before it is packed into RGBA8888.
                argb.clamp();

                // Writes row dstHeight - 1 - y when flipped, so source row 0 lands at the
                // bottom.
                int realY = flippedY ? dstHeight - 1 - y : y;
                dst.drawPixel(x, realY, Color.rgba8888(argb.r, argb.g, argb.b, argb.a));
            }
        }
    }

    /**
     * Adds RGB only; alpha is left to the caller.
     */
    static void addRGB(Color target, Color add) {
        target.r += add.r;
        target.g += add.g;
        target.b += add.b;
    }

    /**
     * The buffer must stay bound while it is read, so the read sits between begin and end. The
     * returned pixmap is new and owned by the caller.
     */
    static Pixmap bindAndGetNewPixmap(FrameBuffer fb) {
        fb.begin();
        Pixmap pixmap;
        pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, fb.getWidth(), fb.getHeight());
        fb.end();
        return pixmap;
    }

    private static void fixSmoothResizablePixmap(Pixmap pixmap) {
        //fix transparent border - get nearby color of non transparent
        Array<PositionColor> alsoDrawLater = new Array<PositionColor>();
        // Scans every pixel; only fully transparent pixels with a visible neighbour get a pending
        // entry.
        for (int y = 0; y < pixmap.getHeight(); y++) {
            for (int x = 0; x < pixmap.getWidth(); x++) {
                Color argb = new Color(pixmap.getPixel(x, y));

                if (argb.a == 0) {
                    Color nearby = getFirstNonFullyTransparentNearbyColor(pixmap, x, y);
                    if (nearby.a != 0) {
                        // Alpha is zeroed so the pixel stays invisible and only its RGB changes.
                        nearby.a = 0f;
                        alsoDrawLater.add(new PositionColor(x, y, nearby));
                    }
                }
            }
        }
        //draw corrected pixels later. wont draw before because it interferes with the detection for transparent parts.
        for (PositionColor pc : alsoDrawLater) {
            // Relies on blending still being None from resize, so drawPixel writes RGB with zero
            // alpha exactly as given.
            setPixel(pixmap, pc.x, pc.y, pc.color);
        }
    }

    /**
     * Sets the pixmap's current color, which stays in effect for later draw calls.
     */
    public static void setPixel(Pixmap pixmap, int x, int y, Color c) {
        pixmap.setColor(c);
        pixmap.drawPixel(x, y);
    }

    /**
     * Checks the right, lower, left and upper neighbours, then the four diagonals, and returns the
     * first with nonzero alpha. If none has any alpha, it returns the last diagonal's fully
     * transparent color, which the caller treats as no match.
     */
    private static Color getFirstNonFullyTransparentNearbyColor(Pixmap pixmap, int x, int y) {
        int x2 = x + 1;
        int y2 = y + 1;
        int x3 = x - 1;
        int y3 = y - 1;
        Color c;
        c = new Color(pixmap.getPixel(x2, y));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x, y2));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x3, y));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x, y3));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x2, y2));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x2, y3));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x3, y3));
        if (c.a != 0) {
            return c;
        }
        c = new Color(pixmap.getPixel(x3, y2));
        if (c.a != 0) {
            return c;
        }
        return c;
    }

    /**
     * The camera sits at the centre of a camW by camH view, so the view spans 0..camW and 0..camH,
     * looking down -z from z = 1. With near 0 and far 1, only geometry between z = 1 and z = 0 is
     * drawn.
     */
    static OrthographicCamera getFbxCamera(float camW, float camH) {
        OrthographicCamera camera = new OrthographicCamera(camW, camH);
        camera.near = 0f;
        camera.far = 1f;
        camera.up.set(0, 1, 0);
        camera.position.set(camW / 2, camH / 2, 1f);
        camera.direction.set(0, 0, -1);
        camera.update();
        return camera;
    }

    /**
     * Validates both sizes, then creates an RGBA8888 buffer with a depth attachment so a 3D model
     * gets depth testing. It renders the callback into the buffer when one is given and can switch
     * the color texture to smooth filtering. The caller owns and disposes the returned buffer.
     */
    public static FrameBuffer getNewFlippedTextureNoAA(int dstWidth, int dstHeight, boolean useLinearFilter, OnDrawRunnable onDrawRunnable) {
        if (dstWidth <= 0) {
            throw new Error("Invalid dstWidth=" + dstWidth);
        }
        if (dstHeight <= 0) {
            throw new Error("Invalid dstHeight=" + dstHeight);
        }
        final FrameBuffer fb;
        try {
            fb = new FrameBuffer(Pixmap.Format.RGBA8888, dstWidth, dstHeight, true);
        } catch (Throwable e) {
            D.w("ERROR: dstWidth=" + dstWidth);
            D.w("ERROR: dstHeight=" + dstHeight);
            throw e;
        }
        if (onDrawRunnable != null) {
            renderFrameBuffer(fb, dstWidth, dstHeight, onDrawRunnable);
        }
        if (useLinearFilter) {
            Helper.setSmoothResize(fb.getColorBufferTexture());
        }
        return fb;
    }

    /**
     * flipY flips the y axis, so y = 0 becomes the top row. The projection matrix is changed in
     * place on the batch.
     */
    public static SpriteBatch getNewSpriteBatch(int dstWidth, int dstHeight, boolean flipY) {
        SpriteBatch sb = new SpriteBatch();
        Matrix4 projection = sb.getProjectionMatrix();
        projection.setToOrtho2D(0, 0, dstWidth, dstHeight);

        // flip the y axis
        if (flipY) {
            // Example: with height 64, translating by -64 and then negating y maps y = 0 to 64 and
            // y = 64 to 0, so y grows downward.
            projection = projection.scale(1f, -1f, 1f);
            projection.translate(0f, -dstHeight, 0f);
        }
        return sb;
    }

    /**
     * Binds fb, clears color and depth to transparent black, runs the callback and unbinds.
     * Scissor is disabled and the viewport is set to the buffer size, so the clear and the drawing
     * cover the whole buffer whatever the earlier GL state.
     */
    public static void renderFrameBuffer(final FrameBuffer fb, final int dstWidth, final int dstHeight, OnDrawRunnable onDrawRunnable) {
        fb.begin();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glViewport(0, 0, dstWidth, dstHeight);
        clear(0, 0, 0, 0);
        onDrawRunnable.run();
        fb.end();
    }


    /**
     * Draws a full-size quad of blendedTexture with a blend that keeps the destination RGB and
     * sets destination alpha to 0 everywhere the quad lands. The texture's own colors therefore
     * never show. The batch is created and disposed within the call.
     */
    public static void setAlphaToTransparent(int pixelsWidth, int pixelsHeight, TextureRegion blendedTexture) {
        SpriteBatch batch = new SpriteBatch();
        Matrix4 projection = batch.getProjectionMatrix();
        projection.setToOrtho2D(0, 0, pixelsWidth, pixelsHeight);

        batch.setBlendFunctionSeparate(GL20.GL_ZERO,
                GL20.GL_ONE,
                GL20.GL_ZERO,
                GL20.GL_ZERO);
        batch.begin();
        batch.draw(blendedTexture, 0, 0, pixelsWidth, pixelsHeight);
        batch.end();
        batch.dispose();
    }


    /**
     * The region spans the whole color texture, unflipped.
     */
    public static TextureRegion getNewTextureRegion(FrameBuffer finalFrameBuffer) {
        return new TextureRegion(finalFrameBuffer.getColorBufferTexture());
    }

    public static TextureAtlas.AtlasRegion getNewAtlasRegion(FrameBuffer finalFrameBuffer) {
        return getNewAtlasRegion(finalFrameBuffer.getColorBufferTexture(), false);
    }

    /**
     * With flipY the region is flipped vertically, matching the flipped framebuffer content.
     */
    public static TextureAtlas.AtlasRegion getNewAtlasRegion(Texture t, boolean flipY) {
        // The region covers the whole texture, starting at (0, 0).
        TextureAtlas.AtlasRegion tr = new TextureAtlas.AtlasRegion(t, 0, 0, t.getWidth(), t.getHeight());

        if (flipY) {
            tr.flip(false, true);
        }
        return tr;
    }


    public static Vector2 getIconSize(ModelInstance modelInstance) {
        BoundingBox bb = new BoundingBox();
        modelInstance.calculateBoundingBox(bb);

        Vector3 bbSize = new Vector3();
        bb.getCorner111(bbSize);

        // the icon spans from the origin up to the rounded-up maximum corner
        Vector2 iconSize = new Vector2((float) (Math.ceil(bbSize.x)), (float) (Math.ceil(bbSize.y)));
        // Only the maximum corner counts, so a model lying wholly at or below zero on x or y gives
        // a size of zero or less and throws.
        if (iconSize.x <= 0) {
            throw new Error("Invalid iconSize.x=" + iconSize.x);
        }
        if (iconSize.y <= 0) {
            throw new Error("Invalid iconSize.y=" + iconSize.y);
        }
        return iconSize;
    }

    /**
     * Logs the box size, the centre and all eight corners, reusing one vector for each read.
     */
    public static void debugBoundingBox(ModelInstance modelInstance) {
        BoundingBox bb = new BoundingBox();
        modelInstance.calculateBoundingBox(bb);

        Vector3 bbSize = new Vector3();

        D.w("bb.getWidth()=" + bb.getWidth());
        D.w("bb.getHeight()=" + bb.getHeight());
        bb.getCenter(bbSize);
        D.w("getCenter=" + bbSize);
        bb.getCorner000(bbSize);
        D.w("getCorner000=" + bbSize);
        bb.getCorner001(bbSize);
        D.w("getCorner001=" + bbSize);
        bb.getCorner010(bbSize);
        D.w("getCorner010=" + bbSize);
        bb.getCorner011(bbSize);
        D.w("getCorner011=" + bbSize);
        bb.getCorner100(bbSize);
        D.w("getCorner100=" + bbSize);
        bb.getCorner101(bbSize);
        D.w("getCorner101=" + bbSize);
        bb.getCorner110(bbSize);
        D.w("getCorner110=" + bbSize);
        bb.getCorner111(bbSize);
        D.w("getCorner111=" + bbSize);
    }

    // flips a V texture coordinate when upsideDown is set
    private static float getV(float v1, boolean upsideDown) {
        // Example: 0.25 becomes 0.75 when upsideDown is set.
        return upsideDown ? (1 - v1) : v1;
    }

    /**
     * Clears color and depth of the current target to the given color. The NV coverage bit is
     * added only when the back buffer uses coverage sampling.
     */
    public static void clear(float r, float g, float b, float a) {
        Gdx.gl.glClearColor(r, g, b, a);
        Gdx.gl
                .glClear(
                        GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT
                                | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));

    }

    /**
     * Drawing callback; renderFrameBuffer runs it while the buffer is bound and cleared.
     */
    public interface OnDrawRunnable {
        void run();
    }

    /**
     * The match ignores case, but the rest keeps its original case. Example: ("Tree.G3DB",
     * ".g3db") gives "Tree". A null suffix returns s unchanged.
     */
    public static String cutSufix(String s, String sufix) {
        if (sufix == null) {
            return s;
        }
        if (s.toLowerCase().endsWith(sufix.toLowerCase())) {
            return s.substring(0, s.length() - sufix.length());
        }
        return s;
    }

    /**
     * Takes the prefix first. Example: ("d3/", "D3/Rock") gives "Rock".
     */
    public static String cutPrefix(String prefix, String s) {
        if (s.toLowerCase().startsWith(prefix.toLowerCase())) {
            return s.substring(prefix.length());
        }
        return s;
    }

    /**
     * Pads values below 10 with one zero: 7 gives "07", and 42 stays "42".
     */
    public static String twoDigit(int digit) {
        return (digit < 10 ? "0" : "") + String.valueOf(digit);
    }

    /**
     * A delimiter is added only once the builder holds text, so empty leading tokens add none.
     * Example: ["", "a", "b"] with "," gives "a,b".
     */
    public static String join(CharSequence delimiter, Array<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Same joining rule as the Array overload, for plain arrays.
     */
    public static String join(CharSequence delimiter, String[] tokens) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * A pixel position and the color to write there later, so the scan in fixSmoothResizablePixmap
     * finishes before any pixel changes.
     */
    static class PositionColor {
        int x, y;
        Color color;

        PositionColor(int x, int y, Color color) {
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }
}
