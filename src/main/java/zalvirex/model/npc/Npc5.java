/*
 * Npc worth 1000 points; init sets SPEED to 1.2 and turns on isAggressive, so it chases a player
 * in a clear line of sight.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc5 extends Npc {
	
	public Npc5() { }

	public Npc5(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}
	
	@Override
	public void init() {
		super.init();
		points = 1000;
		SPEED = 1.2f;
		isAggressive = true;
	}
	
}
