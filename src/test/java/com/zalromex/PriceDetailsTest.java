package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static server.StandInServer.BASE;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The price detail screens reached from the home tabs: group, sub-group, tag buyers and agents. */
@RunWith(RobolectricTestRunner.class)
public class PriceDetailsTest {
    /** A signed-in user (paid or not) on the home tab, its prices shown. */
    private static AppRun home(boolean paid) throws Exception {
        // A fresh AppRun holds the seeded data; tests that edit the data first create their own
        // and call the two-argument form.
        return home(new AppRun(), paid);
    }

    /** The same, with the server's data as the test left it. */
    private static AppRun home(AppRun app, boolean paid) throws Exception {
        // The flag goes on user 1001 before sign-in and launch, so the first screens already load
        // for a paid or unpaid user.
        app.server.find("users", "id", 1001).put("has_purchase", paid ? 1 : 0);
        app.signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
        return app;
    }

    /** Taps the home tab's price row of this tag and waits for the tag screen's answer. */
    private static void openTag(AppRun app, String tag) {
        tapRow(app, app.find(R.id.ls_daily), tag);
        // The wait ends once the tag screen is current and its price progress view is no longer
        // found; its result isn't asserted, so the test's next check is what fails if the screen
        // never loads.
        app.await(() -> app.current instanceof DailyPricesTagDetail && app.find(R.id.priceListProgress) == null);
    }

    /** Taps the home tab's chip of this group and waits for the sub-group screen's answer. */
    private static void openSubGroup(AppRun app, String group) {
        app.tap(group);
        // Same wait as openTag, with the sub-group screen's progress bar.
        app.await(() -> app.current instanceof DailyPricesSubGroupDetaill && app.find(R.id.daily_subgroup_detaill_progress_bar) == null);
    }

