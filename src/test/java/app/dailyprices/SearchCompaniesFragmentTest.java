/*
 * Robolectric tests of the centres and companies search in the Search screen. A query typed from
 * the launched app fills a ListView on the first pager page. Clicking a row opens that user's page
 * in the WebView activity with pageMode "company". The second test loads results a page at a time
 * and makes the server time out once on page 2, so the list must hold at 20 rows and load the rest
 * after the timeout is lifted.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zalromex.AppRun;
import com.zalromex.R;
import com.zalromex.Search;
import com.zalromex.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchCompaniesFragmentTest {
    @Test
    public void usersNamedByTheTextOpenTheirPage() throws Exception {
        AppRun app = new AppRun().signedIn().launch().search("علی رضایی", "جستجو در مراکز و شرکت‌ها");
        assertTrue(app.await(() -> app.current instanceof Search && app.shows("علی رضایی")));
        // The user results sit on pager page 0.
        assertEquals(0, ((ViewPager) app.find(R.id.pagerSearch)).getCurrentItem());
        ListView list = app.find(R.id.listView);
        assertEquals(1, list.getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(app.await(() -> app.current instanceof WebView));
        // The page URL ends with /user/<encrypt_id>/, so the row links by user 1001's encrypt_id
        // rather than its numeric id.
        assertTrue(app.current.getIntent().getStringExtra("url").endsWith("/user/" + app.server.find("users", "id", 1001).getString("encrypt_id") + "/"));
        assertEquals("company", app.current.getIntent().getStringExtra("pageMode"));
    }

    @Test
    public void manyFoundUsersComeAPageAtATimeAlsoAfterAFailedPage() throws Exception {
        AppRun app = new AppRun().signedIn();
        // 23 users of the name: pages of 20 and 3; page 2's first request times out.
        for (int id = 2001; id <= 2022; id++) {
            // Each copy comes from a string round trip of user 1001's record, so changing its id
            // and encrypt_id leaves the original untouched.
            app.server.data.getJSONArray("users").put(new JSONObject(app.server.find("users", "id", 1001).toString()).put("id", id).put("encrypt_id", "e" + id));
        }
        // A request path listed in gateway_timeouts makes the test server answer that request with
        // a timeout; this one is page 2 of the query.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/search_user/izsearch-علی رضایی/izpage-2"));
        app.launch().search("علی رضایی", "جستجو در مراکز و شرکت‌ها");
        assertTrue(app.await(() -> app.current instanceof Search && app.shows("علی رضایی")));
        ListView list = app.find(R.id.listView);
        assertEquals(20, list.getCount());
        // Scrolling row by row triggers the page-2 load, which times out; the count staying at 20
        // shows the failed page added nothing.
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            app.settle(() -> false, 50);
        }
        assertEquals(20, list.getCount());

        // The timeout entry is removed while holding app.server's lock. Scrolling again then loads
        // page 2's last 3 users, for 23 rows.
        synchronized (app.server) {
            app.server.data.remove("gateway_timeouts");
        }
        FavoritesTest.scrollForMore(app, list);
        assertEquals(23, list.getCount());
    }
}
