/*
 * Drives a form screen that creates a new ad or edits an existing one. onCreate reads the mode and
 * the edited id, then a chain of Volley loads runs in order: categories, then provinces with their
 * cities, then the ad itself only when editing, whose fields fillForm copies into the views. The
 * category and location pickers share one bottom sheet, rebuild its list at each step and write
 * the chosen ids into shared fields. Each attachment is uploaded through OkHttp as soon as it is
 * picked, and only the path the server returns is kept. sendPost checks the required fields and
 * posts everything, ids and path lists included.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import session.SessionManager;

import app.dailyprices.AttachSheet;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new ad of the type page_mode (1 sell, 2 auction, 3 buy: the ad types of the server's
 * lists), or for changing the ad edit_post_id, whose own type then wins. Categories and provinces
 * with their cities come from the server and are picked in a bottom sheet. Pictures and files are
 * picked through AttachSheet and uploaded at once; the ad is sent with their server paths.
 */
public class New_post extends AppCompatActivity {
    /**
     * Indexed by ad type, so typeNames[pageMode] gives the label; the blank entry at 0 keeps the
     * three names on 1..3, and fillForm turns the server's type name back into its number by its
     * index here.
     */
    private String[] typeNames = {"", "فروش", "مزایده", "خرید"};
    /**
     * The unit texts themselves are sent as agahi_price_unit, and fillForm selects an edited ad's
     * unit by its position in this same list, so the spinner order and these texts must match the
     * server's.
     */
    private List<String> priceUnits = Arrays.asList("تومان / کیلو", "تومان / تن", "تومان", "توافقی");
    /**
     * Same rule as priceUnits, for agahi_weight_unit.
     */
    private List<String> weightUnits = Arrays.asList("تن", "کیلو", "نامحدود");
    /**
     * Ad type 1..3; onCreate forces anything else to 1, and fillForm may replace it with the
     * edited ad's own type.
     */
    private int pageMode = 1;
    /**
     * 0 means a new ad; any positive id switches the loads, the title, the endpoint and the
     * agahi_id parameter to editing.
     */
    private int editPostId = 0;
    /**
     * 0 means nothing chosen yet; sendPost refuses to send while categoryId or cityId is 0. Both
     * the city picker and fillForm set stateId and cityId side by side.
     */
    private int categoryId = 0, stateId = 0, cityId = 0;
    /**
     * The category list's data (an object keyed "0".."n-1") and the provinces with their cities.
     */
    private JSONObject categories;
    /**
     * Filled by loadStates; each element holds state_id, state_name and a cities array of city_id
     * and city_name objects, read by fillForm and the location sheet.
     */
    private JSONArray states;
    /**
     * Paths of uploaded or already attached items in the order added; sendPost sends each list as
     * a JSON array.
     */
    private ArrayList<String> imagePaths = new ArrayList<>(), filePaths = new ArrayList<>();
    private SessionManager session;
    /**
     * Used here only for the device id and the hash that the province request sends.
     */
    private Enter_phone_number hashHelper;
    private TextView titleText, categoryText, locationText, startDateText, endDateText, sheetTitle;
    private EditText titleInput, priceInput, weightInput, descInput;
    private Spinner priceUnitSpinner, weightUnitSpinner;
    private LinearLayout datesLayout, errorLayout, sheetList, attachmentList;
    private ScrollView form;
    private ProgressBar progressBar;
    private Button submitButton, retryButton;
    private View sheetView;
    private NestedScrollView sheetScroll;
    /**
     * One sheet serves the category, province and city lists; expanded shows it, collapsed hides
     * it, and onBackPressed collapses it before leaving.
     */
    private BottomSheetBehavior sheetBehavior;
    private RequestQueue requestQueue;

