/*
 * Pairs a model with per-state animation settings keyed by WorldObject.State and an optional
 * separate file name.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.graphics.g3d.Model;

public class DAnim3D {
	public String separateFile=null;
	public Smap<DAnim3DInfo> anim3dInfo=null;
	public Model model=null;
	public DAnim3D(){}
	public DAnim3D(String f){
		this.separateFile=f;
	}
	public DAnim3D(String f,Smap<DAnim3DInfo> i){
		this.separateFile=f; anim3dInfo=i;
	}
	public DAnim3D(Smap<DAnim3DInfo> i){
		this.anim3dInfo=i;
	}
}
