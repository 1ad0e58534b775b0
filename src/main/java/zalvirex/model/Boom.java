package zalvirex.model;

import com.badlogic.gdx.utils.Array;

import zalvirex.ExtParticleEffect;
import zalvirex.ZalvirexTextureAtlas;

/**
 * The flames of one exploded bomb. Its parts kill what stands in them until the boom burns out:
 * when its own animation ends it turns BOOM, and the controller removes it.
 */
public class Boom extends WorldObject<BomberMaterialWorld, Boom.State, WorldObject.Info<Boom.State>> {

	public int playerId;
	Array<BoomPart> parts = new Array<BoomPart>();

	/**
	 * Leaves parts empty and playerId 0.
	 */
	public Boom() { }

	/**
	 * The boom stands on its middle part, the first of parts. The atlas is null on the server
	 * world, where nothing is drawn.
	 */
	public Boom(BomberMaterialWorld world, ZalvirexTextureAtlas textures, int playerId, Array<BoomPart> parts) {
		// parts must not be empty, since first() throws on an empty array. The position is copied,
		// so the boom does not share the vector of its middle part.
		super(world, parts.first().getPosition().cpy(), State.getDefault());
		this.playerId = playerId;
		this.parts = parts;
		// Only the parts are drawn, so only they get a texture.
		for (BoomPart part : parts) {
			part.setTextureRegion(textures);
		}
		// The boom's own effect, not drawn, times the flames. It runs where the boom is updated,
		// on the world the controller updates.
		updateParticleEffect();
		// The listener goes on the particleEffect that updateParticleEffect has just set, so it
		// must come after that call.
		ExtParticleEffect.setOnAnimationEndListener(particleEffect, new ExtParticleEffect.OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				// The state is a new object; states are told apart by class.
				setState(new State.BOOM());
			}
		});
	}

	public Array<BoomPart> getParts() {
		return parts;
	}

	public static class State extends WorldObject.State {
		State() {
			super();
		}
		State(String textureKey) {
			super(textureKey);
		}

		public static Boom.State getDefault() {
			return new State.NONE();
		}

		/**
		 * Burning; the flames grow.
		 */
		public static class NONE extends Boom.State {
			public NONE() {
				super("increase");
			}
		}
		/**
		 * Burnt out.
		 */
		public static class BOOM extends Boom.State {
			public BOOM() {
				super();
			}
		}
	}
}
