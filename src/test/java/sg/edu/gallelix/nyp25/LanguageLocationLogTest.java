/*
 * Checks the SDK's language, location and logging preferences. Preferences are passed as key and
 * value pairs to AppDriver.startCamera or openCamera. Their effects are read from dialog texts,
 * from the latitude and longitude the server recorded for QueryRemote and QRToAR, and from
 * Robolectric's ShadowLog. locate simulates a GPS fix through the shadow LocationManager and idles
 * the main looper so that listeners receive it. Several tests open a second camera; most pause the
 * earlier controller first, so the earlier screen is no longer resumed when the next one opens.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.tracking.SALocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LanguageLocationLogTest extends AppTest {

    private static ShadowLocationManager locationManager(Context context) {
        // The shadow of the context's LocationManager lets the tests push locations and switch
        // providers off.
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The device finds itself at 1.3483, 103.7763, now. */
    private static void locate(Context context) {
        // The fix is stamped with the current time, so it counts as fresh when it arrives.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        here.setLatitude(1.3483);
        here.setLongitude(103.7763);
        locationManager(context).simulateLocation(here);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, String id) {
        // The id is resolved by name against the dialog's own context and package.
        return ((TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier(
                id, "id", dialog.getContext().getPackageName()))).getText().toString();
    }

    /** J36: the update dialog and the QR dialog speak the preferred language, English without one. */
    @Test
    public void theSdkTextsFollowTheLanguagePreference() throws Exception {
        // The QR encodes a URL the server does not know as an entry, so every run ends in the QR
        // dialog. One picture is made and reused by all three runs.
        File qr = CodesTest.code("https://example.org/not-an-entry", BarcodeFormat.QR_CODE, 240, 240);
        // Each row holds the ARiseLanguage value, then the expected update message, the Cancel
        // text and the Open text. The null row sets no preference and expects English.
        String[][] languages = {
            {"th", "กำลังอัปเดต...", "ยกเลิก", "เปิด"},
            {"zh_TW", "更新中...", "取消", "開啟"},
            {null, "Updating...", "Cancel", "Open"},
        };
        for (String[] language : languages) {
            // The one-second delay keeps the update dialog showing while its message is read.
            server.setDelayMillis(1000);
            ActivityController<CameraActivity> controller = AppDriver.startCamera(server, "ARiseLanguage", language[0]);
            assertEquals(language[1], text(AppDriver.updateDialog(), "sa_dialog_progress_message_tv"));
            // The delay is removed before the camera opens, so the rest of the run gets immediate
            // answers.
            server.setDelayMillis(0);
            CameraActivity camera = AppDriver.open(controller);

            CameraStandIn.showImage(CameraStandIn.preview(camera), qr);
            AlertDialog dialog = AppDriver.waitForAlert("the QR dialog");
            assertEquals(language[2], dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals(language[3], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // The camera is paused before the next language's camera starts.
            controller.pause();
        }
    }

    /** J35: a location found while the camera runs goes with the next recognition and QR queries. */
    @Test
    public void aLocationWhileTheCameraRunsGoesWithTheQueries() throws Exception {
        CameraActivity camera = AppDriver.openCamera(server);
        // The location is simulated after the camera is open, so the camera's location updates are
        // already running when it arrives.
        locate(camera);

        RecognitionTest.show(camera, server, CodesTest.code("https://example.org/not-an-entry", BarcodeFormat.QR_CODE, 240, 240));
        AppDriver.waitForAlert("the QR dialog");
        List<Map<String, String>> queries = server.recorded("QueryRemote");
        // Both the latest recognition query and the first QR query must carry the coordinates,
        // which the server records as the strings shown.
        for (Map<String, String> query : Arrays.asList(queries.get(queries.size() - 1), server.recorded("QRToAR").get(0))) {
            assertEquals("1.3483", query.get("latitude"));
            assertEquals("103.7763", query.get("longitude"));
        }
    }

    /**
     * J35: with location switched off by the preference, queries carry no location; switched on
     * later, they carry it.
     */
    @Test
    public void withLocationOffTheQueriesCarryTheDefault() throws Exception {
        // The SDK's location manager is made while location is off.
        SAConfigs.getConfigs().setLocationActivitiesAllowed(false);
        // SALocationManager's no-argument constructor is private, so it is called reflectively.
        // The new instance is stored in the static sManager field, which makes the manager exist
        // while location activities are disallowed.
        Constructor<SALocationManager> manager = SALocationManager.class.getDeclaredConstructor();
        manager.setAccessible(true);
        SdkState.set(SALocationManager.class, "sManager", manager.newInstance());
        CameraActivity camera = AppDriver.openCamera(server, "ARiseLocation", "false");
        locate(camera);

        RecognitionTest.show(camera, server, new File(RecognitionTest.TARGETS, "circle.png"));
        AppDriver.waitUntil("the entry", () -> RecognitionTest.shown(camera, "sa_activity_camera_layout_entry"));
        List<Map<String, String>> queries = server.recorded("QueryRemote");
        // With location off, both coordinates are sent as -2000.0 even though a fix was simulated.
        assertEquals("-2000.0", queries.get(queries.size() - 1).get("latitude"));
        assertEquals("-2000.0", queries.get(queries.size() - 1).get("longitude"));

        // A second camera with ARiseLocation set to true must send the simulated latitude again.
        CameraActivity later = AppDriver.openCamera(server, "ARiseLocation", "true");
        locate(later);
        RecognitionTest.show(later, server, new File(RecognitionTest.TARGETS, "circle.png"));
        queries = server.recorded("QueryRemote");
        assertEquals("1.3483", queries.get(queries.size() - 1).get("latitude"));
    }

    /** J35: with location off on the device, the dialog asks once; its button opens the settings. */
    @Test
    public void withNoProviderTheDialogAsksOnceAndOpensTheSettings() {
        // Location is disabled on the application-wide manager before the first camera starts, so
        // the camera's start finds no provider.
        locationManager(RuntimeEnvironment.getApplication()).setLocationEnabled(false);
        ActivityController<CameraActivity> first = AppDriver.startCamera(server);
        CameraActivity camera = AppDriver.open(first);
        AlertDialog dialog = AppDriver.waitForAlert("the location dialog");
        assertEquals("Location services required", text(dialog, "alertTitle"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts the system location-settings action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
        first.pause();

        AppDriver.openCamera(server);
        // The second opening shows no AlertDialog, so the request is made only once. The
        // instanceof check is also false when there is no dialog at all.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** J37: SALog's lines follow the log preference, errors always show; the banner prints at start. */
    @Test
    public void logLinesFollowTheLogPreference() {
        // ARiseLog set to true turns on the SDK's non-error lines.
        ActivityController<CameraActivity> logging = AppDriver.startCamera(server, "ARiseLog", "true");
        AppDriver.open(logging);
        assertTrue(infoLines().contains("SALocationManager: Start updating location with gps"));
        // The configuration banner prints its lines behind a box-drawing border character, and the
        // flag's value appears in them.
        assertTrue(banner().contains("\u2551 + Log enable: true"));
        logging.pause();
        // Clearing the log leaves only the second camera's lines for the checks that follow.
        ShadowLog.clear();

        // This camera sets no ARiseLog, so logging is off, and the unknown client id makes the
        // server's answer unsuccessful. That failure produces the error line checked below.
        AppDriver.openCamera(server, "ARiseClientId", "nobody");
        assertTrue(infoLines().isEmpty());
        assertTrue(banner().contains("\u2551 + Log enable: false"));
        // Error-level lines are written even with logging off.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.endsWith("onResponse() but not successful")));
    }

    /** The SDK's lines below error level, the configuration banner left out. */
    private static List<String> infoLines() {
        // Keeps SA-sdk tags except the banner's SA-sdk.Configs tag, and only levels below
        // Log.ERROR, that is VERBOSE through WARN.
        return ShadowLog.getLogs().stream()
                .filter(item -> item.tag.startsWith("SA-sdk") && !item.tag.equals("SA-sdk.Configs") && item.type < Log.ERROR)
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> banner() {
        // Collects the banner's messages, which are logged under their own tag whatever the log
        // preference.
        return ShadowLog.getLogsForTag("SA-sdk.Configs").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }
}
