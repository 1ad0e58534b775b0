/*
 * Android-side game object built around the hosting activity: the constructor keeps the activity,
 * gets the notification service and reads the installed version name. The current UI mode decides
 * whether the device is a TV. On a TV the device type becomes AndroidTvDeviceType, the remote
 * becomes the default input, and playing on the same device is ruled out. Toasts and the activity
 * are offered to other code.
 */
package zalvirex;

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.widget.Toast;

import zalvirex.connection.ReadyListener;
import zalvirex.screen.AndroidIntroScreen;
import zalvirex.screen.IntroScreen;
import zalvirex.screen.OptionsScreen;

public class AndroidMaterialZalvirex<SD extends SavedData> extends MaterialZalvirex<SD> {

    public static final int NOTIFICATION_ID_INVITATION = 1;
    public boolean castMode = false;
    boolean autoconnectingGpgConnection;
    boolean gameStarted = false;
    OptionsScreen<AndroidMaterialZalvirex> gpgOptionsScreen;
    public ZalvirexAndroidApplication androidLauncherActivity;
    private ReadyListener readyListener;
    NotificationManager mNotificationManager;

    /**
     * Needs the running activity, because its system services and package info are read right
     * here.
     */
    public AndroidMaterialZalvirex(ZalvirexAndroidApplication a) {
        androidLauncherActivity = a;
        mNotificationManager =
                (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);

        appVersion = getAppVersion(a);
    }

    protected DeviceType getDeviceType() {
        return isAndroidTvDevice() ? new AndroidTvDeviceType() : new AndroidDeviceType();
    }

    /**
     * Returns the versionName that the package manager reports for this package, or null when the
     * lookup throws NameNotFoundException.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getPreferancesName() {
        return androidLauncherActivity.getPackageName();
    }

    @Override
    protected IntroScreen getNewIntroScreen() {
        return new AndroidIntroScreen(this);
    }

    @Override
    public boolean canPlayOnSameDevice() {
        // Checks the stored deviceType field rather than running a fresh UI-mode query.
        return !(deviceType instanceof AndroidTvDeviceType);
    }

    public void showToast(final String msg) {
        // A Toast must be created on the UI thread, so the call is posted to the activity and can
        // be made from any thread.
        androidLauncherActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(androidLauncherActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    ZalvirexAndroidApplication getActivity() {
        return androidLauncherActivity;
    }

    public boolean isAndroidTvDevice() {
        // Queries the UI mode service on every call instead of caching the result.
        UiModeManager uiModeManager = (UiModeManager) androidLauncherActivity.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    InputDevice getDefaultInputDevice() {
        if (isAndroidTvDevice())
            return InputDevice.Remote;
        return super.getDefaultInputDevice();
    }

    @Override
    InputDevice getDefaultKeyInputDevice() {
        if (isAndroidTvDevice())
            return InputDevice.Remote;
        return super.getDefaultKeyInputDevice();
    }

    public static class AndroidTvDeviceType extends AndroidDeviceType {
    }

}
