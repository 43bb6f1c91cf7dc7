/*
 * Tests sign-in and registration from launch: number entry, the code screen with its resend
 * countdown, the user-detail form, and the offline retry dialog. Verification codes are read
 * straight from the server's `sms_codes` map rather than received. `atStep` saves a login step
 * before launch, so the app opens at that step. It returns the app unlaunched so a test can seed
 * more session or server data first.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static void type(AppRun app, int id, String text) {
        ((EditText) app.find(id)).setText(text);
        // The 300 ms settle lets the screen react to the new text; on the code screen, typing the
        // code alone moves on, with no submit click.
        app.settle(() -> false, 300);
    }

    /** The SMS stand-in: the code the server keeps for the number (and writes to its log). */
    private static String smsCode(AppRun app, String mobile) throws Exception {
        // `getString` throws when no code is kept for the number, which fails the test.
        return app.server.data.getJSONObject("sms_codes").getString(mobile);
    }

    /** A session left at a registration step, as the screens of that step save it. */
    private static AppRun atStep(String step) throws Exception {
        AppRun app = new AppRun();
        // The step must be saved before `launch`, since it decides which screen the launch opens.
        new SessionManager(RuntimeEnvironment.getApplication()).setLoginStep(step);
        return app;
    }

    @Test
    public void knownNumberSignsInFromTheIntro() throws Exception {
        AppRun app = new AppRun().launch();
        // This path starts on the intro and reaches number entry through its buttons rather than a
        // saved step.
        app.tap("بعدی").tap("ورود به برنامه");
        assertTrue(app.current instanceof Enter_phone_number);
        type(app, R.id.phone_number, "09121234567");
        app.click(R.id.submit_button);
        assertTrue(app.await(() -> app.current instanceof Register_phone_auth));
        type(app, R.id.code_input, smsCode(app, "09121234567"));
        assertTrue(app.await(() -> app.current instanceof Bnav));
        // A number already known to the server signs in with the seed data's token.
        assertEquals(AppRun.TOKEN, new SessionManager(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void newNumberRegisters() throws Exception {
        AppRun app = atStep("phone").launch();
        type(app, R.id.phone_number, "09130000001");
        app.click(R.id.submit_button);
        assertTrue(app.await(() -> app.current instanceof Register_phone_auth));
        type(app, R.id.code_input, smsCode(app, "09130000001"));
        // The form counts as ready only once `state_city_input` exists, because its fields appear
        // after loading.
        assertTrue(app.await(() -> app.current instanceof Register_user_detail && app.find(R.id.state_city_input) != null));
        type(app, R.id.first_name_input, "رضا");
        type(app, R.id.last_name_input, "محمدی");
        type(app, R.id.email_input, "reza@example.com");
        // `click` returns the app, so the province and then the city are picked by chained taps.
        app.click(R.id.state_city_input).tap("تهران").tap("شهریار");
        assertEquals("تهران , شهریار", ((EditText) app.find(R.id.state_city_input)).getText().toString());
        app.click(R.id.submit_button);
        assertTrue(app.await(() -> app.current instanceof Bnav));
        JSONObject user = app.server.find("users", "mobile", "09130000001");
        assertEquals("رضا", user.getString("name"));
        assertEquals("102", user.getString("city"));
        // A new registration stores the token the server issued for the new user.
        assertEquals(user.getString("token"), new SessionManager(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void numberThatIsNotAMobileNumberIsRefused() throws Exception {
        AppRun app = atStep("phone").launch();
        EditText phone = app.find(R.id.phone_number);
        // Eleven digits that do not form a mobile number get an error on the field itself.
        type(app, R.id.phone_number, "12345678901");
        app.click(R.id.submit_button);
        assertEquals("لطفا شماره تلفن خود را صحیح وارد کنید.", String.valueOf(phone.getError()));
        // Ten digits are also refused; neither attempt leaves the number screen or makes the
        // server keep a code.
        type(app, R.id.phone_number, "0912123456");
        app.click(R.id.submit_button);
        assertTrue(app.current instanceof Enter_phone_number);
        assertEquals(0, app.server.data.getJSONObject("sms_codes").length());
    }

    @Test
    public void wrongCodeIsRefusedAndTheRightOneStillSignsIn() throws Exception {
        AppRun app = atStep("phone").launch();
        type(app, R.id.phone_number, "09121234567");
        app.click(R.id.submit_button);
        assertTrue(app.await(() -> app.current instanceof Register_phone_auth));
        String code = smsCode(app, "09121234567");
        EditText input = app.find(R.id.code_input);
        // The wrong code is chosen to differ from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        type(app, R.id.code_input, code.equals("0000") ? "1111" : "0000");
        // After a wrong code, the input is enabled again and carries an error.
        assertTrue(app.await(() -> input.isEnabled() && input.getError() != null));
        assertEquals("کد وارد شده صحیح نیست", input.getError().toString());
        type(app, R.id.code_input, code);
        assertTrue(app.await(() -> app.current instanceof Bnav));
    }

    @Test
    public void codeScreenResendsAfterTheCountdownAndChangesNumber() throws Exception {
        AppRun app = atStep("phone").launch();
        type(app, R.id.phone_number, "09121234567");
        app.click(R.id.submit_button);
        assertTrue(app.await(() -> app.current instanceof Register_phone_auth));
        TextView resend = app.find(R.id.resend);
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().contains("ثانیه"));
        // A non-zero alpha means the countdown text is actually visible, not just present.
        assertNotEquals(0, Color.alpha(resend.getCurrentTextColor()));
        // Advancing the main looper by 121 seconds is enough for the countdown to end and enable
        // resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(resend.isEnabled());
        JSONObject codes = app.server.data.getJSONObject("sms_codes");
        // The kept code is removed, so its reappearance proves that resend asked the server for a
        // new one.
        codes.remove("09121234567");
        app.click(R.id.resend);
        assertTrue(app.await(() -> codes.has("09121234567") && !resend.isEnabled()));
        app.click(R.id.change_number);
        assertTrue(app.current instanceof Enter_phone_number);
    }

    @Test
    public void invalidEmailIsRefusedAtRegistration() throws Exception {
        AppRun app = atStep("user detail");
        new SessionManager(RuntimeEnvironment.getApplication()).setMobile("09130000002");
        // The number is marked confirmed on the server and stored in the session, as the code step
        // would have left them.
        app.server.data.getJSONObject("confirmed_mobiles").put("09130000002", true);
        app.launch();
        assertTrue(app.await(() -> app.current instanceof Register_user_detail && app.find(R.id.state_city_input) != null));
        type(app, R.id.first_name_input, "رضا");
        type(app, R.id.last_name_input, "محمدی");
        type(app, R.id.email_input, "reza@");
        app.click(R.id.state_city_input).tap("اصفهان").tap("کاشان");
        app.click(R.id.submit_button);
        assertTrue(app.await(() -> "ایمیل وارد شده صحیح نیست!".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(app.current instanceof Register_user_detail);
        // A refused email must not create a user for the number.
        assertNull(app.server.find("users", "mobile", "09130000002"));
    }

    @Test
    public void offlineNumberIsSentAgainFromTheRetryDialog() throws Exception {
        AppRun app = atStep("phone").launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, submitting shows the no-internet dialog and stays on number
        // entry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(app, R.id.phone_number, "09121234567");
        app.click(R.id.submit_button);
        assertTrue(app.shows("اینترنت متصل نیست!"));
        assertTrue(app.current instanceof Enter_phone_number);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The retry button sends the same number again once the network is back.
        app.tap("تلاش مجدد");
        assertTrue(app.await(() -> app.current instanceof Register_phone_auth));
    }
}
