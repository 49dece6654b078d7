/*
 * Checks the SDK's history and bookmark store through DbHelper. History is filled by running
 * AddHistoryTask on parsed recognition results and read back newest first, while bookmarks are
 * written directly. Each case resets SdkState first so entries from earlier cases don't count.
 */
package com.veltabex.framework.arise.history.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.edu.gallelix.nyp25.SdkState;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses a minimal result whose id, name and poster address all derive from id, so entry("a")
     * has the name Entry a.
     */
    private static ImageRecognitionResponse.Result entry(String id) throws Exception {
        return new ObjectMapper().readValue("{\"isnap_id\":\"" + id + "\",\"name\":\"Entry " + id
                + "\",\"poster_url\":\"http://127.0.0.1/" + id + ".png\"}", ImageRecognitionResponse.Result.class);
    }

    private void addToHistory(String id) throws Exception {
        // get() blocks until the task has written the row, and the 2 ms sleep keeps consecutive
        // view times distinct so the newest-first order is strict.
        new AddHistoryTask(context).execute(entry(id)).get();
        Thread.sleep(2); // view times are in milliseconds
    }

    @Test
    public void historyKeepsEachEntryOnceNewestFirstUpToTheCap() throws Exception {
        SdkState.reset();
        addToHistory("a");
        addToHistory("b");
        // Adding a again replaces its row instead of adding a second one, and moves it to the
        // front.
        addToHistory("a");
        List<Map<String, String>> history = DbHelper.getInstance(context).getHistory();
        assertEquals(2, history.size());
        assertEquals("a", history.get(0).get("id"));
        assertEquals("Entry a", history.get(0).get("title"));
        assertTrue(history.get(0).get("arContent").contains("\"isnap_id\":\"a\""));
        assertTrue(Long.parseLong(history.get(0).get("viewtime")) > Long.parseLong(history.get(1).get("viewtime")));

        for (int i = 0; i < 20; i++) {
            addToHistory("n" + i);
        }
        history = DbHelper.getInstance(context).getHistory();
        // There are now 22 distinct ids (a, b, n0 to n19); the cap of 15 keeps only the newest,
        // n19 down to n5, and drops a, b and n0 to n4.
        assertEquals(15, history.size());
        assertEquals("n19", history.get(0).get("id"));
        assertEquals("n5", history.get(14).get("id"));
    }

    @Test
    public void aBookmarkIsStoredOnce() throws Exception {
        SdkState.reset();
        DbHelper db = DbHelper.getInstance(context);
        assertFalse(db.isBookmarked("a"));
        // The same bookmark added twice is stored once, and bookmarking writes nothing into
        // history.
        db.addToBookmark("a", "Entry a", "", "{}");
        db.addToBookmark("a", "Entry a", "", "{}");
        assertTrue(db.isBookmarked("a"));
        assertEquals(1, db.getBookmarks().size());
        assertTrue(db.getHistory().isEmpty());
    }
}
