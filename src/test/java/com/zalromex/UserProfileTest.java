/*
 * Drives the signed-in app from the Bnav screen's profile tab into the profile form, checks that
 * the fields hold the user's details, then edits them and submits twice. The first submit carries
 * an email the server refuses, so the email field must show the error and the server's record for
 * user 1001 must stay unchanged. The second submit must close the form, show a success toast and
 * leave every edited value in the server's data.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * Reads an EditText's current text by id; the cast fails if the id belongs to another kind of
     * view.
     */
    private static String text(AppRun app, int id) {
        return ((EditText) app.find(id)).getText().toString();
    }

    @Test
    public void profileFormFromTheProfileTabIsFilledEditedAndSaved() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav));
        app.click(R.id.tab_profile);
        assertTrue(app.await(() -> app.find(R.id.profile_layout) != null));
        app.click(R.id.profile_layout);
        // Waiting for a non-empty city, not just for the screen, keeps the field checks below from
        // running before the form has been filled.
        assertTrue(app.await(() -> app.current instanceof User_profile && app.find(R.id.city) != null && text(app, R.id.city).length() > 0));
        assertEquals("علی", text(app, R.id.name));
        assertEquals("رضایی", text(app, R.id.last_name));
        assertEquals("09121234567", text(app, R.id.mobile));
        assertEquals("02144556677", text(app, R.id.phone));
        assertEquals("ali@example.com", text(app, R.id.email));
        // The city field reads province, a comma with a space on each side, then city, the same
        // form the picker writes further down.
        assertEquals("تهران , تهران", text(app, R.id.city));

        ((EditText) app.find(R.id.last_name)).setText("رضائی");
        ((EditText) app.find(R.id.desc)).setText("خرید ضایعات آهن");
        // In the picker the first tap picks the province and the second the city, and together
        // they replace the field's text.
        app.click(R.id.city).tap("اصفهان").tap("کاشان");
        assertEquals("اصفهان , کاشان", text(app, R.id.city));
        // An invalid email, submitted from another field: the server refuses it and the form marks
        // the email field.
        EditText email = app.find(R.id.email);
        email.setText("ali@example");
        ((EditText) app.find(R.id.desc)).requestFocus();
        app.click(R.id.submit);
        TextInputLayout emailLayout = app.find(R.id.layout_email);
        assertTrue(app.await(() -> emailLayout.getError() != null));
        assertEquals("ایمیل وارد شده نامعتبر است!", emailLayout.getError().toString());
        // The form already holds the new last name, but the server still has the old one, so a
        // refused submit saves nothing.
        assertEquals("رضایی", app.server.find("users", "id", 1001).getString("lname"));

        email.setText("ali.rezaei@example.com");
        app.click(R.id.submit);
        // A successful update finishes the profile screen.
        assertTrue(app.await(() -> app.current.isFinishing()));
        assertEquals("اطلاعات شما با موفقیت بروز رسانی شد.", ShadowToast.getTextOfLatestToast());
        JSONObject user = app.server.find("users", "id", 1001);
        assertEquals("رضائی", user.getString("lname"));
        assertEquals("ali.rezaei@example.com", user.getString("email"));
        // The picked province and city reach the server as the ids 2 and 202, not as their names.
        assertEquals("2", user.getString("state"));
        assertEquals("202", user.getString("city"));
        // The text typed into desc is stored under description.
        assertEquals("خرید ضایعات آهن", user.getString("description"));
    }
}
