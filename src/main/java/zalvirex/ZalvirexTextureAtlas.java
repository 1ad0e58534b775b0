/*
 * Texture atlas whose regions are rendered from .g3db models in a data folder, at a height in dots
 * scaled by the screen density. The factory method caches atlases per folder and density. With
 * preload, the constructor renders every model in the folder, plus fixed extras for the skin
 * folder and text variants of the Player model, and findRegion is a plain lookup by key; without
 * it, each findRegion call renders the requested region through the shared cache. Region keys are
 * the name, or name#text for a text variant.
 */
package zalvirex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.ArrayList;

import zalvirex.model.Cache;
import zalvirex.model.d3.F;

public class ZalvirexTextureAtlas extends TextureAtlas {

	public static String APP_ICON_NAME = "app_icon";

	public static ZalvirexTextureAtlas getNewZalvirexTextureAtlas(String folderName, double density, boolean preload, float heightDots, Color c,
			boolean setFilter, Cache cache) {
		// Only folder and density form the key, so the other arguments take effect only when the
		// atlas is first built for that pair.
		String key = folderName + "*" + Helper.getTwoDecimalsNumber(density);
		ZalvirexTextureAtlas p = cache.pathZalvirexTextureAtlases.get(key);
		if (p == null) {
			p = new ZalvirexTextureAtlas(Gdx.files.internal(folderName), density, preload, heightDots, c, setFilter, cache);
			D.w("loading new atlas=" + p + ", heightDots=" + heightDots);
			cache.pathZalvirexTextureAtlases.put(key, p);
		}
		return p;
	}

	private double density;
	private boolean preload;
	private float heightDots;
	private String folderName;
	private Cache cache;
	private Color color;

	private ZalvirexTextureAtlas(FileHandle folder, double density, boolean preload, float heightDots, Color c, boolean setFilter, Cache cache) {
		super();
		// Density must be positive, since every dot size is multiplied by it.
		if (density <= 0)
			throw new Error("Invalid density=" + density);
		this.density = density;
		this.preload = preload;
		this.folderName = folder.name();
		this.heightDots = heightDots;
		this.cache = cache;
		this.color = c;
		if (preload)
			load(folder, c, setFilter);
	}

	@Override
	public AtlasRegion findRegion(String name, int index) {
		// The index is ignored.
		return findRegion(name);
	}

	@Override
	public AtlasRegion findRegion(String name) {
		// A name-only lookup means no text and a required region.
		return findRegion(name, (String) null);
	}

	public AtlasRegion findRegion(String name, String text) {
		return findRegion(name, text, true);
	}

	public AtlasRegion findRegion(String name, boolean required) {
		return findRegion(name, null, false, required);
	}

	public AtlasRegion findRegion(String name, String text, boolean required) {
		return findRegion(name, text, false, required);
	}

	public AtlasRegion findRegion(String name, String text, boolean setFilter, boolean required) {
		if (preload) {
			AtlasRegion f = super.findRegion(IconData.getAtlasKey(name, text));
			if (f == null && required)
				throw new Error("texture not preloaded: " + name);
			return f;
		} else {
			// Without preload the region is rendered on each call through the cache; the app icon
			// gets no tint colour, and the region is renamed to its atlas key.
			AtlasRegion f = getTexture(name, heightDots, text, name.equals(APP_ICON_NAME) ? null : color, setFilter);
			f.name = IconData.getAtlasKey(name, text);
			return f;
		}
	}

	private AtlasRegion getTexture(String name, float heightDots, String str, Color c, boolean setFilter) {
		final String path = "data/" + folderName + "/" + name + ".g3db";
		// e.g. 32 dots at density 1.5 gives 48 pixels; the cache gets path, pixel height and text
		// along with the supplier that builds the texture.
		final int heightPixels = (int) Math.round(heightDots * density);
		return F.getNewAtlasRegion(cache.getCachedFromFbx(path, heightPixels, str,
				() -> F.getNewTextureFromFbx(path, heightPixels, str, c, setFilter, cache)), false);
	}

