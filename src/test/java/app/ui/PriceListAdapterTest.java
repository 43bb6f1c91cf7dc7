/*
 * Checks PriceListAdapter, which draws a company price table from one list mixing a title row,
 * price rows and footer rows. Each row kind is shown by making only its own section visible. The
 * adapter is built once with one title, three price rows and two footers. One test binds positions
 * in turn on a recycled view to prove sections are switched off again. The other binds price rows
 * fresh to check the change sign, its colour and price grouping.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PriceListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // One table as Daily_prices_company lays it out: table head, price rows, footer (unit, terms, description).
    private final PriceListAdapter adapter = new PriceListAdapter(context, new ArrayList<>(Arrays.asList(
            new PriceItem(3, true, "جدول آهن", "۰۳/۰۹/۰۱", "۰۳/۰۹/۲۰"),
            new PriceItem(41, "میلگرد", "1500000", "250", "1", "9"),
            new PriceItem(42, "تیرآهن", "0", "-1500", "1", "10"),
            new PriceItem(43, "ورق", "980000", "0", "1", "11"),
            new PriceItem(0, true, "تومان", "قیمت ها بدون مالیات", "<b>تحویل درب کارخانه</b>", false),
            new PriceItem(0, true, "تومان", "", "<p>نقد</p>", false))));

    @Test
    public void eachRowKindShowsOnlyItsOwnSection() {
        // The title row shows only the highlighted section, with the table name in it.
        View row = adapter.getView(0, null, null);
        assertVisibility(row, View.VISIBLE, View.GONE, View.GONE);
        assertEquals("جدول آهن", text(row, R.id.txt_code_highlighted));

        row = adapter.getView(1, row, null);
        assertVisibility(row, View.GONE, View.VISIBLE, View.GONE);
        assertEquals("میلگرد", text(row, R.id.table_normal_txt_title));

        row = adapter.getView(4, row, null);
        assertVisibility(row, View.GONE, View.GONE, View.VISIBLE);
        // In a footer the unit text goes into the date field.
        assertEquals("تومان", text(row, R.id.text_view_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.linear_detall).getVisibility());
        // The description's HTML is rendered, so the bold tags drop out of the shown text.
        assertEquals("تحویل درب کارخانه", text(row, R.id.text_view_detail));

        // a description under 7 characters hides the detail box
        row = adapter.getView(5, row, null);
        // With its markup the string is ten characters long, so the hidden box points to a length
        // measured on the text without tags.
        assertEquals(View.GONE, row.findViewById(R.id.linear_detall).getVisibility());

        row = adapter.getView(0, row, null);
        // Returning to the title on the footer's view must hide the footer section again.
        assertVisibility(row, View.VISIBLE, View.GONE, View.GONE);
    }

    @Test
    public void changeGetsSignAndColourAndPriceIsGrouped() {
        View up = adapter.getView(1, null, null);
        // The change "250" gains a plus sign and Persian digits and turns green.
        assertChange(up, "+۲۵۰", R.color.greenPriceColor);
        assertEquals("۱,۵۰۰,۰۰۰", text(up, R.id.table_normal_txt_price));

        View down = adapter.getView(2, null, null);
        // The change "-1500" keeps its minus, is grouped, and turns red.
        assertChange(down, "-۱,۵۰۰", R.color.redPriceColor);
        // a one-character price is shown as sent
        assertEquals("0", text(down, R.id.table_normal_txt_price));

        // A zero change gets no sign and is gray.
        assertChange(adapter.getView(3, null, null), "۰", R.color.gray);
    }

    private void assertChange(View row, String text, int color) {
        TextView change = row.findViewById(R.id.table_normal_txt_change);
        assertEquals(text, change.getText().toString());
        assertEquals(context.getResources().getColor(color), change.getCurrentTextColor());
    }

    private static void assertVisibility(View row, int highlighted, int normal, int footer) {
        assertEquals(highlighted, row.findViewById(R.id.linear_highlighted_row).getVisibility());
        assertEquals(normal, row.findViewById(R.id.table_row_normal).getVisibility());
        assertEquals(footer, row.findViewById(R.id.linear_date).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
