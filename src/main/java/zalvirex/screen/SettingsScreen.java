/*
 * Settings menu whose entries are a sound checkbox, any entries added by subclasses, and two
 * information rows for version and credits. The checkbox writes its new state to the preferences
 * on each change. The constructor builds the list after the superclass constructor and moves the
 * list to 0.2 of the width.
 */
package zalvirex.screen;

import java.util.ArrayList;

import zalvirex.CheckboxOption;
import zalvirex.MaterialZalvirex;
import zalvirex.Option;

public class SettingsScreen<MP extends MaterialZalvirex> extends OptionsScreen<MP> {

    public SettingsScreen(MP zalvirex) {
        super(zalvirex, "settings", null, zalvirex.introScreen);

        listItems = getListItems();
        listXPercent = 0.2f;
    }

    @Override
    public void show() {
        super.show();

        game.setGamepadLeftButtonIcons(null, null, game.arrowTopIconSprite, game.arrowBottomIconSprite);
        // Replaces the icons set by super.show(), leaving the right-hand left-arrow slot empty;
        // the inherited handler still treats a left swipe as back.
        game.setGamepadRightButtonIcons(null, null, null, null, game.doneIconSprite);
    }

    /**
     * Hook for subclasses; entries added here appear between the sound checkbox and the version
     * row.
     */
    protected void addExtendedListItems(ArrayList<Option> listItems) {}

    private ArrayList<Option> getListItems() {
        ArrayList<Option> listItems = new ArrayList<>();
        // The checkbox's initial state is read once, when the list is built in the constructor.
        listItems.add(new CheckboxOption("sound", game.getPrefs().getSoundOn(), new CheckboxOption.OnChanged() {
            @Override
            public void onChanged(boolean checked) {
                game.getPrefs().saveSoundOn(checked);
            }
        }));

        addExtendedListItems(listItems);

        // A fixed version text is shown when game.appVersion is null.
        listItems.add(new Option("version  " + (game.appVersion != null ? game.appVersion : "1.0.d1"), null, null));
        listItems.add(new Option("credits  libGdx", null, null));
        return listItems;
    }

}
