package zalvirex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's EGL under Robolectric: AndroidGraphics.checkGL20 asks EGL (JNI only, loaded
 * outside the sandbox) for a GLES2 config; a device that runs this game has one.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
