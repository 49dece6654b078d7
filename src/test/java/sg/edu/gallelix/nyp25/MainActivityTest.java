/*
 * Checks that MainActivity, started by AppDriver.startApp with no extra preferences, loads its
 * launch page into the WebView and applies the configured background colour.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the app starts on the page config.xml names, with config.xml's preferences applied. */
    @Test
    public void startShowsTheLaunchPageOfConfigXml() {
        MainActivity activity = AppDriver.startApp(Collections.<String, String>emptyMap());

        // CordovaActivity sets its WebView as the content view
        WebView webView = (WebView) activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // The colour is compared as an ARGB int, so the expected value includes the opaque ff
        // alpha byte.
        assertEquals(0xff1565c0, shadowOf(webView).getBackgroundColor());
    }
}
