/*
 * Shows a paged, filterable list of buy listings fetched from the server, with a two-column
 * billboard of VIP listings and a bottom sheet for picking filters. On each resume, initViews
 * inflates the header views, finds the views and wires the listeners. On the first resume, or any
 * resume with an empty list, loadAgahis, loadCategories and loadStates start requests on one
 * shared Volley queue. List responses go through parseAgahis into the items list behind the
 * adapter, and showBillboard rebuilds the VIP header. Categories are cached in Realm and browsed
 * level by level from there; states are kept in two parallel in-memory lists. The fields
 * currentPage, totalPages and hasMorePages control infinite scrolling, and the selected-filter
 * fields outlive each view pause so the screen can be restored.
 */
package app.dailyprices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Enter_phone_number;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.WebView;
import com.squareup.picasso.Picasso;

import app.ui.AuctionItem;
import app.ui.BaseRealmRecord;
import app.ui.DetailListAdapter;

import session.SessionManager;
import util.PriceFormatter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the listing screen, its filter sheet and its network requests, and keeps the
 * loaded rows in fields so a resume can redraw them without refetching.
 */
public class BuyListFragment2 extends Fragment
{

    private View rootView;
    private Realm realm;
    private Context context;
    private ArrayList spareItems = new ArrayList();
    private ArrayList spareRows = new ArrayList();
    /**
     * Ids of the category levels opened in the filter sheet. The root is 0, and the last entry is
     * the level on screen; filterBack pops it to go up one level.
     */
    private ArrayList categoryStack = new ArrayList();
    private View emptyHeader;
    private SwipeRefreshLayout swipeRefresh;
    private BottomSheetBehavior sheetBehavior;
    private DetailListAdapter adapter;
    /**
     * First visible list position, header rows included. onPause saves it and onResume restores
     * it.
     */
    private int scrollPosition;
    /**
     * Supplies the hash header and the device id form field for the states request.
     */
    private Enter_phone_number deviceInfo = new Enter_phone_number();
    /**
     * Supplies the token header sent with the list and category requests.
     */
    private SessionManager tokenStore;
    /**
     * Parallel to stateIds, index for index. Index 0 is the all-states entry, whose id is 0.
     */
    private ArrayList stateNames = new ArrayList();
    private ArrayList stateIds = new ArrayList();
    private FloatingActionButton scrollTopButton;
    private TextView categoryText;
    private ImageView categoryArrow;
    private TextView stateText;
    private ImageView stateArrow;
    private LinearLayout filterList;
    private TextView filterTitle;
    private ImageView filterBack;
    private CardView categoryCard;
    private CardView stateCard;
    private CardView toggleCard;
    private RadioButton izponlyRadio;
    private View headerView;
    private View billboardView;
    private Button myAgahiButton;
    private TextView emptyMessage;
    private ListView listView;
    /**
     * Every AuctionItem loaded so far, backing the adapter. A pull reload clears it, and each
     * non-empty page appends to it.
     */
    private ArrayList items= new ArrayList<>();
    private LinearLayout billboardContainer;
    private LinearLayout emptyLayout;
    private LinearLayout loadingMoreLayout;
    private TextView endOfListText;
    private Button retryButton;
    /**
     * Gate for infinite scroll: cleared before a next-page request and set again when a non-empty
     * page arrives or a footer request fails.
     */
    private boolean hasMorePages = false;
    private ProgressBar progressBar;
    /**
     * Page numbers as reported by the server. Both are 0 before any page is loaded and after a
     * pull reset.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * 0 means no category filter; loadAgahis then leaves the izcat segment out of the URL.
     * selectedStateId works the same way for izstate.
     */
    private int selectedCategoryId = 0;
    private int selectedStateId = 0;
    /**
     * When true, loadAgahis adds the izponly-1 segment.
     */
    private boolean onlyReady = false;
    /**
     * Last billboard array shown, kept so onResume can rebuild the billboard header without a
     * request.
     */
    private JSONArray vipAgahiArray = new JSONArray();
    /**
     * Display names of the chosen filters, written back into the freshly inflated header on
     * resume.
     */
    private String selectedCategoryName = "";
    private String selectedStateName = "";
    private View sheetContent;
    /**
     * Created lazily by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Tag on every list request, so a pull reload can cancel list requests still in flight.
     */
    private static final String LIST_REQUEST_TAG = "agahi_list";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout. View lookups and listeners wait for onResume, so every view
        // field stays null until initViews has run.
        rootView = inflater.inflate(2131558593, container, false);
        return rootView;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume. A new header and billboard are inflated each time, and listeners
        // are attached to the newly found views.
        initViews(rootView);
        // Items remain from an earlier visit, so the list is redrawn from memory instead of being
        // fetched again.
        if(items.size()>0)
        {

            progressBar.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // The adapter is set again after initViews re-added the header, and only then is the
            // saved position applied, so the position counts the same header rows as when it was
            // saved.
            listView.setAdapter(adapter);
            listView.setSelection(scrollPosition);
            // Puts the billboard header back, since onPause removed it; an empty saved array
            // removes it instead.
            showBillboard(vipAgahiArray);

            // The header widgets are newly inflated and show their layout defaults, so the filter
            // state is copied back from the fields.
            if(onlyReady)
            {
                izponlyRadio.setChecked(true);
            }

            if(selectedCategoryId!=0)
            {
                categoryText.setText(selectedCategoryName);
            }

            if(selectedStateId!=0)
            {
                stateText.setText(selectedStateName);
            }
        }
        else {
            // No rows to show: a full reload with the current filters, plus fresh category and
            // state lists for the filter sheet.
            loadAgahis(true, false, selectedCategoryId,selectedStateId,onlyReady);

            loadCategories();
            loadStates();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved before the headers are removed, while the position still matches what the user
        // saw.
        scrollPosition=listView.getFirstVisiblePosition();

        // Headers are removed because the next initViews inflates new header and billboard views
        // and adds the header only when the list has none.
        listView.removeHeaderView(headerView);
        listView.removeHeaderView(billboardView);
        listView.removeHeaderView(emptyHeader);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops dispatching queued requests. Clearing the field makes getRequestQueue build a new
        // queue if it is called again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        // saveCategories leaves realm null, but showCategories leaves its instance open, so this
        // closes that one.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Builds one queue on the application context the first time and returns the same queue after
     * that.
     */
    private RequestQueue getRequestQueue()
    {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Looks up all views, inflates header, billboard and footer views, adds the header and footer
     * when the list has none, and wires the listeners. setupListeners needs every field set here.
     */
    private void initViews(View view) {

        context = getContext();
        tokenStore  = new SessionManager(context);
        swipeRefresh    = view.findViewById(R.id.auctionSwipeRefresh);
        listView        = view.findViewById(R.id.auctionListView);
        AppBarLayout appLayout = view.findViewById(R.id.auctionAppBarLayout);
        // This screen does not use the app bar.
        appLayout.setVisibility(View.GONE);
        listView.setDivider(null);
        progressBar     = view.findViewById(R.id.auctionProgressBar2);
        scrollTopButton = view.findViewById(R.id.auctionFabScrollTop);
        // Hidden until onScroll decides the list is scrolled far enough.
        scrollTopButton.setVisibility(View.GONE);


        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView  = inflater.inflate(R.layout.buy_list_header, null);
        billboardView     = inflater.inflate(R.layout.buy_list_billboard, null);
        View footer = inflater.inflate(R.layout.loading_more_layout, null);


        TextView headerText = headerView.findViewById(R.id.buyListHeaderText);
        // Fixed title text for this list's header.
        headerText.setText("آگهی های خرید بازار نمونه");

        categoryCard    = headerView.findViewById(R.id.categoryCardView);
        categoryText    = headerView.findViewById(R.id.categoryTextView);
        categoryArrow   = headerView.findViewById(R.id.categoryArrowImageView);
        stateCard       = headerView.findViewById(R.id.stateCardView);
        stateText       = headerView.findViewById(R.id.stateTextView);
        stateArrow      = headerView.findViewById(R.id.stateArrowImageView);
        toggleCard      = headerView.findViewById(R.id.izPonlyCardView);
        izponlyRadio     = headerView.findViewById(R.id.izponlyRadioButton);
        CardView izForRentCard = headerView.findViewById(R.id.izonlyForRentCardView);
        // The rent toggle in the shared header layout has no role on this screen.
        izForRentCard.setVisibility(View.GONE);

        myAgahiButton      = billboardView.findViewById(R.id.myAgahiButton);
        billboardContainer     = billboardView.findViewById(R.id.billboardLinearLayout);

        // After onPause the count is 0, so the header goes back in as the first header. The
        // billboard relies on this when it checks for exactly one header.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView);
        }

        // onPause does not remove the footer, so it is added once for the life of the list view.
        // Later resumes skip this block, keep the footer fields from the first inflation and
        // discard the new footer. Added as not selectable, so taps on it never reach onItemClick.
        if (listView.getFooterViewsCount() == 0) {
            loadingMoreLayout    = footer.findViewById(R.id.loadingMoreLayout);
            endOfListText    = footer.findViewById(R.id.endOfListTextView);
            listView.addFooterView(footer,null,false);
        }

        emptyLayout = view.findViewById(R.id.emptyLayout);
        retryButton     = view.findViewById(R.id.auctionRetryButton);
        emptyMessage= view.findViewById(R.id.auctionEmptyTextView);
        // Hidden until a load decides between list, empty and error states.
        emptyLayout.setVisibility(View.GONE);


        sheetContent = view.findViewById(R.id.filterBottomSheet);
        // BottomSheetBehavior.from throws unless the view's layout params carry a
        // BottomSheetBehavior, as under a CoordinatorLayout.
        sheetBehavior = BottomSheetBehavior.from(sheetContent);
        filterList = view.findViewById(R.id.filterListView);
        filterTitle = view.findViewById(R.id.filterTextView);
        filterBack = view.findViewById(R.id.filterBackArrow);
        filterBack.setVisibility(View.VISIBLE);
        // Must come last: the listeners refer to views assigned above.
        setupListeners();

    }

    /**
     * POSTs to the states endpoint and refills stateNames and stateIds from the data array, with
     * the all-states entry at index 0. Any failure switches the screen to the error state.
     */
    private void loadStates() {

        // Each call uses the fragment's shared request queue.
        RequestQueue myRequest  =   getRequestQueue();
        String main_url         =   getResources().getString(R.string.main_url) + "/api/states/";
        StringRequest request = new StringRequest(Request.Method.POST, main_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                parseResponse(response);
            }

            public void parseResponse(String jsonResponse) {

                try
                {
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    JSONArray stateArray = jsonObject.getJSONArray("data");
                    // Both lists are cleared before filling, so a repeated load does not duplicate
                    // entries and the two lists stay aligned index for index.
                    stateIds.clear();
                    stateNames.clear();
                    stateNames.add("همه استان ها");
                    stateIds.add(0);
                    int arrayCount = stateArray.length();

                    for(int i=0;i<arrayCount;i++)
                    {
                        stateNames.add(stateArray.getJSONObject(i).getString("state_name"));
                        // state_id arrives as a string and is converted to an Integer, matching
                        // the casts in showStates.
                        stateIds.add(Integer.valueOf(stateArray.getJSONObject(i).getString("state_id")));
                    }


                }
                catch (JSONException e)
                {
                    Log.e("BuyListFrag", "onResponse: ", e);
                    // A failed state list hides the listings and shows the error state, whose
                    // retry keeps the current filters.
                    showErrorState();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("BuyListFrag", "onErrorResponse: ", error);
                showErrorState();

            }
        }){

            @Override
            public Map<String, String> getHeaders()
            {
                final Map<String, String> params = new HashMap<String, String>();
                // Unlike the list and category requests, this one sends a device hash header
                // rather than the session token.
                params.put("hash",deviceInfo.getHash(context));
                return  params;
            }
            @Override
            protected Map<String, String> getParams()
            {
                // Volley sends getParams as the form-encoded body of this POST.
                Map<String,String> params = new HashMap<String, String>();
                params.put("package_name",context.getPackageName());
                params.put("device_id", deviceInfo.getDeviceId(context));
                return params;
            }

        };


        // Timeout comes from resources; Volley's default retry count and backoff multiplier are
        // used.
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_req_time_out), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        myRequest.add(request);

    }

    /**
     * Builds the list URL from path segments and POSTs it with the session token. With category 5,
     * no state, izOnly true and a footer request while on page 2, the path ends in
     * izlist-true/iztype-3/izcat-5/izponly-1/izpage-3. isPull resets the list and paging first;
     * isFooter asks for the next page. Callers pass the selected-filter fields as the filter
     * arguments.
     */
    private void loadAgahis(boolean isPull, boolean isFooter, int categoryId, int stateId, boolean izOnly)
    {
        RequestQueue myRequest  =   getRequestQueue();
        String main_url         =   getResources().getString(R.string.main_url) + "/api/agahi_list_optimized/";
        // These two segments are present on every request; only the filter and page segments vary.
        String info_list        =   "izlist-true";
        String agahi_type       =   "iztype-3";

        main_url = main_url + info_list;
        main_url = main_url + "/" + agahi_type;

        if(categoryId>0)
        {
            main_url = main_url + "/" + "izcat-"+ categoryId;
        }

        if(stateId>0)
        {
            main_url = main_url + "/" + "izstate-"+ stateId;
        }

        if(izOnly)
        {
            main_url = main_url + "/" + "izponly-1";
        }

        // A footer request asks for page currentPage + 1, and clearing hasMorePages keeps onScroll
        // from firing a second request for it.
        if (isFooter)
        {
            hasMorePages = false;
            loadingMoreLayout.setVisibility(View.VISIBLE);
            endOfListText.setVisibility(View.GONE);

            String izpage = "izpage-" + (currentPage + 1);
            main_url = main_url + "/" + izpage;
        }

        // A pull request carries no page segment. Older tagged list requests are cancelled before
        // this one is queued, so a stale page cannot be appended to the cleared items.
        if(isPull)
        {
            myRequest.cancelAll(LIST_REQUEST_TAG);
            items.clear();
            vipAgahiArray = new JSONArray();

            currentPage = 0;
            totalPages = 0;

            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);

        }

        StringRequest request = new StringRequest(Request.Method.POST, main_url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {

                parseResponse(response);

            }

            public void parseResponse(String jsonResponse) {

                try {
                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    // Only a response value of success is treated as data; anything else goes to
                    // the error_name branch below.
                    if (jsonObject.getString("response").contentEquals("success"))
                    {
                        JSONArray readyJsonArray = jsonObject.getJSONObject("data").getJSONArray("ready_list_agahi");

                        // A non-empty page is appended and re-enables paging. The billboard
                        // prefers super_vip_agahi_list, then vip_agahi_list; an empty array
                        // removes the billboard header. This runs for footer pages too, so each
                        // page can replace the billboard.
                        if(readyJsonArray.length()>0)
                        {
                            parseAgahis(jsonObject);
                            // Set even on the last page; onScroll also checks currentPage <
                            // totalPages before it requests more.
                            hasMorePages = true;

                            if (jsonObject.getJSONObject("data").getJSONArray("super_vip_agahi_list").length()>0)
                            {
                                vipAgahiArray = jsonObject.getJSONObject("data").getJSONArray("super_vip_agahi_list");
                                showBillboard(vipAgahiArray);
                            }
                            else if(jsonObject.getJSONObject("data").getJSONArray("vip_agahi_list").length()>0)
                            {
                                vipAgahiArray = jsonObject.getJSONObject("data").getJSONArray("vip_agahi_list");

                                showBillboard(vipAgahiArray);
                            }
                            else
                            {
                                vipAgahiArray = new JSONArray();
                                showBillboard(vipAgahiArray);
                            }

                        }
                        else if (isFooter)
                        {
                            loadingMoreLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            // A successful first page with no rows shows the "no result" state. That
                            // state's retry label makes the button clear the filters.
                            items.clear();
                            // the adapter only exists once a first page has been shown
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            currentPage = 0;
                            totalPages = 0;
                            showEmptyState();
                        }



                    }
                    else
                    {
                        // no_user_activity is shown as the no-result state with the
                        // filter-clearing button. Other server errors only reveal the empty layout
                        // and keep whatever label and message it last had.
                        if(jsonObject.getString("error_name").contentEquals("no_user_activity"))
                        {
                            showEmptyState();
                        }
                        else
                        {
                            Log.e("BuyListFrag", "onResponse: " + jsonObject.getString("error_name"));
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                    }

                    // Reached on every path that did not throw, so the spinner does not outlive
                    // the response.
                    progressBar.setVisibility(View.GONE);

                }
                catch (JSONException e) {

                    Log.e("BuyListFrag", "onResponse: ", e);
                    progressBar.setVisibility(View.GONE);
                    // A malformed next page re-enables paging and hides the footer spinner as
                    // INVISIBLE, for the same reason given in the error listener below.
                    if (isFooter)
                    {
                        hasMorePages = true;
                        loadingMoreLayout.setVisibility(View.INVISIBLE);
                    }
                    
                    // The empty layout replaces the list only on a first-page load with nothing
                    // listed; rows already shown stay visible.
                    if((items.size()==0) && (!isFooter))
                    {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("BuyListFrag", "onErrorResponse: ", error);

                progressBar.setVisibility(View.GONE);

                if (isFooter)
                {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    hasMorePages = true;
                    loadingMoreLayout.setVisibility(View.INVISIBLE);
                }

                if ((items.size() == 0) && (!isFooter))
                {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            }
        }){

            @Override
            public Map<String, String> getHeaders()
            {
                final Map<String, String> params = new HashMap<String, String>();
                // The list endpoint authenticates with the session token rather than the device
                // hash.
                params.put("iztoken", tokenStore.getToken());
                return  params;
            }

        };


        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_req_time_out), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged so that the next pull reload can cancel it.
        request.setTag(LIST_REQUEST_TAG);
        myRequest.add(request);

    }

    /**
     * Copies the page numbers from the response and turns each ready_list_agahi row into an
     * AuctionItem appended to items. A JSON error stops at the bad row and keeps the rows parsed
     * before it. Page 1 gets a new adapter; later pages only notify the existing one.
     */
    private void parseAgahis(JSONObject jsonObject)
    {
        // Formats the price string for display before it is combined with the unit.
        PriceFormatter priceFormatter=new PriceFormatter();

        try
        {
            currentPage = jsonObject.getJSONObject("data").getInt("current_page_list");
            totalPages = jsonObject.getJSONObject("data").getInt("number_of_pages");
            JSONArray postArray = jsonObject.getJSONObject("data").getJSONArray("ready_list_agahi");
            int itemCount = postArray.length();

            for (int i = 0; i < itemCount; i++)
            {
                int data_item_id = Integer.parseInt(postArray.getJSONObject(i).getString("agahi_id"));
                String data_category_name = postArray.getJSONObject(i).getString("agahi_type");
                String data_item_name = postArray.getJSONObject(i).getString("agahi_title_ready");
                String data_item_branch = postArray.getJSONObject(i).getString("agahi_status_name");
                String data_item_price = postArray.getJSONObject(i).getString("agahi_price_value");
                String data_item_unit = postArray.getJSONObject(i).getString("agahi_price_unit");

                // A price longer than one character that is not the text null is shown as the
                // formatted price, a space, the unit and a trailing space. A one-character price
                // such as 0, or a null one, shows only the unit.
                if ((data_item_price.length() > 1) && (!data_item_price.contentEquals("null"))) {
                    data_item_price = priceFormatter.format(data_item_price) + " " + data_item_unit + " ";
                } else {
                    data_item_price = data_item_unit;
                }

                String info_origin = postArray.getJSONObject(i).getString("agahi_cat");
                String data_item_amount = postArray.getJSONObject(i).getString("agahi_weight");
                String data_item_amount_unit = postArray.getJSONObject(i).getString("agahi_weight_unit");

                // The amount and its unit are shown only when the amount is neither - nor null and
                // the unit is not the literal unit string tested here; otherwise the amount is
                // blank.
                if ((!data_item_amount.contentEquals("-")) && (!data_item_amount_unit.contentEquals("نامحدود")) && (!data_item_amount.contentEquals("null"))) {
                    data_item_amount = data_item_amount + " " + data_item_amount_unit + " ";
                } else {
                    data_item_amount = "";
                }

                String state_name = postArray.getJSONObject(i).getString("agahi_state");
                String city_name = postArray.getJSONObject(i).getString("agahi_city");
                String publishDate = postArray.getJSONObject(i).getString("agahi_date_publish");
                String logo_name = postArray.getJSONObject(i).getString("img_agahi");

                boolean lastGood = true;
                // Current time in seconds, compared with agahi_mark_expire read as a number of
                // seconds.
                long timestamp = System.currentTimeMillis() / 1000;

                // The mark counts only when agahi_mark_expire is present and not yet past. With an
                // expiry one second before now, or a null value, lastGood becomes false.
                if ((postArray.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null")) || (Long.parseLong(postArray.getJSONObject(i).get("agahi_mark_expire").toString()) < timestamp)) {
                    lastGood = false;
                }

                // The two empty strings fill constructor slots this screen has no data for.
                items.add(new AuctionItem(data_item_id, data_category_name, data_item_branch, data_item_name, data_item_price, info_origin, data_item_amount, "", "", state_name, city_name, publishDate, logo_name, lastGood));

            }


        }
        catch (JSONException e) {
            Log.wtf("Main_list -> manage_data try catch", e.getMessage());

        }

        // The page number comes from the server. Page 1 means a fresh list, so a new adapter is
        // built over the same items list; later pages are already appended to items, so a notify
        // is enough.
        if(currentPage==1)
        {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter = new DetailListAdapter(context,items);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Wires pull-to-refresh, infinite scroll, item taps, the filter sheet controls, the retry
     * button, the scroll-to-top button and the toggle. All of them reload through loadAgahis with
     * the current filter fields.
     */
    private void setupListeners()
    {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh()
            {
                // The swipe spinner is dismissed at once; the full-screen progress bar shown by
                // the pull load takes its place.
                currentPage = 0;
                totalPages = 0;
                swipeRefresh.setRefreshing(false);
                listView.setVisibility(View.GONE);
                loadAgahis(true, false, selectedCategoryId, selectedStateId, onlyReady);

            }
        });

        myAgahiButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Opens the user's own listings in the app's web view screen, passing the profile
                // URL and a page mode.
                Intent intent = new Intent(context, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.main_url) + "/profile/myagahi/izstatus-a/");
                intent.putExtra("pageMode", "my_agahi");
                getContext().startActivity(intent);
            }
        });

        categoryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Styling follows the text itself, so any setText call restyles the card. The
                // placeholder label or the all-categories label gives light gray and a down arrow;
                // a chosen category gives main gray and an up arrow.
                if ((s.toString().contentEquals("دسته\u200cبندی\u200cها")) || (s.toString().contentEquals("همه دسته ها")))
                {
                    categoryText.setTextColor(context.getResources().getColor(R.color.light_gray));
                    categoryArrow.setImageResource(R.drawable.ic_keyboard_arrow_down);
                } else
                {
                    categoryText.setTextColor(context.getResources().getColor(R.color.main_gray));
                    categoryArrow.setImageResource(R.drawable.ic_keyboard_arrow_up);
                }
            }
        });

        stateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same rule for the state card: the placeholder or all-states label gives light
                // gray and a left arrow; a chosen state gives main gray and a right arrow.
                if ((s.toString().contentEquals("استان")) || (s.toString().contentEquals("همه استان ها")))
                {
                    stateText.setTextColor(context.getResources().getColor(R.color.light_gray));
                    stateArrow.setImageResource(R.drawable.ic_keyboard_arrow_left);
                }
                else
                {
                    stateText.setTextColor(context.getResources().getColor(R.color.main_gray));
                    stateArrow.setImageResource(R.drawable.ic_keyboard_arrow_right);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // نیاز به پیاده‌سازی نیست
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)

            {
                int lastVisibleItem = firstVisibleItem + visibleItemCount;

                // totalItemCount counts header and footer rows as well as items. With one header,
                // 20 items and the footer it is 22, so the next page is asked for once the last
                // visible row reaches 13. hasMorePages is cleared before the request and set
                // again only when a non-empty page arrives, so one page is never requested twice.
                if ((lastVisibleItem >= totalItemCount - 9) && (hasMorePages))
                {
                    // Also guards the last page. After page 3 of 3, hasMorePages is true again,
                    // but no request is sent.
                    if (currentPage < totalPages)
                    {
                        hasMorePages = false;
                        endOfListText.setVisibility(View.GONE);
                        loadingMoreLayout.setVisibility(View.VISIBLE);

                        loadAgahis(false,true,selectedCategoryId,selectedStateId,onlyReady);

                    }

                }

                // When the loaded page number equals the server's page count, the footer shows the
                // end-of-list text instead of the spinner.
                if (currentPage == totalPages)
                {
                    endOfListText.setVisibility(View.VISIBLE);
                    loadingMoreLayout.setVisibility(View.GONE);
                }

                // The scroll-to-top button is hidden while at most 10 rows are in view from the
                // top and when the footer row is visible. With rows 15 to 24 of 40 in view,
                // lastVisibleItem is 25, so the button shows.
                if((lastVisibleItem == totalItemCount) || (lastVisibleItem <= 10))
                {
                    scrollTopButton.setVisibility(View.GONE);
                }
                else
                {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }


            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions count header rows. With the filter header and the billboard attached,
                // position 2 is items[0].
                int index = position-listView.getHeaderViewsCount();
                // header rows are clickable too but have no item behind them
                if (index < 0) {
                    return;
                }

                // The item id is passed as a string extra to the detail screen.
                AuctionItem clickedItem = (AuctionItem) items.get(index);
                Intent intent = new Intent(getActivity(), Post_detail.class);
                intent.putExtra("post_id", ""+clickedItem.getId());
                startActivity(intent);
            }
        });

        categoryCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // The categories list always opens at the root level, 0, which also resets
                // categoryStack.
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                showCategories(0);
            }
        });

        stateCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The argument is not read; the states list has only one level.
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                showStates(0);
            }
        });

        filterBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Goes up a level only while the categories list is showing and the stack holds
                // more than the root. With stack [0, 12, 37], 37 is dropped and level 12 is shown.
                // In any other case the sheet collapses.
                if ((categoryStack.size() > 1) && (filterTitle.getText().toString().contentEquals("لیست دسته بندی ها"))) {
                    categoryStack.remove(categoryStack.size() - 1);
                    showCategories((Integer) categoryStack.get(categoryStack.size() - 1));
                } else {


                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The label tells the two empty states apart. The error label retries with the
                // same filters. The label set by showEmptyState first resets every filter field,
                // label and the toggle, and the text watchers restyle both cards.
                if(retryButton.getText().toString().contentEquals("تلاش مجدد"))
                {

                }
                else
                {
                    selectedCategoryId = 0;
                    selectedStateId = 0;
                    onlyReady = false;
                    selectedCategoryName="دسته\u200cبندی\u200cها";
                    selectedStateName="استان";
                    categoryText.setText("دسته\u200cبندی\u200cها");
                    stateText.setText("استان");
                    izponlyRadio.setChecked(false);
                }

                // Both paths reload from the first page.
                loadAgahis(true,false,selectedCategoryId,selectedStateId,onlyReady);

            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the filter header, so the list returns to its very top.
                listView.setSelection(0);

            }
        });

        toggleCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Flips both the radio button and the flag, then reloads from the first page with
                // the new value.
                if(izponlyRadio.isChecked())
                {
                    izponlyRadio.setChecked(false);
                    onlyReady = false;
                }
                else
                {
                    izponlyRadio.setChecked(true);
                    onlyReady = true;
                }

                loadAgahis(true,false,selectedCategoryId,selectedStateId,onlyReady);

            }
        });



    }

    /**
     * Lays out the billboard ads two per row; with an odd count the last ad gets a row of its own.
     * Five ads give rows (0,1), (2,3) and (4). The container is cleared first so repeated calls do
     * not stack rows. An empty array removes the billboard header. A JSON error keeps the rows
     * built before it.
     */
    private void showBillboard(JSONArray billboardArray)
    {

        int arrayLen = billboardArray.length();

        if (arrayLen > 0)
        {

            try {

                billboardContainer.removeAllViews();

                // Even count: every ad has a partner, so the loop steps by two to the end.
                if (arrayLen % 2 == 0)
                {
                    Log.e("BuyListFrag", "manage_billboard_data: we are here!!");

                    for (int i = 0; i < arrayLen; i = i + 2)
                    {
                        JSONObject ad1 = billboardArray.getJSONObject(i);
                        JSONObject ad2 = billboardArray.getJSONObject(i + 1);

                        String ad1Id = ad1.getString("agahi_id");
                        // Read through get().toString(), so a JSON null arrives as the text null
                        // rather than throwing.
                        String ad1Image = ad1.get("img_agahi").toString();
                        // The card's title slot gets agahi_mobile and its description slot gets
                        // agahi_title.
                        String ad1Title = ad1.getString("agahi_mobile");
                        String ad1Desc = ad1.getString("agahi_title");
                        String ad1User = ad1.getString("user_name") + " " + ad1.getString("user_lname");

                        String ad2Id = ad2.getString("agahi_id");
                        String ad2Image = ad2.get("img_agahi").toString();
                        String ad2Title = ad2.getString("agahi_mobile");
                        String ad2Desc = ad2.getString("agahi_title");
                        String ad2User = ad2.getString("user_name") + " " + ad2.getString("user_lname");

                        addAgahiCard(ad1Id, ad1Image, ad1Title, ad1Desc, ad1User,
                                ad2Id, ad2Image, ad2Title, ad2Desc, ad2User);
                    }

                }
                else
                {
                    // Odd count: the loop stops before the last ad, which is added below with no
                    // right-hand partner.
                    for (int i = 0; i < arrayLen - 1; i = i + 2)
                    {
                        JSONObject ad1 = billboardArray.getJSONObject(i);
                        JSONObject ad2 = billboardArray.getJSONObject(i + 1);

                        String ad1Id = ad1.getString("agahi_id");
                        String ad1Image = ad1.get("img_agahi").toString();
                        String ad1Title = ad1.getString("agahi_mobile");
                        String ad1Desc = ad1.getString("agahi_title");
                        String ad1User = ad1.getString("user_name") + " " + ad1.getString("user_lname");

                        String ad2Id = ad2.getString("agahi_id");
                        String ad2Image = ad2.get("img_agahi").toString();
                        String ad2Title = ad2.getString("agahi_mobile");
                        String ad2Desc = ad2.getString("agahi_title");
                        String ad2User = ad2.getString("user_name") + " " + ad2.getString("user_lname");

                        addAgahiCard(ad1Id, ad1Image, ad1Title, ad1Desc, ad1User,
                                ad2Id, ad2Image, ad2Title, ad2Desc, ad2User);
                    }

                    JSONObject lastAd = billboardArray.getJSONObject(arrayLen - 1);
                    String lastId = lastAd.getString("agahi_id");
                    String lastImage = lastAd.get("img_agahi").toString();
                    String lastTitle = lastAd.getString("agahi_mobile");
                    String lastDesc = lastAd.getString("agahi_title");
                    String lastUser = lastAd.getString("user_name") + " " + lastAd.getString("user_lname");

                    // The null second id tells addAgahiCard to hide the right card.
                    addAgahiCard(lastId, lastImage, lastTitle, lastDesc, lastUser,
                            null, null, null, null, null);

                }

                // Added only when the filter header is the sole header, so the billboard sits
                // right under it and is never added twice.
                if (listView.getHeaderViewsCount() == 1) {
                    listView.addHeaderView(billboardView);
                }


            }
            catch (JSONException e)
            {
                Log.e("BuyListFrag", "manage_billboard_data: ", e);

            }


        }
        else
        {
            // Removes the billboard header when there are no VIP ads to show.
            listView.removeHeaderView(billboardView);
        }



    }

    /**
     * Inflates one billboard row and fills the left card from the first ad. The right card is
     * filled only when postId2 is non-null and is otherwise made invisible. Each filled card opens
     * the detail screen with its own id.
     */
    private void addAgahiCard(String postId1, String image1Url, String title1,
                              String desc1, String userName1, String postId2,
                              String image2Url, String title2, String desc2,
                              String userName2)
    {

        View row = LayoutInflater.from(context).inflate(R.layout.buy_list_billboard_layout, null,false);

        LinearLayout leftCardView = row.findViewById(R.id.leftCardView);
        ImageView leftImageView = row.findViewById(R.id.leftImageView);
        TextView leftTitleText = row.findViewById(R.id.leftTitleTextView);
        TextView leftDescriptTextView = row.findViewById(R.id.leftDescriptTextView);
        TextView leftUserNameView = row.findViewById(R.id.leftUserNameTextView);

        // Picasso loads the image asynchronously into the view.
        Picasso.get()
                .load(image1Url)
                .into(leftImageView);

        leftTitleText.setText(title1);

        // Descriptions over 35 characters are cut to their first 35 plus an ellipsis; a
        // 40-character description shows 35 characters and ....
        if (desc1.length() > 35) {
            desc1 = desc1.substring(0, 35) + "...";
        }
        leftDescriptTextView.setText(desc1);
        leftUserNameView.setText(userName1);

        leftCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Post_detail.class);
                intent.putExtra("post_id", postId1);
                context.startActivity(intent);
            }
        });

        LinearLayout rightCardView = row.findViewById(R.id.rightCardView);

        ImageView rightImageView = row.findViewById(R.id.rightImageView);
        TextView rightTitleText = row.findViewById(R.id.rightTitleTextView);
        TextView rightDescriptTextView = row.findViewById(R.id.rightDescriptTextView);
        TextView rightUserNameView = row.findViewById(R.id.rightUserNameTextView);

        if (postId2 != null) {
            String title = title2;
            String desc = desc2;
            String username = userName2;

            Picasso.get()
                    .load(image2Url)
                    .into(rightImageView);

            rightTitleText.setText(title);

            if (desc.length() > 35) {
                desc = desc.substring(0, 35) + "...";
            }

            rightDescriptTextView.setText(desc);
            rightUserNameView.setText(username);

            rightCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Post_detail.class);
                    intent.putExtra("post_id", postId2);
                    context.startActivity(intent);
                }
            });
        } else {
            // INVISIBLE keeps the card's space in the row instead of collapsing it.
            rightCardView.setVisibility(View.INVISIBLE);
        }

        // Rows are appended in the order they are built, which matches the array order.
        billboardContainer.addView(row);
    }

    /**
     * POSTs to the category endpoint with the session token and hands a successful data object to
     * saveCategories. A non-success response, a parse error or a network error shows the error
     * state.
     */
    private void loadCategories() {

        RequestQueue myRequest  = getRequestQueue();
        String main_url         = getResources().getString(R.string.main_url) + "/api/category_list/";


        StringRequest request = new StringRequest(Request.Method.POST, main_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                parseResponse(response);
            }

            public void parseResponse(String jsonResponse) {

                try
                {
                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    if (jsonObject.getString("response").contentEquals("success"))
                    {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        saveCategories(dataObject);
                    } else {
                        Log.e("response", jsonObject.getString("error_name"));
                        showErrorState();
                    }

                }
                catch (JSONException e)
                {
                    Log.e("BuyListFrag", "onResponse: ", e);
                    showErrorState();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("BuyListFrag", "onErrorResponse: ", error);

                showErrorState();
            }
        }){

            @Override
            public Map<String, String> getHeaders()
            {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", tokenStore.getToken());
                return  params;
            }

        };


        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_req_time_out), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        myRequest.add(request);

    }

    /**
     * Fills the Realm category table from the response only when the table is empty; once any rows
     * exist, later responses are ignored and the cache is kept. The Realm instance is closed and
     * cleared on every exit path.
     */
    private void saveCategories(JSONObject dataObject)
    {
        try
        {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            realm   =   Realm.getDefaultInstance();
            RealmResults<BaseRealmRecord> category_tmp_list     =   realm.where(BaseRealmRecord.class).findAll();

            if(category_tmp_list.size()==0)
            {
                // Entries are keyed "0", "1" and so on, and only keys from 0 to length − 1 are
                // tried. With keys 0, 1 and 3 the length is 3, so key 3 is never read.
                int itemCount = dataObject.length();

                for(int i=0;i<itemCount;i++)
                {

                    if (dataObject.has(""+i))
                    {
                        JSONObject post = dataObject.getJSONObject("" + i);

                        // One transaction per category. If a field fails to parse, the object
                        // created in that transaction stays, with only the fields set before the
                        // failure.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm r) {

                                BaseRealmRecord categoryTmp = r.createObject(BaseRealmRecord.class);

                                try
                                {

                                    categoryTmp.setId(Integer.valueOf(post.getString("cat_id")));
                                    categoryTmp.setName(post.getString("cat_name"));

                                    // A null cat_parent is stored as group 0, which showCategories
                                    // treats as the root level.
                                    if (!post.get("cat_parent").toString().contentEquals("null")) {

                                        categoryTmp.setGroup(Integer.valueOf(post.getString("cat_parent")));

                                    } else {
                                        categoryTmp.setGroup(0);
                                    }


                                } catch (JSONException e) {

                                    Log.e("BuyListFrag", "execute: ", e);
                                }
                            }
                        });

                    }

                }

            }

        }
        catch (JSONException e) {
            Log.e("BuyListFrag", "manage_categories_data: ", e);

        }
        finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            // Cleared so that onDestroy and the next showCategories do not act on a closed
            // instance.
            realm = null;
        }

    }

    /**
     * Queries the cached children of categoryId. When there are none, the sheet is left as it was.
     * Otherwise it is rebuilt as an all-categories row, then the parent itself when it is a stored
     * record, then each child, with a drill-down arrow if that child has children of its own. The
     * Realm instance stays open until the next call or onDestroy.
     */
    private void showCategories(int categoryId)
    {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        realm   =   Realm.getDefaultInstance();
        RealmResults<BaseRealmRecord> spare_item_list_r = realm.where(BaseRealmRecord.class).equalTo("group", categoryId).findAll();

        // The title is set only at the root. Nested levels keep it, and filterBack checks this
        // title to tell the categories list from the states list.
        if(categoryId==0)
        {
            filterTitle.setText("لیست دسته بندی ها");
        }

        if(spare_item_list_r.size()>0)
        {
            sheetContent.setScrollY(0);
            filterList.removeAllViews();

            // Opening the root restarts the navigation path at [0].
            if(categoryId==0)
            {
                categoryStack.clear();
                categoryStack.add(0);
            }

            // Id 0 clears the category filter when this row is picked.
            addCategoryItem("همه دسته ها", 0, false);

            RealmResults<BaseRealmRecord> spare_item_list = realm.where(BaseRealmRecord.class).equalTo("id", categoryId).findAll();
            if(spare_item_list.size()>0)
            {
                // Lets the parent category itself be chosen, not only one of its children.
                addCategoryItem(spare_item_list.get(0).getName(),spare_item_list.get(0).getId(),false);
                Log.e("BuyListFrag", "provide_cats_list: " + spare_item_list.get(0).getName());
            }


            int itemCount = spare_item_list_r.size();
            for(int i=0;i<itemCount;i++)
            {
                // One query per child, used only to decide whether that child gets a drill-down
                // arrow.
                spare_item_list = realm.where(BaseRealmRecord.class).equalTo("group", spare_item_list_r.get(i).getId()).findAll();

                if(spare_item_list.size()>0)
                {

                    addCategoryItem(spare_item_list_r.get(i).getName(),spare_item_list_r.get(i).getId(),true);
                }
                else
                {

                    addCategoryItem(spare_item_list_r.get(i).getName(),spare_item_list_r.get(i).getId(),false);
                }
            }


        }





    }

    /**
     * Adds one row to the filter sheet. A row with children drills down and pushes its id onto
     * categoryStack; any other row applies its category filter and reloads.
     */
    private void addCategoryItem(final String name, final int id, final boolean containsMore)
    {
        View row = LayoutInflater.from(context).inflate(R.layout.buy_list_fragment_sheetrow_nonchild_2, null);

        RelativeLayout layout = row.findViewById(R.id.rowLinearLayout);
        TextView categoryName = row.findViewById(R.id.rowNameTextView);
        ImageView nextArrow = row.findViewById(R.id.nexticonImageView);

        categoryName.setText(name);

        if(containsMore)
        {

        }
        else
        {
            nextArrow.setVisibility(View.INVISIBLE);
        }


        filterList.addView(row);
        // ایونت کلیک

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(containsMore)
                {
                    showCategories(id);

                    // The push comes after showCategories has drawn the level, and the contains
                    // check keeps an id from appearing twice in the path.
                    if(!categoryStack.contains(id))
                    {
                        categoryStack.add(id);
                    }

                }
                else
                {
                    // The id, label and name are set together so the reload, the card styling and
                    // a later resume agree; the list then reloads from the first page.
                    selectedCategoryId = id;
                    categoryText.setText(name);
                    selectedCategoryName = name;
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    loadAgahis(true,false,selectedCategoryId,selectedStateId,onlyReady);
                }
            }
        });

    }

    /**
     * Adds a state row, which never has children. Tapping it applies that state filter and
     * reloads; the all-states row has id 0, so it clears the filter.
     */
    private void addStateItem(final String name, final int id)
    {
        View row = LayoutInflater.from(context).inflate(R.layout.buy_list_fragment_sheetrow_nonchild_2, null);

        RelativeLayout layout = row.findViewById(R.id.rowLinearLayout);
        TextView categoryName = row.findViewById(R.id.rowNameTextView);
        ImageView nextArrow = row.findViewById(R.id.nexticonImageView);

        categoryName.setText(name);
        nextArrow.setVisibility(View.INVISIBLE);
        filterList.addView(row);
        // ایونت کلیک

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedStateId = id;
                stateText.setText(name);
                selectedStateName = name;
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                loadAgahis(true,false, selectedCategoryId, selectedStateId, onlyReady);

            }
        });

    }

    /**
     * Lists every loaded state in one flat level. The stack is cleared so filterBack collapses the
     * sheet instead of going up a level. If loadStates has not filled the lists yet, the sheet is
     * empty.
     */
    private void showStates(int categoryId) {

        categoryStack.clear();
        filterList.removeAllViews();
        sheetContent.setScrollY(0);
        filterTitle.setText("لیست استان ها");

        int itemCount = stateIds.size();
        for(int i=0;i<itemCount;i++)
        {
            addStateItem((String)stateNames.get(i),(Integer) stateIds.get(i));
        }

    }

    /**
     * No-result state: this label makes the retry button clear all filters before reloading.
     */
    private void showEmptyState()
    {
        progressBar.setVisibility(View.GONE);


        listView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        retryButton.setText("حذف فیلتر\u200cها");
        emptyMessage.setText("نتیجه\u200cای یافت نشد!");

    }

    /**
     * Error state: this label makes the retry button reload with the current filters.
     */
    private void showErrorState()
    {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        retryButton.setText("تلاش مجدد");
        emptyMessage.setText("خطایی رخ داده است، دوباره امتحان کنید.");
    }

}
