package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;
import session.SessionManager;

/**
 * A WebView under Robolectric loads no pages: these tests read what the WebView asked to load
 * (address and headers), fetch that page from the server with those headers, and hand the page's
 * links to the WebView's client as a tap on them would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static android.webkit.WebView webView(AppRun app) {
        return app.current.findViewById(R.id.wv_page_controller);
    }

    /** The links of the page the WebView last asked for, fetched with the headers it gave. */
    private static List<String> links(AppRun app) throws Exception {
        ShadowWebView shadow = shadowOf(webView(app));
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : shadow.getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<>();
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (href.find()) links.add(href.group(1).startsWith("/") ? StandInServer.BASE + href.group(1) : href.group(1));
        return links;
    }

    private static String link(List<String> links, String part) {
        for (String link : links) if (link.contains(part)) return link;
        throw new AssertionError("no link with " + part + " in " + links);
    }

    /** A tap on a link: true when the app handles it (another screen, or a load of its own). */
    private static boolean tap(AppRun app, String link) {
        WebViewClient client = shadowOf(webView(app)).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView(app), link);
    }

    /** The WebView as the host's callers open it: a server address and a page mode. */
    private static AppRun open(String path, String pageMode) throws Exception {
        AppRun app = new AppRun().signedIn();
        return app.start(new Intent(RuntimeEnvironment.getApplication(), WebView.class)
                .putExtra("url", StandInServer.BASE + path).putExtra("pageMode", pageMode));
    }

    @Test
    public void pricePageFromTheAddSheetLoadsWithTheTokenAndOpensTagPrices() throws Exception {
        AppRun app = new AppRun().signedIn().launch();
        assertTrue(app.await(() -> app.current instanceof Bnav && new SessionManager(app.current).getUserId() == 1001));
        app.click(R.id.btn_add);
        // The user has a price page: the sheet offers managing it, not requesting one.
        assertTrue(app.await(() -> app.shows("مدیریت صفحه قیمت")));
        assertFalse(app.shows("درخواست صفحه قیمت"));
        app.tap("مدیریت صفحه قیمت");
        assertTrue(app.current instanceof WebView);
        ShadowWebView shadow = shadowOf(webView(app));
        assertEquals(StandInServer.BASE + "/profile/price/", shadow.getLastLoadedUrl());
        assertEquals(AppRun.TOKEN, shadow.getLastAdditionalHttpHeaders().get("iztoken"));
        assertTrue(tap(app, link(links(app), "/prices/tag/heavy-iron/")));
        Intent tag = shadowOf(app.current).getNextStartedActivity();
        assertEquals(DailyPricesTagDetail.class.getName(), tag.getComponent().getClassName());
        assertEquals("heavy-iron", tag.getStringExtra("tagSlug"));
    }

    @Test
    public void userPageLinksOpenAdsTheDialerAndServerPages() throws Exception {
        AppRun app = open("/user/p4x8q1/", "company");
        List<String> links = links(app);
        assertTrue(tap(app, link(links, "/agahi/sale/7001/")));
        Intent ad = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Post_detail.class.getName(), ad.getComponent().getClassName());
        assertEquals("7001", ad.getStringExtra("post_id"));
        assertTrue(tap(app, link(links, "tel:")));
        Intent dial = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:03133445566", dial.getDataString());
        assertTrue(tap(app, link(links, "/follow/")));
        assertEquals(StandInServer.BASE + "/user/p4x8q1/follow/", shadowOf(webView(app)).getLastLoadedUrl());
        assertEquals(AppRun.TOKEN, shadowOf(webView(app)).getLastAdditionalHttpHeaders().get("iztoken"));
        // The page the WebView would now fetch unfollows the user (1001 followed 1002).
        assertEquals(3, app.server.data.getJSONArray("follows").length());
        links(app);
        assertEquals(2, app.server.data.getJSONArray("follows").length());
    }

    @Test
    public void paymentPageReturnsToTheAppWithTheUserUnpaid() throws Exception {
        AppRun app = open("/profile/plans/", "subscription");
        assertTrue(tap(app, link(links(app), "/pay/plan/1/")));
        android.webkit.WebView view = webView(app);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertTrue(tap(app, link(links(app), "/payment/failed/")));
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertTrue(tap(app, link(links(app), "/back_to_app/")));
        assertTrue(app.current.isFinishing());
        assertNull(shadowOf(app.current).getNextStartedActivity());
    }
}
