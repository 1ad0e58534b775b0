/*
 * Power-up whose constructor sets its state to NONE with setStateOnly once the Power constructor
 * has run.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class MysteryPower extends Power {
	
	public MysteryPower() { }

	public MysteryPower(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
		setStateOnly(new State.NONE());
	}
	
}
