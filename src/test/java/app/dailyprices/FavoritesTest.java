/*
 * Checks the Favorites screen reached from Bnav's notifications item. Its one ViewPager holds five
 * pages: auctions, sell ads, buy ads, followed users and price tags. Helpers find a page's
 * fragment by the tag FragmentPagerAdapter gives it, wait for its list to hold rows beyond header
 * and footer, and tap rows with real touch events. Each test seeds the local server's JSON data
 * (ads, users, follows, gateway_timeouts) before favorites launches the app. The tests then check
 * paging, opening items, the header rows, and the route to User_activity for a user without
 * categories.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalromex.AppRun;
import com.zalromex.Bnav;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.Favorites;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Page indices of the pager. LISTS holds each page's ListView id at the same index; BUY and
     * CENTRES share an id, which works because the lookup runs inside that page's own view.
     */
    private static final int AUCTION = 0, SELL = 1, BUY = 2, CENTRES = 3, PRICE = 4;
    private static final int[] LISTS = {R.id.daily_prices_list, R.id.post_list, R.id.main_listView, R.id.main_listView, R.id.price_fav_lstv_items};

    /** Favorites as Bnav's notifications item opens it. */
    private static AppRun favorites(AppRun app) {
        app.launch();
        assertTrue(app.await(() -> app.current instanceof Bnav));
        ((BottomNavigationView) app.current.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_notifications);
        assertTrue(app.await(() -> app.current instanceof Favorites));
        return app;
    }

    /** Shows the tab and gives its page's view. */
    private static View tab(AppRun app, int position) {
        ((ViewPager) app.current.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        // The page switch is not smooth; the 100 ms settle lets the page's fragment attach before
        // its view is read.
        app.settle(() -> false, 100);
        // FragmentPagerAdapter tags each page's fragment with "android:switcher:", the pager id
        // and the page's item id, which equals the position by default.
        return ((FragmentActivity) app.current).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    /** The tab's list once it shows rows (beside the header and footer). */
    private static ListView rows(AppRun app, int position) {
        ListView list = tab(app, position).findViewById(LISTS[position]);
        // Waits until the page is visible, has an adapter and holds at least one row that is
        // neither header nor footer.
        assertTrue(app.await(() -> list.isShown() && list.getAdapter() != null
                && list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        return list;
    }

    private static int rowCount(ListView list) {
        // For example, 22 entries with one header and one footer give 20 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the list's shown row as a finger does, so rows that aren't items are passed over. */
    private static void touch(AppRun app, ListView list, int position) {
        // getChildAt counts only shown children, so the adapter position is shifted by the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The tap lands 4 px from the left edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 4, y, 0));
        app.settle(() -> false, 100);
    }

    /** Scrolls down a row at a time, as a finger does, until the next page has come. */
    static void scrollForMore(AppRun app, ListView list) {
        int before = list.getCount();
        // Moves the selection one row at a time and settles up to 50 ms after each move. It stops
        // as soon as the count grows or after every original position has been tried.
        for (int i = 0; i < before && list.getCount() == before; i++) {
            list.setSelection(i);
            app.settle(() -> list.getCount() > before, 50);
        }
        // Fails the test if scrolling to the end brought no new page.
        assertTrue(app.await(() -> list.getCount() > before));
    }

    /** Adds ads of one type in the user's categories, so its feed has two pages. */
    private static void addAds(AppRun app, int type, int count) throws Exception {
        // Each new ad copies ad 7001, so it keeps that ad's categories. It takes id 8000 + type ×
        // 100 + i; for example type 2 and i = 5 give 8205.
        JSONArray ads = app.server.data.getJSONArray("ads");
        for (int i = 0; i < count; i++) {
            ads.put(new JSONObject(app.server.find("ads", "agahi_id", "7001").toString())
                    .put("agahi_id", String.valueOf(8000 + type * 100 + i)).put("type", type).put("published", "2026-01-01"));
        }
    }

    @Test
    public void priceTabListsTheTagsOfTheUsersCategoriesAndOpensOne() throws Exception {
        AppRun app = favorites(new AppRun().signedIn());
        // Favorites opens on the price page, index 4.
        assertEquals(PRICE, ((ViewPager) app.current.findViewById(R.id.viewpager)).getCurrentItem());
        app.current.findViewById(R.id.chat_button).performClick();
        Intent chat = shadowOf(app.current).getNextStartedActivity();
        // The chat button's URL points at the local test server.
        assertEquals("http://127.0.0.1:8765/chat/", chat.getStringExtra("url"));
        assertEquals("chat", chat.getStringExtra("pageMode"));
        ListView list = rows(app, PRICE);
        assertTrue(app.shows("آهن سنگین") && app.shows("مس شیری"));
        // Only tags in the user's categories are listed; the third named tag is outside them.
        assertFalse(app.shows("پت بطری"));
        // Position 0 is the header, so position 2 is the second tag, which must open with id 31.
        touch(app, list, 2);
        assertTrue(app.await(() -> app.current instanceof DailyPricesTagDetail));
        Intent detail = app.current.getIntent();
        assertEquals(31, detail.getIntExtra("dTag_id", 0));
        assertEquals("آهن سنگین", detail.getStringExtra("dTag"));
    }

    @Test
    public void adTabsPageThroughTheUsersCategoriesAndOpenAnAd() throws Exception {
        AppRun app = new AppRun().signedIn();
        // With the ads already seeded, these counts make every one of the three feeds hold 21 ads:
        // a page of 20, then a page of 1.
        addAds(app, 1, 14);
        addAds(app, 2, 19);
        addAds(app, 3, 20);
        favorites(app);
        for (int position : new int[]{AUCTION, SELL, BUY}) {
            ListView list = rows(app, position);
            assertEquals(20, rowCount(list));
            scrollForMore(app, list);
            assertEquals(21, rowCount(list));
            // The click passes a null view and id 0, so opening an ad must depend only on the
            // position; the post_id must be a seeded 7xxx id or an added 8xxx id.
            list.performItemClick(null, list.getHeaderViewsCount(), 0);
            // getNextStartedActivity consumes the intent, so each pass of the loop reads only its
            // own.
            Intent ad = shadowOf(app.current).getNextStartedActivity();
            assertEquals(Post_detail.class.getName(), ad.getComponent().getClassName());
            assertTrue(ad.getStringExtra("post_id").matches("7\\d{3}|8\\d{3}"));
        }
    }

    @Test
    public void adTabsLoadTheNextPageWhenTheListJumpsToItsEnd() throws Exception {
        AppRun app = new AppRun().signedIn();
        addAds(app, 1, 14);
        addAds(app, 2, 19);
        addAds(app, 3, 20);
        favorites(app);
        for (int position : new int[]{AUCTION, SELL, BUY}) {
            ListView list = rows(app, position);
            assertEquals(20, rowCount(list));
            // A fling that lands on the last row passes over the row nine before the end.
            list.setSelection(list.getCount() - 2);
            assertTrue(app.await(() -> rowCount(list) == 21));
        }
    }

    @Test
    public void centresTabListsFollowedUsersAndOpensTheirPage() throws Exception {
        AppRun app = favorites(new AppRun().signedIn());
        ListView list = rows(app, CENTRES);
        assertEquals(2, rowCount(list));
        assertTrue(app.shows("مریم کاظمی") && app.shows("حسین احمدی"));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent page = shadowOf(app.current).getNextStartedActivity();
        assertEquals(WebView.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/user/p4x8q1/", page.getStringExtra("url"));
    }

    @Test
    public void centresTabPagesThroughManyFollowedUsersAlsoAfterAFailedPage() throws Exception {
        AppRun app = new AppRun().signedIn();
        // 24 followed users: pages of 20 and 4; page 2's first request times out.
        for (int id = 2001; id <= 2022; id++) {
            // 22 copies of user 1002, each with a new id and encrypt_id and each followed by user
            // 1001, which together with the two seeded followed users make 24.
            app.server.data.getJSONArray("users").put(new JSONObject(app.server.find("users", "id", 1002).toString()).put("id", id).put("encrypt_id", "e" + id));
            app.server.data.getJSONArray("follows").put(new JSONObject().put("user", 1001).put("follows", id));
        }
        // Only the second page of followed users fails.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/favorite_users/izpage-2"));
        ListView list = rows(favorites(app), CENTRES);
        assertEquals(20, rowCount(list));
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            app.settle(() -> false, 50);
        }
        // Scrolling over every row while page 2 fails leaves the first 20 rows unchanged.
        assertEquals(20, rowCount(list));

        synchronized (app.server) {
            app.server.data.remove("gateway_timeouts");
        }
        // Once the timeout is cleared, the next scroll must retry page 2 and add the last 4.
        scrollForMore(app, list);
        assertEquals(24, rowCount(list));
    }

    @Test
    public void aUserWithoutCategoriesIsSentToUserActivityFromEachTab() throws Exception {
        AppRun app = new AppRun().signedIn();
        // An empty cats value makes user 1001 a user without categories.
        app.server.find("users", "id", 1001).put("cats", "");
        favorites(app);
        // Pairs of a page and the button its empty state shows; each button must start
        // User_activity.
        int[][] buttons = {{AUCTION, R.id.ready_list_load_information_button2}, {SELL, R.id.btnErrorScrBtn},
                {BUY, R.id.no_record_custom_button}, {PRICE, R.id.price_fav_btn_go_to_login}};
        for (int[] b : buttons) {
            View page = tab(app, b[0]);
            // The button appears only after that page's load has finished, so the test waits for
            // it.
            assertTrue(app.await(() -> page.findViewById(b[1]).isShown()));
            page.findViewById(b[1]).performClick();
            Intent next = shadowOf(app.current).getNextStartedActivity();
            assertEquals(User_activity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void listHeadersAreNoRowsAndTheirCardLeadsToUserActivity() throws Exception {
        AppRun app = favorites(new AppRun().signedIn());
        // Each page's header card, by page index; 0 marks the followed-users page, whose header
        // has no card, so only the header tap is checked there.
        int[] cards = {R.id.activity_header_header_card, R.id.cardLhActivity, R.id.custom_header_user_activity_card_sell_list, 0, R.id.price_crd_image_card};
        for (int position : new int[]{AUCTION, SELL, BUY, CENTRES, PRICE}) {
            ListView list = rows(app, position);
            // A real tap on position 0, the header, must open nothing and leave Favorites current.
            touch(app, list, 0);
            assertTrue(app.current instanceof Favorites);
            if (cards[position] == 0) continue;
            list.findViewById(cards[position]).performClick();
            Intent next = shadowOf(app.current).getNextStartedActivity();
            assertEquals(User_activity.class.getName(), next.getComponent().getClassName());
        }
    }
}
