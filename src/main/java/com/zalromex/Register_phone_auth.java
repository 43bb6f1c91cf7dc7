/*
 * Runs the SMS-code step of phone sign-in for the number passed in the "mobile" extra. A
 * 121-second countdown keeps the resend button disabled. Resend posts the number to /api/login/
 * and restarts the countdown on success. Typing four characters locks the input and posts the code
 * to /api/login_confirm/; the reply's "action" either opens Register_user_detail or stores a token
 * and opens Bnav. Both requests share one lazily created Volley queue, send the same "hash" header
 * and device id, and show a progress dialog the user cannot cancel; onDestroy cancels the timer
 * and stops the queue.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import session.SessionManager;
import helper.Utils;

import util.PriceFormatter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register_phone_auth  extends AppCompatActivity {
    /**
     * Formats the strings shown in infoText and in the resend button's countdown text.
     */
    private PriceFormatter textShaper = new PriceFormatter();
    /**
     * Created once in createTimer and reused: started in initViews and again after each successful
     * resend, cancelled on navigation and in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private SessionManager session;
    TextView infoText , resendButton ,changeNumberButton;
    EditText codeInput;
    /**
     * Used only for getHash, whose result becomes the "hash" header on both requests.
     */
    private Enter_phone_number enterPhoneNumber;
    /**
     * Read once in onCreate; it is the number shown to the user and sent in both requests.
     */
    private String mobile;
    private Utils  utils;
    /**
     * Shared by both requests; access it only through getRequestQueue, which creates it on first
     * use.
     */
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_phone_auth_layout);
        // Forces right-to-left layout for the whole window, independent of the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        session = new SessionManager(this);



        // Falls back to an empty string when the extra is absent, so the requests would then send
        // an empty mobile value.
        mobile = getIntent().getExtras().getString("mobile","");

        initViews();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
        }
    }

    private void initViews() {
        infoText = findViewById(R.id.info);
        infoText.setText(this.textShaper.format(
                       "ما پیامکی حاوی کد تایید به شماره "
                        + this.mobile
                        + " ارسال کرده ایم، کد را وارد کنید."));

        resendButton = findViewById(R.id.resend);
        codeInput = findViewById(R.id.code_input);
        changeNumberButton = findViewById(R.id.change_number);
        this.enterPhoneNumber = new Enter_phone_number();

        this.utils = new Utils();

        // The timer must exist before countDownTimer.start() below. The listeners only read the
        // field when clicked, so their order relative to createTimer does not matter.
        createTimer();
        setListeners();
        // Starting here keeps resend disabled for the first countdown window as soon as the screen
        // opens.
        countDownTimer.start();
    }

    private void setListeners(){
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend is clickable only after onFinish enables it, so a new request is not sent
                // while a countdown is running.
                requestCode(mobile);
            }
        });


        changeNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Register_phone_auth.this, Enter_phone_number.class);
                // Cancelling stops ticks from updating this screen while it stays in the back
                // stack. Coming back does not restart the countdown, so onFinish is called to
                // leave resend enabled.
                countDownTimer.cancel();
                countDownTimer.onFinish();
                startActivity(intent);
            }
        });

        // Only onTextChanged does work; the other two callbacks are required by the interface.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A complete 4-digit code is verified right away
                if (s.length() == 4) {
                    // Locking the field stops further edits while the code is checked, so the same
                    // code cannot trigger a second request. verifyCode's response and error
                    // listeners unlock it again.
                    codeInput.setActivated(false);
                    codeInput.setEnabled(false);
                    codeInput.setFocusable(false);
                    codeInput.setFocusableInTouchMode(false);
                    // For example, typing the fourth digit of "1234" sends verifyCode(mobile,
                    // "1234"). Three or five characters send nothing.
                    verifyCode(mobile,s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The parameter shadows the mobile field; getParams below reads this final copy.
     */
    private void requestCode(final String mobile){
        RequestQueue queue = getRequestQueue();
        // The base URL comes from the domain string resource, so both endpoints follow that one
        // setting.
        String url = getResources().getString(R.string.domain) + "/api/login/";

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("در حال ارسال اطلاعات ...");
        pd.setCancelable(false);
        pd.show();

        Response.Listener<String> responseListener = new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response){
                // The dialog is dismissed before parsing, so it closes on success, on an error
                // status and on malformed JSON alike.
                pd.dismiss();
                String status;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    status = jsonObject.getString("response");
                    if(status.contentEquals("success")) {
                        // Restarting the countdown disables resend again on its first tick. Any
                        // status other than "success" leaves resend enabled so the user can retry.
                        countDownTimer.start();
                    }else {
                        Toast toast = Toast.makeText(Register_phone_auth.this,
                                "مشکلی پیش آمده است، لطفا دوباره امتحان کنید." ,Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (JSONException e) {
                    Log.e("requestSmsCode_response", e.getMessage());
                    Toast.makeText(Register_phone_auth.this,
                            "مشکلی پیش آمده است، لطفا دوباره امتحان کنید." ,Toast.LENGTH_SHORT).show();
                }


            }
        };



        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into the text "null" before it is logged.
                // The dialog closes but no toast is shown, and resend stays enabled.
                String msg = String.valueOf(error.getMessage());
                Log.e("request_code_part", msg);
                pd.dismiss();
            }
        };

        // Method 1 is Volley's POST, so the map from getParams is sent as a form-encoded body.
        StringRequest stringRequest  = new StringRequest(1, url, responseListener ,errorListener){
            @Override
            public Map<String,String> getHeaders(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("hash",enterPhoneNumber.getHash(Register_phone_auth.this));
                return params;
            }


            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("mobile",mobile);
                params.put("package_name",getPackageName());
                params.put("device_id",getAndroidId());
                return params;
            }
        };


        // The timeout comes from an integer resource; the retry count and backoff multiplier are
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void verifyCode(final String mobileNumber , final String code){
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.domain) + "/api/login_confirm/";

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("در حال بررسی کد ...");
        pd.setCancelable(false);
        pd.show();

        Response.Listener<String> responseListener = new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response){

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "response" key throws JSONException, which skips every branch
                    // below and ends in the catch's message.
                    String status = jsonObject.getString("response");


                    if(status.contentEquals("success")) {
                        // A "success" reply without "action" (or a "login" reply without "jwt")
                        // throws JSONException and ends in the catch's toast.
                        String action = jsonObject.getString("action");
                        if(action.contentEquals("register")){
                            // Cancelling stops later ticks from touching this finishing activity's
                            // views.
                            countDownTimer.cancel();

                            Intent intent = new Intent(Register_phone_auth.this, Register_user_detail.class);
                            intent.putExtra("mobile",mobileNumber);

                            // The number is kept in the session and also passed as an extra to the
                            // details screen.
                            session.setMobile(mobileNumber);

                            // Finishing removes this screen from the back stack, so Back from the
                            // next screen does not return to code entry.
                            finish();
                            startActivity(intent);
                        }else if(action.contentEquals("login")){

                            countDownTimer.cancel();

                            String jwt = jsonObject.getString("jwt");
                            // The token is stored before Bnav starts, so it is already in the
                            // session when Bnav opens.
                            session.setToken(jwt);

                            Intent intent = new Intent(Register_phone_auth.this, Bnav.class);

                            finish();
                            startActivity(intent);
                        }else{
                            Toast toast = Toast.makeText(Register_phone_auth.this ,
                                    "مشکلی پیش آمده است، لطفا دوباره امتحان کنید." ,Toast.LENGTH_SHORT);
                            toast.show();
                        }


                    }else if(status.contentEquals("error")){
                        // Only the "invalid" error name gets feedback, as an error on the input.
                        // Any other error name shows nothing, apart from the input being unlocked
                        // below.
                        String error = jsonObject.getString("error_name");
                        if(error.contentEquals("invalid")){
                            codeInput.setError("کد وارد شده صحیح نیست");
                        }
                    }else{
                        Toast toast = Toast.makeText(Register_phone_auth.this ,
                                "مشکلی پیش آمده است، لطفا دوباره امتحان کنید." ,Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (JSONException e) {
                    Log.e("Register_phone_auth",  "onResponse: ", e);
                    Toast.makeText(Register_phone_auth.this,
                            "مشکلی پیش آمده است، لطفا دوباره امتحان کنید." ,Toast.LENGTH_SHORT).show();
                }


                // These lines run after every branch and after the catch, so the dialog closes and
                // the input unlocks for a retry whatever the server replied.
                pd.dismiss();
                codeInput.setActivated(true);
                codeInput.setEnabled(true);
                codeInput.setFocusable(true);
                codeInput.setFocusableInTouchMode(true);
                // setClickable(true) is called here even though the text watcher never sets it to
                // false.
                codeInput.setClickable(true);
            }
        };



        // On a network failure or timeout the typed code stays in the field and editing is allowed
        // again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Register_phone_auth", "onErrorResponse: ",error);
                pd.dismiss();
                codeInput.setActivated(true);
                codeInput.setEnabled(true);
                codeInput.setFocusable(true);
                codeInput.setFocusableInTouchMode(true);
                codeInput.setClickable(true);
            }
        };

        // The same header and retry settings as in requestCode. The code and number go under
        // different keys, confirm_code and confirm_mobile.
        StringRequest stringRequest  = new StringRequest(1, url, responseListener ,errorListener){
            @Override
            public Map<String,String> getHeaders(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("hash",enterPhoneNumber.getHash(Register_phone_auth.this));
                return params;
            }


            @Override
            protected Map<String,String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("package_name",getPackageName());
                params.put("device_id",getAndroidId());
                params.put("confirm_code",code);
                params.put("confirm_mobile",mobileNumber);
                return params;
            }
        };


        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void createTimer(){
        // The 121000 ms total with 1000 ms steps makes the first tick show 120 seconds: slightly
        // under 121000 ms remain, and integer division by 1000 gives 120.
        countDownTimer = new CountDownTimer(121000  ,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setText(textShaper.format(" ( " + millisUntilFinished/1000 + " ثانیه ) تا ارسال مجدد کد"));
                resendButton.setTextColor(getResources().getColor(R.color.colorGrey));
                // Disabling on every tick also covers the restart after a resend, when the button
                // was enabled by the last onFinish.
                resendButton.setEnabled(false);
            }

            @Override
            public void onFinish() {
                // Also called directly by the change-number listener after cancel, so this must
                // only update the button.
                resendButton.setText("ارسال مجدد کد تایید");
                resendButton.setTextColor(getResources().getColor(R.color.colorAccent));
                resendButton.setEnabled(true);
            }
        };
    }

    private RequestQueue getRequestQueue(){
        if (requestQueue == null) {
            // The application context is used so the queue does not keep this activity alive; the
            // same instance serves every later request.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before initViews has created the timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (requestQueue != null) {
            // Stopping halts the queue's dispatchers so no queued requests are sent after the
            // screen is gone.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId(){
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
