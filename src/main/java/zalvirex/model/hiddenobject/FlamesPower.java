/*
 * Power-up type that only hands world and position to Power.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class FlamesPower extends Power{

	public FlamesPower() { }

	public FlamesPower(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
}
