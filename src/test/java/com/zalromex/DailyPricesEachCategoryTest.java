/*
 * Covers one price tag's screen, opened with the tag list's extras. It checks the buyers tab's
 * rows, paging and item click. It checks the chart tab's daily and monthly series, read through
 * the label and valuesAt helpers, which DailyPricesCompanyTest also uses. It covers the purchase
 * panel for users without a purchase, the message for a tag with no buyers, and separate retries
 * for the list and the charts after a failed request. paid() and open() set up the user and the
 * intent, as in the company page's test.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** One price tag's two tabs: the daily and monthly charts, and the tag's buyers. */
@RunWith(RobolectricTestRunner.class)
public class DailyPricesEachCategoryTest {

    @Test
    public void buyersOfTheTagOpenTheirPricePage() throws Exception {
        AppRun app = open(paid(), "31", "آهن سنگین");
        // The list holds a header text, then each buyer's name, province, price and date, then a
        // footer saying there are no more rows.
        ListView buyers = app.current.findViewById(R.id.telfectv_listViewMain);
        // each buyer's latest price of the tag, the latest updated first
        assertEquals(Arrays.asList(" قیمت خریداران آهن سنگین", "تجارت خراسان", "خراسان رضوی", "۱۹۰,۰۰۰ تومان ", "۰۳/۰۹/۲۲",
                "آهن فروشی رضایی", "تهران", "۱۸۳,۰۰۰ تومان ", "۰۳/۰۹/۲۱", "بازیافت سپاهان", "اصفهان", "۱۸۷,۰۰۰ تومان ", "۰۳/۰۹/۲۰",
                "مورد دیگری وجود ندارد."), AppRun.textsIn(buyers));

        // Position 0 is the header, so position 2 is the second buyer. The list has not scrolled,
        // so child 2 is that buyer's row.
        buyers.performItemClick(buyers.getChildAt(2), 2, 0);
        assertTrue(app.await(() -> app.current instanceof Daily_prices_company && app.shows("آهن فروشی رضایی")));
    }

    @Test
    public void chartsTabDrawsTheDailyAndMonthlySeries() throws Exception {
        AppRun app = open(paid(), "31", "آهن سنگین").tap("نمودار قیمت");
        assertTrue(app.shows("نمودار روزانه قیمت آهن سنگین"));
        assertTrue(app.shows("نمودار ماهانه قیمت آهن سنگین"));

        // nine days with prices, from the buyers' history and their latest prices
        LineChart daily = app.current.findViewById(R.id.dailyChart);
        // The nine day points run from x 0 to x 8, and their labels are month/day only.
        assertEquals(Arrays.asList("۰۷/۰۳", "۰۹/۲۲"), Arrays.asList(label(daily, 0), label(daily, 8)));
        // The first day spreads over three buyers, from 171000 through an average of 172500 to
        // 174000. The last day has one price, 190000.
        assertEquals(Arrays.asList(171000f, 172500f, 174000f), valuesAt(daily, 0));
        assertEquals(Arrays.asList(190000f, 190000f, 190000f), valuesAt(daily, 8));

        LineChart monthly = app.current.findViewById(R.id.monthlyChart);
        assertEquals(Arrays.asList("مهر", "آبان", "آذر"), Arrays.asList(label(monthly, 0), label(monthly, 1), label(monthly, 2)));
        // The third month's low, average and high are 180000, 185000 and 190000.
        assertEquals(Arrays.asList(180000f, 185000f, 190000f), valuesAt(monthly, 2));
    }

