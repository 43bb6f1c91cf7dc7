/*
 * Robolectric tests for DoSearch, reached from the home screen's search with the daily-prices
 * scope named by PRICES. A text search lists tag price rows that open Daily_prices_each_category.
 * For a paid user it also lists company rows, paged as the list scrolls, that open
 * Daily_prices_company. Group and province filters narrow the price rows. An unpaid user searching
 * buyers gets the purchase offer, and a search with no match shows the no-result text with a back
 * button.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DoSearchTest {
    /**
     * The scope option's label, tapped through AppRun.search and in the filter chain.
     */
    private static final String PRICES = "جستجو در قیمت‌های روز";

    @Test
    public void priceRowOfTheTextOpensItsTag() throws Exception {
        AppRun app = new AppRun().signedIn().launch().search("آهن", PRICES);
        assertTrue(app.await(() -> app.current instanceof DoSearch && app.shows("آهن سبک")));
        assertTrue(app.shows("آهن سنگین"));
        // Search rows show averages in Persian digits with separators.
        assertTrue(app.shows("۱۸۶,۶۶۷"));
        // A tag whose name lacks the search text is left out.
        assertFalse(app.shows("مس شیری"));

        ListView list = app.find(R.id.auctions_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // settle waits up to 2000 ms for the condition. The following assertTrue then fails if it
        // never held.
        app.settle(() -> app.current instanceof Daily_prices_each_category, 2000);
        assertTrue(app.current instanceof Daily_prices_each_category);
        // The tag screen receives cat_id, tag_id and tag_name as strings.
        assertEquals("3", app.current.getIntent().getStringExtra("cat_id"));
        assertEquals("31", app.current.getIntent().getStringExtra("tag_id"));
        assertEquals("آهن سنگین", app.current.getIntent().getStringExtra("tag_name"));
    }

    @Test
    public void companyRowsPageAndOpenTheCompany() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        // Ten copies of seed page 501 get pu_id 601 to 610 and names "سپاهان 1" to "سپاهان 10".
        // Together with the seed that gives 11 matching companies.
        JSONObject seed = app.server.find("price_users", "pu_id", 501);
        for (int i = 1; i <= 10; i++) {
            app.server.data.getJSONArray("price_users").put(new JSONObject(seed.toString()).put("pu_id", String.valueOf(600 + i)).put("pu_name", "سپاهان " + i));
        }
        app.launch().search("سپاهان", PRICES);
        assertTrue(app.await(() -> app.current instanceof DoSearch && app.shows("بازیافت سپاهان")));
        ListView list = app.find(R.id.auctions_list);
        // The first page fits on the screen, so the list asks for the next page at once.
        assertTrue(app.await(() -> list.getAdapter().getCount() == 11 + 1));

        // A scroll near the end asks for no page past the last.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // The scroll listener is called directly as if the last row were visible. The count
        // staying at 12 shows no further page is requested.
        scroll.onScroll(list, 0, 1, list.getCount());
        assertTrue(app.await(() -> list.getAdapter().getCount() == 11 + 1));
        // Scrolling through the whole list must leave the last row visible.
        app.scrollThrough(list);
        app.settle(() -> false, 100);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());

        // Back at the top, child 0 is the first row, the seed company 501.
        list.setSelection(0);
        app.settle(() -> false, 100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.settle(() -> app.current instanceof Daily_prices_company, 2000);
        assertTrue(app.current instanceof Daily_prices_company);
        assertEquals("501", app.current.getIntent().getStringExtra("company_id"));
    }

    @Test
    public void unpaidSearchWithoutTextSaysNoResult() throws Exception {
        // An empty search text from an unpaid user still reaches DoSearch, which reports no
        // result.
        AppRun app = new AppRun().signedIn().launch().search("", PRICES);
        assertTrue(app.await(() -> app.current instanceof DoSearch && app.shows("نتیجه ای یافت نشد.")));
    }

    @Test
    public void groupAndProvinceListThatGroupsPricesThere() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        // The chain sets the group filter to "آهن" and the province filter to "اصفهان" before
        // tapping the scope.
        app.launch().search("", "گروه قیمت: همه").tap("آهن").tap("استان: همه").tap("اصفهان").tap(PRICES);
        assertTrue(app.await(() -> app.current instanceof DoSearch && app.shows("آهن سبک")));
        // Isfahan's buyer gives 150,000 for it, Tehran's 154,000.
        assertTrue(app.shows("۱۵۰,۰۰۰"));
        assertFalse(app.shows("۱۵۴,۰۰۰"));
        assertFalse(app.shows("مس شیری"));
    }

    @Test
    public void unpaidBuyerSearchAsksToPayAndNoMatchSaysSo() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav));
        // Home is kept so the second search can start from Bnav again after the first opened the
        // WebView.
        Activity home = app.current;
        app.search("سپاهان", PRICES);
        assertTrue(app.await(() -> app.current instanceof DoSearch && app.shows("خرید اشتراک")));
        assertTrue(app.shows("برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید."));
        app.tap("خرید اشتراک");
        assertTrue(app.current instanceof WebView);
        assertTrue(app.current.getIntent().getStringExtra("url").endsWith("/pay/"));

        app.current = home;
        app.search("طلا", PRICES);
        assertTrue(app.await(() -> app.current instanceof DoSearch && app.shows("نتیجه ای یافت نشد.")));
        // The back button on the no-result screen finishes DoSearch.
        app.tap("بازگشت");
        assertTrue(app.current.isFinishing());
    }
}
