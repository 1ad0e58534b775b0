/*
 * Npc worth 400 points; init writes 2.5 to the static SPEED that all Npcs read.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc3 extends Npc {
	
	public Npc3() { }

	public Npc3(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 400;
		SPEED = 2.5f;
	}
	
}
