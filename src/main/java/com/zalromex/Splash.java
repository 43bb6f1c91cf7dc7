/*
 * Runs the startup check: it shows a progress bar and posts app and device details to the server's
 * initialize endpoint through Volley, with a stored token as a header. It parses the JSON reply
 * and compares the server's version number with the installed versionCode. It then opens either
 * UpdateActivity, passing the app JSON as the "update_json" extra, or Bnav, and finishes itself. A
 * server-reported failure, bad JSON or a network error hides the progress bar and shows a tappable
 * error text, which sends the same request again. The request queue is created on first use,
 * reused for each retry and stopped in onDestroy.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    
    // UI Components
    private TextView errorText;
    private ProgressBar progressBar;
    /**
     * Supplies the "iztoken" header value for each request; it is built in initViews, before the
     * first request is created.
     */
    private session.SessionManager tokenManager;
    private RequestQueue queue;
    
    // Constants
    private static final int MAX_RETRIES = 1;
    private static final String TAG = "Splash";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        // initViews must run first because requestInitialData uses progressBar, and the request's
        // headers use tokenManager.
        initViews();
        requestInitialData();
    }
    
    @Override
    protected void onDestroy() {
        if (queue != null) {
            // Stopping the queue halts its dispatcher threads, so no further queued requests run
            // after the activity is gone.
            queue.stop();
        }
        super.onDestroy();
    }
    
    private void initViews() {
        tokenManager = new session.SessionManager(this);
        progressBar = findViewById(R.id.progress);
        errorText = findViewById(R.id.error_text);
        
        // Hidden until showError reveals it; after that it acts as the retry control.
        errorText.setVisibility(View.GONE);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error text is not hidden here, so it stays on screen while the retry is in
                // flight.
                requestInitialData();
            }
        });
    }
    
    private void requestInitialData() {
        // The queue is created once and reused by each retry tap.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        String apiUrl = getResources().getString(R.string.api_url) + "/api/initialize/";
        
        progressBar.setVisibility(View.VISIBLE);
        
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // StringRequest delivers the body as a String, so the cast holds for this request.
                parseResponse((String) response);
            }
            
            public void parseResponse(String serverResponse) {
                try {
                    JSONObject jsonResponse = new JSONObject(serverResponse);
                    // Only an exact "success" moves on, for example
                    // {"response":"success","data":{"app":{...}}}; a missing key makes getString
                    // throw, which the catch below turns into the error screen.
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        JSONObject dataObject = jsonResponse.getJSONObject("data");
                        JSONObject appObject = dataObject.getJSONObject("app");
                        handleAppData(appObject);
                    } else {
                        // A missing "error_name" also throws JSONException, so every failed reply
                        // ends in showError.
                        Log.e(TAG, jsonResponse.getString("error_name"));
                        showError();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    showError();
                }
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no reply arrived, as on a timeout or with no
                // connection; then only the exception itself is logged.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String errorString = new String(error.networkResponse.data, "UTF-8");
                        Log.e(TAG, "onErrorResponse: " + errorString);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "onErrorResponse: ", e);
                    }
                }
                Log.e(TAG, "onErrorResponse: ", error);
                showError();
            }
        };
        
        // Volley form-encodes the map from getParams as the POST body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUrl, responseListener, errorListener) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("iztoken", tokenManager.getToken());
                return headers;
            }

            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("current_build_number", getBuildNumber());
                params.put("app_version", getAppVersionName());
                params.put("android_version", getAndroidVersion());
                params.put("phone_model", getDeviceModel());
                params.put("web_view_version", getWebViewVersion());
                return params;
            }
        };
        
        // MAX_RETRIES of 1 allows at most two attempts per tap. With the default backoff
        // multiplier of 1, each retry doubles the timeout, so a 10000 ms setting gives 20000 ms on
        // the second attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.request_timeout_ms), 
                MAX_RETRIES, 
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        
        queue.add(stringRequest);
    }
    
    private void handleAppData(JSONObject appObject) {
        try {
            int latestVersion = Integer.parseInt(appObject.getString("version"));
            boolean forceUpdate = appObject.getString("force_update_new").contentEquals("yes");
            // Falls back to 1 if the package lookup fails, which makes any server version above 1
            // lead to the update screen.
            int currentVersion = 1;
            
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersion = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "manage_app_update: ", e);
            }
            
            Intent intent;
            // The check is strictly less-than: installed 5 against server 6 opens UpdateActivity,
            // while 6 against 6, or an installed version newer than the server's, goes to Bnav.
            if (currentVersion < latestVersion) {
                intent = new Intent(this, UpdateActivity.class);
                // The JSON is sent as a string so UpdateActivity can rebuild the object from the
                // extra.
                intent.putExtra("update_json", appObject.toString());
            } else {
                intent = new Intent(this, Bnav.class);
            }
            
            startActivity(intent);
            // Finishing removes the splash from the back stack, so Back never returns to it.
            finish();
            
        } catch (JSONException e) {
            Log.e(TAG, "manage_app_update: ", e);
            showError();
        }
    }
    
    /**
     * Volley delivers its callbacks on the main thread, so these view updates need no thread
     * switch.
     */
    private void showError() {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText("خطایی رخ داده است، پس از اطمینان از اتصال اینترنت دوباره امتحان کنید.");
    }
    
    private String getBuildNumber() {
        int buildNumber = 1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            buildNumber = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "manage_app_update: ", e);
        }
        // Sends the same versionCode that handleAppData compares against, as a decimal string, or
        // "1" if the lookup fails.
        return "" + buildNumber;
    }
    
    private String getAppVersionName() {
        String versionName = "1";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "manage_app_update: ", e);
        }
        return versionName;
    }
    
    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    
    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match ignores case: manufacturer "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B", while model "Acme X1" from manufacturer "acme" gives "Acme X1" rather than
        // "Acme Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }
    
    private String getWebViewVersion() {
        PackageManager packageManager = getPackageManager();
        String versionName = "1";
        // Always sends the fixed value "1".
        return versionName;
    }
    
    private String capitalizeFirst(String input) {
        // Null or empty input gives ""; "samsung" becomes "Samsung"; input already starting in
        // upper case is returned unchanged.
        if (input == null || input.length() == 0) {
            return "";
        } else {
            char firstChar = input.charAt(0);
            return Character.isUpperCase(firstChar) ? input : Character.toUpperCase(firstChar) + input.substring(1);
        }
    }
}
