/*
 * Holds one Object3D pool per detail level at indexes 0 and 1, the values of Thing.DetailLevel LOW
 * and HIGH. LOWEST (-1) would be out of range.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.utils.Pool;

public class ThingDataObjectPools {
	public final static int numDetailLevels = 2;
	public Pool<Object3D>[] data = new Pool[numDetailLevels];
	public ThingDataObjectPools(){
		for (int i=0; i<numDetailLevels; i++){
			data[i] = new Pool<Object3D>(){
				@Override
				protected Object3D newObject() {
					return new Object3D();
				}};
		}
	}
}
