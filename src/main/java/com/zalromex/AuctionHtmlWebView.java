package com.zalromex;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import util.PriceFormatter;

public class AuctionHtmlWebView extends AppCompatActivity {

    private PriceFormatter auctionState = new PriceFormatter();
    private WebView webView;
    private String post_desc = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_description_layout);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            post_desc = extras.getString("post_desc", "");
        }

        // An empty description only shows a toast; the page still loads with an empty body.
        if (post_desc.isEmpty()) {
            Toast.makeText(this, "مشکلی در دریافت اطلاعات پیش آمده است!", Toast.LENGTH_SHORT).show();
        }
        WebView webView2 = findViewById(R.id.webView);
        webView = webView2;
        WebSettings webSettings = webView2.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Scripts and file access are turned off; zoom is enabled for reading.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        String example = post_desc.toString();

        // The extra is spliced unescaped between the body tags, so it is rendered as markup.
        webView.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + example + "</body></HTML>", "text/html", "utf-8", (String) null);

    }
}
