/*
 * Shows the update screen opened by Splash: it rebuilds the "update_json" extra into a JSONObject,
 * forces a right-to-left layout, binds the views and then fills the version and change text. It
 * also stores a direct link and a store link, which the buttons open with ACTION_VIEW intents when
 * tapped. The store button is hidden, so only the direct link button can be tapped. What Back does
 * depends on the force_update_new flag read in showUpdateInfo.
 */
package com.zalromex;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends AppCompatActivity {
    
    // UI Components
    private TextView versionText;
    private TextView changesText;
    private TextView directLinkButton;
    private LinearLayout storeButton;
    
    // Data
    private JSONObject updateInfo;
    /**
     * Stays "" until showUpdateInfo reads it; if an earlier key is missing, parsing stops first
     * and a tap parses an empty URI.
     */
    private String directLink = "";
    private String storeLink = "";
    /**
     * Set only from an exact "yes" in force_update_new and read by onBackPressed.
     */
    private boolean forceUpdate = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        
        // Get update info from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                updateInfo = new JSONObject(extras.getString("update_json"));
            } catch (JSONException e) {
                Log.e("UpdateActivity", "onCreate: ", e);
            }
        }
        
        // Set RTL layout
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        
        // Views must be bound before showUpdateInfo, because it writes into them.
        bindViews();
        showUpdateInfo(updateInfo);
    }
    
    private void bindViews() {
        versionText = findViewById(R.id.version_text);
        changesText = findViewById(R.id.changes_text);
        directLinkButton = findViewById(R.id.direct_link_button);
        storeButton = findViewById(R.id.store_button);
        
        // Hide store button
        storeButton.setVisibility(View.GONE);
        
        // The listeners read the link fields when tapped, not now, so they open the values
        // showUpdateInfo stores later.
        setupClickListeners();
    }
    
    private void showUpdateInfo(JSONObject updateInfo) {
        try {
            int version = Integer.parseInt(updateInfo.getString("version"));
            versionText.setText("نسخه: " + version);
            
            forceUpdate = updateInfo.getString("force_update_new").contentEquals("yes");
            
            String changes = updateInfo.getString("changes");
            // The flags overload of Html.fromHtml exists from API 24; toString drops the styling,
            // so only the plain text of the change notes is shown.
            if (Build.VERSION.SDK_INT >= 24) {
                changesText.setText(Html.fromHtml(changes, Html.FROM_HTML_MODE_LEGACY).toString());
            } else {
                changesText.setText(Html.fromHtml(changes).toString());
            }
            
            // Both links are read last, so a missing earlier key leaves them at "".
            storeLink = updateInfo.getString("update_store_link");
            directLink = updateInfo.getString("update_direct_link");
            
        } catch (JSONException e) {
            Log.e("UpdateActivity", "manage_app_update: ", e);
        }
    }
    
    private void setupClickListeners() {
        directLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(directLink));
                startActivity(intent);
            }
        });
        
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(storeLink));
                startActivity(intent);
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // If the update is optional, Back opens Bnav and closes this screen. If it is forced, the
        // default Back finishes this activity, and because Splash already finished, no app screen
        // is left behind it.
        if (!forceUpdate) {
            Intent intent = new Intent(this, Bnav.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
