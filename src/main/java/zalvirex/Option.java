/*
 * Holds one list entry: a label, an optional icon name resolved against a texture atlas into a
 * region, and an action to run.
 */
package zalvirex;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Option {

	public String label;
	protected String iconName;
	private TextureRegion textureRegion;
	public Runnable action;

	public Option(String iconName, Runnable callbackTask) {
		// An empty label makes the entry icon-only in IconsList.
		this("", iconName, callbackTask);
	}

	public Option(String label, String iconName, Runnable callbackTask) {
		this.label = label;
		this.iconName = iconName;
		this.action = callbackTask;
	}

	@Override
	public String toString() {
		return label;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(TextureAtlas textureAtlas, String iconName) {
		this.iconName = iconName;
		updateTextureRegion(textureAtlas);
	}

	public void updateTextureRegion(TextureAtlas textureAtlas) {
		// Throws an Error rather than keep a null region when the atlas is null or has no region
		// with this name.
		if (textureAtlas == null)
			throw new Error("textureAtlas=null");
		this.textureRegion = textureAtlas.findRegion(iconName);
		if (textureRegion == null)
			throw new Error("Image not found in atlas: " + iconName);
	}

	public TextureRegion getTextureRegion() {
		return textureRegion;
	}

}
