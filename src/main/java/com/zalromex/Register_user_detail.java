/*
 * Collects a new user's first and last name, email, state and city, then posts them with the
 * mobile number to the register endpoint. On success it stores the returned token in the session
 * and opens Bnav. On creation it fetches the states-with-cities list, and a background task copies
 * that list into Realm as one TextNumberRecord per city. The bottom sheet then reads this cache:
 * it shows states first and, after a state is tapped, that state's cities. Tapping a city fills
 * the location field and sets the stateId and cityId that submit sends. Both requests share one
 * lazily created Volley queue and carry the same hash header, package name and device id.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.TextNumberRecord;

import session.SessionManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register_user_detail extends AppCompatActivity {
    private CoordinatorLayout rootLayout;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private Button loadStatesButton , submitButton;
    /**
     * mobile is set in onCreate from the intent or the session. stateId and cityId stay empty
     * until a city row is tapped, and submit requires the location field, which only a city pick
     * fills.
     */
    private String mobile = "" , stateId = "" , cityId = "" ;
    private TextInputLayout firstNameLayout , lastNameLayout , emailLayout , stateCityLayout;
    private EditText firstNameInput , lastNameInput , emailInput , stateCityInput;
    private Enter_phone_number hashHelper;
    private boolean flag = false;
    /**
     * Holds the "data" array of the states response and is read by cacheCitiesLocally on the
     * worker thread, so the caching task must start only after this is assigned.
     */
    private JSONArray statesData;
    private SessionManager session;
    private View bottomSheetView;
    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout itemsContainer;
    private TextView titleView;
    /**
     * Each added row sets this flag, so once a list is built it reflects the last row: true for
     * the state list, false for a city list. onBackPressed uses it to choose between going back to
     * states and collapsing the sheet.
     */
    private boolean showingStateList = false;
    /**
     * UI-thread Realm used by loadLocationList. It is opened lazily there and closed in onDestroy;
     * the caching task opens its own instance because a Realm instance is bound to the thread that
     * opened it.
     */
    private Realm realm;
    private RequestQueue requestQueue;
    /**
     * Id of the state whose cities are on screen. It is copied into stateId only when a city is
     * picked, so tapping a state and then backing out leaves an earlier stateId unchanged.
     */
    private String pendingStateId = "";

    /**
     * Binds the views and the bottom sheet behavior and hides the progress bar and error layout.
     * setListeners must stay last because it uses the behavior and inputs found here.
     */
    private void initViews() {
        hashHelper = new Enter_phone_number();
        rootLayout = findViewById(R.id.root_layout);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        firstNameLayout = findViewById(R.id.first_name_layout);
        firstNameInput = findViewById(R.id.first_name_input);
        lastNameLayout = findViewById(R.id.last_name_layout);
        lastNameInput = findViewById(R.id.last_name_input);
        emailLayout = findViewById(R.id.email_layout);
        emailInput = findViewById(R.id.email_input);

        stateCityLayout = findViewById(R.id.state_city_layout);
        stateCityInput = findViewById(R.id.state_city_input);

        submitButton = findViewById(R.id.submit_button);
        errorLayout = findViewById(R.id.error_layout);
        loadStatesButton = findViewById(R.id.button_load_statecity);

        errorLayout.setVisibility(View.GONE);

        bottomSheetView = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        itemsContainer = findViewById(R.id.items_container);
        titleView = findViewById(R.id.title_view);
        setListeners();
    }


    /**
     * Hides the form behind the progress bar while the request runs. A parsable response stores
     * its "data" array, starts the caching task and shows the form again. A JSON error or a
     * network error shows the error layout instead.
     */
    private void loadStatesWithCities(final Context context) {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.konfgis_baseUrl) + "/api/states/with_city/";
        rootLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getJSONArray throws when "data" is missing or is not an array, and that
                    // lands in the catch below.
                    statesData = jsonObject.getJSONArray("data");
                    // The cache is written off the main thread while the form reappears at once,
                    // so the sheet can open before any rows exist and find the cache empty.
                    new LoadCitiesTask().execute();
                    rootLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Log.e("Register_user_detail", "onResponse: ", e);
                    rootLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                // Reached on both the success path and the JSON-error path.
                progressBar.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Register_user_detail", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                rootLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        };
        String packageName = getPackageName();
        String deviceId = getAndroidId();

        Request request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("package_name", packageName);
                param.put("device_id", deviceId);
                return param;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // The header is computed again for each request by the phone-entry helper; the
                // register request sends the same header.
                headers.put("hash", hashHelper.getHash(Register_user_detail.this));
                return headers;
            }
        };
        // The resource value is Volley's initial timeout in milliseconds; the default retry count
        // and backoff multiplier apply on top of it.
        int timeout = getResources().getInteger(R.integer.time_out);
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    /**
     * Creates the queue on first use and reuses it for both requests; onDestroy stops it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Sent as device_id with both requests.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Moves cacheCitiesLocally onto a worker thread; onPostExecute only calls super.
     */
    private class LoadCitiesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            cacheCitiesLocally();
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Writes one TextNumberRecord per city, holding the state id and name and the city id and
     * name.
     */
    private void cacheCitiesLocally() {
        // Opens its own instance because this runs on the task's worker thread; the instance is
        // closed at the end of the method.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TextNumberRecord> citiesCache = realm.where(TextNumberRecord.class).findAll();
        // Rows are written only into an empty table, so reloading the list adds no duplicates, and
        // a non-empty cache is kept as it is.
        if (citiesCache.size() == 0) {
            try {
                for (int i = 0; i < statesData.length(); i++) {
                    final JSONObject state = statesData.getJSONObject(i);
                    // One transaction per state. A state whose cities array is empty creates no
                    // rows, so it never appears in the state list, which is built from these rows.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                if (state.getJSONArray("cities").length() > 0) {
                                    for (int i1 = 0; i1 < state.getJSONArray("cities").length(); i1++) {
                                        TextNumberRecord cityItem = realm.createObject(TextNumberRecord.class);
                                        JSONObject city = state.getJSONArray("cities").getJSONObject(i1);
                                        // Ids arrive as strings and are parsed to integers. The
                                        // state fields are copied onto each city row, so a state
                                        // with three cities yields three rows that share its id
                                        // and name.
                                        cityItem.setStateId(Integer.valueOf(state.getString("state_id")));
                                        cityItem.setStateName(state.getString("state_name"));
                                        cityItem.setCityId(Integer.valueOf(city.getString("city_id")));
                                        cityItem.setCityName(city.getString("city_name"));
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSONException inside one state is logged here. The transaction
                                // still commits the rows created before the error, and the loop
                                // moves on to the next state.
                                Log.e("Register_user_detail", "execute: ", e);
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                // Only a failure to read a state object from the array reaches this catch, and it
                // stops the loop for the remaining states.
                Log.e("Register_user_detail", "manage_cities_data: ", e);
            }
        }
        realm.close();
    }


    /**
     * Fills the sheet from the Realm cache. An argument of 0 lists one row per distinct state_id;
     * any other value lists the cities whose state_id matches. When the query returns no rows, the
     * container is not cleared and the rows shown before stay.
     */
    private void loadLocationList(int state_id) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        // Scrolls back to the top so each new list starts at its first row.
        bottomSheetView.setScrollY(0);
        RealmResults<TextNumberRecord> data;
        if (state_id == 0) {
            titleView.setText("لیست استان ها");
            data = realm.where(TextNumberRecord.class).distinct("state_id").findAll();
        } else {
            titleView.setText("لیست شهر ها");
            data = realm.where(TextNumberRecord.class).equalTo("state_id", state_id).findAll();
        }
        if (data.size() > 0) {
            itemsContainer.removeAllViews();
            if (state_id==0){
                // State rows pass the state id as count and leave city empty.
                for (int s = 0; s < data.size(); s++) {
                    addLocationItem(data.get(s).getStateName(),
                            "",
                            data.get(s).getStateId(),
                            true);
                }
            }else {
                // City rows pass the city id as count along with both names.
                for (int c = 0; c < data.size(); c++) {
                    addLocationItem(data.get(c).getStateName(),
                            data.get(c).getCityName(),
                            data.get(c).getCityId(),
                            false);
                }
            }
        }
    }


    /**
     * For a state row, count is the state id and tag is the state name. For a city row, count is
     * the city id, tag is the state name and city is the city name. Tapping a state replaces the
     * list with its cities and records its id. Tapping a city writes "state , city" into the
     * field, commits both ids and collapses the sheet.
     */
    private void addLocationItem(String tag, String city, int count , boolean isState) {
        LayoutInflater inflater = LayoutInflater.from(Register_user_detail.this);
        // Inflated without a parent, then added to the container below.
        View itemView = inflater.inflate(R.layout.item_location_item, null);
        RelativeLayout rootLayout = itemView.findViewById(R.id.item_root_layout);

        TextView cityText = itemView.findViewById(R.id.city_text);
        ImageView leftIcon = itemView.findViewById(R.id.left_icon);

        if (isState){
            showingStateList = true;
            cityText.setText(tag);
        }else {
            showingStateList = false;
            cityText.setText(city);
            // City rows hide the left icon but keep its space, since INVISIBLE leaves the view in
            // the layout.
            leftIcon.setVisibility(View.INVISIBLE);
        }

        itemsContainer.addView(itemView);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isState){
                    loadLocationList(count);
                    pendingStateId=""+count;
                }else {
                    String FullAddress = tag + " , " + city;
                    stateCityInput.setText(FullAddress);
                    cityId=""+count;
                    // The state id comes from the state tapped to open this city list, so the pair
                    // sent on submit matches.
                    stateId=pendingStateId;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * With the sheet expanded, back from a city list returns to the state list, and back from the
     * state list collapses the sheet. Otherwise back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            if (!showingStateList) {
                loadLocationList(0);
            }else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks in order: empty, fewer than 3 characters, more than 30, then non-Persian characters.
     * It stops at the first failure and shows that message on the layout. For example, "ab" fails
     * the length check before the script is ever checked, and a 5-letter Latin name fails only the
     * last check.
     */
    private boolean validateName(EditText nameInput, TextInputLayout nameLayout) {
        String validateInput;
        String name = nameInput.getText().toString();
        if (name.isEmpty() || name.contentEquals("")) {
            validateInput = "لطفا این بخش را تکمیل نمایید.";
        } else if (name.length() < 3) {
            validateInput = "ورودی این بخش نمیتواند کمتر از سه حرف باشد";
        } else if (name.length() > 30) {
            validateInput = "ورودی این بخش نمیتواند بیشتر از سی حرف باشد";
        } else if (!isPersian(name)) {
            validateInput = "لطفا اطلاعات را به زبان فارسی وارد کنید";
        } else {
            return true;
        }
        nameLayout.setError(validateInput);
        return false;
    }

    /**
     * Used for the location field. Since that field is only filled by picking a city, an empty
     * value means no city has been chosen yet.
     */
    private boolean validateNotEmpty(EditText Input, TextInputLayout Layout) {
        String validateInput;
        String name = Input.getText().toString();
        if (name.isEmpty() || name.contentEquals("")) {
            validateInput = "لطفا این بخش را تکمیل نمایید.";
        } else {
            return true;
        }
        Layout.setError(validateInput);
        return false;
    }


    private void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && chain short-circuits, so each tap shows an error on only the first
                // failing field. The email is not checked here; the server's email_invalid
                // response covers it.
                if (validateName(firstNameInput, firstNameLayout) &&
                        validateName(lastNameInput, lastNameLayout) &&
                        validateNotEmpty(stateCityInput, stateCityLayout)){
                    String firstName = readText(firstNameInput);
                    String lastName = readText(lastNameInput);
                    String email = readText(emailInput);
                    registerUser(firstName, lastName,
                            email,
                            stateId, cityId);
                }
            }
        });

        // Opening the sheet starts from the state list and clears any location error. The keyboard
        // is hidden because the field is filled by picking, not typing.
        stateCityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                loadLocationList(0);
                stateCityLayout.setError(null);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        loadStatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStatesWithCities(Register_user_detail.this);
            }
        });

        // The submit button is shown only while the sheet is collapsed, so it cannot be tapped
        // while a list is open.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {}

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    submitButton.setVisibility(View.GONE);
                }
            }
        });

        // Name errors clear as soon as the field regains focus.
        firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    firstNameLayout.setError(null);
                }
            }
        });

        lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lastNameLayout.setError(null);
                }
            }
        });

    }


    /**
     * Posts the form together with device, package and mobile behind a progress dialog the user
     * cannot cancel. A "success" response stores "iztoken" and replaces this screen with Bnav. An
     * "error" response shows a toast, with its own message for email_invalid, and any other value
     * is only logged. The dialog is dismissed after a handled response, a JSON failure or a
     * network error.
     */
    private void registerUser(final String Fname, final String Lname, final String Email,
                              final String State, final String City) {

        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.konfgis_baseUrl) + "/api/register/";
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("در حال ارسال اطلاعات ...");
        pDialog.setCancelable(false);
        pDialog.show();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("response").contentEquals("success")) {
                        session.setToken(jsonObject.getString("iztoken"));
                        Intent i = new Intent(Register_user_detail.this, Bnav.class);
                        // finish runs before Bnav starts, so this screen is dropped from the back
                        // stack.
                        finish();
                        startActivity(i);
                    } else if (jsonObject.getString("response").contentEquals("error")) {
                        if (jsonObject.getString("error_name").contentEquals("email_invalid")) {
                            Toast.makeText(Register_user_detail.this, "ایمیل وارد شده صحیح نیست!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Register_user_detail.this, "خطایی رخ داده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // getString throws when error_name or info_request is absent; that falls
                        // to the catch, which shows the generic toast.
                        Log.wtf("response register", jsonObject.getString("error_name"));
                        Log.wtf("response register", jsonObject.getString("info_request"));
                    }
                } catch (JSONException e) {
                    Log.wtf("register_onServer", e.getMessage());
                    Toast.makeText(Register_user_detail.this, "خطایی رخ داده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
                }
                pDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.wtf("register_onServer error", error.getMessage());
                Toast.makeText(Register_user_detail.this, "خطایی رخ داده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
                pDialog.dismiss();
            }
        };
        String packageName = getPackageName();
        String deviceId = getAndroidId();
        Request request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map getParams() {
                Map param = new HashMap<>();
                param.put("package_name", packageName);
                param.put("device_id", deviceId);
                param.put("name", Fname);
                param.put("lname", Lname);
                // mobile is the field set in onCreate, not a parameter.
                param.put("mobile", mobile);
                param.put("email", Email);
                param.put("state", State);
                param.put("city", City);
                return param;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("hash", hashHelper.getHash(Register_user_detail.this));
                return headers;
            }
        };
        int timeout = getResources().getInteger(R.integer.time_out);
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    // Accepts only characters of the Arabic Unicode block (U+0600..U+06E0) and spaces
    private boolean isPersian(String s) {
        int arabicBlockStart = 1536;
        int arabicBlockEnd = 1760;
        int space = 32;
        boolean bool = true;
        // Steps by code point so a surrogate pair is checked as one character. The first character
        // outside the range returns false at once, so "Ali" fails on 'A' (65). An empty string
        // returns true, but validateName rejects empty input before calling this.
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if ((c >= arabicBlockStart && c <= arabicBlockEnd) || c == space) {
                bool = true;
            } else {
                return false;
            }
            i += Character.charCount(c);
        }
        return bool;
    }

    /**
     * Records "user detail" as the registration step so Slide reopens this screen on a later
     * launch. The states request starts right after the views are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_detail);
        // The whole window is laid out right to left.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        session = new SessionManager(this);
        session.setRegisterStep("user detail");
        try {
            // With no extras, getString on null throws, and the catch falls back to the mobile
            // number stored in the session.
            Bundle extras = getIntent().getExtras();
            mobile = extras.getString("mobile");
        } catch (Exception e) {
            mobile= session.getMobile();
        }
        initViews();
        loadStatesWithCities(this);
    }

    private String readText(EditText Input) {
        return Input.getText().toString();
    }

    /**
     * Closes the UI-thread Realm if the sheet ever opened it, and stops the shared queue so it
     * processes no further requests.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
