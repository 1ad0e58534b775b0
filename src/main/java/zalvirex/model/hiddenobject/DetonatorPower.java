/*
 * Power-up type that only hands world and position through Power to HiddenObject.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class DetonatorPower extends Power{
	
	public DetonatorPower() { }

	public DetonatorPower(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
}
