/*
 * Shows an editable user profile screen and sends the edits back to the server. On start it sends
 * an authenticated POST for the current profile and stores the returned data object. A background
 * task then fills a Realm cache of state and city rows, and afterwards the form is filled on the
 * main thread. The city field opens a bottom sheet that lists states and then the cities of the
 * tapped state, and the chosen pair is kept for submission. The submit button first checks the
 * form on the device, then posts the collected values and maps server error codes to fields.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.TextNumberRecord;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import session.SessionManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_profile extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = "User_profile";
    private ScrollView main_panel;
    private LinearLayout error_msg;
    private ProgressBar progressBar;
    private Button retry_btn;
    private EditText name,last_name,mobile,phone,email,address,company_email,company_site,desc,city;
    private Button submit;
    private TextInputLayout layout_name,layout_last_name,layout_phone,layout_state,layout_email,layout_desc;
    private View bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout list_items;
    private TextView list_title;
    /**
     * Holds the "data" object of the init response; both manage_cities_data and manage_init_data
     * read it, so it must be set before the background task starts.
     */
    private JSONObject jsonObject;
    /**
     * Tells whether the bottom sheet is showing the state list (true) or a city list (false);
     * AddField sets it and onBackPressed reads it.
     */
    private boolean is_state;
    private SessionManager session;
    /**
     * Section passed to the list when back returns from a city list to the state list; the city
     * field sets it to "personal".
     */
    private String lastSection = "";
    /**
     * The util_* fields, profile_type and profile_description are filled by
     * manage_submit_profile_OLD and read by getParams when the update request is built.
     */
    private String util_name;
    private String util_lname;
    private String util_phone;
    /**
     * Kept as strings because they go straight into the POST params; they stay null until the init
     * data supplies a city or the user picks one.
     */
    private String state_id;
    private String city_id;
    private String util_email;
    private String profile_type;
    private String profile_description;
    /**
     * State id of the last tapped state row; it is copied into state_id only when a city is
     * tapped, so leaving the sheet without a city keeps the previous pair.
     */
    private String pending_state_id;
    private RequestQueue requestQueue;

    /**
     * Creates one Volley queue for this activity on first use; both requests share it, and
     * onDestroy stops it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Returns true only if every char is in the Arabic block range or is a space, e.g. "علی" gives
     * true and "Ali" gives false at 'A'. An empty string gives true, but callers check length
     * first.
     */
    private boolean isPersian(String base) {
        boolean isPersian = true;
        for (int i = 0; i < base.length(); i++) {
            int c = base.codePointAt(i);
            // Code points are read at each char index, so text outside the Basic Multilingual
            // Plane would be checked by its surrogate halves; Persian digits (0x06F0 and up) fall
            // outside and fail.
            if ((c >= 0x0600 && c <= 0x06E0) || c == 0x0020) {
                //the char is part of arabic alphabet
            } else {
                isPersian = false;
                break;
            }
        }
        return isPersian;
    }

    /**
     * Runs on the AsyncTask's worker thread, so it opens and closes its own Realm instance for
     * that thread.
     */
    private void manage_cities_data(){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TextNumberRecord> fields = realm.where(TextNumberRecord.class).findAll();
        // Fills the cache only when no rows exist, so the first successful load is kept and later
        // responses do not refresh it.
        if (fields.size()==0) {
            try {
                JSONArray status_array = jsonObject.getJSONArray("states");
                for (int i = 0; i < status_array.length(); i++) {
                    JSONObject status = status_array.getJSONObject(i);
                    // Uses one transaction per state. A JSONException inside is caught there, so
                    // the rows already created for that state still commit.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                if (status.getJSONArray("cities").length() > 0) {
                                    int records = status.getJSONArray("cities").length();
                                    for (int j = 0; j < records; j++) {
                                        TextNumberRecord insert_data = realm.createObject(TextNumberRecord.class);
                                        JSONObject jsonObject_field_data = status.getJSONArray("cities").getJSONObject(j);
                                        // Each city row also stores its state id and name, so one
                                        // table serves both the state list and the city list.
                                        insert_data.setStateId(Integer.valueOf(status.getString("state_id")));
                                        insert_data.setStateName(status.getString("state_name"));
                                        insert_data.setCityId(Integer.valueOf(jsonObject_field_data.getString("city_id")));
                                        insert_data.setCityName(jsonObject_field_data.getString("city_name"));
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "execute: ", e);
                            }
                        }

                    });
                    RealmResults<TextNumberRecord> new_fields = realm.where(TextNumberRecord.class).findAll();
                }
            } catch (JSONException e) {
                Log.e(TAG, "manage_cities_data: ", e);
            }
        }
        realm.close();
    }

    /**
     * Needs every referenced view to be bound first, which is why initialise calls it last.
     */
    private void manage_button_clicks() {
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manage_init_profile();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manage_submit_profile_OLD();

            }

        });
        city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3: expanded
                bottomSheetBehavior.setState(3);
                // State id 0 makes manage_item_click_listeners show the state list rather than the
                // cities of a state.
                manage_item_click_listeners(0, "personal");
                lastSection = "personal";
            }
        });
        // Each focus listener clears its field's error when the field gains focus, so messages set
        // by validation go away as the user edits.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    layout_name.setError(null);
                }
            }
        });
        last_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    layout_last_name.setError(null);
                }
            }
        });
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    layout_phone.setError(null);
                }
            }
        });
        city.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    layout_state.setError(null);
                }
            }
        });
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    layout_email.setError(null);
                }
            }
        });
    }

    /**
     * Runs in onPostExecute, after manage_cities_data, so the city lookup below can find cached
     * rows.
     */
    private void manage_init_data() {
        Log.e(TAG, "manage_init_data: data is :  " + jsonObject.toString());
        try {
            // JSONObject.get throws when a key is missing, which skips every later field. A JSON
            // null turns into the text "null", which is why is_valid_data rejects it.
            if (is_valid_data(jsonObject.get("user_name").toString())) {
                name.setText(jsonObject.get("user_name").toString());
            }
            if (is_valid_data(jsonObject.get("user_lname").toString())) {
                last_name.setText(jsonObject.get("user_lname").toString());
            }
            if (is_valid_data(jsonObject.get("user_mobile").toString())) {
                mobile.setText(jsonObject.get("user_mobile").toString());
            }
            if (is_valid_data(jsonObject.get("info_phone").toString())) {
                phone.setText(jsonObject.get("info_phone").toString());
            }
            if (is_valid_data(jsonObject.get("info_email").toString())) {
                email.setText(jsonObject.get("info_email").toString());
            }
            // Only a valid info_city sets state_id and city_id. With city id 42 cached, for
            // example, the field shows "<state name> , <city name>".
            if (is_valid_data(jsonObject.get("info_city").toString())) {
                state_id = jsonObject.get("info_state").toString();
                this.city_id = jsonObject.get("info_city").toString();
                Realm realm = Realm.getDefaultInstance();
                RealmResults<TextNumberRecord> fields = realm.where(TextNumberRecord.class).equalTo("city_id", Integer.valueOf(jsonObject.get("info_city").toString())).findAll();
                // If the city is not in the cache the text stays empty, but the ids are still kept
                // and will be submitted.
                if(fields.size()>0)
                {
                    String city_name = fields.get(0).getStateName() + " , " + fields.get(0).getCityName();
                    city.setText(city_name);
                }
                realm.close();
            }
            // address is not bound in initialise, so the null check skips this field while it
            // stays null.
            if(address != null && is_valid_data(jsonObject.get("info_address").toString())) address.setText(jsonObject.get("info_address").toString());
            desc.setText(getIntent().getStringExtra("user_description"));
        } catch (JSONException e) {
            Log.e(TAG, "manage_init_data: ", e);
        }
    }

    /**
     * Rejects the empty string and the literal "null" that a JSON null prints as.
     */
    private boolean is_valid_data(String data) {
        return !data.contentEquals("null") && !data.isEmpty();
    }

    /**
     * When state is 0 the sheet lists states; otherwise the argument is a state id and the sheet
     * lists that state's cities.
     */
    private void manage_item_click_listeners(int state, String section) {
                Realm realm = Realm.getDefaultInstance();
                bottomSheet.setScrollY(0);
                RealmResults<TextNumberRecord> fields;
                if (state == 0) {
                    list_title.setText("لیست استان ها");
                    // distinct("state_id") keeps one city row per state, so each state appears
                    // once.
                    fields = realm.where(TextNumberRecord.class).distinct("state_id").findAll();
                } else {
                    list_title.setText("لیست شهر ها");
                    fields = realm.where(TextNumberRecord.class).equalTo("state_id", state).findAll();
                }
                // When the query is empty the old rows stay on screen and is_state is left
                // unchanged.
                if (fields.size() > 0) {
                    list_items.removeAllViews();
                    if (state == 0) {
                        for (int i = 0; i < fields.size(); i++) {
                            AddField(
                                    fields.get(i).getStateName(),
                                    "",
                                    fields.get(i).getStateId(),
                                    true,
                                    section
                            );
                        }
                    } else {
                        for (int i = 0; i < fields.size(); i++) {
                            AddField(
                                    fields.get(i).getStateName(),
                                    fields.get(i).getCityName(),
                                    fields.get(i).getCityId(),
                                    false,
                                    section
                            );
                        }
                    }
                }
                // Closing is possible here because AddField has already copied the strings and ids
                // out of the results.
                realm.close();

    }

    /**
     * Sends the values prepared by manage_submit_profile_OLD and should only be reached through
     * it.
     */
    private void manage_submit_profile() {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.url) + "/api/update_profile/";
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("در حال ارسال اطلاعات ...");
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so it stays up until one of the two listeners dismisses
        // it.
        progressDialog.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e(TAG, "onResponse: " + s);
                try {
                    JSONObject jsonObject1 = new JSONObject(s);
                    // "success" closes the screen. For "error", error_name picks the field to
                    // focus, and unknown codes get a general toast.
                    if (jsonObject1.getString("response").contentEquals("success")) {
                        Toast.makeText(User_profile.this, "اطلاعات شما با موفقیت بروز رسانی شد.", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (jsonObject1.getString("response").contentEquals("error")) {
                        if (jsonObject1.getString("error_name").contentEquals("email_invalid")) {
                            email.requestFocus();
                            layout_email.setError("ایمیل وارد شده نامعتبر است!");
                            main_panel.scrollTo(0, email.getBottom());
                        }else if (jsonObject1.getString("error_name").contentEquals("csite_invalid")) {
                            if (company_site != null) company_site.requestFocus();
                        }else if (jsonObject1.getString("error_name").contentEquals("cemail_invalid")) {
                            if (company_email != null) company_email.requestFocus();
                        } else {
                            Toast.makeText(User_profile.this, "مشکلی در ارسال اطلاعات وجود دارد. فرم را دوباره بررسی کنید.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                }
                // Placed after the try so the dialog is dismissed even when the reply is not valid
                // JSON.
                progressDialog.dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
                Toast.makeText(User_profile.this, "مشکلی رخ داده است، بعدا امتحان کنید.", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        };


        // 1: POST
        StringRequest stringRequest = new StringRequest(1,
                url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("iztoken", session.getToken());
                return params;
            }

            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", util_name);
                params.put("lname", util_lname);
                params.put("phone", util_phone);
                // State and city are sent only when known, so a profile with no city posts neither
                // key.
                if (state_id != null) params.put("state", state_id);
                if (city_id != null) params.put("city", city_id);
                params.put("email", util_email);
                params.put("ptype", profile_type);
                params.put("profile_description", profile_description);
                return params;
            }
        };
        // Uses the timeout from resources with Volley's default retry count and backoff
        // multiplier.
        int timeout = getResources().getInteger(R.integer.timeout_volley_int);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * Inflates one row for the sheet's list. The click handler captures title, secondary and id,
     * so each row remembers its own item.
     */
    private void AddField(String title, String secondary, int id, boolean isState, String section) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View field = inflater.inflate(R.layout.utils_list_item, null);
        RelativeLayout layout = field.findViewById(R.id.layout);
        TextView text = field.findViewById(R.id.title);
        ImageView back = field.findViewById(R.id.right_icon);

        // Every row of one list sets the same value, so after a full list is built is_state
        // matches the list type.
        if (isState) {
            is_state = true;
            ((TextView) text).setText(title);
        } else {
            is_state = false;
            ((TextView) text).setText(secondary);
            // INVISIBLE rather than GONE keeps the icon's space, so city rows line up with state
            // rows.
            back.setVisibility(View.INVISIBLE);
        }
        list_items.addView(field);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping state 5, for example, lists that state's cities and sets
                // pending_state_id to "5".
                if (isState) {
                    manage_item_click_listeners(id, section);
                    if (section.contentEquals("personal")) {
                        // The tapped state is held until a city is tapped; state_id and city_id
                        // change together, so backing out keeps the previous pair.
                        pending_state_id = id + "";
                    }
                } else {
                    // Tapping city 42 after state 5 sets city_id "42" and state_id "5", shows
                    // "<state> , <city>", and collapses the sheet.
                    String name = title + " , " + secondary;
                    if (section.contentEquals("personal")) {
                        city_id = id + "";
                        state_id = pending_state_id;
                        city.setText(name);
                        layout_state.setError(null);
                    }
                    // 4: collapsed
                    bottomSheetBehavior.setState(4);
                }
            }
        });
    }

    /**
     * Checks every field before deciding, so each invalid field gets its own error in one pass; a
     * valid field's text is copied into its util_* field.
     */
    private void manage_submit_profile_OLD() {

        boolean is_error = false;
        if (name.getText().toString().length() == 0) {
            is_error = true;
            layout_name.setError("لطفا نام خود را وارد نمائید.");
        } else if (name.getText().toString().length() < 3) {
            is_error = true;
            layout_name.setError("نام نمیتواند کمتر از سه حرف باشد.");
        } else {
            if (isPersian(name.getText().toString())) {
                util_name = name.getText().toString();
            } else {
                is_error = true;
                layout_name.setError("نام باید متشکل از حروف فارسی باشد.");
            }
        }
        if (last_name.getText().toString().length() == 0) {
            is_error = true;
            layout_last_name.setError("لطفا نام خانوادگی خود را وارد نمائید.");
        } else if (last_name.getText().toString().length() < 3) {
            is_error = true;
            layout_last_name.setError("نام خانوادگی نمیتواند کمتر از سه حرف باشد.");
        } else {
            if (isPersian(last_name.getText().toString())) {
                util_lname = last_name.getText().toString();
            } else {
                is_error = true;
                layout_last_name.setError("نام خانواگی باید متشکل از حروف فارسی باشد.");
            }
        }
        // An empty phone is accepted as ""; 1 to 10 chars fail, e.g. "0912"; 11 or more chars are
        // accepted as typed.
        if (phone.getText().toString().length() > 0 && phone.getText().toString().length() < 11) {
            is_error = true;
            layout_phone.setError("شماره را صحیح وارد کنید.");
        } else {
            if(phone.getText().toString().length()==0){
                util_phone = "";
            }else{
                util_phone = phone.getText().toString();
            }

        }
        // No email check is made on the device; the server's "email_invalid" code marks the field
        // instead.
        if(email.getText().toString().length()==0){
            util_email = "";
        }else{
            util_email = email.getText().toString();
        }
        profile_type = "1";
        profile_description = desc.getText().toString();

        // The request is sent only when no check failed, so every util_* value read by getParams
        // has been set in this pass.
        if (!is_error) {
            manage_submit_profile();
        } else {
            Toast.makeText(this, "اطلاعات نامعتبر، لطفا فرم را دوباره بررسی کنید.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must run after setContentView so findViewById finds the views, and before
     * manage_init_profile, which uses session and the panels.
     */
    private void initialise() {
        session = new SessionManager(this);
        main_panel = findViewById(R.id.main_panel);
        error_msg = findViewById(R.id.error_msg);
        progressBar = findViewById(R.id.progressBar2);
        retry_btn = findViewById(R.id.retry);

        name = findViewById(R.id.name);
        last_name = findViewById(R.id.last_name);
        mobile = findViewById(R.id.mobile);
        phone = findViewById(R.id.phone);
        email = findViewById(R.id.email);
        desc = findViewById(R.id.desc);
        city = findViewById(R.id.city);
        submit = findViewById(R.id.submit);

        layout_name = findViewById(R.id.layout_name);
        layout_last_name = findViewById(R.id.layout_last_name);
        layout_phone = findViewById(R.id.layout_phone);
        layout_state = findViewById(R.id.layout_state);
        layout_email = findViewById(R.id.layout_email);
        layout_desc = findViewById(R.id.layout_desc);

        bottomSheet = findViewById(R.id.bottom_sheet_id);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        list_items = findViewById(R.id.list_items);
        list_title = findViewById(R.id.list_title);
        manage_button_clicks();

    }

    /**
     * Fills the Realm cache off the main thread, then fills the form on the main thread in
     * onPostExecute.
     */
    private class execute extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            manage_cities_data();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            manage_init_data();
        }
    }

    /**
     * Also serves as the retry action; it hides the form and the error panel while the POST is in
     * flight.
     */
    private void manage_init_profile() {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.url) + "/api/get_init_profile/";

        progressBar.setVisibility(View.VISIBLE);
        main_panel.setVisibility(View.GONE);
        error_msg.setVisibility(View.GONE);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Only a "success" reply stores the data and starts the cache and form task;
                    // other replies are only logged.
                    if (jsonObj.getString("response").contentEquals("success")) {
                        jsonObject = jsonObj.getJSONObject("data");
                        new execute().execute("");
                    } else {
                        Log.e(TAG, "onResponse: " + jsonObj.getString("response"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                }
                // The form is shown after any reply, even a failed one, and is then filled later
                // by the task.
                progressBar.setVisibility(View.GONE);
                error_msg.setVisibility(View.GONE);
                main_panel.setVisibility(View.VISIBLE);

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);

                progressBar.setVisibility(View.GONE);
                // A network or server error shows the error panel, whose retry button calls this
                // method again.
                error_msg.setVisibility(View.VISIBLE);
                main_panel.setVisibility(View.GONE);
            }
        };
        // 1: POST
        StringRequest request = new StringRequest(1,
                url,
                listener,
                errorListener
        ) {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("iztoken", session.getToken());

                return params;
            }
        };
        int timeout = getResources().getInteger(R.integer.timeout_volley_int);
        request.setRetryPolicy(new DefaultRetryPolicy(
                timeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    @Override
    public void onBackPressed() {
        // When the sheet is expanded, back returns from a city list to the state list, or
        // collapses the sheet if it shows states; any other sheet state leaves the screen.
        switch (bottomSheetBehavior.getState()) {
            // 3: expanded
            case 3:
                if (!is_state) {
                    manage_item_click_listeners(0, lastSection);
                } else {
                    // 4: collapsed
                    bottomSheetBehavior.setState(4);
                }
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // Sets a right-to-left layout for the whole window.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        initialise();
        manage_init_profile();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue only if getRequestQueue ever created it.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
