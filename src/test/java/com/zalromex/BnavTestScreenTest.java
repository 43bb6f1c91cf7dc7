/*
 * Starts BnavTest with a signed-in session and clicks each bottom tab in turn. For each tab it
 * waits until main_container holds the matching fragment type and that fragment's screen shows
 * content the server sent.
 */
package com.zalromex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.dailyprices.GroupsFragment;
import app.dailyprices.HomeFragment;
import app.dailyprices.PlaceholderFragment;
import app.dailyprices.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BnavTestScreenTest {
    @Test
    public void eachTabShowsItsScreen() throws Exception {
        // The test opens BnavTest directly, not through the launcher, so there is no Splash step.
        AppRun app = new AppRun().signedIn().start(new Intent(RuntimeEnvironment.getApplication(), BnavTest.class));
        assertTrue(app.await(() -> shown(app) instanceof HomeFragment && app.shows("آهن سنگین")));

        app.click(R.id.tab_groups);
        assertTrue(app.await(() -> shown(app) instanceof GroupsFragment && app.shows("انتخاب دسته بندی")));
        app.click(R.id.tab_post);
        // The post tab's placeholder shows no server text, so the test waits until its root view
        // is shown instead.
        assertTrue(app.await(() -> shown(app) instanceof PlaceholderFragment && shown(app).getView().isShown()));
        app.click(R.id.tab_profile);
        assertTrue(app.await(() -> shown(app) instanceof ProfileFragment && app.shows("علی رضایی")));
    }

    /**
     * Returns the fragment now in main_container. Before a fragment is added this is null, so the
     * instanceof checks stay false and await keeps waiting.
     */
    private static Fragment shown(AppRun app) {
        return ((BnavTest) app.current).getSupportFragmentManager().findFragmentById(R.id.main_container);
    }
}
