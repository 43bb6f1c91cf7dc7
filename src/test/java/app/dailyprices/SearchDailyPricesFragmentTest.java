/*
 * Drives the signed-in app through a buy-ad search into its price tab and checks the result list
 * and the prompts in front of it. The first test expects two price rows for one query. Tapping the
 * first row must open the tag detail screen with the tag's id, group id and names as intent
 * extras. The second test expects a subscription prompt that leads to a payment web page. After
 * the stub server's user record loses its categories, it expects a login prompt that leads to the
 * user screen instead.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.zalromex.AppRun;
import com.zalromex.Bnav;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.R;
import com.zalromex.Search;
import com.zalromex.User_activity;
import com.zalromex.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchDailyPricesFragmentTest {
    /**
     * Label of the search option both tests pick, so the query runs against buy ads.
     */
    private static final String BUY = "جستجو در آگهی‌های خرید";

    @Test
    public void tagsOfTheTextOpenTheirBuyers() throws Exception {
        // Sign-in, launch and the search are chained before any check, so the test starts from a
        // finished search request.
        AppRun app = new AppRun().signedIn().launch().search("آهن", BUY);
        assertTrue(app.await(() -> app.current instanceof Search));
        app.tap("قیمت");
        ListView list = app.find(R.id.pricesListView);
        // The list fills asynchronously, so the test waits until it is on screen with exactly two
        // rows before reading any text.
        assertTrue(app.await(() -> list.isShown() && list.getCount() == 2));
        assertTrue(app.shows("آهن سنگین"));
        // The price is expected in Persian digits with comma grouping.
        assertTrue(app.shows("۱۸۶,۶۶۷"));

        // The click is on position 0 with id 0, and the expected extras tie that first row to tag
        // 31 in group 3.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(app.await(() -> app.current instanceof DailyPricesTagDetail));
        assertEquals(31, app.current.getIntent().getIntExtra("dTag_id", 0));
        assertEquals(3, app.current.getIntent().getIntExtra("dGroup_id", 0));
        assertEquals("آهن سنگین", app.current.getIntent().getStringExtra("dTag"));
        assertEquals("آهن", app.current.getIntent().getStringExtra("dGroup"));
    }

    @Test
    public void buyersOnlyAskToPayAndNoWorkCategoriesAskForThem() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav));
        // Kept so the second search can start from the home screen again after the first one ends
        // on the web page.
        Activity home = app.current;
        app.search("سپاهان", BUY);
        assertTrue(app.await(() -> app.current instanceof Search));
        app.tap("قیمت");
        assertTrue(app.await(() -> app.find(R.id.purchaseButton) != null));
        assertTrue(app.shows("برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید."));
        app.click(R.id.purchaseButton);
        // There is no await here, so the click is expected to switch activity at once.
        assertTrue(app.current instanceof WebView);
        assertTrue(app.current.getIntent().getStringExtra("url").endsWith("/pay/"));

        // Emptying the user's categories on the stub server changes which prompt the price tab
        // shows for the next search.
        app.server.find("users", "id", 1001).put("cats", "");
        // The current activity is set back to home by hand rather than by navigating back.
        app.current = home;
        app.search("آهن", BUY);
        assertTrue(app.await(() -> app.current instanceof Search));
        app.tap("قیمت");
        assertTrue(app.await(() -> app.find(R.id.loginButton) != null));
        app.click(R.id.loginButton);
        assertTrue(app.current instanceof User_activity);
    }
}
