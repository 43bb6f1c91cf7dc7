/*
 * Tests the screen that lists the user's own ads in status tabs, and the actions dialog behind
 * each row: view, pay, edit, update, sold and cancel. `ids` reads the list's item ids as a
 * bracketed string, so each expectation names the exact order shown. The server's seed ads are
 * altered before `open` to set up the limits, paging and gateway failures under test.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

import server.StandInServer;

/**
 * My ads. No code of the app reaches this screen (only a WebView page in "specialize" mode
 * returns here, and only this screen opens that mode), so it is started by an intent to its
 * registered activity, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPostsTest {
    private static AppRun open(AppRun app) {
        app.start(new Intent(RuntimeEnvironment.getApplication(), User_posts.class));
        // The screen is ready once its loading bar is gone.
        assertTrue(app.await(() -> app.find(R.id.loading_pbar) == null));
        return app;
    }

    private static String ids(AppRun app) {
        ListView list = app.find(R.id.order_list);
        // Footer views, such as the load-more row, are left out of the count, so only ads are
        // listed.
        long[] ids = new long[list.getCount() - list.getFooterViewsCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.getItemIdAtPosition(i);
        // `Arrays.toString` gives the "[a, b]" form that every test compares against.
        return Arrays.toString(ids);
    }

    /** Taps the row of this ad, which opens the actions dialog. */
    private static void tapAd(AppRun app, long id) {
        PostDetailTest.tapRow(app, id);
        assertTrue(app.find(R.id.view_button) != null || app.find(R.id.pay_button) != null);
    }

    @Test
    public void listsMyAdsOnceAndViewOpensTheAd() throws Exception {
        AppRun app = open(new AppRun().signedIn());
        // The active tab lists each ad once, in the order the server serves them.
        assertEquals("[7015, 7010, 7004, 7006]", ids(app));
        tapAd(app, 7010);
        app.tap("مشاهده آگهی");
        assertTrue(app.await(() -> app.current instanceof Post_detail && app.shows("فروش ۱۰ تن آهن قراضه سنگین")));
    }

    @Test
    public void payAndEditOpenTheirPagesAndEditKeepsEachAdsTypeAcrossTabs() throws Exception {
        AppRun app = open(new AppRun().signedIn());
        tapAd(app, 7010);
        app.find(R.id.pay_button).performClick();
        Intent pay = shadowOf(app.current).getNextStartedActivity();
        assertEquals(WebView.class.getName(), pay.getComponent().getClassName());
        // Paying opens the app's `WebView` screen on the ad's pay URL in "payment" mode.
        assertEquals(StandInServer.BASE + "/pay/agahi/7010", pay.getStringExtra("url"));
        assertEquals("payment", pay.getStringExtra("pageMode"));

        // A pending ad (the server's label) offers pay, edit and end only.
        tapAd(app, 7015);
        assertNull(app.find(R.id.view_button));
        assertNull(app.find(R.id.update_button));
        assertNull(app.find(R.id.cancel_button));
        app.find(R.id.edit_button).performClick();
        Intent edit = shadowOf(app.current).getNextStartedActivity();
        assertEquals(New_post.class.getName(), edit.getComponent().getClassName());
        assertEquals(3, edit.getIntExtra("page_mode", 0));
        assertEquals(7015, edit.getIntExtra("edit_post_id", 0));

        app.tap("غیرفعال");
        assertTrue(app.await(() -> ids(app).equals("[7002, 7016]")));
        app.tap("فعال");
        tapAd(app, 7004);
        app.find(R.id.edit_button).performClick();
        edit = shadowOf(app.current).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("page_mode", 0));
        assertEquals(7004, edit.getIntExtra("edit_post_id", 0));
    }

    @Test
    public void updateRenewsTheAd() throws Exception {
        AppRun app = open(new AppRun().signedIn());
        tapAd(app, 7006);
        app.tap("بروزرسانی آگهی");
        // An updated ad moves to the top of the active list and is published today.
        assertTrue(app.await(() -> ids(app).equals("[7006, 7015, 7010, 7004]")));
        assertEquals("آگهی با موفقیت بروز رسانی شد.", ShadowToast.getTextOfLatestToast());
        assertEquals(LocalDate.now().toString(), app.server.find("ads", "agahi_id", "7006").getString("published"));
    }

    @Test
    public void updateLimitsShowTheirMessages() throws Exception {
        AppRun app = new AppRun().signedIn();
        String today = LocalDate.now().toString();
        // Two updates already made today bring ad 7006 to its plan's limit.
        app.server.find("ads", "agahi_id", "7006").put("updates", new JSONArray().put(today).put(today));
        open(app);
        tapAd(app, 7006);
        app.tap("بروزرسانی آگهی");
        assertTrue(app.await(() -> app.shows("شما در پلن نقره ای مجاز به 2 بار بروزرسانی آگهی هستید!")));
        app.tap("باشه");

        tapAd(app, 7010);
        app.tap("بروزرسانی آگهی");
        assertTrue(app.await(() -> app.shows("شما در یک روز مجاز به ۲ بار بروزرسانی آگهی هستید!")));
        assertEquals(2, app.server.find("ads", "agahi_id", "7006").getJSONArray("updates").length());
        // Neither refused update is recorded, so 7006 keeps two updates and 7010 still has none.
        assertTrue(app.server.find("ads", "agahi_id", "7010").isNull("updates"));
    }

    @Test
    public void soldEndsTheDealAndMovesTheAdToInactive() throws Exception {
        AppRun app = open(new AppRun().signedIn());
        tapAd(app, 7010);
        app.tap("فروخته شد");
        assertTrue(app.await(() -> ids(app).equals("[7015, 7004, 7006]")));
        app.tap("غیرفعال");
        // The sold ad leaves the active tab and is listed first under inactive, with status
        // "finished".
        assertTrue(app.await(() -> ids(app).equals("[7010, 7002, 7016]")));
        assertEquals("finished", app.server.find("ads", "agahi_id", "7010").getString("status"));
    }

    @Test
    public void cancelMovesTheAdToInactive() throws Exception {
        AppRun app = open(new AppRun().signedIn());
        tapAd(app, 7004);
        app.tap("لغو آگهی");
        assertTrue(app.await(() -> ids(app).equals("[7015, 7010, 7006]")));
        app.tap("غیرفعال");
        // A cancelled ad moves the same way, with status "cancelled".
        assertTrue(app.await(() -> ids(app).equals("[7004, 7002, 7016]")));
        assertEquals("cancelled", app.server.find("ads", "agahi_id", "7004").getString("status"));
    }

    @Test
    public void loadsToTheLastPageAndAnEmptyTabSaysSo() throws Exception {
        AppRun app = new AppRun().signedIn();
        JSONArray ads = app.server.data.getJSONArray("ads");
        for (int i = 1; i <= 8; i++) {
            // Eight copies of ad 7006 get ids 7801 to 7808 and publish dates in months 01 to 08,
            // so the list orders them newest first.
            ads.put(new JSONObject(app.server.find("ads", "agahi_id", "7006").toString()).put("agahi_id", String.valueOf(7800 + i)).put("published", "2026-0" + i + "-01"));
        }
        // A far-off expiry keeps 7017 among the active ads.
        app.server.find("ads", "agahi_id", "7017").put("expires", "2030-12-31");
        open(app);
        assertTrue(app.await(() -> ids(app).equals("[7015, 7010, 7004, 7006, 7017, 7808, 7807, 7806, 7805, 7804, 7803, 7802, 7801]")));
        // After all 13 ads load, the last page leaves no footer.
        assertNull(app.find(R.id.footer_layout));

        app.tap("منقضی شده");
        assertTrue(app.await(() -> app.find(R.id.empty_layout) != null));
        // An empty tab shows its empty layout in place of the list.
        assertNull(app.find(R.id.order_list));
    }

    @Test
    public void failedRequestRetries() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The server fails the listed path once it is asked for, so the first load ends on the
        // error layout.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/myagahi/izstatus-a"));
        open(app);
        assertTrue(app.find(R.id.error_layout) != null);
        app.server.data.put("gateway_timeouts", new JSONArray());
        // Retry loads again after the failure list is cleared.
        app.click(R.id.retry_btn);
        assertTrue(app.await(() -> app.find(R.id.order_list) != null && ids(app).equals("[7015, 7010, 7004, 7006]")));
    }

    @Test
    public void aFailedLoadMoreLoadsOnTheNextScroll() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The eight copies get ids 8001 to 8008, so the first page of eight ads ends at 8005.
        app.copyAd(7006, 8);
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/myagahi/izstatus-a/izpage-2"));
        open(app);
        // The second page fails once; the first stays shown.
        app.settle(() -> false, 2000);
        assertEquals("[7015, 7010, 7004, 7006, 8008, 8007, 8006, 8005]", ids(app));
        app.server.data.put("gateway_timeouts", new JSONArray());
        // The user scrolls up a little and down to the end again until the second page shows.
        ListView list = app.find(R.id.order_list);
        assertTrue(app.await(() -> {
            list.scrollListBy(-40);
            // Each attempt scrolls up 40 pixels and back to the end, so the list asks again for
            // the page that failed.
            app.scrollThrough(list);
            return ids(app).endsWith(", 8005, 8004, 8003, 8002, 8001]");
        }));
    }
}
