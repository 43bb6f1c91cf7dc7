/*
 * Runs a four-step price request wizard. It fetches an init JSON object from the server with the
 * session token as a header, then fills the center spinner and unit list and starts a background
 * task that caches categories, tags, states and cities in Realm. When that task finishes, it
 * builds the category tree and prefills the contact fields. Ticking a tag in step two adds a price
 * row to step three, and step four gathers the center, contact details and a state and city picked
 * from a bottom sheet before posting everything. The visible step, the parallel lists of selected
 * rows and the form fields are shared state that back navigation, removal and submission all
 * depend on.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.FlagRecord;
import app.ui.TextNumberRecord;

import session.SessionManager;

import utils.FormCache;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one panel is visible at a time, and each showStep method sets currentStep to match it. The
 * Realm tables are emptied when the activity is created and again when it is destroyed, so each
 * visit rebuilds its cache from a fresh server reply.
 */
public class Request4_add_price extends AppCompatActivity {

    private static final String TAG = "Request4_add_price";

    // views
    private ProgressBar progressBar, loadingBar;
    private TextView emptyMessage, requestTitle, requestDescription, stateError, locationTitle;
    private LinearLayout errorLayout, categoryContainer, selectedContainer, cityListContainer;
    private Button retryButton, stepTwoButton, stepFourNextButton, submitRowsButton, submitButton;
    private ScrollView stepOnePanel, stepTwoPanel, stepThreePanel, stepFourPanel;
    private TextInputLayout companyInputLayout, mobileInputLayout, phoneInputLayout, addressInputLayout;
    private EditText companyInput, mobileInput, phoneInput, addressInput, descriptionInput, locationInput;
    private Spinner centerSpinner;
    /**
     * Holds the state and city list; sheetBehavior opens it from the location field and collapses
     * it once a city is chosen.
     */
    private View bottomSheetView;
    private BottomSheetBehavior sheetBehavior;
    // variables
    private SessionManager sessionManager;
    /**
     * UI-thread Realm instance, opened in onCreate and closed and nulled in onDestroy;
     * loadCategories, loadLocations and fillUserData reopen it if they find it null.
     */
    private Realm realm;
    /**
     * The "data" object of a successful init reply; every populate, cache and fill method reads
     * it, so they must only run after fetchInitData has stored it.
     */
    private JSONObject initData;
    private FormCache formCache = new FormCache();

    /**
     * Form values that getParams sends. validateForm, collectSelectedRows, fillUserData and
     * addLocationRow copy them in; stateId and cityId stay null until a city is picked or
     * prefilled, which validateForm checks.
     */
    private String centerId, stateId, cityId, companyName, mobile, phone, address, description;

