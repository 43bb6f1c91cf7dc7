/*
 * Checks only that Company_detail, set up without extras, gives its content frame a single
 * LinearLayout child.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanyDetailTest {
    @Test
    public void showsItsLayout() {
        Company_detail activity = Robolectric.setupActivity(Company_detail.class);
        // android.R.id.content is the frame that setContentView fills.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(LinearLayout.class, content.getChildAt(0).getClass());
    }
}
