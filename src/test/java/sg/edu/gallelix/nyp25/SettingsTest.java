/*
 * Robolectric tests of the SDK's settings screen, opened from the camera screen's settings button.
 * The server and the camera setup come from AppTest and AppDriver. Where the stored-data row
 * matters, the camera first recognises the circle target and waits until the entry is shown, its
 * four files are on disk and its history row exists, because those steps finish in the background.
 * The tests then check each row's text and what tapping it starts: the browser, the guide, the
 * clear-data dialog, the dialer or mail.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.AppDriver.view;
import static sg.edu.gallelix.nyp25.RecognitionTest.shown;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.history.database.DbHelper;
import com.veltabex.framework.arise.setting.SettingActivity;
import com.veltabex.framework.arise.setting.guide.GuideActivity;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * PHONE is the number that is dialled. PHONE_TEXT is only what the phone row displays, and it
     * is set from a separate preference.
     */
    private static final String PHONE = "+6561234567";
    private static final String PHONE_TEXT = "+65 6123 4567";
    private static final String MAIL = "help@standin.example";

    /** What the recognised circle entry stores: its three tile images and its poster. */
    private static final String[] ENTRY_FILES = {"302679e190a5f78b7ccd4e95baddb800.png",
            "61a3723727cac3f12b41e1f953c0289d.png", "8a27f3151d7ee8113efd92941c1767e0.png",
            "poster-tiles.png"};

    /** The camera screen, with the settings rows' preferences set too. */
    private CameraActivity openCamera() {
        // After the server come preference key and value pairs, which give the contact rows their
        // phone, phone text and mail.
        return AppDriver.openCamera(server, "ARisePhone", PHONE, "ARisePhoneText", PHONE_TEXT, "ARiseMail", MAIL);
    }

    /** The camera screen's settings button, and the screen it asks for. */
    private static SettingActivity openSettings(CameraActivity camera) {
        view(camera, "sa_layout_camera_interface_setting_btn").performClick();
        // The click only asks for SettingActivity. startNext turns that request into the screen
        // under test.
        return AppDriver.<SettingActivity>startNext(camera).get();
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * The stored-data total counts only the asset and poster folders, summed.
     */
    private static long storedSize(Activity activity) {
        return SAUtils.directorySize(FileManager.sharedManager().getAssetDirectory(activity))
                + SAUtils.directorySize(FileManager.sharedManager().getPosterDirectory(activity));
    }

    /** The camera recognises the circle entry and stores its files and its history row. */
    private CameraActivity cameraWithStoredEntry() throws Exception {
        final CameraActivity camera = openCamera();
        RecognitionTest.show(camera, server, new File(RecognitionTest.TARGETS, "circle.png"));
        // Recognition runs in the background, so the entry view appearing is the first sign that
        // it finished.
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        long size = 0;
        // The expected size is the sum of the four source files on the test server. For example,
        // sizes of 100, 200, 300 and 400 bytes give 1000.
        for (String name : ENTRY_FILES) {
            size += new File("stubs/server/data/files", name).length();
        }
        // This copy exists because the lambda below needs an effectively final value.
        final long expected = size;
        // The files arrive one by one, so the total must equal the expected sum exactly. With
        // three of the four stored it is smaller, and the wait goes on.
        AppDriver.waitUntil("the entry's files", () -> storedSize(camera) == expected);
        // The history row is written separately from the files, so it gets its own wait.
        AppDriver.waitUntil("the history", () -> !DbHelper.getInstance(camera).getHistory().isEmpty());
        return camera;
    }

    private static AlertDialog tapClearData(SettingActivity settings) {
        view(settings, "sa_section_activity_setting_data_usage_row_clear_data_ll").performClick();
        // The click shows the dialog rather than starting an activity, so the dialog is taken from
        // Robolectric's record of the last one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view that holds an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** J22: the SDK row, the contact rows from the app's preferences and the stored-data size. */
    @Test
    public void theSettingsScreenShowsTheSdkContactsAndStoredSize() throws Exception {
        CameraActivity camera = cameraWithStoredEntry();
        SettingActivity settings = openSettings(camera);

        assertEquals("SnapARise Mobile SDK", text(settings, "sa_section_activity_setting_about_us_row_sdk_title_tv"));
        assertEquals("Version 3.9(2)", text(settings, "sa_section_activity_setting_about_us_row_sdk_subtitle_tv"));
        assertEquals(PHONE_TEXT, text(settings, "sa_section_activity_setting_contact_us_row_phone_subtitle_tv"));
        assertEquals(MAIL, text(settings, "sa_section_activity_setting_contact_us_row_mail_subtitle_tv"));
        // The expected text is formatted with the same byteToString call the screen uses, so only
        // the byte count has to match.
        assertEquals(SAUtils.byteToString(storedSize(settings)),
                text(settings, "sa_section_activity_setting_data_usage_row_clear_data_subtitle_tv"));
        // Empty is the row's text when nothing is stored. This rules out the case where both sides
        // agree only because nothing was stored.
        assertFalse("Empty".equals(text(settings, "sa_section_activity_setting_data_usage_row_clear_data_subtitle_tv")));
    }

    /** J23: the homepage row opens the in-app browser at the homepage the app set. */
    @Test
    public void theHomepageRowOpensTheBrowser() {
        SettingActivity settings = openSettings(openCamera());
        view(settings, "sa_section_activity_setting_about_us_row_homepage_ll").performClick();
        SAWebBrowser browser = AppDriver.<SAWebBrowser>startNext(settings).get();
        // Running the main looper lets the browser's queued page load happen before its WebView is
        // inspected.
        ShadowLooper.idleMainLooper();

        // The browser is checked twice: once for the URL in its intent and once for the URL the
        // WebView actually loaded.
        assertEquals(server.fileUrl("page.html"), browser.getIntent().getStringExtra(SAWebBrowser.KEY_URL));
        WebView page = (WebView) view(browser, "sa_fragment_general_web_browser_wv");
        assertEquals(server.fileUrl("page.html"), shadowOf(page).getLastLoadedUrl());
    }

    /** J24: the guide row opens the guide with the app's two pages and the swipe gradient. */
    @Test
    public void theGuideRowShowsTheAppsGuidePages() {
        SettingActivity settings = openSettings(openCamera());
        assertEquals(View.VISIBLE, view(settings, "sa_activity_setting_section_how_to_use").getVisibility());
        view(settings, "sa_section_activity_setting_guide_row_guide_ll").performClick();
        GuideActivity guide = AppDriver.<GuideActivity>startNext(settings).get();
        ShadowLooper.idleMainLooper();

        ViewPager pager = (ViewPager) view(guide, "sa_activity_guide_view_pager");
        // The adapter count says there are two pages. The child count says both were created as
        // views, so each page can be checked below.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        int[] shownPages = new int[pager.getChildCount()];
        for (int i = 0; i < shownPages.length; i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            assertEquals(View.VISIBLE, page.getVisibility());
            shownPages[i] = shadowOf(page.getDrawable()).getCreatedFromResId();
        }
        // The pager's child order need not follow page order, so the resource ids are sorted
        // before they are compared.
        java.util.Arrays.sort(shownPages);
        assertArrayEquals(new int[] {R.drawable.sa_guide_page_1, R.drawable.sa_guide_page_2}, shownPages);
        assertEquals(View.VISIBLE, view(guide, "sa_activity_guide_gradient_filter").getVisibility());
    }

    /**
     * J25: clear data asks first; No keeps the files and the history, Yes deletes the asset and
     * poster folders and empties Recents and Favorites, and then nothing is stored.
     */
    @Test
    public void clearDataAsksThenDeletesTheFilesHistoryAndFavorites() throws Exception {
        CameraActivity camera = cameraWithStoredEntry();
        // Marking the entry as a favourite gives the bookmarks table one row next to the history
        // row, so clearing can be checked on both.
        view(camera, "sa_layout_entry_favorites_btn").performClick();
        DbHelper db = DbHelper.getInstance(camera);
        assertEquals(1, db.getBookmarks().size());
        SettingActivity settings = openSettings(camera);
        // The size is taken before the dialog opens. It must appear in the message, and it must be
        // unchanged after No.
        long stored = storedSize(settings);

        AlertDialog ask = tapClearData(settings);
        assertEquals(String.format("The application stores %s of data. Are you sure you want to delete all your data?",
                SAUtils.byteToString(stored)), message(ask));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's queued work so that any deletion wrongly started by No would happen
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        assertEquals(stored, storedSize(settings));
        assertEquals(1, db.getHistory().size());
        assertEquals(1, db.getBookmarks().size());

        // A second tap opens a new dialog, because the first one was dismissed.
        ask = tapClearData(settings);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        // Each file is checked in both folders, since an entry file may have been stored in either
        // one.
        for (String name : ENTRY_FILES) {
            assertFalse(name, new File(FileManager.sharedManager().getAssetDirectory(settings), name).exists());
            assertFalse(name, new File(FileManager.sharedManager().getPosterDirectory(settings), name).exists());
        }
        assertTrue(db.getHistory().isEmpty());
        assertTrue(db.getBookmarks().isEmpty());
        assertEquals("Empty", text(settings, "sa_section_activity_setting_data_usage_row_clear_data_subtitle_tv"));
        // After clearing, the same button gives a different message without a size, instead of
        // offering to delete zero bytes.
        assertEquals("Nothing is stored by the application.", message(tapClearData(settings)));
    }

    /** J26: the phone row dials the phone number, the mail row sends to the mail address. */
    @Test
    public void theContactRowsStartTheDialerAndMail() {
        SettingActivity settings = openSettings(openCamera());

        view(settings, "sa_section_activity_setting_contact_us_row_phone_ll").performClick();
        Intent dial = shadowOf(settings).getNextStartedActivity();
        // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; it does not
        // place the call.
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:" + PHONE, dial.getDataString());

        view(settings, "sa_section_activity_setting_contact_us_row_mail_ll").performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL holds an array of addresses, so a one-element array is expected.
        assertArrayEquals(new String[] {MAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
