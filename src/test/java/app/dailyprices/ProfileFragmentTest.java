/*
 * Robolectric tests of the profile tab in Bnav: what it displays, where each card leads, logout,
 * and changing the avatar through the photo sheet tagged "upload_photo". profileTab launches the
 * app, selects the profile item in the bottom bar and waits for the user's mobile to appear, so
 * every test starts from a loaded tab. The avatar tests answer the image-picker request by hand
 * with a file written to the cache directory. They then check user 1001's record on the server and
 * whether the sheet fragment is still attached.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalromex.AppRun;
import com.zalromex.Bnav;
import com.zalromex.Bookmarks;
import com.zalromex.Enter_phone_number;
import com.zalromex.Favorites;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.User_profile;
import com.zalromex.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** The signed-in user's profile tab, chosen from Bnav's bottom bar. */
    private static AppRun profileTab(AppRun app) {
        app.launch();
        // Selecting the tab must wait until Bnav is the current activity, or findViewById would
        // search the wrong screen.
        assertTrue(app.await(() -> app.current instanceof Bnav));
        ((BottomNavigationView) app.current.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_profile);
        // The mobile number appearing is the sign that the profile response has been bound to the
        // views.
        assertTrue(app.await(() -> app.shows("09121234567")));
        return app;
    }

    @Test
    public void showsTheProfileWithCountsLevelAndDiscount() throws Exception {
        AppRun app = profileTab(new AppRun().signedIn());
        // Only this first check waits; the later ones rely on the same profile load having filled
        // every field.
        assertTrue(app.await(() -> app.shows("میزان تخفیف: 10 درصد")));
        assertTrue(app.shows("علی رضایی"));
        assertTrue(app.shows("تهران - تهران"));
        assertEquals("2", ((TextView) app.find(R.id.following_count_text)).getText().toString());
        assertEquals("0", ((TextView) app.find(R.id.followers_count_text)).getText().toString());
        assertEquals("120", ((TextView) app.find(R.id.scores_text)).getText().toString());
        ImageView level = app.find(R.id.level_image);
        // getCreatedFromResId names the resource the drawable came from, so the level is checked
        // as lvl2 without comparing pixels.
        assertEquals(R.drawable.lvl2, shadowOf(level.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachCardReachesItsScreenOrServerPage() throws Exception {
        AppRun app = profileTab(new AppRun().signedIn());
        // A row of two entries means a native screen and its activity class. A row of three means
        // a server page, given as a path plus the pageMode extra the WebView activity must
        // receive.
        Object[][] cards = {
                {R.id.profile_layout, User_profile.class}, {R.id.activity_layout, User_activity.class},
                {R.id.card_bookmarks, Bookmarks.class}, {R.id.card_favorites, Favorites.class},
                {R.id.chat_btn, "/chat/", "chat"}, {R.id.comments_layout, "/profile/comments/", "comments"},
                {R.id.card_comments, "/profile/comments/", "comments"}, {R.id.followers_layout, "/profile/followers/", "followers"},
                {R.id.following_layout, "/profile/following/", "following"}, {R.id.card_get_score, "/pay/wallet", "get_score"},
                {R.id.card_verify, "/confirm/", "company_verify"}, {R.id.card_company_verify, "/confirm/company/", "company_verify"},
                {R.id.card_agent_loads, "/profile/loads/", "agent_loads"}, {R.id.card_on_call_alert, "/profile/alert/", "on_call_alert"},
                {R.id.card_price_alert, "/profile/pricealert/", "daily_prices_sms"},
                {R.id.card_my_agahi, "/profile/myagahi/izstatus-a/", "my_agahi"}, {R.id.card_price, "/profile/price/", "chat"},
                {R.id.card_subscription, "/profile/plans/", "subscription"}, {R.id.card_wallet, "/profile/wallet/", "wallet"}};
        // Started activities are only recorded and never launched, so Bnav stays current and every
        // card is clicked on the same screen, with its intent popped in turn.
        ShadowActivity bnav = shadowOf(app.current);
        for (Object[] card : cards) {
            app.current.findViewById((Integer) card[0]).performClick();
            Intent started = bnav.getNextStartedActivity();
            if (card.length == 2) {
                assertEquals(((Class<?>) card[1]).getName(), started.getComponent().getClassName());
                continue;
            }
            assertEquals(WebView.class.getName(), started.getComponent().getClassName());
            String url = started.getStringExtra("url");
            // The URL must be the local test server's base plus the card's path, exactly.
            assertEquals("http://127.0.0.1:8765" + card[1], url);
            assertEquals(card[2], started.getStringExtra("pageMode"));
            // A real HTTP request with the token header proves each path is served with status
            // 200; the URL is the failure message.
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setRequestProperty("iztoken", AppRun.TOKEN);
            assertEquals(url, 200, page.getResponseCode());
        }
    }

    @Test
    public void logoutClearsTheSessionAndAsksForTheMobile() throws Exception {
        AppRun app = profileTab(new AppRun().signedIn());
        app.click(R.id.card_logout);
        // Confirms the logout dialog by tapping its button text.
        app.tap("بله");
        assertTrue(app.await(() -> app.current instanceof Enter_phone_number));
        // After logout the stored session token reads back as an empty string.
        assertEquals("", new SessionManager(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void pickedPhotoIsUploadedAndBecomesTheAvatar() throws Exception {
        AppRun app = profileTab(new AppRun().signedIn());
        Activity bnav = app.current;
        app.click(R.id.avatar_image);
        assertNotNull(app.find(R.id.change_profilephoto_libarylayout));
        // With no avatar yet, the sheet offers the library row but no remove row.
        assertEquals(null, app.find(R.id.change_profilephoto_remove_layout));
        app.find(R.id.change_profilephoto_libarylayout).performClick();
        ShadowActivity.IntentForResult picker = pickerStarted(bnav);
        assertEquals("com.github.drjacky.imagepicker.ImagePickerActivity", picker.intent.getComponent().getClassName());
        // Replies RESULT_OK with the PNG's file URI, as the picker would have done.
        shadowOf(bnav).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        JSONObject user = app.server.find("users", "id", 1001);
        // Polls the live server record until the upload sets its avatar path.
        assertTrue(app.await(() -> !user.isNull("avatar")));
        String path = user.getString("avatar");
        assertTrue(path, app.server.media.containsKey(path));
        assertTrue(path, path.endsWith(".png"));
        // On success the sheet is dismissed. Reopening it must then show the remove row, because
        // the user now has an avatar.
        assertTrue(app.await(() -> sheet(bnav) == null));
        assertTrue(app.await(() -> app.find(R.id.avatar_image) != null));
        app.click(R.id.avatar_image);
        assertNotNull(app.find(R.id.change_profilephoto_remove_layout));
    }

    @Test
    public void aFileTheServerRefusesLeavesTheAvatarAndTheSheet() throws Exception {
        AppRun app = profileTab(new AppRun().signedIn());
        Activity bnav = app.current;
        app.click(R.id.avatar_image);
        app.find(R.id.change_profilephoto_libarylayout).performClick();
        ShadowActivity.IntentForResult picker = pickerStarted(bnav);
        // A text file in the cache directory serves as the picked file, which the server is
        // expected to refuse.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        shadowOf(bnav).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // Waits 1500 ms with no early exit, so the refused upload has finished before the record
        // and the sheet are checked.
        app.settle(() -> false, 1500);
        assertTrue(app.server.find("users", "id", 1001).isNull("avatar"));
        // After the refusal the sheet is still attached, and its dialog is still showing.
        assertTrue(sheet(bnav).getDialog().isShowing());
    }

    @Test
    public void removingThePhotoClearsTheAvatar() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The avatar is seeded before the tab loads, so the sheet opens with the remove row
        // present.
        app.server.find("users", "id", 1001).put("avatar", "/media/avatar-1001.png");
        profileTab(app);
        app.click(R.id.avatar_image);
        app.click(R.id.change_profilephoto_remove_layout);
        JSONObject user = app.server.find("users", "id", 1001);
        // Both must hold: the server cleared the avatar, and the sheet fragment is gone.
        assertTrue(app.await(() -> user.isNull("avatar") && sheet(app.current) == null));
    }

    @Test
    public void theSheetKeepsItsRemoveOptionWhenTheScreenTurns() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("avatar", "/media/avatar-1001.png");
        profileTab(app);
        app.click(R.id.avatar_image);
        // The sheet restored after recreation must still know the user has an avatar, or the
        // remove row would be missing.
        app.recreate();
        assertTrue(app.await(() -> app.find(R.id.change_profilephoto_remove_layout) != null));
        app.click(R.id.change_profilephoto_remove_layout);
        JSONObject user = app.server.find("users", "id", 1001);
        assertTrue(app.await(() -> user.isNull("avatar") && sheet(app.current) == null));
    }

    private static ProfilePhotoSheet sheet(Activity bnav) {
        // Returns null once the sheet has been dismissed, which the tests wait on.
        return (ProfilePhotoSheet) ((FragmentActivity) bnav).getSupportFragmentManager().findFragmentByTag("upload_photo");
    }

    /** The picker the sheet started, answered here in its place (AppRun is kept from bringing it up). */
    private static ShadowActivity.IntentForResult pickerStarted(Activity bnav) {
        // Drops the next plain started activity, then returns the pending for-result request,
        // which is the picker launch.
        shadowOf(bnav).getNextStartedActivity();
        return shadowOf(bnav).getNextStartedActivityForResult();
    }

    /** A small picture as the picker leaves it in the app's cache. */
    private static File png() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 ARGB bitmap compressed as PNG at quality 100 yields a real image file for the
            // upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
