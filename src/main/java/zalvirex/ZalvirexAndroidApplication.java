/*
 * Android activity base that starts the libGDX application with a listener supplied by the
 * subclass and a configuration built here, and passes activity results on to an optional listener.
 */
package zalvirex;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.javax.genericclasses.GenericClasses;

public abstract class ZalvirexAndroidApplication extends AndroidApplication {

	/**
	 * Assigned from outside; while null, results reach only the base activity.
	 */
	public PreferenceManager.OnActivityResultListener onActivityResultListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(getNewApplicationListener(), getAndroidApplicationConfiguration());
	}

	AndroidApplicationConfiguration getAndroidApplicationConfiguration() {
		AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
		// Full-screen mode is used only when getInstanceSubType returns exactly
		// ZalvirexAndroidApplication.class.
		boolean fullScreen = GenericClasses.getInstanceSubType(this, new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						throw null;
					}
				}).start();
			}
		}) == ZalvirexAndroidApplication.class;

		// Immersive mode and the hidden status bar follow the same flag.
		configuration.useImmersiveMode = fullScreen;
		configuration.hideStatusBar = fullScreen;

		// 4 times multisampling.
		configuration.numSamples = 4;
		return configuration;
	}

	@Override
	public void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		// The libGDX activity handles the result first; the extra listener is notified only when
		// one has been assigned.
		if (onActivityResultListener != null)
			onActivityResultListener.onActivityResult(request, response, data);
	}

	protected abstract ApplicationListener getNewApplicationListener();

}
