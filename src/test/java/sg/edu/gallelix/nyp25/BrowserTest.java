/*
 * Drives the in-app browser and its viewers under Robolectric, opened either from a camera entry's
 * tiles or from SAUtils.Url.openInAppBrowser, and checks what each viewer shows, how its toolbar
 * buttons follow its state and when it closes. Helpers start the app or camera against the
 * inherited test server and let AppDriver start the activity that was asked for. They then play
 * the WebView engine's or video player's part by calling the clients and listeners the viewer
 * registered on Robolectric's shadows. Tests that leave a viewer while a timer or HTTP call is
 * pending swap the default uncaught exception handler to collect thread crashes, and restore it
 * afterwards.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.AppDriver.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;
import com.veltabex.framework.arise.videoplayer.YouTubeVideoPlayer;
import com.veltabex.framework.arise.webbrowser.SAFragmentPdfReader;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTest {

    /**
     * Local folder whose files are compared with what the viewers show or download for the same
     * names from the server; the path is relative to the working directory of the test run.
     */
    private static final File FILES = new File("stubs/server/data/files");

    /** The camera sees the target, its entry shows, and the user taps its asset tile (index in the entry's assets). */
    private CameraActivity tapAsset(String target, int asset) throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // Recognition has to return the target's entry before its tiles exist, so the image is
        // shown first and the entry layout awaited.
        RecognitionTest.show(camera, server, new File(RecognitionTest.TARGETS, target));
        AppDriver.waitUntil("the entry", () -> RecognitionTest.shown(camera, "sa_activity_camera_layout_entry"));
        ((ViewGroup) view(camera, "sa_layout_entry_assets_rl")).getChildAt(asset).performClick();
        // Only the browser's intent is recorded at this point; startBrowser is what creates the
        // activity from it.
        AppDriver.waitUntil("the browser", () -> shadowOf(camera).peekNextStartedActivity() != null);
        return camera;
    }

    /** Starts the in-app browser the activity asked for, as the system would, with its viewer. */
    private static ActivityController<SAWebBrowser> startBrowser(Activity from) {
        final ActivityController<SAWebBrowser> screen = AppDriver.startNext(from);
        // The viewer fragment is added after the activity starts, so an empty fragment list means
        // the viewer's views cannot be looked up yet.
        AppDriver.waitUntil("the viewer", () -> screen.get().getSupportFragmentManager().getFragments().size() > 0);
        return screen;
    }

    /** The app opens the URL in-app (SAUtils.Url.openInAppBrowser, as assets and links do). */
    private SAWebBrowser open(String url, boolean callback) {
        // A delay of -1 is what the three-argument open passes through when no delay is wanted,
        // and get() unwraps the started activity.
        return open(url, callback, -1).get();
    }

    /** The same with the callback's delay in seconds: the started browser, to pause or leave. */
    private ActivityController<SAWebBrowser> open(String url, boolean callback, int delay) {
        MainActivity main = AppDriver.startApp(AppDriver.serverPreferences(server));
        // The browser is asked for on the main activity, and startBrowser then creates it from
        // that activity's recorded intent.
        SAUtils.Url.openInAppBrowser(main, url, true, callback, delay);
        return startBrowser(main);
    }

    /** The video view's player reports the clip prepared (the VideoView has its MediaPlayer by then). */
    private static ShadowVideoView prepared(SAWebBrowser browser) {
        VideoView video = (VideoView) view(browser, "sa_fragment_media_player_video_view");
        // A device's VideoView holds its player by the time onPrepared fires, so the private field
        // is filled before the listener runs.
        ReflectionHelpers.setField(video, "mMediaPlayer", new MediaPlayer());
        // Calls the prepared listener the viewer registered, as the player would once the clip is
        // ready.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        return shadowOf(video);
    }

    /**
     * The markup the WebView engine shows for the data it was last given: loadData's text is read
     * as a data: URL, which a '#' ends.
     */
    private static String shownPage(WebView webView) {
        ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
        // getLastLoadData is null when the viewer used loadDataWithBaseURL instead, whose text
        // needs no cut; for "<p>a</p>#x" the split keeps "<p>a</p>", and text without '#' comes
        // back whole.
        return data != null ? data.data.split("#")[0] : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Whether a thread whose name starts so is alive, other than the given ones. */
    private static boolean running(String name, Set<Thread> others) {
        // getAllStackTraces gives the threads alive at this moment, so each call sees a fresh set.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads in others existed before the test, so only threads the viewer started count;
            // java.util.Timer names its threads "Timer-" followed by a number.
            if (thread.getName().startsWith(name) && !others.contains(thread)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user leaves the browser with back while its viewer waits on a thread whose name starts
     * so (its timer, or the server's answer): when that wait is over no thread has died of an
     * exception, which on a device closes the app.
     */
    private static void leaveWhileWaiting(ActivityController<SAWebBrowser> screen, String name, Set<Thread> others) {
        // The handler runs on the dying thread while the test thread reads the list, so a
        // concurrent list is used.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // Recording instead of the default handler keeps a crash on a background thread from
        // passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Back is pressed only once the thread exists, so the viewer is truly mid-wait when it
            // is left.
            AppDriver.waitUntil("the viewer waiting", () -> running(name, others));
            screen.get().onBackPressed();
            // The controller does not follow the finish that back asks for, so the lifecycle is
            // driven to destroy by hand.
            screen.pause().stop().destroy();
            // The thread must end before the check, or its callback could still run and crash
            // after the assertion.
            AppDriver.waitUntil("the wait over", () -> !running(name, others));
        } finally {
            // Restored in finally so a timed-out wait does not leave the recording handler for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        // Comparing with an empty list makes a failure print the recorded exceptions.
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * What the WebView engine does for a page it loads: fetches it, adds it to the history when it
     * is a new one, then reports start, title and end to the clients.
     */
    private static void engineLoads(WebView webView, String url, boolean newEntry) throws Exception {
        String html;
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            // The "\\A" delimiter matches only the input's start, so next() returns the whole page
            // fetched from the server.
            html = in.useDelimiter("\\A").next();
        }
        ShadowWebView engine = shadowOf(webView);
        // Going back or forward revisits an entry already in the history, so callers pass false
        // then and the list is not grown.
        if (newEntry) {
            engine.pushEntryToHistory(url);
        }
        engine.getWebViewClient().onPageStarted(webView, url, null);
        // Adding 7 skips the "<title>" tag itself: "<title>Ab</title>" gives "Ab"; a page without
        // a title throws here.
        engine.getWebChromeClient().onReceivedTitle(webView, html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        // Start, title and finish are reported in the engine's order, since the browser updates
        // its toolbar on each.
        engine.getWebViewClient().onPageFinished(webView, url);
    }

    /** The user taps the toolbar button of the menu item. */
    private static void tap(SAWebBrowser browser, MenuItem item) {
        // The item's toolbar button carries the item id; performClick returns false when no click
        // listener ran, which fails the test.
        assertTrue(view(browser, "sa_activity_web_browser_toolbar").findViewById(item.getItemId()).performClick());
        // Runs whatever the click posted to the main looper before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** The item is enabled or not, and shows the icon of that state. */
    private static void assertButton(SAWebBrowser browser, MenuItem item, boolean enabled, String icon) {
        assertEquals(enabled, item.isEnabled());
        // The icon's resource id is looked up by its name; the drawable instances differ, so
        // pixels are compared with sameAs.
        int id = browser.getResources().getIdentifier(icon, "drawable", browser.getPackageName());
        assertTrue(icon, ((BitmapDrawable) item.getIcon()).getBitmap().sameAs(BitmapFactory.decodeResource(browser.getResources(), id)));
    }

    /**
     * Each arrow must have both its enabled state and the matching enabled or disabled icon.
     */
    private static void assertBackAndForward(SAWebBrowser browser, boolean back, boolean forward) {
        assertButton(browser, browser.getBackwardMenuItem(), back,
                back ? "sa_ic_arrow_back_white_24dp" : "sa_ic_arrow_back_white_disable_24dp");
        assertButton(browser, browser.getForwardMenuItem(), forward,
                forward ? "sa_ic_arrow_forward_white_24dp" : "sa_ic_arrow_forward_white_disable_24dp");
    }

    private static Toolbar toolbar(SAWebBrowser browser) {
        return (Toolbar) view(browser, "sa_activity_web_browser_toolbar");
    }

    /** J27: an entry's page button opens the page; refresh reloads, back and forward follow its history. */
    @Test
    public void aPageButtonOpensTheBrowserWhoseButtonsFollowTheHistory() throws Exception {
        // Tile 0 of the circle target's entry opens page.html in-app.
        CameraActivity camera = tapAsset("circle.png", 0); // asset 101: page.html, in-app
        SAWebBrowser browser = startBrowser(camera).get();
        WebView webView = (WebView) view(browser, "sa_fragment_general_web_browser_wv");
        String page = server.fileUrl("page.html");
        String second = server.fileUrl("page2.html");
        // The browser asked the WebView for the page before any engine callback.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        engineLoads(webView, page, true);
        assertEquals("Stand-in page", toolbar(browser).getTitle().toString());
        // A history of one entry leaves neither arrow enabled.
        assertBackAndForward(browser, false, false);
        assertButton(browser, browser.getRefreshMenuItem(), true, "sa_ic_refresh_white_24dp");
        tap(browser, browser.getRefreshMenuItem());
        // Refresh goes to WebView.reload, counted by the shadow.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The user follows the page's link to the second page.
        engineLoads(webView, second, true);
        assertEquals("Stand-in second page", toolbar(browser).getTitle().toString());
        // With two entries and the second current, only back is enabled.
        assertBackAndForward(browser, true, false);

        tap(browser, browser.getBackwardMenuItem());
        // Back moves the history's current item to the first page before any load is reported.
        assertEquals(page, webView.copyBackForwardList().getCurrentItem().getUrl());
        // The first page is already in the history, so this load adds no entry.
        engineLoads(webView, page, false);
        // Standing on the first of two entries, only forward is enabled.
        assertBackAndForward(browser, false, true);

        tap(browser, browser.getForwardMenuItem());
        assertEquals(second, webView.copyBackForwardList().getCurrentItem().getUrl());
    }

    /** J27 with J8: a direct link with callback and a delay of 3 s closes the browser after 3 s. */
    @Test
    public void aDirectLinkWithCallbackClosesTheBrowserAfterItsDelay() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // The half target's entry is a direct link that starts the browser without showing an
        // entry, so the wait is on the started activity.
        RecognitionTest.show(camera, server, new File(RecognitionTest.TARGETS, "half.png"));
        AppDriver.waitUntil("the direct link", () -> shadowOf(camera).peekNextStartedActivity() != null);
        SAWebBrowser browser = startBrowser(camera).get();
        WebView webView = (WebView) view(browser, "sa_fragment_general_web_browser_wv");

        // Loads whatever URL the browser asked for; the delay counts from this load.
        engineLoads(webView, shadowOf(webView).getLastLoadedUrl(), true);
        // 2900 ms after the load is still short of the 3 s delay.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(browser.isFinishing());
        // The further 100 ms reaches 3000 ms, when the close runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(browser.isFinishing());

        // The blank page the close loads starts no second close.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // Clearing the flag lets a second close show up in the later check.
        shadowOf(browser).resetIsFinishing();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
        // A full 3000 ms is idled so any delay started by the blank page would have run.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertFalse(browser.isFinishing());
    }

    /** J28: a PNG opens the image viewer showing that image. */
    @Test
    public void aPngOpensTheImageViewer() {
        String picture = server.fileUrl("picture.png");
        SAWebBrowser browser = open(picture, false);

        WebView webView = (WebView) view(browser, "sa_fragment_image_viewer_wv");
        // The image viewer shows a page built around an img tag whose src is the file's URL.
        assertTrue(shownPage(webView).contains("<img class=\"image-centered\" src=\"" + picture + "\""));
        // The title is the URL's last path segment.
        assertEquals("picture.png", toolbar(browser).getTitle().toString());
    }

    /** J29: an entry's video tile plays its clip at once. */
    @Test
    public void aVideoTilePlaysItsClip() throws Exception {
        // Tile 2 of the circle target's entry opens clip.mp4 in-app.
        SAWebBrowser browser = startBrowser(tapAsset("circle.png", 2)).get(); // asset 103: clip.mp4, in-app
        assertEquals(server.fileUrl("clip.mp4"), shadowOf((VideoView) view(browser, "sa_fragment_media_player_video_view")).getVideoURIString());
        // START after the prepared callback means the viewer begins playback as soon as the clip
        // is ready.
        assertEquals(ShadowVideoView.START, prepared(browser).getCurrentVideoState());
    }

    /** J29: with callback the player closes when the clip ends; a player error shows a dialog whose button closes it. */
    @Test
    public void thePlayerClosesOnCompletionWithCallbackAndAfterAnError() {
        String clip = server.fileUrl("clip.mp4");
        SAWebBrowser browser = open(clip, true);
        ShadowVideoView player = shadowOf((VideoView) view(browser, "sa_fragment_media_player_video_view"));
        // Opened with callback, the clip's end finishes the browser.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(browser.isFinishing());

        browser = open(clip, false);
        player = shadowOf((VideoView) view(browser, "sa_fragment_media_player_video_view"));
        // Returning true tells the player the error was handled.
        assertTrue(player.getOnErrorListener().onError(new MediaPlayer(),
                MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is the message for the error's kind and the one for its extra code,
        // joined by a newline.
        assertEquals(LangPrefs.sharedPrefs().errMsgMediaPlayerServerDied + "\n" + LangPrefs.sharedPrefs().errMsgMediaPlayerIo,
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(browser.isFinishing());
    }

    /** J29: a clip paused with the screen plays on when it comes back; back on the player's controls leaves once. */
    @Test
    public void aPausedClipPlaysOnAndBackOnItsControlsLeavesOnce() {
        ActivityController<SAWebBrowser> screen = open(server.fileUrl("clip.mp4"), false, -1);
        ShadowVideoView player = prepared(screen.get());
        // Pausing and resuming the screen leaves the clip in START again, so playback is restarted
        // on resume.
        screen.pause().resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The VideoView's controls are held in its private field, so reflection fetches them.
        MediaController controls = ReflectionHelpers.getField(view(screen.get(), "sa_fragment_media_player_video_view"), "mMediaController");
        // Back is acted on at key down.
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        // Clearing the flag shows whether the key up finishes a second time.
        shadowOf(screen.get()).resetIsFinishing();
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.get().isFinishing());
    }

    /** J28-J31: leaving a viewer before its callback's delay, or a text while it loads, crashes nothing. */
    @Test
    public void leavingAViewerBeforeItsDelayOrItsTextCrashesNothing() {
        // Snapshot of the threads alive before any viewer opens, so running ignores them.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        // Each viewer below is opened with callback and a 1 s delay, whose countdown runs on a
        // Timer thread.
        leaveWhileWaiting(open(server.fileUrl("picture.png"), true, 1), "Timer-", others);
        ActivityController<SAWebBrowser> player = open(server.fileUrl("clip.mp4"), true, 1);
        prepared(player.get());
        leaveWhileWaiting(player, "Timer-", others);
        leaveWhileWaiting(open(server.fileUrl("note.txt"), true, 1), "Timer-", others);
        leaveWhileWaiting(open(server.fileUrl("doc.pdf"), true, 1), "Timer-", others);
        // A 1 s answer delay keeps the text's request thread waiting long enough to leave during
        // it.
        server.setDelayMillis(1000);
        // OkHttp names the thread running a call "OkHttp " followed by the request's URL.
        leaveWhileWaiting(open(server.fileUrl("note.txt"), false, -1), "OkHttp " + server.fileUrl("note.txt"), others);
    }

    /** J30: a text file is shown as its text. */
    @Test
    public void aTextFileIsShownAsText() throws Exception {
        final SAWebBrowser browser = open(server.fileUrl("note.txt"), false);
        // The expected text is the served file read as UTF-8.
        final String text = new String(Files.readAllBytes(new File(FILES, "note.txt").toPath()), StandardCharsets.UTF_8);
        // The text arrives after a download, so the check is repeated until it appears.
        AppDriver.waitUntil("the text", () -> text.equals(((TextView) view(browser, "sa_fragment_text_viewer_tv")).getText().toString()));
    }

    /** J31: a PDF is downloaded beside the reader's page, which is loaded; its page changes drive subtitle and arrows. */
    @Test
    public void aPdfOpensInTheReaderWhosePageChangesDriveTheArrows() throws Exception {
        final SAWebBrowser browser = open(server.fileUrl("doc.pdf"), false);
        final WebView webView = (WebView) view(browser, "sa_fragment_pdf_reader_wv");
        final File folder = FileManager.sharedManager().getPdfFolder(browser);
        // The reader loads its page from the PDF folder through a file: URL.
        final String index = Uri.fromFile(new File(folder, "index.html")).toString();
        AppDriver.waitUntil("the reader's page", () -> index.equals(shadowOf(webView).getLastLoadedUrl()));

        // The PDF is saved in the same folder as tmp.pdf, byte for byte as served.
        assertArrayEquals(Files.readAllBytes(new File(FILES, "doc.pdf").toPath()), Files.readAllBytes(new File(folder, "tmp.pdf").toPath()));
        // The reader's scripts and style are copied into the folder; each must be non-empty.
        for (String name : new String[] {"pdf.js", "pdf.worker.js", "compatibility.js", "pdffile.js", "customview.js", "css/customview.css"}) {
            assertTrue(name, new File(folder, name).length() > 0);
        }

        // The page reports its page change on the WebView's bridge thread.
        final SAFragmentPdfReader.PdfReaderJavascriptReaderInterface bridge =
                (SAFragmentPdfReader.PdfReaderJavascriptReaderInterface) shadowOf(webView).getJavascriptInterface("SAPdfReader");
        // The first argument is the page count and the second the current page: ("3", "2") gives
        // "Page: 2 / 3".
        Thread page = new Thread(() -> bridge.onPageChanged("3", "2"));
        page.start();
        // Joining first ensures the call has finished before the main looper runs what it posted.
        page.join();
        ShadowLooper.idleMainLooper();
        assertEquals("Page: 2 / 3", toolbar(browser).getSubtitle().toString());
        // Page 2 of 3 leaves both a previous and a next page, so both arrows are enabled.
        assertBackAndForward(browser, true, true);

        tap(browser, browser.getBackwardMenuItem());
        // The arrows turn pages by evaluating the reader page's functions instead of moving the
        // WebView's history.
        assertEquals("goPrevious();", shadowOf(webView).getLastEvaluatedJavascript());
        tap(browser, browser.getForwardMenuItem());
        assertEquals("goNext();", shadowOf(webView).getLastEvaluatedJavascript());

        // Page 3 of 3 has no next page, so forward becomes disabled while back stays enabled.
        bridge.onPageChanged("3", "3");
        assertBackAndForward(browser, true, false);
    }

    /** J32: a YouTube embed link opens the YouTube player on that video. */
    @Test
    public void aYouTubeLinkOpensTheYouTubePlayer() {
        MainActivity main = AppDriver.startApp(AppDriver.serverPreferences(server));
        // The two-argument overload opens the embed link, which goes to the YouTube player instead
        // of SAWebBrowser.
        SAUtils.Url.openInAppBrowser(main, "https://www.youtube.com/embed/M7lc1UVf-VE");
        YouTubeVideoPlayer player = AppDriver.<YouTubeVideoPlayer>startNext(main).get();

        // The player's content view has the WebView as its first child.
        WebView webView = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // autoplay=1 is appended so the video starts on load.
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE?autoplay=1", shadowOf(webView).getLastLoadedUrl());
    }

    /** J33: tel:/ links open the dialer, mailto: links the mail app. */
    @Test
    public void phoneAndMailLinksOpenTheSystemApps() {
        MainActivity main = AppDriver.startApp(AppDriver.serverPreferences(server));
        // The slash after "tel:" is dropped from the intent's data.
        SAUtils.Url.openInAppBrowser(main, "tel:/6561234567");
        // getNextStartedActivity removes the intent it returns, so the next call sees the mail
        // intent.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:6561234567", dial.getDataString());

        SAUtils.Url.openInAppBrowser(main, "mailto:info@example.com");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
    }
}
