/*
 * Option whose action flips a checked flag, swaps its icon between the plain and pressed checkbox
 * icons, and reports the new state to the listener.
 */
package zalvirex;

public class CheckboxOption extends Option {
    private ZalvirexTextureAtlas textureAtlas;
    private boolean checked;

    public CheckboxOption(String label, boolean checked, final OnChanged onChangedListener) {
        super(label, null, null);
        this.checked = checked;
        iconName = getCheckedIconName();
        action = new Runnable() {
            @Override
            public void run() {
                CheckboxOption.this.checked = !CheckboxOption.this.checked;
                // Uses the atlas last passed to updateTextureAtlas.
                setIconName(textureAtlas, getCheckedIconName());
                onChangedListener.onChanged(CheckboxOption.this.checked);
            }
        };

    }

    public void updateTextureAtlas(ZalvirexTextureAtlas textureAtlas) {
        D.w("textureAtlas=" + textureAtlas);
        this.textureAtlas = textureAtlas;
    }

    private String getCheckedIconName() {
        return checked ? "checkbox-pressed" : "checkbox";
    }

    public interface OnChanged {
        void onChanged(boolean isChecked);
    }
}
