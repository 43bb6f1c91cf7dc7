package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.zalromex.AppRun;
import com.zalromex.R;
import com.zalromex.Search;
import com.zalromex.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchCompaniesFragmentTest {
    @Test
    public void usersNamedByTheTextOpenTheirPage() throws Exception {
        AppRun app = new AppRun().signedIn().launch().search("علی رضایی", "جستجو در مراکز و شرکت‌ها");
        assertTrue(app.await(() -> app.current instanceof Search && app.shows("علی رضایی")));
        assertEquals(0, ((ViewPager) app.find(R.id.pagerSearch)).getCurrentItem());
        ListView list = app.find(R.id.listView);
        assertEquals(1, list.getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(app.await(() -> app.current instanceof WebView));
        assertTrue(app.current.getIntent().getStringExtra("url").endsWith("/user/" + app.server.find("users", "id", 1001).getString("encrypt_id") + "/"));
        assertEquals("company", app.current.getIntent().getStringExtra("pageMode"));
    }
}
