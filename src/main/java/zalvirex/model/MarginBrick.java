package zalvirex.model;

import com.badlogic.gdx.math.Vector3;

/**
 * Outer wall of the level. It is a HardBrick, so flames stop at it like at any hard brick.
 */
public class MarginBrick extends HardBrick {

	public MarginBrick() { }

	public MarginBrick(BomberMaterialWorld world, Vector3 position) {
		// Only the type marks the outer wall; building one is a HardBrick's.
		super(world, position);
	}
}