    @Test
    public void unpaidUserGetsThePurchasePanel() throws Exception {
        AppRun app = open(new AppRun().signedIn(), "31", "آهن سنگین");
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.lspv_priceUserNeedPurchaseLayout).getVisibility());
        assertTrue(app.shows("برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید."));
        // The buyers list is hidden, not only emptied, while the purchase panel shows.
        assertEquals(View.GONE, app.current.findViewById(R.id.telfectv_listViewMain).getVisibility());

        app.click(R.id.lspv_buyPriceButton);
        assertTrue(app.current instanceof WebView);
        assertEquals(StandInServer.BASE + "/pay/", app.current.getIntent().getStringExtra("url"));
    }

    @Test
    public void buyersComePageByPageAsTheListScrolls() throws Exception {
        AppRun app = paid();
        // Ten buyers are added to the seed's three, which makes 13 rows.
        DailyPricesHeadCategoryTest.addBuyersOfHeavyIron(app, 10);
        open(app, "31", "آهن سنگین");
        ListView buyers = app.current.findViewById(R.id.telfectv_listViewMain);
        // the first page's rows bring the list near its end, which asks for the second page
        assertTrue(app.await(() -> buyers.getCount() == 13 + 2));
        // Selecting the last buyer brings the footer into view. The settle then lets the list lay
        // out the new rows before their texts are read.
        buyers.setSelection(13);
        app.settle(() -> false, 300);
        List<String> texts = AppRun.textsIn(buyers);
        // The added buyers sort by date, newest first. So the oldest one, "مرکز 0", ends the list
        // just before the footer text.
        assertEquals(Arrays.asList("مرکز 0", "خراسان رضوی", "۱۸۰,۰۰۰ تومان ", "۰۳/۰۸/۲۰", "مورد دیگری وجود ندارد."),
                texts.subList(texts.size() - 5, texts.size()));
    }

    @Test
    public void tagWithoutBuyersSaysSoAndGoesBack() throws Exception {
        AppRun app = paid();
        // Tag 33 is added to group 3 with no buyer prices, so the list comes back empty.
        app.server.data.getJSONArray("price_tags").put(new JSONObject().put("ptag_id", "33").put("ptag_cat", "3")
                .put("ptag_name", "چدن").put("slug", "cast-iron"));
        open(app, "33", "چدن");
        assertTrue(app.shows("متاسفانه هیچ مرکزی برای این دسته یافت نشد."));

        app.click(R.id.lspv_backButton);
        // The back button finishes the activity, and no other screen starts.
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void failedRequestsOfferRetry() throws Exception {
        AppRun app = paid();
        // Without users both the buyers request and the charts request fail, so each section shows
        // its own error.
        Object users = app.server.data.remove("users");
        open(app, "31", "آهن سنگین");
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.lspv_emptyLayout).getVisibility());
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.errorLayout).getVisibility());

        synchronized (app.server) {
            app.server.data.put("users", users);
        }
        // The list is retried first. Then the chart tab is opened and its separate retry is
        // pressed, because a retry on one section does not reload the other.
        app.click(R.id.lspv_retryButton).tap("نمودار قیمت").click(R.id.chartRetryButton);
        assertTrue(app.await(() -> app.shows("تجارت خراسان") && app.shows("نمودار روزانه قیمت آهن سنگین")));
        assertEquals(View.GONE, app.current.findViewById(R.id.lspv_emptyLayout).getVisibility());
        assertEquals(View.GONE, app.current.findViewById(R.id.errorLayout).getVisibility());
    }

    private static AppRun paid() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        return app;
    }

    /** The tag's screen as the tag list starts it: a group 3 (iron) tag. */
    private static AppRun open(AppRun app, String tagId, String tagName) {
        // Every open passes group 3 as cat_id. The tag id and name are what change between tests.
        return app.start(new Intent(RuntimeEnvironment.getApplication(), Daily_prices_each_category.class)
                .putExtra("cat_id", "3").putExtra("tag_id", tagId).putExtra("tag_name", tagName));
    }

    static String label(LineChart chart, int x) {
        // The X-axis formatter receives the point index, so the label matches what the axis draws
        // at that point.
        return chart.getXAxis().getValueFormatter().getFormattedValue(x);
    }

    /** The lowest, average and highest price the chart draws at x. */
    static List<Float> valuesAt(LineChart chart, int x) {
        List<Float> out = new ArrayList<>();
        // The chart's data is read by reflection from its field.
        LineData data = ReflectionHelpers.getField(chart, "data");
        // Entries are collected data set by data set, so the output follows the order in which the
        // chart holds its sets. A set with no point at x adds nothing.
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getValues()) if (entry.getX() == x) out.add(entry.getY());
        }
        return out;
    }
}
