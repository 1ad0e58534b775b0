/*
 * Android variant of the multiplayer options screen that requests landscape orientation before
 * starting a two-player game on one device.
 */
package zalvirex.screen;

import android.content.pm.ActivityInfo;

import zalvirex.AndroidMaterialZalvirex;

class AndroidMultiPlayerOptionsScreen extends MultiPlayerOptionsScreen<AndroidMaterialZalvirex> {
    AndroidMultiPlayerOptionsScreen(AndroidMaterialZalvirex game) {
        super(game);
    }

    @Override
    protected void start2POnSameDevice() {
        game.androidLauncherActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.start2POnSameDevice();
    }
}
