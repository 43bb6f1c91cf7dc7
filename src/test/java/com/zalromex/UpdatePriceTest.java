/*
 * Tests the price page of a user who owns one: its contact details and share link, stepping
 * through tables, sending a table's prices with a picked date, and the support thread and replies
 * to comments. It also checks that validation keeps incomplete forms off the server. Pages are
 * opened by an intent to `Update_price`, as the host starts them, and `signedInAs` swaps the
 * session token to choose whose page opens. Results are read back from the server's
 * `price_updates` and `price_comments` arrays, and served URLs are fetched for real.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class UpdatePriceTest {
    /** The user whose price page has two tables, one users' comment with its reply. */
    private static final String OWNER_OF_TWO_TABLES = "5d3f8a6c2e9b1704";

    /** Opens the owner's price page as the host starts it, by an intent to its activity. */
    private static AppRun pricePage(AppRun app, String title) {
        app.start(new Intent(RuntimeEnvironment.getApplication(), Update_price.class));
        // The page counts as open once its title is shown, since the data arrives after the start.
        assertTrue(app.await(() -> app.shows(title)));
        return app;
    }

    private static AppRun signedInAs(String token) throws Exception {
        AppRun app = new AppRun().signedIn();
        // The token is set after `signedIn`, replacing whatever session token that left.
        new SessionManager(RuntimeEnvironment.getApplication()).setToken(token);
        return app;
    }

    /** The shown views with this id, top to bottom. */
    private static <T extends View> List<T> shown(View view, int id, List<T> out) {
        // A hidden view ends the walk for its whole subtree, because its children cannot be shown
        // either.
        if (!view.isShown()) return out;
        // Views are collected depth first in layout order, which the callers treat as top to
        // bottom.
        if (view.getId() == id) out.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), id, out);
        }
        return out;
    }

    private static List<EditText> priceInputs(AppRun app) {
        // Only the price inputs of the shown table are returned, because hidden rows are skipped.
        return shown(app.current.getWindow().getDecorView(), R.id.price_page_table_row_edit, new ArrayList<>());
    }

    private static void assertServed(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The page is fetched with the session token in the `iztoken` header, as the app sends it.
        page.setRequestProperty("iztoken", new SessionManager(RuntimeEnvironment.getApplication()).getToken());
        // The URL is the failure message, so a failing page is named in the test output.
        assertEquals(url, 200, page.getResponseCode());
    }

    @Test
    public void showsThePageAndSharesItsLink() throws Exception {
        AppRun app = pricePage(new AppRun().signedIn(), "آهن فروشی رضایی");
        assertTrue(app.shows("خرده فروش") && app.shows("تهران / تهران") && app.shows("۰۹۱۲۱۲۳۴۵۶۷") && app.shows("تهران، شادآباد"));
        app.find(R.id.price_page_link).performClick();
        Intent chooser = shadowOf(app.current).getNextStartedActivity();
        // The share chooser wraps the actual send intent in `EXTRA_INTENT`.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page title followed by its link, on a new line.
        assertEquals(" مشاهده قیمت های روز آهن فروشی رضایی \n http://127.0.0.1:8765/user/u7k2m9/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertServed("http://127.0.0.1:8765/user/u7k2m9/");
    }

    @Test
    public void tablesStepForwardWithAWarningAndBack() throws Exception {
        AppRun app = pricePage(signedInAs(OWNER_OF_TWO_TABLES), "بازیافت سپاهان");
        app.click(R.id.price_table_adder);
        assertTrue(app.shows("خرید ضایعات فلزی") && app.shows("مس شیری") && !app.shows("خرید پلاستیک"));
        // Moving on without updating the current table's prices first asks for confirmation.
        app.tap("جدول بعدی");
        assertTrue(app.shows("شما قیمت های جدول کنونی را آپدیت نکرده اید. آیا مطمئن هستید؟"));
        app.tap("بله برو جدول بعدی");
        assertTrue(app.shows("خرید پلاستیک") && app.shows("پت بطری") && !app.shows("خرید ضایعات فلزی"));
        // The first back returns to the previous table; the second closes the tables and shows the
        // page again.
        app.current.onBackPressed();
        assertTrue(app.shows("خرید ضایعات فلزی"));
        app.current.onBackPressed();
        assertTrue(app.shows("بازیافت سپاهان") && !app.shows("خرید ضایعات فلزی"));
    }

    @Test
    public void tableUpdateIsSentFromThePickedDate() throws Exception {
        AppRun app = pricePage(new AppRun().signedIn(), "آهن فروشی رضایی");
        app.click(R.id.price_table_adder);
        String[] prices = {"185000", "156000", "2100000"};
        // `priceInputs` is fetched again for each row, and the prices fill the first three inputs
        // in order.
        for (int i = 0; i < prices.length; i++) priceInputs(app).get(i).setText(prices[i]);
        app.tap("ثبت قیمت ها");
        TextInputLayout dateBox = app.find(R.id.price_table_date_view);
        assertTrue(app.await(() -> dateBox.getError() != null));
        assertTrue(dateBox.getError().toString().startsWith("تاریخ اعمال قیمت‌ها را انتخاب کنید"));
        JSONArray updates = app.server.data.getJSONArray("price_updates");
        // Without a date, the submit only marks the date box, and nothing reaches the server.
        assertEquals(0, updates.length());

        app.click(R.id.price_page_table_date);
        // Accepting the picker's default date fills the field in the 14xx/xx/xx form and clears
        // the error.
        app.tap("باشه");
        String picked = ((EditText) app.find(R.id.price_page_table_date)).getText().toString();
        assertTrue(picked, picked.matches("14\\d\\d/\\d\\d/\\d\\d"));
        assertNull(dateBox.getError());
        app.tap("ثبت قیمت ها");
        assertTrue(app.await(() -> app.shows("قیمت های این جدول ثبت شد.")));
        // Once the prices are sent, the table shows its sent message and no longer offers the
        // submit button.
        assertFalse(app.shows("ثبت قیمت ها"));
        JSONObject update = updates.getJSONObject(0);
        assertEquals(picked, update.getString("date_from"));
        assertEquals("603", update.getString("table"));
        // The rows are keyed by their ids, with each value in the order the inputs were filled.
        assertEquals("{\"6031\":\"185000\",\"6032\":\"156000\",\"6033\":\"2100000\"}", update.getJSONObject("rows").toString());

        app.click(R.id.price_show_page);
        assertTrue(app.current instanceof WebView);
        String url = app.current.getIntent().getStringExtra("url");
        // The show-page button opens the web page for the request id the server gave this update.
        assertEquals("http://127.0.0.1:8765/pay/price/" + update.getString("request_id") + "/", url);
        assertServed(url);
    }

    @Test
    public void supportMessageIsSentAndItsThreadShown() throws Exception {
        AppRun app = pricePage(signedInAs(OWNER_OF_TWO_TABLES), "بازیافت سپاهان");
        app.tap("پشتیبانی");
        // Opening support shows the existing thread before anything is sent.
        assertTrue(app.shows("لطفا جدول پلاستیک را در صفحه اول نشان دهید."));
        ((EditText) app.find(R.id.price_comment_text_view)).setText("جدول مس را هم اضافه کنید");
        app.click(R.id.comment_button);
        assertTrue(app.await(() -> "درخواست شما ثبت شد، منتظر پاسخ کارشناسان ما باشید.".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject sent = app.server.find("price_comments", "content", "جدول مس را هم اضافه کنید");
        assertEquals("price_page", sent.getString("type"));
        assertEquals("501", sent.getString("pu"));
        // A new support message has an empty parent, since it replies to nothing.
        assertEquals("", sent.getString("parent"));
    }

    @Test
    public void ownerRepliesToAUsersCommentAndOpensTheCommentsPage() throws Exception {
        AppRun app = pricePage(signedInAs(OWNER_OF_TWO_TABLES), "بازیافت سپاهان");
        assertTrue(app.shows("قیمت مس شیری را برای بار بالای یک تن هم اعلام کنید.") && app.shows("برای بار بالای یک تن تماس بگیرید."));
        app.tap("پاسخ");
        ((EditText) app.find(R.id.comment_text)).setText("قیمت بار بالای یک تن ۴۴۵۰۰۰۰ است.");
        app.tap("ارسال");
        assertTrue(app.await(() -> "نظر شما ثبت شد و پس از تایید منتشر می شود.".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject sent = app.server.find("price_comments", "content", "قیمت بار بالای یک تن ۴۴۵۰۰۰۰ است.");
        assertEquals("price", sent.getString("type"));
        // A reply carries the id of the comment it answers as its parent and has type "price".
        assertEquals("801", sent.getString("parent"));

        app.click(R.id.user_comment_profile_id);
        assertTrue(app.current instanceof WebView);
        assertEquals("http://127.0.0.1:8765/profile/comments/", app.current.getIntent().getStringExtra("url"));
        // The profile link opens the comments page inside the app's `WebView` screen, in
        // "comments" mode.
        assertEquals("comments", app.current.getIntent().getStringExtra("pageMode"));
    }

    @Test
    public void updateAndSupportRulesKeepIncompleteFormsFromTheServer() throws Exception {
        AppRun app = pricePage(new AppRun().signedIn(), "آهن فروشی رضایی");
        app.tap("پشتیبانی");
        app.click(R.id.comment_button);
        TextInputLayout support = app.find(R.id.price_comment_view_layout);
        // An empty message and a five-letter one are each refused with their own error on the
        // layout.
        assertEquals("متن درخواست شما خالی است.", support.getError());
        ((EditText) app.find(R.id.price_comment_text_view)).setText("کوتاه");
        app.click(R.id.comment_button);
        assertEquals("متن درخواست نمیتواند کمتر از ده حرف باشد.", support.getError());

        app.click(R.id.price_table_adder);
        priceInputs(app).get(0).setText("185000");
        ((EditText) app.find(R.id.price_page_table_term)).setText("");
        app.tap("ثبت قیمت ها");
        // Only the first of the table's prices is filled, so the two empty rows each show a row
        // error.
        assertEquals(2, shown(app.current.getWindow().getDecorView(), R.id.price_page_table_error, new ArrayList<>()).size());
        assertEquals("شرایط تسویه را مشخص نمائید.", ((TextInputLayout) app.find(R.id.price_table_term_view)).getError());
        assertEquals(0, app.server.data.getJSONArray("price_updates").length());
        // The price_comments array keeps its three entries, so neither refused message was sent.
        assertEquals(3, app.server.data.getJSONArray("price_comments").length());
    }

    @Test
    public void pageWithoutSecondContactsOrWithAPendingTable() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Removing the owner's first mobile must not print "null" on the page.
        app.server.find("price_users", "pu_id", "502").put("pu_mobile_a", JSONObject.NULL);
        // A pending update for table 603 makes that table open as already sent: no submit, date
        // locked, and the show-page link uses the pending request id.
        app.server.data.getJSONArray("price_updates").put(new JSONObject().put("request_id", "950").put("table", "603"));
        pricePage(app, "آهن فروشی رضایی");
        assertFalse(app.shows("null"));
        assertFalse(app.find(R.id.price_mobile_b_layout) != null || app.find(R.id.price_phone_a_layout) != null);
        app.click(R.id.price_table_adder);
        assertTrue(app.shows("قیمت های این جدول ثبت شد.") && !app.shows("ثبت قیمت ها"));
        assertFalse(app.find(R.id.price_page_table_date).isEnabled());
        app.click(R.id.price_show_page);
        assertEquals("http://127.0.0.1:8765/pay/price/950/", app.current.getIntent().getStringExtra("url"));
    }

    @Test
    public void aUserWithoutAPricePageIsSentToTheRequestForm() throws Exception {
        // This is the user with no price page, so the page passes them on to the request form.
        AppRun app = signedInAs("9c4e7a1b3d5f6082");
        app.start(new Intent(RuntimeEnvironment.getApplication(), Update_price.class));
        assertTrue(app.await(() -> app.current instanceof Request4_add_price));
    }
}
