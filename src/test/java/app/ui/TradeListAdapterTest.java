/*
 * Checks TradeListAdapter for favourite auctions. The title is shown in Persian digits, auctions
 * show start and end dates while sales hide them, and state and city names are shortened or
 * hidden. bind builds one item with a fixed title and weight and varies the type, dates, state and
 * city.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TradeListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** As FavAuctionListFragment builds a favourite: no price or category, start and end dates. */
    private View bind(String type, String start, String end, String state, String city) {
        AuctionItem item = new AuctionItem(1, type, "تائید شده", "مس 2 تن", "", "", "2 تن", start, end,
                state, city, "1402/07/20", "http://127.0.0.1:8765/img/1.png", false);
        return new TradeListAdapter(context, new ArrayList<>(Arrays.asList(item)))
                .getView(0, null, new LinearLayout(context));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void auctionsShowTheirDates() {
        View auction = bind("مزایده", "1402/08/01", "1402/08/10", "تهران", "ری");
        // The digit inside the title becomes a Persian digit.
        assertEquals("مس ۲ تن", text(auction, R.id.config_value));
        assertEquals(View.VISIBLE, auction.findViewById(R.id.config_type_layout).getVisibility());
        // The start date goes into the type field and the end date into the price field, both in
        // Persian digits.
        assertEquals("۱۴۰۲/۰۸/۰۱", text(auction, R.id.config_type));
        assertEquals(View.VISIBLE, auction.findViewById(R.id.config_price_layout).getVisibility());
        assertEquals("۱۴۰۲/۰۸/۱۰", text(auction, R.id.config_price));

        View sale = bind("فروش", "1402/08/01", "1402/08/10", "تهران", "ری");
        assertEquals(View.GONE, sale.findViewById(R.id.config_type_layout).getVisibility());
        // For a sale, both date layouts are hidden even though dates were given.
        assertEquals(View.GONE, sale.findViewById(R.id.config_price_layout).getVisibility());
    }

    @Test
    public void placeNamesAreCutAndTheRangeHiddenWithoutThem() {
        // Dates are empty here, because only the place names matter for this test.
        View row = bind("مزایده", "", "", "کهگیلویه و بویراحمد", "شهرستان مشهد");
        assertEquals(View.VISIBLE, row.findViewById(R.id.config_city_layout).getVisibility());
        // The long state name keeps its leading part followed by " ...", while the shorter city is
        // shown whole.
        assertEquals("کهگیلویه و بو ...", text(row, R.id.config_city_from));
        assertEquals("شهرستان مشهد", text(row, R.id.config_city_to));

        // With both names empty, the whole place range is hidden.
        assertEquals(View.GONE, bind("مزایده", "", "", "", "").findViewById(R.id.config_city_layout).getVisibility());
    }
}
