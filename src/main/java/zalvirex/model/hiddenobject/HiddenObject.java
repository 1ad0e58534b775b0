/*
 * Base type for objects hidden at a map position in a BomberMaterialWorld, with their progress
 * tracked through a nested State. Instances built with a world and a position start in NONE. Of
 * the four states, only IDLE passes a name, breath, to WorldObject.State.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.WorldObject;

public class HiddenObject
		extends WorldObject<BomberMaterialWorld, HiddenObject.State, WorldObject.Info<HiddenObject.State>> {

	public HiddenObject() { }

	public HiddenObject(BomberMaterialWorld world, Vector3 position) {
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
		 * Returns a new NONE on each call, so no two objects share a state instance.
		 */
		public static State getDefault() {
			return new NONE();
		}

		public static class DESTROYED extends State {
		}

		public static class TAKEN extends State {
		}

		public static class IDLE extends State {
			@SuppressWarnings("unused")
			public IDLE() {
				super("breath");
			}
		}

		public static class NONE extends State {
		}
	}
}
