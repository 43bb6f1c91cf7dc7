/*
 * Shows web pages in an embedded web view, starting from the URL in the launching intent and
 * falling back to the server address when that extra is absent. The session token header is added
 * only for URLs on the app's own server, as decided by isServerUrl. The page mode extra shapes
 * setup: it turns off pull-to-refresh for some modes, requests camera and storage permissions for
 * others, and for chat sets a token cookie before the first load. A custom WebViewClient records
 * main-frame failures between onPageStarted and onPageFinished to choose between the page and an
 * error panel. It also intercepts navigations, handing messaging, phone and mail links to other
 * apps, mapping certain server paths to native screens, and loading the rest itself under the same
 * header rule. A chrome client passes file picker requests through startActivityForResult, and
 * onActivityResult answers them through one shared pending-callback field.
 */
package com.zalromex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import session.SessionManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Display website pages inside application
 */
public class WebView extends AppCompatActivity {
    private SessionManager sessionManager;
    private WebSettings webSettings;
    private android.webkit.WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button retryButton;
    /**
     * pageMode and url come from intent extras. currentUrl holds the last page that finished
     * loading and decides where the back-to-app link leads.
     */
    private String pageMode, url = "", currentUrl = "";
    private String fallbackUrl = null;
    private long pendingTimestamp = 0;
    /**
     * Built once in onCreate from the API token and reused for every load of a server URL.
     */
    private Map<String, String> extraHeaders;
    /**
     * The last URL loaded through the fallback branch of shouldOverrideUrlLoading; it is only
     * logged in onResume.
     */
    private String lastLoadedUrl = "";
    /**
     * Set by onReceivedError for main-frame failures and cleared at each page start;
     * onPageFinished reads it to choose between the page and the error panel.
     */
    private boolean pageLoadFailed = false;

    /**
     * Answers file inputs on the page by launching a system picker.
     */
    public class FileChooserChromeClient extends WebChromeClient {


        // For Android 5.0+
        @Override
        public boolean onShowFileChooser(
                android.webkit.WebView view, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            Log.e("WebView", "onShowFileChooser: This is what i clicked");
            // Double check that we don't have any existing callbacks
            if (fileChooserCallback != null) {
                // Any earlier pending callback is answered with null first, because the web view
                // waits for a reply to each chooser request.
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
            fileChooserCallback = filePathCallback;

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {

                // Builds an intent from the page's accepted types and selection mode; the result
                // comes back in onActivityResult under request code 100.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // After the callback is cleared, returning false tells the web view that no
                    // chooser opened, so it will not wait for a value.
                    fileChooserCallback = null;
                    Log.e("WebView", "onShowFileChooser: Cannot open file chooser");
                    return false;
                }
            }
            // Returning true means this class now holds the callback and must answer it.
            return true;
        }
    }

