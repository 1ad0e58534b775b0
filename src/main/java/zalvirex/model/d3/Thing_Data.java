/*
 * Describes one kind of thing, built from its class. The class supplies the name, icon and info
 * names through init and updateItemInfo. Scale, rotation ranges, decal and spell settings, model
 * paths and poses are public fields, and setScale and setRot fill them in groups. Each instance
 * carries its own per-detail-level Object3D pools.
 */
package zalvirex.model.d3;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;

public class Thing_Data {
	public Class<?> cls, abilityGenerated;
	public String
		name,
		icon, inventoryName,infoName,infoDescription,
		fileFormat3D="g3db",
		effectSoundId;
	public float effectSoundVolume=1, abilityDuration=10f;
	public Float effectDuration;
	/**
	 * With min and max equal by default, the scale stays 1 and the rotation stays 0 until setScale
	 * or setRot widen the range.
	 */
	public double gameScaleMin=1,gameScaleMax=1,gameRotMin=0, gameRotMax=0, modelRawToUnitScale=1;
	public int decalFramesX=2,decalFramesY=2,
		spellHealthDamage=0;
	public float decalRotation=0,
		spellSpeedFortify=1f,
		spellRange=0.5f,
		strikeSpeed = 1,
		speed=0;
	public boolean isDecal = false, isTextDecal=false, isSpell=false;
	public boolean hasModel3D=true;
	public String
		modelHigh3dFilePath = null,
		modelLow3dFilePath=null;
	public Model modelHigh3d=null,modelLow3d=null;
	public boolean hasModel3DFromFile=true;
	public Class<?> reusedModelClass=null;
	public Vector3
		modelPosition=null,modelRotation=null,
			modelPositionWeilded=null,modelRotationWeilded=null,
			modelPositionSheathed=null,modelRotationSheathed=null;
	/**
	 * Each Thing_Data gets its own pools rather than sharing them with other kinds.
	 */
	public ThingDataObjectPools pools = new ThingDataObjectPools();
	public int health=100,maxDetailLevel=Thing.DetailLevel.HIGH;
	public boolean flying=false;
	public Thing_Data(Class<?> cls){
		init(cls);
	}
	/**
	 * The name must be set before updateItemInfo, since the icon is copied from it.
	 */
	void init(Class<?> cls){
		this.cls = cls;
		name = F.getCP(cls);
		maxDetailLevel=Thing.DetailLevel.HIGH;
		updateItemInfo();
	}
	/**
	 * No check that the minimum is not above the maximum.
	 */
	public void setScale(final double modelRawToUnitScale,
			final double gameScaleMin, final double gameScaleMax){
		this.modelRawToUnitScale=modelRawToUnitScale;
		this.gameScaleMin=gameScaleMin;
		this.gameScaleMax=gameScaleMax;
	}
	public void setRot(final double gameRotMin, final double gameRotMax){
		this.gameRotMin=gameRotMin;this.gameRotMax=gameRotMax;
	}
	/**
	 * Calling this again after the name changes refreshes the icon to the new name.
	 */
	public void updateItemInfo(){
		icon = name;
		infoName = F.getInfoName(cls);
		inventoryName = F.getInventoryName(cls);
	}
}
