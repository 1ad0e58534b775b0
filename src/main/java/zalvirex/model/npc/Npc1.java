/*
 * Npc worth 100 points; init sets the static SPEED to 2, and every Npc shares that value.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc1 extends Npc {
	
	public Npc1() { }

	public Npc1(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 100;
		SPEED = 2;
	}
	
}
