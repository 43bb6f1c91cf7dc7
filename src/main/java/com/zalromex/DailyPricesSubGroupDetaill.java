package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.PriceItem;
import app.ui.RealmBackedModel;
import app.ui.UserListAdapter;

import app.dailyprices.SearchBottomSheet;

import session.SessionManager;

import util.DateFormatter;
import util.LabelProvider;
import util.PriceFormatter;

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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DailyPricesSubGroupDetaill
 * ---------------------------------------------------------------------------
 * Displays detailed pricing information for a specific sub-group.
 * <p>
 * <b>Intent extras expected:</b>
 * <ul>
 *   <li>{@code dGroup_id}  – int    : ID of the selected group</li>
 *   <li>{@code dGroup}     – String : Display name of the selected group</li>
 * </ul>
 * <p>
 * <b>Data flow (all Volley Web Services):</b>
 * <ol>
 *   <li>{@link #loadBongahPlans()}      – Fetches bongah/billboard plans (Jaygah)
 *       to display the professionals and authentic users lists.</li>
 *   <li>{@link #loadAgents(int, int)}   – Fetches agents for the
 *       selected group and region.</li>
 *   <li>{@link #loadPriceSearch(boolean, int)} – Fetches paginated price search
 *       results (user list + price tags).</li>
 *   <li>{@link #loadStates()}           – Fetches the state list from the API
 *       and populates the filter UI.</li>
 * </ol>
 * <p>
 * <b>UI sections:</b>
 * <ul>
 *   <li>Header section  : price filter card (state picker + bottom sheet),
 *       price-tag rows, agents, professional/authentic cards.</li>
 *   <li>Body section    : price search results list with infinite pull-up scroll.</li>
 *   <li>Error layout    : shown when the first page of the price search fails.</li>
 *   <li>Purchase gate   : shown when the API returns {@code error_name = need_purchase}.</li>
 *   <li>Bottom sheet    : state picker for filtering by state.</li>
 * </ul>
 */
public class DailyPricesSubGroupDetaill extends androidx.appcompat.app.AppCompatActivity {

    // =========================================================================
    // Toolbar
    // =========================================================================
    private AppBarLayout          appBar;                 // Top app bar
    private ImageView             infoButton;             // Toolbar button that opens SearchBottomSheet

    // =========================================================================
    // Main content – price list
    // =========================================================================
    private SwipeRefreshLayout    swipeRefresh;           // Pull-to-refresh; reloads all data
    private ListView              companiesList;          // Main paginated price-search result list
    private ProgressBar           loadingBar;             // Spinner shown while loading
    private FloatingActionButton  scrollToTopButton;      // Shown after more than 10 items; tap to return to top
    private LinearLayout          errorLayout;            // Error layout shown when loading fails
    private Button                retryButton;            // Retry button inside errorLayout
    private LinearLayout          emptyLayout;            // Hidden at start and when the purchase gate shows

    // =========================================================================
    // Purchase gate (shown when API signals need_purchase)
    // =========================================================================
    private LinearLayout          purchaseRequiredLayout;
    private TextView              purchaseMessageText;
    private Button                purchaseButton;

    // =========================================================================
    // Bottom-sheet state filter
    // =========================================================================
    private View                  bottomSheetView;        // The root bottom-sheet view
    private BottomSheetBehavior   bottomSheetBehavior;    // Controls expand/collapse
    private LinearLayout          stateListLayout;        // Injected state filter rows inside sheet
    private TextView              sheetTitleText;         // Title bar of the bottom sheet
    private ImageView             sheetBackButton;        // Back navigation inside sheet

    // =========================================================================
    // Header view (ListView header)
    // =========================================================================
    private View                  headerView;             // List header inflated in initViews
    private LinearLayout          headerContainer;        // Receives the header when there are no results
    private ScrollView            priceScrollView;        // Shown with headerContainer when there are no results

    private CardView              filterCard;             // "Filter by state" card shown after states load
    private TextView              selectedStateText;      // Label showing the currently selected state
    private ImageView             selectedStateIcon;      // Dropdown icon; changes when a state is selected
    private LinearLayout          priceRowsLayout;        // Container for auto-generated price-tag rows
    private LinearLayout          agentsListLayout;       // Container for agent cards inside agentsSection
    private LinearLayout          agentsSection;          // Section holding the agent cards
    private TextView              buyersTitleText;        // "قیمت خریداران [groupName]" header
    private LinearLayout          headerSection;

    private LinearLayout          premiumLayout;
    private LinearLayout          professionalsLayout;    // Container for professional profile cards
    private LinearLayout          authenticListLayout;    // Container for "authentic users" cards
    private CardView              buyBongahCard;          // Opens the billboard purchase page
    private CardView              buyBongahSecondCard;    // Second card opening the billboard purchase page

    private ViewPager             bannerPager;
    private TextView              emptyMessageText;       // Shown when the search returns no users

    // =========================================================================
    // Pull-up footer (load-more trigger)
    // =========================================================================
    private TextView              endOfListText;          // "End of list" label, hidden while paging
    private LinearLayout          loadMoreLayout;         // "load more" indicator, shown until last page

    // =========================================================================
    // Adapter and data
    // =========================================================================
    private UserListAdapter       companiesAdapter;       // Adapter for PriceItem company list
    /**
     * An index in this list equals a list position minus the header count, as used in the item
     * click listener.
     */
    private ArrayList             companies = new ArrayList(); // Accumulated company items across pages
    /**
     * This is true only after a non-empty page arrives. It is cleared before each load-more
     * request, so scrolling starts at most one at a time.
     */
    private boolean               hasMorePages  = false;  // True when another page may be requested
    private int                   currentPage   = 0;      // Last page number confirmed by the API
    private int                   totalPages    = 0;      // Total page count from API pagination metadata

    // =========================================================================
    // Intent extras
    // =========================================================================
    private int                   groupId;                // Sub-group ID passed from the previous screen
    private String                groupName;              // Sub-group display name for header text

    // =========================================================================
    // Bottom-sheet navigation
    // =========================================================================
    private ArrayList             sheetTitleStack = new ArrayList(); // Title stack for back navigation in the sheet

    // =========================================================================
    // Unused JSON buffers
    // =========================================================================
    private JSONArray             plansArray  = new JSONArray();
    private JSONArray             pricesArray = new JSONArray();

    // =========================================================================
    // State filter data
    // =========================================================================
    private ArrayList             stateNames = new ArrayList(); // "All provinces" + state names
    /**
     * Always the same length as stateNames. Index i in both lists describes the same state.
     */
    private ArrayList             stateIds   = new ArrayList(); // 0 = all, otherwise state_id from API

    // =========================================================================
    // App dependencies
    // =========================================================================
    private SessionManager        userSession;            // Holds the auth token
    private Realm                 realm;                  // Used to check for cached states
    private RequestQueue          requestQueue;           // Shared by the four loads, stopped in onDestroy
    private DateFormatter         dateFormatter = new DateFormatter(); // Formats the price update date
    private Enter_phone_number           deviceHelper  = new Enter_phone_number(); // Provides hash + device ID for state load POST

    /** 0 = no state filter active; otherwise the selected state_id passed to every search call. */
    private int                   selectedStateId = 0;

    /** Set by {@link #showCompanies} when the search returns no users;
     *  read by {@link #showPriceCategories(JSONObject)}. */
    private boolean               noResults = false;


    // =========================================================================
    // UI INITIALISATION
    // =========================================================================

    /**
     * Wires up every view from the activity layout and the inflated list header
     * and footer views, adds the header and footer to the list once, and
     * then registers all listeners via {@link #setListeners()}.
     */
    private void initViews() {
        userSession = new SessionManager(this);
        appBar      = findViewById(R.id.daily_subgroup_appBar);
        appBar.setVisibility(View.VISIBLE);
        infoButton  = findViewById(R.id.daily_price_info);

        swipeRefresh     = findViewById(R.id.daily_subgroup_detaill_swipe_refresh);
        swipeRefresh.setEnabled(true);

        companiesList    = findViewById(R.id.daily_subgroup_detaill_companies_listview);
        companiesList.setDivider(null);

        loadingBar       = findViewById(R.id.daily_subgroup_detaill_progress_bar);
        scrollToTopButton = findViewById(R.id.daily_detaill_scroll_to_top);
        scrollToTopButton.setVisibility(View.GONE);

        errorLayout = findViewById(R.id.daily_subgroup_detaill_layout_page_error);
        retryButton = findViewById(R.id.daily_subgroup_detaill_retry_btn);
        errorLayout.setVisibility(View.GONE);

        emptyLayout = findViewById(R.id.daily_subgroup_detaill_layout_page_empty);
        emptyLayout.setVisibility(View.GONE);

        purchaseRequiredLayout = findViewById(R.id.daily_subgroup_detaill_layout_purchase_required);
        purchaseMessageText    = findViewById(R.id.daily_subgroup_detaill_purchase_message);
        purchaseButton         = findViewById(R.id.daily_subgroup_detaill_purchase_btn);
        purchaseRequiredLayout.setVisibility(View.GONE);

        bottomSheetView     = findViewById(R.id.daily_detail_bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        stateListLayout     = findViewById(R.id.daily_state_list_layout);
        sheetTitleText      = findViewById(R.id.daily_detail_bottom_sheet_txt_title);
        sheetBackButton     = findViewById(R.id.daily_detail_bottom_sheet_back);
        sheetBackButton.setVisibility(View.VISIBLE);

        headerContainer = findViewById(R.id.daily_subgroup_detaill_header_container);
        priceScrollView  = findViewById(R.id.srlP_price_rows_layout);

        // -----------------------------------------------------------------------
        // Inflate list header and footer and wire header children
        // -----------------------------------------------------------------------
        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.layout_daily_prices_sub_group_detail_header, null);
        View footerView = inflater.inflate(R.layout.layout_daily_prices_sub_group_detail_footer, null);

        filterCard          = headerView.findViewById(R.id.daily_subgroup_detaill_price_filter_card);
        selectedStateText   = headerView.findViewById(R.id.daily_subgroup_detaill_selected_states_txt);
        selectedStateIcon   = headerView.findViewById(R.id.daily_subgroup_detaill_region_dropdown_icon);
        priceRowsLayout     = headerView.findViewById(R.id.daily_subgroup_detaill_price_rows_layout);
        agentsListLayout    = headerView.findViewById(R.id.daily_subgroup_detaill_agents_list);

        buyersTitleText     = headerView.findViewById(R.id.daily_subgroup_detaill_buyers_title_txt);
        // The title is built once, so groupName has to be set before initViews runs.
        buyersTitleText.setText("قیمت خریداران "    + groupName);

        headerSection       = headerView.findViewById(R.id.daily_subgroup_detaill_header_section);
        premiumLayout       = headerView.findViewById(R.id.daily_subgroup_detaill_premium_layout);
        professionalsLayout = headerView.findViewById(R.id.daily_subgroup_detaill_professionals_layout);
        buyBongahCard       = headerView.findViewById(R.id.daily_subgroup_detaill_buy_bongah_card);
        pricePlanLayout     = headerView.findViewById(R.id.daily_subgroup_detaill_buy_bongah_layout);
        authenticListLayout = headerView.findViewById(R.id.daily_subgroup_detaill_authentic_list_layout);
        buyBongahSecondCard = headerView.findViewById(R.id.daily_subgroup_detaill_second_buy_bongah_card);
        // The filter card stays hidden until loadStates has filled stateNames and stateIds.
        filterCard.setVisibility(View.GONE);

        agentsSection = headerView.findViewById(R.id.daily_subgroup_detaill_agent_layout);
        // The agents section stays hidden until showAgents receives at least one agent.
        agentsSection.setVisibility(View.GONE);

        bannerPager    = headerView.findViewById(R.id.daily_subgroup_detaill_viewpager);
        emptyMessageText   = headerView.findViewById(R.id.daily_detaill_txt_empty_message);

        endOfListText  = footerView.findViewById(R.id.int_txt_list_end);
        loadMoreLayout = footerView.findViewById(R.id.int_layout_load_more);

        // The header and footer must be attached before the list first gets an adapter in
        // showCompanies, because older Android versions refuse addHeaderView after setAdapter. The
        // count checks keep a second initViews call from adding them twice. Passing false as
        // isSelectable keeps them from being picked as list items.
        if (companiesList.getHeaderViewsCount() == 0) {
            companiesList.addHeaderView(headerView, null, false);
        }
        if (companiesList.getFooterViewsCount() == 0) {
            companiesList.addFooterView(footerView, null, false);
        }

        setListeners();
    }

    // =========================================================================
    // DATA LOADING – (1) AGENTS
    // =========================================================================

    /**
     * Fetches the list of agents for a given category and state.
     * <p>
     * <b>URL:</b> {@code {base}/api/agents/agcatid-{categoryId}/agstateid-{stateId}/}
     * <p>
     * On success, delegates to {@link #showAgents(JSONArray)} which populates
     * {@link #agentsListLayout} and makes {@link #agentsSection} visible.
     *
     * @param categoryId sub-group ID ({@link #groupId}) used as the category filter
     * @param stateId    selected province ID, or 0 to omit the state filter
     */
    private void loadAgents(int categoryId, int stateId) {
        RequestQueue queue = getQueue();
        // With categoryId 12 and stateId 5 the path is /api/agents/agcatid-12/agstateid-5/. With
        // stateId 0 it ends at agcatid-12/.
        String url = getResources().getString(R.string.urlTop) + "/api/agents/agcatid-" + categoryId + "/";
        if (stateId != 0) {
            url = url + "agstateid-" + stateId + "/";
        }
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply that is not "success" is ignored. The agents section keeps whatever
                    // it showed before.
                    if (json.getString("response").contentEquals("success")) {
                        JSONArray dataArray = json.getJSONArray("data");
                        showAgents(dataArray);
                    }

                } catch (JSONException exception) {
                    Log.e("DailyPSubGroupDetaill", "onResponseState: ", exception);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Log.e("DailyPSubGroupDetaill", "onErrorResponse: " + err.toString());
            }
        };

        // This is a GET that sends only the session token header, with no body.
        StringRequest request = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", userSession.getToken());
                return params;
            }

        };
        // DefaultRetryPolicy takes the timeout in milliseconds, one retry, and a backoff
        // multiplier of 1.0. The retry waits twice as long as the first try. For example, a 10000
        // ms timeout gives a second attempt of 20000 ms, about 30 s in the worst case. The other
        // three requests use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // =========================================================================
    // DATA LOADING – (2) STATES LIST
    // =========================================================================

    /**
     * Fetches the full list of provinces from the API via a POST request
     * (requires device hash headers). On success:
     * <ol>
     *   <li>Passes the array to {@link #saveStates(JSONArray)}.</li>
     *   <li>Populates {@link #stateNames} and {@link #stateIds} with
     *       "All Provinces" (ID 0) first.</li>
     *   <li>Makes {@link #filterCard} visible so the user can start filtering.</li>
     * </ol>
     */
    private void loadStates() {
        RequestQueue queue = getQueue();

        String url = getResources().getString(R.string.urlTop) + "/api/states/";

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // This reply is not checked for a "response" field. Any body with a "data"
                    // array is accepted.
                    JSONArray dataArray = json.getJSONArray("data");

                    saveStates(dataArray);
                    // Both lists are rebuilt together so that the same index gives a matching name
                    // and id in refreshStateFilter.
                    stateIds.clear();
                    stateNames.clear();

                    // "All Provinces" option inserted at position 0
                    stateNames.add("همه استان ها");
                    // Id 0 is the "all states" entry. The loaders treat 0 as "send no state
                    // filter".
                    stateIds.add(0);

                    int dataArrayLength = dataArray.length();
                    for (int i = 0; i < dataArrayLength; i++) {
                        stateNames.add(dataArray.getJSONObject(i).getString("state_name"));
                        stateIds.add((Object) Integer.valueOf(dataArray.getJSONObject(i).getString("state_id")));
                    }
                    // The filter card appears only after a successful states load. The sheet
                    // therefore always has rows when the card is tapped.
                    filterCard.setVisibility(View.VISIBLE);

                } catch (JSONException exception) {
                    Log.e("DailyPSubGroupDetaill", "onResponseState: ", exception);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Log.e("DailyPSubGroupDetaill", "onErrorResponse: " + err.toString());
            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The states request authenticates with the device hash header and body fields,
                // not with the session token.
                params.put("hash", deviceHelper.getHash(DailyPricesSubGroupDetaill.this));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("package_name", getPackageName());
                params.put("device_id", deviceHelper.getDeviceId(DailyPricesSubGroupDetaill.this));
                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // =========================================================================
    // DATA LOADING – (3) BILLBOARD PLANS (Jaygah)
    // =========================================================================

    /**
     * Fetches premium "bongah" plan data via a POST request.
     * <p>
     * <b>URL:</b> {@code {base}/api/bongah_plans/}<br>
     * <b>Body:</b> {@code price_cat={groupId}} and optional {@code state_id}.<br>
     * <b>Headers:</b> {@code iztoken}.
     * <p>
     * The response contains two top-level arrays:
     * <ul>
     *   <li>{@code jaygah_1} – professional cards shown in {@link #professionalsLayout}.</li>
     *   <li>{@code jaygah_2} – "authentic users" list in {@link #authenticListLayout}.</li>
     * </ul>
     * Each non-empty array is rendered.
     */
    private void loadBongahPlans() {
        RequestQueue queue = getQueue();
        String url = getResources().getString(R.string.urlTop) + "/api/bongah_plans/";

        // The list is hidden as soon as this request starts. It comes back when the price search
        // shows it.
        showLoading(); // show immediately; hidden in showResultList() when data arrives

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (response.length() > 0) {
                        // An empty array skips rendering, so cards from an earlier load stay in
                        // place, since the clearing happens inside the show methods.
                        if (json.getJSONArray("jaygah_1").length() > 0) {
                            showProfessionals(json.getJSONArray("jaygah_1"));
                        }
                        if (json.getJSONArray("jaygah_2").length() > 0) {
                            showAuthenticList(json.getJSONArray("jaygah_2"));
                        }
                    }

                } catch (JSONException exception) {
                    Log.e("DailyPSubGroupDetaill", "onResponse: ", exception);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DailyPSubGroupDetaill", "onErrorResponse: ", error);
            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", userSession.getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("price_cat", "" + groupId);
                // The state is sent only when a filter is active, so 0 means all states, as in
                // loadAgents.
                if (selectedStateId != 0) {
                    params.put("state_id", "" + selectedStateId);
                }
                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // =========================================================================
    // DATA LOADING – (4) PRICE SEARCH (paginated)
    // =========================================================================

    /**
     * Fetches a page of price-search results.
     * <p>
     * <b>URL construction:</b>
     * <pre>
     *   {base}/api/price_search[/psstate-{stateId}]/pscat-{groupId}[/pspage-{nextPage}]
     * </pre>
     * When {@code loadMore} is false: clears existing data, resets pagination counters,
     * hides the list, and shows the loading bar. When true: appends results to
     * {@link #companies} without clearing.
     * <p>
     * On a fresh load with no child views in {@link #priceRowsLayout}:
     * calls {@link #showPriceCategories(JSONObject)} to populate the price-tag rows.
     * <p>
     * The error_name {@code need_purchase} triggers the purchase-gate layout instead
     * of the normal result list.
     *
     * @param loadMore {@code true} to append the next page; {@code false} for a fresh load
     * @param stateId  selected province ID, or 0 for all states
     */
    private void loadPriceSearch(final boolean loadMore, final int stateId) {
        RequestQueue queue = getQueue();

        String url = getResources().getString(R.string.urlTop) + "/api/price_search";

        // Only a positive id adds the state segment, and it has to come before pscat. With stateId
        // 5 and groupId 12 the URL is /api/price_search/psstate-5/pscat-12. A load-more for page 3
        // appends /pspage-3.
        if (stateId > 0) {
            url = url + "/psstate-" + stateId;
        }
        url = url + "/pscat-" + groupId;

        if (loadMore) {
            hasMorePages = false;  // prevent duplicate scrolls while loading
            // The page number comes from the last page the server confirmed, not from the number
            // of items held. With currentPage 2 this requests pspage-3.
            url = url + "/pspage-" + (currentPage + 1);
        } else {
            // A fresh load drops every accumulated item and resets both counters before the reply
            // arrives. The list stays hidden until showCompanies or showResultList shows it again.
            queue.cancelAll(this);
            companies.clear();
            currentPage = 0;
            totalPages  = 0;
            companiesList.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply whose response is not "success" is expected to carry error_name. If
                    // it does not, getString throws, and the catch below gives the same toast as a
                    // generic failure.
                    if (json.getString("response").contentEquals("success")) {
                        // showCompanies must run before showPriceCategories, because it sets
                        // noResults, which showPriceCategories reads.
                        showCompanies(json.getJSONObject("data"));
                        // Tag rows are only populated once, on a fresh load
                        if (!loadMore) {
                            // This class never clears priceRowsLayout. The tag rows built by the
                            // first successful fresh load stay through later state changes and
                            // refreshes, and load-more pages never touch them.
                            if (priceRowsLayout.getChildCount() == 0) {
                                showPriceCategories(json.getJSONObject("data"));
                            }
                        }
                    } else if (json.getString("error_name").contentEquals("need_purchase")) {
                        // Hide all list views and show the purchase-gate card
                        companiesList.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        purchaseRequiredLayout.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(DailyPricesSubGroupDetaill.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                    // The loading bar is hidden for every reply that parses, whatever branch ran
                    // above.
                    loadingBar.setVisibility(View.GONE);

                } catch (JSONException exception) {
                    Log.e("DailyPSubGroupDetaill", "onResponse: ", exception);
                    Toast.makeText(DailyPricesSubGroupDetaill.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    // The full-screen error replaces the list only when a fresh load fails with
                    // nothing to show. A failed load-more keeps the items already listed and shows
                    // only the toast.
                    if (companies.size() == 0 && !loadMore) {
                        errorLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        companiesList.setVisibility(View.GONE);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DailyPSubGroupDetaill", "onErrorResponse: ", error);
                Toast.makeText(DailyPricesSubGroupDetaill.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                // After a failed load-more, hasMorePages is set again, so the next scroll asks for
                // the page again. INVISIBLE, not GONE: a relayout would call onScroll and retry at
                // once, again and again while the error lasts.
                loadingBar.setVisibility(View.GONE);
                if (loadMore) {
                    loadMoreLayout.setVisibility(View.INVISIBLE);
                    hasMorePages = true;
                }
                if (companies.size() == 0 && !loadMore) {
                    errorLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    companiesList.setVisibility(View.GONE);
                }
            }
        };

        // This is a POST with no body. The state, category and page all travel in the URL, and
        // only the token goes in a header.
        StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", userSession.getToken());
                return params;
            }

        };
        Log.e("DailyPSubGroupDetaill", "get_data");
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        queue.add(request);
    }

    // =========================================================================
    // PROGRAMMATIC CARD BUILDERS
    // -------------------------------------------------------------------------
    // These methods inflate small card views and inject them into the containers
    // inside the ListView header.
    // =========================================================================

    /**
     * Adds one row to the price-tags section ({@link #priceRowsLayout}).
     * <p>
     * When {@code isHeaderRow} is true, the row displays the category title and
     * the label text. Otherwise it shows the tag name, retail/wholesale prices,
     * and a circular image.
     * <p>
     * Tapping a regular tag row launches {@link DailyPricesTagDetail} with all tag data.
     *
     * @param isHeaderRow  true when this row represents the category header
     * @param tagId        ptag_id of the price tag (unused when isHeaderRow is true)
     * @param tagName      category name (header) or tag name (price row)
     * @param retailPrice  retail average as a price string, or empty
     * @param wholePrice   wholesale average as a price string, or empty
     * @param isEvenRow    alternates between rows (unused)
     * @param srcImg       image URL stub (converted to a thumbnail URL for Picasso)
     */
    private void addPriceTagRow(boolean isHeaderRow, int tagId, String tagName, String retailPrice, String wholePrice, boolean isEvenRow, String srcImg) {
        LabelProvider  labelProvider  = new LabelProvider();
        PriceFormatter priceFormat    = new PriceFormatter();

        View cardView = LayoutInflater.from(this).inflate(R.layout.layout_subgroup_price_row_view, null);

        LinearLayout headerLayout       = cardView.findViewById(R.id.daily_subgroup_tag_header);
        LinearLayout headerFooterLayout = cardView.findViewById(R.id.daily_subgroup_tag_header_footer);
        LinearLayout tagLayout          = cardView.findViewById(R.id.daily_subgroup_tag_layout);
        TextView     headerTitleText    = cardView.findViewById(R.id.daily_subgroup_tag_header_title);
        TextView     headerTagsText     = cardView.findViewById(R.id.daily_subgroup_tag_header_tags);
        TextView     tagTitleText       = cardView.findViewById(R.id.daily_subgroup_tag_title);
        TextView     retailPriceText    = cardView.findViewById(R.id.daily_subgroup_tag_retail_price);
        TextView     wholePriceText     = cardView.findViewById(R.id.daily_subgroup_tag_whole_price);
        CircleImageView tagImage        = cardView.findViewById(R.id.daily_detaill_tag_img);

        if (isHeaderRow) {
            // Category header row
            tagLayout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            headerFooterLayout.setVisibility(View.VISIBLE);

            headerTitleText.setText("قیمت " + tagName);
            headerTagsText.setText(labelProvider.getLabel());

        } else {
            // Regular price-tag row
            tagLayout.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);
            headerFooterLayout.setVisibility(View.GONE);

            tagTitleText.setText(tagName);
            tagLayout.setBackgroundColor(getResources().getColor(R.color.white_sleek));

            // An empty string means the server sent no average. The row shows the no-price text in
            // the dimmer neutral_1 color instead of a formatted number.
            if (!retailPrice.isEmpty()) {
                retailPriceText.setTextColor(getResources().getColor(R.color.neutral_6));
                retailPriceText.setText(priceFormat.format(retailPrice));
            } else {
                retailPriceText.setTextColor(getResources().getColor(R.color.neutral_1));
                retailPriceText.setText("بدون قیمت");
            }

            if (!wholePrice.isEmpty()) {
                wholePriceText.setTextColor(getResources().getColor(R.color.neutral_6));
                wholePriceText.setText(priceFormat.format(wholePrice));
            } else {
                wholePriceText.setTextColor(getResources().getColor(R.color.neutral_1));
                wholePriceText.setText("بدون قیمت");
            }

            /**
             * Convert CDN URL: replace every "irzcdn" with "s3.irzcdn" and every
             * ".jpg" with "-200x200.jpg" to request a thumbnail.
             */
            String thumbnailUrl = srcImg.replace("irzcdn", "s3.irzcdn").replace(".jpg", "-200x200.jpg");
            // For example, a path ending "/irzcdn/…/p.jpg" loads as "/s3.irzcdn/…/p-200x200.jpg".
            Picasso.get().load(thumbnailUrl).into(tagImage);

            // Launch price-tag detail screen passing all tag data
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DailyPricesSubGroupDetaill.this, DailyPricesTagDetail.class);
                    intent.putExtra("dGroup_id", groupId);
                    intent.putExtra("dGroup", groupName);
                    intent.putExtra("dTag_id", tagId);
                    intent.putExtra("dTag", tagName);
                    // The detail screen gets the unconverted image URL, not the thumbnail URL used
                    // for this row.
                    intent.putExtra("avatar", srcImg);
                    intent.putExtra("whole_price", wholePrice);
                    intent.putExtra("retail_price", retailPrice);
                    startActivity(intent);
                }
            });
        }
        priceRowsLayout.addView(cardView);
    }

    private LinearLayout pricePlanLayout;

    /**
     * Adds one agent card to {@link #agentsListLayout}.
     * <p>
     * The user/shop alias is truncated at 35 characters.
     * Tapping the card opens {@link WebView} in company mode.
     *
     * @param userId       encrypted user ID used to build the profile URL
     * @param profileImg   URL of the agent's avatar image
     * @param shopName     user/shop alias (truncated at 35 chars)
     * @param contactName  full contact name shown below the alias
     * @param location     "state name - city name" string
     * @param rating       rating percentage text
     */
    private void addAgentCard(final String userId, String profileImg, String shopName, String contactName, String location, String rating) {
        View cardView = LayoutInflater.from(this).inflate(R.layout.layout_subgroup_agent_item_view, null, false);

        CardView    agentCard         = cardView.findViewById(R.id.daily_subgroup_agent_card);
        ImageView   agentImage        = cardView.findViewById(R.id.daily_subgroup_agent_img);
        TextView    agentNameText     = cardView.findViewById(R.id.daily_subgroup_agent_name);
        TextView    agentLocationText = cardView.findViewById(R.id.daily_subgroup_agent_location);
        TextView    userNameText      = cardView.findViewById(R.id.daily_subgroup_user_name);
        TextView    userRateText      = cardView.findViewById(R.id.daily_subgroup_user_rate);

        Picasso.get().load(profileImg).into(agentImage);

        // Truncate long shop names
        if (shopName.length() > 35) {
            // Names over 35 characters keep their first 35 and gain "...". A 40-character alias
            // shows as 38 characters.
            agentNameText.setText(shopName.substring(0, 35) + "...");
        } else {
            agentNameText.setText(shopName);
        }
        userNameText.setText(contactName);
        agentLocationText.setText(location);
        userRateText.setText(rating);

        // Tap → open agent profile in WebView
        agentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/user/"
                        + userId + "/");
                intent.putExtra("pageMode", "company");
                startActivity(intent);
            }
        });
        agentsListLayout.addView(cardView);
    }

    /**
     * Adds one "authentic user" card to {@link #authenticListLayout}.
     * <p>
     * The user level string (e.g. {@code "level_3"}) is mapped to a level
     * drawable via a switch statement; an unknown level leaves the drawable unchanged.
     * Tapping the card opens the user's full profile in {@link WebView}.
     *
     * @param userId      user ID (unused)
     * @param userName    full user name (cut to 30 characters when longer than 35)
     * @param location    "state name - city name" string
     * @param profileImg  avatar URL
     * @param userLevel   level identifier string, one of {@code level_vip},
     *                    {@code level_1}…{@code level_4}
     * @param encryptedId encrypted ID used to navigate to the profile page
     */
    private void addAuthenticCard(final String userId, String userName, String location, String profileImg, String userLevel, final String encryptedId) {
        View cardView = LayoutInflater.from(this).inflate(R.layout.layout_subgroup_authentic_item_view, null);

        CardView     userCard       = cardView.findViewById(R.id.daily_subgroup_user_card);
        TextView     nameText       = cardView.findViewById(R.id.daily_subgroup_authentic_user_name);
        TextView     locationText   = cardView.findViewById(R.id.daily_subgroup_authentic_user_location);
        ImageView    levelIcon      = cardView.findViewById(R.id.daily_subgroup_authentic_user_level_icon);
        CircleImageView avatarImage = cardView.findViewById(R.id.daily_subgroup_authentic_user_img);

        // The check is on 35 characters, but the cut is at 30. A 36-character name shows as 33
        // characters, while a 35-character name is shown whole.
        if (userName.length() > 35) {
            nameText.setText(userName.substring(0, 30) + "...");
        } else {
            nameText.setText(userName);
        }

        Picasso.get().load(profileImg).into(avatarImage);
        locationText.setText(location);

        // Map user level to its icon
        switch (userLevel) {
            case "level_1":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_1));
                break;
            case "level_2":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_2));
                break;
            case "level_3":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_3));
                break;
            case "level_4":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_4));
                break;
            case "level_vip":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_vip));
                break;
        }

        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesSubGroupDetaill.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/user/"
                        + encryptedId + "/");
                intent.putExtra("pageMode", "company");
                startActivity(intent);
            }
        });
        authenticListLayout.addView(cardView);
    }

    // =========================================================================
    // UI SHOW HELPERS – called after each data load
    // =========================================================================

    /**
     * Adds the users of a price-search page to the list; when there are none,
     * sets {@link #noResults} and shows the empty message.
     * @param ob_price_searched the "data" object of the price-search response
     */
    private void showCompanies(JSONObject ob_price_searched){
        try {

            if (ob_price_searched.has("price_users")
                    && ob_price_searched.getJSONObject("price_users").getJSONArray("data").length() > 0){
                // The pagination counters come from the server reply, not from local counting, so
                // the next load-more asks for the page after the one the server says it sent.
                currentPage = ob_price_searched.getJSONObject("price_users").getInt("current_page_list");
                totalPages = ob_price_searched.getJSONObject("price_users").getInt("number_of_pages");
                // This is set only when the page had at least one user. An empty page leaves
                // hasMorePages false, so scrolling stops requesting pages.
                hasMorePages = true;
                JSONArray jusers = ob_price_searched.getJSONObject("price_users").getJSONArray("data");
                int juserslength = jusers.length();
                for (int i = 0; i < juserslength; i++) {
                    Log.e("DailyPSubGroupDetaill", "manage_companies_list_data: " + jusers.getJSONObject(i).toString());
                    // pu_id arrives as a string and is parsed here to an int.
                    int cmp_id  = Integer.parseInt(jusers.getJSONObject(i).getString("pu_id"));
                    String cmp_name  = jusers.getJSONObject(i).getString("pu_name");

                    String cmp_location = jusers.getJSONObject(i).getJSONObject("pu_state").getString("state_name") + " - "
                            + jusers.getJSONObject(i).getJSONObject("pu_city").getString("city_name");

                    String price_date =  dateFormatter.formatDate(jusers.getJSONObject(i).getString("pu_update_date"));

                    String info_avatar_img = "";

                    // An avatar value that is not JSON null and contains "https" is used as given.
                    // Any other value is joined to urlTop with a slash. For example,
                    // "uploads/a.jpg" becomes "{urlTop}/uploads/a.jpg". The same rule is used in
                    // showProfessionals and showAuthenticList.
                    if (!jusers.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contentEquals("null") &&
                            jusers.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contains("https")){
                        info_avatar_img = jusers.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    } else {
                        info_avatar_img = getResources().getString(R.string.urlTop) + "/"
                                + jusers.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    }
                    String user_level =  jusers.getJSONObject(i).getJSONObject("user_infos").get("user_level").toString();
                    String encrypt_id =  jusers.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();
                    boolean is_agent =  jusers.getJSONObject(i).getJSONObject("user_infos").getBoolean("is_agent");
                    boolean confirm_personal_status =  jusers.getJSONObject(i).getJSONObject("user_infos").getBoolean("confirm_personal_status");
                    boolean confirm_company_status =  jusers.getJSONObject(i).getJSONObject("user_infos").getBoolean("confirm_company_status");

                    // The first user of every page, not only of page 1, is built with the leading
                    // flag true. Any adapter behaviour tied to that flag repeats at each page
                    // boundary.
                    if (i != 0){
                        PriceItem item = new PriceItem(false, cmp_id, cmp_name, cmp_location, "", price_date, user_level, encrypt_id, info_avatar_img, is_agent, confirm_personal_status, confirm_company_status);
                        companies.add(item);
                    } else {
                        PriceItem item = new PriceItem(true, cmp_id, cmp_name, cmp_location, "", price_date, user_level, encrypt_id, info_avatar_img, is_agent, confirm_personal_status, confirm_company_status);
                        companies.add(item);
                    }
                }

                // Page 1 creates a new adapter over companies, so a fresh load starts from a clean
                // adapter. Later pages only notify, relying on the adapter made for page 1 and on
                // companies holding every page appended so far.
                if (currentPage >1){
                    companiesAdapter.notifyDataSetChanged();
                } else {
                    companiesList.setVisibility(View.VISIBLE);
                    companiesAdapter = new UserListAdapter(this, companies);
                    companiesAdapter.notifyDataSetChanged();
                    companiesList.setAdapter(companiesAdapter);
                }
                showResultList();
                emptyMessageText.setVisibility(View.GONE);
            } else {
                // The empty message is shown inside the list header, so the tag rows above it stay
                // visible.
                noResults = true;
                emptyMessageText.setVisibility(View.VISIBLE);
                companiesList.setVisibility(View.VISIBLE);
            }

        }   catch (JSONException e) {
            Log.e("DailyPSubGroupDetaill", "manage_companies_list_data: ", e);
            if (companiesList.getVisibility() != View.VISIBLE) {
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates and shows the categories and tags of the price-search response.
     * @param ob_price_searched the "data" object of the price-search response
     */

    private void showPriceCategories(JSONObject ob_price_searched){
        try {
            JSONArray jprices = ob_price_searched.getJSONArray("price_cats");
            int jpriceslength = jprices.length();
            for (int i = 0; i < jpriceslength; i++) {
                // A category is drawn only if it has a non-empty price_tags array whose first tag
                // carries a prices object. Categories without tags or without prices on the first
                // tag produce no rows at all.
                if (jprices.getJSONObject(i).has("price_tags")){
                    if (jprices.getJSONObject(i).getJSONArray("price_tags").length() > 0
                            && jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(0).has("prices")){
                        Integer.parseInt(jprices.getJSONObject(i).getString("cat_id"));
                        String cat_name = jprices.getJSONObject(i).getString("cat_name");
                        jprices.getJSONObject(i).getString("cat_indeximg");

                        JSONArray  jtags = jprices.getJSONObject(i).getJSONArray("price_tags");
                        int jtagslength = jtags.length();
                        boolean ispair = false;
                        for (int j = 0; j < jtagslength; j++) {
                            int ptag_id = Integer.parseInt(jtags.getJSONObject(j).getString("ptag_id"));
                            String ptag_name = jtags.getJSONObject(j).getString("ptag_name");
                            String ptag_indeximg = jtags.getJSONObject(j).getString("ptag_indeximg");

                            String whole_sale_average = "";
                            String retail_sale_average = "";

                            // A tag without a prices object, or with JSON null averages, keeps the
                            // empty strings. addPriceTagRow then shows its no-price text for those
                            // columns.
                            if (jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).has("prices")) {
                                if (!jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                        .getJSONObject("prices").get("max_value").toString().contentEquals("null")){
                                    jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                            .getJSONObject("prices").getInt("max_value");
                                }
                                if (!jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                        .getJSONObject("prices").get("min_value").toString().contentEquals("null")){
                                    jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                            .getJSONObject("prices").getInt("min_value");
                                }
                                if (!jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                        .getJSONObject("prices").get("average_value").toString().contentEquals("null")){
                                    jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                            .getJSONObject("prices").getInt("average_value");
                                }
                                if (!jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                        .getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null")){
                                    // getInt drops any fraction, so a whole_sale_average of
                                    // 15000.6 is passed on as "15000".
                                    whole_sale_average = jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                            .getJSONObject("prices").getInt("whole_sale_average") + "";
                                }
                                if (!jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                        .getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null")){
                                    retail_sale_average = jprices.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j)
                                            .getJSONObject("prices").getInt("retail_sale_average") + "";
                                }
                            }
                            // Each category gets its header row directly before its first tag row.
                            // The header uses tag id 0 and empty prices.
                            if (j == 0)
                                addPriceTagRow(true, 0, cat_name, "", "", ispair, ptag_indeximg);
                            addPriceTagRow(false, ptag_id, ptag_name, retail_sale_average, whole_sale_average, ispair, ptag_indeximg);
                            ispair = !ispair;
                        }

                        if (noResults) {
                            priceScrollView.setVisibility(View.VISIBLE);
                            headerContainer.setVisibility(View.VISIBLE);
                            headerContainer.addView(headerView);
                            buyersTitleText.setVisibility(View.GONE);
                            companiesList.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } catch (JSONException e){
            Log.e("DailyPSubGroupDetaill", "manage_search_result_data: ", e);
        }
    }

    /**
     * Adds one professional card to {@link #professionalsLayout}.
     * <p>
     * Same structure as {@link #addAuthenticCard} but uses its own layout and
     * targets a different container.
     *
     * @param userId      ID of the user (unused)
     * @param userName    full user name (cut to 30 characters when longer than 35)
     * @param location    "state name - city name" string
     * @param profileImg  avatar URL
     * @param userLevel   level identifier string
     * @param encryptedId encrypted ID used to navigate to the profile page
     */
    private void addProfessionalCard(final String userId, String userName, String location, String profileImg, String userLevel, final String encryptedId) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.layout_subgroup_professional_item_view, null);

        CardView    userCard        = itemView.findViewById(R.id.professional_main_card);
        TextView    nameText        = itemView.findViewById(R.id.professional_txt_name);
        TextView    locationText    = itemView.findViewById(R.id.professional_txt_location);
        ImageView   levelIcon       = itemView.findViewById(R.id.professional_level_icon);
        CircleImageView avatarImage = itemView.findViewById(R.id.professional_img);

        if (userName.length() > 35) {
            nameText.setText(userName.substring(0, 30) + "...");
        } else {
            nameText.setText(userName);
        }

        Picasso.get().load(profileImg).into(avatarImage);
        locationText.setText(location);

        switch (userLevel) {
            case "level_1":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_1));
                break;
            case "level_2":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_2));
                break;
            case "level_3":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_3));
                break;
            case "level_4":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_4));
                break;
            case "level_vip":
                levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_rate_vip));
                break;
        }

        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesSubGroupDetaill.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/user/"
                        + encryptedId + "/");
                intent.putExtra("pageMode", "company");
                startActivity(intent);
            }
        });
        professionalsLayout.addView(itemView);
    }

    /**
     * Renders all {@code jaygah_1} items into {@link #professionalsLayout}.
     *
     * @param jayagah_1 JSON array from {@code jaygah_1} in the bongah plans response
     */
    private void showProfessionals(JSONArray jayagah_1){
        try {
            // Only called with a non-empty array, so the old cards are replaced rather than
            // cleared to nothing.
            professionalsLayout.removeAllViews();

            int jayagah_1length = jayagah_1.length();
            if (jayagah_1length > 0) {
                for (int i = 0; i < jayagah_1length; i++) {

                    String userId = jayagah_1.getJSONObject(i).getJSONObject("user_infos").getString("user_id");
                    String user_name = jayagah_1.getJSONObject(i).getJSONObject("user_infos").getString("name");

                    String cmp_location = jayagah_1.getJSONObject(i).getJSONObject("user_infos").getString("state_name") + " - "
                            + jayagah_1.getJSONObject(i).getJSONObject("user_infos").getString("city_name");

                    String info_avatar_img = "";

                    if (!jayagah_1.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contentEquals("null") &&
                            jayagah_1.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contains("https")){
                        info_avatar_img = jayagah_1.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    } else {
                        info_avatar_img = getResources().getString(R.string.urlTop) + "/"
                                + jayagah_1.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    }
                    String user_level = jayagah_1.getJSONObject(i).getJSONObject("user_infos").getString("user_level");

                    String encrypt_id =  jayagah_1.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();

                    addProfessionalCard(userId, user_name, cmp_location, info_avatar_img, user_level, encrypt_id);
                }

            }
        } catch (JSONException e){
            Log.e("DailyPSubGroupDetaill", "manage_professionals_list_data: ", e);
        }
    }

    // =========================================================================
    // ACTIONS / USER INTERACTIONS
    // =========================================================================

    /**
     * Clears the sheet title stack and the generated state rows, then
     * re-creates the rows from the in-memory {@link #stateNames}
     * and {@link #stateIds} lists.
     *
     * @param pos position passed by the caller (unused)
     */
    private void refreshStateFilter(int pos){
        sheetTitleStack.clear();

        stateListLayout.removeAllViews();
        // The sheet is scrolled back to the top each time it is rebuilt, so the "all states" row
        // is in view.
        bottomSheetView.setScrollY(0);

        sheetTitleText.setText("لیست استان ها");

        int stateIdslength = stateIds.size();
        for (int i = 0; i < stateIdslength; i++) {
            final String imgName = (String) stateNames.get(i);
            // stateIds holds only Integers, either the literal 0 or values from Integer.valueOf,
            // so this cast unboxes them.
            final int stateId = (int) stateIds.get(i);
            addStateFilter(imgName, stateId);
        }
    }

    /**
     * Registers all refresh, click and scroll listeners.
     */

    private void setListeners() {

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once. Progress is then shown by loadingBar
                // through showLoading and the fresh price search.
                swipeRefresh.setRefreshing(false);
                companiesList.setVisibility(View.GONE);
                loadBongahPlans();
                loadAgents(groupId, selectedStateId);
                loadPriceSearch(false, selectedStateId);
                loadStates();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SearchBottomSheet("").show(getSupportFragmentManager(), "BottomSheet");
            }
        });

        filterCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                refreshStateFilter(0);
            }
        });

        companiesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int visibleItemCount, int totalItemCount) {
                // The next page is requested once the last visible position is within 8 of
                // totalItemCount, which includes the list header and footer. For example, with 32
                // positions the load starts when lastItem reaches 24.
                int lastItem = i + visibleItemCount;

                /** Load more data if the user has almost reached the end of the current list */
                if (lastItem >= totalItemCount - 8){
                    // Both guards are needed. hasMorePages is cleared right here and again in
                    // loadPriceSearch, so only one page request runs at a time. currentPage <
                    // totalPages stops requests after the last page the server reported, e.g. page
                    // 4 of 4.
                    if (hasMorePages && currentPage < totalPages){
                        hasMorePages = false;
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        endOfListText.setVisibility(View.GONE);
                        loadPriceSearch(true, selectedStateId);
                    }
                }

                /**
                 * On the last page, replace the load-more indicator with the end-of-list text.
                 * The "scroll to top" button is hidden when the end of the list is visible
                 * or when no more than 10 items are passed.
                 */
                if (currentPage == totalPages){
                    // This also holds when both counters are 0, as after the reset in a fresh load
                    // or when the search returned no users.
                    loadMoreLayout.setVisibility(View.GONE);
                    endOfListText.setVisibility(View.VISIBLE);
                }
                if (lastItem == totalItemCount || lastItem <= 10) {
                    scrollToTopButton.setVisibility(View.GONE);
                } else {
                    scrollToTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        /**
         * Opens the profile of the tapped user.
         */
        companiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions count the list header, which was added in initViews. Subtracting
                // getHeaderViewsCount maps the position back to an index in companies. With one
                // header, position 1 is companies.get(0).
                PriceItem item = (PriceItem) companies.get(i - companiesList.getHeaderViewsCount());

                Intent intent = new Intent(DailyPricesSubGroupDetaill.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/user/"
                        + item.getExtraInfo() + "/");
                intent.putExtra("pageMode", "company");
                startActivity(intent);
            }
        });

        /**
         *  Triggered when the retry button is clicked in case of loading error.
         *  Retries loading the data from the API,
         */
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads only the price search and agents. The plans and states keep their
                // last result.
                loadPriceSearch(false, selectedStateId);
                loadAgents(groupId, selectedStateId);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesSubGroupDetaill.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/pay/");
                startActivity(intent);
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the list header, so this scrolls back to the filter and tag rows,
                // not to the first user.
                companiesList.setSelection(0);
            }
        });

        buyBongahCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 *  Triggered when the "buy bongah" card is clicked,
                 *  opens a web page where the user can purchase a bongah.
                 */
                Intent intent = new Intent(DailyPricesSubGroupDetaill.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/pay/bongah/");
                intent.putExtra("pageMode", "buyBillboard");
                startActivity(intent);
            }
        });

        buyBongahSecondCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyPricesSubGroupDetaill.this, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.urlTop) + "/pay/bongah/");
                intent.putExtra("pageMode", "buyBillboard");
                startActivity(intent);
            }
        });

        sheetBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping happens only when the stack has more than one title and the title shows
                // the categories list. refreshStateFilter sets the states title and clears the
                // stack, so in that state the button collapses the sheet.
                if (sheetTitleStack.size() > 1 && sheetTitleText.getText().toString().contentEquals("لیست دسته بندی ها")) {
                    sheetTitleStack.remove(sheetTitleStack.size() - 1);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * Adds the states of {@code dataArray} to {@link #stateNames} and
     * {@link #stateIds} when Realm holds no cached state rows, then updates the
     * session's states flag.
     *
     * @param dataArray a JSON array containing state objects, each with:
     *                  <ul>
     *                    <li><code>state_id</code> – the ID of the state (string)</li>
     *                    <li><code>state_name</code> – the name of the state (string)</li>
     *                  </ul>
     */
    private void saveStates(JSONArray dataArray) {

        try {
            realm = Realm.getDefaultInstance();

            // Only add states if no states are cached in Realm
            if (realm.where(RealmBackedModel.class).findAll().size() == 0) {
                int dataArraylength = dataArray.length();
                for (int i = 0; i < dataArraylength; i++) {
                    stateNames.add(dataArray.getJSONObject(i).getString("state_name"));
                    stateIds.add((Object)Integer.valueOf(dataArray.getJSONObject(i).getString("state_id")));
                }
            }

            // The saved flag is set whether or not Realm was empty, but only if the whole array
            // parsed.
            userSession.setStatesSaved(1);

        } catch (JSONException e) {
            Log.e("DailyPSubGroupDetaill", "save_states_data: ", e);
        } finally {
            if (realm != null) {
                realm.close();
                realm = null;
            }
        }

    }

    /**
     * Creates a new row with state name and state id and add it to the states list
     * @param stateName name of the state
     * @param stateId state id
     */

    private void addStateFilter(final String stateName, final int stateId) {
        View container = LayoutInflater.from(this).inflate(R.layout.layout_subgroup_select_state, null);

        RelativeLayout uiState = container.findViewById(R.id.daily_detaill_state);
        TextView uiTxtState = container.findViewById(R.id.daily_detaill_txt_select_state);
        ImageView uiImgState = container.findViewById(R.id.daily_detaill_img_select_state);

        uiTxtState.setText(stateName);

        uiImgState.setVisibility(View.INVISIBLE);

        stateListLayout.addView(container);

        uiState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new filter is stored before the reloads, because loadBongahPlans reads
                // selectedStateId when its body is built, and a later swipe refresh sends the same
                // value.
                selectedStateId = stateId;
                selectedStateText.setText(stateName);
                // Id 0 restores the neutral color and dropdown icon. Any real state switches to
                // the green text and the other icon.
                if (stateId == 0) {
                    selectedStateText.setTextColor(getResources().getColor(R.color.neutral_6));
                    selectedStateIcon.setImageResource(R.drawable.ic_dropdown);
                } else {
                    selectedStateText.setTextColor(getResources().getColor(R.color.green_3));
                    selectedStateIcon.setImageResource(R.drawable.ic_not_allowed);
                }

                // Only the price search and agents are reloaded here. The bongah plan cards keep
                // the previous filter until the next swipe refresh.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                loadPriceSearch(false, selectedStateId);
                loadAgents(groupId, selectedStateId);
            }
        });
    }

    // =========================================================================
    // INTERNAL STATE MANAGEMENT
    // =========================================================================

    /** Shows agent cards and makes the {@link #agentsSection} visible; hides it when empty. */
    private void showAgents(JSONArray answers){
        int answersLength = answers.length();
        // An empty array hides the whole section. A non-empty one replaces all earlier cards.
        if (answersLength > 0) {
            agentsListLayout.removeAllViews();
            try {
                for (int i = 0; i < answersLength; i++) {
                    String encrypt_user_id = answers.getJSONObject(i).getString("encrypt_user_id");
                    String user_name = answers.getJSONObject(i).getString("af_user_name");
                    String state_name = answers.getJSONObject(i).getString("state_name");
                    String city_name = answers.getJSONObject(i).getString("city_name");
                    String user_alias = answers.getJSONObject(i).getString("user_alias");
                    String user_image = answers.getJSONObject(i).getString("info_avatar_img");
                    String rate_percent = answers.getJSONObject(i).getJSONObject("user_infos").getString("rate_percent");

                    addAgentCard(encrypt_user_id, user_image, user_alias, user_name, state_name + " - " + city_name, rate_percent);
                }
                // The section becomes visible only if every item parsed. A JSON error part-way
                // leaves the cards added so far and the old visibility.
                agentsSection.setVisibility(View.VISIBLE);
            } catch (JSONException e){
                Log.e("DailyPSubGroupDetaill", "manage_agents_data: ", e);
            }
        } else {
            agentsSection.setVisibility(View.GONE);
        }
    }

    /** Iterates {@code bongahJaygah2} and adds one authentic-user card per item. */
    private void showAuthenticList(JSONArray bongahJaygah2){
        try {
            authenticListLayout.removeAllViews();
            int bongahJaygah2Length = bongahJaygah2.length();
            if (bongahJaygah2Length > 0){
                for (int i = 0; i < bongahJaygah2Length; i++) {
                    String userId = bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").getString("user_id");
                    String userName = bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").getString("name");
                    String userLocation = bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").getString("state_name") + " - "
                            + bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").getString("city_name");
                    String info_avatar_img = "";
                    if (!bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contentEquals("null") &&
                            bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contains("https")){
                        info_avatar_img = bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    } else {
                        info_avatar_img = getResources().getString(R.string.urlTop) + "/"
                                + bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    }
                    String userLevel = bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").getString("user_level");
                    String encrypt_id =  bongahJaygah2.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();

                    addAuthenticCard(userId, userName, userLocation, info_avatar_img, userLevel, encrypt_id);
                }
            }
        } catch (JSONException e){
            Log.e("DailyPSubGroupDetaill", "manage_authentic_list_data: ", e);
        }
    }

    /**
     * helper method hiding loading banner and shows the list
     * results
     */

    private void showResultList(){
        companiesList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        purchaseRequiredLayout.setVisibility(View.GONE);
    }

    /**
     * helper method showing loading banner and hiding the list
     * results
     */

    private void showLoading(){
        loadingBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        companiesList.setVisibility(View.GONE);
        purchaseRequiredLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // An expanded sheet is collapsed first. The activity is left only on a back press while
        // the sheet is not expanded.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    // =========================================================================
    // ACTIVITY LIFECYCLE
    // =========================================================================

    private RequestQueue getQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_daili_prices_subgroup_detail);
        // The whole window is forced to right-to-left layout regardless of the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Read the group id and name from the launching intent
        Bundle extras = getIntent().getExtras();
        // Without extras, groupId stays 0 and groupName stays null, and both still go into every
        // request and header text.
        if (extras != null) {
            groupId   = extras.getInt("dGroup_id", 0);
            groupName = extras.getString("dGroup", "");
        }

        // initViews must run after groupName is read, because it builds the buyers title from it.
        // It must also run before any load, because every callback and showLoading touch these
        // views.
        initViews();
        // The four requests run in parallel on the shared queue. Any of them can answer first,
        // and each callback updates only its own section plus the shared visibility of the list.
        loadBongahPlans();
        loadAgents(groupId, selectedStateId);
        loadPriceSearch(false, selectedStateId);
        loadStates();
    }
}
