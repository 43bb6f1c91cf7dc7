package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {
    /** Opens an ad as a user does: the launcher, the home tab's sell list, the ad's row. */
    public static void openFromSellList(AppRun app, long adId) {
        app.launch();
        // Waits for the home screen and one of its price texts, so the sell tab is tapped on a
        // loaded screen.
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
        app.tap("فروش");
        // The sell list loads after the tap, so this waits until some shown ListView has a row
        // with this id; tapRow then repeats the same search.
        assertTrue(app.await(() -> listWith(app.current.getWindow().getDecorView(), adId) != null));
        tapRow(app, adId);
        // There is no wait here: tapRow has already settled for 300 ms, so the detail screen must
        // have started within that time.
        assertTrue(app.current instanceof Post_detail);
    }

    /** Taps the row of this ad in the shown list that holds it (the lists' rows have the ad's id). */
    public static void tapRow(AppRun app, long adId) {
        // listWith returns null when no shown list holds the id, and the loop then throws a
        // NullPointerException.
        ListView list = listWith(app.current.getWindow().getDecorView(), adId);
        for (int p = 0; p < list.getCount(); p++) {
            // Every matching position is clicked, so an id found twice is clicked twice; the click
            // gets no row view, only the position and the id.
            if (list.getItemIdAtPosition(p) == adId) list.performItemClick(null, p, adId);
        }
        // The condition is never true, so settling can't end early on it and the app runs for the
        // given 300 ms.
        app.settle(() -> false, 300);
    }

    /**
     * Depth-first search from this view: a ListView counts only if it is shown and has a row whose
     * item id equals adId, otherwise its children are searched and the first match in child order
     * wins. For a view that is neither a list nor a group, both loops run zero times and null
     * comes back.
     */
    private static ListView listWith(View view, long adId) {
        for (int p = 0; view instanceof ListView && view.isShown() && p < ((ListView) view).getCount(); p++) {
            if (((ListView) view).getItemIdAtPosition(p) == adId) return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listWith(((ViewGroup) view).getChildAt(i), adId);
            if (found != null) return found;
        }
        return null;
    }

    private static void awaitShown(AppRun app, String text) {
        assertTrue(app.await(() -> app.shows(text)));
    }

    @Test
    public void imagesPageAndOpenFullScreenWhichRetriesTheFullImageOnATimeout() throws Exception {
        AppRun app = new AppRun().signedIn();
        // A seller's new ad with two pictures; the gateway times out on the second one's half-size copy.
        app.server.data.getJSONArray("ads").put(new JSONObject(app.server.find("ads", "agahi_id", "7012").toString())
                .put("agahi_id", "7712").put("agahi_title", "فروش ضایعات نایلون شفاف").put("published", LocalDate.now().toString())
                .put("images", new JSONArray().put("/media/ad-7712-1-800x600.jpg").put("/media/ad-7712-2-800x600.jpg")));
        // The new ad is a parsed copy of ad 7012's JSON text, so 7012 itself stays unchanged; only
        // the second picture's half-size path is listed to time out.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/media/ad-7712-2-half.jpg"));
        openFromSellList(app, 7712);
        awaitShown(app, "فروش ضایعات نایلون شفاف");

        ViewPager pager = app.find(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        app.click(R.id.ll_next_btn_lay);
        assertEquals(1, pager.getCurrentItem());
        // On the last page the next button is gone, so after one click from page 0 to page 1 find
        // returns null.
        assertNull(app.find(R.id.ll_next_btn_lay));
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side one pager width apart, so the child whose left edge equals
            // the width is page 1, the current one; its card opens the full-screen viewer.
            if (pager.getChildAt(i).getLeft() == pager.getWidth()) pager.getChildAt(i).findViewById(R.id.cardView).performClick();
        }
        assertTrue(app.await(() -> app.current instanceof FullScreenImage));
        ViewPager full = app.find(R.id.pager);
        assertEquals(2, full.getAdapter().getCount());
        // The viewer opens on the same picture: two pages, at index 1.
        assertEquals(1, full.getCurrentItem());

        ProgressBar progress = app.current.findViewById(R.id.title_image_progress);
        // The half-size copy times out, so the wait ends once the latest toast is the retry text
        // and the progress bar is gone.
        assertTrue(app.await(() -> "در حال تلاش دوباره ...".equals(ShadowToast.getTextOfLatestToast()) && progress.getVisibility() == View.GONE));
        app.settle(() -> false, 500);
        // Half a second later the latest toast is still the retry one, so no error toast followed.
        assertEquals("در حال تلاش دوباره ...", ShadowToast.getTextOfLatestToast());

        // Clicking the pager's first child view finishes the viewer.
        full.getChildAt(0).performClick();
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void fullScreenImageWhoseRetryTimesOutTooShowsTheError() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The gateway times out on the half-size copy and on the full picture it falls back to.
        app.server.data.getJSONArray("ads").put(new JSONObject(app.server.find("ads", "agahi_id", "7012").toString())
                .put("agahi_id", "7713").put("agahi_title", "فروش ضایعات نایلون رنگی").put("published", LocalDate.now().toString())
                .put("images", new JSONArray().put("/media/nylon-800x600.jpg")));
        // Both the half-size copy and the full picture time out, so the retry fails too.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/media/nylon-half.jpg").put("/media/nylon.jpg"));
        openFromSellList(app, 7713);
        awaitShown(app, "فروش ضایعات نایلون رنگی");

        ViewPager pager = app.find(R.id.viewPager);
        pager.getChildAt(0).findViewById(R.id.cardView).performClick();
        assertTrue(app.await(() -> app.current instanceof FullScreenImage));
        ProgressBar progress = app.current.findViewById(R.id.title_image_progress);
        assertTrue(app.await(() -> "مشکلی پیش آمده است!".equals(ShadowToast.getTextOfLatestToast()) && progress.getVisibility() == View.GONE));
        // The viewer's intent carries the full picture's address as its first image URL; BASE is
        // stripped to compare only the path.
        assertEquals("/media/nylon.jpg", app.current.getIntent().getStringArrayListExtra("imageUrls").get(0).replace(StandInServer.BASE, ""));
    }

    @Test
    public void unpaidUserSeesTheSubscriptionNoticeAndAPaidOneTheContactsOfARelatedAd() throws Exception {
        AppRun app = new AppRun().signedIn();
        openFromSellList(app, 7012);
        awaitShown(app, "فروش پت پرک شده");
        assertTrue(app.shows("برای دسترسی به اطلاعات تماس و توضیحات آگهی فروش نیاز به تهیه اشتراک دارید."));
        // An unpaid user gets the notice, and neither the call button nor the description is in
        // the shown layout.
        assertNull(app.find(R.id.call_button));
        assertNull(app.find(R.id.description));
        app.find(R.id.subscription_button).performClick();
        // getNextStartedActivity returns the intent the click started without running it, so
        // app.current stays on the ad.
        Intent plans = shadowOf(app.current).getNextStartedActivity();
        assertEquals(WebView.class.getName(), plans.getComponent().getClassName());
        assertEquals(StandInServer.BASE + "/profile/plans/", plans.getStringExtra("url"));
        assertEquals("subscription", plans.getStringExtra("pageMode"));

        // Set on the server between screens, so the next ad opened loads for a paid user while the
        // first one isn't reloaded.
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        app.tap("فروش ضایعات پلاستیک بادی");
        // The related ad opens in a new detail screen, now showing its id and its description
        // text.
        assertTrue(app.await(() -> app.current instanceof Post_detail && app.shows("7007") && app.shows("پلاستیک بادی شسته شده.")));
        assertTrue(app.shows("اطلاعات تماس"));
        assertNull(app.find(R.id.action_card));
    }

    @Test
    public void shareSendsTheAdsAddress() throws Exception {
        AppRun app = new AppRun().signedIn();
        openFromSellList(app, 7012);
        awaitShown(app, "فروش پت پرک شده");
        app.find(R.id.share_card).performClick();
        Intent chooser = shadowOf(app.current).getNextStartedActivity();
        // The share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent; its text is the
        // title, a fixed phrase and BASE + "/agahi/" + the ad id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("فروش پت پرک شده در بازار نمونه :  \n " + StandInServer.BASE + "/agahi/7012", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarkIsStoredAndItsSnackbarOpensTheBookmarks() throws Exception {
        AppRun app = new AppRun().signedIn();
        openFromSellList(app, 7012);
        awaitShown(app, "فروش پت پرک شده");
        app.click(R.id.bookmark_card);
        assertTrue(app.await(() -> app.shows("آگهی به لیست اضافه شد.")));
        // Index 2 is the third entry, so the seeded data holds two bookmarks before this one; the
        // ad id is stored as a string, the user as a number.
        assertEquals("{\"user\":1001,\"agahi\":\"7012\"}", app.server.data.getJSONArray("bookmarks").getJSONObject(2).toString());
        // Tapping the snackbar's action text opens the bookmarks screen.
        app.tap("نشان شده ها");
        assertTrue(app.await(() -> app.current instanceof Bookmarks && app.shows("فروش پت پرک شده")));
        ListView list = app.find(R.id.list_view);
        // The bookmarks list uses the ad id as each row's item id.
        assertEquals(7012, list.getItemIdAtPosition(0));
    }

    @Test
    public void auctionDescriptionOpensInItsOwnPage() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Made paid before launch, so the auction's detail screen shows its description button.
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        openFromSellList(app, 7001);
        awaitShown(app, "فروش ۲۰ تن آهن سنگین");
        app.tap("مزایده ۱۰۰ تن آهن آلات");
        assertTrue(app.await(() -> app.current instanceof Post_detail && app.shows("7018")));
        app.click(R.id.auction_desc_button);
        assertTrue(app.current instanceof AuctionHtmlWebView);
        ShadowWebView page = shadowOf((android.webkit.WebView) app.find(R.id.webView));
        // The auction page gets its description as HTML data rather than a URL, so the last
        // loadDataWithBaseURL call is checked for the description's paragraph.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<body><p>مزایده آهن آلات کارخانه، بازدید با هماهنگی.</p></body>"));
    }

    @Test
    public void failedRequestShowsRetryWhichLoadsTheAd() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The ad's API path times out, so the detail screen shows its retry text and no
        // scrollView.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/agahi/7012"));
        openFromSellList(app, 7012);
        awaitShown(app, "تلاش مجدد");
        assertNull(app.find(R.id.scrollView));

        // An empty list clears every timeout, so the retry's request gets an answer.
        app.server.data.put("gateway_timeouts", new JSONArray());
        app.tap("تلاش مجدد");
        assertTrue(app.await(() -> app.shows("فروش پت پرک شده")));
        assertNull(app.find(R.id.error_layout));
    }
}
