/*
 * Searches the auctions from the launched, signed-in app. It expects the search screen on page 1
 * of its pager, listing the matching auction and not an auction that doesn't match the text.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.zalromex.AppRun;
import com.zalromex.R;
import com.zalromex.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuctionListFragment2Test {
    @Test
    public void theSearchTextNarrowsTheAuctions() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.launch().search("مس", "جستجو در مزایده‌ها");
        assertTrue(app.await(() -> app.current instanceof Search && app.shows("مزایده ۳ تن مس")));
        // Page index 1 of pagerSearch holds the auction results.
        assertEquals(1, ((ViewPager) app.find(R.id.pagerSearch)).getCurrentItem());
        assertFalse(app.shows("مزایده ۱۰۰ تن آهن آلات"));
    }
}
