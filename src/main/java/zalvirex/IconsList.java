/*
 * Draws a scene2d list of Option entries with an icon before each label, each icon scaled to a
 * fixed height while keeping its aspect ratio. setItems resolves each entry's texture region and
 * records per-index icon widths and heights, which drawItem reads by index to place the icon and
 * shift the text right. setIconSize has to be called before setItems, since sizes are computed
 * only when entries are added or replaced.
 */
package zalvirex;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

public class IconsList extends List<Option> {

	private int iconSize;
	/**
	 * Indexed like the list items; entries without an icon keep the default 0, so their text is
	 * drawn with no offset.
	 */
	private int iconWidths[];
	private int iconHeights[];

	public IconsList(Skin skin) {
		super(skin);
	}

	@Override
	protected GlyphLayout drawItem(Batch batch, BitmapFont font, int index, Option item, float x, float y, float width) {
		int h = (int) font.getLineHeight();
		// Centres the icon in the line, e.g. line height 30, icon size 24 and descent -4 give
		// paddingY = -4 - 3 = -7, so the icon is drawn from y - 23.
		int paddingY = (int) (font.getDescent() - ((h - iconSize) / 2f));

		// draw icon
		if (item.getTextureRegion() != null)
			batch.draw(item.getTextureRegion(), (int) x, (int) (y - h - paddingY), iconWidths[index], iconHeights[index]);

		// draw text
		if (item.label != null && item.label.length() > 0) {
			super.drawItem(batch, font, index, item, x + iconWidths[index], y, width);
		}
		return null;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public void setItems(ZalvirexTextureAtlas textureAtlas, ArrayList<Option> listEntries) {
		Array<Option> items = new Array<>();
		int n = listEntries.size();
		items.ensureCapacity(n);
		iconWidths = new int[n];
		iconHeights = new int[n];
		for (int i = 0; i < n; i++) {
			Option e = listEntries.get(i);
			if (e.iconName != null) {
				// The region must be resolved before updateIconSize, which divides by its height.
				e.updateTextureRegion(textureAtlas);
				updateIconSize(i, e);
			}
			items.add(e);
		}
		setItems(items);
		updateTextureAtlas(textureAtlas);
	}

	private void updateIconSize(int i, Option e) {
		// Height is the fixed icon size and width follows the region's ratio, e.g. iconSize 48
		// with a 64x32 region gives 48 high and 48*64/32 = 96 wide.
		iconHeights[i] = iconSize;
		iconWidths[i] = iconHeights[i] * e.getTextureRegion().getRegionWidth() / e.getTextureRegion().getRegionHeight(); // keep image ratio
	}

	public void setItem(int idx, TextureAtlas textureAtlas, String iconName) {
		// The two-argument constructor leaves the label empty, so drawItem draws only the icon.
		Option e = new Option(iconName, null);
		e.updateTextureRegion(textureAtlas);
		setItem(idx, e);
	}

	private void setItem(int idx, Option e) {
		Array<Option> items = getItems();
		if (idx >= items.size) {
			throw new Error("Invalid index=" + idx + " must be less than listEntries.size=" + items.size);
		}
		int selected = getSelectedIndex();
		items.set(idx, e);
		updateIconSize(idx, e);
		// The replaced item may have been selected, so the selection is set again by index: the
		// replacement stays selected where the old item was.
		setSelectedIndex(selected);
		invalidate();
	}

	public void updateTextureAtlas(ZalvirexTextureAtlas textureAtlas) {
		for (int i = 0; i < getItems().size; i++) {
			Option e = getItems().get(i);
			if (e instanceof CheckboxOption) {
				((CheckboxOption) e).updateTextureAtlas(textureAtlas);
			}
		}
	}

}
