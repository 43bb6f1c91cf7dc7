/*
 * Drives the groups tab of the launched app against the server's seeded data. Each test clears or
 * edits state, opens the tab from the bottom bar and waits on the tab's asynchronous loads with
 * app.await. It then taps sheet entries or rows and checks the texts shown, what is visible and
 * the intents started. The helpers find the GroupsFragment among the activity's fragments and
 * locate list rows by their text. Every count, id and title asserted comes from the seed, so those
 * numbers move if the seed changes.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalromex.AppRun;
import com.zalromex.Bnav;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseRealmRecord;
import io.realm.Realm;
import server.StandInServer;

/**
 * The groups tab (GroupsFragment), run from the launcher against the stand-in server: its
 * category sheet and the four lists of the chosen group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {

    @Test
    public void theSheetListsTheCategoriesAndAGroupLoadsItsFourLists() throws Exception {
        // A new device: no categories saved yet.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(BaseRealmRecord.class).findAll().deleteAllFromRealm());
        // launch() returns only once Bnav is current, so the bottom bar that groups() clicks
        // already exists.
        AppRun app = launch();
        View root = groups(app).getView();
        View sheet = root.findViewById(R.id.groupCategoryList);
        // The sheet fills from a request, so the test polls until the category text appears and
        // asserts the boolean await returns rather than reading the sheet at once.
        assertTrue(app.await(() -> AppRun.textsIn(sheet).contains("فلزات")));
        app.tapIn(sheet, "فلزات");
        // Tapping a top category expands it in place. The sheet then holds the all-categories
        // entry, that category and its two children, in exactly this order.
        assertEquals(List.of("همه دسته ها", "فلزات", "آهن آلات", "مس و برنج"), AppRun.textsIn(sheet));
        // Choosing a child group is what loads the four lists read below.
        app.tapIn(sheet, "آهن آلات");

        View sale = root.findViewById(R.id.SaleListContainer);
        // The sale and auction lists fill separately, so the wait covers both before any list is
        // inspected.
        assertTrue(app.await(() -> AppRun.textsIn(sale).contains("فروش ۲۰ تن آهن سنگین") && AppRun.textsIn(root.findViewById(R.id.AuctionListContainer)).contains("مزایده ۱۰۰ تن آهن آلات")));
        // The price heading is built from the chosen group's name.
        assertEquals("قیمت آهن آلات", ((TextView) root.findViewById(R.id.priceTextView)).getText().toString());
        assertTrue(AppRun.textsIn(root.findViewById(R.id.PriceListContainer)).containsAll(List.of("آهن سنگین", "آهن سبک")));
        // A tag from the copper group must not appear, so the price list holds only the chosen
        // group's tags.
        assertFalse(AppRun.textsIn(root.findViewById(R.id.PriceListContainer)).contains("مس شیری"));
        // The seed gives this group five sale ads. getChildCount counts the container's direct
        // children.
        assertEquals(5, ((ViewGroup) sale).getChildCount());
        // titles() reads groups_ad_title from each child, so the buy list must hold exactly one
        // row, with this title.
        assertEquals(List.of("خرید روزانه آهن قراضه"), titles(root.findViewById(R.id.BuyListContainer)));
        // This sale ad also appears in the super VIP strip for the group.
        assertTrue(AppRun.textsIn(root.findViewById(R.id.superVipAdList)).contains("فروش ۲۰ تن آهن سنگین"));

        // An ad with no price shows its unit; an ad marked by the server shows the expired badge.
        View agreed = row(sale, "فروش تیرآهن دست دوم");
        // With no price value, the price view shows the unit text instead.
        assertEquals("توافقی", ((TextView) agreed.findViewById(R.id.groups_ad_price)).getText().toString());
        // isShown is true only when the view and every ancestor are visible, so this checks that
        // the badge is actually hidden on screen.
        assertFalse(agreed.findViewById(R.id.groups_ad_expired_badge).isShown());
        assertTrue(row(sale, "فروش ۲۰ تن آهن سنگین").findViewById(R.id.groups_ad_expired_badge).isShown());
    }

    @Test
    public void aPriceRowOpensItsTagPageWithItsBuyers() throws Exception {
        AppRun app = launch();
        // The signed-in user's record is edited on the server before any screen asks for it, so
        // the tag page opened later reads the changed value.
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        View root = groups(app).getView();
        View sheet = root.findViewById(R.id.groupCategoryList);
        assertTrue(app.await(() -> AppRun.textsIn(sheet).contains("همه دسته ها")));
        // Picking the all-categories entry fills the lists with every group, so the tag from group
        // 3 is among the price rows.
        app.tapIn(sheet, "همه دسته ها");
        View prices = root.findViewById(R.id.PriceListContainer);
        assertTrue(app.await(() -> AppRun.textsIn(prices).contains("آهن سبک")));
        app.tapIn(prices, "آهن سبک");
        assertTrue(app.current instanceof DailyPricesTagDetail);
        // Group 3 and tag 32 are the seed's ids for this price row; the tag page receives them as
        // int extras.
        assertEquals(3, app.current.getIntent().getIntExtra("dGroup_id", 0));
        assertEquals(32, app.current.getIntent().getIntExtra("dTag_id", 0));
        assertTrue(app.await(() -> app.shows("بازیافت سپاهان") && app.shows("آهن فروشی رضایی")));
    }

    @Test
    public void adRowsBillboardAndMyAdsOpenTheirPages() throws Exception {
        AppRun app = launch();
        // Kept because the started intents are recorded on this activity's shadow, and app.current
        // changes once another activity opens.
        Activity bnav = app.current;
        View root = groups(app).getView();
        View sheet = root.findViewById(R.id.groupCategoryList);
        assertTrue(app.await(() -> AppRun.textsIn(sheet).contains("همه دسته ها")));
        app.tapIn(sheet, "همه دسته ها");
        View auctions = root.findViewById(R.id.AuctionListContainer);
        assertTrue(app.await(() -> AppRun.textsIn(auctions).contains("مزایده ۳ تن مس")
                && root.findViewById(R.id.superVipAdLayout).isShown()));

        root.findViewById(R.id.myAgahiBtn).performClick();
        // getNextStartedActivity hands out started intents one at a time in order and removes
        // each, so every click here is paired with exactly one read.
        Intent myAds = shadowOf(bnav).getNextStartedActivity();
        assertEquals(WebView.class.getName(), myAds.getComponent().getClassName());
        assertEquals(StandInServer.BASE + "/profile/myagahi/izstatus-a/", myAds.getStringExtra("url"));
        assertEquals("my_agahi", myAds.getStringExtra("pageMode"));
        root.findViewById(R.id.topAgahiHolder).performClick();
        // The billboard holds ad 7001, so a tap on it starts the ad page with that id as a string
        // extra.
        assertEquals("7001", shadowOf(bnav).getNextStartedActivity().getStringExtra("post_id"));
        row(auctions, "مزایده ۳ تن مس").performClick();
        assertEquals("7003", shadowOf(bnav).getNextStartedActivity().getStringExtra("post_id"));

        // Unlike the performClick calls above, tapIn is followed by app.current becoming the
        // opened ad page, so the new screen itself is checked.
        app.tapIn(root.findViewById(R.id.BuyListContainer), "خرید ضایعات پت");
        assertTrue(app.current instanceof Post_detail);
        assertEquals("7002", app.current.getIntent().getStringExtra("post_id"));
        assertTrue(app.await(() -> app.shows("خرید ضایعات پت")));
    }

    @Test
    public void aFailedCategoryListOffersRetryWhichLoadsTheSheetAndTheLists() throws Exception {
        // Deleting the saved records means the sheet can only come from the server, which this
        // test makes fail.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(BaseRealmRecord.class).findAll().deleteAllFromRealm());
        AppRun app = new AppRun().signedIn();
        // remove returns the removed value, so the same categories can be put back before
        // retrying.
        Object categories = app.server.data.remove("categories");
        app.launch();
        View root = groups(app).getView();
        // While the request has failed, the retry button shows and the scroll holding the lists is
        // hidden.
        assertTrue(app.await(() -> root.findViewById(R.id.tryAgainButton).isShown()));
        assertFalse(root.findViewById(R.id.agahiScroll).isShown());

        app.server.data.put("categories", categories);
        // The retry button is found and tapped by its label text.
        app.tapIn(root, "تلاش مجدد");
        View sheet = root.findViewById(R.id.groupCategoryList);
        assertTrue(app.await(() -> AppRun.textsIn(sheet).contains("فلزات")
                && AppRun.textsIn(root.findViewById(R.id.SaleListContainer)).contains("فروش ۲۰ تن آهن سنگین")));
        assertTrue(root.findViewById(R.id.agahiScroll).isShown());
    }

    // ---- helpers ----

    private static AppRun launch() throws Exception {
        // Signs in, launches, then waits for Bnav so callers can click its tabs.
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav));
        return app;
    }

    /** Opens the groups tab from the bottom bar. */
    private static GroupsFragment groups(AppRun app) {
        app.current.findViewById(R.id.tab_groups).performClick();
        // The condition never holds, so settle runs for its full 300 and lets the tab's fragment
        // transaction finish.
        app.settle(() -> false, 300);
        // Only the activity's own fragments are searched, not their child fragments, so
        // GroupsFragment must be added directly to the activity.
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) app.current).getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupsFragment) return (GroupsFragment) f;
        }
        throw new AssertionError("no groups tab");
    }

    /** The row of a list container whose title is this one. */
    private static View row(View list, String title) {
        // The first child whose texts include the title is returned, so a title shared by two rows
        // matches the upper one.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            if (AppRun.textsIn(row).contains(title)) return row;
        }
        throw new AssertionError("no row " + title + " in " + AppRun.textsIn(list));
    }

    /**
     * Each child must hold a groups_ad_title TextView, or the cast or the call on the missing view
     * fails.
     */
    private static List<String> titles(View list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            out.add(((TextView) ((ViewGroup) list).getChildAt(i).findViewById(R.id.groups_ad_title)).getText().toString());
        }
        return out;
    }
}
