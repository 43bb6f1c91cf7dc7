/*
 * Tests the price-page request form: a user without a price page who opens the price page lands on
 * a four-step form: start, pick sub-categories, price each picked row, then contact details. The
 * form's answers are then read back from the record the server keeps. Every test works as the user
 * with TOKEN, and `row` and `back` operate on whichever screen `app.current` is at the time. A
 * request the server already holds for this user replaces the form with its pending message.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class RequestAddPriceTest {
    /** A user of the seed data without a price page. */
    private static final String TOKEN = "9c4e7a1b3d5f6082";

    /** The price page as its host starts it; for this user it sends on to the request form. */
    private static AppRun requestForm() throws Exception {
        // The token is set after `signedIn`, so whatever `signedIn` left in the session is
        // replaced by this user's token; the server files this user's requests under user 1003.
        AppRun app = new AppRun().signedIn();
        new SessionManager(RuntimeEnvironment.getApplication()).setToken(TOKEN);
        app.start(new Intent(RuntimeEnvironment.getApplication(), Update_price.class));
        // Only `Update_price` is started here, so reaching `Request4_add_price` with its heading
        // shows the price page passed this user on to the form.
        assertTrue(app.await(() -> app.current instanceof Request4_add_price && app.shows("ثبت صفحه قیمت")));
        return app;
    }

    /** The shown row of step three whose tag is this one. */
    private static View row(AppRun app, String tag) {
        ViewGroup rows = app.find(R.id.selected_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched by their title text, so the tag must equal the sub-category's label
            // exactly.
            if (((android.widget.TextView) row.findViewById(R.id.selected_title)).getText().toString().equals(tag)) return row;
        }
        // An unmatched tag fails the test with the tag named in the message.
        throw new AssertionError("no row " + tag);
    }

    private static void back(AppRun app) {
        app.current.onBackPressed();
        // The condition is never true, so the settle uses its whole 300 ms and gives the back
        // transition time to finish before the next check.
        app.settle(() -> false, 300);
    }

    @Test
    public void requestGoesThroughTheFourSteps() throws Exception {
        AppRun app = requestForm();
        // The expected text keeps the two trailing newlines that the shown intro ends with.
        assertTrue(app.shows("قیمت‌های خرید خود را وارد کنید تا پس از بررسی، صفحه قیمت شما ساخته شود.\n\n"));
        app.tap("شروع");
        // Each root is tapped before its sub-categories, which are then picked one by one.
        app.tap("آهن");
        app.tap("آهن سنگین");
        app.tap("آهن سبک");
        app.tap("مس");
        app.tap("مس شیری");
        app.click(R.id.step_four_next_button);

        ((EditText) row(app, "آهن سنگین").findViewById(R.id.value_input)).setText("180000");
        ((EditText) row(app, "مس شیری").findViewById(R.id.value_input)).setText("4");
        ((Spinner) row(app, "مس شیری").findViewById(R.id.unit_spinner)).setSelection(1);
        row(app, "آهن سبک").findViewById(R.id.close_button).performClick();
        assertFalse(app.shows("آهن سبک"));
        ((EditText) app.find(R.id.description_input)).setText("خرید نقدی");
        app.click(R.id.submit_rows_button);

        // The mobile number and location come pre-filled from the user's saved profile, not from
        // anything typed here.
        assertEquals("09157654321", ((EditText) app.find(R.id.edit_mobile_number)).getText().toString());
        assertEquals("خراسان رضوی , مشهد", ((EditText) app.find(R.id.location_input)).getText().toString());
        ((Spinner) app.find(R.id.center_spinner)).setSelection(3);
        ((EditText) app.find(R.id.edit_company_name)).setText("بازیافت احمدی");
        app.click(R.id.location_input);
        app.tap("اصفهان");
        app.tap("کاشان");
        // Picking a province and then a city replaces the pre-filled location.
        assertEquals("اصفهان , کاشان", ((EditText) app.find(R.id.location_input)).getText().toString());
        app.click(R.id.submit_button);

        assertTrue(app.await(() -> app.shows("درخواست شما ثبت شده است و در حال بررسی است.")));
        JSONObject sent = app.server.find("price_requests", "user", 1003);
        // Each row is sent as price, id and unit; unit spinner position 1 arrives as "2", while
        // the row left at position 0 arrives as "1".
        assertEquals("[[\"180000\",\"31\",\"1\"],[\"4\",\"41\",\"2\"]]", sent.getJSONArray("rows").toString());
        assertEquals("3", sent.getString("center"));
        // The state and city are those of the newly picked place, not of the pre-filled one.
        assertEquals("2", sent.getString("state"));
        assertEquals("202", sent.getString("city"));
        assertEquals("بازیافت احمدی", sent.getString("name"));
        // No address was typed, so the sent address comes from the user's stored data.
        assertEquals("مشهد، جاده سیمان", sent.getString("address"));
        assertEquals("خرید نقدی", sent.getString("desc"));
    }

    @Test
    public void eachStepKeepsAnIncompleteFormAndBackWalksTheSteps() throws Exception {
        AppRun app = requestForm();
        app.tap("شروع");
        app.click(R.id.step_four_next_button);
        // Pressing next with nothing picked only raises a toast, and the step stays.
        assertEquals("حداقل یکی از زیر دسته ها را انتخاب کنید.", ShadowToast.getTextOfLatestToast());
        app.tap("مس");
        app.tap("مس شیری");
        app.click(R.id.step_four_next_button);
        app.click(R.id.submit_rows_button);
        assertTrue(app.shows("قیمت را وارد کنید."));
        // An empty price keeps the user on the rows step, with its submit button still present.
        assertTrue(app.find(R.id.submit_rows_button) != null);
        ((EditText) row(app, "مس شیری").findViewById(R.id.value_input)).setText("4400000");
        app.click(R.id.submit_rows_button);

        ((EditText) app.find(R.id.edit_mobile_number)).setText("0915");
        app.click(R.id.submit_button);
        assertTrue(app.shows("نوع مرکز را انتخاب کنید."));
        assertEquals("نام مرکز خود را وارد کنید.", ((TextInputLayout) app.find(R.id.company_name)).getError());
        assertEquals("شماره موبایل را صحیح وارد کنید.", ((TextInputLayout) app.find(R.id.mobile_number)).getError());
        // None of the failed submits may reach the server.
        assertEquals(0, app.server.data.getJSONArray("price_requests").length());

        app.click(R.id.location_input);
        app.tap("اصفهان");
        // Back inside the location picker returns from the city list to the province list.
        back(app);
        assertTrue(app.shows("لیست استان ها"));
        back(app);
        back(app);
        assertTrue(app.find(R.id.submit_rows_button) != null);
        back(app);
        assertTrue(app.find(R.id.step_four_next_button) != null);
        back(app);
        // Each further back press leaves one form step, ending on the screen that holds
        // `step_two_button`.
        assertTrue(app.find(R.id.step_two_button) != null);
    }

    @Test
    public void aUserWhoAskedAlreadyIsToldSo() throws Exception {
        AppRun app = new AppRun().signedIn();
        // A request already on record for user 1003 is what makes the form show the pending
        // message instead of its start button.
        app.server.data.getJSONArray("price_requests").put(new JSONObject().put("user", 1003));
        new SessionManager(RuntimeEnvironment.getApplication()).setToken(TOKEN);
        app.start(new Intent(RuntimeEnvironment.getApplication(), Request4_add_price.class));
        assertTrue(app.await(() -> app.shows("درخواست شما ثبت شده است و در حال بررسی است.")));
        assertFalse(app.shows("شروع"));
    }
}
