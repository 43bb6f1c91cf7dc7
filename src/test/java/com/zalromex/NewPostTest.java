/*
 * Robolectric tests of New_post. The first test creates a sell ad from Bnav's add button: it fills
 * the fields, picks category and location, and attaches two pictures and a PDF by answering the
 * picker the form starts. It then checks the ad stored on the server, the category list, and the
 * detail page's pager, file row and full-screen image URLs. The second test follows an edit link
 * caught by the my-ads WebView's client and edits the stored ad. Helpers fetch server data
 * directly over HttpURLConnection to compare it with the bytes sent.
 */
package com.zalromex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import server.StandInServer;
import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest {
    /**
     * setText fills the field directly, without key events.
     */
    private static void type(AppRun app, int id, String text) {
        ((EditText) app.find(id)).setText(text);
    }

    private static String text(AppRun app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** A list as the app asks for it (POST). */
    private static String post(String path) throws Exception {
        // The app asks for lists with POST, so this does too, with no body, returning the response
        // as UTF-8 text.
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * An 8×8 bitmap compressed at quality 100. PNG and JPEG give different bytes, so each
     * attachment can be told apart.
     */
    private static byte[] picture(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        return out.toByteArray();
    }

    /** Picks the file through the form's control and the sheet's option; the picker started is answered here in its place. */
    private static void attach(AppRun app, int control, int option, String name, byte[] content) throws Exception {
        // The file is written to the cache dir, and its file Uri is given as the picker's result.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        LinearLayout list = app.current.findViewById(R.id.new_post_attachments);
        // The row count before picking lets the wait check for exactly one new attachment.
        int listed = list.getChildCount();
        app.click(control);
        app.find(option).performClick();
        ShadowActivity form = shadowOf(app.current);
        // startActivityForResult is recorded in both of the shadow's queues. Draining the plain
        // one keeps it from answering a later getNextStartedActivity.
        form.getNextStartedActivity();
        // The picker's own intent is answered with RESULT_OK and the file Uri as data.
        form.receiveResult(form.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(app.await(() -> list.getChildCount() == listed + 1));
    }

    @Test
    public void newSellAdFromTheAddButtonIsStoredAndListedWithItsPicturesAndFile() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && new SessionManager(app.current).getUserId() == 1001));
        app.click(R.id.btn_add);
        assertTrue(app.await(() -> app.shows("ثبت آگهی فروش")));
        app.tap("ثبت آگهی فروش");
        assertTrue(app.await(() -> app.current instanceof New_post && app.find(R.id.new_post_submit) != null));
        type(app, R.id.new_post_title_input, "ضایعات مس تمیز");
        // The category is chosen by group then item, and the location by province then city. The
        // server stores them as cat "12" and city "202".
        app.click(R.id.new_post_category).tap("فلزات").tap("مس و برنج");
        app.click(R.id.new_post_location).tap("اصفهان").tap("کاشان");
        assertEquals("مس و برنج", text(app, R.id.new_post_category));
        assertEquals("اصفهان , کاشان", text(app, R.id.new_post_location));
        type(app, R.id.new_post_price, "420000");
        type(app, R.id.new_post_weight, "3");
        byte[] gallery = picture(Bitmap.CompressFormat.PNG), camera = picture(Bitmap.CompressFormat.JPEG);
        byte[] pdf = "%PDF-1.4 offer".getBytes(StandardCharsets.US_ASCII);
        attach(app, R.id.new_post_add_image, R.id.layoutSaPhoto, "gallery.png", gallery);
        attach(app, R.id.new_post_add_image, R.id.layoutSaCamera, "camera.jpg", camera);
        attach(app, R.id.new_post_add_file, R.id.layoutSaFile, "offer.pdf", pdf);
        app.click(R.id.new_post_submit);
        // A successful submit finishes the form and shows the confirmation toast.
        assertTrue(app.await(() -> app.current.isFinishing()));
        assertEquals("آگهی شما ثبت شد.", ShadowToast.getTextOfLatestToast());

        // The stored ad is found by its title. Type 1 is the one the sell list asks for with
        // iztype-1.
        JSONObject ad = app.server.find("ads", "agahi_title", "ضایعات مس تمیز");
        assertEquals(1, ad.getInt("type"));
        assertEquals(1001, ad.getInt("user"));
        assertEquals("12", ad.getString("cat"));
        assertEquals("202", ad.getString("city"));
        assertEquals("420000", ad.getString("agahi_price_value"));
        // Listed: the first page of sell ads in its category names it.
        JSONObject list = new JSONObject(post("/api/agahi_list_optimized/izlist-true/iztype-1/izcat-12"));
        assertTrue(list.getJSONObject("data").toString().contains(ad.getString("agahi_id")));

        // Its page: the pager holds both pictures, in full and half size, and the file row opens the file.
        PostDetailTest.openFromSellList(app, ad.getLong("agahi_id"));
        assertTrue(app.await(() -> app.shows("ضایعات مس تمیز")));
        ViewPager pager = app.find(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The file row starts an ACTION_VIEW intent whose data URL serves the uploaded PDF bytes.
        app.find(R.id.files_layout).findViewById(R.id.file_parent_layout).performClick();
        Intent open = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertArrayEquals(pdf, get(open.getDataString()));
        pager.getChildAt(0).findViewById(R.id.cardView).performClick();
        assertTrue(app.await(() -> app.current instanceof FullScreenImage));
        // Both extras hold two URLs, in the order the pictures were attached, and each URL serves
        // the picture's original bytes.
        ArrayList<String> halves = app.current.getIntent().getStringArrayListExtra("imageUrls");
        ArrayList<String> full = app.current.getIntent().getStringArrayListExtra("littleImageUrls");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(i == 0 ? gallery : camera, get(halves.get(i)));
            assertArrayEquals(i == 0 ? gallery : camera, get(full.get(i)));
        }
    }

    @Test
    public void editLinkOfMyAdsPageEditsTheAd() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The my-ads page opens in the WebView screen with pageMode "my_agahi".
        app.start(new Intent(RuntimeEnvironment.getApplication(), WebView.class)
                .putExtra("url", StandInServer.BASE + "/profile/myagahi/izstatus-a/").putExtra("pageMode", "my_agahi"));
        android.webkit.WebView view = app.current.findViewById(R.id.wv_page_controller);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The page's WebViewClient takes over /editagahi/ links, returning true, and opens the
        // edit form.
        assertTrue(client.shouldOverrideUrlLoading(view, StandInServer.BASE + "/editagahi/7004"));
        app.settle(() -> false, 300);
        assertTrue(app.await(() -> app.current instanceof New_post && app.find(R.id.new_post_submit) != null));
        // Seed ad 7004 fills the form. The same JSONObject later shows the new title, so the
        // server edits its data in place.
        JSONObject ad = app.server.find("ads", "agahi_id", "7004");
        assertEquals(ad.getString("agahi_title"), text(app, R.id.new_post_title_input));
        assertEquals("ویرایش آگهی فروش", text(app, R.id.new_post_title));
        type(app, R.id.new_post_title_input, "میلگرد ضایعاتی");
        app.click(R.id.new_post_submit);
        assertTrue(app.await(() -> app.current.isFinishing()));
        assertEquals("میلگرد ضایعاتی", ad.getString("agahi_title"));
    }
}
