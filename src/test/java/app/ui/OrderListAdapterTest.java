/*
 * Checks OrderListAdapter over the favourite daily-prices list. Headers and tag rows share a
 * layout and switch sections, the two header captions differ, and empty prices show a dash. setUp
 * builds two group headers with one tag between them. The tests bind positions either fresh or on
 * a recycled view.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class OrderListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private OrderListAdapter adapter;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // As FavDailyPricesFragment builds them: group headers and tag rows.
        ArrayList<PriceItem2> items = new ArrayList<>();
        items.add(new PriceItem2(1, "محصولات فلزی", true, ""));
        // Tag 7 of group 1; four empty price strings come before "1500000".
        items.add(new PriceItem2(1, "محصولات فلزی", false, 7, "مس", "", "", "", "", "1500000"));
        // The second header comes third in the list, so position 2 is a header of group 2.
        items.add(new PriceItem2(2, "ضایعات", true, ""));
        adapter = new OrderListAdapter(context, new ListView(context), items);
    }

    @Test
    public void headersShowTheCaptionAndRowsTheirPrices() {
        View row = adapter.getView(0, null, new LinearLayout(context));
        assertEquals(View.VISIBLE, row.findViewById(R.id.price_header).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.price_footer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.price_content_layout).getVisibility());
        assertTrue(text(row, R.id.price_total).contains("فروش"));
        // The two headers' captions differ, one mentioning sale and the other buy.
        assertTrue(text(adapter.getView(2, null, new LinearLayout(context)), R.id.price_total).contains("خرید"));

        // The header's view recycled for a tag row.
        row = adapter.getView(1, row, new LinearLayout(context));
        // After reuse, the header and footer must be hidden again and the content shown.
        assertEquals(View.GONE, row.findViewById(R.id.price_header).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.price_footer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.price_content_layout).getVisibility());
        assertEquals("مس", text(row, R.id.pc_text));
        // getItemId returns the tag id 7, not the position 1.
        assertEquals(7, adapter.getItemId(1));
    }

    @Test
    public void emptyPricesShowADash() {
        View row = adapter.getView(1, null, new LinearLayout(context));
        TextView retail = row.findViewById(R.id.pc_price);
        TextView wholesale = row.findViewById(R.id.pc_badge);
        // The price is grouped with Latin digits here, unlike the Persian digits in the other
        // price adapters.
        assertEquals("1,500,000", retail.getText().toString());
        assertEquals(context.getColor(R.color.accent_text), retail.getCurrentTextColor());
        // An empty price becomes "-" in the hint colour instead of an empty field.
        assertEquals("-", wholesale.getText().toString());
        assertEquals(context.getColor(R.color.hint_text), wholesale.getCurrentTextColor());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
