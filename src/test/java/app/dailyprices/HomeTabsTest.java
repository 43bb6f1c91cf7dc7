/*
 * Exercises the home screen's pager and its five tabs in the launched app against seeded server
 * data. Each test launches signed in and may edit the server's JSON first: removing a key makes
 * that request fail, changing a record or adding ads alters what is served. It then switches tab,
 * waits, scrolls, taps and checks views and started intents. Helpers find fragments recursively
 * through child fragment managers, count ad rows without headers and footers, scroll ListViews
 * with setSelection plus settle, and tap rows with real touch events so the list's item-click path
 * runs. Intents are taken off the activity's shadow one per click, so clicks and reads must stay
 * in step.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.zalromex.Agents;
import com.zalromex.AppRun;
import com.zalromex.Bnav;
import com.zalromex.DailyPricesHeadGroupDetail;
import com.zalromex.DailyPricesSubGroupDetaill;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.New_post;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import app.ui.FlagRecord;
import io.realm.Realm;
import server.StandInServer;

/**
 * The home tab (HomeFragment) and its five tabs: the home prices, the daily-price tab, and the
 * sell, buy and auction ad lists, run from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Prefix of every expected web-page and API address.
     */
    private static final String BASE = StandInServer.BASE;

    // ---- HomeFragment ----

    @Test
    public void homeOpensOnItsHomeTabAndItsButtonsOpenSearchAndChat() throws Exception {
        // launch() waits until a home price name shows, so the home data has loaded before
        // anything is checked.
        AppRun app = launch();
        HomeFragment home = fragment(app, HomeFragment.class);
        ViewPager pager = home.getView().findViewById(R.id.main_view_pager);
        // The pager opens at index 4, where the home tab sits, and that tab's fragment is the
        // resumed one.
        assertEquals(4, pager.getCurrentItem());
        assertTrue(fragment(app, DailyPricesFragment.class).isResumed());

        home.getView().findViewById(R.id.ivTbAllMenuBtn).performClick();
        // Lets the bottom sheet's show transaction run so it can be found by its "BottomSheet"
        // tag.
        app.settle(() -> false, 300);
        assertTrue(((FragmentActivity) app.current).getSupportFragmentManager().findFragmentByTag("BottomSheet") instanceof SearchBottomSheet);

        home.getView().findViewById(R.id.ivTbAllPmBtn).performClick();
        // The chat button opens the web page activity with the chat address and the "chat" page
        // mode.
        assertWebPage(started(app.current), BASE + "/chat/", "chat");
    }

    // ---- DailyPricesFragment (tab "home") ----

    @Test
    public void homePriceRowOpensItsTagPage() throws Exception {
        AppRun app = launch();
        ListView list = fragment(app, DailyPricesFragment.class).getView().findViewById(R.id.ls_daily);
        // rowWithText scrolls the row into view and returns its adapter position; tapRow then
        // sends touch events so the list's own item-click listener handles the tap.
        tapRow(app, list, rowWithText(app, list, "آهن سنگین"));
        assertTrue(app.current instanceof DailyPricesTagDetail);
        Intent intent = app.current.getIntent();
        assertEquals(3, intent.getIntExtra("dGroup_id", 0));
        // 31 is the seed's ptag_id for this tag and 3 is its group; the refresh test edits the
        // same record, looking it up by the string "31".
        assertEquals(31, intent.getIntExtra("dTag_id", 0));
        assertEquals("آهن سنگین", intent.getStringExtra("dTag"));
    }

    @Test
    public void pullToRefreshReloadsTheHomePrices() throws Exception {
        AppRun app = launch();
        DailyPricesFragment prices = fragment(app, DailyPricesFragment.class);
        ListView list = prices.getView().findViewById(R.id.ls_daily);
        // The server record is edited in place; the list changes only after the pull below asks
        // again.
        app.server.find("price_tags", "ptag_id", "31").put("ptag_name", "آهن سنگین ذوبی");
        // pull fires the swipe layout's refresh, which reloads the prices from the server.
        AppRun.pull(prices.getView().findViewById(R.id.swl_daily));
        assertTrue(app.await(() -> AppRun.textsIn(list).contains("آهن سنگین ذوبی")));
    }

    @Test
    public void homePricesShowAgainOnComingBackAfterTheNewsFailed() throws Exception {
        AppRun app = new AppRun().signedIn();
        // With the news removed, that request fails while the prices still load.
        app.server.data.remove("news");
        app.launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
        // Gives the failed news callback time to land before the fragment is paused.
        app.settle(() -> false, 500);
        DailyPricesFragment prices = fragment(app, DailyPricesFragment.class);
        // As when the user comes back from a price page.
        pauseAndResume(app, prices);
        // After the resume the price rows must still be there, so a failed news request must not
        // clear them.
        assertTrue(AppRun.textsIn(prices.getView().findViewById(R.id.ls_daily)).contains("آهن سنگین"));
    }

    @Test
    public void noPricesInTheUsersWorkOfferToChooseMoreWork() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Machinery has no price group.
        app.server.find("users", "id", 1001).put("cats", "258");
        app.launch();
        // getView is null until the fragment's view exists, so it is checked before findViewById.
        assertTrue(app.await(() -> app.current instanceof Bnav && fragment(app, DailyPricesFragment.class).getView() != null
                && fragment(app, DailyPricesFragment.class).getView().findViewById(R.id.btn_user_posts).isShown()));
        View prices = fragment(app, DailyPricesFragment.class).getView();
        // The empty price list is hidden and the button to choose more work shows instead.
        assertFalse(prices.findViewById(R.id.ls_daily).isShown());
        prices.findViewById(R.id.btn_user_posts).performClick();
        // Lets the started activity become current before it is checked.
        app.settle(() -> false, 300);
        assertTrue(app.current instanceof User_activity);
    }

    @Test
    public void homeHeaderShowsStatsAndItsBannersChipsAgentsAndNewsOpenTheirPages() throws Exception {
        AppRun app = launch();
        Activity bnav = app.current;
        View root = fragment(app, DailyPricesFragment.class).getView();
        // The expected count is the seed's ad array length, so the check follows the data rather
        // than a fixed number.
        String ads = String.valueOf(app.server.data.getJSONArray("ads").length());
        assertTrue(app.await(() -> ads.equals(((TextView) root.findViewById(R.id.tv_stats_agahi)).getText().toString())));
        // The seed holds one finished ad.
        assertEquals("1", ((TextView) root.findViewById(R.id.tv_stats_agahi_finished)).getText().toString());

        // Large banners new_post_sell and Instagram, medium a web link, small "#", new_post_buy,
        // t.me and an ad's link.
        ViewGroup large = root.findViewById(R.id.large_banner_container);
        // Banner children follow the order in the data, so index 0 is the sell banner and index 1
        // the app link.
        large.getChildAt(0).findViewById(R.id.large_banner_card).performClick();
        Intent sell = started(bnav);
        assertEquals(New_post.class.getName(), sell.getComponent().getClassName());
        // page_mode 1 opens the new-post screen for selling; the buy banner below gives 3.
        assertEquals(1, sell.getIntExtra("page_mode", 0));
        large.getChildAt(1).findViewById(R.id.large_banner_card).performClick();
        Intent instagram = started(bnav);
        assertEquals("http://instagram.com/_u/example_page", instagram.getData().toString());
        // The intent names the app's package, so the link is meant for that app.
        assertEquals("com.instagram.android", instagram.getPackage());
        ViewGroup medium = root.findViewById(R.id.medium_banner_container);
        medium.getChildAt(0).findViewById(R.id.large_banner_card).performClick();
        assertWebPage(started(bnav), BASE + "/page/agent-request/", "comments");
        ViewGroup small = root.findViewById(R.id.small_banner_container);
        small.getChildAt(0).findViewById(R.id.small_banner_card1).performClick();
        // A "#" link starts nothing, and started() returns null when no activity was started.
        assertNull(started(bnav));
        small.getChildAt(0).findViewById(R.id.small_banner_card2).performClick();
        assertEquals(3, started(bnav).getIntExtra("page_mode", 0));
        small.getChildAt(1).findViewById(R.id.small_banner_card1).performClick();
        assertEquals("tg://resolve?domain=example_channel", started(bnav).getData().toString());
        small.getChildAt(1).findViewById(R.id.small_banner_card2).performClick();
        Intent ad = started(bnav);
        assertEquals(Post_detail.class.getName(), ad.getComponent().getClassName());
        // A banner linking to an ad opens the ad page with that ad's id as a string extra.
        assertEquals("7001", ad.getStringExtra("post_id"));

        root.findViewById(R.id.btn_open_payment).performClick();
        assertWebPage(started(bnav), BASE + "/pay/banners", "banners");
        // rowText returns the clickable view around the matching text, so the chip itself receives
        // the click.
        rowText(root.findViewById(R.id.cats_container), "آهن").performClick();
        Intent chip = started(bnav);
        assertEquals(DailyPricesSubGroupDetaill.class.getName(), chip.getComponent().getClassName());
        // The chip passes its group id 3 to the subgroup screen.
        assertEquals(3, chip.getIntExtra("dGroup_id", 0));
        root.findViewById(R.id.tv_agents).performClick();
        assertEquals(Agents.class.getName(), started(bnav).getComponent().getClassName());

        ListView list = root.findViewById(R.id.ls_daily);
        // The news rows sit at the bottom of the list, so it is scrolled to the last row first.
        toEnd(app, list);
        // The news rows bind only once scrolled into view, so the test waits until one exists.
        assertTrue(app.await(() -> AppRun.withText(list, "رشد قیمت آهن قراضه در آذر") != null));
        rowText(list, "رشد قیمت آهن قراضه در آذر").performClick();
        // Each news row opens the web page for its own item, news and articles each having their
        // own path.
        assertEquals(BASE + "/mag/news/1/", started(bnav).getStringExtra("url"));
        rowText(list, "راهنمای تفکیک ضایعات پلاستیک").performClick();
        assertEquals(BASE + "/mag/articles/3/", started(bnav).getStringExtra("url"));
    }

    // ---- DailyPricesFragment2 (tab "daily price") ----

    @Test
    public void dailyPriceCardsOpenTheGroupScreens() throws Exception {
        AppRun app = launch();
        // Tabs are chosen by their title text inside the pager's tab layout.
        tapTab(app, "قیمت‌روز");
        View cats = fragment(app, DailyPricesFragment2.class).getView().findViewById(R.id.daily_prices_cats_layout);
        // The category cards come from a request, so the test waits for one of them.
        assertTrue(app.await(() -> AppRun.textsIn(cats).contains("قیمت مس")));
        Activity bnav = app.current;
        rowText(cats, "قیمت ضایعات فلزی").performClick();
        Intent head = started(bnav);
        assertEquals(DailyPricesHeadGroupDetail.class.getName(), head.getComponent().getClassName());
        // Group 1 is a head group and opens the head-group screen, while group 4 opens the
        // subgroup screen with its id and name.
        assertEquals(1, head.getIntExtra("dGroup_id", 0));
        rowText(cats, "قیمت مس").performClick();
        Intent sub = started(bnav);
        assertEquals(DailyPricesSubGroupDetaill.class.getName(), sub.getComponent().getClassName());
        assertEquals(4, sub.getIntExtra("dGroup_id", 0));
        assertEquals("مس", sub.getStringExtra("dGroup"));
    }

    @Test
    public void dailyPriceTabShowsRecentUsersAndItsLinksOpenTheirPages() throws Exception {
        AppRun app = launch();
        tapTab(app, "قیمت‌روز");
        View root = fragment(app, DailyPricesFragment2.class).getView();
        View popular = root.findViewById(R.id.daily_prices_popular_layout);
        View updated = root.findViewById(R.id.daily_prices_updated_layout);
        // The two lists are waited on together, since either may fill last.
        assertTrue(app.await(() -> AppRun.textsIn(popular).contains("مریم کاظمی") && AppRun.textsIn(updated).contains("بازیافت سپاهان")));
        Activity bnav = app.current;
        rowText(popular, "مریم کاظمی").performClick();
        // The popular row and the updated row both lead to the same user page in the seed.
        assertWebPage(started(bnav), BASE + "/user/p4x8q1/", "company");
        rowText(updated, "بازیافت سپاهان").performClick();
        assertWebPage(started(bnav), BASE + "/user/p4x8q1/", "company");

        root.findViewById(R.id.daily_prices_estimate_button).performClick();
        // The estimate button opens the web estimation page in its own page mode.
        assertWebPage(started(bnav), BASE + "/prices/estimation", "price_estimate");
        root.findViewById(R.id.daily_prices_agents_text).performClick();
        assertEquals(Agents.class.getName(), started(bnav).getComponent().getClassName());
        ViewGroup banners = root.findViewById(R.id.daily_prices_banners_layout);
        banners.getChildAt(0).findViewById(R.id.poster_no_corners_layout_square_container).performClick();
        Intent banner = started(bnav);
        assertEquals(New_post.class.getName(), banner.getComponent().getClassName());
        // The first poster opens the new-post screen with page_mode 2, and the second opens ad
        // 7003.
        assertEquals(2, banner.getIntExtra("page_mode", 0));
        banners.getChildAt(1).findViewById(R.id.poster_no_corners_layout_square_container).performClick();
        Intent ad = started(bnav);
        assertEquals(Post_detail.class.getName(), ad.getComponent().getClassName());
        assertEquals("7003", ad.getStringExtra("post_id"));
    }

    @Test
    public void dailyPriceTabOffersRetryAfterAFailedRequest() throws Exception {
        // Categories saved on an earlier run, so only the recent users are asked for.
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.where(FlagRecord.class).findAll().deleteAllFromRealm();
            FlagRecord metals = r.createObject(FlagRecord.class);
            metals.setId(1);
            metals.setName("ضایعات فلزی");
            metals.setParentId(0);
        });
        try {
            AppRun app = new AppRun().signedIn();
            // Removing user_confirms makes that one request fail so the retry button appears.
            Object confirms = app.server.data.remove("user_confirms");
            app.launch();
            assertTrue(app.await(() -> app.current instanceof Bnav));
            tapTab(app, "قیمت‌روز");
            View root = fragment(app, DailyPricesFragment2.class).getView();
            View retry = root.findViewById(R.id.daily_prices_retry_button);
            // The method reference polls the button's real on-screen visibility on each try.
            assertTrue(app.await(retry::isShown));

            app.server.data.put("user_confirms", confirms);
            // The data is restored before the click, so the retry request succeeds.
            retry.performClick();
            assertTrue(app.await(() -> AppRun.textsIn(root.findViewById(R.id.daily_prices_popular_layout)).contains("مریم کاظمی")));
            // The category card is built from the saved record's name, so it shows even though no
            // category request was made.
            assertTrue(AppRun.textsIn(root.findViewById(R.id.daily_prices_cats_layout)).contains("قیمت ضایعات فلزی"));
        } finally {
            // Later tests load the whole tree again.
            Realm.getDefaultInstance().executeTransaction(r -> r.where(FlagRecord.class).findAll().deleteAllFromRealm());
        }
    }

    // ---- SellListFragment (tab "sell") ----

    @Test
    public void sellTabLoadsTheNextPageOnScrollUpToTheLastAndRefreshes() throws Exception {
        // A finger on the screen: the list's headers, not selectable, show when it goes to its top.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        AppRun app = launch();
        tapTab(app, "فروش");
        SellListFragment sell = fragment(app, SellListFragment.class);
        ListView list = sell.getView().findViewById(R.id.auction_list);
        // The seed holds 11 listed sell ads: page 1 has 8, page 2 (the last) 3.
        assertTrue(app.await(() -> rows(list) == 11));
        // Scrolling to the end asks for nothing more once the last page is in. The count stays 11
        // and the end-of-list text shows.
        toEnd(app, list);
        assertEquals(11, rows(list));
        assertTrue(AppRun.textsIn(list).contains("پایان لیست"));
        // Half-way down, the button takes the list back to its top.
        View top = sell.getView().findViewById(R.id.auction_scroll_to_top);
        // scrollUntil moves down from the top one row at a time and stops as soon as the button
        // appears.
        scrollUntil(app, list, top::isShown);
        top.performClick();
        assertTrue(app.await(() -> list.getFirstVisiblePosition() == 0));

        // addAds adds one sell ad newer than the seed's, so after the pull the count is 12 and the
        // new ad comes first.
        addAds(app, 1, 1);
        AppRun.pull(sell.getView().findViewById(R.id.auction_refresh));
        assertTrue(app.await(() -> rows(list) == 12));
        // The new ad is the newest, so the list is moved to its top before its title is looked
        // for.
        list.setSelection(0);
        assertTrue(app.await(() -> AppRun.textsIn(list).contains("آگهی آزمایشی ۰")));
    }

    @Test
    public void sellTabLoadsANextPageThatFailedOnTheNextScroll() throws Exception {
        AppRun app = new AppRun().signedIn();
        // 24 sell ads: three pages of 8; the third page's first request times out.
        addAds(app, 1, 13);
        // The server answers this exact page-3 path with a gateway timeout for as long as the key
        // is present.
        app.server.data.put("gateway_timeouts", new JSONArray().put("/api/agahi_list_optimized/izlist-true/iztype-1/izpage-3"));
        app.launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
        tapTab(app, "فروش");
        ListView list = fragment(app, SellListFragment.class).getView().findViewById(R.id.auction_list);
        // 16 is the first two pages of 8. Scrolling to the end then asks for page 3, which fails,
        // so the count stays 16.
        assertTrue(app.await(() -> rows(list) == 16));
        toEnd(app, list);
        assertEquals(16, rows(list));

        // The removal runs under the server object's lock, so it cannot interleave with code
        // synchronized on that object.
        synchronized (app.server) {
            app.server.data.remove("gateway_timeouts");
        }
        // A second scroll to the end asks for the failed page again, and this time it brings all
        // 24.
        toEnd(app, list);
        assertTrue(app.await(() -> rows(list) == 24));
    }

    @Test
    public void sellFiltersReloadTheListAlsoAfterComingBackToIt() throws Exception {
        // A finger on the screen: the list's headers, not selectable, show when it goes to its top.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        AppRun app = launch();
        tapTab(app, "فروش");
        SellListFragment sell = fragment(app, SellListFragment.class);
        View root = sell.getView();
        ListView list = root.findViewById(R.id.auction_list);
        assertTrue(app.await(() -> rows(list) == 11));
        // As when the user comes back from an ad.
        pauseAndResume(app, sell);

        // The header row with this label opens the filter sheet; each choice in the sheet reloads
        // the list.
        app.tapIn(list, "دسته‌بندی‌ها");
        View sheet = root.findViewById(R.id.md_filter_list);
        app.tapIn(sheet, "فلزات");
        app.tapIn(sheet, "آهن آلات");
        // The seed holds five sell ads in this group, and the header then shows the group's name.
        assertTrue(app.await(() -> rows(list) == 5));
        assertEquals("آهن آلات", ((TextView) list.findViewById(R.id.md_category_header_text)).getText().toString());

        app.tapIn(list, "استان");
        app.tapIn(sheet, "خراسان رضوی");
        // Adding the province filter narrows the five to three, and the province header shows its
        // name.
        assertTrue(app.await(() -> rows(list) == 3));
        assertEquals("خراسان رضوی", ((TextView) list.findViewById(R.id.md_province_header_text)).getText().toString());

        // Marking ad 7013 finished on the server makes the open-deals toggle drop it: 3 becomes 2.
        app.server.find("ads", "agahi_id", "7013").put("status", "finished");
        app.tapIn(list, "فقط معاملات باز");
        assertTrue(app.await(() -> rows(list) == 2));
        // The toggle's radio button must be checked once the filter is on.
        assertTrue(((RadioButton) list.findViewById(R.id.md_toggle_filter_check_btn)).isChecked());
    }

    @Test
    public void sellRowsBillboardAndButtonsOpenTheirPages() throws Exception {
        AppRun app = launch();
        tapTab(app, "فروش");
        ListView list = fragment(app, SellListFragment.class).getView().findViewById(R.id.auction_list);
        assertTrue(app.await(() -> rows(list) == 11));
        Activity bnav = app.current;
        // The alert button in the list header opens the user's ads page with the user_posts page
        // mode.
        list.findViewById(R.id.oneLine_alert_button).performClick();
        assertWebPage(started(bnav), BASE + "/profile/myagahi/izstatus-a/", "user_posts");
        rowText(list, "اطلاع\u200cرسانی آگهی\u200cهای فروش جدید").performClick();
        assertWebPage(started(bnav), BASE + "/profile/alert/sale/", "on_call_alert");
        // The billboard holds the super VIP sell ads, the newest first.
        list.findViewById(R.id.oneLine_ad_big_right).performClick();
        // The billboard's big right card is the newest super VIP sell ad, 7001.
        assertEquals("7001", started(bnav).getStringExtra("post_id"));

        tapRow(app, list, rowWithText(app, list, "فروش ۱۰ تن آهن قراضه سنگین"));
        assertTrue(app.current instanceof Post_detail);
        // The ad page is opened by the row's touch tap and receives the ad's id.
        assertEquals("7010", app.current.getIntent().getStringExtra("post_id"));
        assertTrue(app.await(() -> app.shows("فروش ۱۰ تن آهن قراضه سنگین")));
    }

    // ---- BuyListFragment2 (tab "buy") ----

    @Test
    public void buyTabLoadsTheNextPageOnScrollUpToTheLastAndRefreshes() throws Exception {
        AppRun app = launch();
        // 9 added plus the seed's 2 buy ads make 11.
        addAds(app, 3, 9);
        tapTab(app, "خرید");
        BuyListFragment2 buy = fragment(app, BuyListFragment2.class);
        ListView list = buy.getView().findViewById(R.id.auctionListView);
        assertTrue(app.await(() -> rows(list) == 11));
        toEnd(app, list);
        // At the end of the buy list its footer says no more ads exist.
        assertTrue(app.await(() -> AppRun.textsIn(list).contains("آگهی دیگری وجود ندارد")));
        View top = buy.getView().findViewById(R.id.auctionFabScrollTop);
        scrollUntil(app, list, top::isShown);
        top.performClick();
        assertTrue(app.await(() -> list.getFirstVisiblePosition() == 0));

        // One more buy ad, newer than the rest, raises the count to 12 after the pull.
        addAds(app, 3, 1);
        AppRun.pull(buy.getView().findViewById(R.id.auctionSwipeRefresh));
        assertTrue(app.await(() -> rows(list) == 12));
    }

    @Test
    public void buyFiltersReloadTheList() throws Exception {
        AppRun app = launch();
        tapTab(app, "خرید");
        View root = fragment(app, BuyListFragment2.class).getView();
        ListView list = root.findViewById(R.id.auctionListView);
        // The seed has two buy ads, one of them a finished deal.
        assertTrue(app.await(() -> rows(list) == 2));
        // The finished deal goes with izponly.
        app.tapIn(list, "فقط آگهی‌های آماده");
        // The ready-only filter leaves just the other ad.
        assertTrue(app.await(() -> rows(list) == 1 && AppRun.textsIn(list).contains("خرید روزانه آهن قراضه")));
        // Tapping the same toggle again turns the filter off and restores both ads.
        app.tapIn(list, "فقط آگهی‌های آماده");
        assertTrue(app.await(() -> rows(list) == 2));

        View sheet = root.findViewById(R.id.filterListView);
        app.tapIn(list, "دسته‌بندی‌ها");
        app.tapIn(sheet, "پلیمر و پلاستیک");
        app.tapIn(sheet, "ضایعات پلاستیک");
        // The plastic subgroup holds one of the buy ads.
        assertTrue(app.await(() -> rows(list) == 1 && AppRun.textsIn(list).contains("خرید ضایعات پت")));
        app.tapIn(list, "استان");
        app.tapIn(sheet, "اصفهان");
        // With no result the list view is hidden and the no-result text shows instead.
        assertTrue(app.await(() -> !root.findViewById(R.id.auctionListView).isShown()
                && AppRun.textsIn(root).contains("نتیجه‌ای یافت نشد!")));
    }

    @Test
    public void buyRowsBillboardAndMyAdsOpenTheirPages() throws Exception {
        AppRun app = launch();
        // Setting vip on ad 7014 puts it on the billboard's left card.
        app.server.find("ads", "agahi_id", "7014").put("vip", 1);
        tapTab(app, "خرید");
        ListView list = fragment(app, BuyListFragment2.class).getView().findViewById(R.id.auctionListView);
        // The left card only exists once the billboard is bound, so it is part of the wait.
        assertTrue(app.await(() -> rows(list) == 2 && list.findViewById(R.id.leftCardView) != null));
        Activity bnav = app.current;
        list.findViewById(R.id.myAgahiButton).performClick();
        assertWebPage(started(bnav), BASE + "/profile/myagahi/izstatus-a/", "my_agahi");
        list.findViewById(R.id.leftCardView).performClick();
        // The left card opens ad 7014, the one given vip above.
        assertEquals("7014", started(bnav).getStringExtra("post_id"));

        tapRow(app, list, rowWithText(app, list, "خرید ضایعات پت"));
        assertTrue(app.current instanceof Post_detail);
        assertEquals("7002", app.current.getIntent().getStringExtra("post_id"));
        assertTrue(app.await(() -> app.shows("خرید ضایعات پت")));
    }

    // ---- AuctionListFragment (tab "auction") ----

    @Test
    public void auctionTabPagesRefreshesAndOpensAnAd() throws Exception {
        AppRun app = launch();
        // 8 added plus the seed's 2 auctions make 10.
        addAds(app, 2, 8);
        tapTab(app, "مزایده");
        AuctionListFragment auctions = fragment(app, AuctionListFragment.class);
        ListView list = auctions.getView().findViewById(R.id.auction_list_view);
        assertTrue(app.await(() -> rows(list) == 10));
        toEnd(app, list);
        assertTrue(app.await(() -> AppRun.textsIn(list).contains("پایان لیست")));

        addAds(app, 2, 1);
        AppRun.pull(auctions.getView().findViewById(R.id.auction_list_refresh));
        // After the pull the one added auction makes 11 rows.
        assertTrue(app.await(() -> rows(list) == 11));
        toEnd(app, list);
        // rowWithText scrolls as needed, since the seed auction is older than the added ones.
        tapRow(app, list, rowWithText(app, list, "مزایده ۳ تن مس"));
        assertTrue(app.current instanceof Post_detail);
        assertEquals("7003", app.current.getIntent().getStringExtra("post_id"));
        assertTrue(app.await(() -> app.shows("مزایده ۳ تن مس")));
    }

    // ---- rules the lists rest on ----

    @Test
    public void emptyListsSayNoResultAndRemovingTheFiltersReloads() throws Exception {
        AppRun app = launch();
        // 7003 and 7018 are the seed's two auctions, so cancelling both leaves the auction tab
        // empty for the check at the end.
        for (String id : new String[]{"7003", "7018"}) app.server.find("ads", "agahi_id", id).put("status", "cancelled");
        tapTab(app, "فروش");
        View root = fragment(app, SellListFragment.class).getView();
        ListView list = root.findViewById(R.id.auction_list);
        assertTrue(app.await(() -> rows(list) == 11));
        View sheet = root.findViewById(R.id.md_filter_list);
        app.tapIn(list, "دسته‌بندی‌ها");
        app.tapIn(sheet, "ماشین آلات");
        app.tapIn(sheet, "ماشین آلات بازیافت");
        // The seed holds two sell ads in this machinery subgroup.
        assertTrue(app.await(() -> rows(list) == 2));
        app.tapIn(list, "استان");
        app.tapIn(sheet, "خراسان رضوی");
        // The added province filter leaves none, so the no-result text shows and the list is
        // hidden.
        assertTrue(app.await(() -> AppRun.textsIn(root).contains("نتیجه‌ای یافت نشد!")));
        assertFalse(list.isShown());
        // Removing the filters reloads the full 11 and resets the category header to its default
        // label.
        app.tapIn(root, "حذف فیلتر‌ها");
        assertTrue(app.await(() -> rows(list) == 11 && list.isShown()));
        assertEquals("دسته‌بندی‌ها", ((TextView) list.findViewById(R.id.md_category_header_text)).getText().toString());

        tapTab(app, "مزایده");
        View auctions = fragment(app, AuctionListFragment.class).getView();
        // With both auctions cancelled, the auction tab shows its own empty message.
        assertTrue(app.await(() -> AppRun.textsIn(auctions).contains("آگهی مزایده‌ای یافت نشد.")));
    }

    @Test
    public void failedRequestsOfferRetryWhichReloads() throws Exception {
        AppRun app = launch();
        // Both keys are removed so that every tab's first request fails; the removed values are
        // kept for restoring.
        Object ads = app.server.data.remove("ads");
        Object cats = app.server.data.remove("price_cats");
        DailyPricesFragment prices = fragment(app, DailyPricesFragment.class);
        // The home tab has already loaded, so a pull is needed to make its request fail.
        AppRun.pull(prices.getView().findViewById(R.id.swl_daily));
        View pricesRetry = prices.getView().findViewById(R.id.btn_retry_2);
        assertTrue(app.await(pricesRetry::isShown));
        tapTab(app, "فروش");
        View sell = fragment(app, SellListFragment.class).getView();
        assertTrue(app.await(() -> AppRun.textsIn(sell).contains("تلاش مجدد")));
        tapTab(app, "خرید");
        View buy = fragment(app, BuyListFragment2.class).getView();
        assertTrue(app.await(() -> AppRun.textsIn(buy).contains("تلاش مجدد")));
        tapTab(app, "مزایده");
        View auction = fragment(app, AuctionListFragment.class).getView();
        assertTrue(app.await(() -> AppRun.textsIn(auction).contains("تلاش مجدد")));

        // JSONObject.put returns the same object, so both keys go back in one chained call.
        app.server.data.put("ads", ads).put("price_cats", cats);
        app.tapIn(auction, "تلاش مجدد");
        app.tapIn(buy, "تلاش مجدد");
        app.tapIn(sell, "تلاش مجدد");
        // Every retry is tapped after the restore, and the final wait needs all four lists
        // reloaded.
        pricesRetry.performClick();
        assertTrue(app.await(() -> rows(auction.findViewById(R.id.auction_list_view)) == 2
                && rows(buy.findViewById(R.id.auctionListView)) == 2
                && rows(sell.findViewById(R.id.auction_list)) == 11
                && AppRun.textsIn(prices.getView()).contains("آهن سنگین")));
    }

    @Test
    public void tappingAHeaderOrFooterRowOpensNothing() throws Exception {
        AppRun app = launch();
        ListView prices = fragment(app, DailyPricesFragment.class).getView().findViewById(R.id.ls_daily);
        assertTrue(app.await(() -> AppRun.textsIn(prices).contains("آهن سنگین")));
        // Position 0 is a header row and the last position a footer. A tap on either must start
        // nothing, so Bnav stays current at the end.
        tapRow(app, prices, 0);
        toEnd(app, prices);
        tapRow(app, prices, prices.getCount() - 1);
        tapTab(app, "فروش");
        ListView sell = fragment(app, SellListFragment.class).getView().findViewById(R.id.auction_list);
        assertTrue(app.await(() -> rows(sell) == 11));
        tapRow(app, sell, 0);
        tapTab(app, "خرید");
        ListView buy = fragment(app, BuyListFragment2.class).getView().findViewById(R.id.auctionListView);
        assertTrue(app.await(() -> rows(buy) == 2));
        tapRow(app, buy, 0);
        assertTrue(app.current instanceof Bnav);
    }

    @Test
    public void anAdPriceShowsOrHidesByItsUnitAndAMarkedAdIsHighlighted() throws Exception {
        AppRun app = launch();
        // The newest sell ad: no price and no unit, then no price with a unit; marked until 2030.
        JSONObject ad = app.server.find("ads", "agahi_id", "7010").put("agahi_price_value", "-").put("agahi_price_unit", "-");
        tapTab(app, "فروش");
        SellListFragment sell = fragment(app, SellListFragment.class);
        ListView list = sell.getView().findViewById(R.id.auction_list);
        assertTrue(app.await(() -> rows(list) == 11));
        View row = rowView(app, list, "فروش ۱۰ تن آهن قراضه سنگین");
        // With both price and unit given as "-", the price area and the arrow are hidden.
        assertFalse(row.findViewById(R.id.layout1).isShown());
        assertFalse(row.findViewById(R.id.trade_arrow).isShown());

        // The same record gains a unit and a mark, and the next pull serves them.
        ad.put("agahi_price_unit", "توافقی").put("mark_expire", 1893456000);
        AppRun.pull(sell.getView().findViewById(R.id.auction_refresh));
        assertTrue(app.await(() -> rows(list) == 11 && list.isShown()));
        View again = rowView(app, list, "فروش ۱۰ تن آهن قراضه سنگین");
        // With no price but a unit, the subtitle shows the unit and the price area shows again.
        assertEquals("توافقی", ((TextView) again.findViewById(R.id.trade_subtitle)).getText().toString());
        assertTrue(again.findViewById(R.id.layout1).isShown());
        assertTrue(again.findViewById(R.id.trade_arrow).isShown());
    }

    // ---- helpers ----

    private static AppRun launch() throws Exception {
        // Also waits for a home price, so every test starts with the home data loaded.
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && app.shows("آهن سنگین")));
        return app;
    }

    /** Adds count confirmed ads of the type (1 sell, 2 auction, 3 buy), newer than the seed's. */
    private static void addAds(AppRun app, int type, int count) throws Exception {
        // The seed's own ads array is edited in place, so the server serves the added ads from
        // then on.
        JSONArray ads = app.server.data.getJSONArray("ads");
        // Each new ad copies a seed ad of the same type: 7010 for sell, 7018 for auction, 7014 for
        // buy.
        JSONObject model = app.server.find("ads", "agahi_id", type == 1 ? "7010" : type == 2 ? "7018" : "7014");
        for (int i = 0; i < count; i++) {
            // n is read before each put, so ids run 8000+L, 8000+L+1 and so on for a seed of L ads
            // and never repeat.
            int n = ads.length();
            // The copy goes through toString so the model stays unchanged. The title's digit is i
            // % 10, so the 11th added ad reuses the first one's title, and vip 0 keeps the copies
            // off the billboard.
            ads.put(new JSONObject(model.toString()).put("agahi_id", String.valueOf(8000 + n))
                    .put("agahi_title", "آگهی آزمایشی " + "۰۱۲۳۴۵۶۷۸۹".charAt(i % 10)).put("published", "2026-12-15").put("vip", 0));
        }
    }

    private static <T extends Fragment> T fragment(AppRun app, Class<T> cls) {
        // Starts the search from the current activity, which must be a FragmentActivity.
        return fragment(((FragmentActivity) app.current).getSupportFragmentManager(), cls);
    }

    /**
     * Searches depth-first through each fragment's child manager, since the tab fragments sit
     * inside the pager of HomeFragment; it returns the first match or null.
     */
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) {
        for (Fragment f : manager.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = fragment(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    private static void tapTab(AppRun app, String title) {
        // Taps the tab whose title matches in the tab layout of HomeFragment.
        app.tapIn(fragment(app, HomeFragment.class).getView().findViewById(R.id.main_tab_layout), title);
    }

    /** Pauses and resumes the fragment with its view, as when an activity opened from it closes. */
    private static void pauseAndResume(AppRun app, Fragment fragment) {
        FragmentManager manager = fragment.getParentFragmentManager();
        // Capping the lifecycle at STARTED pauses the fragment, and raising it back to RESUMED
        // runs its resume. commitNow applies each step at once, in order.
        manager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        manager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        app.settle(() -> false, 300);
    }

    /** The activity the given one started last, if any (taken off its list). */
    private static Intent started(Activity activity) {
        // Robolectric hands out the oldest unread started intent, or null when there is none, and
        // removes it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertWebPage(Intent intent, String url, String pageMode) {
        assertEquals(WebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(pageMode, intent.getStringExtra("pageMode"));
    }

    /** The ad rows a list holds (its adapter's rows without headers and footers). */
    private static int rows(ListView list) {
        // Returns 0 before an adapter is set. For example, 13 adapter items with 1 header and 1
        // footer give 11 ad rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The list position of the shown row holding this text. */
    private static int rowWithText(AppRun app, ListView list, String text) {
        // Positions count headers too, and getCount includes headers and footers.
        for (int position = 0; position < list.getCount(); position++) {
            if (position > list.getLastVisiblePosition()) {
                // A row past the last visible one is first brought into view and laid out before
                // it is read.
                list.setSelection(position);
                app.settle(() -> false, 100);
            }
            // getChildAt takes an index among the laid-out children, so the first visible position
            // is subtracted.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row != null && AppRun.withText(row, text) != null) return position;
        }
        throw new AssertionError("no row " + text + " in " + AppRun.textsIn(list));
    }

    private static View rowView(AppRun app, ListView list, String text) {
        // Relies on the row found still being laid out when it is read back.
        return list.getChildAt(rowWithText(app, list, text) - list.getFirstVisiblePosition());
    }

    /** Scrolls down the list from its top a row at a time until the condition holds. */
    private static void scrollUntil(AppRun app, ListView list, java.util.function.BooleanSupplier done) {
        for (int position = 0; !done.getAsBoolean(); position++) {
            // Fails once every position has been selected without the condition holding, instead
            // of looping forever.
            if (position >= list.getCount()) throw new AssertionError("never held while scrolling");
            list.setSelection(position);
            app.settle(() -> false, 100);
        }
    }

    /** Scrolls the list to its last row (the footer below it comes into view). */
    private static void toEnd(AppRun app, ListView list) {
        // Selects the last item before the footers, for example index 11 of 13 when there is 1
        // footer, which brings the footer into view.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        app.settle(() -> false, 300);
    }

    /** A finger's tap on the list's row at this position (brought into view first). */
    private static void tapRow(AppRun app, ListView list, int position) {
        // Only a row outside the visible range is scrolled to, so a visible row is tapped where it
        // is.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            app.settle(() -> false, 200);
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch lands 2 pixels inside the row's top-left corner, in list coordinates.
        float x = row.getLeft() + 2, y = row.getTop() + 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN then UP at the same point 50 later makes a tap, and the settle lets the click and
        // any activity start finish.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.settle(() -> false, 500);
    }

    /** The view itself if clickable, else its nearest clickable parent inside root, else null. */
    private static View clickableIn(View root, View view) {
        while (!view.isClickable() && view != root && view.getParent() instanceof View) view = (View) view.getParent();
        // Returns null when nothing up to root is clickable.
        return view.isClickable() ? view : null;
    }

    /** The shown row (a clickable view holding a text view) whose text is this one. */
    private static View rowText(View root, String text) {
        // All shown text views with this exact text are collected first, then the first one with a
        // clickable holder wins.
        List<View> found = new ArrayList<>();
        all(root, text, found);
        for (View view : found) {
            if (clickableIn(root, view) != null) return clickableIn(root, view);
        }
        throw new AssertionError("no row " + text + " in " + AppRun.textsIn(root));
    }

    private static void all(View view, String text, List<View> found) {
        // A hidden view's whole subtree is skipped, so only text that is actually shown is
        // matched.
        if (!view.isShown()) return;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), text, found);
        }
    }
}
