/*
 * Robolectric tests for DailyPricesSubGroupDetail, opened for group 3 with the int extra dGroup_id
 * and the string dGroup. A paid user sees billboard centres, tag averages and buyers. Each card
 * and the buy button starts the WebView screen, checked through the intent recorded on the group
 * activity's shadow. Tapping a tag opens DailyPricesTagDetail. An unpaid user gets the purchase
 * panel instead. A removed "users" entry makes the request fail, so retry can be tested once it is
 * restored.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.StandInServer;

/** The older sub-group screen: billboard centres, the group's tags with averages, and its buyers. */
@RunWith(RobolectricTestRunner.class)
public class DailyPricesSubGroupDetailTest {

    @Test
    public void groupShowsBillboardTagsAndBuyersThatOpenTheirPages() throws Exception {
        AppRun app = paid();
        // The group activity is kept because the intents started by its card clicks are read from
        // its own shadow.
        Activity group = open(app).current;
        ViewGroup billboard = group.findViewById(R.id.dpsgd_state_listlayout);
        // Each billboard card gives two texts: the centre name, then "province - city".
        assertEquals(Arrays.asList("بازیافت سپاهان", "اصفهان - اصفهان", "تجارت خراسان", "خراسان رضوی - مشهد",
                "آهن فروشی رضایی", "تهران - تهران"), AppRun.textsIn(billboard));
        // each tag's retail, then wholesale average
        assertEquals(Arrays.asList("آهن سنگین", "۱۸۶۵۰۰", "۱۸۷۰۰۰", "آهن سبک", "۱۵۴۰۰۰", "۱۵۰۰۰۰"),
                AppRun.textsIn(group.findViewById(R.id.dpsgd_tag_listlayout)).subList(3, 9));
        ViewGroup buyers = group.findViewById(R.id.dpsgd_buyer_listlayout);
        // The first buyer's texts are name, "province, city" and the update date.
        assertEquals(Arrays.asList("تجارت خراسان", "خراسان رضوی, مشهد", "۱۴۰۳/۰۹/۲۲"), AppRun.textsIn(buyers).subList(0, 3));

        // Child 2 is the second card's view group only if each card is one child. The click target
        // inside a card is ubrl_main_cardview.
        billboard.getChildAt(2).findViewById(R.id.ubrl_main_cardview).performClick();
        assertOpens(group, StandInServer.BASE + "/user/u7k2m9/", "company");
        buyers.getChildAt(0).findViewById(R.id.ubrl_main_cardview).performClick();
        assertOpens(group, StandInServer.BASE + "/user/p4x8q1/", "company");
        group.findViewById(R.id.dpsgd_buy_button).performClick();
        // The billboard purchase page uses pageMode "buyBillboard" and its own /pay/billboard/
        // path.
        assertOpens(group, StandInServer.BASE + "/pay/billboard/", "buyBillboard");

        app.tap("آهن سبک");
        assertTrue(app.current instanceof DailyPricesTagDetail);
        Intent tag = app.current.getIntent();
        // The tag screen gets the group and tag as int ids plus names: group 3 with tag 32.
        assertEquals(Arrays.asList(3, "آهن", 32, "آهن سبک"), Arrays.asList(tag.getIntExtra("dGroup_id", 0),
                tag.getStringExtra("dGroup"), tag.getIntExtra("dTag_id", 0), tag.getStringExtra("dTag")));
    }

    @Test
    public void unpaidUserGetsThePurchasePanel() throws Exception {
        AppRun app = open(new AppRun().signedIn());
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.dpsgd_purchase_layout).getVisibility());
        assertTrue(app.shows("برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید."));

        app.click(R.id.dpsgd_purchase_button);
        assertTrue(app.current instanceof WebView);
        assertEquals(StandInServer.BASE + "/pay/", app.current.getIntent().getStringExtra("url"));
    }

    @Test
    public void failedRequestOffersRetry() throws Exception {
        AppRun app = paid();
        Object users = app.server.data.remove("users");
        open(app);
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.dpsgd_error_layout).getVisibility());
        // On failure the wait indicator is hidden along with showing the error layout.
        assertEquals(View.GONE, app.current.findViewById(R.id.dpsgd_progressbar_wait).getVisibility());

        synchronized (app.server) {
            app.server.data.put("users", users);
        }
        app.click(R.id.dpsgd_retry_button);
        assertTrue(app.await(() -> app.shows("آهن سبک") && app.shows("تهران - تهران")));
        assertEquals(View.GONE, app.current.findViewById(R.id.dpsgd_error_layout).getVisibility());
    }

    private static AppRun paid() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        return app;
    }

    /** The screen for group 3 (iron), with the extras a group card gives. */
    private static AppRun open(AppRun app) {
        return app.start(new Intent(RuntimeEnvironment.getApplication(), DailyPricesSubGroupDetail.class)
                .putExtra("dGroup_id", 3).putExtra("dGroup", "آهن"));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click must be followed by
     * exactly one assertOpens, in order.
     */
    private static void assertOpens(Activity from, String url, String pageMode) {
        Intent web = shadowOf(from).getNextStartedActivity();
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        assertEquals(Arrays.asList(url, pageMode), Arrays.asList(web.getStringExtra("url"), web.getStringExtra("pageMode")));
    }
}