    /**
     * The pending file chooser callback, shared by the chrome client and onActivityResult; at most
     * one is held at a time.
     */
    private  ValueCallback fileChooserCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // the request code should match the value passed to startActivityForResult
        final int REQUEST_SELECT_FILE = 100;
        // Only the file chooser's request code is handled; other results pass through untouched.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (fileChooserCallback == null) {
                return;
            }
            if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)&&fileChooserCallback != null) {
                if (fileChooserCallback == null)
                    return;
                // parseResult turns the picker result into a Uri array, or null on cancel. The
                // field is then cleared so the next chooser starts fresh.
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            }
            fileChooserCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // A static weak reference to this activity, so holding it does not keep the activity alive
        // once it is destroyed.
        currentActivity = new WeakReference<>(this);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // With extras but no "url", the server address is used; with no extras at all, url
            // stays empty.
            url = b.getString("url", getResources().getString(R.string.server_address));
            pageMode = b.getString("pageMode", "none");
        }
        Log.e("WebView", "onCreate: " + url);
        initViews();
        // Built after initViews, because sessionManager is created there.
        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("iztoken", sessionManager.getApiToken());
        // Only URLs on the app's server get the token header; any other host gets a plain load.
        if (isServerUrl(url)) {
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }

        PackageManager pm = getPackageManager();
        try {
            // Looks up the installed system web view package. If no package has that name, the
            // exception is only logged and no dialog appears.
            PackageInfo packageInfo = pm.getPackageInfo("com.google.android.webview", 0);
            String fullVersion = packageInfo.versionName;
            // The major version is the text before the first dot: a versionName such as "65.1"
            // gives 65, which is below 70, so the update dialog is shown.
            String version = fullVersion.substring(0, fullVersion.indexOf("."));

            Log.e("WebView", "version name: " + version);
            if (Integer.parseInt(version) < 70) {
                showWebViewUpdateDialog();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("WebView", "onCreate: ", e);
        }
    }

    private void initViews() {
        sessionManager = new SessionManager(this);
        // Looked up here, though the field is declared at the end of the class.
        swipeRefresh = findViewById(R.id.srl_webview_hunger);
        webView = findViewById(R.id.wv_page_controller);

        // These four page modes turn off pull-to-refresh; every other mode keeps it.
        if(pageMode.contentEquals("chat") || pageMode.contentEquals("wallet")
                || pageMode.contentEquals("daily_prices_sms")
                || pageMode.contentEquals("on_call_alert")) {
            swipeRefresh.setEnabled(false);
        }

        progressBar = findViewById(R.id.pb_webview);
        errorLayout = findViewById(R.id.ll_wv_page_error);
        errorText = findViewById(R.id.tv_webview_page_error);
        retryButton = findViewById(R.id.btn_wv_page_retry);
        errorLayout.setVisibility(View.GONE);

        // Get permission for Android version 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For these two modes, camera and storage are both requested under code 1 if either
            // one is missing.
            if (pageMode.contentEquals("specialize") || pageMode.contentEquals("subscription")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            1);
                }


            }

        }

        // Turns on JavaScript, DOM storage and file access for hosted pages, and lets scripts open
        // windows without a user gesture.
        webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new FileChooserChromeClient());
        webView.setLayerType(android.webkit.WebView.LAYER_TYPE_HARDWARE, null);

        // Allow remote debugging of the WebView contents in debuggable builds
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }

        // Send session to WebView (user token)
        if (pageMode.contentEquals("chat")) {
            // Chat pages get the token as a cookie for the start URL with path "/". It is set
            // here, before onCreate calls loadUrl, so the first request already carries it.
            String cookieString = "token=" + sessionManager.getToken() + "; path=/";
            CookieManager.getInstance().setCookie(url, cookieString);
        }

        // The confirmation page needs camera and storage permissions
        if (url.contentEquals("https://marketplace.example/confirm/")) {
            // For one fixed start URL, camera and storage access are requested through Dexter.
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {

                    boolean gotAllPermission = report.areAllPermissionsGranted();
                    boolean needGoToSetting = report.isAnyPermissionPermanentlyDenied();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                               PermissionToken token) {
                    // Continuing with the token makes Dexter show the system permission dialog
                    // with no custom explanation first.
                    token.continuePermissionRequest();
                }
            }).check();
        }
        setupWebViewClient();
    }

    /**
     * Set WebViewClient
     */
    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                // Reset at each start, so a failure on an earlier page does not hide the next one.
                pageLoadFailed = false;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                // The page view and the error panel are shown as opposites, depending on whether
                // the main frame failed.
                webView.setVisibility(pageLoadFailed ? View.GONE : View.VISIBLE);
                currentUrl = url;
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(pageLoadFailed ? View.VISIBLE : View.GONE);
                // Stops the refresh spinner in case this load came from pull-to-refresh.
                swipeRefresh.setRefreshing(false);

                if (url.contentEquals(getResources().getString(R.string.server_address)
                        + "/payment/successful/") || url.contentEquals(getResources().getString(R.string.server_address) + "/payment/success_purchase_agahi/")
                        || url.contentEquals(getResources().getString(R.string.server_address) + "/payment/failed/") ||
                        url.contentEquals(getResources().getString(R.string.server_address) + "/payment/error/") || url.contentEquals(getResources().getString(R.string.server_address) + "/chat/")) {
                    // If the user pays or it is the messages page, clean cache
                    webView.clearHistory();
                    // With history cleared, a later back press leaves the activity instead of
                    // stepping back into earlier pages.
                    webView.clearCache(true);
                }
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count, so a failed image or script does not replace the
                // whole page with the error panel.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Log.e("WebView", "onReceivedError: " + error.getDescription());
                    if (request.isForMainFrame()) {
                        pageLoadFailed = true;
                    }
                }
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels loading pages with certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, String urlNewString) {
                Log.e("WebView", "shouldOverrideUrlLoading: " + urlNewString);
                // Telegram and WhatsApp links open in whichever app handles ACTION_VIEW for them,
                // instead of inside the web view.
                if (urlNewString.contains("telegram")) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlNewString));
                    startActivity(intent);
                    return true;
                } else if (urlNewString.contains("t.me")) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlNewString));
                    startActivity(intent);
                    return true;
                } else if (urlNewString.contains("api.whatsapp.com")) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlNewString));
                    startActivity(intent);
                    return true;
                } else if (urlNewString.contains("wa.me")) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlNewString));
                    startActivity(intent);
                    return true;
                } else if (urlNewString.startsWith("tel:")) {
                    // tel: links open the dialer with the number filled in; no call is placed
                    // directly.
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlNewString));
                    startActivity(intent);
                    return true;
                } else if (urlNewString.contains("mailto")) {
                    // Mail links are passed to an external app. If none can take them, the failure
                    // is only logged and the current page stays.
                    view.stopLoading();
                    final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("WebView", "shouldOverrideUrlLoading: no email app", e);
                    }
                    return true;
                } else if (urlNewString.contentEquals(getResources().getString(R.string.server_address) + "/back_to_app/")) {
                    view.stopLoading();
                    Intent myIntent;
                    if (pageMode.contentEquals("specialize") && currentUrl.contentEquals(getResources().getString(R.string.server_address) + "/payment/successful/")) {
                        myIntent = new Intent(WebView.this, User_posts.class);

                    } else if (pageMode.contentEquals("subscription") && currentUrl.contentEquals(getResources().getString(R.string.server_address) + "/payment/successful/")) {
                        myIntent = new Intent(WebView.this, Slide.class);
                    } else {
                        // Close this activity and return previous activity
                        finish();
                        return true;
                    }

                    startActivity(myIntent);
                    finishAffinity();
                    return true;

                } else if (urlNewString.contains(getResources().getString(R.string.server_address) + "/agahi/")) {
                    // Maps a post URL to the native detail screen. Tracing server +
                    // "/agahi/sale/123/title": the prefix is removed, leaving "sale/123/title",
                    // then "sale/", leaving "123/title", and the cut at the first slash gives
                    // post_id "123".
                    view.stopLoading();
                    String PostType = "";
                    String postId = "";
                    postId = urlNewString.replace(getResources().getString(R.string.server_address) + "/agahi/", "");

                    if (postId.contains("sale")) {
                        postId = postId.replace(PostType + "sale/", "");

                    } else if (postId.contains("auction")) {
                        postId = postId.replace(PostType + "auction/", "");

                    } else if (postId.contains("buy")) {
                        postId = postId.replace(PostType + "buy/", "");

                    }

                    if (postId.contains("/")) {
                        int index = postId.indexOf("/");
                        postId = postId.substring(0, index);

                    }

                    Intent myIntent = new Intent(WebView.this, Post_detail.class);
                    myIntent.putExtra("post_id", postId);
                    startActivity(myIntent);
                    return true;

                } else if (urlNewString.contains(getResources().getString(R.string.server_address) + "/prices/tag/")) {
                    // Tag links open the native tag screen; server + "/prices/tag/rice/page" gives
                    // tagSlug "rice".
                    view.stopLoading();
                    String tagSlug = "";
                    tagSlug = urlNewString.replace(getResources().getString(R.string.server_address) + "/prices/tag/", "");

                    if (tagSlug.contains("/")) {
                        int index = tagSlug.indexOf("/");
                        tagSlug = tagSlug.substring(0, index);

                    }

                    Intent myIntent = new Intent(WebView.this, DailyPricesTagDetail.class);
                    myIntent.putExtra("tagSlug", tagSlug);
                    startActivity(myIntent);
                    return true;

                } else if (urlNewString.contentEquals(getResources().getString(R.string.server_address) + "/profile")) {
                    // The exact profile URL just closes this activity, returning to the previous
                    // screen.
                    view.stopLoading();
                    finish();
                    return true;

                } else if (urlNewString.contains(getResources().getString(R.string.server_address) + "/editagahi/")) {
                    view.stopLoading();
                    String postId = "";
                    postId = urlNewString.replace(getResources().getString(R.string.server_address) + "/editagahi/", "");
                    // Everything after the id is dropped at the first "/", "?" or "#":
                    // "45?from=list" gives "45", which New_post receives as the int 45 with
                    // page_mode 2.
                    postId = postId.split("[/?#]")[0];

                    Intent myIntent = new Intent(WebView.this, New_post.class);
                    myIntent.putExtra("page_mode", 2);
                    myIntent.putExtra("edit_post_id", Integer.parseInt(postId));
                    startActivity(myIntent);
                    return true;

                } else if (urlNewString.contains("enamad.ir")) {
                    // Any URL containing this host is replaced by one fixed URL, loaded inside the
                    // web view.
                    view.stopLoading();
                    view.loadUrl("https://trustseal.enamad.ir/?id=YOUR_ENAMAD_ID&code=YOUR_ENAMAD_CODE");
                    return true;

                } else if (urlNewString.contains(getResources().getString(R.string.server_address) + "/city/")
                        || urlNewString.contains(getResources().getString(R.string.server_address) + "/state/")
                        || urlNewString.contains(getResources().getString(R.string.server_address) + "/category/")
                ) {
                    // City, state and category links return false, so the web view loads them
                    // itself without the token header.
                    view.stopLoading();
                    return false;

                } else {

                    // The remaining URLs are loaded by the app with the same header rule as
                    // onCreate; returning false would load them without the token header.
                    if (isServerUrl(urlNewString)) {
                        view.loadUrl(urlNewString, extraHeaders);
                    } else {
                        view.loadUrl(urlNewString);
                    }
                    lastLoadedUrl = urlNewString;
                    return true;
                }
            }
        });

        // Pull-to-refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override()
            public void onRefresh() {
                // The spinner is cleared at once, and reload starts a new page load.
                swipeRefresh.setRefreshing(false);
                webView.reload();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry reloads the page, and onPageStarted clears pageLoadFailed, so a
                // successful reload hides the error panel.
                webView.reload();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's history first and only leaves the activity when there
        // is none; in that case the web view is destroyed after the activity's back handling.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            webView.destroy();
        }
    }

    /**
     * Display an alert dialog for updating Web view app from Google Play Store
     */
    private void showWebViewUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("برای دسترسی بهتر، نرم\u200cافزار وب\u200cویو را بروزرسانی نمایید.");

        builder.setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                try {
                    // Tries the store app through a market URI first and falls back to the web
                    // store page if no app handles that URI.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.webview")));

                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.google.android.webview")));
                }
            }
        });

        builder.setNegativeButton("بیخیال", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Display the alert dialog on for user
        builder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageMode.contentEquals("chat")) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs the last URL loaded through the fallback branch of shouldOverrideUrlLoading.
        Log.e("WebView", "onResume: " + lastLoadedUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 7 is handled. The grant results are read by position, in the order the
        // permissions were requested.
        switch (requestCode) {
            case 7: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean CallPhonepermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadExternalStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteExternalStorage = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    if (!CallPhonepermission || !ReadExternalStorage || !WriteExternalStorage) {
                        Toast.makeText(this, "برای ارسال تصاویر ابتدا باید از منو تنظیمات مجوز های لازم را تایید کنید.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Whether the given URL points to the application's own server
     */
    private boolean isServerUrl(String target) {
        // A null target never counts as a server URL.
        if (target == null) {
            return false;
        }
        // Compares the target against the configured server address.
        Uri server = Uri.parse(getResources().getString(R.string.server_address));
        Uri candidate = Uri.parse(target);
        return server.getHost() != null && server.getHost().equalsIgnoreCase(candidate.getHost())
                && server.getScheme() != null && server.getScheme().equalsIgnoreCase(candidate.getScheme())
                && server.getPort() == candidate.getPort();
    }

    /**
     * Assigned in initViews and used by the page-finished and refresh handlers.
     */
    private SwipeRefreshLayout swipeRefresh;
    private static WeakReference<AppCompatActivity> currentActivity;
    private TextView errorText;

}
