/*
 * Generic menu screen that draws a title bar image and a vertical IconsList of Option entries. The
 * list sits to the right of listXPercent of the width and is centred in the height left below the
 * title bar. On the gamepad, releasing the left button moves the selection, and releasing the
 * right button either runs the selected option's action or, on a left swipe, shows backScreen.
 * Clicking the list also runs the selected option. listItems must be set before initViews() runs,
 * which is why subclasses fill it in their constructors.
 */
package zalvirex.screen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;

import zalvirex.BaseScreen;
import zalvirex.Helper;
import zalvirex.IconsList;
import zalvirex.MaterialZalvirex;
import zalvirex.Option;
import zalvirex.ZalvirexTextureAtlas;

public class OptionsScreen<T extends MaterialZalvirex> extends BaseScreen<T> {
    /**
     * Subclasses may change this in their constructor; SettingsScreen uses 0.2.
     */
    protected float listXPercent = 0.325f;
    Table table;

    protected IconsList list;

    private TextureRegion titleBarTextureRegion;
    private String titleIcon;

    ArrayList<Option> listItems;

    private BaseScreen backScreen;

    public OptionsScreen(T zalvirex, String titleIcon, ArrayList<Option> listItems, BaseScreen backScreen) {
        super(zalvirex);
        this.titleIcon = titleIcon;
        this.listItems = listItems;
        this.backScreen = backScreen;
    }

    @Override
    public void show() {
        super.show();

        game.setGamepadLeftButtonIcons(null, null, game.arrowTopIconSprite, game.arrowBottomIconSprite);
        game.setGamepadRightButtonIcons(game.arrowLeftIconSprite, null, null, null, game.doneIconSprite);
    }

    @Override
    public void render(float delta) {
        // The third argument tells the title bar whether a back target exists.
        drawTitlebar(titleBarTextureRegion, hasBigTitleBarHeight(), backScreen != null);
        super.render(delta);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initIconsList();
        // Every titleIcon must be a region in this screen's atlas, or view setup fails with an
        // Error.
        if((titleBarTextureRegion = textureAtlas.findRegion(titleIcon)) == null) {
            throw new Error("Image not found in atlas: " + titleIcon);
        }
    }

    @Override
    public void buttonPressed(int player, BaseScreen.ButtonType buttonType, BaseScreen.SwipeType swipe, BaseScreen.PressType pressType, int source) {
        // Actions fire on release; a left swipe means back, and any other swipe runs the selected
        // option.
        if (buttonType == ButtonType.RIGHT && pressType == PressType.UP) {
            if(swipe == SwipeType.LEFT) {
                onBackButtonPressed();
            }
            else {
                // The list was filled from this same listItems, so its selected index maps
                // directly onto an Option.
                Option option = listItems.get(list.getSelectedIndex());
                Runnable action = option.action;
                if (action != null) {
                    action.run();
                }
            }
        }
        if (buttonType == ButtonType.LEFT && pressType == PressType.UP) {
            // Only an UP swipe selects the next entry; any other swipe passes false.
            boolean selectNext = swipe == SwipeType.UP;
            Helper.changeListSelection(list, selectNext);
        }
    }

    @Override
    protected void onBackButtonPressed() {
        game.showScreen(backScreen);
    }

    private void initIconsList() {
        list = new IconsList(game.skin);

        // Example: with width 1000 and listXPercent 0.325, listX is 325 and listWidth is 675.
        final int listX = (int) (width * listXPercent);
        int listWidth = width - listX;

        // Example: 4 items of 60 px give 240; with height 800 and a title bar of 0.1, the free
        // height is 720, so listY is (720 - 240) / 2 = 240. A list taller than the free height
        // gets a negative listY.
        int listHeight = (int) (listItems.size() * list.getItemHeight());
        float heightForFillScreen = height * (1 - getTitleBarHeightPercent());
        final int listY = (int) ((heightForFillScreen - listHeight) / 2.0f);

        table = new Table(game.skin);
        table.setFillParent(true);
        stage.addActor(table);

        list.setIconSize((int) lineHeightPx);
        table.addActor(list);

        list.setX(listX);
        list.setY(listY);
        list.setWidth(listWidth);
        list.setHeight(listHeight);

        setItemsAndListener(textureAtlas, list, listItems);

        // Starting on the first entry gives a right-button release a target straight away.
        list.setSelectedIndex(0);
    }

    /**
     * The click listener captures the same list that was passed to setItems, which keeps clicked
     * indexes aligned with options.
     */
    private static void setItemsAndListener(ZalvirexTextureAtlas atlas, final IconsList list, final ArrayList<Option> itemsList) {
        list.setItems(atlas, itemsList);

        list.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y)  {
                runSelectedOption(itemsList, list);
            }
        });
    }

    /**
     * Shared by the click path; options without an action, such as information rows, do nothing
     * when chosen.
     */
    static void runSelectedOption(ArrayList<Option> listItems, IconsList list) {
        Option option = listItems.get(list.getSelectedIndex());
        Runnable action = option.action;
        if(action != null) {
            action.run();
        }
    }

    @Override
    protected String getTextureAtlasPath() {
        return "data/icons";
    }
}
