/*
 * Extends the intro menu on Android with a cast toggle, except on TV devices. The toggle flips
 * game.castMode, swaps the menu icon, and updates the activity's screen orientation: landscape
 * while castMode is on, unspecified otherwise. When cast mode is turned on, the screen tries to
 * launch an external app by its package name. If that app is installed, orientation is reapplied
 * when its activity returns with the matching request code. If not, orientation is applied at once
 * and the user is told to use the phone settings instead.
 */
package zalvirex.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.ArrayList;

import zalvirex.AndroidMaterialZalvirex;
import zalvirex.Option;
import zalvirex.ZalvirexAndroidApplication;

public class AndroidIntroScreen extends IntroScreen<AndroidMaterialZalvirex> {
    /**
     * Position in the inherited menu list where the cast option is inserted; setItem later edits
     * the same index, so both rely on this value.
     */
    private static final int INDEX_CAST = 2;
    /**
     * Identifies the launched cast app's result, so that the listener ignores other activity
     * results.
     */
    private static final int REQUEST_CODE_CAST = 1;

    public AndroidIntroScreen(final AndroidMaterialZalvirex game) {
        super(game);
    }

    @Override public void show() {
        super.show();
        // Reapplied on every show, so returning to the menu keeps landscape while castMode is on.
        updateOrientation();
    }

    @Override
    protected ArrayList<Option> getListItems() {
        ArrayList<Option> items = super.getListItems();
        if (!(game.deviceType instanceof AndroidMaterialZalvirex.AndroidTvDeviceType)) {
            // The label reflects the current mode, so a rebuilt list shows "cast_turn_off" if
            // casting is already active.
            items.add(INDEX_CAST, new Option(game.castMode ? "cast_turn_off" : "cast", new Runnable() {
                @Override public void run() {
                    cast();
                }
            }));
        }
        return items;
    }


    protected MultiPlayerOptionsScreen getNewMultiplayerOptionsScreen() {
        return new AndroidMultiPlayerOptionsScreen(game);
    }


    /**
     * Toggles cast mode; each branch updates the flag first, then the icon, because
     * updateOrientation reads game.castMode.
     */
    private void cast() {
        if (!game.castMode) {
            game.castMode = true;
            setItem(INDEX_CAST, textureAtlas, "cast_turn_off");
            ZalvirexAndroidApplication activity = game.androidLauncherActivity;
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(
                    "com.google.android.apps.chromecast.app"
            );
            // A null intent means the package is not installed, so the fallback only changes
            // orientation and shows settings advice.
            if (launchIntent != null) {
                // This replaces any earlier listener on the activity; returning false leaves the
                // result to other handlers.
                activity.onActivityResultListener = new PreferenceManager.OnActivityResultListener() {

                    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == REQUEST_CODE_CAST) {
                            updateOrientation();
                        }
                        return false;
                    }
                };
                activity.startActivityForResult(launchIntent, REQUEST_CODE_CAST);
                game.showToast("Activate cast screen from drawer");
            } else {
                updateOrientation();
                game.showToast("Go to phone Settings to activate mirror/cast screen to TV");
            }
        } else {
            game.castMode = false;
            setItem(INDEX_CAST, textureAtlas, "cast");
            updateOrientation();
            game.showToast("TV mode disabled");
        }
    }

    private void setItem(int index, TextureAtlas textureAtlas, String iconName) {
        // Updates both the backing Option and the on-screen list, so the two stay consistent when
        // the list is rebuilt.
        listItems.get(index).setIconName(textureAtlas, iconName);
        list.setItem(index, textureAtlas, iconName);
    }

    private void updateOrientation() {
        game.androidLauncherActivity.setRequestedOrientation(game.castMode ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
