/*
 * Checks OrderListAdapter2 rows for a user's own posts. It covers which sections show for auctions
 * versus sales, which status icon each status and type gets, and whether the mark and count badges
 * reset when a row view is reused. post builds every AuctionItem with fixed content and varies
 * only type, status, mark flag, final stats count and days to expiry. bind renders that item in a
 * one-item adapter, optionally on a recycled view.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OrderListAdapter2Test {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** As User_posts builds a post: final stats, status name, mark flag and days to expiry last. */
    private static AuctionItem post(String type, String status, boolean marked, int finalStats, int expireDays) {
        // The dates, places and image are fixed; finalStats and expireDays near the end drive the
        // badge and icon checks.
        return new AuctionItem(1, type, "مس", "250 تومان", "فلزی", "5 تن", "1402/08/01", "1402/08/10",
                "تهران", "ری", "1402/07/20", "http://127.0.0.1:8765/img/1.png", finalStats, status, marked, expireDays);
    }

    private View bind(View recycled, AuctionItem item) {
        return new OrderListAdapter2(context, new ArrayList<>(Arrays.asList(item)))
                .getView(0, recycled, new LinearLayout(context));
    }

    @Test
    public void auctionsShowTheirDatesInsteadOfPriceAndWeight() {
        View auction = bind(null, post("مزایده", "تائید شده", false, 0, 5));
        // Auction posts show the bid and amount sections and hide the code and volume sections.
        assertEquals(View.VISIBLE, auction.findViewById(R.id.ll_order_bid).getVisibility());
        assertEquals(View.VISIBLE, auction.findViewById(R.id.ll_order_amount).getVisibility());
        assertEquals(View.GONE, auction.findViewById(R.id.ll_order_code).getVisibility());
        assertEquals(View.GONE, auction.findViewById(R.id.ll_order_volume).getVisibility());

        View sale = bind(null, post("فروش", "تائید شده", false, 0, 5));
        assertEquals(View.GONE, sale.findViewById(R.id.ll_order_bid).getVisibility());
        assertEquals(View.GONE, sale.findViewById(R.id.ll_order_amount).getVisibility());
        assertEquals(View.VISIBLE, sale.findViewById(R.id.ll_order_code).getVisibility());
        // For sales the price string appears in the order-code field.
        assertEquals("250 تومان", ((TextView) sale.findViewById(R.id.txt_order_code)).getText().toString());
        assertEquals(View.VISIBLE, sale.findViewById(R.id.ll_order_volume).getVisibility());
    }

    @Test
    public void statusIconFollowsStatusAndType() {
        // An approved post with days left shows no icon, while the same post with 0 days shows the
        // more icon, so zero expiry days changes the result.
        assertEquals(0, statusIcon("فروش", "تائید شده", 5));
        assertEquals(R.drawable.ic_more_auction, statusIcon("فروش", "تائید شده", 0));
        assertEquals(R.drawable.ic_state_hour_glass, statusIcon("فروش", "منتظر تائید", 5));
        // Finished deals pick their icon by type: success for buy, order-sell for sell and the
        // more icon for auction.
        assertEquals(R.drawable.ic_auction_status_success, statusIcon("خرید", "اتمام معامله", 5));
        assertEquals(R.drawable.ic_order_sell, statusIcon("فروش", "اتمام معامله", 5));
        assertEquals(R.drawable.ic_more_auction, statusIcon("مزایده", "اتمام معامله", 5));
        assertEquals(R.drawable.ic_more_auction, statusIcon("فروش", "منقضی شده", 5));
        assertEquals(R.drawable.ic_pencil_2, statusIcon("فروش", "نیاز به اصلاح", 5));
        assertEquals(R.drawable.ic_minus, statusIcon("فروش", "عدم تائید", 5));
        assertEquals(R.drawable.ic_cancelled, statusIcon("فروش", "کنسل شده", 5));
        // A status the adapter does not know leaves the icon hidden.
        assertEquals(0, statusIcon("فروش", "نامعلوم", 5));
    }

    /** The icon's drawable resource, or 0 when the icon is hidden. */
    private int statusIcon(String type, String status, int expireDays) {
        ImageView icon = bind(null, post(type, status, false, 0, expireDays)).findViewById(R.id.img_status_order);
        // 0 marks a hidden icon; Android resource ids are never 0, so it cannot clash with a real
        // drawable.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void checkAndCountBadgesFollowEachPostOnARecycledRow() {
        // Marked, with final stats 3: the check mark and a notice count of "3" are shown.
        View row = bind(null, post("فروش", "تائید شده", true, 3, 5));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_status_validate).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_order_notice).getVisibility());
        assertEquals("3", ((TextView) row.findViewById(R.id.txt_notice_count)).getText().toString());

        // Binding an unmarked post with 0 stats onto the same view must hide both badges again.
        row = bind(row, post("فروش", "تائید شده", false, 0, 5));
        assertEquals(View.GONE, row.findViewById(R.id.img_status_validate).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ll_order_notice).getVisibility());
    }
}
