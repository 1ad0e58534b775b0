/*
 * Keeps one static libGDX pool of Object3D per key object. Each pool is created lazily on the
 * first obtain for its key.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

public class Object3DPool { 
	/**
	 * Shared by all callers and not synchronized.
	 */
	private final static ObjectMap<Object,Pool<Object3D>> typePools =
			new ObjectMap();
	private static Pool<Object3D> get(Object type){
	    Pool<Object3D> pool = typePools.get(type);
	    if (pool == null) {
	      pool = new Pool<Object3D>() {
			@Override
			protected Object3D newObject() {
				return new Object3D();
			}
	      };
	      typePools.put(type, pool);
	    }
	    return pool;
	}
	public static Object3D obtain(Object type){
		return get(type).obtain();
	}
	/**
	 * Freeing under a key that has never been obtained is silently ignored, and the object is not
	 * pooled.
	 */
	public static void free(Object type,Object3D object){
		if (object == null) throw new IllegalArgumentException("object cannot be null.");
		Pool<Object3D> pool = typePools.get(type);
		if (pool == null) return;
		pool.free(object);
	}
	/**
	 * Null entries and an unknown key are skipped rather than rejected; only a null array throws.
	 */
	public static void free(Object type,Array<Object3D> objects){
		if (objects == null) throw new IllegalArgumentException("objects cannot be null.");
		for (int i = 0, n = objects.size; i < n; i++) {
			Object3D object = objects.get(i);
			if (object == null) continue;
				Pool<Object3D> pool = typePools.get(type);
				if (pool == null) continue;
				pool.free(object);
			}
	}
	private Object3DPool(){};
	/**
	 * Empties each pool's free objects but leaves the pools in the map, so later obtains reuse
	 * them.
	 */
	public static void dispose(){
		for (Object type : typePools.keys()){
			typePools.get(type).clear();
		}
	}
}
