/*
 * Shows the buyers' price list for one tag, fetched page by page from the server, under a header
 * with average prices and a state filter held in a bottom sheet. onCreate reads the tag's ids,
 * slug, name, avatar and averages from the intent extras. initViews then builds the header and
 * footer and wires the listeners, and only after that do loadPrices and loadStates send their
 * first requests. loadPrices builds the search URL from the state, the tag ids or slug and the
 * page, and passes a successful body to parsePriceUsers. That method appends rows to priceUsers
 * and sets currentPage, pageCount and hasMorePages, which the scroll listener reads to request the
 * next page. Both requests share one lazily created Volley queue, which onDestroy stops.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.LevelCardAdapter;
import app.ui.PriceItem;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dailyprices.SearchBottomSheet;

import session.SessionManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import util.DateFormatter;
import util.LabelProvider;
import util.PriceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is bound in initViews, so no method that touches them may run before it. The
 * header views come from an inflated layout that is added to the list, not from the activity
 * layout.
 */
public class DailyPricesTagDetail extends AppCompatActivity {

    // UI Components
    private AppBarLayout appBar;
    private ImageView filterButton;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private ProgressBar progressBar;
    private FloatingActionButton scrollTopButton;
    private LinearLayout errorLayout;
    private Button retryButton;
    private LinearLayout noResultsLayout;
    private LinearLayout needPurchaseLayout;
    private TextView needPurchaseText;
    private Button needPurchaseButton;

    // Bottom Sheet
    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheetView;
    private LinearLayout sheetItemsContainer;
    private TextView sheetTitle;
    private ImageView sheetBackButton;

    // List data and pagination
    private ArrayList priceUsers = new ArrayList<>();
    /**
     * Also acts as the guard against sending the next-page request more than once. It is set when
     * a non-empty page arrives, or when a page request fails, so the next scroll asks again.
     */
    private boolean hasMorePages = false;
    /**
     * Both values come from the server's price_users block and are zero after a reset. The scroll
     * listener asks for a page only while currentPage < pageCount. It shows the end-of-list text
     * once they are equal, which includes the 0 == 0 state before the first page arrives.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private LinearLayout loadingMoreLayout;
    private TextView endOfListText;
    private LevelCardAdapter adapter;

    // State data
    private ArrayList stateNavigationStack = new ArrayList<>();
    private JSONArray stateArray = new JSONArray();
    private JSONArray cityArray = new JSONArray();
    /**
     * These are parallel lists: stateNames.get(i) labels stateIds.get(i). loadStates puts the
     * all-states entry with id 0 at index 0, and id 0 means loadPrices adds no state filter.
     */
    private ArrayList stateNames = new ArrayList<>();
    private ArrayList stateIds = new ArrayList<>();

    private DateFormatter dateFormatter = new DateFormatter();
    private Enter_phone_number deviceInfo = new Enter_phone_number();
    /**
     * Refresh, retry and paging all reuse this value, so they keep the filter chosen in the sheet;
     * 0 means all states.
     */
    private int selectedStateId = 0;

    // Price header views
    private LinearLayout categoryContainer;
    private TextView categoryText;
    private CardView categoryCard;
    private CircleImageView tagAvatar;
    private TextView tagNameText;
    private TextView buyAverageText;
    private TextView buyAverageValue;
    private TextView sellAverageValue;
    private ImageView stateIcon;
    private LinearLayout stateContainer;
    private CardView stateCard;
    private TextView stateText;
    private TextView headerTitle;

    /**
     * Either the two ids or tagSlug pick the tag for loadPrices. A slug response fills groupId,
     * tagId and tagName, and later requests then go by ids.
     */
    private int groupId;
    private int tagId;
    private String groupName;
    private String tagName;
    private String tagSlug;
    private String avatarUrl = "";
    private String wholeAveragePrice = "";
    private String retailAveragePrice = "";

    private SessionManager tokenStore;
    private RequestQueue priceQueue;

