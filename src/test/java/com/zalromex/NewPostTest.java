package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;
import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest {
    private static void type(AppRun app, int id, String text) {
        ((EditText) app.find(id)).setText(text);
    }

    private static String text(AppRun app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** A list as the app asks for it (POST). */
    private static String post(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void newSellAdFromTheAddButtonIsStoredAndListed() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && new SessionManager(app.current).getUserId() == 1001));
        app.click(R.id.btn_add);
        assertTrue(app.await(() -> app.shows("ثبت آگهی فروش")));
        app.tap("ثبت آگهی فروش");
        assertTrue(app.await(() -> app.current instanceof New_post && app.find(R.id.new_post_submit) != null));
        type(app, R.id.new_post_title_input, "ضایعات مس تمیز");
        app.click(R.id.new_post_category).tap("فلزات").tap("مس و برنج");
        app.click(R.id.new_post_location).tap("اصفهان").tap("کاشان");
        assertEquals("مس و برنج", text(app, R.id.new_post_category));
        assertEquals("اصفهان , کاشان", text(app, R.id.new_post_location));
        type(app, R.id.new_post_price, "420000");
        type(app, R.id.new_post_weight, "3");
        app.click(R.id.new_post_submit);
        assertTrue(app.await(() -> app.current.isFinishing()));
        assertEquals("آگهی شما ثبت شد.", ShadowToast.getTextOfLatestToast());

        JSONObject ad = app.server.find("ads", "agahi_title", "ضایعات مس تمیز");
        assertEquals(1, ad.getInt("type"));
        assertEquals(1001, ad.getInt("user"));
        assertEquals("12", ad.getString("cat"));
        assertEquals("202", ad.getString("city"));
        assertEquals("420000", ad.getString("agahi_price_value"));
        // Listed: the first page of sell ads in its category names it.
        JSONObject list = new JSONObject(post("/api/agahi_list_optimized/izlist-true/iztype-1/izcat-12"));
        assertTrue(list.getJSONObject("data").toString().contains(ad.getString("agahi_id")));
    }

    @Test
    public void editLinkOfMyAdsPageEditsTheAd() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.start(new Intent(RuntimeEnvironment.getApplication(), WebView.class)
                .putExtra("url", StandInServer.BASE + "/profile/myagahi/izstatus-a/").putExtra("pageMode", "my_agahi"));
        android.webkit.WebView view = app.current.findViewById(R.id.wv_page_controller);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, StandInServer.BASE + "/editagahi/7004"));
        app.settle(() -> false, 300);
        assertTrue(app.await(() -> app.current instanceof New_post && app.find(R.id.new_post_submit) != null));
        JSONObject ad = app.server.find("ads", "agahi_id", "7004");
        assertEquals(ad.getString("agahi_title"), text(app, R.id.new_post_title_input));
        assertEquals("ویرایش آگهی فروش", text(app, R.id.new_post_title));
        type(app, R.id.new_post_title_input, "میلگرد ضایعاتی");
        app.click(R.id.new_post_submit);
        assertTrue(app.await(() -> app.current.isFinishing()));
        assertEquals("میلگرد ضایعاتی", ad.getString("agahi_title"));
    }
}
