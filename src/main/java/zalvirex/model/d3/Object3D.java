/*
 * Holds a model, its instance and a prepared flag, and these are pooled through Object3DPool.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;

import zalvirex.D;

public class Object3D {
	public boolean modelPrepared=false;
	public Model model=null;
	public ModelInstance modelInstance = null;
	
	public void dispose() {
		D.w("");
		// Only the references are dropped; model.dispose() is not called here.
		model=null; modelPrepared=false; modelInstance=null;
	}
}
