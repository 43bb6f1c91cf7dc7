/*
 * Checks how the detail list adapter lays out an AuctionItem row by its type, mark flag and
 * status. bind wraps the items in a new adapter and inflates only the last one, so each call
 * checks a single fresh row. Auction-type items show date slots in place of the price and category
 * sections, and sale items do the reverse. Marked items get an arrow and a light blue background.
 * Finished deals get a status icon chosen by buy or sell type.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalromex.R;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DetailListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Image URL given to every item; the tests check layout and text, not the loaded image.
     */
    private static final String IMG = "http://127.0.0.1:8765/img/1.png";

    @Before
    public void startPicasso() {
        // Picasso needs its content provider started so the adapter can request row images under
        // Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private View bind(AuctionItem... items) {
        DetailListAdapter adapter = new DetailListAdapter(context, new ArrayList<>(Arrays.asList(items)));
        // Only the last item is inflated, with no recycled view, so one call renders exactly one
        // row.
        return adapter.getView(items.length - 1, null, new LinearLayout(context));
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void auctionRowsShowDatesInsteadOfPrice() {
        // As Bookmarks builds them: start and end dates in the auction slots.
        View auction = bind(new AuctionItem(1, "مزایده", "تائید شده", "مس", "100 تومان", "فلزی", "5 تن",
                "1402/08/01", "1402/08/10", "تهران", "ری", "", IMG, false));
        assertEquals(View.VISIBLE, visibility(auction, R.id.layout21));
        // For auctions the start date is written into the price tag field.
        assertEquals("1402/08/01", ((TextView) auction.findViewById(R.id.trade_price_tag)).getText().toString());
        assertEquals(View.VISIBLE, visibility(auction, R.id.layout22));
        // The price section is hidden for auctions because the slots hold dates.
        assertEquals(View.GONE, visibility(auction, R.id.layout1));

        // As BuyListFragment builds them: price and category shown, no dates.
        View sale = bind(new AuctionItem(2, "فروش", "تائید شده", "آهن", "250 تومان", "فلزی", "",
                "", "", "تهران", "ری", "1402/08/01", IMG, false));
        assertEquals(View.VISIBLE, visibility(sale, R.id.layout1));
        assertEquals("250 تومان", ((TextView) sale.findViewById(R.id.trade_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(sale, R.id.layout2));
        assertEquals(View.GONE, visibility(sale, R.id.layout21));
        assertEquals(View.GONE, visibility(sale, R.id.layout22));
        // The from-city field holds the state followed by a dash separator.
        assertEquals("تهران - ", ((TextView) sale.findViewById(R.id.trade_city_from)).getText().toString());
    }

    @Test
    public void markedRowsAreHighlighted() {
        View marked = bind(new AuctionItem(1, "فروش", "تائید شده", "مس", "100", "فلزی", "", "", "",
                "تهران", "ری", "", IMG, true));
        // The true mark flag shows the arrow.
        assertEquals(View.VISIBLE, visibility(marked, R.id.trade_arrow));
        // The background is read as a ColorDrawable, so the adapter must set a plain colour rather
        // than a shape.
        assertEquals(context.getColor(R.color.blue_light),
                ((ColorDrawable) marked.findViewById(R.id.layout00).getBackground()).getColor());

        View plain = bind(new AuctionItem(1, "فروش", "تائید شده", "مس", "100", "فلزی", "", "", "",
                "تهران", "ری", "", IMG, false));
        assertEquals(View.GONE, visibility(plain, R.id.trade_arrow));
        assertEquals(context.getColor(R.color.md_white_1000),
                ((ColorDrawable) plain.findViewById(R.id.layout00).getBackground()).getColor());
    }

    @Test
    public void finishedDealsGetAnIconByType() {
        // Finished buy deals and finished sell deals map to two different layer icons.
        assertEquals(R.drawable.ic_layers, statusIcon("اتمام معامله", "خرید"));
        assertEquals(R.drawable.ic_layer_icon, statusIcon("اتمام معامله", "فروش"));
        View open = bind(new AuctionItem(1, "خرید", "تائید شده", "مس", "100", "فلزی", "", "", "",
                "تهران", "ری", "", IMG, false));
        // An approved, unfinished deal shows no status icon at all.
        assertEquals(View.GONE, visibility(open, R.id.status_icon));
    }

    private int statusIcon(String status, String type) {
        View row = bind(new AuctionItem(1, type, status, "مس", "100", "فلزی", "", "", "",
                "تهران", "ری", "", IMG, false));
        ImageView icon = row.findViewById(R.id.status_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The drawable is resolved back to the resource id it was created from, so the test
        // compares ids rather than bitmaps.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
