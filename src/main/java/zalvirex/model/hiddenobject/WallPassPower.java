/*
 * Power-up that sets its state to NONE with setStateOnly after being built through Power.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class WallPassPower extends Power{

	public WallPassPower() { }

	public WallPassPower(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
		setStateOnly(new State.NONE());
	}
}