    /**
     * 0 before content is shown or after a request is done, otherwise 1 to 4 for the visible
     * panel; onBackPressed steps back by this value.
     */
    private int currentStep = 0;
    /**
     * selectedIds holds boxed tag ids in selection order. unitNames and unitIds are filled in the
     * same order with no placeholder, so a unit spinner position is directly an index into
     * unitIds. centerIds has no entry for the spinner's "-" placeholder.
     */
    private ArrayList selectedIds = new ArrayList(), unitNames = new ArrayList(), unitIds = new ArrayList(), centerIds = new ArrayList();
    /**
     * Each entry is a three-string list of price, tag id and unit id, rebuilt from the inputs each
     * time the rows are submitted.
     */
    private ArrayList rowsData = new ArrayList();
    /**
     * These lists run parallel to selectedIds and to the children of selectedContainer: index i in
     * each refers to the same row, so every add and remove must touch all of them at the same
     * index.
     */
    private ArrayList selectedInputs = new ArrayList(), selectedLabels = new ArrayList(), selectedSpinners = new ArrayList(),
            selectedErrorViews = new ArrayList();
    /**
     * True when the last rows put in the bottom sheet were states; addLocationRow sets it for each
     * row it adds.
     */
    private boolean isStateLevel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request4_add_price);
        // Forces a right-to-left layout whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bindViews();
        realm = Realm.getDefaultInstance();
        // Empties both cached tables in the background so the cache written later starts clean;
        // cacheStatesAndCities only inserts into an empty table.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<FlagRecord> realmResults = realm.where(FlagRecord.class).findAll();
                RealmResults<TextNumberRecord> realmResults2 = realm.where(TextNumberRecord.class).findAll();
                realmResults.deleteAllFromRealm();
                realmResults2.deleteAllFromRealm();
            }
        });
        // Starts the whole chain: the server reply fills the step-one panel and triggers the
        // background caching.
        fetchInitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the cached tables again so the next visit does not find records from this one.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<FlagRecord> realmResults = realm.where(FlagRecord.class).findAll();
                RealmResults<TextNumberRecord> realmResults2 = realm.where(TextNumberRecord.class).findAll();
                realmResults.deleteAllFromRealm();
                realmResults2.deleteAllFromRealm();
            }
        });
        realm.close();
        // Nulled so the null checks in loadCategories, loadLocations and fillUserData reopen an
        // instance instead of using a closed one.
        realm = null;
    }

    /**
     * Finds every view and wires the listeners, and creates the session manager whose token
     * fetchInitData and submitRequest send; it must run before anything touches these fields.
     */
    private void bindViews() {
        sessionManager = new SessionManager(this);
        progressBar = findViewById(R.id.progress_bar);
        loadingBar = findViewById(R.id.loading_bar);
        emptyMessage = findViewById(R.id.empty_message);
        errorLayout = findViewById(R.id.error_layout);
        retryButton = findViewById(R.id.retry_button);
        stepOnePanel = findViewById(R.id.step_one_panel);
        requestTitle = findViewById(R.id.request_title);
        requestDescription = findViewById(R.id.request_description);
        stepTwoButton = findViewById(R.id.step_two_button);
        stepTwoPanel = findViewById(R.id.step_two_panel);
        categoryContainer = findViewById(R.id.category_container);
        stepFourNextButton = findViewById(R.id.step_four_next_button);
        stepThreePanel = findViewById(R.id.step_three_panel);
        selectedContainer = findViewById(R.id.selected_container);
        descriptionInput = findViewById(R.id.description_input);
        submitRowsButton = findViewById(R.id.submit_rows_button);
        stepFourPanel = findViewById(R.id.step_four_panel);
        centerSpinner = findViewById(R.id.center_spinner);
        stateError = findViewById(R.id.state_error);
        locationInput = findViewById(R.id.location_input);
        companyInputLayout = findViewById(R.id.company_name);
        companyInput = findViewById(R.id.edit_company_name);
        mobileInputLayout = findViewById(R.id.mobile_number);
        mobileInput = findViewById(R.id.edit_mobile_number);
        phoneInputLayout = findViewById(R.id.city_number);
        phoneInput = findViewById(R.id.edit_city_number);
        addressInputLayout = findViewById(R.id.address_input);
        addressInput = findViewById(R.id.edit_address_input);
        submitButton = findViewById(R.id.submit_button);
        bottomSheetView = findViewById(R.id.bottomSheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        cityListContainer = findViewById(R.id.city_list_container);
        locationTitle = findViewById(R.id.location_title);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry repeats the full fetch, which resets every panel to the loading state.
                fetchInitData();
            }
        });
        stepTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStepTwo();
            }
        });
        stepFourNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves from tag selection to the price rows only when at least one tag is ticked;
                // otherwise it shows a short toast and stays.
                if (selectedIds.size() > 0) {
                    showStepThree();
                } else {
                    Toast.makeText(Request4_add_price.this, "حداقل یکی از زیر دسته ها را انتخاب کنید.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        submitRowsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that repeated presses, for example after going back from step
                // four, rebuild the list from the current inputs instead of appending.
                // collectSelectedRows returns true when any price is empty, so only a fully filled
                // list advances.
                rowsData.clear();
                if (!collectSelectedRows()) {
                    showStepFour();
                }
            }
        });
        locationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the sheet always starts at the state list, level 0.
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                loadLocations(0);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm returns true when a check fails, so the request is sent only when
                // it returns false.
                if (!validateForm()) {
                    submitRequest();
                }
            }
        });
        // Each of these focus listeners clears its field's error as soon as the user returns to
        // fix it; the phone field has none because its value is optional.
        companyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    companyInputLayout.setError(null);
                }
            }
        });
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mobileInputLayout.setError(null);
                }
            }
        });
        addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    addressInputLayout.setError(null);
                }
            }
        });
        centerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "-" placeholder, so only a real center hides the error that
                // validateForm showed.
                if (position != 0) {
                    stateError.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Resets the screen to the loading state and posts to the init endpoint with the token header.
     * Each call builds its own queue and stops it in both callbacks, so retries do not pile up
     * queues.
     */
    private void fetchInitData() {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = getResources().getString(R.string.api_link) + "/api/get_init_request_price/";
        loadingBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        stepOnePanel.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.GONE);
        stepThreePanel.setVisibility(View.GONE);
        stepFourPanel.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // The success path runs in this order: read the texts, fill the spinner and
                    // units from initData synchronously, start the background caching, then show
                    // step one.
                    if (result.getString("response").contentEquals("success")) {
                        // getting data
                        initData = result.getJSONObject("data");
                        String title = initData.getString("request_title");
                        String description = initData.getString("request_text");
                        // show data
                        requestTitle.setText(title);
                        // The request text is parsed as HTML before it is shown.
                        requestDescription.setText(Html.fromHtml(description));
                        populateCenterSpinner();
                        populatePriceUnits();
                        // Caches to Realm off the UI thread; the category tree and the prefilled
                        // fields appear only when this task finishes.
                        new LoadDataTask().execute("");
                        showStepOne();
                    } else {
                        // Only an "error" reply whose error_name is "has_request" shows the done
                        // message. Any other reply goes to the error state, and so does a reply
                        // missing these keys, through the JSONException.
                        if (result.getString("response").contentEquals("error") && result.getString("error_name").contentEquals("has_request")) {
                            showAlreadyRequested();
                        } else {
                            showErrorState();
                            Log.e(TAG, "onResponse: else part");
                        }
                    }
                } catch (JSONException e) {
                    showErrorState();
                    Log.e(TAG, "onResponse: ", e);
                }
                // Runs after either branch. On a network error the other listener relies on
                // showErrorState to hide the loading bar.
                loadingBar.setVisibility(View.GONE);
                queue.stop();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorState();
                Log.e(TAG, "onErrorResponse: ", error);
                queue.stop();
            }
        };
        // POST with no body parameters; only the token header is added.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", sessionManager.getToken());
                return params;
            }
        };
        // The timeout comes from an integer resource; the retry count and backoff are Volley's
        // defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volery_timeout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Puts a "-" placeholder at position 0, so spinner position p maps to centerIds.get(p - 1).
     * For example, three centers give names [-, a, b, c]; choosing b at position 2 picks
     * centerIds.get(1).
     */
    private void populateCenterSpinner() {
        ArrayList centerNames = new ArrayList();
        centerNames.add("-");
        try {
            JSONArray centers = initData.getJSONArray("price_type_centers");
            int catSize = centers.length();
            for (int i = 0; i < catSize; i++) {
                String center = centers.getJSONObject(i).getString("center_name");
                String centerId = centers.getJSONObject(i).getString("center_id");
                centerNames.add(center);
                centerIds.add(centerId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "manage_centers_data: ", e);
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, centerNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        centerSpinner.setAdapter(arrayAdapter);
    }

    /**
     * Both lists are filled in the same loop so a unit's name and id share an index; each price
     * row's spinner adapter is built on unitNames.
     */
    private void populatePriceUnits() {
        unitIds.clear();
        unitNames.clear();
        try {
            JSONArray units = initData.getJSONArray("price_units");
            int catSize = units.length();
            for (int i = 0; i < catSize; i++) {
                String unitId = units.getJSONObject(i).getString("unit_id");
                String unitName = units.getJSONObject(i).getString("unit_name");
                unitNames.add(unitName);
                unitIds.add(unitId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "manage_price_data: ", e);
        }
    }

    /**
     * Each showStep method hides every other panel, records its step in currentStep and sets the
     * top bar: hidden on step one, then 33, 66 and 99 for steps two to four.
     */
    private void showStepOne() {
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.GONE);
        stepThreePanel.setVisibility(View.GONE);
        stepFourPanel.setVisibility(View.GONE);
        stepOnePanel.setVisibility(View.VISIBLE);
        currentStep = 1;
        progressBar.setVisibility(View.GONE);
    }

    private void showStepTwo() {
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        stepOnePanel.setVisibility(View.GONE);
        stepThreePanel.setVisibility(View.GONE);
        stepFourPanel.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.VISIBLE);
        currentStep = 2;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(33);
    }

    private void showStepThree() {
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        stepOnePanel.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.GONE);
        stepFourPanel.setVisibility(View.GONE);
        stepThreePanel.setVisibility(View.VISIBLE);
        currentStep = 3;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(66);
    }

    private void showStepFour() {
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        stepOnePanel.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.GONE);
        stepThreePanel.setVisibility(View.GONE);
        stepFourPanel.setVisibility(View.VISIBLE);
        currentStep = 4;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(99);
    }

    /**
     * Hides only the loading bar and the first two panels; fetchInitData has already hidden the
     * others before any error can arrive. currentStep is left as it was.
     */
    private void showErrorState() {
        loadingBar.setVisibility(View.GONE);
        stepOnePanel.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shown both when the server reports an existing request and after a successful submit;
     * resetting currentStep to 0 makes the next back press leave the activity.
     */
    private void showAlreadyRequested() {
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.VISIBLE);
        stepOnePanel.setVisibility(View.GONE);
        stepTwoPanel.setVisibility(View.GONE);
        stepThreePanel.setVisibility(View.GONE);
        stepFourPanel.setVisibility(View.GONE);
        currentStep = 0;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * While the sheet is open, a back press on a city list in step four returns to the state list,
     * and any other back press collapses the sheet. While it is closed, back moves one step down,
     * and from step one or zero it leaves. Example: cities shown on step four, back reloads the
     * states and sets isStateLevel to true, so a second back collapses the sheet.
     */
    @Override
    public void onBackPressed() {
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // showing cities: go back to the list of states
            if (!isStateLevel && currentStep == 4) {
                loadLocations(0);
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } else {
            if (currentStep == 4) {
                showStepThree();
            } else if (currentStep == 3) {
                showStepTwo();
            } else if (currentStep == 2) {
                showStepOne();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds a three-level tree from FlagRecord through parent_id: parent 0 gives category rows,
     * their children give subcategory rows, and the children of a subcategory give tag checkboxes.
     * Tags are built only when a subcategory is first clicked. Rows are appended to
     * categoryContainer without clearing it first.
     */
    private void loadCategories() {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        RealmResults<FlagRecord> cats = realm.where(FlagRecord.class)
                .equalTo("parent_id", 0)
                .findAll();
        int catSize = cats.size();
        for (int c = 0; c < catSize; c++) {
            View view = inflater.inflate(R.layout.row_price_category, null);
            RelativeLayout container = view.findViewById(R.id.container);
            LinearLayout subItemContainer = view.findViewById(R.id.sub_item);
            TextView catTitle = view.findViewById(R.id.category_title);
            // cats
            catTitle.setText(cats.get(c).getTitle());
            // sub cats
            RealmResults<FlagRecord> subCats = realm.where(FlagRecord.class)
                    .equalTo("parent_id", cats.get(c).getId())
                    .findAll();
            if (subCats.size() > 0) {
                int subItems = subCats.size();
                for (int s = 0; s < subItems; s++) {
                    View subView = inflater.inflate(R.layout.row_price_category2, null);
                    RelativeLayout containerSub = subView.findViewById(R.id.sub_container);
                    ImageView arrow = subView.findViewById(R.id.arrow_image);
                    ProgressBar progressBar_ = subView.findViewById(R.id.sub_progress_bar);
                    TextView subCatTitle = subView.findViewById(R.id.sub_category_title);
                    LinearLayout sub = subView.findViewById(R.id.tag_list);
                    arrow.setVisibility(View.VISIBLE);
                    sub.setVisibility(View.GONE);
                    // sub cats
                    subCatTitle.setText(subCats.get(s).getTitle());
                    subItemContainer.addView(subView);
                    // A final copy of the loop index for the click listener to capture.
                    int subIndex = s;
                    containerSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // tags are loaded on first expand
                            if (sub.getChildCount() == 0) {
                                RealmResults<FlagRecord> items = realm.where(FlagRecord.class)
                                        .equalTo("parent_id", subCats.get(subIndex).getId())
                                        .findAll();
                                if (items.size() > 0) {
                                    int itemsSize = items.size();
                                    for (int i2 = 0; i2 < itemsSize; i2++) {
                                        // The per-subcategory progress bar is shown at the first
                                        // tag and hidden after the last, both within this same
                                        // loop.
                                        if (i2 == 0) {
                                            progressBar_.setVisibility(View.VISIBLE);
                                        }
                                        View subView2 = inflater.inflate(R.layout.row_price_cat_tag, null);
                                        CheckBox tagTitle = subView2.findViewById(R.id.tag_title);
                                        tagTitle.setText(items.get(i2).getTitle());
                                        sub.addView(subView2);
                                        int itemIndex = i2;
                                        // Ticking a tag adds a price row to step three, and
                                        // unticking it removes the row with the same id.
                                        tagTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                // getId holds the tag id that cacheCategories
                                                // stored from ptag_id.
                                                int tagId = items.get(itemIndex).getId();
                                                String tagTitle = items.get(itemIndex).getTitle();
                                                if (isChecked) {
                                                    addSelectedItem(tagId, tagTitle);
                                                } else {
                                                    removeSelectedItem(tagId);
                                                }
                                            }
                                        });
                                        if (i2 == items.size() - 1) {
                                            progressBar_.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                            // Every click toggles the tag list and swaps the arrow icon, whether
                            // or not tags were just built.
                            if (sub.getVisibility() == View.GONE) {
                                arrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_icon));
                                sub.setVisibility(View.VISIBLE);
                            } else {
                                arrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_icon));
                                sub.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            categoryContainer.addView(view);
        }
    }

    /**
     * Appends the id and one inflated row, then pushes the row's input, label, spinner and error
     * view onto the parallel lists, so list index i matches child i of selectedContainer.
     */
    private void addSelectedItem(int id, String title) {
        // Track the ID
        if (!selectedIds.contains(id)) {
            selectedIds.add(id);
        }

        // Inflate and bind UI
        View view = LayoutInflater.from(this)
                .inflate(R.layout.selected_tag_row, null);

        TextView titleView = view.findViewById(R.id.selected_title);
        // Stores the tag id on the title view, keyed by the view's own resource id.
        titleView.setTag(R.id.selected_title, id);

        ImageView closeButton  = view.findViewById(R.id.close_button);
        EditText inputField = view.findViewById(R.id.value_input);
        Spinner spinner = view.findViewById(R.id.unit_spinner);
        TextView errorText = view.findViewById(R.id.error_text);

        // Setup spinner adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                unitNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        titleView.setText(title);

        // Removes by id rather than by a captured position, so the right row goes even after
        // earlier rows were removed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelectedItem(id);
            }
        });

        // Clear error on focus
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    errorText.setVisibility(View.GONE);
                }
            }
        });

        // Add to lists
        if (!selectedInputs.contains(inputField)) {
            selectedInputs.add(inputField);
        }
        if (!selectedLabels.contains(titleView)) {
            selectedLabels.add(titleView);
        }
        if (!selectedSpinners.contains(spinner)) {
            selectedSpinners.add(spinner);
        }
        if (!selectedErrorViews.contains(errorText)) {
            selectedErrorViews.add(errorText);
        }

        // Add to container
        selectedContainer.addView(view);
    }

    /**
     * Finds the id's current position and removes that position from the container and from every
     * parallel list. For example, with ids [7, 12, 30], removing 12 drops index 1 everywhere and
     * leaves [7, 30]. An id that is not present changes nothing.
     */
    private void removeSelectedItem(int id) {
        if (selectedIds.contains(id)) {
            // id is boxed for contains and indexOf, so the match is by value; index is a primitive
            // int, so the remove calls below are positional.
            int index = selectedIds.indexOf(id);
            selectedContainer.removeViewAt(index);
            selectedIds.remove(index);
            selectedInputs.remove(index);
            selectedErrorViews.remove(index);
            selectedSpinners.remove(index);
            selectedLabels.remove(index);
        }
    }

    /**
     * Walks the rows by child count. It marks each empty price with its error view and records
     * each filled row as [price, tag id, unit id]. It returns true if any price was empty, while
     * still adding the valid rows, and it copies the description as well.
     */
    private boolean collectSelectedRows() {
        boolean invalid = false;

        int rowCount = selectedContainer.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            ArrayList rowData = new ArrayList();
            // get priceText
            String priceText = ((EditText) selectedInputs.get(i)).getText().toString();
            if (priceText.length() == 0) {
                ((TextView) selectedErrorViews.get(i)).setVisibility(View.VISIBLE);
                invalid = true;
            } else {
                ((TextView) selectedErrorViews.get(i)).setVisibility(View.GONE);
                // get Unit id
                String unitId = (String) unitIds.get(((Spinner) selectedSpinners.get(i)).getSelectedItemPosition());
                // collect row data
                rowData.add(priceText);
                // Converts the boxed id to a String so every element of rowData is a string.
                rowData.add(selectedIds.get(i) + "");
                rowData.add(unitId);
                // List contains compares contents, so two rows with the same price, tag and unit
                // are stored once.
                if (!rowsData.contains(rowData)) {
                    rowsData.add(rowData);
                }
            }
        }

        // An empty description is stored as an empty string rather than null, so getParams always
        // has a value for it.
        if (descriptionInput.getText().toString().length() == 0) {
            description = "";
        } else {
            description = descriptionInput.getText().toString();
        }

        return invalid;
    }

    /**
     * Runs on the background thread inside LoadDataTask, so it opens its own Realm instance and
     * closes it in finally. It deletes all FlagRecords and, when none remain, writes each entry of
     * price_cats in its own transaction, followed by that entry's price_tags as child records.
     */
    private void cacheCategories() {
        JSONArray cats;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<FlagRecord> realmResults = realm.where(FlagRecord.class).findAll();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realmResults.deleteAllFromRealm();
                }
            });


            if (realmResults.size() == 0) {
                cats = initData.getJSONArray("price_cats");
                int catsCount = cats.length();
                for (int c = 0; c < catsCount; c++) {
                    JSONObject currentCat = cats.getJSONObject(c);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            FlagRecord flagRecord = realm.createObject(FlagRecord.class);
                            try {
                                flagRecord.setId(Integer.parseInt(currentCat.getString("cat_id")));
                                flagRecord.setTitle(currentCat.getString("cat_name"));
                                // A JSON null reads back through get().toString() as "null" and
                                // becomes parent 0, the top level that loadCategories queries.
                                // Example: cat_id "4" with a null parent gives id 4 and parent 0;
                                // a subcategory cat_id "9" with parent "4" gives parent 4; a tag
                                // ptag_id "90" with ptag_cat "9" gives id 90 and parent 9.
                                if (!currentCat.get("cat_parent").toString().contentEquals("null")) {
                                    flagRecord.setParentId(Integer.parseInt(currentCat.getString("cat_parent")));
                                } else {
                                    flagRecord.setParentId(0);
                                }
                                // tags are stored as children of their category
                                JSONArray tags = currentCat.getJSONArray("price_tags");
                                if (tags.length() > 0) {
                                    int tagsSize = tags.length();
                                    for (int t = 0; t < tagsSize; t++) {
                                        FlagRecord flagRecord2 = realm.createObject(FlagRecord.class);
                                        flagRecord2.setId(Integer.parseInt(tags.getJSONObject(t).getString("ptag_id")));
                                        flagRecord2.setTitle(tags.getJSONObject(t).getString("ptag_name"));
                                        flagRecord2.setParentId(Integer.parseInt(tags.getJSONObject(t).getString("ptag_cat")));
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "execute: ", e);
                            }
                        }
                    });
                }
                Log.e(TAG, "manage_tags_data: " + realm.where(FlagRecord.class).findAll().size());
            } else {
                Log.e(TAG, "manage_tags_data: ElsE : " + realmResults.size());
            }

        } catch (JSONException e) {
            Log.e(TAG, "manage_tags_data: ", e);
        } finally {
            realm.close();
        }
    }

    /**
     * Also runs on the background thread with its own Realm instance, and writes only when the
     * table is empty. Each city becomes one record that also carries its state's id and name, so a
     * state with no cities gets no record and never appears in the state list.
     */
    private void cacheStatesAndCities() {
        JSONArray locations;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TextNumberRecord> textNumberRecords = realm.where(TextNumberRecord.class).findAll();
        if (textNumberRecords.size() == 0) {
            try {
                locations = initData.getJSONArray("states");
                int catsCount = locations.length();
                for (int i = 0; i < catsCount; i++) {
                    JSONObject state = locations.getJSONObject(i);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                // one record per city, holding its state too
                                if (state.getJSONArray("cities").length() > 0) {
                                    int citiesCount = state.getJSONArray("cities").length();
                                    for (int j = 0; j < citiesCount; j++) {
                                        TextNumberRecord textNumberRecord = realm.createObject(TextNumberRecord.class);
                                        JSONObject city = state.getJSONArray("cities").getJSONObject(j);
                                        textNumberRecord.setStateId(Integer.valueOf(state.getString("state_id")));
                                        textNumberRecord.setStateName(state.getString("state_name"));
                                        textNumberRecord.setCityId(Integer.valueOf(city.getString("city_id")));
                                        textNumberRecord.setCityName(city.getString("city_name"));
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "execute: ", e);
                            }
                        }
                    });
                    RealmResults<TextNumberRecord> results = realm.where(TextNumberRecord.class).findAll();
                }
            } catch (JSONException e) {
                Log.e(TAG, "manage_cities_data: ", e);
            }
        }
        realm.close();
    }

    /**
     * Level 0 lists states through distinct state_id, one record per state; any other value is
     * taken as a state id and lists that state's cities. For example, tapping the state with id 8
     * calls loadLocations(8). An empty result leaves the previous rows in place, and the sheet's
     * scroll is reset first.
     */
    private void loadLocations(int level) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        bottomSheetView.setScrollY(0);
        RealmQuery<TextNumberRecord> query;
        if (level == 0) {
            locationTitle.setText("لیست استان ها");
            query = realm.where(TextNumberRecord.class).distinct("state_id");
        } else {
            locationTitle.setText("لیست شهر ها");
            query = realm.where(TextNumberRecord.class).equalTo("state_id", level);
        }
        RealmResults<TextNumberRecord> realmResults = query.findAll();

        if (realmResults.size() > 0) {
            cityListContainer.removeAllViews();
            if (level == 0) {
                int textNumbers = realmResults.size();
                for (int c = 0; c < textNumbers; c++) {
                    // For states the row id is the state id. For cities it is the city id.
                    addLocationRow(realmResults.get(c).getStateName(), "", realmResults.get(c).getStateId(), true);
                }
            } else {
                int textNumbers = realmResults.size();
                for (int c = 0; c < textNumbers; c++) {
                    addLocationRow(realmResults.get(c).getStateName(), realmResults.get(c).getCityName(), realmResults.get(c).getCityId(), false);
                }
            }
        }
    }

    /**
     * Sets isStateLevel on every row, so after a load it reflects the kind of list shown. A state
     * row drills into its cities. A city row sets stateId and cityId, writes "state , city" in the
     * location field in the same format fillUserData uses, clears its error and collapses the
     * sheet.
     */
    private void addLocationRow(String stateName, String cityName, int id, boolean isState) {

        View itemView = LayoutInflater.from(this).inflate(R.layout.row_location_item, null);

        RelativeLayout container = itemView.findViewById(R.id.item_container);
        TextView title = itemView.findViewById(R.id.item_title);
        ImageView arrowImage = itemView.findViewById(R.id.item_arrow);
        if (isState) {
            isStateLevel = true;
            title.setText(stateName);
        } else {
            isStateLevel = false;
            title.setText(cityName);
            arrowImage.setVisibility(View.INVISIBLE);
        }

        cityListContainer.addView(itemView);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isState) {
                    loadLocations(id);
                } else {
                    String fullTitle = stateName + " , " + cityName;
                    // stateId is set together with cityId, from the state stored with the city.
                    stateId = realm.where(TextNumberRecord.class).equalTo("city_id", id).findFirst().getStateId() + "";
                    cityId = id + "";
                    locationInput.setError(null);
                    locationInput.setText(fullTitle);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * doInBackground runs both cache methods off the UI thread, and onPostExecute, on the UI
     * thread, builds the tag tree and prefills the form from the records just cached. The task has
     * no result value.
     */
    private class LoadDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            loadDataInBackground(params);
            return null;
        }

        protected void loadDataInBackground(String... params) {
            cacheCategories();
            cacheStatesAndCities();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            applyLoadedData(result);
        }

        protected void applyLoadedData(String result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadCategories();
                    fillUserData();
                }
            });
        }
    }

    /**
     * Copies each user field that is not JSON null into its input and its matching form field. A
     * missing key throws at get() and stops the rest of the prefill. If the cached city for
     * user_city is found, it shows "state , city" and sets stateId; otherwise cityId may be set
     * while stateId stays null, and validateForm then asks for a location.
     */
    private void fillUserData() {
        try {
            int state = 0;
            if (!initData.get("user_mobile").toString().contentEquals("null")) {
                mobileInput.setText(initData.getString("user_mobile"));
                mobile = initData.getString("user_mobile");
            }
            if (!initData.get("user_phone").toString().contentEquals("null")) {
                phoneInput.setText(initData.getString("user_phone"));
                phone = initData.getString("user_phone");
            }
            if (!initData.get("company_name").toString().contentEquals("null")) {
                companyInput.setText(initData.getString("company_name"));
                companyName = initData.getString("company_name");
            }
            if (!initData.get("company_address").toString().contentEquals("null")) {
                addressInput.setText(initData.getString("company_address"));
                address = initData.getString("company_address");
            }
            if (!initData.get("user_city").toString().contentEquals("null") && !initData.getString("user_city").isEmpty()) {
                state = Integer.valueOf(initData.getString("user_city"));
                cityId = state + "";
            }
            if (realm == null) {
                realm = Realm.getDefaultInstance();
            }
            // When user_city was absent, state is still 0, so this looks up city_id 0.
            RealmResults<TextNumberRecord> cities = realm.where(TextNumberRecord.class).equalTo("city_id", state).findAll();

            if (cities.size() > 0) {
                locationInput.setText(cities.get(0).getStateName() + " , " + cities.get(0).getCityName());
                // stateId comes from the state id stored alongside the cached city.
                stateId = cities.get(0).getStateId() + "";
            }
        } catch (JSONException e) {
            Log.e(TAG, "manage_user_data: ", e);
        }
    }

    /**
     * Shows a cancelable progress dialog and posts the form. A success reply shows the done
     * message; an error reply, unparsable JSON or a network failure shows a toast. Every callback
     * dismisses the dialog and stops the queue. Cancelling the dialog only hides it; the request
     * continues.
     */
    private void submitRequest() {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = getResources().getString(R.string.api_link) + "/api/send_price_request/";
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("در حال ثبت درخواست ...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getString("response").contentEquals("success")) {
                        showAlreadyRequested();
                    } else if (result.getString("response").contentEquals("error")) {
                        Log.e(TAG, "onResponse: " + response);
                        Toast.makeText(Request4_add_price.this, "مشکلی پیش آمده است، اطلاعات خود را بررسی و دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    Toast.makeText(Request4_add_price.this, "مشکلی پیش آمده است، اطلاعات خود را بررسی و دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
                queue.stop();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);

                Toast.makeText(Request4_add_price.this, "مشکلی پیش آمده است، اطلاعات خود را بررسی و دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                queue.stop();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", sessionManager.getToken());
                return params;
            }

            // Volley calls this when it builds the body, so it sends the values that validateForm
            // and collectSelectedRows copied into the fields just before.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // ArrayList's toString gives the bracket form; one row with price "100", tag 12
                // and unit "3" is sent as [[100, 12, 3]].
                params.put("rows_data", rowsData.toString());
                params.put("center_id", centerId);
                params.put("pstate", stateId);
                params.put("pcity", cityId);
                params.put("pname", companyName);
                params.put("pmobile", mobile);
                params.put("pphone", phone);
                params.put("paddress", address);
                params.put("pdesc", description);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volery_timeout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Returns true when any check fails. It checks every field instead of stopping at the first
     * failure, so all errors show at once, and it copies each valid value into its form field.
     * Errors on the center, company and mobile fields scroll step four back to the top.
     */
    private boolean validateForm() {
        boolean invalid = false;
        if (centerSpinner.getSelectedItemPosition() == 0) {
            stateError.setVisibility(View.VISIBLE);
            invalid = true;
            stepFourPanel.smoothScrollTo(0, 0);
        } else {
            stateError.setVisibility(View.GONE);
            // the first spinner item is the "-" placeholder
            centerId = (String) centerIds.get(centerSpinner.getSelectedItemPosition() - 1);
        }
        if (companyInput.getText().toString().length() == 0) {
            companyInputLayout.setError("نام مرکز خود را وارد کنید.");
            invalid = true;
            stepFourPanel.smoothScrollTo(0, 0);
        } else {
            companyName = companyInput.getText().toString();
        }
        // The length < 11 test also covers an empty field; for example, ten digits are rejected
        // and eleven are accepted.
        if (mobileInput.getText().toString().length() == 0 || mobileInput.getText().toString().length() < 11) {
            mobileInputLayout.setError("شماره موبایل را صحیح وارد کنید.");
            invalid = true;
            stepFourPanel.smoothScrollTo(0, 0);
        } else {
            mobile = mobileInput.getText().toString();
        }
        if (addressInput.getText().toString().length() == 0) {
            addressInputLayout.setError("آدرس مرکز خود را وارد کنید.");
            invalid = true;
        } else {
            address = addressInput.getText().toString();
        }
        // The phone is optional, so an empty field becomes an empty string instead of failing.
        if (phoneInput.getText().toString().length() == 0) {
            phone = "";
        } else {
            phone = phoneInput.getText().toString();
        }
        // A city pick sets both ids together, but fillUserData can set cityId alone, so both are
        // checked.
        if (stateId == null || cityId == null) {
            locationInput.setError("استان و شهر خود را انتخاب کنید.");
            invalid = true;
        }
        return invalid;
    }
}
