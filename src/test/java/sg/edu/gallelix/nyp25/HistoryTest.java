/*
 * Checks the history screen: its Recents and Favorites tabs, row recycling, selection and
 * deletion, reopening a stored entry in the native or nonnative viewer, and expired entries. Each
 * test first builds its data with recogniseAndFavourite. That helper drives the camera over target
 * pictures so that DbHelper stores one history row per recognition and one bookmark, for the first
 * target only. openHistory then taps the camera's history button and obtains the started
 * HistoryActivity through AppDriver.startNext. Rows come straight from the list adapter's getView,
 * and their views are found by resource name. The DbHelper singleton is read to check the database
 * alongside what the screen shows.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.AppDriver.view;
import static sg.edu.gallelix.nyp25.RecognitionTest.shown;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.history.HistoryActivity;
import com.veltabex.framework.arise.history.database.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    /** The camera recognises each target in turn; the first entry is also made a favourite. */
    private CameraActivity recogniseAndFavourite(String... targets) throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // With circle.png then half.png, the history grows to 1 and then to 2 rows. stored is a
        // final copy of i + 1 so that the lambda can use it.
        for (int i = 0; i < targets.length; i++) {
            final int stored = i + 1;
            RecognitionTest.show(camera, server, new File(RecognitionTest.TARGETS, targets[i]));
            AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
            // Waiting for the exact history size makes sure each store has finished before the
            // next target is shown. Without it, the counts could be read while a store is still
            // pending.
            AppDriver.waitUntil("the history", () -> DbHelper.getInstance(camera).getHistory().size() == stored);
            // Only the first target becomes a favourite, so the Favorites tab always ends up with
            // exactly one row.
            if (i == 0) {
                view(camera, "sa_layout_entry_favorites_btn").performClick();
            }
            // Closing the entry resumes scanning. The next show needs this, since it waits for a
            // fresh recognition query.
            view(camera, "sa_layout_entry_close_btn").performClick();
            AppDriver.waitUntil("scanning", () -> !shown(camera, "sa_activity_camera_layout_entry"));
        }
        return camera;
    }

    private HistoryActivity openHistory(CameraActivity camera) {
        view(camera, "sa_layout_camera_interface_history_btn").performClick();
        // The click only records an intent, and AppDriver.startNext turns the camera's next
        // started activity into the running HistoryActivity.
        return AppDriver.<HistoryActivity>startNext(camera).get();
    }

    private static ListView list(Activity history) {
        return (ListView) view(history, "sa_fragment_history_lv");
    }

    private static View row(Activity history, int position) {
        ListView list = list(history);
        // With a null convertView, each call inflates a new row that is not the one attached to
        // the ListView. The tests still click views inside it and rely on the listeners the
        // adapter binds.
        return list.getAdapter().getView(position, null, list);
    }

    private static View in(Activity activity, View row, String id) {
        // Ids are resolved by name in the activity's package and searched only within the given
        // row.
        return row.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static String footer(Activity history) {
        return ((TextView) view(history, "sa_fragment_history_footer_tv")).getText().toString();
    }

    private static void selectTab(HistoryActivity history, int index) {
        ((TabLayout) view(history, "sa_activity_history_tab_layout")).getTabAt(index).select();
        // The tab change updates the list through posted work, and idling the looper lets that
        // work run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    /** J18: Recents lists the recognised entries newest first; Favorites only the favourite. */
    @Test
    public void theHistoryScreenListsRecentsAndFavorites() throws Exception {
        // half.png is recognised last, so its "Direct link" entry is row 0 (newest first).
        // circle.png's "Tiles" entry is row 1 and is also the favourite.
        HistoryActivity history = openHistory(recogniseAndFavourite("circle.png", "half.png"));
        assertEquals(2, list(history).getAdapter().getCount());
        assertEquals("Showing 2 items", footer(history));
        View newest = row(history, 0);
        assertEquals("Direct link", ((TextView) in(history, newest, "sa_row_history_entry_title")).getText().toString());
        assertTrue(((TextView) in(history, newest, "sa_row_history_entry_viewtime")).getText().length() > 0);
        final ImageView thumbnail = (ImageView) in(history, newest, "sa_row_history_entry_thumbnail");
        // The thumbnail loads asynchronously, so its drawable is polled instead of checked at
        // once.
        AppDriver.waitUntil("the thumbnail", () -> thumbnail.getDrawable() != null);

        // Tab index 1 is Favorites, and it holds only the one entry that was favourited.
        selectTab(history, 1);
        assertEquals(1, list(history).getAdapter().getCount());
        assertEquals("Tiles", ((TextView) in(history, row(history, 0), "sa_row_history_entry_title")).getText().toString());
    }

    /** J19: a row view the list recycles for another entry shows that entry's own selection. */
    @Test
    public void aRecycledRowShowsItsOwnEntrysSelection() throws Exception {
        HistoryActivity history = openHistory(recogniseAndFavourite("circle.png", "half.png"));
        ListView list = list(history);
        View row = row(history, 0);
        // Clicking the right-hand section selects the entry at position 0.
        in(history, row, "sa_row_history_entry_section_right").performClick();
        // Row 0's selected view is passed back as convertView for position 1. The adapter must
        // then re-bind entry 1's own unselected state instead of keeping the icon left over from
        // row 0.
        list.getAdapter().getView(1, row, list);
        int unselected = history.getResources().getIdentifier("sa_history_ic_delete_unselected", "drawable", history.getPackageName());
        // getCreatedFromResId names the resource the drawable was loaded from, which distinguishes
        // the unselected icon from the selected one.
        assertEquals(unselected, shadowOf(((ImageView) in(history, row, "sa_row_history_entry_select_btn")).getDrawable()).getCreatedFromResId());
    }

    /** J19: two selected rows are deleted after the confirmation, from their tab only. */
    @Test
    public void selectedEntriesAreDeletedAfterConfirming() throws Exception {
        HistoryActivity history = openHistory(recogniseAndFavourite("circle.png", "half.png"));
        final View delete = view(history, "sa_fragment_history_delete_btn");
        // With nothing selected, the delete button is hidden.
        assertEquals(View.GONE, delete.getVisibility());
        in(history, row(history, 0), "sa_row_history_entry_section_right").performClick();
        in(history, row(history, 1), "sa_row_history_entry_section_right").performClick();
        // The button must be both visible and clickable once two entries are selected, and it may
        // take a while to get there, so it is polled.
        AppDriver.waitUntil("the delete button", () -> delete.getVisibility() == View.VISIBLE && delete.isClickable());

        delete.performClick();
        // The confirmation is taken as the most recent dialog, and its positive button confirms
        // the deletion.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list(history).getAdapter().getCount());
        assertEquals("No item found", footer(history));
        // The one bookmark survives, which shows that deleting in Recents touches only the history
        // rows.
        assertEquals(1, DbHelper.getInstance(history).getBookmarks().size());
    }

    /** J20: a stored entry opens again (native viewer), back on top of the history. */
    @Test
    public void aStoredEntryOpensAgain() throws Exception {
        HistoryActivity history = openHistory(recogniseAndFavourite("circle.png", "half.png"));
        // Row 1 is the older circle.png entry, e-tiles, and opening it must move it back to the
        // top of the history.
        in(history, row(history, 1), "sa_row_history_entry_container_rl").performClick();
        AppDriver.waitUntil("the entry on top", () -> "e-tiles".equals(
                DbHelper.getInstance(history).getHistory().get(0).get("id")));
        final Activity viewer = AppDriver.startNext(history).get();
        assertEquals("com.veltabex.framework.arise.history.HistoryEntryViewer", viewer.getClass().getName());
        final ImageView poster = (ImageView) view(viewer, "sa_activity_history_entry_viewer_poster_iv");
        AppDriver.waitUntil("the poster", () -> poster.getDrawable() != null);
        assertTrue(shown(viewer, "sa_activity_history_entry_viewer_layout_entry"));
        // The viewer builds the same four asset views that the camera's entry shows for e-tiles.
        assertEquals(4, ((android.view.ViewGroup) view(viewer, "sa_layout_entry_assets_rl")).getChildCount());
    }

    /** J20 on a device without the native library: the nonnative entry screen. */
    @Test
    public void aStoredEntryOpensInTheNonnativeScreen() throws Exception {
        HistoryActivity history = openHistory(recogniseAndFavourite("circle.png"));
        // The ABI list is changed only after the history is built, so only the reopening runs as
        // if the native library were absent. SdkState.newConfigs is called after the change.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        SdkState.newConfigs();
        in(history, row(history, 0), "sa_row_history_entry_container_rl").performClick();
        final Activity viewer = AppDriver.startNext(history).get();
        assertEquals("com.veltabex.framework.arise.nonnative.HistoryEntryActivity", viewer.getClass().getName());
        final ImageView poster = (ImageView) view(viewer, "sa_activity_history_entry_nonnative_poster_iv");
        AppDriver.waitUntil("the poster", () -> poster.getDrawable() != null);
        assertTrue(shown(viewer, "sa_activity_history_entry_nonnative_entry_layout"));
    }

    /** J21: an entry past its endDate shows the expired icon; a tap offers to delete it. */
    @Test
    public void anExpiredEntryOffersToBeDeleted() throws Exception {
        // ring.png is recognised last, so its entry is row 0; it is the one past its endDate,
        // while circle.png's e-tiles entry is not.
        HistoryActivity history = openHistory(recogniseAndFavourite("circle.png", "ring.png"));
        View expired = row(history, 0);
        assertEquals(View.VISIBLE, in(history, expired, "sa_row_history_entry_expired_iv").getVisibility());
        assertEquals(View.GONE, in(history, row(history, 1), "sa_row_history_entry_expired_iv").getVisibility());

        in(history, expired, "sa_row_history_entry_container_rl").performClick();
        ShadowLooper.idleMainLooper();
        // Tapping an expired row must start no activity and offer a dialog instead.
        assertTrue(shadowOf(history).peekNextStartedActivity() == null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        // Accepting the offer deletes the expired entry, which leaves only e-tiles in both the
        // list and the database.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list(history).getAdapter().getCount());
        assertEquals("e-tiles", DbHelper.getInstance(history).getHistory().get(0).get("id"));
    }
}
