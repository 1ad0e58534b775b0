package zalvirex.model;

import com.badlogic.gdx.math.Vector3;

/**
 * Base of all bricks. A brick keeps its default state and is drawn as a plain texture; only a
 * soft brick is ever destroyed.
 */
public class Brick extends BomberWorldObject<Brick.State, WorldObject.Info<Brick.State>> {

	public Brick() { }

	public Brick(BomberMaterialWorld world, Vector3 position) {
		// Every brick starts in a fresh NONE.
		super(world, position, State.getDefault());
	}

	public static class State extends WorldObject.State {
		@SuppressWarnings("unused")
		State() {
		}

		@SuppressWarnings("WeakerAccess")
		State(String name) {
			super(name);
		}

		/**
		 * Each call returns a fresh NONE instance, so states must be compared by type.
		 */
		public static State getDefault() {
			return new NONE();
		}

		/**
		 * Has no texture key, so the brick is drawn as a plain texture.
		 */
		public static class NONE extends State {
		}

		public static class DESTROYING extends State {
			public DESTROYING() {
				// Needs an animation: its end turns the brick DESTROYED.
				super("shrink");
			}
		}

		/**
		 * Has no texture key and no animation.
		 */
		public static class DESTROYED extends State {
		}
	}
}