    /**
     * Must run after setContentView and before any load: it creates the session and request queue
     * the requests use, and showType needs titleText and datesLayout already found.
     */
    private void initViews() {
        session = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);
        hashHelper = new Enter_phone_number();
        titleText = findViewById(R.id.new_post_title);
        form = findViewById(R.id.new_post_form);
        progressBar = findViewById(R.id.new_post_progress);
        errorLayout = findViewById(R.id.new_post_error);
        retryButton = findViewById(R.id.new_post_retry);
        titleInput = findViewById(R.id.new_post_title_input);
        categoryText = findViewById(R.id.new_post_category);
        locationText = findViewById(R.id.new_post_location);
        priceInput = findViewById(R.id.new_post_price);
        priceUnitSpinner = findViewById(R.id.new_post_price_unit);
        weightInput = findViewById(R.id.new_post_weight);
        weightUnitSpinner = findViewById(R.id.new_post_weight_unit);
        datesLayout = findViewById(R.id.new_post_dates);
        startDateText = findViewById(R.id.new_post_start_date);
        endDateText = findViewById(R.id.new_post_end_date);
        descInput = findViewById(R.id.new_post_desc);
        attachmentList = findViewById(R.id.new_post_attachments);
        submitButton = findViewById(R.id.new_post_submit);
        sheetView = findViewById(R.id.new_post_sheet);
        sheetBehavior = BottomSheetBehavior.from(sheetView);
        sheetTitle = findViewById(R.id.new_post_sheet_title);
        sheetScroll = findViewById(R.id.new_post_sheet_scroll);
        sheetList = findViewById(R.id.new_post_sheet_list);

