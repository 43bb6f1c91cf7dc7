/*
 * Collects an 11-digit mobile number and posts it to the server's login endpoint with a device
 * hash header. On a "success" response it moves to the phone-verification screen. A text watcher
 * sets the phoneValid flag, and the submit button checks it. Both the button and the offline retry
 * dialog go through sendLoginRequest, which shows a progress dialog, checks connectivity and then
 * queues the Volley request. onCreate marks the session as being at the "phone" step and logged
 * out before any request can be sent.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

public class Enter_phone_number extends androidx.appcompat.app.AppCompatActivity {
    private EditText phoneInput;
    private Button submitButton;
    private SessionManager sessionManager;
    /**
     * Written only by the text watcher, true while the field's length was last seen at exactly 11.
     */
    private boolean phoneValid = false;
    /**
     * Created lazily by sendLoginRequest, then stopped and cleared in onDestroy.
     */
    private RequestQueue mRequestQueue;

    /**
     * Returns true when an active network is connected. Otherwise it shows a non-cancelable alert
     * and returns false, so the caller must not send.
     */
    private boolean checkNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        final boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected)
            return true;

        else
        {
            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("اینترنت متصل نیست!");
            alert.setCancelable(false);

            alert.setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    // Retrying goes back through sendLoginRequest, which checks the network again,
                    // so the alert reappears until a connection exists. It resends the field's
                    // current text without the submit button's format checks.
                    sendLoginRequest(phoneInput.getText().toString());

                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();
            return false;
        }
    }

    private void initViews() {
        phoneInput = findViewById(R.id.phone_number);
        submitButton = findViewById(R.id.submit_button);

        setListeners();
    }

    private void setListeners()
    {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Does nothing unless the watcher has seen exactly 11 characters.
                if (phoneValid)
                {
                    // Typing a twelfth character leaves phoneValid true, because the watcher
                    // ignores lengths above 11. This length test then catches it and sets the
                    // error instead. An 11-character entry such as "08123456789" also fails here
                    // because it lacks the "09" prefix.
                    if (phoneInput.getText().toString().contentEquals("") || phoneInput.getText().toString().length() != 11 || !phoneInput.getText().toString().startsWith("09"))
                        phoneInput.setError("لطفا شماره تلفن خود را صحیح وارد کنید.");

                    else
                        sendLoginRequest(phoneInput.getText().toString());
                }
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Lengths above 11 match neither branch, so the button look and phoneValid keep
                // their last values.
                if (s.length() < 11)
                {
                    submitButton.setBackground(getResources ().getDrawable(R.drawable.daily_prices_bottom_sheet_price_search_button_bg));
                    phoneValid = false;
                }

                else if (s.length() == 11)
                {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.black));
                    phoneValid = true;
                }


            }
            @Override
            public void afterTextChanged(Editable s){}
        });
    }

    /**
     * Order matters: the progress dialog is shown before the network check, so every exit path
     * must dismiss it. That happens in the success handler, in the error handler, or directly when
     * offline.
     */
    private void sendLoginRequest(final String mobile) {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(Enter_phone_number.this);
        final String url = getResources().getString(R.string.Server_Address) + "/api/login/";
        final ProgressDialog progressDialog = new ProgressDialog(Enter_phone_number.this);

        progressDialog.setMessage("در حال ارسال اطلاعات ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Response.Listener responseListener = new Response.Listener() {

            @Override
            public void onResponse(Object o) {
                handleResponse((String) o);
            }

            public void handleResponse(String jString) {

            progressDialog.dismiss();
            try {
                // A body that is not JSON, or has no "response" key, throws JSONException and ends
                // in the catch below with the same toast as a non-success reply.
                JSONObject jJsonroot = new JSONObject(jString);
                if (jJsonroot.getString("response").contentEquals("success"))
                {
                    Intent intent = new Intent(Enter_phone_number.this, Register_phone_auth.class);
                    // The verification screen receives the number under the "mobile" extra.
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                }

                else
                {
                    Toast.makeText( Enter_phone_number.this, "مشکلی پیش آمده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
                }

            }

            catch (JSONException e)
            {
                Log.e("Enter_phone_number", "onResponse: " ,e );
                Toast.makeText( Enter_phone_number.this, "مشکلی پیش آمده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
            }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Enter_phone_number", "onErrorResponse: " , error);
                progressDialog.dismiss();
                Toast.makeText( Enter_phone_number.this, "مشکلی پیش آمده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();


            }
        };

        // A POST whose form body holds mobile, package_name and device_id, with the hash header
        // computed from the same package name and device id.
        StringRequest stringRequest = new StringRequest( Request.Method.POST, url,responseListener,errorListener){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap <>();
                params.put("mobile",mobile);
                params.put("package_name",Enter_phone_number.this.getPackageName());
                params.put("device_id",Enter_phone_number.this.getDeviceId(Enter_phone_number.this));
                return params;

            }

            @Override
            public Map<String, String> getHeaders()  {
                Map<String, String> headers = new HashMap <>();
                headers.put("hash", getHash(Enter_phone_number.this));
                return headers;

            }
        };
        // Sets the initial timeout from the R.integer.timeout resource and keeps Volley's default
        // retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout)  ,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (checkNetwork(Enter_phone_number.this))
            mRequestQueue.add(stringRequest);
        else
            progressDialog.dismiss();
    }

    public String getDeviceId(Context mContext) {
        // Reads the device's ANDROID_ID string from the secure settings provider.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    // MD5 hex digest of package name, device id and access code, sent as the "hash" header
    public String getHash(Context mContext) {
        String hashInput = "iz";
        // The digest input is a fixed prefix, then the package name, then the device id, then a
        // fixed suffix, joined with no separators.
        hashInput = hashInput + mContext.getPackageName() + getDeviceId(mContext) + "ACCESS_CODE_PLACEHOLDER";

        String hash = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, and MD5 always yields 16 bytes, giving
            // 32 hex characters.
            byte[] messageDigest = md.digest(hashInput.getBytes());
            StringBuilder hashText = new StringBuilder();

            for (byte byt : messageDigest) {
                // Masking with 0xFF stops sign extension: byte -1 gives "ff" rather than
                // "ffffffff".
                StringBuilder hex = new StringBuilder(Integer.toHexString(0xFF & byt));
                while (hex.length() < 2)
                    hex.insert(0, '0');
                hashText.append(hex);
            }
            hash = hashText.toString();

        } catch (NoSuchAlgorithmException ignored) {
        }
        // Stays empty if MD5 is unavailable, and the header is then sent as an empty string.
        return hash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phone_number_enter_screen);
        getWindow().getDecorView().setLayoutDirection( View.LAYOUT_DIRECTION_RTL );

        sessionManager = new SessionManager(this);
        // Records the login step and clears the logged-in flag on every creation of this screen.
        sessionManager.setLoginStep("phone");
        sessionManager.setLoggedIn(false);
        initViews();
    }
    @Override
    protected void onDestroy() {
        if (mRequestQueue != null) {
            // Stopping and nulling the queue means a later sendLoginRequest builds a fresh one
            // instead of using a stopped queue.
            mRequestQueue.stop();
            mRequestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String [] permissions, @NonNull int [] grantResults ) {

        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // For request code 100 the login request is resent with the field's text, whatever
        // grantResults contains, even when it is empty.
        if( requestCode == 100 ) {

            if( grantResults.length > 0 ) {
                int permissionCheck = grantResults[0];
            }
            sendLoginRequest(phoneInput.getText().toString());
        }
    }
}
