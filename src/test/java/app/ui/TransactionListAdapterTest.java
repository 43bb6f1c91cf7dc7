/*
 * Checks how TransactionListAdapter fills a price row. A row with an amount shows the amount
 * block, with the amount as grouped Persian digits plus the unit. A row with an empty amount hides
 * that block. Both rows show a two-digit-year date. A single adapter holds both items, and the
 * second row is bound into the first row's view.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import util.DateFormatter;

@RunWith(RobolectricTestRunner.class)
public class TransactionListAdapterTest {
    /**
     * Robolectric's application context is used both to inflate rows and to build the ListView the
     * adapter is given.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DateFormatter df = new DateFormatter();

    // PricesCategoryFragment passes latest_value as the amount; CompaniesFragment passes "".
    private final TransactionListAdapter adapter = new TransactionListAdapter(context, new ArrayList<>(Arrays.asList(
            new PriceItem(12, "آهن آلات شرق", "1500000", "تهران", "ری", "", df.format("1403/09/20")),
            new PriceItem(13, "بازیافت نوین", "", "اصفهان", "کاشان", "", df.formatDate("1403-09-21")))),
            new ListView(context));

    @Test
    public void amountBlockShowsOnlyForAnAmount() {
        // A null convertView makes the adapter inflate a new row.
        View row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_14).getVisibility());
        assertEquals("۱,۵۰۰,۰۰۰ تومان ", text(row, R.id.txt_amount));
        assertEquals("تهران", text(row, R.id.txt_transaction_desc));
        assertEquals("۰۳/۰۹/۲۰", text(row, R.id.txt_transaction_date));

        // Passing the first row back as convertView checks that a reused row hides the amount
        // block again instead of keeping the first item's visibility.
        row = adapter.getView(1, row, null);
        assertEquals(View.GONE, row.findViewById(R.id.ll_14).getVisibility());
        assertEquals("۰۳/۰۹/۲۱", text(row, R.id.txt_transaction_date));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
