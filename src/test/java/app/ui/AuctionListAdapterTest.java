/*
 * Checks that the price adapter draws group headers and tag rows from one row layout by switching
 * sections on and off, and that it formats tag prices. setUp builds one header and one tag of the
 * same group. The tests bind each position and inspect visibility, text and colour, including a
 * header view that is reused for a tag row.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.zalromex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AuctionListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AuctionListAdapter adapter;

    @Before
    public void setUp() {
        // Picasso's provider must be registered so image loading can start under Robolectric while
        // rows are bound.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // As DoSearch builds them: a group header, then its tags without images.
        ArrayList<PriceItem2> items = new ArrayList<>();
        // The boolean true marks this item as a group header, and the last field is empty.
        items.add(new PriceItem2(5, "فلزات", true, ""));
        // Tag item with id 12 in group 5; the first price string is "1500000" and the second is
        // empty.
        items.add(new PriceItem2(5, "فلزات", false, 12, "مس", "1500000", "", "900", "1000", "1100"));
        adapter = new AuctionListAdapter(context, new ListView(context), items);
    }

    @Test
    public void headerAndPriceRowsShareOneLayout() {
        // A parent is passed so the row inflates with layout params, and the null convertView
        // forces a fresh inflation.
        View row = adapter.getView(0, null, new LinearLayout(context));
        assertEquals(View.GONE, row.findViewById(R.id.ll_9).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_7).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.el_3).getVisibility());
        assertEquals("فلزات", text(row, R.id.txt_auction_name_3));

        // The header's view recycled for a tag row.
        row = adapter.getView(1, row, new LinearLayout(context));
        // After reuse, every section the header showed must be hidden again, or stale header parts
        // would stay on the tag row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_9).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ll_7).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.el_3).getVisibility());
        assertEquals("مس", text(row, R.id.txt_auction_code_3));
    }

    @Test
    public void emptyPricesShowNoPrice() {
        View row = adapter.getView(1, null, new LinearLayout(context));
        TextView max = row.findViewById(R.id.txt_5);
        TextView avg = row.findViewById(R.id.txt_long_3);
        // "1500000" comes back grouped in thousands and in Persian digits, in the blue colour.
        assertEquals("۱,۵۰۰,۰۰۰", max.getText().toString());
        assertEquals(context.getColor(R.color.second_blue), max.getCurrentTextColor());
        // The empty price field becomes a no-price label in the closed colour instead of a blank.
        assertEquals("بدون قیمت", avg.getText().toString());
        assertEquals(context.getColor(R.color.bid_closed), avg.getCurrentTextColor());
        // The value "900" from the item appears in Persian digits.
        assertEquals("۹۰۰", text(row, R.id.txt_3));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