    /**
     * Adds one sheet row for a state. Tapping it stores the id, shows the name on the header card,
     * collapses the sheet and reloads from page one under that filter. Id 0, the all-states row,
     * puts the header card back to the unselected colour and icon.
     */
    private void addStateOption(final String stateName, int stateId) {
        // The anonymous click listener captures this final copy of the id.
        final int stateId1 = stateId;
        View state_in_sheet = LayoutInflater.from(this).inflate(R.layout.filter_state_layout, null);
        final RelativeLayout state_sheet_parent_layout = state_in_sheet.findViewById(R.id.state_sheet_parent_layout);
        TextView state_sheet_text = state_in_sheet.findViewById(R.id.state_sheet_text);
        ImageView state_sheet_icon = state_in_sheet.findViewById(R.id.state_sheet_icon);
        state_sheet_text.setText(stateName);
        // The icon is hidden on every row, including the row for the state currently chosen.
        state_sheet_icon.setVisibility(View.INVISIBLE);
        sheetItemsContainer.addView(state_in_sheet);

        state_sheet_parent_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStateId = stateId1;
                stateText.setText(stateName);

                if (stateId1 == 0) {
                    stateText.setTextColor(getResources().getColor(R.color.globalTextColor));
                    stateIcon.setImageResource(R.drawable.state_selection_icon);
                } else {
                    stateText.setTextColor(getResources().getColor(R.color.selected_text));
                    stateIcon.setImageResource(R.drawable.state_selection_icon_selected);
                }

                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                // This is a fresh load, not a page request, so loadPrices cancels pending list
                // requests and clears the rows first.
                loadPrices(false, selectedStateId);

            }
        });
    }

    /**
     * Relies on tagName, avatarUrl and both averages having been read in onCreate, because it
     * writes them into the header only once. A later change to tagName updates only headerTitle.
     */
    private void initViews() {
        tokenStore = new SessionManager(this);

        // Main views
        appBar = findViewById(R.id.appBar);
        appBar.setVisibility(View.VISIBLE);

        filterButton = findViewById(R.id.filterButton);
        swipeRefresh = findViewById(R.id.priceListSwipe);
        swipeRefresh.setEnabled(true);
        listView = findViewById(R.id.priceList);
        listView.setDivider(null);
        progressBar = findViewById(R.id.priceListProgress);
        scrollTopButton = findViewById(R.id.scrollTopButton);
        scrollTopButton.setVisibility(View.GONE);
        errorLayout = findViewById(R.id.errorLayout);
        retryButton = findViewById(R.id.retryButton);
        errorLayout.setVisibility(View.GONE);
        noResultsLayout = findViewById(R.id.noResultsLayout);
        noResultsLayout.setVisibility(View.GONE);
        needPurchaseLayout = findViewById(R.id.needPurchaseLayout);
        needPurchaseText = findViewById(R.id.needPurchaseText);
        needPurchaseButton = findViewById(R.id.needPurchaseButton);
        needPurchaseLayout.setVisibility(View.GONE);

        // Bottom sheet
        bottomSheetView = findViewById(R.id.stateSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        sheetItemsContainer = findViewById(R.id.sheetItemsContainer);
        sheetTitle = findViewById(R.id.sheetTitle);
        sheetBackButton = findViewById(R.id.sheetBackButton);
        sheetBackButton.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Both layouts are inflated without a parent because the ListView takes them as its header
        // and footer views.
        View priceHeader = inflater.inflate(R.layout.today_price_header_view, null);
        View loadingFooter = inflater.inflate(R.layout.loading_footer_layout, null);

        // Initialize header views
        stateCard = priceHeader.findViewById(R.id.state_card);
        stateText = priceHeader.findViewById(R.id.state_text);
        stateIcon = priceHeader.findViewById(R.id.state_icon);
        categoryCard = priceHeader.findViewById(R.id.category_card);
        categoryText = priceHeader.findViewById(R.id.category_text);
        categoryContainer = priceHeader.findViewById(R.id.category_container);
        categoryContainer.setVisibility(View.GONE);
        stateContainer = priceHeader.findViewById(R.id.state_container);

        headerTitle = priceHeader.findViewById(R.id.header_title);
        headerTitle.setText("خریداران ضایعات " + tagName);

        // Price details
        tagAvatar = priceHeader.findViewById(R.id.tag_image);
        tagNameText = priceHeader.findViewById(R.id.tag_name);
        buyAverageText = priceHeader.findViewById(R.id.buy_average);
        buyAverageValue = priceHeader.findViewById(R.id.buy_price);
        sellAverageValue = priceHeader.findViewById(R.id.sell_price);

        tagNameText.setText(tagName);

        PriceFormatter priceFormatter = new PriceFormatter();
        buyAverageValue.setText("میانگین خرده بار: " + priceFormatter.formatPrice(retailAveragePrice) + " تومان");
        sellAverageValue.setText("میانگین عمده بار: " + priceFormatter.formatPrice(wholeAveragePrice) + " تومان");

        LabelProvider labelProvider = new LabelProvider();
        buyAverageText.setText(labelProvider.getLabel());

        // Picasso is called only when an avatar URL came with the intent; otherwise the image view
        // keeps its layout default.
        if (!avatarUrl.isEmpty()) {
            Picasso.get().load(avatarUrl).into(tagAvatar);
        }

        endOfListText = loadingFooter.findViewById(R.id.no_more_data_available);
        loadingMoreLayout = loadingFooter.findViewById(R.id.loadingMoreLayout);

        // The count checks stop a second call from adding a second header or footer. Both are
        // added as non-selectable, so the list does not treat them as clickable items.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(priceHeader, null, false);
        }
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadingFooter, null, false);
        }

        // Listeners are set last because they refer to header views that are found above.
        setListeners();
    }

    /**
     * Fetches the state list and refills stateNames and stateIds. The sheet rows are rebuilt from
     * these lists only when the state card is tapped, so states that arrive later appear on the
     * next tap.
     */
    private void loadStates() {
        if (priceQueue == null) {
            priceQueue = Volley.newRequestQueue(this);
        }
        RequestQueue requestQueue = priceQueue;
        String url = getResources().getString(R.string.server_url) + "/api/states/";

        Response.Listener stateResponseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleStates((String) response);
            }

            public void handleStates(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    JSONArray states = jsonObject.getJSONArray("data");

                    // Both lists are cleared first, so a refresh, which calls this again, does not
                    // add duplicates. If parsing fails part way, the lists keep the entries added
                    // up to that point.
                    stateIds.clear();
                    stateNames.clear();

                    stateNames.add("همه استان ها");
                    stateIds.add(0);

                    for (int i = 0; i < states.length(); i++) {
                        stateNames.add(states.getJSONObject(i).getString("state_name"));
                        // state_id arrives as a string and is parsed to an Integer, so stateIds
                        // holds boxed ints that showStates unboxes.
                        stateIds.add(Integer.valueOf(states.getJSONObject(i).getString("state_id")));
                    }

                } catch (JSONException e) {
                    Log.e("DailyPricesTagDetail", "onResponseState: ", e);
                }

            }
        };

        // A failure is only logged. The lists keep their previous content, which on the first load
        // is empty, so the sheet then shows no rows.
        Response.ErrorListener stateErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DailyPricesTagDetail", "onErrorResponse: " + error.toString());

            }
        };

        // This request identifies the device with a hash header plus package and device parameters
        // sent as POST form fields. The price request sends the session token instead.
        StringRequest stateRequest = new StringRequest(Request.Method.POST, url, stateResponseListener, stateErrorListener) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("hash", deviceInfo.getHash(DailyPricesTagDetail.this));
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("package_name", getPackageName());
                params.put("device_id", deviceInfo.getDeviceId(DailyPricesTagDetail.this));
                return params;
            }
        };

        // The timeout comes from a resource integer; the retry count and backoff use Volley's
        // defaults.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(getResources().getInteger(R.integer.priceListRetryDuration), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stateRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stateRequest);
    }

    /**
     * Sends one price search. With isPagination false, it resets the list and shows the spinner
     * before loading page one; with true, it asks for currentPage + 1 and appends the rows. For
     * example, state 5, group 3, tag 7 and currentPage 1 give
     * /api/price_search/psstate-5/pscat-3/pstag-7/pspage-2 after the server URL.
     */
    private void loadPrices(final boolean isPagination, int stateId) {

        if (priceQueue == null) {
            priceQueue = Volley.newRequestQueue(this);
        }
        RequestQueue requestQueue = priceQueue;
        String url = getResources().getString(R.string.server_url) + "/api/price_search";

        // A state id of 0 adds no state segment, which searches all states.
        if (stateId > 0) {
            url += "/psstate-" + stateId;
        }

        // The ids take precedence over the slug. When both ids are 0 and the slug is empty, no tag
        // segment is added.
        if (groupId != 0 && tagId != 0) {
            url += "/pscat-" + groupId + "/pstag-" + tagId;
        } else if (!tagSlug.isEmpty()) {
            url += "/psstrtag_" + tagSlug;
        }

        if (isPagination) {
            // Clears the flag again so no second page request starts while this one is pending. If
            // the request fails, it is set again, so the next scroll asks for the page again.
            hasMorePages = false;
            url += "/pspage-" + (currentPage + 1);
        } else {
            // Cancelling everything tagged with this activity drops any pending page request,
            // because Volley delivers no response for a cancelled request. A stale page therefore
            // cannot append to the list cleared next. The state request has no tag and is not
            // affected.
            requestQueue.cancelAll(this);
            priceUsers.clear();
            currentPage = 0;
            pageCount = 0;
            listView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        Response.Listener listResponseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);

                    // Any reply other than success is treated as an error that carries an
                    // error_name.
                    if (responseObject.getString("response").contentEquals("success")) {
                        JSONObject jsonData = responseObject.getJSONObject("data");
                        // parsePriceUsers runs before the slug block, so rows are already added if
                        // tag_details turns out to be missing. In that case the lookup throws
                        // JSONException and control goes to the catch below.
                        parsePriceUsers(jsonData);

                        // Runs only on a first-page slug lookup. Storing the returned ids makes
                        // later page requests take the id branch of the URL, and the title is
                        // rewritten with the name the server returns.
                        if (!tagSlug.isEmpty() && !isPagination) {
                            groupId = Integer.parseInt(responseObject.getJSONObject("data").getJSONObject("tag_details").getString("tag_cat_id"));
                            tagId = Integer.parseInt(responseObject.getJSONObject("data").getJSONObject("tag_details").getString("tag_id"));
                            tagName = responseObject.getJSONObject("data").getJSONObject("tag_details").getString("tag_name");
                            headerTitle.setText("قیمت خریداران ضایعات " + tagName);
                        }
                        // When rows arrived, parsePriceUsers has already shown the list. For an
                        // empty page this call runs only when paging or when stateContainer has
                        // child views; otherwise the no-results layout stays in place.
                        if (isPagination || stateContainer.getChildCount() != 0) {
                            showPriceList();
                        }
                    } else {
                        String errorName = responseObject.getString("error_name");

                        // need_purchase hides every other state and shows the purchase layout. Any
                        // other error shows only a toast and leaves the current views as they are.
                        if (errorName.contentEquals("need_purchase")) {
                            listView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            noResultsLayout.setVisibility(View.GONE);
                            needPurchaseLayout.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(DailyPricesTagDetail.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Placed after both branches so the spinner is hidden after every reply that
                    // parses.
                    progressBar.setVisibility(View.GONE);

                } catch (JSONException e) {
                    Log.e("DailyPricesTagDetail", "onResponse: ", e);
                    Toast.makeText(DailyPricesTagDetail.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    // The full-screen error replaces only an empty first-page load. A failed page
                    // request keeps the rows already shown and only shows the toast.
                    if (priceUsers.size() == 0 && !isPagination) {
                        errorLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    }
                }

            }
        };

        Response.ErrorListener listErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DailyPricesTagDetail", "onErrorResponse: ", error);
                Toast.makeText(DailyPricesTagDetail.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                if (isPagination) {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    loadingMoreLayout.setVisibility(View.INVISIBLE);
                    hasMorePages = true;
                }
                if (priceUsers.size() == 0 && !isPagination) {
                    errorLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }
            }
        };

        StringRequest listRequest = new StringRequest(Request.Method.POST, url, listResponseListener, listErrorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                // The price search sends only the session token from SessionManager as a header,
                // with no form parameters.
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }
        };

        RetryPolicy retryPolicy = new DefaultRetryPolicy(getResources().getInteger(R.integer.priceListRetryDuration), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        listRequest.setRetryPolicy(retryPolicy);
        // cancelAll(this) matches on this tag when a fresh load starts.
        listRequest.setTag(this);
        requestQueue.add(listRequest);
    }

    private void setListeners() {
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search sheet, created with an empty string argument, is shown each time
                // the filter button is tapped.
                SearchBottomSheet bottomSheetDialogFragment = new SearchBottomSheet( "");
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "BottomSheet");
            }
        });

        stateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is expanded and its rows are rebuilt from the current stateNames and
                // stateIds.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                showStates(0);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once, and the centred progress bar from loadPrices
                // shows the reload instead. States are fetched again too, so the sheet shows any
                // changes the next time it opens.
                swipeRefresh.setRefreshing(false);
                listView.setVisibility(View.GONE);
                loadPrices(false, selectedStateId);
                loadStates();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible position is within 8 of the total,
                // which counts the header and footer. For example, with 30 items, first 12 and 10
                // visible gives 22 >= 30 - 8. hasMorePages is cleared first so later scroll events
                // do not send the same page again.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 8 && hasMorePages && currentPage < pageCount) {
                    hasMorePages = false;
                    loadingMoreLayout.setVisibility(View.VISIBLE);
                    endOfListText.setVisibility(View.GONE);
                    loadPrices(true, selectedStateId);
                }
                // Checked on every scroll event. The footer switches to the end text once the last
                // page has been parsed, and also while both counters are 0.
                if (currentPage == pageCount) {
                    loadingMoreLayout.setVisibility(View.GONE);
                    endOfListText.setVisibility(View.VISIBLE);
                }
                // The scroll-to-top button is hidden at the very end of the list and near the top.
                // For example, first 0 with 9 visible gives 9 <= 10, so it is hidden; first 15
                // with 10 visible and 60 total shows it.
                if (firstVisibleItem + visibleItemCount == totalItemCount || firstVisibleItem + visibleItemCount <= 10) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header takes position 0, so position 1 maps to priceUsers index 0. The row's
                // extra info is placed into the profile path, so for an extra of abc the WebView
                // opens server_url + /user/abc/.
                PriceItem priceUser = (PriceItem) (priceUsers.get(position - listView.getHeaderViewsCount()));
                Intent myIntent = new Intent(DailyPricesTagDetail.this, WebView.class);
                myIntent.putExtra("url", getResources().getString(R.string.server_url) + "/user/" + priceUser.getExtraInfo() + "/");
                myIntent.putExtra("pageMode", "company");
                startActivity(myIntent);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPrices(false, selectedStateId);
            }
        });

        // Opens the server's /pay/ page in the same WebView activity.
        needPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesTagDetail.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.server_url) + "/pay/");
                startActivity(intent);
            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(0);
            }
        });

        sheetBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last stack entry only when more than one entry is stacked and the
                // title is the category-list title; otherwise the sheet collapses. showStates
                // always sets the state-list title, so while that title shows, back collapses the
                // sheet.
                if (stateNavigationStack.size() > 1 && sheetTitle.getText().toString().contentEquals("لیست دسته بندی ها")) {
                    stateNavigationStack.remove(stateNavigationStack.size() - 1);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

            }
        });
    }

    /**
     * Appends one page of rows from data.price_users and updates the paging fields. A missing
     * block or an empty data array counts as no results: the paging fields keep their old values,
     * and the no-results layout is shown. hasMorePages then stays false, since loadPrices cleared
     * it for a page request, so paging stops.
     */
    private void parsePriceUsers(JSONObject jsonObject) {
        try {
            if (jsonObject.has("price_users") && jsonObject.getJSONObject("price_users").getJSONArray("data").length() > 0) {
                // The server's page number and page count drive paging. For example, page 2 of 5
                // lets the scroll listener ask for page 3, while page 5 of 5 ends paging.
                currentPage = jsonObject.getJSONObject("price_users").getInt("current_page_list");
                pageCount = jsonObject.getJSONObject("price_users").getInt("number_of_pages");
                hasMorePages = true;

                JSONArray priceArray = jsonObject.getJSONObject("price_users").getJSONArray("data");
                int priceLength = priceArray.length();

                for (int i = 0; i < priceLength; i++) {
                    Log.e("DailyPricesTagDetail", "manage_companies_list_data:+++++++ " + priceArray.getJSONObject(i).toString());
                    int id = Integer.parseInt(priceArray.getJSONObject(i).getString("pu_id"));
                    String name = priceArray.getJSONObject(i).getString("pu_name");
                    String location = priceArray.getJSONObject(i).getJSONObject("pu_state").getString("state_name")
                            + " - " + priceArray.getJSONObject(i).getJSONObject("pu_city").getString("city_name");
                    String price = priceArray.getJSONObject(i).getString("latest_value");
                    String date = dateFormatter.formatDate(priceArray.getJSONObject(i).getString("pu_update_date"));
                    String userImage = "";
                    // An avatar value that is not "null" and contains https is used as it is. Any
                    // other value is appended to the server URL after a slash, so uploads/a.jpg
                    // becomes server_url + /uploads/a.jpg.
                    if (!priceArray.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contentEquals("null")
                            && priceArray.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contains("https")) {
                        userImage = (priceArray.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString());
                    } else {
                        userImage = getResources().getString(R.string.server_url) + "/" + (priceArray.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString());
                    }
                    String level = priceArray.getJSONObject(i).getJSONObject("user_infos").get("user_level").toString();
                    String extra = priceArray.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();
                    boolean agent = priceArray.getJSONObject(i).getJSONObject("user_infos").getBoolean("is_agent");
                    boolean isConfirmed = priceArray.getJSONObject(i).getJSONObject("user_infos").getBoolean("confirm_personal_status");
                    boolean isCompany = priceArray.getJSONObject(i).getJSONObject("user_infos").getBoolean("confirm_company_status");

                    // The first row of each page, not only of the whole list, gets true as
                    // PriceItem's first argument.
                    if (i != 0) {
                        priceUsers.add(new PriceItem(false, id, name, location, price, date, level, extra, userImage, agent, isConfirmed, isCompany));
                    } else {
                        priceUsers.add(new PriceItem(true, id, name, location, price, date, level, extra, userImage, agent, isConfirmed, isCompany));
                    }
                }

                // Pages after the first reuse the adapter that already wraps priceUsers and only
                // notify it. Page one, or any page number of 1 or below, builds a new adapter.
                // Because priceUsers is cleared on a reload, that new adapter sees only the fresh
                // rows.
                if (currentPage > 1) {
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setVisibility(View.VISIBLE);
                    adapter = new LevelCardAdapter(this, priceUsers);
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                }
                showPriceList();
            } else {
                noResultsLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e("DailyPricesTagDetail", "manage_companies_list_data: ", e);
        }
    }

    /**
     * Rebuilds the sheet rows from scratch, scrolled to the top, in the order of stateNames, so
     * the all-states row comes first.
     */
    private void showStates(int parentState) {
        stateNavigationStack.clear();
        sheetItemsContainer.removeAllViews();
        bottomSheetView.setScrollY(0);

        sheetTitle.setText("لیست استان ها");

        for (int i = 0, stateIdsSize = stateIds.size(); i < stateIdsSize; i++) {
            addStateOption((String) stateNames.get(i), (int) stateIds.get(i));
        }
    }

    /**
     * Switches to the list view but leaves noResultsLayout as it is.
     */
    private void showPriceList() {
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        needPurchaseLayout.setVisibility(View.GONE);
    }

    /**
     * Back first closes a fully expanded state sheet. In any other sheet state, the activity
     * handles back as usual.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else
            super.onBackPressed();
    }

    /**
     * Stopping the shared queue halts its dispatchers, so queued requests are not processed after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (priceQueue != null) {
            priceQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Extras must be read before initViews, which copies tagName, the avatar and the averages into
     * the header. Both loads start only after the views exist, because their callbacks use them.
     * Missing ids default to 0, which makes loadPrices fall back to the slug.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_price_header);
        // The window is set to right-to-left layout whatever the device locale is, to match the
        // right-to-left texts.
        this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getInt("dGroup_id", 0);
            tagId = extras.getInt("dTag_id", 0);
            groupName = extras.getString("dGroup", "");
            tagName = extras.getString("dTag", "");
            tagSlug = extras.getString("tagSlug", "");
            avatarUrl = extras.getString("avatar", "");
            wholeAveragePrice = extras.getString("whole_price", "");
            retailAveragePrice = extras.getString("retail_price", "");
        }
        initViews();
        loadPrices(false, selectedStateId);
        loadStates();
    }
}
