/*
 * Npc worth 200 points; init sets the shared static SPEED to 2.5, which affects every Npc.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc2 extends Npc {
	
	public Npc2() { }

	public Npc2(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 200;
		SPEED = 2.5f;
	}
	
}
