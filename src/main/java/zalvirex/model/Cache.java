package zalvirex.model;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.HashMap;
import java.util.Map;

import zalvirex.ZalvirexTextureAtlas;
import zalvirex.model.d3.F;

/**
 * Render cache for the app's life: texture atlases by folder and density, textures rendered from
 * models, and the models themselves.
 */
public class Cache {
	/** Font for text drawn into icons. Owned by the game, not disposed here. */
	public BitmapFont bitmapFont;
	/** Atlases keyed by "folder*density". */
	public Map<String, ZalvirexTextureAtlas> pathZalvirexTextureAtlases = new HashMap<String, ZalvirexTextureAtlas>();
	public final ModelInstanceHandler modelInstanceHandler = new ModelInstanceHandler();
	private final ObjectMap<String, Texture> textures = new ObjectMap<String, Texture>();

	public interface TextureCreator {
		Texture create();
	}

	/**
	 * Returns the texture rendered for this path, height and text, creating and keeping it on first
	 * use.
	 */
	public Texture getCachedFromFbx(String path, int heightPx, String text, TextureCreator creator) {
		// Each distinct path, height and text gets its own texture; "a.g3db", 64 and "3" give
		// "a.g3db*64#3". A null text keys as "null".
		String key = path + "*" + heightPx + "#" + text;
		Texture t = textures.get(key);
		if (t == null) {
			// creator runs only on a miss. From then on the texture belongs to the cache, and
			// dispose frees it.
			t = creator.create();
			textures.put(key, t);
		}
		return t;
	}

	public void dispose() {
		// Textures are disposed before the map is cleared, or they could no longer be reached.
		for (Texture t : textures.values())
			t.dispose();
		textures.clear();
		modelInstanceHandler.dispose();
		// Atlases are dropped from the map only, not disposed here.
		pathZalvirexTextureAtlases.clear();
	}

	/**
	 * Loads each model once and hands out its shared instance, or a spare one when a different
	 * instance is asked for. Spare instances come back through free.
	 */
	public static class ModelInstanceHandler {
		private final ObjectMap<String, Model> models = new ObjectMap<String, Model>();
		private final ObjectMap<String, ModelInstance> shared = new ObjectMap<String, ModelInstance>();
		private final ObjectMap<String, Array<ModelInstance>> spares = new ObjectMap<String, Array<ModelInstance>>();

		/**
		 * Without forceDifferentInstance every caller gets the same shared instance. With it, a
		 * caller gets a spare or a new instance, never the shared one.
		 */
		public ModelInstance obtain(String g3dbPath, boolean forceDifferentInstance) {
			Model model = models.get(g3dbPath);
			if (model == null) {
				model = F.getModel(g3dbPath);
				models.put(g3dbPath, model);
				// The shared instance is made once, together with the first load of the model.
				shared.put(g3dbPath, new ModelInstance(model));
			}
			if (!forceDifferentInstance)
				return shared.get(g3dbPath);
			Array<ModelInstance> free = spares.get(g3dbPath);
			// The spare freed last is handed out first.
			return free != null && free.size > 0 ? free.pop() : new ModelInstance(model);
		}

		public void free(String g3dbPath, ModelInstance modelInstance) {
			// The shared instance is never handed out exclusively, so only spares are kept.
			if (modelInstance == shared.get(g3dbPath))
				return;
			// Each path gets its list of spares on its first free.
			Array<ModelInstance> free = spares.get(g3dbPath);
			if (free == null) {
				free = new Array<ModelInstance>();
				spares.put(g3dbPath, free);
			}
			free.add(modelInstance);
		}

		void dispose() {
			// The models belong to F's asset manager, which disposes them with their textures.
			F.disposeAssets();
			// After the maps are cleared, the next obtain loads the model again through F.
			models.clear();
			shared.clear();
			spares.clear();
		}
	}
}
