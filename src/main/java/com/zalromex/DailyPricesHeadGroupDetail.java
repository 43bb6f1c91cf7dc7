/*
 * Shows the daily price list for one price group. It posts a search request, turns the returned
 * categories and their tags into a flat list of header and tag rows, and opens detail screens when
 * a row or a category header is tapped. onCreate reads the group id, then initViews binds the
 * views and calls setListeners. loadPrices then sends the request, and its listener routes the
 * reply to showPriceCategories, to a purchase panel, or to showError. The shared items list feeds
 * the adapter and is read again by the row click listener. Retry, swipe refresh and the pay panel
 * all reuse the same groupId.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.OrderListAdapter;
import app.ui.PriceItem2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dailyprices.SearchBottomSheet;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyPricesHeadGroupDetail extends AppCompatActivity {

    private static String TAG = "DailyPricesHeadGroupDetail";

    /**
     * Provides the token sent in the iztoken header of each price request.
     */
    private session.SessionManager tokenManager;
    /**
     * Holds the most recent parsed reply; it is set before the reply's result field is inspected.
     */
    private JSONObject lastResponse;

    private AppBarLayout appBar;
    private ImageView infoImage;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private ProgressBar progressBar;
    private FloatingActionButton scrollToTopButton;
    private LinearLayout categoryContainer;
    private LinearLayout errorLayout;
    private Button retryButton;
    private LinearLayout purchaseLayout;
    private TextView purchaseText;
    private Button payButton;

    private OrderListAdapter adapter;
    /**
     * Rows in adapter order: one header row per kept category, followed by that category's tag
     * rows. It is cleared at the start of every load and rebuilt by showPriceCategories.
     */
    private ArrayList<PriceItem2> items = new ArrayList<>();

    /**
     * Price group from the launching intent. It stays 0 when the extra is absent, and then
     * loadPrices requests the search endpoint without a group suffix.
     */
    private int groupId = 0;

    /**
     * Created lazily on the first load and reused by every retry and refresh; stopped in
     * onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailyprices_headgroupdetail_layout);

        // Forces right-to-left layout for the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            groupId = extras.getInt("dGroup_id", 0);
        }

        // Views must be bound before loadPrices, which changes their visibility immediately.
        initViews();
        loadPrices(groupId);
    }

    private void initViews(){
        tokenManager = new session.SessionManager(this);

        appBar = findViewById(R.id.anaAppBarLayout);
        appBar.setVisibility(View.VISIBLE);
        infoImage = findViewById(R.id.info_img);
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setEnabled(true);
        listView = findViewById(R.id.list_view);
        listView.setDivider(null);
        progressBar = findViewById(R.id.progressBar);
        scrollToTopButton = findViewById(R.id.fab);
        // The scroll-to-top button starts hidden; the scroll listener shows it once the user is
        // past the first rows.
        scrollToTopButton.setVisibility(View.GONE);

        errorLayout = findViewById(R.id.error_layout);
        retryButton = findViewById(R.id.retry_button);
        errorLayout.setVisibility(View.GONE);

        purchaseLayout = findViewById(R.id.purchase_layout);
        purchaseText = findViewById(R.id.purchase_txt);
        payButton = findViewById(R.id.pay_btn);
        purchaseLayout.setVisibility(View.GONE);

        // List header that holds the category header views
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.category_header_layout, null);
        categoryContainer = headerView.findViewById(R.id.category_container);
        // The count check keeps the header from being added twice. Passing false as selectable
        // means taps on the header area fire no item click, so each category header view handles
        // its own taps.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView, null, false);
        }

        // Listeners are attached only after every view above is found, since they use those
        // fields.
        setListeners();
    }

    private void loadPrices(int groupId){
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        // Example: groupId 7 gives the base url plus /api/price_search/pscat-7, while 0 or a
        // negative id keeps the plain endpoint.
        String url = getResources().getString(R.string.url) + "/api/price_search";

        if(groupId > 0 ){
            url += "/pscat-" + groupId;
        }

        // Shows only the spinner while loading and empties the row list before the new reply
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        purchaseLayout.setVisibility(View.GONE);
        items.clear();

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // Missing keys such as response, error_name or data throw JSONException and
                    // end in showError.
                    JSONObject jObject = new JSONObject(response);
                    lastResponse = jObject;

                    // Any value other than success goes to the error branch. There, need_purchase
                    // shows the server's error_text on the purchase panel with the pay button,
                    // instead of the generic error view.
                    if(jObject.getString("response").contentEquals("success")){
                        showPriceCategories(jObject.getJSONObject("data"));
                    }else{
                        if(jObject.getString("error_name").contentEquals("need_purchase"))
                        {
                            listView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            purchaseLayout.setVisibility(View.VISIBLE);
                            purchaseText.setText(jObject.getString("error_text"));
                        }else{
                            showError();
                        }
                    }
                    // The spinner is hidden after every branch that parses, including when
                    // showPriceCategories keeps no rows and leaves the list hidden.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    showError();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, and timeouts once the retry policy is used up, arrive here and
                // show the retry panel.
                Log.e(TAG, "onErrorResponse: ", error);
                showError();
            }
        };

        // Method 1 is POST
        Request stringRequest = new StringRequest(1, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Headers are built when the request is sent, so the token is read from the
                // session manager at that moment.
                params.put("iztoken", tokenManager.getToken() );
                return params;
            }
        };

        // The timeout in milliseconds comes from a resource integer; the retry count and backoff
        // multiplier use Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.volley_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        requestQueue.add(stringRequest);
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull indicator is cleared at once because loadPrices shows its own progress
                // bar.
                swipeRefresh.setRefreshing(false);
                listView.setVisibility(View.GONE);
                loadPrices(groupId);
            }
        });

        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchBottomSheet bottomSheet = new SearchBottomSheet("");
                bottomSheet.show(getSupportFragmentManager(), "BottomSheet");
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the list header. Example: first 10 and visible 8 give
                // 18. With 40 rows the button shows. With 18 rows (end reached), or whenever
                // lastItem is 12 or less, it is hidden.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount || lastItem <= 12) {
                    scrollToTopButton.setVisibility(View.GONE);
                } else {
                    scrollToTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // Positions include the list header, so with one header view position 3 maps to
                // items index 2. Category header rows are ignored, and only tag rows open the tag
                // detail screen with their group and tag ids and names.
                PriceItem2 item = items.get(position- listView.getHeaderViewsCount());
                if(!item.isHeader()){
                    Intent intent = new Intent(DailyPricesHeadGroupDetail.this, DailyPricesTagDetail.class);
                    intent.putExtra("dGroup_id", item.groupId());
                    intent.putExtra("dGroup", item.groupName());
                    intent.putExtra("dTag_id", item.tagId());
                    intent.putExtra("dTag",item.tagName());
                    startActivity(intent);
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPrices(groupId);
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps without animation to position 0, which is the list header.
                listView.setSelection(0);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DailyPricesHeadGroupDetail.this, WebView.class);
                // Opens the app's WebView activity in pay mode on the server's pay page.
                intent.putExtra("url", getResources().getString(R.string.url) + "/pay/");
                intent.putExtra("pageMode", "pay");
                startActivity(intent);
            }
        });
    }

    private void showPriceCategories(JSONObject data){
        try {
            // A missing price_cats array throws and ends in showError.
            JSONArray cats = data.getJSONArray("price_cats");

            String catName = "", catImage = "";
            LayoutInflater inflater = LayoutInflater.from(this);

            // Clear previous category headers
            categoryContainer.removeAllViews();
            // Header views and rows are rebuilt together, so the header area and the list describe
            // the same categories.
            items.clear(); // Clear items list

            for(int i= 0 ; i < cats.length() ; i++){

                // A category is skipped when it has no price_tags, an empty price_tags array, or a
                // first tag without prices. Only the first tag is checked, so a later tag may
                // still lack prices and then keeps empty value strings.
                if(!cats.getJSONObject(i).has("price_tags"))
                    continue;

                if(cats.getJSONObject(i).getJSONArray("price_tags").length() > 0)
                {
                    if(!cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(0).has("prices"))
                        continue;

                }else{
                    continue;
                }

                // cat_id and ptag_id arrive as strings and are parsed to int.
                int catId = Integer.parseInt(cats.getJSONObject(i).getString("cat_id"));
                catName = cats.getJSONObject(i).getString("cat_name");
                catImage = cats.getJSONObject(i).getString("cat_indeximg");

                int tagCount = cats.getJSONObject(i).getJSONArray("price_tags").length();
                for (int n = 0; n < tagCount; n++)
                {
                    int tagId = Integer.parseInt(cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getString("ptag_id"));
                    String tagName = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getString("ptag_name");
                    String tagImage = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getString("ptag_indeximg");

                    String maxValue = "";
                    String minValue = "";
                    String averageValue = "";
                    String wholeSaleAverage = "";
                    String retailSaleAverage = "";

                    // Each price value is kept as text. A JSON null becomes an empty string;
                    // otherwise getInt converts the number and truncates fractions. Example:
                    // max_value 12500 gives 12500, null gives an empty string, and 99.9 gives 99.
                    // A non-numeric value throws, and the whole parse ends in showError.
                    if (cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).has("prices"))
                    {
                        if (!(cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").get("max_value").toString().contentEquals("null")))
                        {
                            maxValue = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").getInt("max_value") + "";
                        }

                        if (!(cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").get("min_value").toString().contentEquals("null")))
                        {
                            minValue = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").getInt("min_value") + "";
                        }

                        if (!(cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").get("average_value").toString().contentEquals("null")))
                        {
                            averageValue = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").getInt("average_value") + "";
                        }

                        if (!(cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null")))
                        {
                            wholeSaleAverage = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").getInt("whole_sale_average") + "";
                        }

                        if (!(cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null")))
                        {
                            retailSaleAverage = cats.getJSONObject(i).getJSONArray("price_tags").getJSONObject(n).getJSONObject("prices").getInt("retail_sale_average") + "";
                        }
                    }

                    // Add category header for first item
                    if (n == 0) {
                        items.add(new PriceItem2(catId, catName, true, ""));

                        // Create category header view in the list header
                        View catHeaderView = inflater.inflate(R.layout.header_listitem, null);
                        final LinearLayout catHeaderLayout = catHeaderView.findViewById(R.id.header_layout);
                        final ImageView catHeaderImage = catHeaderView.findViewById(R.id.header_img);
                        final TextView catHeaderText = catHeaderView.findViewById(R.id.header_txt);

                        // The label is a fixed prefix followed by the category name; the image
                        // loads from the category's index image url, with a placeholder until it
                        // arrives.
                        catHeaderText.setText("\u0642\u06cc\u0645\u062a " + catName);
                        Picasso.get()
                                .load(catImage)
                                .placeholder(R.drawable.placeholder)
                                .into(catHeaderImage);

                        // Copies into final locals so the click listener captures this category's
                        // values. catName itself is reassigned on later iterations.
                        final int finalCatId = catId;
                        final String finalCatName = catName;
                        catHeaderLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(DailyPricesHeadGroupDetail.this,
                                        DailyPricesSubGroupDetaill.class);
                                intent.putExtra("dGroup_id", finalCatId);
                                intent.putExtra("dGroup", finalCatName);
                                startActivity(intent);
                            }
                        });

                        // Category header views stack in the list header in the same order as
                        // their header rows in items.
                        categoryContainer.addView(catHeaderView);
                    }

                    // Add tags for this category
                    items.add(new PriceItem2(catId, catName, false, tagId, tagName,
                            maxValue, averageValue, minValue, wholeSaleAverage, retailSaleAverage, tagImage));
                }
            }

            // With no kept categories, the list stays hidden and only a log line is written.
            if(items.size() > 0)
            {
                listView.setVisibility(View.VISIBLE);

                // A new adapter is built over the items list on each successful load. The click
                // listener indexes the same list, so rows must not be added or removed without the
                // adapter reflecting it.
                adapter = new OrderListAdapter(DailyPricesHeadGroupDetail.this,
                        listView, items);
                adapter.notifyDataSetChanged();

                listView.setAdapter(adapter);
            }else{
                Log.e(TAG, "manage_search_result_data");
            }
        } catch (JSONException jError) {
            Log.e(TAG, "manage_search_result_data: ", jError);
            showError();
        }
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Stops the queue's dispatcher threads when the activity is destroyed, so queued
            // requests are no longer processed.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    private void showError() {
        // Leaves only the error panel and its retry button visible, hiding the spinner, the list
        // and the purchase panel.
        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        purchaseLayout.setVisibility(View.GONE);
    }
}