        ArrayAdapter<String> priceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, priceUnits);
        priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceUnitSpinner.setAdapter(priceAdapter);
        ArrayAdapter<String> weightAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, weightUnits);
        weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weightUnitSpinner.setAdapter(weightAdapter);
        // pageMode has already been range-checked by onCreate, so typeNames[pageMode] cannot go
        // out of bounds here.
        showType();
        setListeners();
    }

    /**
     * Title and auction dates follow pageMode, which an edited ad may change.
     */
    private void showType() {
        // Example: editing an auction (pageMode 2) shows the edit prefix followed by typeNames[2].
        if (editPostId > 0)
            titleText.setText("ویرایش آگهی " + typeNames[pageMode]);
        else
            titleText.setText("ثبت آگهی " + typeNames[pageMode]);
        // Start and end dates are asked for, checked and sent only for auctions.
        datesLayout.setVisibility(pageMode == 2 ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {
        // Retry restarts the whole chain from categories, since a failure may have come from any
        // of the three loads.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCategories();
            }
        });
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 opens the root level of the category tree.
                showCategories(0);
            }
        });
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStates();
            }
        });
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(startDateText);
            }
        });
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(endDateText);
            }
        });
        findViewById(R.id.new_post_sheet_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        findViewById(R.id.new_post_add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picture button passes 1 and the file button 2; the pick comes back through
                // onActivityResult.
                new AttachSheet(1).show(getSupportFragmentManager(), "attach");
            }
        });
        findViewById(R.id.new_post_add_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AttachSheet(2).show(getSupportFragmentManager(), "attach");
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPost();
            }
        });
    }

    /**
     * Each of showLoading, showForm and showError makes exactly one of the progress bar, the form
     * and the error panel visible.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        form.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showForm() {
        progressBar.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        form.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A load that gets no answer shows the error panel with its retry.
     */
    private final Response.ErrorListener loadErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("New_post", "onErrorResponse: ", error);
            showError();
        }
    };

    /**
     * First of the loads: categories, then provinces, then (when editing) the ad itself.
     */
    private void loadCategories() {
        showLoading();
        // The form stays hidden until the chain ends in showForm or showError.
        String url = getResources().getString(R.string.base_url) + "/api/category_list/";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a "success" answer continues the chain; any other value, or a missing
                    // key that throws JSONException, ends it on the error panel.
                    if (jsonObject.getString("response").contentEquals("success")) {
                        // Kept as the object keyed by index, which showCategories, hasChildren and
                        // fillForm walk with string keys.
                        categories = jsonObject.getJSONObject("data");
                        loadStates();
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    Log.e("New_post", "onResponse: ", e);
                    showError();
                }
            }
        }, loadErrorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The session token goes in the iztoken header, as in loadPost, sendPost and
                // upload.
                headers.put("iztoken", session.getToken());
                return headers;
            }
        };
        // The timeout comes from the timeout integer resource, while retry count and backoff stay
        // at Volley's defaults; each Volley request here gets the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Second load, started only from a successful category answer; unlike the other calls it sends
     * package name and device id as form fields and a hash header instead of the token.
     */
    private void loadStates() {
        String url = getResources().getString(R.string.base_url) + "/api/states/with_city/";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // No response field is checked here: a missing data array throws and shows the
                    // error panel.
                    states = new JSONObject(response).getJSONArray("data");
                    // The edited ad is loaded last because fillForm needs both categories and
                    // states to turn names into ids.
                    if (editPostId > 0)
                        loadPost();
                    else
                        showForm();
                } catch (JSONException e) {
                    Log.e("New_post", "onResponse: ", e);
                    showError();
                }
            }
        }, loadErrorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("package_name", getPackageName());
                params.put("device_id", hashHelper.getDeviceId(New_post.this));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("hash", hashHelper.getHash(New_post.this));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Reads the ad back as the detail screen does, by names; category, province and city are
     * found by name in the loaded lists.
     */
    private void loadPost() {
        // GET with the id in the path, e.g. id 57 requests /api/agahi/57 under base_url.
        String url = getResources().getString(R.string.base_url) + "/api/agahi/" + editPostId;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("response").contentEquals("success")) {
                        // fillForm runs before showForm so the form appears already filled; a
                        // JSONException thrown partway through fillForm shows the error panel
                        // instead.
                        fillForm(jsonObject.getJSONObject("data").getJSONObject("agahi"));
                        showForm();
                    } else {
                        showError();
                    }
                } catch (JSONException e) {
                    Log.e("New_post", "onResponse: ", e);
                    showError();
                }
            }
        }, loadErrorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("iztoken", session.getToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Throws JSONException when a required key is missing, and loadPost then shows the error
     * panel.
     */
    private void fillForm(JSONObject post) throws JSONException {
        // Turns the type name back into its number, e.g. the auction name gives 2. An unknown name
        // gives -1 and an empty one 0, and both keep the page_mode from the intent.
        int type = Arrays.asList(typeNames).indexOf(post.getString("agahi_type"));
        if (type > 0)
            pageMode = type;
        showType();
        titleInput.setText(post.getString("agahi_title"));
        // Every category is checked without stopping, so if two share the ad's name the later one
        // wins; with no match categoryId stays 0 and the user must pick one before sending.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject("" + i);
            if (category.getString("cat_name").contentEquals(post.getString("agahi_cat"))) {
                categoryId = Integer.parseInt(category.getString("cat_id"));
                categoryText.setText(category.getString("cat_name"));
            }
        }
        // A city is matched only inside the province with the same name, so cities of the same
        // name in other provinces are skipped.
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.getJSONObject(i);
            if (!state.getString("state_name").contentEquals(post.getString("state_name")))
                continue;
            JSONArray cities = state.getJSONArray("cities");
            for (int c = 0; c < cities.length(); c++) {
                if (cities.getJSONObject(c).getString("city_name").contentEquals(post.getString("city_name"))) {
                    stateId = Integer.parseInt(state.getString("state_id"));
                    cityId = Integer.parseInt(cities.getJSONObject(c).getString("city_id"));
                    locationText.setText(state.getString("state_name") + " , " + cities.getJSONObject(c).getString("city_name"));
                }
            }
        }
        // "-" and "null" stand for no value.
        String price = post.getString("agahi_price_value");
        // Example: a price of "-" leaves the field empty, and if it stays empty sendPost sends "-"
        // again.
        if (!price.contentEquals("-") && !price.contentEquals("null"))
            priceInput.setText(price);
        // A unit text that is not in priceUnits leaves the spinner on its first entry.
        if (priceUnits.contains(post.getString("agahi_price_unit")))
            priceUnitSpinner.setSelection(priceUnits.indexOf(post.getString("agahi_price_unit")));
        String weight = post.getString("agahi_weight");
        if (!weight.contentEquals("-") && !weight.contentEquals("null"))
            weightInput.setText(weight);
        if (weightUnits.contains(post.getString("agahi_weight_unit")))
            weightUnitSpinner.setSelection(weightUnits.indexOf(post.getString("agahi_weight_unit")));
        String desc = post.getString("agahi_desc_nohtml");
        // Unlike price and weight, only "-" counts as empty here.
        if (!desc.contentEquals("-"))
            descInput.setText(desc);
        // Dates are filled only for auctions, the only type whose date row is visible.
        if (pageMode == 2) {
            startDateText.setText(post.getString("agahi_start_date"));
            endDateText.setText(post.getString("agahi_end_date"));
        }
        // Pictures and files are listed as the ad page reads them ("-" when none), kept by their paths.
        String serverAddress = getResources().getString(R.string.base_url);
        // optJSONArray gives null when the value is not an array, such as the "-" for none, and
        // the loops then add nothing.
        JSONArray images = post.optJSONArray("agahi_images"), files = post.optJSONArray("agahi_files");
        // Stripping base_url turns a full address into a path relative to it, e.g. base_url +
        // "/u/a.jpg" becomes "/u/a.jpg"; pictures go to imagePaths and files to filePaths.
        for (int i = 0; images != null && i < images.length(); i++)
            addAttachment(images.getJSONObject(i).getString("afile_file_src").replace(serverAddress, ""), false);
        for (int i = 0; files != null && i < files.length(); i++)
            addAttachment(files.getJSONObject(i).getString("afile_file_src").replace(serverAddress, ""), true);
    }

    /**
     * Lists the children of parentId (0 = the roots). A category with children opens its own
     * list; one without is chosen.
     */
    private void showCategories(int parentId) {
        // The sheet is cleared and scrolled to the top so each level starts fresh.
        sheetList.removeAllViews();
        sheetScroll.setScrollY(0);
        sheetTitle.setText("انتخاب دسته بندی");
        try {
            for (int i = 0; i < categories.length(); i++) {
                final JSONObject category = categories.getJSONObject("" + i);
                // Example: with parentId 0 only root categories are listed; tapping a root with id
                // 4 and children calls this again with 4.
                if (parentOf(category) != parentId)
                    continue;
                final int id = Integer.parseInt(category.getString("cat_id"));
                final String name = category.getString("cat_name");
                // Worked out while listing, so a tap only decides between going one level down and
                // choosing.
                final boolean hasChildren = hasChildren(id);
                addSheetItem(name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (hasChildren) {
                            showCategories(id);
                        } else {
                            categoryId = id;
                            categoryText.setText(name);
                            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("New_post", "showCategories: ", e);
        }
        // Called at every level; on nested levels the sheet is already expanded.
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * A JSON null parent is a root, as in the category screens.
     */
    private int parentOf(JSONObject category) throws JSONException {
        // The value is read through toString because a JSON null reads as the text "null"; any
        // other value must parse as an int.
        if (category.get("cat_parent").toString().contentEquals("null"))
            return 0;
        return Integer.parseInt(category.getString("cat_parent"));
    }

    /**
     * Scans all categories on each call, so listing a level costs one full pass for every listed
     * item.
     */
    private boolean hasChildren(int id) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            if (parentOf(categories.getJSONObject("" + i)) == id)
                return true;
        }
        return false;
    }

    private void showStates() {
        sheetList.removeAllViews();
        sheetScroll.setScrollY(0);
        sheetTitle.setText("لیست استان ها");
        try {
            for (int i = 0; i < states.length(); i++) {
                final JSONObject state = states.getJSONObject(i);
                // Tapping a province only opens its cities; nothing is stored until a city is
                // chosen.
                addSheetItem(state.getString("state_name"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCities(state);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("New_post", "showStates: ", e);
        }
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The sheet is not expanded here; it is still open from showStates.
     */
    private void showCities(final JSONObject state) {
        sheetList.removeAllViews();
        sheetScroll.setScrollY(0);
        sheetTitle.setText("لیست شهر ها");
        try {
            JSONArray cities = state.getJSONArray("cities");
            for (int c = 0; c < cities.length(); c++) {
                final JSONObject city = cities.getJSONObject(c);
                addSheetItem(city.getString("city_name"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Both ids come from the tapped city and the province it was listed
                            // under, so the pair always belongs together.
                            stateId = Integer.parseInt(state.getString("state_id"));
                            cityId = Integer.parseInt(city.getString("city_id"));
                            locationText.setText(state.getString("state_name") + " , " + city.getString("city_name"));
                        } catch (JSONException e) {
                            Log.e("New_post", "onClick: ", e);
                        }
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("New_post", "showCities: ", e);
        }
    }

    private void addSheetItem(String text, View.OnClickListener listener) {
        // Inflated with attachToRoot false and then added by hand, so the row gets layout
        // parameters from sheetList.
        TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.new_post_list_item, sheetList, false);
        item.setText(text);
        item.setOnClickListener(listener);
        sheetList.addView(item);
    }

    /**
     * Keeps the path for sendPost and shows a row with only the last path segment, e.g.
     * "/u/x/pic.png" shows "pic.png"; a path without "/" is shown whole, since lastIndexOf gives
     * -1 and the substring starts at 0.
     */
    private void addAttachment(String path, boolean isFile) {
        (isFile ? filePaths : imagePaths).add(path);
        TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.new_post_list_item, attachmentList, false);
        item.setText((isFile ? "فایل: " : "تصویر: ") + path.substring(path.lastIndexOf("/") + 1));
        attachmentList.addView(item);
    }

    /**
     * Sends the file to the uploader as ProfilePhotoSheet sends the profile picture (multipart
     * "uploadfile", named by its last path segment) and lists the path the server answers. A failed
     * upload is told and adds nothing.
     */
    private void upload(File file, final boolean isFile) {
        // Not cancelable, so the form cannot be used until uploaded dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(isFile ? "در حال ارسال فایل ..." : "در حال ارسال تصویر ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The type comes from the file extension, e.g. "doc.pdf" gives application/pdf; an unknown
        // or missing extension falls back to image/jpeg, for files too.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));
        if (type == null)
            type = "image/jpeg";
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uploadfile", file.getName(), RequestBody.create(MediaType.parse(type), file)).build();
        okhttp3.Request request = new okhttp3.Request.Builder().url(getResources().getString(R.string.base_url) + "/api/uploader/")
                .post(body)
                .addHeader("iztoken", session.getToken())
                .build();
        // OkHttp runs these callbacks off the main thread, so both routes hand over to uploaded,
        // which switches to the main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("New_post", "onFailure: ", e);
                uploaded(null, isFile, progressDialog);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Stays null unless the answer parses and says success, so any other answer counts
                // as a failed upload.
                String path = null;
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getString("response").contentEquals("success"))
                        path = jsonObject.getString("path");
                } catch (JSONException | IOException e) {
                    Log.e("New_post", "onResponse: ", e);
                }
                uploaded(path, isFile, progressDialog);
            }
        });
    }

    /**
     * Back on the main thread: lists the uploaded path, or (null) says the upload failed.
     */
    private void uploaded(final String path, final boolean isFile, final ProgressDialog progressDialog) {
        // The dialog, the list and the toast may only be touched on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (path != null)
                    addAttachment(path, isFile);
                else
                    Toast.makeText(New_post.this, "ارسال فایل انجام نشد، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * AttachSheet's picks: 4 (gallery) and 3 (camera) bring a picture, 5 a file, each as a Uri
     * that PickiT turns into a readable path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 3, 4 and 5 with an OK result and an intent are handled; a cancelled
        // pick or any other code does nothing.
        if (resultCode != RESULT_OK || data == null || requestCode < 3 || requestCode > 5)
            return;
        // Gallery and camera picks go to imagePaths; only 5 goes to filePaths.
        final boolean isFile = requestCode == 5;
        // PickiT resolves the Uri to a path and reports through PickiTonCompleteListener; the
        // other callbacks are left empty.
        new PickiT(this, new PickiTCallbacks() {
            @Override
            public void PickiTonUriReturned() {}
            @Override
            public void PickiTonStartListener() {}
            @Override
            public void PickiTonProgressUpdate(int progress) {}
            @Override
            public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason) {
                // On failure nothing is uploaded, and the same message as for a failed upload is
                // shown.
                if (wasSuccessful)
                    upload(new File(path), isFile);
                else
                    Toast.makeText(New_post.this, "ارسال فایل انجام نشد، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
            }
        }, this).getPath(data.getData(), Build.VERSION.SDK_INT);
    }

    /**
     * Writes the chosen day as "1403/09/25" into target.
     */
    private void pickDate(final TextView target) {
        // Years are limited to 1400..1410 of the Persian calendar.
        new PersianDatePickerDialog(this)
                .setPositiveButtonString("تایید")
                .setNegativeButton("انصراف")
                .setMinYear(1400)
                .setMaxYear(1410)
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate date) {
                        // Zero-padded with Locale.ROOT so the digits stay ASCII, e.g. year 1402,
                        // month 3, day 7 gives "1402/03/07".
                        target.setText(String.format(Locale.ROOT, "%04d/%02d/%02d",
                                date.getPersianYear(), date.getPersianMonth(), date.getPersianDay()));
                    }

                    @Override
                    public void onDismissed() {
                    }
                })
                .show();
    }

    /**
     * Sends the form to add_agahi, or to edit_agahi with agahi_id when editing. An empty price or
     * weight is sent as "-".
     */
    private void sendPost() {
        // The title is read and captured now; the other fields are read later in getParams.
        final String title = titleInput.getText().toString().trim();
        // Example: an auction with a title, category and city but no end date is stopped here, and
        // the message adds the auction dates. stateId is not checked because choosing a city sets
        // it too.
        if (title.length() == 0 || categoryId == 0 || cityId == 0
                || (pageMode == 2 && (startDateText.length() == 0 || endDateText.length() == 0))) {
            Toast.makeText(this, "لطفا عنوان، دسته بندی، استان و شهر" + (pageMode == 2 ? " و تاریخ‌های مزایده" : "") + " را وارد کنید.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks the form while the request runs; both listeners dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("در حال ارسال آگهی ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Editing posts to edit_agahi and a new ad to add_agahi; only the edit sends agahi_id.
        String url = getResources().getString(R.string.base_url) + (editPostId > 0 ? "/api/edit_agahi/" : "/api/add_agahi/");
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("response").contentEquals("success")) {
                        Toast.makeText(New_post.this, editPostId > 0 ? "آگهی شما ویرایش شد." : "آگهی شما ثبت شد.", Toast.LENGTH_SHORT).show();
                        // Only a success closes the screen; otherwise the form stays so the user
                        // can correct it and send again.
                        finish();
                    } else {
                        // The server's error_text is shown as it is; if it is missing, the
                        // JSONException branch shows the general message.
                        Toast.makeText(New_post.this, jsonObject.getString("error_text"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("New_post", "onResponse: ", e);
                    Toast.makeText(New_post.this, "خطایی رخ داده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("New_post", "onErrorResponse: ", error);
                progressDialog.dismiss();
                Toast.makeText(New_post.this, "خطایی رخ داده است، لطفا دوباره امتحان کنید.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("iztoken", session.getToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the request body, after the checks in sendPost.
                String price = priceInput.getText().toString().trim();
                String weight = weightInput.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                if (editPostId > 0)
                    params.put("agahi_id", "" + editPostId);
                params.put("agahi_type", "" + pageMode);
                params.put("agahi_title", title);
                params.put("agahi_cat", "" + categoryId);
                params.put("agahi_state", "" + stateId);
                params.put("agahi_city", "" + cityId);
                params.put("agahi_price_value", price.length() > 0 ? price : "-");
                // Units are sent as the selected spinner text, not as an index.
                params.put("agahi_price_unit", priceUnitSpinner.getSelectedItem().toString());
                params.put("agahi_weight", weight.length() > 0 ? weight : "-");
                params.put("agahi_weight_unit", weightUnitSpinner.getSelectedItem().toString());
                params.put("agahi_desc", descInput.getText().toString().trim());
                // Ads other than auctions send empty dates.
                params.put("agahi_start_date", pageMode == 2 ? startDateText.getText().toString() : "");
                params.put("agahi_end_date", pageMode == 2 ? endDateText.getText().toString() : "");
                // The path lists go as JSON array text, e.g. two images become a two-element
                // array, and none gives [].
                params.put("agahi_images", new JSONArray(imagePaths).toString());
                params.put("agahi_files", new JSONArray(filePaths).toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker sheet; only a second press leaves the screen.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        // Forces a right-to-left layout for the Persian texts.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Defaults: a missing page_mode gives a sell ad, and a missing edit_post_id a new one.
            pageMode = bundle.getInt("page_mode", 1);
            editPostId = bundle.getInt("edit_post_id", 0);
        }
        // Only the three ad types are known; anything else is taken as a sell ad.
        if (pageMode < 1 || pageMode > 3)
            pageMode = 1;
        // initViews must come first: it builds the queue and the views that loadCategories uses.
        initViews();
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the screen is destroyed.
        requestQueue.stop();
    }
}
