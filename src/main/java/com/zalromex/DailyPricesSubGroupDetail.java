/*
 * Shows the daily price details for one product group: a table of price tags per category, a list
 * of buyers who posted prices, and a strip of billboard advertisers. onCreate reads the group id
 * and name from the intent extras, binds the views and wires the listeners, then starts two POST
 * requests on one shared Volley queue. The category response fills the tag table and the buyer
 * cards, or switches to the purchase or error layout; the billboard response adds advertiser
 * cards. A bottom sheet lists either provinces or a category tree read from Realm, and choosing a
 * category changes groupId and groupName, which later tag-row taps and retry requests read.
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

import app.dailyprices.SearchBottomSheet;

import session.SessionManager;

import util.DateFormatter;
import util.PriceFormatter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyPricesSubGroupDetail extends AppCompatActivity {

    private static String TAG = "DailyPricesSubGroupDetail";
    private TextView titleText, stateText, selectedTagText, headerTitle, buyersTitle;
    private ImageView infoButton, backButton;
    private Button buyButton;
    private CardView groupCard, tagCard;
    private ScrollView scrollView;
    private SessionManager sessionManager;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button retryButton, purchaseButton;
    private LinearLayout purchaseLayout;
    private LinearLayout companyListLayout, tagListLayout, userListLayout, contentLayout, categoryListLayout;
    private TextView purchaseMessage;
    /**
     * Holds the last parsed category response, set before its "response" field is checked, so it
     * is also set for failure replies.
     */
    private JSONObject dataJson;
    private JSONArray priceCats = new JSONArray(), states= new JSONArray();
    /**
     * Current group id: starts as the "dGroup_id" extra (default 0) and is changed by category
     * picks in the bottom sheet; loadBillboardUsers, loadPriceCategories and the tag-row click
     * handlers read it when they run.
     */
    private int groupId = 0;
    private String groupName = "";
    /**
     * categoryHistory works as a stack of category ids for the sheet's back button:
     * showSubCategories(0) resets it to [0], each drill-down pushes the opened id, and showStates
     * empties it.
     */
    private ArrayList stateNames = new ArrayList(), stateIds= new ArrayList(), categoryHistory= new ArrayList();
    /**
     * Opened from Realm's default instance on each showSubCategories call and closed at the end of
     * that same call.
     */
    private Realm realm;
    private View bottomSheetView;
    private BottomSheetBehavior bottomSheet;
    /**
     * Created lazily by whichever load runs first and reused by the other, so both requests go
     * through one queue.
     */
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_prices_sub_group_detail);
        // Forces right-to-left layout for the whole window, matching the Persian text the screen
        // sets in code.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The extras must be read before initViews, because initViews puts groupName into the
        // buyers title.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getInt("dGroup_id", 0);
            groupName = extras.getString("dGroup", "");
        }
        initViews();
        // Both requests are only queued here; their responses arrive later on the main thread.
        loadBillboardUsers();
        loadPriceCategories();
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Stopping the queue halts its dispatchers, so queued requests are not processed after
            // the activity is destroyed.
            requestQueue.stop();
        }
        super.onDestroy();
    }


    /**
     * A DateFormatter despite its name; addPriceUserCard uses it to format each buyer's update
     * date.
     */
    private DateFormatter priceFormatter = new DateFormatter();
    /**
     * Binds every view the other methods use and then wires the listeners, so it must run before
     * either load starts or any row is added.
     */
    private void initViews() {
        sessionManager = new SessionManager(DailyPricesSubGroupDetail.this);
        progressBar = findViewById(R.id.dpsgd_progressbar_wait);
        purchaseLayout = findViewById(R.id.dpsgd_purchase_layout);
        purchaseMessage = findViewById(R.id.dpsgd_purchase_message);
        purchaseButton = findViewById(R.id.dpsgd_purchase_button);
        errorLayout = findViewById(R.id.dpsgd_error_layout);
        retryButton = findViewById(R.id.dpsgd_retry_button);
        errorLayout.setVisibility(View.GONE);
        infoButton = findViewById(R.id.dpsgd_info_button);
        scrollView = findViewById(R.id.dpsgd_main_scrollview);
        contentLayout = findViewById(R.id.dpsgd_linearlayout);
        titleText = findViewById(R.id.dpsgd_title_text);
        groupCard = findViewById(R.id.dpsgd_state_card);
        stateText = findViewById(R.id.dpsgd_state_text);
        tagCard = findViewById(R.id.dpsgd_tag_card);
        selectedTagText = findViewById(R.id.dpsgd_tag_text);
        companyListLayout = findViewById(R.id.dpsgd_state_listlayout);
        buyButton = findViewById(R.id.dpsgd_buy_button);
        tagListLayout = findViewById(R.id.dpsgd_tag_listlayout);
        userListLayout = findViewById(R.id.dpsgd_buyer_listlayout);
        buyersTitle = findViewById(R.id.dpsgd_buyer_title_text);
        // Built once from the groupName extra; later category picks change groupName but do not
        // redo this title.
        buyersTitle.setText("قیمت خریداران " + groupName);
        bottomSheetView = findViewById(R.id.dpsgd_bottom_sheet);
        // The behavior of the sheet that holds categoryListLayout; the pickers expand it and row
        // taps or the back button collapse it.
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        categoryListLayout = findViewById(R.id.dpsgd_category_listlayout);
        headerTitle = findViewById(R.id.dpsgd_title_text3);
        backButton = findViewById(R.id.dpsgd_backbutton3);
        // The back arrow is always visible; its handler decides between going up a category level
        // and collapsing the sheet.
        backButton.setVisibility(View.VISIBLE);
        setupListeners();
    }

    /**
     * Registers click handlers only; none of them runs a request at registration time.
     */
    private void setupListeners() {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchBottomSheet searchBottomSheet = new SearchBottomSheet("");
                searchBottomSheet.show(getSupportFragmentManager(), "BottomSheet");
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs both loads again, and they read the current groupId, so a category
                // picked in the sheet affects the retried requests.
                loadBillboardUsers();
                loadPriceCategories();
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the in-app WebView on the site's payment page; this button lives in the
                // purchase layout that a "need_purchase" reply shows.
                Intent intent = new Intent(DailyPricesSubGroupDetail.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.base_url) + "/pay/");
                startActivity(intent);
            }
        });
        groupCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sheet with the province list; showStates also empties categoryHistory,
                // so back from there collapses the sheet.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showStates(0);
            }
        });
        tagCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Opens the sheet at the root of the category tree; passing 0 resets
                // categoryHistory to [0] and sets the category header text the back button checks.
                showSubCategories(0);
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the billboard payment page, with pageMode telling the WebView screen which
                // mode to use.
                Intent intent = new Intent(DailyPricesSubGroupDetail.this, WebView.class);
                intent.putExtra("url",
                        getResources().getString(R.string.base_url) + "/pay/billboard/");
                intent.putExtra("pageMode", "buyBillboard");
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While browsing categories, go up one level; otherwise collapse the sheet
                if(categoryHistory.size() > 1 && headerTitle.getText().toString().contentEquals("لیست دسته بندی ها")){
                    // The argument is a primitive int, so this removes by index, the top of the
                    // stack. With history [0, 5, 12], 12 is dropped and category 5 is shown again.
                    categoryHistory.remove((categoryHistory.size() - 1));
                    showSubCategories((int)categoryHistory.get(categoryHistory.size() - 1));
                }
                else {
                    // Reached at the root level ([0]) or when the province list is showing, since
                    // showStates leaves the history empty and sets another header.
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }
    /**
     * Requests the billboard advertisers for the current group and adds one card per entry to
     * companyListLayout.
     */
    private void loadBillboardUsers() {
        // Both loads share one queue and run at once, and their responses may arrive in either
        // order.
        if (requestQueue == null) {
            // Lazy creation lets either load run first, from onCreate or from the retry button.
            requestQueue = Volley.newRequestQueue(DailyPricesSubGroupDetail.this);
        }
        // The group is not in the URL; it goes in the POST form body through getParams.
        String url = getResources().getString(R.string.base_url) + "/api/billboard_price_user/";
        // Shows the loading state. This request never hides the progress bar itself; the category
        // response or an error does.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        Response.Listener<String> responseListener =
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jObjData = new JSONArray(response);
                            // An empty array adds nothing, so the advertiser strip just stays as
                            // it is.
                            if(jObjData.length() > 0) {
                                showBillboardUsers(jObjData);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: ", e);
                        }
                    }

                };
        Response.ErrorListener errorListener =
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed billboard request is only logged and does not show the error
                        // layout; the screen's state depends on the category request.
                        Log.e(TAG, "onErrorResponse: ", error);
                    }
                };
        StringRequest postRequest =
                new StringRequest(
                        Request.Method.POST, url, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        // Both requests send the session token in the "iztoken" header.
                        headers.put("iztoken", sessionManager.getToken());
                        return headers;
                    }
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Sends the group id as a form field, for example groupId 7 becomes
                        // price_cat=7.
                        params.put("price_cat", groupId + "");
                        return params;
                    }
                };
        // Allows 10000 ms per attempt, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }
    /**
     * Requests the price categories, tags and buyer list for the current group, and chooses
     * between content, purchase prompt and error layout from the reply.
     */
    private void loadPriceCategories() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(DailyPricesSubGroupDetail.this);
        }
        // The group id goes in the path, for example groupId 7 gives
        // ".../api/price_search/pscat-7"; this request sends no form body.
        String url = getResources().getString(R.string.base_url) + "/api/price_search/pscat-" + groupId;
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        Response.Listener<String> responseListener =
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObjData = new JSONObject(response);
                            dataJson = jObjData;
                            // Only the exact value "success" counts as success; a missing
                            // "response" key throws and is handled by the catch below.
                            if (jObjData.getString("response").contentEquals("success")) {
                                // renderPriceCategories makes the content visible before the
                                // arrays and buyers are read, so a later parsing failure finds the
                                // scroll view already visible.
                                renderPriceCategories(jObjData.getJSONObject("data"));
                                priceCats = dataJson.getJSONObject("data").getJSONArray("price_cats");
                                states = dataJson.getJSONObject("data").getJSONArray("states");
                                renderPriceUsers(jObjData.getJSONObject("data").getJSONObject("price_users"));
                            }
                            else{
                                // A "need_purchase" failure hides the content, progress and error
                                // views and shows the server's error_text with the purchase
                                // button; any other failure shows the retry layout.
                                if(jObjData.getString("error_name").contentEquals("need_purchase")){
                                    scrollView.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    errorLayout.setVisibility(View.GONE);
                                    purchaseLayout.setVisibility(View.VISIBLE);
                                    purchaseMessage.setText(jObjData.getString("error_text"));
                                }
                                else{
                                    showError();
                                }
                            }
                            // Runs on every branch that completes without an exception, including
                            // the purchase and error ones.
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: ", e);
                            // An error is shown only if nothing was rendered yet; if the
                            // categories were already displayed, a failure on a later key keeps
                            // them on screen.
                            if (scrollView.getVisibility() != View.VISIBLE) {
                                showError();
                            }
                        }
                    }

                };
        Response.ErrorListener errorListener =
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse: ", error);
                        // A network or server error from this request always replaces the screen
                        // with the retry layout.
                        showError();
                    }
                };
        StringRequest postRequest =
                new StringRequest(
                        Request.Method.POST, url, responseListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("iztoken", sessionManager.getToken());
                        return headers;
                    }
                };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(postRequest);
    }

    /**
     * Adds one advertiser card per array entry, in array order. A missing key throws and stops the
     * loop, and cards added before it stay.
     */
    private void showBillboardUsers(JSONArray users) {
        try {
            int stateCount = users.length();
            for (int i = 0; i < stateCount; i++) {
                String city_id = users.getJSONObject(i).getString("pu_user_id");
                String city_name = users.getJSONObject(i).getString("pu_title");
                String city_indeximg = users.getJSONObject(i).getString("state_name");
                String city_countedData = users.getJSONObject(i).getString("city_name");
                String city_image = users.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                String city_level = users.getJSONObject(i).getJSONObject("user_infos").getString("user_level");
                String encrypt_id = users.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();
                // The location line joins state_name and city_name with " - ", so "A" and "B"
                // become "A - B".
                addBillboardUserCard(city_id, city_name, city_indeximg + " - " + city_countedData
                , city_image, city_level, encrypt_id);
            }
        } catch (JSONException e) {
            Log.e(TAG, "manage_billboard_list_data: ", e);
        }
    }

    /**
     * Adds one buyer card per entry in the "data" array of the price_users object; a JSONException
     * stops the loop and keeps the cards already added.
     */
    private void renderPriceUsers(JSONObject users) {
        try {
            JSONArray jsonDataArray = users.getJSONArray("data");
            int userCount = jsonDataArray.length();
            if(userCount > 0){
                for (int i = 0; i < userCount; i++) {
                    String user_id = jsonDataArray.getJSONObject(i).getString("pu_id");
                    String user_name = jsonDataArray.getJSONObject(i).getString("pu_title");
                    String state_name = jsonDataArray.getJSONObject(i).getJSONObject("pu_state").getString("state_name");
                    String city_name = jsonDataArray.getJSONObject(i).getJSONObject("pu_city").getString("city_name");
                    String user_date = jsonDataArray.getJSONObject(i).getString("pu_update_date");
                    String level = jsonDataArray.getJSONObject(i).getJSONObject("user_infos").get("user_level").toString();
                    String company_id = jsonDataArray.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();
                    addPriceUserCard(user_id, user_name, state_name, city_name, user_date, level, company_id);
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "manage_price_users_data: ", e);
        }

    }

    /**
     * Fills tagListLayout with one header row per category followed by one row per price tag, then
     * shows the content even if no category qualified.
     */
    private void renderPriceCategories(JSONObject category) {
        try {
            JSONArray jsonDataArray = category.getJSONArray("price_cats");
            int catCount = jsonDataArray.length();
            int tagCount;
            for (int i = 0; i < catCount; i++) {
                // A category is drawn only if it has a non-empty price_tags array whose first tag
                // has a "prices" object; other categories are skipped with no rows.
                if(jsonDataArray.getJSONObject(i).has("price_tags")) {
                    if(jsonDataArray.getJSONObject(i).getJSONArray("price_tags").length() > 0){
                        if(jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(0).has("prices")){
                            int category_id = Integer.parseInt(jsonDataArray.getJSONObject(i).getString("cat_id"));
                            String category_name = jsonDataArray.getJSONObject(i).getString("cat_name");
                            String category_image = jsonDataArray.getJSONObject(i).getString("cat_indeximg");
                            tagCount = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").length();
                            // Flipped after every tag row, so rows alternate false, true, false;
                            // the header row always gets false because j is 0 there.
                            boolean tableHead = false;
                            for (int j = 0; j < tagCount; j++) {
                                int tag_id = Integer.parseInt(jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getString("ptag_id"));
                                String tag_name = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getString("ptag_name");
                                String minPrice = "", maxPrice = "", wholePrice = "", retailPrice = "", averagePrice = "";
                                if(jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).has("prices")) {
                                    // A JSON null reads back as the text "null", so such a value
                                    // stays an empty string, which addPriceTagRow shows as the
                                    // no-price label.
                                    if (!jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("max_value").toString().contentEquals("null")) {
                                        maxPrice = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("max_value") + "";
                                    }
                                    if (!jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("min_value").toString().contentEquals("null")) {
                                        minPrice = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("min_value") + "";
                                    }
                                    if (!jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("average_value").toString().contentEquals("null")) {
                                        averagePrice = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("average_value") + "";
                                    }
                                    if (!jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null")) {
                                        wholePrice = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("whole_sale_average") + "";
                                    }
                                    if (!jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null")) {
                                        retailPrice = jsonDataArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("retail_sale_average") + "";
                                    }
                                }
                                // A header row precedes the first tag of each category
                                if(j == 0){
                                    addPriceTagRow(true, 0, category_name, "", "", tableHead);
                                }
                                // Only the retail and wholesale averages go into the row.
                                addPriceTagRow(false, tag_id, tag_name, retailPrice, wholePrice, tableHead);
                                tableHead = !tableHead;
                            }
                        }
                    }
                }

            }
            // Reached after all categories are handled, so the table becomes visible only once it
            // is complete.
            showContent();
        } catch (JSONException e) {
            Log.e(TAG, "manage_search_result_data: ", e);
            // A JSONException anywhere leaves the rows already added and replaces the screen with
            // the retry layout.
            showError();
        }
    }
    /**
     * Rebuilds the sheet's list for the children of parent_id from the FlagRecord table in Realm.
     * A parent with no children leaves the current list as it is.
     */
    private void showSubCategories(int parent_id) {
        realm = Realm.getDefaultInstance();
        RealmResults<FlagRecord> allParents = realm.where(FlagRecord.class).equalTo("parent_id", parent_id).findAll();
        // The header text is set for the root call only; the back button compares against this
        // exact text to decide whether it is browsing categories.
        if(parent_id == 0){
            headerTitle.setText("لیست دسته بندی ها");
        }
        if(allParents.size() > 0) {
            // Scrolls the sheet back to the top, since the list is replaced.
            bottomSheetView.setScrollY(0);
            categoryListLayout.removeAllViews();
            // Opening the root starts the back stack again at [0].
            if(parent_id == 0){
                categoryHistory.clear();
                categoryHistory.add(0);
            }
            // This "all categories" row has id 0 and no children, so tapping it sets groupId to 0
            // and closes the sheet.
            addCategoryRow("همه دسته ها", 0, false, false);
            // When the parent itself is a non-tag record, it is listed again as a leaf so the user
            // can pick the level they are viewing.
            RealmResults<FlagRecord> myParent = realm.where(FlagRecord.class).equalTo("id", parent_id).equalTo("tag", false).findAll();
            if(myParent.size() > 0) {
                addCategoryRow(myParent.get(0).getTitle(), myParent.get(0).getId(), false, false);
            }
            int count = allParents.size();
            for (int i = 0; i < count; i++) {
                RealmResults<FlagRecord> subCount = realm.where(FlagRecord.class).equalTo("parent_id", allParents.get(i).getId()).findAll();
                // An arrow and drill-down are shown only for records that have children and are
                // not tags. Tags, and records without children, become leaves, with onlyTag taken
                // from isTag().
                if(subCount.size() > 0 && !allParents.get(i).isTag()){
                    addCategoryRow(allParents.get(i).getTitle(), allParents.get(i).getId(), true, false);
                }
                else {
                    addCategoryRow(allParents.get(i).getTitle(), allParents.get(i).getId(), false, allParents.get(i).isTag());
                }
            }
        }
        // The rows were given plain titles and ids, not Realm objects, so closing here does not
        // affect their click handlers.
        realm.close();
    }

    /**
     * Lists the province rows from the parallel stateNames and stateIds lists, which must stay the
     * same length and order.
     */
    private void showStates(int parent_id) {
        // Emptying the history makes the back button collapse the sheet instead of moving up a
        // category level.
        categoryHistory.clear();
        categoryListLayout.removeAllViews();
        bottomSheetView.setScrollY(0);
        headerTitle.setText("لیست استان ها");
        int stateCount = stateIds.size();
        for (int i = 0; i < stateCount; i++) {
            addStateRow((String)stateNames.get(i), (int)stateIds.get(i));
        }
    }

    private void showContent() {
        scrollView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showError() {
        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
    }
    /**
     * Adds one row to the sheet's list. A row with children drills further down; any other row
     * picks its title and closes the sheet.
     */
    private void addCategoryRow(String title, int category_id, boolean hasChild, boolean onlyTag) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.category_row_layout, null);
        RelativeLayout cardView = convertView.findViewById(R.id.category_rowlayout);
        TextView titleText = convertView.findViewById(R.id.category_title_text);
        ImageView arrowimage = convertView.findViewById(R.id.category_arrow_image);
        titleText.setText(title);
        // INVISIBLE instead of GONE keeps the arrow's space, so titles stay aligned across rows.
        if(!hasChild){
            arrowimage.setVisibility(View.INVISIBLE);
        }
        categoryListLayout.addView(convertView);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drill-down also makes the opened category the current group, so later tag-row
                // taps and retries use it even if the user never taps a leaf.
                if(hasChild){
                    showSubCategories(category_id);
                    // The contains check keeps the id from being pushed twice if the same category
                    // is opened again.
                    if(!categoryHistory.contains(category_id)) {
                        categoryHistory.add(category_id);
                    }
                    groupName = title;
                    groupId = category_id;
                }
                else{
                    selectedTagText.setText(title);
                    if(onlyTag){
                        selectedTagText.setText(title);
                    }
                    else{
                        // Only non-tag leaves change the group; a tag leaf changes the displayed
                        // label only.
                        groupId = category_id;
                        groupName = title;
                    }
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }
    /**
     * Adds a province row with no arrow; tapping it only sets the province label and collapses the
     * sheet, without touching groupId or reloading.
     */
    private void addStateRow(String title, int category_id) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.category_row_layout, null);
        RelativeLayout cardView = convertView.findViewById(R.id.category_rowlayout);
        TextView titleText = convertView.findViewById(R.id.category_title_text);
        ImageView arrowimage = convertView.findViewById(R.id.category_arrow_image);
        titleText.setText(title);
        arrowimage.setVisibility(View.INVISIBLE);
        categoryListLayout.addView(convertView);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateText.setText(title);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    /**
     * Adds an advertiser card to the horizontal company list, with the date hidden and the
     * secondary round view shown.
     */
    private void addBillboardUserCard(String user_id, String user_name, String user_city, String user_image, String user_level, String company_id){
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.user_billboard_row_layout, null);
        CardView cardView = convertView.findViewById(R.id.ubrl_main_cardview);
        TextView userNameText = convertView.findViewById(R.id.ubrl_title_text);
        TextView userCityText = convertView.findViewById(R.id.ubrl_location_text);
        TextView userDayCount = convertView.findViewById(R.id.ubrl_date_text);
        userDayCount.setVisibility(View.INVISIBLE);
        ImageView userLevel = convertView.findViewById(R.id.ubrl_level_image);
        RelativeLayout cardRoundView = convertView.findViewById(R.id.ubrl_secondarycardview);
        cardRoundView.setVisibility(View.VISIBLE);
        CircleImageView userImageView = convertView.findViewById(R.id.ubrl_avatar_image);
        // Names longer than 20 characters are cut to 18 plus "...": a 25-character name becomes 21
        // characters.
        if(user_name.length() > 20){
            user_name = user_name.substring(0, 18) + "...";
        }
        userNameText.setText(user_name);
        userCityText.setText(user_city);
        // The text "null" means no avatar, so the layout's default image stays.
        if(!user_image.contentEquals("null")) {
            Picasso.get().load(getResources().getString(R.string.base_url) + "/" + user_image).into(userImageView);
        }
        // Levels outside these five leave the level image from the layout unchanged.
        switch (user_level){
            case "level_1":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_1));
                break;
            case "level_2":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_2));
                break;
            case "level_3":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_3));
                break;
            case "level_4":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_4));
                break;
            case "level_vip":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_vip));
                break;
        }
        // Opens the user's profile page in the WebView, using the encrypt_id value in the path.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesSubGroupDetail.this, WebView.class);
                intent.putExtra("url",getResources().getString(R.string.base_url) + "/user/" + company_id + "/");
                intent .putExtra("pageMode","company");
                startActivity(intent);
            }
        });
        companyListLayout.addView(convertView);
    }

    /**
     * Adds either a header row or a clickable price row for one tag to tagListLayout; an empty
     * price string shows the grey no-price label instead of a formatted number.
     */
    private void addPriceTagRow(boolean isTitleRow, int tag_id, String tag_name, String retailPrice, String wholePrice, boolean even){
        // This local PriceFormatter shadows the DateFormatter field of the same name within this
        // method.
        PriceFormatter priceFormatter = new PriceFormatter();
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.sub_group_detail_tag_row, null);
        LinearLayout main_layout = convertView.findViewById(R.id.dpsgdtr_main_layout);
        TableRow titlerow = convertView.findViewById(R.id.dpsgdtr_header_layout);
        LinearLayout tag_layout = convertView.findViewById(R.id.dpsgdtr_tag_layout);
        TextView whole_saletitle = convertView.findViewById(R.id.dpsgdtr_whole_sale_text);
        TextView price_titletext = convertView.findViewById(R.id.dpsgdtr_price_text);
        TextView tag_nametext = convertView.findViewById(R.id.dpsgdtr_tag_name_text);
        TextView retail_text = convertView.findViewById(R.id.dpsgdtr_retail_text);
        TextView wholesale_text = convertView.findViewById(R.id.dpsgdtr_whole_sale_tag_text);
        // A header row shows only the table header and gets no click handler.
        if(isTitleRow){
            tag_layout.setVisibility(View.GONE);
            main_layout.setVisibility(View.VISIBLE);
            titlerow.setVisibility(View.VISIBLE);

        }
        else{
            tag_layout.setVisibility(View.VISIBLE);
            main_layout.setVisibility(View.GONE);
            titlerow.setVisibility(View.GONE);
            tag_nametext.setText(tag_name);
            tag_layout.setBackgroundColor(getResources().getColor(R.color.light_blue));
            // Prices that are present are formatted and shown in green; missing ones show the
            // no-price text in dark grey.
            if(!retailPrice.isEmpty()) {
                retail_text.setTextColor(getResources().getColor(R.color.RZgreen));
                retail_text.setText(priceFormatter.format(retailPrice));
            }
            else{
                retail_text.setTextColor(getResources().getColor(R.color.RZdarkGray));
                retail_text.setText("بدون قیمت");
            }
            if(!wholePrice.isEmpty()) {
                wholesale_text.setTextColor(getResources().getColor(R.color.RZgreen));
                wholesale_text.setText(priceFormatter.format(wholePrice));
            }
            else{
                wholesale_text.setTextColor(getResources().getColor(R.color.RZdarkGray));
                wholesale_text.setText("بدون قیمت");
            }
            tag_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DailyPricesSubGroupDetail.this, DailyPricesTagDetail.class);
                    // groupId and groupName are read when the row is tapped, so they reflect the
                    // latest category picked in the sheet, not the group the table was loaded for.
                    intent.putExtra("dGroup_id", groupId);
                    intent .putExtra("dGroup", groupName);
                    intent.putExtra("dTag_id", tag_id);
                    intent .putExtra("dTag", tag_name);
                    startActivity(intent);
                }
            });
        }

        tagListLayout.addView(convertView);
    }

    /**
     * Adds a buyer card to userListLayout with the formatted update date; tapping it opens the
     * buyer's profile page in the WebView.
     */
    private void addPriceUserCard(String user_id, String user_name, String user_state, String user_city, String user_date, String user_level, String company_id){
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.user_billboard_row_layout, null);
        CardView cardView = convertView.findViewById(R.id.ubrl_main_cardview);
        TextView userNameText = convertView.findViewById(R.id.ubrl_title_text);
        TextView userCityText = convertView.findViewById(R.id.ubrl_location_text);
        TextView userDayCount = convertView.findViewById(R.id.ubrl_date_text);
        ImageView userLevel = convertView.findViewById(R.id.ubrl_level_image);
        // Names longer than 24 characters keep their first 24 characters plus "...", so a
        // 30-character name becomes 27 characters.
        if(user_name.length() > 24){
            user_name = user_name.substring(0, 24) + "...";
        }
        userNameText.setText(user_name);
        userCityText.setText(user_state + ", " + user_city);
        // Formats the raw pu_update_date string with the DateFormatter field.
        userDayCount.setText(priceFormatter.format(user_date));
        // As in addBillboardUserCard, an unknown level keeps the layout's default image.
        switch (user_level){
            case "level_1":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_1));
                break;
            case "level_2":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_2));
                break;
            case "level_3":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_3));
                break;
            case "level_4":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_4));
                break;
            case "level_vip":
                userLevel.setImageDrawable(getResources().getDrawable(R.drawable.level_image_vip));
                break;
        }
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesSubGroupDetail.this, WebView.class);
                intent.putExtra("url",getResources().getString(R.string.base_url) + "/user/" + company_id + "/");
                intent .putExtra("pageMode","company");
                startActivity(intent);
            }
        });
        userListLayout.addView(convertView);
    }
}
