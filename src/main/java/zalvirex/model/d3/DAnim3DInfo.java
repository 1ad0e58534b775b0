/*
 * Holds one animation setting: rotation, position, timing, loop count and end behaviour.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

public class DAnim3DInfo {
	public Quaternion rotation;
	public Vector3 position;
	public float eventTime=0,transitionTime;
	/**
	 * New settings start with a loop count of -1 unless a constructor sets one.
	 */
	public int loopCount=-1;
	public boolean keepLastFrame=false;
	public boolean updateImediately=false;
	
	public DAnim3DInfo(Quaternion rotation, Vector3 position, float eventTime, int loopCount){
		this.rotation = rotation; this.position = position; this.eventTime = eventTime; this.loopCount = loopCount;
		// The short constructor fixes the transition at 0.2 and leaves keepLastFrame and
		// updateImediately false.
		transitionTime=0.2f;
	}
	public DAnim3DInfo(Quaternion rotation, Vector3 position, float eventTime, int loopCount, boolean keepLastFrame,
			float transitionTime, boolean updateImediately){
		this.rotation = rotation; this.position = position; this.eventTime = eventTime; this.loopCount = loopCount;
		this.keepLastFrame = keepLastFrame;
		this.transitionTime=transitionTime;
		this.updateImediately=updateImediately;
	}
}
