package sg.edu.gallelix.nyp25;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's OpenGL ES 2.0, where libGDX's Android backend waits on it (a test
 * shadow). Creating the GL view first checks through EGL that the display offers an ES 2.0
 * configuration: Robolectric has no EGL, so this answers for a device that has one. Removing the
 * fragment waits for the GL thread's next frame to dispose of the listener: no GL surface is ever
 * created here, so no frame comes, and nothing is drawn or disposed.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class DeviceGl {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    protected void destroy() {
    }
}
