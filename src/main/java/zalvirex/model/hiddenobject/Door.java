/*
 * Hidden object that adds nothing to HiddenObject, so it starts in state NONE.
 */
package zalvirex.model.hiddenobject;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Door extends HiddenObject {

	public Door() { }

	public Door(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
}
