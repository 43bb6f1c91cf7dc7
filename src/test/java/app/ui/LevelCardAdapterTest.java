/*
 * Checks LevelCardAdapter's card for a price user: name truncation, price formatting, and badges
 * driven by level, confirmation and company flags. bind creates one PriceItem with a fixed
 * location, price and date. It varies only the name, the level and the two flags, then inflates a
 * fresh row.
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
public class LevelCardAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** As DailyPricesTagDetail builds a price user: latest price, then the update date as the value. */
    private View bind(String name, String level, boolean confirmed, boolean company) {
        // The price is "1500000" and the date fills the value slot; the two trailing booleans are
        // the confirmed and company flags.
        PriceItem item = new PriceItem(false, 9, name, "تهران - ری", "1500000", "1402/08/01", level, "x9",
                "http://127.0.0.1:8765/img/u.png", false, confirmed, company);
        return new LevelCardAdapter(context, new ArrayList<>(Arrays.asList(item)))
                .getView(0, null, new LinearLayout(context));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardShowsTheCutNameAndThePriceInToman() {
        View row = bind("شرکت بازرگانی فلزات ایران زمین", "level_1", false, false);
        // A long name keeps its leading part and ends with three dots.
        assertEquals("شرکت بازرگانی فلزات ایرا...", text(row, R.id.protected_title2));
        // The price is grouped in Persian digits with a toman suffix.
        assertEquals("۱,۵۰۰,۰۰۰ تومان", text(row, R.id.text_amount));
        // A short name is shown whole, with no dots added.
        assertEquals("شرکت الف", text(bind("شرکت الف", "level_1", false, false), R.id.protected_title2));
    }

    @Test
    public void badgesFollowLevelAndConfirmations() {
        View first = bind("شرکت الف", "level_1", true, false);
        // For level_1 with confirmed set and the company flag clear, the card shows the level-one
        // icon, the blue badge and the offline dot.
        assertEquals(R.drawable.icon_level1, icon(first, R.id.level_icon));
        assertEquals(R.drawable.shape_blue_badge, icon(first, R.id.blue_tag));
        assertEquals(R.drawable.shape_badge_offline, icon(first, R.id.online));

        View agent = bind("شرکت الف", "level_agent", false, true);
        // For the agent level, unconfirmed with the company flag set, the card shows the agent
        // icon, the gray badge and the online dot.
        assertEquals(R.drawable.icon_agent_black, icon(agent, R.id.level_icon));
        assertEquals(R.drawable.shape_gray_badge, icon(agent, R.id.blue_tag));
        assertEquals(R.drawable.shape_badge_online, icon(agent, R.id.online));
    }
}
