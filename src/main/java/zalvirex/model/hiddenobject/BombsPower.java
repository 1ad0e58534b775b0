/*
 * Power-up type with no behaviour of its own, forwarding world and position through Power to
 * HiddenObject.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class BombsPower extends Power{
	
	public BombsPower() { }

	public BombsPower(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
}
