/*
 * Binds one PriceItem at a time through a fresh UserListAdapter and checks two things: how long
 * names are cut, and which drawable each of the three icons gets. The level string chooses the
 * level arrow. The personal and company flags choose the picture icon and the colour of the check.
 * Picasso's content provider is registered before each test, because the item carries an image
 * URL.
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
public class UserListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startPicasso() {
        // Picasso takes its context from this provider, so it has to be in place before any row is
        // bound.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** As DailyPricesSubGroupDetaill builds a price user (no price text; date as the value). */
    private View bind(String name, String level, boolean personal, boolean company) {
        // Only the name, level and the last two flags change between calls. Every other value is
        // fixed, so differences between rows come from those four parameters alone.
        PriceItem item = new PriceItem(false, 9, name, "تهران - ری", "", "1402/08/01", level, "x9",
                "http://127.0.0.1:8765/img/u.png", false, personal, company);
        // A new adapter and a null convertView give every call its own freshly inflated row. The
        // real LinearLayout serves as the parent for inflation.
        return new UserListAdapter(context, new ArrayList<>(Arrays.asList(item)))
                .getView(0, null, new LinearLayout(context));
    }

    private static int icon(View row, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was built from, so
        // the test can compare it with R.drawable ids directly.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void longNamesAreCut() {
        // The 30-character name keeps its first 24 characters and gains "...". The 8-character
        // name below is left whole.
        assertEquals("شرکت بازرگانی فلزات ایرا...",
                ((TextView) bind("شرکت بازرگانی فلزات ایران زمین", "level_1", false, false)
                        .findViewById(R.id.text_view_price_value_title)).getText().toString());
        assertEquals("شرکت الف", ((TextView) bind("شرکت الف", "level_1", false, false)
                .findViewById(R.id.text_view_price_value_title)).getText().toString());
    }

    @Test
    public void iconsFollowLevelAndConfirmations() {
        // Level "level_agent" with only the personal flag set gives arrow 39, the coloured picture
        // icon and the plain check.
        View agent = bind("شرکت الف", "level_agent", true, false);
        assertEquals(R.drawable.ic_arrow_39, icon(agent, R.id.level_image));
        assertEquals(R.drawable.picture_color_icon, icon(agent, R.id.picture_image));
        assertEquals(R.drawable.check_icon, icon(agent, R.id.verified_image));

        // Level "level_vip" with only the company flag set gives arrow 40, the uncoloured picture
        // icon and the green check.
        View vip = bind("شرکت الف", "level_vip", false, true);
        assertEquals(R.drawable.ic_arrow_40, icon(vip, R.id.level_image));
        assertEquals(R.drawable.picture_icon, icon(vip, R.id.picture_image));
        assertEquals(R.drawable.green_check_icon, icon(vip, R.id.verified_image));
    }
}
