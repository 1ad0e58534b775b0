/*
 * A ModelInstance that adds decal animation fields: total and current time and a frame count.
 * Renderables are gathered as the base class gathers them.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public class DecalInstance extends ModelInstance{
	public float totAnimTimeDecal=1.f, animTimeDecal=0;
	private int squareVertices = 6;
	public int totFrames=1;
	public DecalInstance(Model model) {
		super(model);
	}
	public DecalInstance(Model model, Vector3 position) {
		super(model, position);
	}
	@Override
	public void getRenderables(Array<Renderable> renderables, com.badlogic.gdx.utils.Pool<Renderable> pool) {
		super.getRenderables(renderables, pool);
		// Reads the last entry, which is the one the super call added last. If the array is empty,
		// the index is -1 and Array.get throws.
		Renderable r=renderables.get(renderables.size-1);
	}
}
