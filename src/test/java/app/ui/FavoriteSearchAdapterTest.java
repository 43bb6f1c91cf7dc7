/*
 * Checks that the company favourites adapter shows location and level only when the item carries
 * them, even when a row view is recycled between two items. bind builds a one-item adapter each
 * time and passes any recycled view through to getView.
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
public class FavoriteSearchAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private View bind(View recycled, CompanyItem item) {
        return new FavoriteSearchAdapter(context, new ArrayList<>(Arrays.asList(item)))
                .getView(0, recycled, new LinearLayout(context));
    }

    @Test
    public void locationAndLevelShowOnlyWhenTheCompanyHasThem() {
        // As SearchCompaniesFragment builds it: no location, no level.
        View row = bind(null, new CompanyItem(4, "شرکت الف", "", "", "x4"));
        // The five-argument item carries no location and no level, so the info badge, the level
        // image and their layout all stay hidden.
        assertEquals(View.GONE, row.findViewById(R.id.badger_info).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.level_image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.badger_layout).getVisibility());

        // As FavoriteCompaniesFragment builds it, bound into the same (recycled) view.
        row = bind(row, new CompanyItem(5, "شرکت ب", "", "", "تهران - ری", "x5", "level_2"));
        // The seven-argument item, with a location and a level name, is bound onto the same view,
        // so the hidden parts must be switched back on.
        assertEquals(View.VISIBLE, row.findViewById(R.id.badger_info).getVisibility());
        assertEquals("تهران - ری", ((TextView) row.findViewById(R.id.fav_info_text)).getText().toString());
        ImageView level = row.findViewById(R.id.level_image);
        assertEquals(View.VISIBLE, level.getVisibility());
        // The level string "level_2" is expected to resolve to the drawable resource of the same
        // name.
        assertEquals(R.drawable.level_2, shadowOf(level.getDrawable()).getCreatedFromResId());
    }
}
