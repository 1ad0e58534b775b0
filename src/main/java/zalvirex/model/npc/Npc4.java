/*
 * Npc worth 800 points whose init writes 3.5 to the static SPEED, which every Npc shares.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc4 extends Npc {
	
	public Npc4() { }

	public Npc4(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 800;
		SPEED = 3.5f;
	}
	
}
