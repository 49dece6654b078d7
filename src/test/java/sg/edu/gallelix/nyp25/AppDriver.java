/*
 * Test helpers that step the app through start, Scan and the camera screen under Robolectric.
 * startApp builds MainActivity and reports its page loaded, pressScan invokes the plugin,
 * startNext builds the activity the plugin requested, and open waits for the CMS answer and a
 * running preview; startCamera and openCamera chain these steps. Every wait goes through
 * waitUntil, which alternates running the main looper with real sleeps so that background threads
 * and delayed tasks both progress.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;
import com.veltabex.framework.arise.dialog.ProgressDialog;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Drives the app as a user does, from its start: MainActivity shows the page, the page's Scan
 * button calls the plugin (through Cordova's PluginManager, the native side of cordova.exec), and
 * the activity the plugin asks for is started as the system would.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts MainActivity with config.xml's preferences and the given ones set over them. The
     * launch page is reported loaded as a WebView does once it has loaded it (Robolectric's loads
     * nothing); otherwise Cordova's load time-out, 20 s of real time later, shows its "Application
     * Error" dialog over whatever runs then.
     */
    public static MainActivity startApp(Map<String, String> preferences) {
        // setup runs the activity through create, start and resume, and idling the main looper
        // then runs what those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The page's WebView is found under id 100, the same view that webView casts to
        // SystemWebView.
        WebView view = (WebView) main.findViewById(100);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Calling both client callbacks with the URL Robolectric recorded marks the page as loaded
        // for Cordova.
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        CordovaWebView page = webView(main);
        // Preferences are set after startup, so they only affect code that reads them later, such
        // as the plugin on Scan.
        for (Map.Entry<String, String> preference : preferences.entrySet()) {
            page.getPreferences().set(preference.getKey(), preference.getValue());
        }
        return main;
    }

    /** The preferences that point the SDK at the stand-in server. */
    public static Map<String, String> serverPreferences(StandInServer server) {
        java.util.HashMap<String, String> preferences = new java.util.HashMap<>();
        preferences.put("ARiseCmsApi", server.baseUrl() + "/cms/appSetting");
        preferences.put("ARiseSnapApi", server.baseUrl() + "/snap");
        preferences.put("ARiseTrackingApi", server.baseUrl() + "/tracking");
        preferences.put("ARiseHomepage", server.fileUrl("page.html"));
        return preferences;
    }

    public static CordovaWebView webView(MainActivity main) {
        return ((SystemWebView) main.findViewById(100)).getCordovaWebView();
    }

    /** Presses the page's Scan button: cordova.exec(..., "Scanner", "scan", []). */
    public static void pressScan(MainActivity main) {
        // Scanner1 is the callback id and [] the empty argument list.
        webView(main).getPluginManager().exec("Scanner", "scan", "Scanner1", "[]");
    }

    /** Starts the next activity the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startNext(Activity from) {
        // Takes the next intent Robolectric recorded as started from this activity; null means
        // nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("an activity was started", intent != null);
        try {
            // The class is loaded from the intent's component name and built with that intent, so
            // its extras reach the new activity; the cast to T is unchecked and fails only where
            // the caller uses the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The page's Scan with the stand-in server's client "standin" and these preferences over
     * config.xml's (name, value pairs; a null value is left out): the camera screen it starts.
     */
    public static <T extends Activity> ActivityController<T> startCamera(StandInServer server, String... preferences) {
        Map<String, String> all = serverPreferences(server);
        all.put("ARiseClientId", "standin");
        // Values are read as name, value pairs: ("ARiseClientId", null) is skipped, so the client
        // id stays standin. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < preferences.length; i += 2) {
            if (preferences[i + 1] != null) {
                all.put(preferences[i], preferences[i + 1]);
            }
        }
        MainActivity main = startApp(all);
        pressScan(main);
        return startNext(main);
    }

    /** The camera screen's "Updating..." dialog: the last progress dialog shown. */
    public static Dialog updateDialog() {
        Dialog updating = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each ProgressDialog overwrites the previous one, so the last one shown wins; the
            // result is null when none was shown.
            updating = dialog instanceof ProgressDialog ? dialog : updating;
        }
        return updating;
    }

    /** Waits until the camera screen's "Updating..." dialog has closed: the CMS has answered. */
    public static void awaitCmsSettings() {
        // The dialog is captured once, so a later dialog doesn't change what is waited on.
        final Dialog updating = updateDialog();
        waitUntil("the CMS settings", () -> !updating.isShowing());
    }

    /** The started camera screen once the CMS has answered and the display shows the preview. */
    public static <T extends Activity> T open(ActivityController<T> camera) {
        awaitCmsSettings();
        // showSurface gives the preview a surface, after which the preview's camera is polled
        // until it is previewing.
        final CameraPreviewBase preview = CameraStandIn.showSurface(camera.get());
        waitUntil("the preview", () -> shadowOf(CameraStandIn.camera(preview)).isPreviewing());
        return camera.get();
    }

    public static <T extends Activity> T openCamera(StandInServer server, String... preferences) {
        return open(AppDriver.<T>startCamera(server, preferences));
    }

    /** Waits until the latest dialog is a showing AlertDialog, and returns it. */
    public static AlertDialog waitForAlert(String what) {
        // Both checks read the latest dialog, so an earlier alert that is still showing does not
        // count.
        waitUntil(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The view of the SDK's id name. */
    public static View view(Activity activity, String id) {
        // Resolves the id from its resource name in the activity's package.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /**
     * Runs the main looper until the condition holds, letting the clock run with real time so that
     * delayed tasks come due (background threads answer meanwhile).
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The wait gives up after 30 s of real time, and the error names the latest dialog to show
        // what the screen was stuck on.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Dialog latest = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out waiting: " + what + "; latest dialog: " + (latest == null
                        ? "none" : latest.getClass().getName() + (latest.isShowing() ? " (showing)" : " (closed)")));
            }
            // Advances the looper clock by 10 ms and runs the tasks due by then, then sleeps 10 ms
            // so threads outside the looper can work; each round moves both clocks by about the
            // same step.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is already due once the condition holds, so callers see the state that
        // follows it.
        ShadowLooper.idleMainLooper();
    }
}
