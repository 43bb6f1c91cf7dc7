/*
 * Drives the buy-ad search on page 3 of the search screen against the app's local server. It
 * covers paging, opening an ad, a touch on the header and the filter sheet. The ids and set
 * helpers come from FavSellListFragmentTest, so results are compared as sets of ad ids, without
 * order and without header or footer rows.
 */
package app.dailyprices;

import static app.dailyprices.FavSellListFragmentTest.ids;
import static app.dailyprices.FavSellListFragmentTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zalromex.AppRun;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyListFragmentTest {
    private static final String BUY = "جستجو در آگهی‌های خرید";

    @Test
    public void buyAdsOfTheTextPageAndOpen() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Together with the two ads that match unseeded (7002 and 7014), this makes 27 results: a
        // first page of 20 and a second of 7.
        app.copyAd(7014, 25);
        app.launch().search("خرید", BUY);
        assertTrue(app.await(() -> app.current instanceof Search && app.find(R.id.list) != null));
        assertEquals(3, ((ViewPager) app.find(R.id.pagerSearch)).getCurrentItem());
        ListView list = app.find(R.id.list);
        assertTrue(app.await(() -> ids(list).size() == 20));
        assertTrue(ids(list).containsAll(set(7002, 7014)));

        // Reaching the list's end requests the second page, bringing the total to 27.
        app.scrollThrough(list);
        assertTrue(app.await(() -> ids(list).size() == 27));
        // Back at the top, position 0 is the header, so position 1 is the first ad; the opened
        // Post_detail must carry that row's id as post_id.
        list.setSelection(0);
        app.settle(() -> false, 100);
        long first = list.getItemIdAtPosition(1);
        list.performItemClick(list.getChildAt(1), 1, first);
        assertTrue(app.await(() -> app.current instanceof Post_detail));
        assertEquals(String.valueOf(first), app.current.getIntent().getStringExtra("post_id"));
    }

    @Test
    public void filtersNarrowTheResultsAndTheHeaderIsNoRow() throws Exception {
        AppRun app = new AppRun().signedIn().launch().search("خرید", BUY);
        assertTrue(app.await(() -> app.current instanceof Search && app.find(R.id.list) != null));
        ListView list = app.find(R.id.list);
        // Without copies, exactly two buy ads match the text.
        assertTrue(app.await(() -> ids(list).equals(set(7002, 7014))));

        // A finger on the header's title: the header is not an ad.
        View header = list.getChildAt(0);
        // The list is at its top, so child 0 is the header.
        View title = header.findViewById(R.id.search_results_number_text);
        // Centre of the title in list coordinates: the header's top plus the title's offset inside
        // the header.
        touch(list, title.getLeft() + title.getWidth() / 2f, header.getTop() + title.getTop() + title.getHeight() / 2f);
        app.settle(() -> false, 500);
        // Still on Search means the header tap opened no ad.
        assertTrue(app.current instanceof Search);

        // Active-only leaves 7014 alone.
        app.click(R.id.active_only_card);
        assertTrue(app.await(() -> ids(list).equals(set(7014))));
        View sheet = app.find(R.id.filter_container);
        app.click(R.id.show_category);
        app.tapIn(sheet, "پلیمر و پلاستیک");
        app.tapIn(sheet, "ضایعات پلاستیک");
        // No active ad in this subcategory: the list must stay shown and empty, not be replaced by
        // another view.
        assertTrue(app.await(() -> list.isShown() && ids(list).isEmpty()));

        app.click(R.id.active_only_card);
        // Turning active-only off keeps the category filter, so filters combine and 7002 comes
        // back.
        assertTrue(app.await(() -> ids(list).equals(set(7002))));
        app.click(R.id.show_states);
        app.tapIn(sheet, "اصفهان");
        assertTrue(app.await(() -> list.isShown() && ids(list).isEmpty()));
        app.click(R.id.show_states);
        // Choosing another state replaces the previous one rather than adding to it.
        app.tapIn(sheet, "تهران");
        assertTrue(app.await(() -> ids(list).equals(set(7002))));
    }

    /**
     * A down and an up 50 ms apart at one point make a tap that goes through the list's own touch
     * handling, unlike performItemClick.
     */
    private static void touch(ListView list, float x, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
