/*
 * Exercises the sell-ad search on page 2 of the search screen's pager: paging, opening an ad,
 * retrying a failed next page, and the location and category filters. It also defines set and ids,
 * which BuyListFragmentTest imports. ids reads adapter ids between header and footer, so each
 * check compares ad ids regardless of order.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalromex.AppRun;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.Search;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FavSellListFragmentTest {
    private static final String SELL = "جستجو در آگهی‌های فروش";

    @Test
    public void sellAdsOfTheTextPageAndOpen() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The five matching ads plus these 20 give 25 results: a page of 20 and a page of 5.
        app.copyAd(7005, 20);
        app.launch().search("آهن", SELL);
        assertTrue(app.await(() -> app.current instanceof Search && app.find(R.id.fragment_main_recycler_view) != null));
        // Sell results sit at page index 2.
        assertEquals(2, ((ViewPager) app.find(R.id.pagerSearch)).getCurrentItem());
        ListView list = app.find(R.id.fragment_main_recycler_view);
        assertTrue(app.await(() -> ids(list).size() == 20));
        assertTrue(ids(list).containsAll(Arrays.asList(7001L, 7005L, 7008L, 7010L, 7013L)));

        app.scrollThrough(list);
        assertTrue(app.await(() -> ids(list).size() == 25));
        list.setSelection(0);
        app.settle(() -> false, 100);
        // Position 0 is the header, so position 1 is the first ad.
        long first = list.getItemIdAtPosition(1);
        list.performItemClick(list.getChildAt(1), 1, first);
        assertTrue(app.await(() -> app.current instanceof Post_detail));
        assertEquals(String.valueOf(first), app.current.getIntent().getStringExtra("post_id"));
    }

    @Test
    public void aNextPageThatFailedLoadsOnTheNextScroll() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.copyAd(7005, 20);
        // gateway_timeouts lists request paths the server fails. This one is page 2 of the sell
        // search for the same text, so only the next page fails.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/agahi_list/izlist-true/iztype-1/izsearch-آهن/izpage-2"));
        app.launch().search("آهن", SELL);
        assertTrue(app.await(() -> app.current instanceof Search && app.find(R.id.fragment_main_recycler_view) != null));
        ListView list = app.find(R.id.fragment_main_recycler_view);
        assertTrue(app.await(() -> ids(list).size() == 20));
        app.scrollThrough(list);
        app.settle(() -> false, 500);
        // A failed page adds nothing, and the rows already loaded stay.
        assertEquals(20, ids(list).size());

        synchronized (app.server) {
            // Done under the server's lock, as the server reads this data while serving requests;
            // from here page 2 answers normally.
            app.server.data.remove("gateway_timeouts");
        }
        // A fresh scroll from the top must request page 2 again, so the earlier failure must not
        // have ended paging.
        list.setSelection(0);
        app.settle(() -> false, 100);
        app.scrollThrough(list);
        assertTrue(app.await(() -> ids(list).size() == 25));
    }

    @Test
    public void filtersNarrowTheResultsAndStayWhenNoneMatch() throws Exception {
        AppRun app = new AppRun().signedIn().launch().search("آهن", SELL);
        assertTrue(app.await(() -> app.current instanceof Search && app.find(R.id.fragment_main_recycler_view) != null));
        ListView list = app.find(R.id.fragment_main_recycler_view);
        assertTrue(app.await(() -> ids(list).equals(set(7001, 7005, 7008, 7010, 7013))));
        View sheet = app.find(R.id.category_bottom_sheet_linear_layout_container);

        app.click(R.id.id_search_price_radio_location_list);
        app.tapIn(sheet, "خراسان رضوی");
        // The location filter keeps the three ads from that province.
        assertTrue(app.await(() -> ids(list).equals(set(7005, 7008, 7013))));

        app.click(R.id.id_search_price_radio_category_list);
        app.tapIn(sheet, "پلیمر و پلاستیک");
        app.tapIn(sheet, "ضایعات پلاستیک");
        // The category and location filters together match nothing; the list stays shown and
        // empty.
        assertTrue(app.await(() -> list.isShown() && ids(list).isEmpty()));
        // The chosen subcategory's name is shown as the category detail even when nothing matches.
        assertEquals("ضایعات پلاستیک", ((TextView) app.find(R.id.id_search_price_radio_category_detail)).getText().toString());

        app.click(R.id.id_search_price_radio_category_list);
        // "All categories" drops only the category filter; the location filter stays, so the three
        // ads return.
        app.tapIn(sheet, "همه دسته ها");
        assertTrue(app.await(() -> ids(list).equals(set(7005, 7008, 7013))));
    }

    /**
     * Builds a Set<Long> from the given ids; duplicate ids collapse into one.
     */
    static Set<Long> set(long... ids) {
        Set<Long> out = new HashSet<>();
        for (long id : ids) out.add(id);
        return out;
    }

    static Set<Long> ids(ListView list) {
        Set<Long> out = new HashSet<>();
        // Runs over adapter positions after the header views and before the footer views, so those
        // rows never count. For example, with one header, one footer and getCount 22, positions 1
        // to 20 are read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) out.add(list.getItemIdAtPosition(i));
        return out;
    }
}
