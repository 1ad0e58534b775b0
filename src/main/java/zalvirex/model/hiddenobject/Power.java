/*
 * Common parent of the power-up types; it passes world and position straight to HiddenObject.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Power extends HiddenObject {
	
	public Power() { }

	public Power(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
}
