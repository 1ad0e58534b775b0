/*
 * A WorldObject subtype that holds detail-level constants, an Object3D reference and a static list
 * of asset names shared by all instances.
 */
package zalvirex.model.d3;

import java.util.ArrayList;

import zalvirex.model.WorldObject;

public class Thing extends WorldObject {
	public static final class DetailLevel {
		public static final int LOW=0,HIGH=1,LOWEST=-1; }
	Object3D o3D;
	static ArrayList<String> loadingAssets = new ArrayList();
}
