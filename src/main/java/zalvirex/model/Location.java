package zalvirex.model;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.hiddenobject.HiddenObject;

/**
 * Marker of the stage 1 tutorial: it slides to where the player should go. It is no Power, so
 * it is never taken.
 */
public class Location extends HiddenObject {

	public Location() { }

	public Location(BomberMaterialWorld world, Vector3 position) {
		// takePowerUps leaves it in place, since it is no Power.
		super(world, position);
	}
}
