/*
 * Robolectric tests of start-up. Slide routes by the login step saved in SessionManager, and
 * finishes itself after starting the next screen. A chat extra routes a signed-in user to a chat
 * WebView. Splash shows an error text that retries once the server's "app" data is back.
 * UpdateActivity is shown for a different server version and lets the user go on unless the update
 * is forced.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Slide started with the session at this step (and these extras): the screen it opens, after closing itself. */
    private static Intent routed(String step, Intent launch) {
        // The step is saved before Slide is built, since setup runs its routing at once.
        new SessionManager(RuntimeEnvironment.getApplication()).setLoginStep(step);
        Activity slide = Robolectric.buildActivity(Slide.class, launch).setup().get();
        assertTrue(slide.isFinishing());
        return shadowOf(slide).getNextStartedActivity();
    }

    @Test
    public void launcherRoutesBySavedStep() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Slide.class);
        assertEquals(Enter_phone_number.class.getName(), routed("phone", launch).getComponent().getClassName());
        assertEquals(Register_user_detail.class.getName(), routed("user detail", launch).getComponent().getClassName());
        Intent activity = routed("user activity", launch);
        assertEquals(User_activity.class.getName(), activity.getComponent().getClassName());
        assertEquals("register", activity.getStringExtra("from"));
        // The "Bnav" step goes through Splash rather than straight to Bnav.
        assertEquals(Splash.class.getName(), routed("Bnav", launch).getComponent().getClassName());
        // A sender_encrypt_id extra sends a signed-in user to the chat WebView instead. The chat
        // URL path carries the id after "izuser-".
        Intent chat = routed("Bnav", new Intent(launch).putExtra("sender_encrypt_id", "p4x8q1"));
        assertEquals(WebView.class.getName(), chat.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/chat/izuser-p4x8q1/", chat.getStringExtra("url"));
        assertEquals("chat", chat.getStringExtra("pageMode"));
    }

    @Test
    public void splashRetriesAfterAServerError() throws Exception {
        AppRun app = new AppRun().signedIn();
        // Without "app" the splash request fails and the error text is shown.
        Object appInfo = app.server.data.remove("app");
        app.launch();
        TextView error = app.current.findViewById(R.id.error_text);
        assertTrue(app.await(() -> error.isShown()));
        assertTrue(app.current instanceof Splash);
        app.server.data.put("app", appInfo);
        // The error text itself is the retry control.
        app.click(R.id.error_text);
        assertTrue(app.await(() -> app.current instanceof Bnav));
    }

    @Test
    public void newerAppVersionLeadsToTheUpdateScreen() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The server's version is set to "2". The same JSONObject is edited again later for the
        // forced case.
        JSONObject appInfo = app.server.data.getJSONObject("app").put("version", "2");
        app.launch();
        assertTrue(app.await(() -> app.current instanceof UpdateActivity));
        assertTrue(app.shows("نسخه: 2"));
        assertEquals("بهبود سرعت صفحه قیمت\u200cها", ((TextView) app.find(R.id.changes_text)).getText().toString().trim());
        // The store button is hidden with this data, leaving the direct link button.
        assertEquals(View.GONE, app.current.findViewById(R.id.store_button).getVisibility());
        app.find(R.id.direct_link_button).performClick();
        // The direct link button starts an intent whose data is update_direct_link.
        assertEquals(appInfo.getString("update_direct_link"), shadowOf(app.current).getNextStartedActivity().getDataString());
        // Backing out of a non-forced update carries on to Bnav.
        app.current.onBackPressed();
        assertTrue(app.await(() -> app.current instanceof Bnav));

        // With force_update_new "yes", back finishes the update screen, and no other screen
        // becomes current within 300 ms.
        appInfo.put("force_update_new", "yes");
        app.start(new Intent(app.current, UpdateActivity.class).putExtra("update_json", appInfo.toString()));
        Activity forced = app.current;
        forced.onBackPressed();
        assertTrue(forced.isFinishing());
        assertFalse(app.settle(() -> app.current != forced, 300));
    }
}
