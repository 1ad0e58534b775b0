/*
 * A parametric 3D line: a start point plus a multiple of a direction vector.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.math.Vector3;

public class Line3D {

	// x=x0+l*u
	// y=y0+l*v
	// z=z0+l*w
	public Vector3 direction;
	public Vector3 offset; 

	public Line3D(Vector3 offset, Vector3 secondPointInside) {
		// The direction is the second point minus the start, so l=0 yields offset and l=1 yields
		// the second point.
		this.direction = new Vector3(secondPointInside.x-offset.x, secondPointInside.y-offset.y,
								secondPointInside.z-offset.z);
		this.offset=offset;
	}

	
	@Override
	public String toString() {
		return super.toString() + ", direction=" + direction + ", offset=" + offset ;
	}

	/**
	 * For offset (1,0,0) and second point (3,2,0), l=0.5 gives (2,1,0); the sums are done in
	 * double and then cast to float.
	 */
	public Vector3 getPoint(double l){
		return new Vector3((float)(offset.x+l*direction.x),(float)(offset.y+l*direction.y),
				(float)(offset.z+l*direction.z));
	}

	}
