/*
 * Tests the user-activity step reached from a saved login step: one field of activity and a set of
 * categories are picked under their groups and saved to the server's user record. `choice` finds a
 * shown radio button or check box by its label anywhere under the current window.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /** The shown radio button or check box with this label. */
    private static CompoundButton choice(View view, String label) {
        // Only shown buttons match, so an identical label inside a collapsed group is never
        // returned; the first match in depth-first order wins, and null means none.
        if (view instanceof CompoundButton && view.isShown() && ((CompoundButton) view).getText().toString().equals(label)) return (CompoundButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = choice(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static CompoundButton choice(AppRun app, String label) {
        return choice(app.current.getWindow().getDecorView(), label);
    }

    @Test
    public void fieldAndCategoriesAreSavedFromTheLauncherStep() throws Exception {
        AppRun app = new AppRun().signedIn();
        // This saved step makes the launch open `User_activity` instead of the home tabs.
        new SessionManager(RuntimeEnvironment.getApplication()).setLoginStep("user activity");
        app.launch();
        assertTrue(app.await(() -> app.current instanceof User_activity && app.shows("تولید")));
        // The saved field of activity (3) is ticked in its group.
        app.tap("تولید");
        assertTrue(choice(app, "کارگاه بازیافت").isChecked());
        app.tap("بازرگانی");
        choice(app, "خرید و فروش ضایعات").performClick();
        // Picking a field under another group unticks the saved one, so only one field is held at
        // a time.
        assertFalse(choice(app, "کارگاه بازیافت").isChecked());

        app.click(R.id.user_activity_back);
        app.current.onBackPressed();
        // After the back presses the categories view is still present, so they do not leave the
        // step.
        assertTrue(app.find(R.id.user_activity_categories) != null);
        app.click(R.id.user_activity_back);
        // The saved categories (11, 12) are ticked under their root.
        app.tap("فلزات");
        assertTrue(choice(app, "آهن آلات").isChecked());
        choice(app, "مس و برنج").performClick();
        app.tap("ماشین آلات");
        choice(app, "ماشین آلات بازیافت").performClick();
        app.click(R.id.user_activity_submit);
        assertTrue(app.await(() -> app.current instanceof Bnav));
        assertEquals("زمینه های فعالیت شما با موفقیت ثبت شد.", ShadowToast.getTextOfLatestToast());
        JSONObject user = app.server.find("users", "id", 1001);
        // From the saved 11 and 12, the two clicks leave 11, drop 12 and add 259.
        assertEquals("11,259", user.getString("cats"));
        // The field sent is the one picked last, under the trading group.
        assertEquals("5", user.getString("field_activity"));
    }
}
