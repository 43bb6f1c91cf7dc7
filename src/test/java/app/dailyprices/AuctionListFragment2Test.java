package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
public class AuctionListFragment2Test {
    @Test
    public void auctionsOfTheTextPageAndOpen() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.copyAd(7003, 25);
        app.launch().search("مس", "جستجو در مزایده‌ها");
        assertTrue(app.await(() -> app.current instanceof Search && app.shows("مزایده ۳ تن مس")));
        assertEquals(1, ((ViewPager) app.find(R.id.pagerSearch)).getCurrentItem());
        assertFalse(app.shows("مزایده ۱۰۰ تن آهن آلات"));

        ListView list = app.find(R.id.auction_list_view);
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        app.scrollThrough(list);
        assertTrue(app.await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 26));

        list.setSelection(0);
        app.settle(() -> false, 100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(app.await(() -> app.current instanceof Post_detail));
        assertEquals("7003", app.current.getIntent().getStringExtra("post_id"));
    }
}
