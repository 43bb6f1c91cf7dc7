/*
 * Follows the bookmarks screen from the profile tab. It checks the first list against the seed's
 * two marks. It checks paging through twelve marks, the expiry-dependent highlight and a
 * pull-to-refresh that picks up a new mark. It checks the error panel, the retry, and the empty
 * panel. Marks are added by appending rows to the server's bookmarks array before or during a
 * test, and each AppRun resets that array to the seed.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /** Opens the bookmarks as a user does: the launcher, the profile tab, its bookmarks card. */
    private static void openFromProfile(AppRun app) {
        // Each await below waits for a server answer. A plain click only idles for 300 ms, which
        // may not be enough.
        app.launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
        app.click(R.id.tab_profile);
        assertTrue(app.await(() -> app.find(R.id.card_bookmarks) != null));
        app.click(R.id.card_bookmarks);
        // The progress bar being hidden or gone is taken as the end of the first load.
        assertTrue(app.await(() -> app.current instanceof Bookmarks && app.find(R.id.progress_bar) == null));
    }

    private static void bookmark(AppRun app, String... ads) throws Exception {
        // Each row marks one ad id for user 1001. These tests expect that user's marks to appear
        // in the signed-in list.
        for (String ad : ads) app.server.data.getJSONArray("bookmarks").put(new JSONObject().put("user", 1001).put("agahi", ad));
    }

    private static long[] ids(ListView list) {
        // getCount includes the footer row, so it is subtracted and only the bookmark rows' item
        // ids, which are the ad ids, are collected.
        long[] ids = new long[list.getCount() - list.getFooterViewsCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.getItemIdAtPosition(i);
        return ids;
    }

    @Test
    public void listsTheBookmarksAndOpensOne() throws Exception {
        AppRun app = new AppRun().signedIn();
        openFromProfile(app);
        ListView list = app.find(R.id.list_view);
        // The seed marks two ads, and the newer mark comes first.
        assertEquals("[7003, 7001]", java.util.Arrays.toString(ids(list)));
        assertTrue(app.shows("فروش ۲۰ تن آهن سنگین"));
        PostDetailTest.tapRow(app, 7001);
        assertTrue(app.await(() -> app.current instanceof Post_detail && app.shows("7001")));
    }

    @Test
    public void loadsToTheLastPageRefreshesAndHighlightsOnlyUnexpiredMarks() throws Exception {
        AppRun app = new AppRun().signedIn();
        bookmark(app, "7002", "7004", "7005", "7006", "7007", "7008", "7009", "7010", "7011", "7012");
        openFromProfile(app);
        ListView list = app.find(R.id.list_view);
        // Twelve marks plus the footer make 13. Waiting for that count means every page has been
        // appended.
        assertTrue(app.await(() -> list.getCount() == 13));
        // The ten added marks come newest first, then the seed's two. So position 3 holds 7009 and
        // position 7 holds 7005.
        assertEquals("[7012, 7011, 7010, 7009, 7008, 7007, 7006, 7005, 7004, 7002, 7003, 7001]", java.util.Arrays.toString(ids(list)));
        // After the last page the footer's loading view is no longer shown.
        assertNull(app.find(R.id.footer_loading));

        // A mark highlights its row until it expires: 7005's runs to 2030, 7009's ended in 2023.
        assertEquals(View.VISIBLE, list.getAdapter().getView(7, null, list).findViewById(R.id.trade_arrow).getVisibility());
        // getView with a null convertView builds a fresh row, so these checks do not depend on
        // which rows are on screen.
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.trade_arrow).getVisibility());

        bookmark(app, "7013");
        // The refresh listener is private, so it is read by reflection and called just as a pull
        // gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(app.find(R.id.swipe_refresh))).onRefresh();
        // The refresh reloads the list from the start, so the new 7013 mark is at the top and the
        // count rises to 14.
        assertTrue(app.await(() -> list.getCount() == 14));
        assertEquals(7013, list.getItemIdAtPosition(0));
    }

    @Test
    public void failedRequestRetriesAndAnEmptyListSaysSo() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Putting the path under gateway_timeouts makes the server fail requests to it, and the
        // screen shows its error text.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/bookmarks"));
        openFromProfile(app);
        assertTrue(app.shows("خطایی رخ داده است، دوباره امتحان کنید."));

        // JSONObject.put returns the object itself, so one chain both clears the failures and
        // empties the bookmarks before the retry.
        app.server.data.put("gateway_timeouts", new JSONArray()).put("bookmarks", new JSONArray());
        app.click(R.id.retry_button);
        assertTrue(app.await(() -> app.find(R.id.empty_layout) != null));
        // After a successful but empty answer, only the empty panel is shown. The error panel and
        // the list are both hidden.
        assertNull(app.find(R.id.error_layout));
        assertNull(app.find(R.id.list_view));
    }
}
