/*
 * Npc worth 4000 points; init sets the static SPEED, shared by all Npcs, to 3.5.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc7 extends Npc {
	
	public Npc7() { }

	public Npc7(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 4000;
		SPEED = 3.5f;
	}
	
}
