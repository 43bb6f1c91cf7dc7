/*
 * Drives Daily_prices_company through AppRun against the server's seed data. For a paying user it
 * covers the price tables, the contact dialer and link, and each row's chart dialog. It covers the
 * owner's inline reply and a visitor's comment reached through a web link. For a user without a
 * purchase it covers the purchase panel, and it also covers recovery after a failed request.
 * paid() sets has_purchase for user 1001 in the server data, and open() starts the page with a
 * company_id extra. Each test makes its own AppRun, which resets the server data, so changes made
 * in one test do not reach another.
 */
package com.zalromex;

import static com.zalromex.DailyPricesEachCategoryTest.label;
import static com.zalromex.DailyPricesEachCategoryTest.valuesAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import server.StandInServer;
import session.SessionManager;

/** A buyer's price page: its tables, a row's charts, contacts, comments and the owner's replies. */
@RunWith(RobolectricTestRunner.class)
public class DailyPricesCompanyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pageShowsItsPriceTablesAndPlace() throws Exception {
        // Company 501 is the centre whose seed tables and history the assertions below expect.
        AppRun app = open(paid(), "501");
        // textsIn walks only shown views, in child order. So the first 15 texts are the top of the
        // list, read top to bottom.
        List<String> texts = AppRun.textsIn(app.current.findViewById(R.id.price_company_listview));
        // title; table head (title, from, updated); rows (tag, latest price, change); unit, terms, description
        assertEquals(Arrays.asList("بازیافت سپاهان", "خرید ضایعات فلزی", "۰۳/۰۷/۰۱", "۰۳/۰۹/۲۰", "آهن سنگین", "۱۸۷,۰۰۰", "+۴,۰۰۰",
                "آهن سبک", "۱۵۰,۰۰۰", "-۲,۰۰۰", "مس شیری", "۴,۴۰۰,۰۰۰", "+۵۰,۰۰۰", "تومان / کیلو", "تسویه نقدی، تحویل درب انبار"),
                texts.subList(0, 15));
        // The later table is checked only for its texts being present. Its order in the list is
        // not pinned.
        assertTrue(texts.containsAll(Arrays.asList("خرید پلاستیک", "پت بطری", "۹۸,۰۰۰", "اصفهان - اصفهان", "اصفهان، شهرک صنعتی")));
    }

    @Test
    public void contactsOpenTheDialerAndTheCentresLink() throws Exception {
        AppRun app = open(paid(), "501").click(R.id.call_btn);
        // The numbers are shown in Persian digits, while the dial intent below carries Latin
        // digits.
        assertTrue(app.shows("۰۹۳۵۱۱۱۲۲۳۳"));
        assertTrue(app.shows("۰۳۱۳۳۴۴۵۵۶۶"));
        // The row is clicked without settling. settle would take the started intent off the
        // shadow's queue, and getNextStartedActivity would then return null.
        app.find(R.id.phoneOneRow).performClick();
        Intent dial = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09351112233", dial.getDataString());

        // Lets queued main-looper work run before the link button is looked up and clicked.
        app.settle(() -> false, 300);
        app.click(R.id.social_btn);
        // The shown link is the server base followed by the page's slug path, the same URL the
        // link test below resolves.
        assertTrue(app.shows(StandInServer.BASE + "/prices/user/sepahan-recycling"));
    }

    @Test
    public void rowFlagOpensTheRowsDayWeekAndMonthCharts() throws Exception {
        AppRun app = open(paid(), "501");
        ListView list = app.current.findViewById(R.id.price_company_listview);
        // Only the list's current child views are searched. The heavy-iron row therefore has to be
        // laid out near the top, and its flag opens the chart dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.table_normal_txt_title);
            if (title != null && title.isShown() && title.getText().toString().equals("آهن سنگین")) {
                list.getChildAt(i).findViewById(R.id.price_flag).performClick();
            }
        }
        // The latest dialog is the one the flag opened. Its chart layout turns visible only once
        // the chart data has arrived.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(app.await(() -> dialog.findViewById(R.id.layout_charts).getVisibility() == View.VISIBLE));
        assertTrue(app.shows("نمودار روزانه آهن سنگین"));

        // this centre's heavy-iron prices: three from its history, then its latest
        LineChart days = dialog.findViewById(R.id.day_line_chart);
        // The day chart has four points, x 0 to 3. Its labels carry a four-digit year, unlike the
        // two-digit dates in the tables.
        assertEquals(Arrays.asList("۱۴۰۳/۰۷/۰۳", "۱۴۰۳/۰۹/۲۰"), Arrays.asList(label(days, 0), label(days, 3)));
        // With a single centre, the lowest, average and highest price at the latest point are all
        // 187000.
        assertEquals(Arrays.asList(187000f, 187000f, 187000f), valuesAt(days, 3));
        LineChart weeks = dialog.findViewById(R.id.three_day_line_chart);
        // Each week point is labelled by its first and last day.
        assertEquals("۰۹/۱۷-۰۹/۲۳", label(weeks, 3));
        LineChart months = dialog.findViewById(R.id.month_line_chart);
        assertEquals(Arrays.asList("مهر", "آبان", "آذر"), Arrays.asList(label(months, 0), label(months, 1), label(months, 2)));
        // The month at x 1 has the low 178000, the average 180500 and the high 183000.
        assertEquals(Arrays.asList(178000f, 180500f, 183000f), valuesAt(months, 1));
    }

    @Test
    public void ownerRepliesToACommentInline() throws Exception {
        AppRun app = new AppRun().signedIn();
        // User id 1001 in the session makes the signed-in user the owner of page 502, so the page
        // shows the reply button.
        new SessionManager(context).setUserId(1001);
        // A top-level comment by user 1003 on page 502: its empty parent marks it as not a reply.
        // Comment 810 is the one the reply must point to.
        app.server.data.getJSONArray("price_comments").put(new JSONObject().put("comment_id", "810").put("type", "price")
                .put("pu", "502").put("parent", "").put("user", 1003).put("content", "قیمت آهن سبک را هم بگذارید.").put("date", "2024-12-11"));
        open(app, "502");
        assertTrue(app.shows("قیمت آهن سبک را هم بگذارید."));

        app.click(R.id.reply_btn);
        // The inline reply form is the shown view with the id container. Its edit text and send
        // button are looked up inside it.
        View comment = app.find(R.id.container);
        ((EditText) comment.findViewById(R.id.comment_edt)).setText("گذاشته شد.");
        comment.findViewById(R.id.continue_btn).performClick();
        assertTrue(app.await(() -> "نظر شما ثبت شد و پس از تایید منتشر می شود.".equals(ShadowToast.getTextOfLatestToast())));
        // The reply is appended last. Its parent 810 ties it to the comment, and its user is the
        // session's 1001.
        JSONObject reply = last(app.server.data.getJSONArray("price_comments"));
        assertEquals(Arrays.asList("502", "810", "1001", "گذاشته شد."),
                Arrays.asList(reply.getString("pu"), reply.getString("parent"), reply.getString("user"), reply.getString("content")));
    }

    @Test
    public void linkToThePageOpensItBySlugAndTakesComments() throws Exception {
        AppRun app = paid();
        // resolveActivity checks that the manifest routes this web link to the page's activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(StandInServer.BASE + "/prices/user/sepahan-recycling"));
        ResolveInfo handler = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(Daily_prices_company.class.getName(), handler.activityInfo.name);
        // bringUp loads the class from the intent's component. An implicit intent has none, so the
        // resolved class name is set on it before it is started.
        app.start(link.setClassName(context, handler.activityInfo.name));
        assertTrue(app.shows("بازیافت سپاهان"));
        // only the page's owner may reply
        assertEquals(View.GONE, app.current.findViewById(R.id.reply_btn).getVisibility());

        app.tap("ثبت نظر جدید");
        ((EditText) app.find(R.id.comment_content_edt)).setText("قیمت برد را هم اعلام کنید.");
        app.click(R.id.send_comment_btn);
        assertTrue(app.await(() -> "نظر شما ثبت شد و پس از تایید منتشر می شود.".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject comment = last(app.server.data.getJSONArray("price_comments"));
        // The page was opened by slug, yet the comment is stored under page 501, with an empty
        // parent because it is a new thread.
        assertEquals(Arrays.asList("501", "", "قیمت برد را هم اعلام کنید."),
                Arrays.asList(comment.getString("pu"), comment.getString("parent"), comment.getString("content")));
    }

    @Test
    public void unpaidUserGetsThePurchasePanel() throws Exception {
        // No has_purchase is set here, so the page shows the purchase panel instead of the prices.
        AppRun app = open(new AppRun().signedIn(), "501");
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.no_credit_id).getVisibility());
        assertTrue(app.shows("برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید."));

        app.click(R.id.payment_btn);
        // WebView here is the app's own activity in this package. It receives the payment URL as
        // its url extra.
        assertTrue(app.current instanceof WebView);
        assertEquals(StandInServer.BASE + "/pay/", app.current.getIntent().getStringExtra("url"));
    }

    @Test
    public void failedRequestOffersRetry() throws Exception {
        AppRun app = paid();
        // Removing users makes the page's request fail. The removed value is kept so it can be
        // restored before the retry.
        Object users = app.server.data.remove("users");
        open(app, "501");
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.error_layout).getVisibility());

        // Writes are made under the server's lock, as AppRun does, because the server reads its
        // data on its own thread.
        synchronized (app.server) {
            app.server.data.put("users", users);
        }
        app.click(R.id.retry_btn);
        assertTrue(app.await(() -> app.shows("خرید ضایعات فلزی")));
        assertEquals(View.GONE, app.current.findViewById(R.id.error_layout).getVisibility());
    }

    private static AppRun paid() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        return app;
    }

    /** The page as the centre lists start it. */
    private AppRun open(AppRun app, String companyId) {
        // Only company_id is passed. The tests differ only in which id they pass and how the
        // server data was set beforehand.
        return app.start(new Intent(context, Daily_prices_company.class).putExtra("company_id", companyId));
    }

    private static JSONObject last(JSONArray rows) throws Exception {
        // New comments are appended to the array, so the last row is the one just sent.
        return rows.getJSONObject(rows.length() - 1);
    }
}
