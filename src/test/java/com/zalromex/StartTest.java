/*
 * Tests the first screen after launch: a fresh install shows the two-page intro, and a signed-in
 * user reaches the home tabs.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstLaunchShowsTheIntro() throws Exception {
        AppRun app = new AppRun().launch();
        assertTrue(app.current instanceof Slide);
        ViewPager intro = app.current.findViewById(R.id.viewPagerIntro);
        // The intro pager holds exactly two pages.
        assertEquals(2, intro.getAdapter().getCount());
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.buttonNext).getVisibility());
    }

    @Test
    public void registeredUserReachesTheHomeTabsPrices() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        // The home tab must show a seeded price item name, not only the `Bnav` screen.
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
    }
}
