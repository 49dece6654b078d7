/*
 * Robolectric tests of the Scan action: each one clears the SDK's process-wide singletons, starts
 * the app through AppDriver and triggers a scan, either with the Scan button or by calling the
 * Scanner plugin directly. They then read which activity the app asked Robolectric to start and,
 * where relevant, the SDK configuration. The order matters: anything the SDK reads when its
 * configs are created, such as the device's ABI, must be set before SdkState.reset().
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veltabex.framework.arise.configs.SAConfigs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** J2: Scan configures the SDK from config.xml and opens the native camera screen. */
    @Test
    public void scanOpensTheCameraScreen() {
        SdkState.reset();
        MainActivity main = AppDriver.startApp(Collections.<String, String>emptyMap());
        AppDriver.pressScan(main);

        // Robolectric only records the intent here and does not run the activity, so the test
        // reads its target class.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(com.veltabex.framework.arise.camera.CameraActivity.class.getName(),
                started.getComponent().getClassName());
        // With no preferences passed to startApp, the client id can only have come from
        // config.xml.
        assertEquals("nyp25", SAConfigs.getConfigs().getClientId());
    }

    /** A device whose ABI the native library does not support gets the nonnative camera screen. */
    @Test
    public void anUnsupportedAbiOpensTheNonnativeCameraScreen() throws Exception {
        // This must come before reset(), because reset() creates a new SAConfigs, which reads the
        // ABI when it is made. Set afterwards, the ABI would have no effect on which camera screen
        // opens.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        SdkState.reset();
        MainActivity main = AppDriver.startApp(Collections.<String, String>emptyMap());
        AppDriver.pressScan(main);

        assertEquals(com.veltabex.framework.arise.nonnative.CameraActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** An empty client id is answered to the page with the SDK's error, and nothing starts. */
    @Test
    public void anEmptyClientIdIsAnsweredWithAnError() throws Exception {
        SdkState.reset();
        MainActivity main = AppDriver.startApp(Collections.singletonMap("ARiseClientId", ""));
        // The answer is kept in a one-element array because the anonymous callback can only
        // capture effectively final locals.
        final PluginResult[] answer = new PluginResult[1];
        CallbackContext page = new CallbackContext("Scanner1", AppDriver.webView(main)) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result;
            }
        };
        // The plugin is called as the page's JavaScript would call it, under the service name
        // Scanner with the action scan and no arguments.
        AppDriver.webView(main).getPluginManager().getPlugin("Scanner").execute("scan", new JSONArray(), page);

        // getStatus returns the status's ordinal as an int, so the enum is compared through
        // ordinal().
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer[0].getStatus());
        assertEquals("Invalid client ID: Client ID must be non-null and non-empty", answer[0].getStrMessage());
        // null means the plugin asked for no activity at all, so the error is raised before any
        // camera screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