    /** Taps the list row that shows this text, as a finger does. */
    private static void tapRow(AppRun app, ListView list, String text) {
        // Only rows laid out now are children, so a row scrolled out of view can't be found; tests
        // scroll first where needed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (holds(row, text)) {
                // Child index i maps to adapter position first visible + i: with position 3 on top
                // and the match in child 2, the click goes to position 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                app.settle(() -> false, 300);
                return;
            }
        }
        // The error lists every shown text, so a failing test tells what the screen held instead.
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    private static boolean holds(View view, String text) {
        // The whole text must match, not a part of it; a view holds the text when it or any
        // descendant matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Clicks the shown view with this id that holds this text and follows the app briefly. */
    private static void click(AppRun app, int id, String text) {
        View view = withId(app.current.getWindow().getDecorView(), id, text);
        if (view == null) throw new AssertionError("no " + text + " in " + app.texts());
        view.performClick();
        app.settle(() -> false, 300);
    }

    private static View withId(View view, int id, String text) {
        // Hidden views and everything under them are skipped, so a card on another tab with the
        // same id and text is never clicked.
        if (!view.isShown()) return null;
        // The id is on the container and holds checks its whole subtree, so a card matches by any
        // text inside it.
        if (view.getId() == id && holds(view, text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withId(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the "daily price" tab's group card of this root group and waits for the group screen's answer. */
    private static void openGroup(AppRun app, String group) {
        app.tap("قیمت‌روز");
        // The group cards on the daily price tab read "قیمت " followed by the group name.
        click(app, R.id.sub_category_show_image_layout_for_daily_price_main_layout, "قیمت " + group);
        app.await(() -> app.current instanceof DailyPricesHeadGroupDetail && app.find(R.id.progressBar) == null);
    }

    /** Scrolls the list to its last row and follows the app while the next page comes. */
    private static void scrollToEnd(AppRun app, ListView list) {
        // The list counts two rows that are not buyers, as the "- 2" checks in the tests also
        // assume, so count - 2 selects the last buyer row.
        list.setSelection(list.getCount() - 2);
        // 1500 ms leaves time for the next page's request to answer and fill the list.
        app.settle(() -> false, 1500);
    }

    /** The WebView page the last tap opened, then back on the given screen. */
    private static String opened(AppRun app, Activity screen) {
        // WebView is the app's screen class in this package, not android.webkit.WebView; the
        // message shows which screen came up instead.
        assertTrue(String.valueOf(app.current), app.current instanceof WebView);
        // url and pageMode joined by one space, so a screen started without pageMode reads "...
        // null", as in the pay page checks.
        String page = app.current.getIntent().getStringExtra("url") + " " + app.current.getIntent().getStringExtra("pageMode");
        // The WebView screen is left as it is; only the pointer moves back, so later taps act on
        // the given screen.
        app.current = screen;
        return page;
    }

    /** Seven more buyers of heavy iron in Khorasan, so its buyers fill two pages. */
    private static void addBuyers(AppRun app) throws Exception {
        // Buyer i gets pu_id "60" + i, so "601" to "607", the name "مرکز " + i, province "3", city
        // "301" and a tag 31 price of 180000 + i, from 180001 to 180007.
        for (int i = 1; i <= 7; i++) {
            app.server.data.getJSONArray("price_users").put(new JSONObject().put("pu_id", "60" + i).put("pu_name", "مرکز " + i)
                    .put("user", 1003).put("state", "3").put("city", "301").put("pu_type", "retail")
                    .put("prices", new JSONObject().put("31", 180000 + i)).put("updated", "2024-11-0" + i));
        }
    }

    // ---- DailyPricesTagDetail ----

    @Test
    public void tagShowsItsBuyersAndOpensOne() throws Exception {
        AppRun app = home(true);
        openTag(app, "آهن سنگین");
        Activity tag = app.current;
        // A paid user sees the tag's averages and its buyers with their prices and places.
        assertTrue(app.texts().containsAll(Arrays.asList("خریداران ضایعات آهن سنگین", "میانگین خرده بار: ۱۸۶,۵۰۰ تومان",
                "میانگین عمده بار: ۱۸۷,۰۰۰ تومان", "تجارت خراسان", "۱۹۰,۰۰۰ تومان", "آهن فروشی رضایی", "بازیافت سپاهان", "اصفهان - اصفهان")));
        tapRow(app, tag.findViewById(R.id.priceList), "بازیافت سپاهان");
        // The buyer's row opens its profile address with pageMode "company".
        assertEquals(BASE + "/user/p4x8q1/ company", opened(app, tag));
    }

    @Test
    public void tagFiltersItsBuyersByProvinceAndSaysWhenNoneBuys() throws Exception {
        AppRun app = home(true);
        openTag(app, "مس شیری");
        assertTrue(app.shows("تجارت خراسان") && app.shows("بازیافت سپاهان"));
        // click returns the run, so the province is tapped in the picker right after the card
        // opens it.
        app.click(R.id.state_card).tap("تهران");
        app.await(() -> app.find(R.id.priceListProgress) == null);
        // No buyer of this tag is in Tehran, so the no-results layout shows and the Isfahan buyer
        // is gone.
        assertNotNull(app.find(R.id.noResultsLayout));
        assertFalse(app.shows("بازیافت سپاهان"));
        app.click(R.id.state_card).tap("اصفهان");
        assertTrue(app.await(() -> app.shows("بازیافت سپاهان")));
        assertFalse(app.shows("تجارت خراسان"));
        assertNull(app.find(R.id.noResultsLayout));
    }

    @Test
    public void tagPagesItsBuyers() throws Exception {
        AppRun app = home(true);
        addBuyers(app);
        openTag(app, "آهن سنگین");
        ListView list = app.find(R.id.priceList);
        scrollToEnd(app, list);
        // After one scroll the second page has loaded: ten buyer rows beyond the two extra rows.
        assertTrue(app.await(() -> list.getCount() - 2 == 10));
        scrollToEnd(app, list);
        // The second scroll reaches the end: the first added buyer shows along with the end
        // marker.
        assertTrue(app.texts().toString(), app.shows("مرکز 1"));
        assertNotNull(app.find(R.id.no_more_data_available));
    }

    @Test
    public void tagAsksForAFailedPageAgainOnTheNextScroll() throws Exception {
        AppRun app = home(true);
        addBuyers(app);
        // Only the second page's request path times out, so the first page still loads.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/price_search/pscat-3/pstag-31/pspage-2"));
        openTag(app, "آهن سنگین");
        ListView list = app.find(R.id.priceList);
        scrollToEnd(app, list);
        // The failed page leaves no loading row behind.
        assertNull(app.find(R.id.loadingMoreLayout));

        // the server answers again, and the list is scrolled up a little and down once more
        app.server.data.put("gateway_timeouts", new JSONArray());
        // Scrolling 40 px up and then through the list reaches its end again, which asks for page
        // 2 once more, now that the server answers.
        list.scrollListBy(-40);
        app.scrollThrough(list);
        assertTrue(app.await(() -> list.getCount() - 2 == 10));
    }

    @Test
    public void tagAsksAnUnpaidUserToPay() throws Exception {
        AppRun app = home(false);
        openTag(app, "آهن سنگین");
        Activity tag = app.current;
        assertTrue(app.shows("برای دیدن خریداران این قیمت، اشتراک تهیه کنید."));
        app.click(R.id.needPurchaseButton);
        // The pay page is opened without a pageMode extra.
        assertEquals(BASE + "/pay/ null", opened(app, tag));
    }

    @Test
    public void tagRetriesAFailedRequest() throws Exception {
        AppRun app = home(true);
        // Removing "price_tags" from the server data makes the tag request fail; the removed value
        // is kept to be put back before the retry.
        Object tags = app.server.data.remove("price_tags");
        openTag(app, "آهن سنگین");
        assertNotNull(app.find(R.id.errorLayout));
        app.server.data.put("price_tags", tags);
        app.click(R.id.retryButton);
        assertTrue(app.await(() -> app.shows("تجارت خراسان")));
        assertNull(app.find(R.id.errorLayout));
    }

    // ---- DailyPricesSubGroupDetaill ----

    @Test
    public void subGroupShowsItsTagsAndBuyersAndOpensThem() throws Exception {
        AppRun app = home(true);
        openSubGroup(app, "آهن");
        Activity sub = app.current;
        // The iron sub-group's tags, each with two prices in Persian digits.
        assertTrue(app.texts().containsAll(Arrays.asList("قیمت خریداران آهن", "آهن سنگین", "۱۸۶۵۰۰", "۱۸۷۰۰۰", "آهن سبک", "۱۵۴۰۰۰", "۱۵۰۰۰۰")));
        ListView list = sub.findViewById(R.id.daily_subgroup_detaill_companies_listview);
        // Buyer rows sit below the tags and aren't laid out until the list is scrolled down.
        scrollToEnd(app, list);
        assertTrue(app.texts().containsAll(Arrays.asList("تجارت خراسان", "خراسان رضوی - مشهد", "آهن فروشی رضایی", "بازیافت سپاهان")));
        tapRow(app, list, "تجارت خراسان");
        assertEquals(BASE + "/user/p4x8q1/ company", opened(app, sub));
        // Back at the top, so the tag rows are laid out again for the tap.
        list.setSelection(0);
        app.settle(() -> false, 300);
        app.tap("آهن سبک");
        assertTrue(app.current instanceof DailyPricesTagDetail);
        // The tag screen gets the tag id as an int extra and the whole price as a string extra.
        assertEquals(32, app.current.getIntent().getIntExtra("dTag_id", 0));
        assertEquals("150000", app.current.getIntent().getStringExtra("whole_price"));
    }

    @Test
    public void subGroupShowsItsAgentsAndBillboardsAndOpensThem() throws Exception {
        AppRun app = new AppRun();
        // The agent works in iron too.
        app.server.find("users", "id", 1002).put("cats", "21,11");
        home(app, true);
        openSubGroup(app, "آهن");
        Activity sub = app.current;
        app.tap("نمایندگی بازیافت سپاهان");
        assertEquals(BASE + "/user/p4x8q1/ company", opened(app, sub));
        app.tap("مریم کاظمی");
        // The agency's name and the person's name both lead to profile p4x8q1; the next name opens
        // u7k2m9.
        assertEquals(BASE + "/user/p4x8q1/ company", opened(app, sub));
        app.tap("علی رضایی");
        assertEquals(BASE + "/user/u7k2m9/ company", opened(app, sub));
        app.tap("خرید جایگاه ویژه در این صفحه");
        // Both billboard offers open the same pay page in buyBillboard mode.
        assertEquals(BASE + "/pay/bongah/ buyBillboard", opened(app, sub));
        app.tap("خرید جایگاه معتبر در این صفحه");
        assertEquals(BASE + "/pay/bongah/ buyBillboard", opened(app, sub));
    }

    @Test
    public void subGroupFiltersByProvinceAndSaysWhenNoneBuys() throws Exception {
        AppRun app = new AppRun();
        // The agent works in copper too.
        app.server.find("users", "id", 1002).put("cats", "21,12");
        home(app, true);
        openSubGroup(app, "مس");
        assertTrue(app.shows("تجارت خراسان") && app.shows("نمایندگی بازیافت سپاهان"));
        app.click(R.id.daily_subgroup_detaill_price_filter_card).tap("تهران");
        // Waits until the agent card is gone and loading has ended, before checking that the
        // Tehran filter left no buyers.
        app.await(() -> !app.shows("نمایندگی بازیافت سپاهان") && app.find(R.id.daily_subgroup_detaill_progress_bar) == null);
        assertTrue(app.shows("قیمتی از خریداران ثبت نشده است."));
        assertFalse(app.shows("تجارت خراسان") || app.shows("بازیافت سپاهان"));
        app.click(R.id.daily_subgroup_detaill_price_filter_card).tap("اصفهان");
        assertTrue(app.await(() -> app.shows("بازیافت سپاهان") && app.shows("نمایندگی بازیافت سپاهان")));
        assertFalse(app.shows("تجارت خراسان") || app.shows("قیمتی از خریداران ثبت نشده است."));
    }

    @Test
    public void subGroupWithoutBuyersShowsItsPrices() throws Exception {
        AppRun app = new AppRun();
        // Category 8 goes under category 1 in the metal prices section, with one tag 81 that no
        // buyer has priced.
        app.server.data.getJSONArray("price_cats").put(new JSONObject().put("cat_id", "8").put("cat_name", "آلومینیوم")
                .put("cat_parent", "1").put("section", "metal_prices"));
        app.server.data.getJSONArray("price_tags").put(new JSONObject().put("ptag_id", "81").put("ptag_cat", "8")
                .put("ptag_name", "آلومینیوم خشک").put("slug", "dry-aluminium"));
        home(app, true);
        openSubGroup(app, "آلومینیوم");
        assertTrue(app.current instanceof DailyPricesSubGroupDetaill);
        // The tag is listed with its no-price text, together with the no-buyers message.
        assertTrue(app.texts().containsAll(Arrays.asList("آلومینیوم خشک", "بدون قیمت", "قیمتی از خریداران ثبت نشده است.")));
    }

    @Test
    public void subGroupPagesItsBuyers() throws Exception {
        AppRun app = home(true);
        addBuyers(app);
        openSubGroup(app, "آهن");
        ListView list = app.find(R.id.daily_subgroup_detaill_companies_listview);
        scrollToEnd(app, list);
        assertTrue(app.await(() -> list.getCount() - 2 == 10));
        scrollToEnd(app, list);
        assertTrue(app.texts().toString(), app.shows("مرکز 1"));
        // This screen marks the list's end with its own view id, not the tag screen's.
        assertNotNull(app.find(R.id.int_txt_list_end));
    }

    @Test
    public void subGroupAsksAnUnpaidUserToPay() throws Exception {
        AppRun app = home(false);
        openSubGroup(app, "پلاستیک");
        Activity sub = app.current;
        assertTrue(app.shows("برای دیدن قیمت خریداران اشتراک تهیه کنید."));
        app.click(R.id.daily_subgroup_detaill_purchase_btn);
        assertEquals(BASE + "/pay/ null", opened(app, sub));
    }

    @Test
    public void subGroupRetriesAFailedRequest() throws Exception {
        AppRun app = home(true);
        // Removing "price_cats" makes the sub-group request fail until it is put back.
        Object cats = app.server.data.remove("price_cats");
        openSubGroup(app, "آهن");
        assertNotNull(app.find(R.id.daily_subgroup_detaill_layout_page_error));
        app.server.data.put("price_cats", cats);
        app.click(R.id.daily_subgroup_detaill_retry_btn);
        ListView list = app.current.findViewById(R.id.daily_subgroup_detaill_companies_listview);
        // More than the two extra rows means the retry filled the list.
        assertTrue(app.await(() -> list.getCount() > 2));
        scrollToEnd(app, list);
        assertTrue(app.shows("تجارت خراسان"));
        assertNull(app.find(R.id.daily_subgroup_detaill_layout_page_error));
    }

    // ---- DailyPricesHeadGroupDetail ----

    @Test
    public void groupShowsItsCategoriesAndTagsAndOpensThem() throws Exception {
        AppRun app = home(false);
        // The group screen answers an unpaid user too, with its category cards and tag prices.
        openGroup(app, "ضایعات فلزی");
        Activity group = app.current;
        assertTrue(app.texts().containsAll(Arrays.asList("قیمت آهن", "قیمت مس", "آهن سنگین", "186,500", "187,000", "مس شیری")));
        ListView list = group.findViewById(R.id.list_view);
        // A finger on the list header's edge, beside the category cards.
        long now = SystemClock.uptimeMillis();
        // One pixel below the top of the list's first child, the header; x = 1 is its left edge,
        // beside the category cards.
        int y = list.getChildAt(0).getTop() + 1;
        // obtain(downTime, eventTime, action, x, y, metaState): a DOWN and, 50 ms later, an UP at
        // the same point make a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, y, 0));
        app.settle(() -> false, 500);
        // The tap hits no card, so the group screen stays current.
        assertEquals(group, app.current);
        tapRow(app, list, "مس شیری");
        assertTrue(app.current instanceof DailyPricesTagDetail);
        assertEquals(41, app.current.getIntent().getIntExtra("dTag_id", 0));
        // Both the tag id and its group id are passed as int extras.
        assertEquals(4, app.current.getIntent().getIntExtra("dGroup_id", 0));
        // Points the run back at the group screen so its category card can be tapped.
        app.current = group;
        app.tap("قیمت مس");
        assertTrue(app.current instanceof DailyPricesSubGroupDetaill);
        assertEquals(4, app.current.getIntent().getIntExtra("dGroup_id", 0));
    }

    @Test
    public void groupRetriesAFailedRequest() throws Exception {
        AppRun app = home(false);
        Object cats = app.server.data.remove("price_cats");
        openGroup(app, "ضایعات فلزی");
        assertNotNull(app.find(R.id.error_layout));
        app.server.data.put("price_cats", cats);
        app.click(R.id.retry_button);
        assertTrue(app.await(() -> app.shows("قیمت آهن")));
        assertNull(app.find(R.id.error_layout));
    }

    @Test
    public void groupBehindThePurchaseGateShowsItsPricesWhenRefreshedPaid() throws Exception {
        AppRun app = home(false);
        // A tag right under the group: its buyers come with the group, which an unpaid user can't see.
        app.server.find("price_tags", "ptag_id", 31).put("ptag_cat", "1");
        openGroup(app, "ضایعات فلزی");
        // The unpaid user gets the purchase layout instead of those prices.
        assertNotNull(app.find(R.id.purchase_layout));
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        // Pulling the swipe-refresh reloads the group, now with the user paid on the server.
        AppRun.pull(app.find(R.id.swiperefresh));
        assertTrue(app.await(() -> app.shows("آهن سنگین")));
        assertNull(app.find(R.id.purchase_layout));
    }

    // ---- Agents ----

    /** Taps the home tab's agents text and waits for the agents' answer. */
    private static void openAgents(AppRun app) {
        app.tap("نمایندگان");
        // Waits until the agents screen is current and its progress bar is no longer found.
        app.await(() -> app.current instanceof Agents && app.find(R.id.progressbar) == null);
    }

    @Test
    public void agentsListAndOpenOne() throws Exception {
        AppRun app = home(false);
        openAgents(app);
        Activity agents = app.current;
        assertTrue(app.texts().containsAll(Arrays.asList("نمایندگی بازیافت سپاهان", "مریم کاظمی", "اصفهان, اصفهان", "94")));
        app.tap("نمایندگی بازیافت سپاهان");
        // An agent's row opens its profile address with pageMode "company".
        assertEquals(BASE + "/user/p4x8q1/ company", opened(app, agents));
    }

    @Test
    public void agentsFilterByProvinceAndShowAllWhenNone() throws Exception {
        AppRun app = home(false);
        openAgents(app);
        app.click(R.id.state_filter_card).tap("تهران");
        app.await(() -> app.find(R.id.progressbar) == null);
        // No agent is in Tehran, so the no-results layout shows; its show-all button lists every
        // agent again.
        assertNotNull(app.find(R.id.no_results_layout));
        assertFalse(app.shows("نمایندگی بازیافت سپاهان"));
        app.click(R.id.show_all_button);
        assertTrue(app.await(() -> app.shows("نمایندگی بازیافت سپاهان")));
    }

    @Test
    public void agentsRetryAFailedRequest() throws Exception {
        AppRun app = home(false);
        // Removing "agent_profiles" makes the agents request fail until it is put back.
        Object profiles = app.server.data.remove("agent_profiles");
        openAgents(app);
        assertNotNull(app.find(R.id.error_layout));
        app.server.data.put("agent_profiles", profiles);
        app.click(R.id.retry);
        assertTrue(app.await(() -> app.shows("نمایندگی بازیافت سپاهان")));
        assertNull(app.find(R.id.error_layout));
    }
}
