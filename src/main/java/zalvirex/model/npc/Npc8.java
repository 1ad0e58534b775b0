/*
 * Defines an enemy type that keeps the base Npc setup but sets its points value to 8000 and its
 * speed to 3.5.
 */
package zalvirex.model.npc;

import com.badlogic.gdx.math.Vector3;

import zalvirex.model.BomberMaterialWorld;

public class Npc8 extends Npc {
    public Npc8() {
    }

    public Npc8(BomberMaterialWorld world, Vector3 pos) {
        super(world, pos);
    }

    @Override
    public void init() {
        super.init();
        points = 8000;
        SPEED = 3.5f;
    }
}
