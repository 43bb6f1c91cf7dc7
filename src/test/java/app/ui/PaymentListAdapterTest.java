/*
 * Checks PaymentListAdapter's wallet rows. The status text, colours and icon follow the status
 * code and the transaction type. The amount gets Persian digits and toman, and the time is moved
 * after the date. Both items share one adapter and the second is bound onto the first one's view,
 * so every coloured part must be reset per row.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaymentListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // As Wallet builds them: (pt_id, pt_price / 10, pt_status_id, pt_type_transaction, pt_date_action, pt_action_name)
    private final PaymentListAdapter adapter = new PaymentListAdapter(context, new ArrayList<>(Arrays.asList(
            new PaymentItem(7, "150000", "1", "واریز", "14:30 1403/09/20", "شارژ کیف پول"),
            new PaymentItem(8, "20000", "0", "برداشت", "09:05 1403/09/21", "خرید اشتراک"))));

    @Test
    public void statusAndTypeSetTextColoursAndIcon() {
        // The null parent shows getView is expected to inflate without one.
        View ok = adapter.getView(0, null, null);
        // Status "1" reads as successful, with the success colour on the text and bar and the
        // light variant behind it.
        assertEquals("موفق", text(ok, R.id.txt_payment_stat));
        assertEquals(color(R.color.success), ((TextView) ok.findViewById(R.id.txt_payment_stat)).getCurrentTextColor());
        assertEquals(color(R.color.success), background(ok, R.id.bar_1));
        assertEquals(color(R.color.success_light), background(ok, R.id.ll_5));
        // The deposit type gives the credit-in icon.
        assertEquals(R.drawable.ic_credit_in, icon(ok));
        // "150000" becomes grouped Persian digits followed by toman.
        assertEquals("۱۵۰,۰۰۰ تومان", text(ok, R.id.txt_price_payment));
        // "14:30 1403/09/20" is split and reordered into the date, two spaces, then the time, all
        // in Persian digits.
        assertEquals("۱۴۰۳/۰۹/۲۰  ۱۴:۳۰", text(ok, R.id.txt_payment_date));

        // the same (recycled) row shows the failed withdrawal
        View failed = adapter.getView(1, ok, null);
        // Status "0" reads as failed, with red colours, and the withdrawal type switches the icon
        // to credit-out.
        assertEquals("ناموفق", text(failed, R.id.txt_payment_stat));
        assertEquals(color(R.color.red_state), ((TextView) failed.findViewById(R.id.txt_payment_stat)).getCurrentTextColor());
        assertEquals(color(R.color.red_state), background(failed, R.id.bar_1));
        assertEquals(color(R.color.light_red), background(failed, R.id.ll_5));
        assertEquals(R.drawable.ic_credit_out, icon(failed));
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row, int id) {
        // The background is read as a ColorDrawable, so the adapter must set plain colours.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_payment_type)).getDrawable()).getCreatedFromResId();
    }
}
