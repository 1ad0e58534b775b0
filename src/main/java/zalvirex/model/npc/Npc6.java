/*
 * Npc worth 2000 points; init sets the static SPEED, shared by all Npcs, to 2.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc6 extends Npc {
	
	public Npc6() { }

	public Npc6(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 2000;
		SPEED = 2f;
	}
	
}
