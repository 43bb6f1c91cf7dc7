/*
 * Robolectric tests for Daily_prices_head_category, started with a category id and name as extras
 * and served by the seeded server in AppRun. Setting has_purchase on user 1001 makes the user
 * paid. A paid user sees two lists: tags with their retail and wholesale averages, and centres,
 * each opening its own screen. An unpaid user gets a purchase panel that leads to the payment
 * WebView. Further tests cover how centres are paged as the list scrolls, and the retry path: the
 * server's "users" data is removed so requests fail, then put back before retrying.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The head category's two tabs: its tags with their averages, and its centres. */
@RunWith(RobolectricTestRunner.class)
public class DailyPricesHeadCategoryTest {

    @Test
    public void tagsShowTheirAveragesAndOpenTheTagScreen() throws Exception {
        // Category "1" with a paid user: the tag list reads as three texts per tag (name, retail
        // average, wholesale average), with thousands separators.
        AppRun app = open(paid(), "1", "ضایعات فلزی");
        ListView tags = app.current.findViewById(R.id.search_result_list);
        // retail, then wholesale average of each tag of the group and the groups under it
        assertEquals(Arrays.asList("آهن سنگین", "186,500", "187,000", "آهن سبک", "154,000", "150,000",
                "مس شیری", "4,300,000", "4,400,000"), AppRun.textsIn(tags));

        // performItemClick takes the row view and its adapter position. The opened screen is
        // polled for with await because it does not appear at once.
        tags.performItemClick(tags.getChildAt(2), 2, 0);
        assertTrue(app.await(() -> app.current instanceof Daily_prices_each_category && app.shows(" قیمت خریداران آهن سبک")));
    }

    @Test
    public void centresOpenTheirPricePage() throws Exception {
        // The centre tab's list adds a title row before the centres and a "پایان لیست" row after
        // them, so the centres sit at positions 1 to 3.
        AppRun app = open(paid(), "1", "ضایعات فلزی");
        ListView centres = app.current.findViewById(R.id.listView);
        // the latest updated first, with province and update date
        assertEquals(Arrays.asList(" جدیدترین قیمت خریداران ضایعات فلزی", "تجارت خراسان", "خراسان رضوی", "۰۳/۰۹/۲۲",
                "آهن فروشی رضایی", "تهران", "۰۳/۰۹/۲۱", "بازیافت سپاهان", "اصفهان", "۰۳/۰۹/۲۰", "پایان لیست"), AppRun.textsIn(centres));

        // With the title row at position 0, position 3 is the third centre, the one the next
        // screen must name.
        centres.performItemClick(centres.getChildAt(3), 3, 0);
        assertTrue(app.await(() -> app.current instanceof Daily_prices_company && app.shows("بازیافت سپاهان")));
    }

    @Test
    public void unpaidUserSeesTheTagsWithThePurchaseOffer() throws Exception {
        // signedIn without paid() leaves has_purchase unset, so the tags still show but the
        // purchase text appears beside them.
        AppRun app = open(new AppRun().signedIn(), "1", "ضایعات فلزی");
        assertTrue(AppRun.textsIn(app.current.findViewById(R.id.search_result_list)).contains("آهن سنگین"));
        assertTrue(app.shows("برای دیدن قیمت هر مرکز و نمودار قیمت‌ها اشتراک تهیه کنید."));

        app.tap("خرید اشتراک");
        assertTrue(app.current instanceof WebView);
        // The payment page is the server base followed by /pay/.
        assertEquals(StandInServer.BASE + "/pay/", app.current.getIntent().getStringExtra("url"));
    }

    @Test
    public void needPurchaseShowsThePanelOnBothTabs() throws Exception {
        // Category "3" for an unpaid user hides both lists. Each tab instead gets a panel whose
        // first text is the longer purchase message below.
        AppRun app = open(new AppRun().signedIn(), "3", "آهن");
        String text = "برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید.";
        assertEquals(View.GONE, app.current.findViewById(R.id.search_result_list).getVisibility());
        assertEquals(text, AppRun.textsIn(app.current.findViewById(R.id.user_need_purchase_layout)).get(0));
        assertEquals(View.GONE, app.current.findViewById(R.id.listView).getVisibility());
        assertEquals(text, AppRun.textsIn(app.current.findViewById(R.id.purchaseLayout)).get(0));

        app.click(R.id.purchaseButton);
        assertTrue(app.current instanceof WebView);
        assertEquals(StandInServer.BASE + "/pay/", app.current.getIntent().getStringExtra("url"));
        // This button, unlike the tap in the previous test, is also checked for pageMode
        // "payment".
        assertEquals("payment", app.current.getIntent().getStringExtra("pageMode"));
    }

