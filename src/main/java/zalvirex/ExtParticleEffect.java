/*
 * Extends libGDX's ParticleEffect with a static cache of loaded effect templates and copies
 * configured per use. The three-argument getEffect copies a cached template and changes the first
 * emitter's sprite and scale. Each frame, update(worldObject, delta) moves the effect to the
 * object's position, adds delta to its own elapsed time, compares that with the first emitter's
 * maximum life, and restarts continuous effects or fires a one-shot end listener. Particles
 * advance only outside the server world, so a server still keeps time and fires listeners. Only
 * emitter 0 is ever read or changed.
 */
package zalvirex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;

import zalvirex.model.WorldObject;

public class ExtParticleEffect extends ParticleEffect
{
	/**
	 * Loaded templates keyed by effect name, shared by all instances and never removed.
	 */
	private static HashMap<String, ExtParticleEffect> cachedParticleEffectsArray = new HashMap<String, ExtParticleEffect>();
	private float elapsedTime = 0;
	private OnAnimationEndListener onAnimationEndListener;
	WorldObject testWorldObject ;

	public interface OnAnimationEndListener
	{
		public void onAnimationEnd();
	}
	
	/**
	 * Copies the elapsed time as well as the emitters, so a copy continues the original's cycle.
	 */
	public ExtParticleEffect( ExtParticleEffect effect ) {
		super( effect );
		elapsedTime = effect.elapsedTime;
	}
	
	public ExtParticleEffect() {
		super();
	}

	public void update(WorldObject worldObject, float delta)
	{
		this.testWorldObject = worldObject;
		
		setPosition( worldObject.getPosition().x, worldObject.getPosition().y );
		
		ParticleEmitter emitter = getEmitters().get( 0 );

		elapsedTime += delta;

		// Life is in milliseconds, e.g. a high max of 1500 gives 1.5 seconds.
		float lifeSeconds = emitter.getLife().getHighMax() / 1000f;
		
		boolean isContinuous = emitter.isContinuous();
		if ( isContinuous )
		{
			// end the cycle slightly early so a continuous effect restarts without a gap
			lifeSeconds -= 2 * delta;
		}

		if ( elapsedTime >= lifeSeconds )
		{
			if ( isContinuous )
			{
				elapsedTime = 0;
				reset();
			}
			if ( onAnimationEndListener != null )
			{
				// The listener is cleared before the call, so it fires at most once per
				// registration, and one set again from inside the callback is kept.
				OnAnimationEndListener temp = onAnimationEndListener;
				onAnimationEndListener = null;
				temp.onAnimationEnd();
			}
		}

		if ( !worldObject.world.isServerWorld )
			update( delta );

	}

	public void update()
	{
	}

	private void setOnAnimationEndListener( OnAnimationEndListener listener )
	{
		onAnimationEndListener = listener;
	}

	public static ExtParticleEffect getEffect( String particleEffectName )
	{
		ExtParticleEffect extParticleEffect = cachedParticleEffectsArray.get( particleEffectName );
		if ( extParticleEffect == null )
		{
			extParticleEffect = new ExtParticleEffect();
			extParticleEffect.load( Gdx.files.internal( "effects/" + particleEffectName + ".pe" ), Gdx.files.internal( "effects" ) );
			cachedParticleEffectsArray.put( particleEffectName, extParticleEffect );
		}
		return extParticleEffect;
	}

	/**
	 * Returns a new copy on each call, so changes never reach the cached template; a null region
	 * leaves emitter 0 with an empty sprite array.
	 */
	public static ExtParticleEffect getEffect( String particleEffectName, TextureRegion textureRegion, float scale )
	{
		ExtParticleEffect extParticleEffect = new ExtParticleEffect( getEffect( particleEffectName ) );

		Array<Sprite> array = new Array<Sprite>();
		if (textureRegion != null)
			array.add( new Sprite( textureRegion ) );
		extParticleEffect.getEmitters().get( 0 ).setSprites( array );

		extParticleEffect.getEmitters().get( 0 ).getXScale().setHigh( scale, scale );

		extParticleEffect.getEmitters().get( 0 ).getYScale().setHigh( scale, scale );

		extParticleEffect.reset();

		return extParticleEffect;
	}

	public static void setOnAnimationEndListener( ExtParticleEffect extParticleEffect, OnAnimationEndListener listener )
	{
		if ( extParticleEffect == null )
			throw new Error( "Invalid extParticleEffect=" + extParticleEffect );
		extParticleEffect.setOnAnimationEndListener( listener );
	}

	/**
	 * Sets emitter 0's low duration and high life to the same value, in the units getLife uses,
	 * which update reads as milliseconds; a null effect is ignored.
	 */
	public static void setDuration( ParticleEffect extParticleEffect, float duration )
	{
		if ( extParticleEffect == null )
			return;

		extParticleEffect.getEmitters().get( 0 ).getDuration().setLow( duration );
		extParticleEffect.getEmitters().get( 0 ).getLife().setHigh( duration );
	}
}
