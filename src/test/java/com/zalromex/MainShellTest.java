/*
 * Robolectric tests of Bnav, the main screen. A bottom bar switches ViewPager pages or opens
 * Favorites. An unread badge caps its count. Back must be pressed twice in quick succession to
 * exit. An add button opens a sheet whose buttons open New_post forms or WebView pages, and the
 * sheet survives recreation. fromSheet restores Bnav as current before each sheet use, because
 * each tap leaves another screen current.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    @Test
    public void bottomBarSwitchesPagesShowsTheUnreadBadgeAndBackTwiceExits() throws Exception {
        AppRun app = new AppRun().signedIn();
        // With 120 unread messages the badge shows "+99".
        app.server.find("users", "id", 1001).put("count_msg_no_read", 120);
        // Slide is built directly and set as current, so await can follow the chain through to
        // Bnav.
        Activity slide = app.current = Robolectric.buildActivity(Slide.class).setup().get();
        TextView[] badge = new TextView[1];
        // The one-slot array lets the lambda hand the badge view out once it exists.
        assertTrue(app.await(() -> app.current instanceof Bnav
                && (badge[0] = app.current.findViewById(R.id.badge_counter)) != null && badge[0].isShown()));
        assertEquals("+99", badge[0].getText().toString());
        assertTrue(slide.isFinishing());
        Bnav bnav = (Bnav) app.current;
        ViewPager pager = bnav.findViewById(R.id.view_pager);
        app.click(R.id.tab_groups);
        // Tabs map to pager pages: groups 1, profile 4, home 0.
        assertEquals(1, pager.getCurrentItem());
        app.click(R.id.tab_profile);
        assertEquals(4, pager.getCurrentItem());
        app.click(R.id.tab_home);
        assertEquals(0, pager.getCurrentItem());
        app.click(R.id.tab_notifications);
        // The notifications tab opens Favorites rather than a page, and hides the badge.
        assertTrue(app.current instanceof Favorites);
        assertFalse(badge[0].isShown());

        // The first back is followed by 2100 ms of idle time. The next back therefore starts a
        // fresh attempt and does not exit, while the third, with no wait, does.
        bnav.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        bnav.onBackPressed();
        assertFalse(bnav.isFinishing());
        bnav.onBackPressed();
        assertTrue(bnav.isFinishing());
    }

    /** Opens the add button's sheet on Bnav and taps one of its buttons. */
    private static void fromSheet(AppRun app, Bnav bnav, String button) {
        // Bnav is made current again because the previous tap left another screen current.
        app.current = bnav;
        app.click(R.id.btn_add);
        assertTrue(app.await(() -> app.shows(button)));
        app.tap(button);
    }

    @Test
    public void addButtonSheetReachesNewPostAndThePages() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(app.await(() -> app.current instanceof Bnav && session.getUserId() == 1001));
        Bnav bnav = (Bnav) app.current;
        // Each button's label is the title of the form it opens.
        for (String post : new String[]{"ثبت آگهی مزایده", "ثبت آگهی فروش", "ثبت آگهی خرید"}) {
            fromSheet(app, bnav, post);
            assertTrue(app.current instanceof New_post);
            // The form title is compared with the button label.
            assertEquals(post, ((TextView) app.current.findViewById(R.id.new_post_title)).getText().toString());
        }
        // (The price page button: WebViewTest.)
        fromSheet(app, bnav, "درخواست نمایندگی");
        assertTrue(app.current instanceof WebView);
        // The agent request button opens the agent-request page with pageMode "agent_request".
        assertEquals("http://127.0.0.1:8765/page/agent-request/", app.current.getIntent().getStringExtra("url"));
        assertEquals("agent_request", app.current.getIntent().getStringExtra("pageMode"));
    }

    @Test
    public void addButtonSheetKeepsItsPriceButtonWhenTheScreenTurns() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Without a price page, Bnav opens the sheet with the request button.
        app.server.find("users", "id", 1001).put("has_price_page", 0);
        app.launch();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(app.await(() -> app.current instanceof Bnav && session.getUserId() == 1001));
        app.click(R.id.btn_add);
        assertTrue(app.await(() -> app.shows("درخواست صفحه قیمت")));
        // After recreate the sheet is shown again, and it still offers the request button rather
        // than the manage button.
        app.recreate();
        assertTrue(app.await(() -> app.shows("ثبت آگهی فروش")));
        assertTrue(app.shows("درخواست صفحه قیمت"));
        assertFalse(app.shows("مدیریت صفحه قیمت"));
    }
}
