/*
 * Base for everything placed in a world: each object wraps a serializable Info record holding its
 * class name, position, state and texture keys, and that record is what worlds copy between sides.
 * Objects are built either directly with a position and state, or by reflection from an Info, and
 * both paths end in init, which checks that the record's class name matches. Texture region and
 * state together decide rendering: a state with an animation name gets a particle effect that is
 * drawn in place of the plain texture.
 */
package zalvirex.model;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

import java.io.Serializable;

import zalvirex.D;
import zalvirex.ExtParticleEffect;
import zalvirex.Helper;
import zalvirex.ZalvirexTextureAtlas;

public class WorldObject<W extends World, S extends WorldObject.State, I extends WorldObject.Info<S>> {
	public W world;
	public I info;
	public TextureRegion textureRegion;
	protected ExtParticleEffect particleEffect;
	/**
	 * Side length in world units, used for the drawn square and passed to particle effects.
	 */
	public float size=1;

	public WorldObject() {}

	public WorldObject(W world, Vector3 position) {
		this(world, position, null);
	}

	/**
	 * Builds a fresh Info for the runtime class through Info.getNewInfo; the given position is
	 * stored by reference, not copied.
	 */
	public WorldObject(W world, Vector3 position, S state) {
		I info  = (I) Info.getNewInfo(this.getClass());
		info.state = state;
		info.position = position;
		init(world, info);
	}

	/**
	 * Throws when info is null or its cls differs from this runtime class name, then calls the
	 * init hook last so subclasses see world and info already set.
	 */
	private void init(W world, I info) {
		if (info == null) throw new Error("Invalid info="+info);
		if(!info.cls.equals(this.getClass().getName())) throw new Error("Invalid info.cls="+info.cls+" passed for this="+this);
		this.world = world;
		this.info = info;
		init();
	}

	public S getState() {
		return info.state;
	}

	/**
	 * Compares by reference, so an equal but distinct state object still counts as a change and
	 * rebuilds the particle effect.
	 */
	public void setState(S state) {
		if(state != info.state) {
			setStateOnly(state);
			updateParticleEffect();
		}
	}

	/**
	 * The effect depends on the current texture region and size, so it must be rebuilt after
	 * either changes; a state without an animation name removes it.
	 */
	public void updateParticleEffect() {
		if(info.state != null && info.state.animationName != null) {
			this.particleEffect = ExtParticleEffect.getEffect(info.state.animationName, textureRegion, size);
		} else
			this.particleEffect = null;
	}

	/**
	 * Lazily creates a zero position so callers never get null.
	 */
	public Vector3 getPosition() {
		if(info.position==null)
			info.position = new Vector3();
		return info.position;
	}

	public void setPosition(float x,float y) {
		getPosition().set(x, y, 0);
	}

	public void render (float delta, Batch batch) {
		update(delta);
		render(batch);
	}

	public void update (float delta) {
		if(particleEffect != null)
			particleEffect.update(this, delta);
	}

	/**
	 * A particle effect, if any, is drawn instead of the texture; the square is centred on
	 * position, so size 1 at (5,5) covers 4.5 to 5.5 on each axis. Drawing failures are logged and
	 * rethrown as Error.
	 */
	public void render (Batch batch) {
		if(particleEffect != null) {
			particleEffect.draw(batch);
		}
		else if(info.position != null) {
			try {
				batch.draw(textureRegion, info.position.x - this.size / 2, info.position.y - this.size / 2, this.size, this.size);
			}catch(Throwable t) {
				D.w("ERROR textureRegion="+textureRegion);
				throw new Error(t);
			}
		}
	}

	/**
	 * Looks the region up by textureName, or the class simple name when that is unset, under
	 * textureLabel; a null atlas clears the region, while a missing region throws.
	 */
	public void setTextureRegion(ZalvirexTextureAtlas ta) {
		TextureRegion textureRegion = null;
		if(ta != null) {
			String name;
			if (info.textureName != null)
				name = info.textureName;
			else
				name = this.getClass().getSimpleName();
			textureRegion = getTextureRegion(ta, name);
			if (textureRegion == null) {
				throw new Error("Texture not found: textureName=" + name + ", info.textureLabel=" + info.textureLabel);
			}
		}
		setTextureRegion(textureRegion);
	}

	TextureRegion getTextureRegion(ZalvirexTextureAtlas ta, String textureName) {
		return ta.findRegion(textureName, info.textureLabel);
	}

	public void setTextureRegion(TextureRegion res) {
		textureRegion = res;
		updateParticleEffect();
	}

	/**
	 * Sets state without rebuilding the particle effect, unlike setState.
	 */
	public void setStateOnly(S state) {
		info.state = state;
	}

	public static<W extends World, WO extends WorldObject> WO getNewWorldObject(W world, Class<? extends WO> cls, State state) {
		return (WO) WorldObject.getNewWorldObject(world, new Info(cls.getName(), state));
	}

	public static<W extends World, WO extends WorldObject> WO getNewWorldObject(W world, String cls, State state) {
		return (WO) WorldObject.getNewWorldObject(world, new Info(cls, state));
	}

	/**
	 * Needs a public no-argument constructor on the named class; any failure, including a class
	 * mismatch in init, is printed and yields null.
	 */
	static<W extends World,WO> WO getNewWorldObject(W world, Info info) {
		try {
			WorldObject obj = (WorldObject) Class.forName(info.cls).getConstructor().newInstance();
			obj.init(world, info);
			return (WO) obj;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	//<editor-fold desc="serialization">
	public static class State implements Serializable {
		private static final long serialVersionUID = -7568003006147350420L;

		public State() {
			this(null);
		}
		public State(String animationName) {
			this.animationName = animationName;
		}
		/**
		 * Particle animation name for this state; null means the object renders its plain texture.
		 */
		String animationName;
	}

	public static class Info<S1 extends State> implements Serializable {
		private static final long serialVersionUID = 1320051486528506300L;
		public Vector3 position;
		public S1 state;
		public String cls;
		public String textureName;
		public String textureLabel;
		public Info(String cls, Vector3 position, S1 state) {
			this.cls = cls;
			this.position = position;
			this.state = state;
		}
		public Info(Class cls) {
			this(cls.getName(), null);
		}
		public Info(Class cls, S1 state) {
			this(cls.getName(), state);
		}
		public Info(String cls) {
			this(cls, null, null);
		}
		public Info(String cls, S1 state) {
			this(cls, null, state);
		}
		public Info(Class cls, Vector3 position, S1 state) {
			this(cls.getName(), position, state);
		}
		public Vector3 getPosition() {
			return position;
		}
		/**
		 * Calls Helper.getNewRecursiveObject with "Info" and the class name as the single String
		 * argument, then casts the result unchecked.
		 */
		public static<S2 extends State> Info<S2> getNewInfo(Class cls) {
			return (Info<S2>) Helper.getNewRecursiveObject(cls, "Info", new Class[]{String.class}, new Object[]{cls.getName()});
		}
	}
	//</editor-fold>

	public void dispose() {
	};

	/**
	 * Hook run at the end of init, after world and info are set; empty here.
	 */
	protected void init() {
	}
}
