/*
 * A brick that, on entering the destroying state, waits for its particle animation to finish and
 * then, on a server world only, passes a destroyed state to BomberMaterialWorld.setBlockState;
 * once destroyed it draws nothing.
 */
package zalvirex.model;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector3;

import zalvirex.ExtParticleEffect;

public class SoftBrick extends Brick {
	public static final float SPEED = 3f;

	public SoftBrick() {
	}

	public SoftBrick(BomberMaterialWorld world, Vector3 position) {
		super(world, position);
	}

	@Override
	public void setState(final Brick.State state) {
		if(getState() != state) {
			super.setState(state);
			if (state instanceof Brick.State.DESTROYING) {
				ExtParticleEffect.setOnAnimationEndListener(this.particleEffect, new ExtParticleEffect.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd() {
						if (SoftBrick.this.world.isServerWorld) {
							// The brick is identified by its index in getBlocks(); indexOf gives
							// -1 if the brick is no longer in that list.
							BomberMaterialWorld.setBlockState(SoftBrick.this.world.server, SoftBrick.this.world.getBlocks().indexOf(SoftBrick.this), new Brick.State.DESTROYED());
						}
					}
				});
			}
		}
	}

	@Override
	public void render(Batch batch) {
		if (getState() instanceof Brick.State.DESTROYED)
			return;
		super.render(batch);
	}
}