	private void load(FileHandle textureFolderHD, Color c, boolean setFilter) {
		ArrayList<IconData> iconsData = new ArrayList<ZalvirexTextureAtlas.IconData>();
		FileHandle[] fileHandles = textureFolderHD.list(".g3db");
		for (FileHandle textureFile : fileHandles) {
			String name = textureFile.name();
			// Strips the extension at the first dot, e.g. Player.g3db becomes Player.
			int i = name.indexOf(".");
			if (i > -1)
				name = name.substring(0, i);
			iconsData.add(new IconData(name));
			if (name.equals("Player")) {
				iconsData.add(new IconData(name, "1"));
				iconsData.add(new IconData(name, "2"));
				iconsData.add(new IconData(name, "3"));
				iconsData.add(new IconData(name, "4"));
				iconsData.add(new IconData(name, "5"));
				iconsData.add(new IconData(name, "6"));
				iconsData.add(new IconData(name, "7"));
				iconsData.add(new IconData(name, "8"));
				iconsData.add(new IconData(name, "I"));
				iconsData.add(new IconData(name, "II"));
			}
		}

		// Checked before the skin extras are added, so a skin folder with no models still fails.
		if (iconsData.size() == 0)
			throw new Error("No textures found in dir: " + textureFolderHD.path() + ". These textures must be added for all games!!");
		if (folderName.equals("skin")) {
			// Adds 21 fixed drawable names for the skin folder; they need no model files of their
			// own, since the loop below renders them from the white, selection or checkbox models.
			iconsData.add(new IconData("button"));
			iconsData.add(new IconData("checkbox"));
			iconsData.add(new IconData("checkbox-pressed"));
			iconsData.add(new IconData("scrollbar"));
			iconsData.add(new IconData("select-box"));
			iconsData.add(new IconData("select-box-pressed"));
			iconsData.add(new IconData("slider-horizontal"));
			iconsData.add(new IconData("slider-knob"));
			iconsData.add(new IconData("slider-vertical"));
			iconsData.add(new IconData("splitpane-horizontal"));
			iconsData.add(new IconData("splitpane-vertical"));
			iconsData.add(new IconData("textfield"));
			iconsData.add(new IconData("tooltip"));
			iconsData.add(new IconData("touchpad"));
			iconsData.add(new IconData("touchpad-knob"));
			iconsData.add(new IconData("tree-minus"));
			iconsData.add(new IconData("tree-plus"));
			iconsData.add(new IconData("white"));
			iconsData.add(new IconData("selection"));
			iconsData.add(new IconData("list"));
			iconsData.add(new IconData("window"));
		}
		for (IconData icon : iconsData) {
			String name = icon.name;
			// skin drawables other than selection and checkboxes use the white texture
			if (folderName.equals("skin") && !name.equals("selection") && !name.equals("checkbox") && !name.equals("checkbox-pressed"))
				name = "white";
			// The selection drawable is always rendered 49 dots high, whatever height the atlas
			// uses.
			float heightDots2 = name.equals("selection") ? 49f : this.heightDots;
			AtlasRegion rendered = getTexture(name, heightDots2, icon.text, name.equals(APP_ICON_NAME) ? null : c, setFilter);
			int w = rendered.getTexture().getWidth();
			int h = rendered.getTexture().getHeight();
			// Only selection becomes a nine-patch; its splits and pads are in dots and scaled in
			// place, e.g. at density 2 the splits become 48, 46, 48, 48.
			int[] splits = icon.name.equals("selection") ? new int[] { 24, 23, 24, 24 } : null;
			int[] pads = icon.name.equals("selection") ? new int[] { 24, 23, 0, 0 } : null;
			scale(splits);
			scale(pads);
			// The region spans the whole rendered texture and keeps its flip state.
			AtlasRegion f = new AtlasRegion(rendered.getTexture(), 0, 0, w, h);
			f.flip(rendered.isFlipX(), rendered.isFlipY());
			f.index = -1;
			// Named from the original icon name, not the substituted white, so each skin drawable
			// is found under its own name.
			f.name = IconData.getAtlasKey(icon.name, icon.text);
			f.offsetX = 0;
			f.offsetY = 0;
			f.originalWidth = w;
			f.originalHeight = h;

			f.rotate = false;
			f.splits = splits;
			f.pads = pads;
			getRegions().add(f);
		}
	}

	private void scale(int[] arr) {
		if (arr != null) {
			for (int i = 0; i < arr.length; i++)
				arr[i] = scale(arr[i]);
		}
	}

	/** Scales an object in dots to pixels. */
	int scale(int objectSizeDots) {
		// Math.round rounds halves up, e.g. 23 dots at density 1.5 is 34.5 and becomes 35.
		return (int) Math.round(objectSizeDots * density);
	}

	static class IconData {
		String name;
		String text;

		public IconData(String name) {
			this(name, null);
		}

		public IconData(String name, String text) {
			this.name = name;
			this.text = text;
		}

		String getKey() {
			return getAtlasKey(this.name, this.text);
		}

		public static String getAtlasKey(String name, String text) {
			// e.g. (Player, 3) gives Player#3 and (button, null) gives button.
			return text != null ? name + "#" + text : name;
		}
	}

}
