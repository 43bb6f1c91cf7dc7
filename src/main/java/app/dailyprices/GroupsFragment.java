/*
 * Shows a category picker in a bottom sheet and, for the chosen category, four lists filled from
 * the server: daily prices, sale ads, buy ads and auction ads, plus a billboard of VIP ads. On
 * each resume, bind_views looks up the views again and resets their listeners. retrieve_groups
 * downloads the category tree, and GroupsLoadTask writes it to the Realm BaseRealmRecord table off
 * the main thread. manage_group_hierarchy then redraws the sheet from that table. Tapping a leaf
 * category stores its id in base_group_id, collapses the sheet and starts four Volley requests,
 * whose callbacks parse JSON and build rows through the add*Item methods. The fields isForGroups,
 * onForm and the lazily built request queue carry state from one lifecycle callback to the next.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.BaseRealmRecord;

import session.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.WebView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends Fragment {

    /**
     * Inflated once in onCreateView, then searched by bind_views on every resume; each view field
     * below is looked up from it again at that point.
     */
    private View rootView;
    private Context context;
    private SessionManager sessionManager;
    /**
     * Used only by manage_group_hierarchy, which opens it on the main thread and closes it before
     * returning; saveCategories uses its own local instance because it runs on another thread.
     */
    private Realm realm;
    /**
     * Built on first use by getRequestQueue and shared by all five retrieve methods; onDestroy
     * stops it and sets it to null, so a later call would build a fresh queue.
     */
    private RequestQueue requestQueue;

    private ScrollView scrollView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorTextView;
    private Button tryAgainButton;

    private FloatingActionButton addAdFloatingActionButton;
    private CardView categoryFilterCardView;
    private TextView sellBuyTextView;
    private TextView priceTextView;
    private TextView buyAdTextView;
    private TextView sellAdTextView;
    private TextView auctionAdTextView;
    private RelativeLayout superVipAdLayout;

    private Button myAgahiButton;
    private LinearLayout superVipAdList;

    private View bottomSheet;
    /**
     * Its state is read in onPause to decide onForm, and set to expanded or collapsed by onResume,
     * the category card and leaf taps.
     */
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout groupCategoryList;
    private TextView groupCategoryTitleTextView;
    private ImageView groupCategoryIcon;

    private LinearLayout CategoryPriceList, CategorySaleList, CategoryBuyList, CategoryAuctionList;
    private TextView PriceListTextView, SaleListTextView, BuyListTextView, AuctionListTextView;

    /**
     * Ids of the groups opened so far in the sheet: reset to just 0 when the top level is drawn
     * with children, and appended to by clickable category taps, which skip ids already present.
     */
    private ArrayList<Integer> groupOrderArray = new ArrayList<>();
    /**
     * The leaf group last picked in the sheet; stays 0 until a pick, so the try-again button
     * fetches the lists for group 0 before any choice.
     */
    private int base_group_id = 0;
    /**
     * Set together with base_group_id from the title of the tapped category row.
     */
    private String base_group_title = "";
    private boolean isForGroups = false;
    /**
     * Holds the VIP array from whichever sale or buy response ran its callback last, since both
     * assign it before drawing the billboard.
     */
    private JSONArray agahiList = new JSONArray();
    /**
     * Starts true so the category sheet opens on the first onResume.
     */
    private boolean onForm = true;
    /**
     * Set in the retrieve_groups callback just before GroupsLoadTask starts, then read by that
     * task on its worker thread through saveCategories.
     */
    private JSONObject groupsList = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_groups, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before retrieve_groups and manage_group_hierarchy, since both depend on
        // context, sessionManager and the view fields that bind_views sets.
        bind_views(rootView);
        // Categories are fetched on each onResume until saveCategories has seeded the table and set
        // isForGroups.
        if (!isForGroups) {
            retrieve_groups();
        }
        // onForm starts true, so the sheet opens on the first onResume. After that it opens only if the
        // sheet was not collapsed when onPause last ran.
        if (onForm) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Draws the top level from whatever the table already holds; on a first start the
            // table is empty, so no rows are added here and the sheet is filled later by
            // GroupsLoadTask.onPostExecute.
            manage_group_hierarchy(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The category sheet is shown again on resume unless it was left collapsed
        int mode = sheetBehavior.getState();
        // For example, an expanded sheet gives true and a collapsed one false; any other state,
        // such as dragging or settling, also counts as open.
        onForm = mode != BottomSheetBehavior.STATE_COLLAPSED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stopping the queue halts its dispatcher threads, and clearing the field lets
            // getRequestQueue create a new queue if a request is made afterwards.
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Lazily creates a single queue bound to the application context rather than the fragment's
     * own context, then hands the same instance to every retrieve call until onDestroy clears it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private void bind_views(View view){
        // Runs on every onResume, so view lookups, listeners and the SessionManager are all redone each
        // time.
        context = getContext();
        // A new SessionManager is made on every resume; each request's getHeaders reads the token
        // from it when Volley sends that request.
        sessionManager = new SessionManager(context);

        scrollView = view.findViewById(R.id.agahiScroll);
        progressBar = view.findViewById(R.id.progressBar);
        errorLayout = view.findViewById(R.id.errorLayout);
        errorTextView = view.findViewById(R.id.errorTextView);
        tryAgainButton = view.findViewById(R.id.tryAgainButton);

        // Hidden on every resume so that an error screen from an earlier failed fetch does not
        // stay up after returning.
        errorLayout.setVisibility(View.GONE);

        addAdFloatingActionButton = view.findViewById(R.id.addAdFloatingActionButton);
        categoryFilterCardView = view.findViewById(R.id.categoryFilterCardView);
        sellBuyTextView = view.findViewById(R.id.sellBuyTextView);
        priceTextView = view.findViewById(R.id.priceTextView);
        buyAdTextView = view.findViewById(R.id.buyTextView);
        sellAdTextView = view.findViewById(R.id.saleTextView);
        auctionAdTextView = view.findViewById(R.id.auctionTextView);
        superVipAdLayout = view.findViewById(R.id.superVipAdLayout);
        // The billboard stays hidden until a sale or buy response brings a non-empty super VIP or
        // VIP list.
        superVipAdLayout.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.superVipAdTitle)).setVisibility(View.INVISIBLE);

        myAgahiButton = view.findViewById(R.id.myAgahiBtn);
        superVipAdList = view.findViewById(R.id.superVipAdList);

        bottomSheet = rootView.findViewById(R.id.bottomSheet);
        // BottomSheetBehavior.from throws if the view is not a child of a CoordinatorLayout
        // carrying a BottomSheetBehavior, so the layout has to provide that parent.
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        groupCategoryList = rootView.findViewById(R.id.groupCategoryList);
        groupCategoryTitleTextView = rootView.findViewById(R.id.groupCategoryTitle);
        groupCategoryIcon = rootView.findViewById(R.id.groupCategoryIcon);
        groupCategoryIcon.setVisibility(View.VISIBLE);

        CategoryPriceList = rootView.findViewById(R.id.PriceListContainer);
        CategorySaleList = rootView.findViewById(R.id.SaleListContainer);
        CategoryBuyList = rootView.findViewById(R.id.BuyListContainer);
        CategoryAuctionList = rootView.findViewById(R.id.AuctionListContainer);

        PriceListTextView = rootView.findViewById(R.id.priceListTextView);
        SaleListTextView = rootView.findViewById(R.id.saleListTextView);
        BuyListTextView = rootView.findViewById(R.id.buyListTextView);
        AuctionListTextView = rootView.findViewById(R.id.auctionListTextView);

        // setOnClickListener keeps one listener per view, so calling this on every resume replaces
        // the earlier listeners instead of stacking them.
        set_click_listeners();
    }

    private void set_click_listeners(){

        // Reopens the sheet at the top level, which also resets groupOrderArray whenever that
        // level has children.
        categoryFilterCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                manage_group_hierarchy(0);
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the category list and the four list requests for the last chosen group, or
                // for group 0 if none was chosen.
                retrieve_groups();
                retrieve_dailyPrices(base_group_id);
                retrieve_sale(base_group_id);
                retrieve_buy(base_group_id);
                retrieve_auction(base_group_id);

                // The error screen is dismissed at once, before any of the five new requests has
                // answered; a fresh category failure brings it back through show_error.
                errorLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        });

        addAdFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Opens the in-app WebView activity on the user's own ads page; the URL is the base_url
        // string resource plus a fixed path, and pageMode tells that activity which mode it is in.
        myAgahiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webViewActivity = new Intent(context, WebView.class);
                webViewActivity.putExtra("url", getResources().getString(R.string.base_url) + "/profile/myagahi/izstatus-a/");
                webViewActivity.putExtra("pageMode", "my_agahi");
                getContext().startActivity(webViewActivity);
            }
        });
    }

    /**
     * Moves the Realm write off the main thread; onPostExecute then runs on the main thread, where
     * the sheet views may be changed.
     */
    private class GroupsLoadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Reads the groupsList field, which retrieve_groups sets before calling execute, so
            // the saved data is the response that started this task.
            saveCategories(groupsList);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The sheet was drawn on resume before the categories were saved.
            manage_group_hierarchy(0);
        }
    }

    /**
     * Adds thousands separators to a numeric string, for example "1250000" becomes "1,250,000".
     * The text goes through Double.parseDouble, so a non-numeric string would throw
     * NumberFormatException; the shown callers pass only converted ints.
     */
    private String formatNumber(String number) {
        // Locale.ENGLISH gives ASCII digits and a comma separator whatever the device locale is.
        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.ENGLISH);
        if (numberInstance instanceof DecimalFormat) {
            DecimalFormat format = (DecimalFormat) numberInstance;
            format.setGroupingUsed(true);
            format.setGroupingSize(3);
            number = format.format(Double.parseDouble(number));
        }
        return number;
    }

    /**
     * Expects data to be keyed by the strings "0", "1" and so on, and uses data.length() as the
     * loop bound. For keys "0", "1", "3" the length is 3, so indexes 0 and 1 are saved, 2 is
     * skipped and "3" is never read.
     */
    private void saveCategories(JSONObject data){
        // Realm instances are confined to the thread that opened them, so this worker thread opens
        // its own, and try-with-resources closes it when the method ends.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<BaseRealmRecord> check = realm.where(BaseRealmRecord.class).findAll();
            // Categories are written only while the BaseRealmRecord table is empty, and a later
            // groupsList is never merged in. If the table already had rows, isForGroups stays
            // false, so retrieve_groups runs again on the next onResume.
            if (check.size() == 0){
                int group_count = data.length();
                for (int i=0; i<group_count; i++){
                    if (!data.has(""+i)){
                        continue;
                    }
                    final JSONObject curGroup = data.getJSONObject(""+i);
                    // Each group is written in its own callback to realm.executeTransaction. A JSONException
                    // inside the callback is only logged, so the loop goes on with the next group.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The object is created before any field is parsed. A JSONException
                            // caught below therefore still commits a row holding whichever fields
                            // were set before the failure.
                            BaseRealmRecord baseRealmRecord = realm.createObject(BaseRealmRecord.class);
                            try {
                                baseRealmRecord.setId(Integer.valueOf(curGroup.getString("cat_id")));
                                baseRealmRecord.setName(curGroup.getString("cat_name"));
                                // A JSON null cat_parent is stored as 0, the same id that onResume and
                                // the category card pass for the top level of
                                // manage_group_hierarchy.
                                if (!curGroup.get("cat_parent").toString().contentEquals("null")) {
                                    baseRealmRecord.setGroup(Integer.valueOf(curGroup.getString("cat_parent")));
                                } else {
                                    baseRealmRecord.setGroup(0);
                                }
                            } catch (JSONException e) {
                                Log.e("GroupsFragment", "execute: ", e);
                            }
                        }
                    });
                }
                // Set from the worker thread. onResume reads it to decide whether categories are fetched
                // again.
                isForGroups = true;
            }
        } catch (JSONException e) {
            Log.e("GroupsFragment", "manage_categories_data: ", e);
        }
    }

    /**
     * Clears the price rows and adds one row per element, with only the first flagged so that its
     * header row is shown. On a bad element it logs and returns: rows added so far stay and the
     * empty-list text stays hidden. An empty array shows that text instead.
     */
    private void manage_dailyPrices(JSONArray data){
        int price_count = data.length();
        CategoryPriceList.removeAllViews();
        if (price_count > 0) {
            PriceListTextView.setVisibility(View.GONE);
            for (int i = 0; i < price_count; i++) {
                try {
                    JSONObject curPrice = data.getJSONObject(i);
                    addPriceItem(i == 0, curPrice.getString("ptag_id"), curPrice.getString("ptag_name"),
                            curPrice.getInt("ptag_retail_sale_average"), curPrice.getInt("ptag_whole_sale_average"),
                            curPrice.getInt("ptag_cat"));
                } catch (JSONException e) {
                    Log.e("GroupsFragment", "manage_prices_data: ", e);
                    return;
                }
            }
            return;
        }
        PriceListTextView.setVisibility(View.VISIBLE);
    }

    // list_type: 1 = buy, 2 = auction, 3 = sale
    private void manage_posts_data(JSONArray data, int list_type){
        // A non-empty array hides the placeholder text for its list; the rows themselves are not
        // cleared here, so each retrieve callback empties its container before calling this
        // method.
        if (data.length() > 0) {
            if (list_type == 1) {
                BuyListTextView.setVisibility(View.GONE);
            } else if (list_type == 2) {
                AuctionListTextView.setVisibility(View.GONE);
            } else if (list_type == 3) {
                SaleListTextView.setVisibility(View.GONE);
            }
            // Reads indexes 0 to 8 whatever the array length. With fewer elements, getJSONObject
            // throws JSONException at the first absent index, which is logged and ends the loop,
            // so all rows already added stay.
            for (int i = 0; i < 9; i++) {
                try {
                    JSONObject curAgahi = data.getJSONObject(i);
                    int curAgahi_id = Integer.parseInt(curAgahi.getString("agahi_id"));
                    String curAgahi_type = curAgahi.getString("agahi_type");
                    String curAgahi_status;
                    if (curAgahi.has("agahi_status_name")) {
                        curAgahi_status = curAgahi.getString("agahi_status_name");
                    } else {
                        curAgahi_status = "";
                    }
                    String curAgahi_title = curAgahi.getString("agahi_title");
                    String curAgahi_priceValue = curAgahi.getString("agahi_price_value");
                    String curAgahi_priceUnit = curAgahi.getString("agahi_price_unit");
                    String curAgahi_startDate = "";
                    String curAgahi_price;
                    // Example: value "2500" with a unit gives "2500", a space, the unit and a
                    // trailing space. A value of one character, such as "0" or "-", or the text
                    // "null" falls back to the unit alone, and a unit of "null" blanks the price
                    // below.
                    if (curAgahi_priceValue.length() > 1 && !curAgahi_priceValue.contentEquals("null")) {
                        curAgahi_price = curAgahi_priceValue + " " + curAgahi_priceUnit + " ";
                    } else {
                        curAgahi_price = curAgahi_priceUnit;
                    }
                    if (curAgahi_price.contentEquals("null") || curAgahi_priceUnit.contentEquals("null")) {
                        curAgahi_price = "";
                    }
                    // get(...).toString() turns a JSON null into the text "null", which is then
                    // replaced by an empty string.
                    String curAgahi_cat = curAgahi.get("agahi_cat").toString();
                    if (curAgahi_cat.contentEquals("null")) {
                        curAgahi_cat = "";
                    }
                    String curAgahi_weightValue = curAgahi.getString("agahi_weight");
                    String curAgahi_weightUnit = curAgahi.getString("agahi_weight_unit");
                    String curAgahi_weight;
                    // Weight text is left empty when the value is "-" or "null", or when the unit
                    // equals the fixed literal below; otherwise it is value, space, unit, space.
                    if (!curAgahi_weightValue.contentEquals("-")
                            && !curAgahi_weightUnit.contentEquals("\u0646\u0627\u0645\u062d\u062f\u0648\u062f")
                            && !curAgahi_weightValue.contentEquals("null")) {
                        curAgahi_weight = curAgahi_weightValue + " " + curAgahi_weightUnit + " ";
                    } else {
                        curAgahi_weight = "";
                    }
                    String curAgahi_state = curAgahi.getString("agahi_state");
                    String curAgahi_city = curAgahi.getString("agahi_city");
                    if (!curAgahi.get("agahi_plan").toString().contentEquals("null")
                            && curAgahi.get("agahi_plan").toString().length() > 1) {
                        curAgahi.getString("agahi_plan");
                    }
                    String curAgahi_endDate;
                    // Start and end dates are read only for ads whose type equals this literal,
                    // the same one addAgahiItem checks before showing date rows; for any other
                    // type both stay empty.
                    if (curAgahi_type.contentEquals("\u0645\u0632\u0627\u06cc\u062f\u0647")) {
                        curAgahi_startDate = curAgahi.getString("agahi_start_date");
                        curAgahi_endDate = curAgahi.getString("agahi_end_date");
                    } else {
                        curAgahi_endDate = "";
                    }
                    String curAgahi_publishDate = curAgahi.getString("agahi_date_publish");
                    String curAgahi_img = curAgahi.getString("img_agahi");
                    // True when agahi_mark_expire holds any value other than JSON null.
                    boolean curAgahi_expired = !curAgahi.get("agahi_mark_expire").toString().contentEquals("null");
                    // Auction rows use their own layout and container; buy and sale rows go
                    // through addAgahiItem, which picks the container from list_type.
                    if (list_type == 2) {
                        addAuctionItem(curAgahi_id, curAgahi_title, curAgahi_type, curAgahi_status, curAgahi_price,
                                curAgahi_cat, curAgahi_weight, curAgahi_startDate, curAgahi_endDate, curAgahi_state,
                                curAgahi_city, curAgahi_publishDate, curAgahi_img, curAgahi_expired);
                    } else {
                        addAgahiItem(curAgahi_id, curAgahi_title, curAgahi_type, curAgahi_status, curAgahi_price,
                                curAgahi_cat, curAgahi_weight, curAgahi_startDate, curAgahi_endDate, curAgahi_state,
                                curAgahi_city, curAgahi_publishDate, curAgahi_img, curAgahi_expired, list_type);
                    }
                } catch (JSONException e) {
                    Log.e("GroupsFragment", "manage_posts_data: ", e);
                    return;
                }
            }
            return;
        }
        // An empty array only shows the placeholder text for that list; list_type values other
        // than 1, 2 or 3 change nothing.
        if (list_type == 1) {
            BuyListTextView.setVisibility(View.VISIBLE);
        } else if (list_type == 2) {
            AuctionListTextView.setVisibility(View.VISIBLE);
        } else if (list_type == 3) {
            SaleListTextView.setVisibility(View.VISIBLE);
        }
    }

    // Each billboard row shows two ads; an odd last ad gets a row of its own
    private void manage_super_vip_agahies(JSONArray data){
        // Example: 5 ads go to the odd branch, which pairs indexes 0 and 1, then 2 and 3, then
        // puts 4 alone in a third row. 4 ads make two paired rows, and 1 ad skips the loop and
        // makes a single lone row.
        int agahi_count = data.length();
        // Clearing first means each call replaces the whole billboard, so when both sale and buy
        // responses carry VIP ads, the one whose callback runs later is shown.
        superVipAdList.removeAllViews();
        if (agahi_count > 0) {
            try {
                if (agahi_count % 2 == 0) {
                    Log.e("GroupsFragment", "manage_billboard_data: we are here!!");
                    for (int i = 0; i < agahi_count; i += 2) {
                        JSONObject curAgahi1 = data.getJSONObject(i);
                        JSONObject curAgahi2 = data.getJSONObject(i + 1);
                        String curAgahi1_id = curAgahi1.getString("agahi_id");
                        String curAgahi1_img = curAgahi1.get("img_agahi").toString();
                        String curAgahi1_mobile = curAgahi1.getString("agahi_mobile");
                        String curAgahi1_title = curAgahi1.getString("agahi_title");
                        String curAgahi1_userName = curAgahi1.getString("user_name") + " " + curAgahi1.getString("user_lname");
                        String curAgahi2_id = curAgahi2.getString("agahi_id");
                        String curAgahi2_img = curAgahi2.get("img_agahi").toString();
                        String curAgahi2_mobile = curAgahi2.getString("agahi_mobile");
                        String curAgahi2_title = curAgahi2.getString("agahi_title");
                        String curAgahi2_userName = curAgahi2.getString("user_name") + " " + curAgahi2.getString("user_lname");
                        addBillboardItem(curAgahi1_id, curAgahi1_img, curAgahi1_mobile, curAgahi1_title, curAgahi1_userName, curAgahi2_id, curAgahi2_img, curAgahi2_mobile, curAgahi2_title, curAgahi2_userName);
                    }
                } else {
                    // Stops one short of the last index so that every pair stays in range; the
                    // final odd ad is handled after the loop.
                    for (int i = 0; i < agahi_count - 1; i += 2) {
                        JSONObject curAgahi1 = data.getJSONObject(i);
                        JSONObject curAgahi2 = data.getJSONObject(i + 1);
                        String curAgahi1_id = curAgahi1.getString("agahi_id");
                        String curAgahi1_img = curAgahi1.get("img_agahi").toString();
                        String curAgahi1_mobile = curAgahi1.getString("agahi_mobile");
                        String curAgahi1_title = curAgahi1.getString("agahi_title");
                        String curAgahi1_userName = curAgahi1.getString("user_name") + " " + curAgahi1.getString("user_lname");
                        String curAgahi2_id = curAgahi2.getString("agahi_id");
                        String curAgahi2_img = curAgahi2.get("img_agahi").toString();
                        String curAgahi2_mobile = curAgahi2.getString("agahi_mobile");
                        String curAgahi2_title = curAgahi2.getString("agahi_title");
                        String curAgahi2_userName = curAgahi2.getString("user_name") + " " + curAgahi2.getString("user_lname");
                        addBillboardItem(curAgahi1_id, curAgahi1_img, curAgahi1_mobile, curAgahi1_title, curAgahi1_userName, curAgahi2_id, curAgahi2_img, curAgahi2_mobile, curAgahi2_title, curAgahi2_userName);
                    }
                    JSONObject curAgahi = data.getJSONObject(agahi_count-1);
                    String curAgahi_id = curAgahi.getString("agahi_id");
                    String curAgahi_img = curAgahi.get("img_agahi").toString();
                    String curAgahi_mobile = curAgahi.getString("agahi_mobile");
                    String curAgahi_title = curAgahi.getString("agahi_title");
                    String curAgahi_userName = curAgahi.getString("user_name") + " " + curAgahi.getString("user_lname");
                    // Null second-slot values tell addBillboardItem to hide the bottom half of
                    // this row.
                    addBillboardItem(curAgahi_id, curAgahi_img, curAgahi_mobile, curAgahi_title, curAgahi_userName, null, null, null, null, null);
                }
            } catch (JSONException e) {
                // A bad element stops the billboard at that point; rows already added stay, and
                // the callers still make the layout visible.
                Log.e("GroupsFragment", "manage_billboard_data: ", e);
            }
        }else {
            // Reached only when a caller passes an empty array; the shown callers call this method
            // only with a non-empty list.
            superVipAdLayout.setVisibility(View.GONE);
            superVipAdList.removeAllViews();
        }
    }

    /**
     * Draws one level of the tree: a fixed row that selects group 0, then the parent's own row
     * when a record with that id exists, then every record whose group equals group_id. A child is
     * shown clickable when it has children of its own. When group_id has no children the sheet is
     * left as it was, apart from the title set for level 0.
     */
    private void manage_group_hierarchy(int group_id) {
        // Opened on the main thread and closed at the end; the RealmResults gathered here are read
        // only before that close.
        realm = Realm.getDefaultInstance();
        RealmResults<BaseRealmRecord> results = realm.where(BaseRealmRecord.class).equalTo("group", group_id).findAll();
        if (group_id == 0) {
            groupCategoryTitleTextView.setText("لیست دسته بندی ها");
        }
        if (results.size() > 0){
            // Returns the sheet to its top so that a new level is not shown part way down.
            bottomSheet.setScrollY(0);
            groupCategoryList.removeAllViews();
            if (group_id == 0){
                groupOrderArray.clear();
                groupOrderArray.add(0);
            }
            // The first fixed row carries id 0 and is not clickable, so tapping it takes the
            // selection path and fetches all four lists for group 0.
            addGroupCategory("همه دسته ها", 0, false);
            // The parent row is also non-clickable, so tapping it selects the parent group itself
            // instead of drilling further.
            RealmResults<BaseRealmRecord> current_mainGroup = realm.where(BaseRealmRecord.class).equalTo("id", group_id).findAll();
            if (current_mainGroup.size() > 0){
                addGroupCategory(current_mainGroup.get(0).getName(), current_mainGroup.get(0).getId(), false);
            }
            int group_count = results.size();
            for (int i=0; i<group_count; i++){
                // getId holds the cat_id saved in saveCategories and is used as the parent key
                // for the next level. A child with children of its own is made clickable so it
                // drills down; a child without them selects the group when tapped.
                RealmResults<BaseRealmRecord> group_inner = realm.where(BaseRealmRecord.class).equalTo("group", results.get(i).getId()).findAll();
                if (group_inner.size() > 0) {
                    addGroupCategory(results.get(i).getName(), results.get(i).getId(), true);
                }else{
                    addGroupCategory(results.get(i).getName(), results.get(i).getId(), false);
                }
            }
        }
        realm.close();
    }

    /**
     * Replaces the scrolling content with the error screen and its retry text. It is called only
     * from the retrieve_groups callbacks; the four list requests just log their failures.
     */
    private void show_error(){
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        tryAgainButton.setText("تلاش مجدد");
        errorTextView.setText("خطایی رخ داده است، دوباره امتحان کنید.");
    }

    /**
     * Builds one auction card from a layout given by numeric resource id and adds it to the
     * auction list. State and city longer than 14 characters are cut: a 20-character state shows
     * its first 13 characters followed by " ...", while a 14-character one is kept whole.
     */
    private void addAuctionItem(final int agahi_id, String agahi_title, String agahi_type, String agahi_status,
            String agahi_price, String agahi_cat, String agahi_weight, String start_date, String end_date,
            String agahi_state, String agahi_city, String publish_date, String agahi_img, boolean expired) {
        View auctionInflater = LayoutInflater.from(context).inflate(2131558507, null);

        LinearLayout auctionHolder = auctionInflater.findViewById(2131362340);
        TextView auctionTitleTextView = auctionInflater.findViewById(2131362344);
        LinearLayout startDateLayout = auctionInflater.findViewById(2131362336);
        TextView startDateTextView = auctionInflater.findViewById(2131362337);
        LinearLayout endDateLayout = auctionInflater.findViewById(2131362334);
        TextView endDateTextView = auctionInflater.findViewById(2131362335);
        LinearLayout stateLayout = auctionInflater.findViewById(2131362342);
        TextView stateTextView = auctionInflater.findViewById(2131362343);
        TextView cityTextView = auctionInflater.findViewById(2131362341);
        TextView publishDateTextView = auctionInflater.findViewById(2131362339);
        auctionTitleTextView.setText(agahi_title);
        startDateTextView.setText(start_date);
        endDateTextView.setText(end_date);
        String state = agahi_state.length() > 14 ? agahi_state.substring(0, 13) + " ..." : agahi_state;
        String city = agahi_city.length() > 14 ? agahi_city.substring(0, 13) + " ..." : agahi_city;
        stateTextView.setText(state);
        cityTextView.setText(city);
        publishDateTextView.setText(publish_date);
        auctionHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent agahiActivity = new Intent(context, Post_detail.class);
                // The id is passed as a string extra, the same extra key that the billboard and
                // buy/sell rows use.
                agahiActivity.putExtra("post_id", "" + agahi_id);
                startActivity(agahiActivity);
            }
        });
        // CategoryAuctionList is emptied by retrieve_auction before the rows are drawn, so
        // repeated fetches do not pile up cards.
        CategoryAuctionList.addView(auctionInflater);
    }

    /**
     * Fills one billboard row with a top ad and an optional bottom ad; a null second id marks a
     * lone final ad. Titles over 35 characters are cut, so a 40-character title shows its first 35
     * characters followed by "...". Picasso loads each image from its URL without blocking the
     * main thread.
     */
    private void addBillboardItem(String curAgahi1_id, String curAgahi1_img, String curAgahi1_mobile, String curAgahi1_title, String curAgahi1_userName, final String curAgahi2_id, String curAgahi2_img, String curAgahi2_mobile, String curAgahi2_title, String curAgahi2_userName) {
        View upLowTab = LayoutInflater.from(context).inflate(R.layout.super_vip_agahi_item, null, false);

        LinearLayout curAgahi1_holder = upLowTab.findViewById(R.id.topAgahiHolder);
        ImageView curAgahi1_imageView = upLowTab.findViewById(R.id.topAgahiImage);
        TextView curAgahi1_mobileTextView = upLowTab.findViewById(R.id.topAgahiMobile);
        TextView curAgahi1_titleTextView = upLowTab.findViewById(R.id.topAgahiTitle);
        TextView curAgahi1_userNameTextView = upLowTab.findViewById(R.id.topAgahiUserName);
        Picasso.get().load(curAgahi1_img).into(curAgahi1_imageView);
        curAgahi1_mobileTextView.setText(curAgahi1_mobile);
        if (curAgahi1_title.length() > 35) {
            curAgahi1_title = curAgahi1_title.substring(0, 35)+"...";
        }
        curAgahi1_titleTextView.setText(curAgahi1_title);
        curAgahi1_userNameTextView.setText(curAgahi1_userName);
        curAgahi1_holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent agahiActivity = new Intent(context, Post_detail.class);
                agahiActivity.putExtra("post_id", curAgahi1_id);
                // Starts the detail activity through the context set in bind_views, unlike the
                // other cards, which use the fragment's startActivity.
                context.startActivity(agahiActivity);
            }
        });

        LinearLayout curAgahi2_holder = upLowTab.findViewById(R.id.bottomAgahiHolder);
        ImageView curAgahi2_imageView = upLowTab.findViewById(R.id.bottomAgahiImage);
        TextView curAgahi2_mobileTextView = upLowTab.findViewById(R.id.bottomAgahiMobile);
        TextView curAgahi2_titleTextView = upLowTab.findViewById(R.id.bottomAgahiTitle);
        TextView curAgahi2_userNameTextView = upLowTab.findViewById(R.id.bottomAgahiUserName);
        if (curAgahi2_id != null) {
            Picasso.get().load(curAgahi2_img).into(curAgahi2_imageView);
            curAgahi2_mobileTextView.setText(curAgahi2_mobile);
            if (curAgahi2_title.length() > 35) {
                curAgahi2_title = curAgahi2_title.substring(0, 35) + "...";
            }
            curAgahi2_titleTextView.setText(curAgahi2_title);
            curAgahi2_userNameTextView.setText(curAgahi2_userName);
            curAgahi2_holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent agahiActivity = new Intent(context, Post_detail.class);
                    agahiActivity.putExtra("post_id", curAgahi2_id);
                    context.startActivity(agahiActivity);
                }
            });
        }else{
            // INVISIBLE rather than GONE keeps the empty slot's space inside the row.
            curAgahi2_holder.setVisibility(View.INVISIBLE);
        }
        superVipAdList.addView(upLowTab);
    }

    /**
     * Builds one buy or sell ad card, showing each optional section only when it has a value, and
     * adds it to the container chosen by list_type.
     */
    private void addAgahiItem(final int agahi_id, String agahi_title, String agahi_type, String agahi_status,
            String agahi_price, String agahi_cat, String agahi_weight, String start_date, String end_date,
            String agahi_state, String agahi_city, String publish_date, String agahi_img, boolean expired,
            int list_type) {
        View agahiInflater = LayoutInflater.from(context).inflate(2131558508, null);

        LinearLayout agahiHolder = agahiInflater.findViewById(2131362364);
        ((RelativeLayout) agahiInflater.findViewById(2131362352)).setVisibility(View.GONE);
        TextView agahiTitleTextView = agahiInflater.findViewById(2131362374);
        LinearLayout agahiPriceLayout = agahiInflater.findViewById(2131362368);
        TextView agahiPriceTextView = agahiInflater.findViewById(2131362369);
        LinearLayout agahiCatLayout = agahiInflater.findViewById(2131362359);
        TextView agahiCatTextView = agahiInflater.findViewById(2131362360);
        LinearLayout startDateLayout = agahiInflater.findViewById(2131362357);
        TextView startDateTextView = agahiInflater.findViewById(2131362358);
        LinearLayout endDateLayout = agahiInflater.findViewById(2131362355);
        TextView endDateTextView = agahiInflater.findViewById(2131362356);
        RelativeLayout locationLayout = agahiInflater.findViewById(2131362372);
        TextView stateTextView = agahiInflater.findViewById(2131362373);
        TextView cityTextView = agahiInflater.findViewById(2131362371);
        ImageView agahiImageView = agahiInflater.findViewById(2131362363);
        ImageView expiredImageView = agahiInflater.findViewById(2131362370);
        TextView publishDateTextView = agahiInflater.findViewById(2131362361);
        ImageView statusImageView = agahiInflater.findViewById(2131362367);
        statusImageView.setVisibility(View.VISIBLE);
        agahiTitleTextView.setText(agahi_title);
        // The price row is hidden when manage_posts_data produced an empty price or when the text
        // is exactly "-".
        if (agahi_price.length() > 0 && !agahi_price.contentEquals("-")) {
            agahiPriceLayout.setVisibility(View.VISIBLE);
            agahiPriceTextView.setText(agahi_price);
        } else {
            agahiPriceLayout.setVisibility(View.GONE);
        }
        if (agahi_cat.length() > 0 && !agahi_cat.contentEquals("-")) {
            agahiCatLayout.setVisibility(View.VISIBLE);
            // Example: a 30-character category shows its first 25 characters followed by "...".
            if (agahi_cat.length() > 25) {
                agahiCatTextView.setText(agahi_cat.substring(0, 25) + "...");
            } else {
                agahiCatTextView.setText(agahi_cat);
            }
        } else {
            agahiCatLayout.setVisibility(View.GONE);
        }
        if (start_date.length() > 0 && agahi_type.contentEquals("\u0645\u0632\u0627\u06cc\u062f\u0647")) {
            startDateLayout.setVisibility(View.VISIBLE);
            startDateTextView.setText(start_date);
        } else {
            startDateLayout.setVisibility(View.GONE);
        }
        if (end_date.length() > 0 && agahi_type.contentEquals("\u0645\u0632\u0627\u06cc\u062f\u0647")) {
            endDateLayout.setVisibility(View.VISIBLE);
            endDateTextView.setText(end_date);
        } else {
            endDateLayout.setVisibility(View.GONE);
        }
        // The location row is hidden only when both state and city are empty; one of them alone
        // keeps it visible.
        if (agahi_state.length() <= 0 && agahi_city.length() <= 0) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationLayout.setVisibility(View.VISIBLE);
            stateTextView.setText(agahi_state);
            cityTextView.setText(agahi_city);
        }
        publishDateTextView.setText(publish_date);
        // The placeholder drawable stays in place until Picasso finishes loading the ad image.
        Picasso.get().load(agahi_img).placeholder(2131230877).into(agahiImageView);
        if (expired) {
            // expiredImageView is only ever made visible here; it keeps the layout's own
            // visibility otherwise.
            expiredImageView.setVisibility(View.VISIBLE);
        }
        // Finished deals get a badge for buy or sell ads
        if (agahi_status.contentEquals("\u0627\u062a\u0645\u0627\u0645 \u0645\u0639\u0627\u0645\u0644\u0647")
                && agahi_type.contentEquals("\u062e\u0631\u06cc\u062f")) {
            statusImageView.setVisibility(View.VISIBLE);
            statusImageView.setImageDrawable(getResources().getDrawable(2131230823));
        } else if (!agahi_status.contentEquals("\u0627\u062a\u0645\u0627\u0645 \u0645\u0639\u0627\u0645\u0644\u0647")
                || !agahi_type.contentEquals("\u0641\u0631\u0648\u0634")) {
            // Reached for every status and type pair except the status literal together with the
            // second type literal, which falls through to the final branch and its other drawable;
            // the first branch has already handled the first type literal.
            statusImageView.setVisibility(View.GONE);
        } else {
            statusImageView.setVisibility(View.VISIBLE);
            statusImageView.setImageDrawable(getResources().getDrawable(2131231047));
        }
        agahiHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent agahiActivity = new Intent(context, Post_detail.class);
                agahiActivity.putExtra("post_id", "" + agahi_id);
                startActivity(agahiActivity);
            }
        });
        // list_type 1 goes to the buy list and 3 to the sale list; any other value returns after
        // the card is built, so nothing is added.
        ViewGroup container;
        if (list_type == 1) {
            container = CategoryBuyList;
        } else if (list_type == 3) {
            container = CategorySaleList;
        } else {
            return;
        }
        container.addView(agahiInflater);
    }

    /**
     * Builds one price row with its tag name and both averages formatted by formatNumber; only the
     * first row shows its header block. Tapping the row opens the tag detail activity with the
     * group id, tag id and both averages as extras.
     */
    private void addPriceItem(boolean isFirst, final String tag_id, final String tag_name, int retail_average,
            int wholesale_average, final int cat_id) {
        View priceInflater = LayoutInflater.from(context).inflate(2131558472, null);

        LinearLayout hiddenLayout = priceInflater.findViewById(2131362072);
        LinearLayout firstRowLayout = priceInflater.findViewById(2131362068);
        LinearLayout priceRowLayout = priceInflater.findViewById(2131362075);
        TextView tagNameTextView = priceInflater.findViewById(2131362076);
        TextView retailTextView = priceInflater.findViewById(2131362074);
        TextView wholesaleTextView = priceInflater.findViewById(2131362077);
        hiddenLayout.setVisibility(View.GONE);
        firstRowLayout.setVisibility(View.GONE);
        if (isFirst) {
            firstRowLayout.setVisibility(View.VISIBLE);
            firstRowLayout.setBackgroundColor(context.getResources().getColor(2131099776));
        }
        priceRowLayout.setBackgroundColor(context.getResources().getColor(2131099928));
        tagNameTextView.setText(tag_name);
        // Example: a retail average of 1250000 becomes "1,250,000".
        retailTextView.setText(formatNumber("" + retail_average));
        wholesaleTextView.setText(formatNumber("" + wholesale_average));
        priceRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tagActivity = new Intent(context, DailyPricesTagDetail.class);
                tagActivity.putExtra("dGroup_id", cat_id);
                // tag_id is parsed here, at click time, so a non-numeric id fails only when the
                // row is tapped.
                tagActivity.putExtra("dTag_id", Integer.parseInt(tag_id));
                tagActivity.putExtra("dTag", tag_name);
                tagActivity.putExtra("retail_price", "" + retail_average);
                tagActivity.putExtra("whole_price", "" + wholesale_average);
                startActivity(tagActivity);
            }
        });
        CategoryPriceList.addView(priceInflater);
    }

    /**
     * Adds one row to the category sheet, hiding its arrow image when the row is not clickable. A
     * clickable row drills into its children; any other row becomes the selected group and starts
     * all four list fetches.
     */
    private void addGroupCategory(String title, final int group_id, final boolean clickable){
        View categoryInflater;
        categoryInflater = LayoutInflater.from(context).inflate(R.layout.group_category_item, null);
        RelativeLayout categoryView = categoryInflater.findViewById(R.id.GroupItemLayout);
        TextView categoryTitleTextView = categoryInflater.findViewById(R.id.GroupItemTitle);
        ImageView categoryImageView = categoryInflater.findViewById(R.id.GroupItemImage);
        categoryTitleTextView.setText(title);
        if (!clickable){
            categoryImageView.setVisibility(View.INVISIBLE);
        }
        groupCategoryList.addView(categoryInflater);
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickable){
                    manage_group_hierarchy(group_id);
                    // The contains check keeps groupOrderArray free of duplicates when the same
                    // group is opened more than once.
                    if (!groupOrderArray.contains(group_id)){
                        groupOrderArray.add(group_id);
                    }
                }else{
                    base_group_id = group_id;
                    base_group_title = title;
                    // Collapsing the sheet here is what makes onPause set onForm to false, so the sheet
                    // stays closed on resume after a choice.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    // The four requests run in parallel on the shared queue, and their callbacks
                    // may arrive in any order.
                    retrieve_dailyPrices(base_group_id);
                    retrieve_sale(base_group_id);
                    retrieve_buy(base_group_id);
                    retrieve_auction(base_group_id);

                    // The section headings are rebuilt from fixed prefixes plus the chosen title
                    // at once, even before any list has loaded.
                    sellBuyTextView.setText("خرید و فروش " + title);
                    priceTextView.setText("قیمت " + title);
                    buyAdTextView.setText("آگهی‌های خرید " + title);
                    sellAdTextView.setText("آگهی‌های فروش " + title);
                    auctionAdTextView.setText("آگهی‌های مزایده "+title);

                    errorLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posts to the category endpoint, since method 1 is Volley's POST. On a success response it
     * stores the data object and starts GroupsLoadTask; an error response, bad JSON or a network
     * failure leads to show_error.
     */
    private void retrieve_groups(){
        RequestQueue requestQueue = getRequestQueue();
        String url = getResources().getString(R.string.base_url) + "/api/category_list/";
        Request stringRequest = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    // Any value of "response" other than "success" is treated as a failure, and
                    // the server's error_name is logged.
                    if (object.getString("response").contentEquals("success")){
                        groupsList = object.getJSONObject("data");
                        new GroupsLoadTask().execute();
                    }else{
                        Log.e("response", object.getString("error_name"));
                        show_error();
                    }
                } catch (JSONException e) {
                    Log.e("GroupsFragment", "onResponse: ", e);
                    show_error();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("GroupsFragment", "onErrorResponse: ", volleyError);
                show_error();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> data = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token sent is whatever
                // sessionManager returns at that moment.
                data.put("iztoken", sessionManager.getToken());
                return data;
            }
        };
        // The timeout comes from the socket_timeout integer resource, and all five requests build
        // the same DefaultRetryPolicy.
        int socketTimeout = context.getResources().getInteger(R.integer.socket_timeout);
        // DefaultRetryPolicy takes its first argument as the initial timeout in milliseconds,
        // paired with Volley's default retry count and backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }
    
    /**
     * Fetches the price list with GET (method 0) for one group. For group 12 the URL is base_url
     * followed by "/api/cat_prices_list/12/". Failures and non-success responses are only logged,
     * so any earlier price rows stay on screen.
     */
    private void retrieve_dailyPrices(int group_id){
        RequestQueue requestQueue = getRequestQueue();
        String url = context.getString(R.string.base_url) + "/api/cat_prices_list/" + group_id + "/";
        Request stringRequest = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getString("response").contentEquals("success")){
                        // manage_dailyPrices clears its own container, so unlike the ad lists no
                        // removeAllViews is needed before this call.
                        manage_dailyPrices(object.getJSONArray("data"));
                    }
                } catch (JSONException e) {
                    Log.e("GroupsFragment", "onResponse: ", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("GroupsFragment", "onErrorResponse: " + volleyError);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> data = new HashMap<>();
                data.put("iztoken", sessionManager.getToken());
                return data;
            }
        };
        int socketTimeout = context.getResources().getInteger(R.integer.socket_timeout);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches sale ads (iztype-3) for one group with GET. On success it redraws the sale list as
     * list type 3, then fills the billboard, preferring the super VIP list and falling back to the
     * VIP list; when both are empty the billboard is left unchanged.
     */
    private void retrieve_sale(int group_id){
        RequestQueue requestQueue = getRequestQueue();
        String url = context.getString(R.string.base_url) + "/api/agahi_list/izlist-true/iztype-3/izcat-" + group_id;
        Request stringRequest = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getString("response").contentEquals("success")){
                        // Cleared here because manage_posts_data adds rows without removing the
                        // old ones.
                        CategorySaleList.removeAllViews();
                        manage_posts_data(object.getJSONObject("data").getJSONArray("ready_list_agahi"), 3);
                        // getJSONArray throws JSONException when a key is absent; the catch below
                        // then only logs, after the sale rows have already been drawn.
                        if (object.getJSONObject("data").getJSONArray("super_vip_agahi_list").length() > 0) {
                            agahiList = object.getJSONObject("data").getJSONArray("super_vip_agahi_list");
                            manage_super_vip_agahies(agahiList);
                            superVipAdLayout.setVisibility(View.VISIBLE);
                        } else if (object.getJSONObject("data").getJSONArray("vip_agahi_list").length() > 0) {
                            agahiList = object.getJSONObject("data").getJSONArray("vip_agahi_list");
                            manage_super_vip_agahies(agahiList);
                            superVipAdLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("GroupsFragment", "onResponse: ", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("GroupsFragment", "onErrorResponse: " + volleyError);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> data = new HashMap<>();
                data.put("iztoken", sessionManager.getToken());
                return data;
            }
        };
        int socketTimeout = context.getResources().getInteger(R.integer.socket_timeout);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as retrieve_sale for buy ads (iztype-1, list type 1). It shares agahiList and the
     * billboard with the sale request, so the callback that runs later decides which VIP ads are
     * shown.
     */
    private void retrieve_buy(int group_id){
        RequestQueue requestQueue = getRequestQueue();
        String url = context.getString(R.string.base_url) + "/api/agahi_list/izlist-true/iztype-1/izcat-" + group_id;
        Request stringRequest = new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getString("response").contentEquals("success")){
                        CategoryBuyList.removeAllViews();
                        manage_posts_data(object.getJSONObject("data").getJSONArray("ready_list_agahi"), 1);
                        if (object.getJSONObject("data").getJSONArray("super_vip_agahi_list").length() > 0) {
                            agahiList = object.getJSONObject("data").getJSONArray("super_vip_agahi_list");
                            manage_super_vip_agahies(agahiList);
                            superVipAdLayout.setVisibility(View.VISIBLE);
                        } else if (object.getJSONObject("data").getJSONArray("vip_agahi_list").length() > 0) {
                            agahiList = object.getJSONObject("data").getJSONArray("vip_agahi_list");
                            manage_super_vip_agahies(agahiList);
                            superVipAdLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("GroupsFragment", "onResponse: ", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("GroupsFragment", "onErrorResponse: " + volleyError);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> data = new HashMap<>();
                data.put("iztoken", sessionManager.getToken());
                return data;
            }
        };
        int socketTimeout = context.getResources().getInteger(R.integer.socket_timeout);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches auction ads (iztype-2) with GET and redraws them as list type 2; unlike sale and
     * buy, this response does not touch the billboard.
     */
    private void retrieve_auction(int group_id){
        RequestQueue requestQueue = getRequestQueue();
        String url = context.getString(R.string.base_url) + "/api/agahi_list/izlist-true/iztype-2/izcat-" + group_id;
        Request auctionStringRequest = new StringRequest(0, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.getString("response").contentEquals("success")){
                                // Cleared here because manage_posts_data adds rows without
                                // removing the old ones, and the auction container has no other
                                // clearing point.
                                CategoryAuctionList.removeAllViews();
                                manage_posts_data(object.getJSONObject("data").getJSONArray("ready_list_agahi"), 2);
                            }
                        } catch (JSONException e) {
                            Log.e("GroupsFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("GroupsFragment", "onErrorResponse: " + volleyError);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> data = new HashMap<>();
                data.put("iztoken", sessionManager.getToken());
                return data;
            }
        };
        int socketTimeout = context.getResources().getInteger(R.integer.socket_timeout);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        auctionStringRequest.setRetryPolicy(policy);
        requestQueue.add(auctionStringRequest);
    }

}