    @Test
    public void centresComePageByPageAsTheListScrolls() throws Exception {
        AppRun app = paid();
        // Ten more price pages that price tag 31 push the category's centres past one page.
        addBuyersOfHeavyIron(app, 10);
        // Tapping "لیست مراکز" switches to the centres tab before its list is read.
        open(app, "3", "آهن").tap("لیست مراکز");
        ListView centres = app.current.findViewById(R.id.listView);
        // the first page's rows bring the list near its end, which asks for the second page
        assertTrue(app.await(() -> centres.getCount() == 13 + 2));
        // Selecting row 13 scrolls to the bottom, and settle with a condition that is never true
        // simply waits 300 ms for the rows to bind.
        centres.setSelection(13);
        app.settle(() -> false, 300);
        List<String> texts = AppRun.textsIn(centres);
        // Centres come latest first, so the last one is "مرکز 0", the added page with the smallest
        // updated value (i = 0), followed by the end row.
        assertEquals(Arrays.asList("مرکز 0", "خراسان رضوی", "۰۳/۰۸/۲۰", "پایان لیست"), texts.subList(texts.size() - 4, texts.size()));
    }

    @Test
    public void failedRequestsOfferRetry() throws Exception {
        AppRun app = paid();
        // Without "users" the screen's requests fail. The removed value is kept so it can be
        // restored unchanged.
        Object users = app.server.data.remove("users");
        open(app, "1", "ضایعات فلزی");
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.error_layout).getVisibility());
        // A failure shows both the tag tab's error_layout and the centre tab's emptyLayout.
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.emptyLayout).getVisibility());

        // The data is put back while holding the server object's monitor.
        synchronized (app.server) {
            app.server.data.put("users", users);
        }
        // Each tab has its own retry button, so both are clicked to reload both lists.
        app.click(R.id.retry_button).click(R.id.retryButton);
        // "مس شیری" proves the tags came back and "تجارت خراسان" the centres.
        assertTrue(app.await(() -> app.shows("مس شیری") && app.shows("تجارت خراسان")));
        assertEquals(View.GONE, app.current.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, app.current.findViewById(R.id.emptyLayout).getVisibility());
    }

    private static AppRun paid() throws Exception {
        AppRun app = new AppRun().signedIn();
        // User 1001 is the one signedIn logs in as (MainShellTest checks the session id).
        // has_purchase 1 is what the screens treat as paid.
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        return app;
    }

    private static AppRun open(AppRun app, String categoryId, String categoryName) {
        // The screen reads the category from the string extras categ_id and categ_name.
        return app.start(new Intent(RuntimeEnvironment.getApplication(), Daily_prices_head_category.class)
                .putExtra("categ_id", categoryId).putExtra("categ_name", categoryName));
    }

    /** Price pages of user 1003 that give a price for heavy iron only, older than the seed's. */
    static void addBuyersOfHeavyIron(AppRun app, int count) throws Exception {
        // Each page i gets pu_id 700+i, user 1003, state "3", city "302", updated day 10+i and a
        // single price 180000+i under tag "31". For example, i = 4 gives pu_id "704" priced
        // 180004.
        JSONArray pages = app.server.data.getJSONArray("price_users");
        for (int i = 0; i < count; i++) {
            pages.put(new JSONObject().put("pu_id", String.valueOf(700 + i)).put("user", 1003).put("pu_name", "مرکز " + i)
                    .put("slug", "centre-" + i).put("state", "3").put("city", "302").put("updated", "2024-11-" + (10 + i))
                    .put("prices", new JSONObject().put("31", 180000 + i)).put("pu_type", "retail").put("tables", new JSONArray()));
        }
    }
}
