package zalvirex.model;

import com.badlogic.gdx.math.Vector3;

/**
 * Brick that no flame breaks; it ends a flame arm and holds 1 on the map.
 */
public class HardBrick extends Brick {

	public HardBrick() { }

	/**
	 * Only the type differs from Brick; building one is the same.
	 */
	public HardBrick(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
}
