/*
 * Loads the user's favourite buy ads from the server one page at a time, keeps them across view
 * rebuilds, and shows them in a list with a header card and a load-more footer. Each onResume
 * calls setupViews to bind views and listeners, then either shows the kept rows again or calls
 * loadBuyList with reload set. loadBuyList sends a POST whose reply listener passes a non-empty
 * page to parseBuyList. parseBuyList appends the rows, stores the server's page number and page
 * count, and binds or refreshes the adapter. The scroll listener asks for the next page while
 * hasMore is true and pages remain, and hasMore stays false while that request is pending.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.AuctionItem;
import app.ui.DetailListAdapter;
import session.SessionManager;
import util.PriceFormatter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.User_activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's favourite buy ads, one page at a time, from get_user_activity with the iztype-3
 * segment. The items list is the only store of rows. It outlives view rebuilds, so onResume can show it
 * again without a new request.
 */
public class FavoriteBuyListFragment extends Fragment {
    /**
     * View fields are set again by setupViews on each resume. The paging state (hasMore,
     * currentPage, pageCount) and items persist across those rebuilds.
     */
    private LinearLayout loadingMoreLayout, emptyLayout, errorLayout;
    private TextView loadingMoreText, emptyText;
    private CardView     headerCard;
    private Context context;
    private View rootView;
    private ListView listView;
    private Button emptyButton, retryButton;
    private ProgressBar progressBar;
    private FloatingActionButton scrollToTopButton;
    /**
     * Holds AuctionItem rows in list order, with no header or footer. The click handler maps a
     * list position to an index here by subtracting the header count.
     */
    private ArrayList items = new ArrayList();
    private DetailListAdapter adapter;
    /**
     * True only after a non-empty page or a failed load-more. The scroll listener clears it before
     * each load-more request so that one scroll does not send two requests.
     */
    private boolean hasMore=false;
    private int currentPage = 0;
    private int pageCount = 0;
    private SessionManager tokenStore;
    private RequestQueue requestQueue;
    private int savedScrollPosition;

    private SwipeRefreshLayout refreshLayout;

    /**
     * This runs on every onResume, so every view lookup and listener is rebound to the current rootView
     * each time. Header and footer fields are bound only when those views are added to the list.
     */
    private void setupViews(View view){
        // The context and session are fetched again on each call, because this runs on each
        // resume.
        context = getContext();
        tokenStore = new SessionManager(context);
        refreshLayout = view.findViewById(R.id.main_swipe_refresh);
        listView = view.findViewById(R.id.main_listView);
        view.findViewById(R.id.app_bar).setVisibility(View.GONE);
        listView.setDivider(null);
        progressBar = view.findViewById(R.id.custom_progressBar);

        scrollToTopButton = view.findViewById(R.id.main_move_to_top_button);
        scrollToTopButton.setVisibility(View.GONE);

        // A fresh header and footer are inflated each time but added only while the list has none.
        // On later calls the list keeps the copies added first, and these new ones are not shown.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listHeaderView = inflater.inflate(R.layout.custom_header_list_user_activity,null);
        View listFooterView = inflater.inflate(R.layout.custom_footer_list,null);

        TextView titleTextView = listHeaderView.findViewById(R.id.custom_header_user_activity_title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText("آگهی‌های خرید مورد علاقه");

        if (listView.getHeaderViewsCount() == 0){headerCard = listHeaderView.findViewById(R.id.custom_header_user_activity_card_sell_list);}
        headerCard.setVisibility(View.VISIBLE);
       (listHeaderView.findViewById(R.id.custom_header_user_activity_card_buy_list)).setVisibility(View.GONE);
       (listHeaderView.findViewById(R.id.custom_header_user_activity_card_message)).setVisibility(View.GONE);
       (listHeaderView.findViewById(R.id.custom_header_user_activity_card_favorite_list_sell)).setVisibility(View.GONE);
       (listHeaderView.findViewById(R.id.custom_header_user_activity_card_favorite_list_buy)).setVisibility(View.GONE);

        // The footer fields are bound together with the first footer add, for the same reason as
        // headerCard, so the scroll listener controls the footer that is really shown.
        if (listView.getFooterViewsCount() == 0){
            loadingMoreLayout = listFooterView.findViewById(R.id.loading_more_result_linear_layout);
            loadingMoreText = listFooterView.findViewById(R.id.loading_more_result_TextView);
        }

        if (listView.getHeaderViewsCount() == 0){listView.addHeaderView(listHeaderView,null,false);}
        if (listView.getFooterViewsCount() == 0){listView.addFooterView(listFooterView,null,false);}

        emptyLayout = view.findViewById(R.id.no_record_linear_layout);
        emptyText = view.findViewById(R.id.no_record_custom_TextView_text);
        emptyButton = view.findViewById(R.id.no_record_custom_button);
        emptyLayout.setVisibility(View.GONE);

        errorLayout = view.findViewById(R.id.main_no_connection_linear_layout);
        retryButton = view.findViewById(R.id.main_noConnection_retry_button);
        errorLayout.setVisibility(View.GONE);

        setupListeners();
    }

    /**
     * reload clears the rows and paging and shows the full-screen spinner. loadMore asks for page
     * currentPage+1 and shows the footer spinner. onResume, refresh and retry pass (true,false),
     * and the scroll listener passes (false,true).
     */
    private void loadBuyList(boolean reload,boolean loadMore){
        // The queue is created on first use and kept until onDestroy stops it and clears the
        // field.
        if (requestQueue == null){requestQueue = Volley.newRequestQueue(context);}
        RequestQueue queue = requestQueue;
        // For example, after page 2 has loaded, a load-more requests the domain plus
        // /api/get_user_activity/iztype-3/izpage-3, while a reload omits the page segment.
        String url = getResources().getString(R.string.domain) + "/api/get_user_activity" + "/iztype-3";
        if (loadMore){
            hasMore = false;
            loadingMoreLayout.setVisibility(View.VISIBLE);loadingMoreText.setVisibility(View.GONE);
            url += "/izpage-"+(currentPage+1);
        }
        if (reload){
            queue.cancelAll(this);
            items.clear();currentPage=0;pageCount=0;
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        Response.Listener  listener_ = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response_) {
                try{
                    JSONObject response = new JSONObject(response_);
                    if (response.getString("response").contentEquals("success")){
                        // A page with rows is appended, and hasMore is reopened even on the last
                        // page. The currentPage<pageCount test in onScroll is what stops further
                        // loads.
                        if (response.getJSONObject("data").getJSONObject("agahi_list_buy").getJSONArray("ready_list_agahi").length()>0){
                            parseBuyList(response);
                            hasMore = true;
                        }else if (loadMore){
                            // An empty later page only hides the footer spinner.
                            loadingMoreLayout.setVisibility(View.GONE);
                        }else{
                            // A first page with no rows resets paging and shows the empty panel.
                            items.clear();currentPage=0;pageCount=0;
                            showEmpty();
                        }
                    }else{
                        // The server's no_user_activity error is shown as the empty panel. Any
                        // other error name is logged and shows the error panel.
                        if (response.getString("error_name").contentEquals("no_user_activity")){
                            showEmpty();
                        }else{
                            Log.e("FavBuyListFrag", "onResponse: " +response.getString("error_name") );
                            showError();
                        }
                    }
                    // The full-screen spinner is hidden after any reply that parses as JSON,
                    // whatever its outcome.
                    progressBar.setVisibility(View.GONE);
                }catch (JSONException e){
                    Log.e("FavBuyListFrag", "onResponse: ",e);
                    progressBar.setVisibility(View.GONE);
                    // A malformed reply shows the error panel only when no rows are shown and this
                    // was a first load. On load-more the rows stay, and paging reopens for another
                    // try.
                    if (items.size() == 0 && !loadMore){
                        showError();
                    }
                    if (loadMore){loadingMoreLayout.setVisibility(View.INVISIBLE);hasMore = true;}
                }
            }
        };
        Response.ErrorListener error_listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FavBuyListFrag", "onErrorResponse: ",error );
                progressBar.setVisibility(View.GONE);
                // After a failed load-more, hasMore is set again, so scrolling requests that
                // page again. INVISIBLE, not GONE: a relayout would call onScroll and retry at
                // once, again and again while the error lasts.
                if (items.size() == 0 && !loadMore){
                    showError();
                }
                if (loadMore){loadingMoreLayout.setVisibility(View.INVISIBLE);hasMore = true;}
            }
        };
        // Method 1 is Volley's POST. getHeaders reads the token when the request is sent, so it
        // sends the session's current value.
        Request stringRequest = new StringRequest(1,url,listener_,error_listener){
            @Override
            public Map getHeaders() {
                Map headers =  new HashMap();
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }
        };
        // The timeout comes from an integer resource, with Volley's default retry count and
        // backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    private void setupListeners(){
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is dismissed at once. The reload shows the full-screen
                // spinner in its place, and resetting the page counters first makes the scroll
                // listener treat the list as exhausted until the reply arrives.
                currentPage = 0;pageCount=0;
                refreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                loadBuyList(true,false);
            }
        });
        headerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,User_activity.class);
                // The rows are cleared before leaving, so onResume on return finds no items and loads
                // fresh.
                items.clear();
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with 1 header, 20 rows and 1 footer, totalItemCount is 22. Showing
                // positions 3 to 12 gives lastInScreen 13, which reaches 22 - 9.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Fetch the next page once nine or fewer rows are left below the visible ones.
                if(lastInScreen>=totalItemCount-9){if(hasMore== true){if (currentPage<pageCount){
                    hasMore=false;
                    loadingMoreText.setVisibility(View.GONE);
                    loadingMoreLayout.setVisibility(View.VISIBLE);
                    loadBuyList(false,true);
                }}}
                // When every page has loaded, the end-of-list text replaces the spinner. Before
                // any page arrives both counters are 0, so the text also shows then.
                if(currentPage == pageCount){loadingMoreText.setVisibility(View.VISIBLE);loadingMoreLayout.setVisibility(View.GONE);}
                // The scroll-to-top button shows only mid-list. For example, with 22 entries it
                // stays hidden while positions 0 to 9 are visible (lastInScreen 10) or when the
                // footer is on screen (lastInScreen 22).
                if (lastInScreen == totalItemCount || lastInScreen <= 10){scrollToTopButton.setVisibility(View.GONE);}else{scrollToTopButton.setVisibility(View.VISIBLE);}
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts the header, so one header turns position 1 into index 0. The
                // header and footer were added as not selectable, so taps on them do not reach
                // this listener.
                AuctionItem item_ = (AuctionItem) items.get(position - listView.getHeaderViewsCount());
                Intent intent = new Intent(getActivity(), Post_detail.class);
                // The ad id is sent as a string extra.
                intent.putExtra("post_id",item_.getPostId()+"");
                startActivity(intent);
            }
        });
        // This sends the user to the activity screen to add more categories and hides the empty
        // panel behind them.
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,User_activity.class);
                startActivity(intent);
                emptyLayout.setVisibility(View.GONE);
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadBuyList(true,false);
            }
        });
        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setSelection(0);
            }
        });
    }

    /**
     * If any field is missing, the JSONException ends the loop, and the rows added before it stay.
     * The adapter step at the end still runs.
     */
    private void parseBuyList(JSONObject response){
        PriceFormatter  priceFormatter_ = new PriceFormatter();
        try{
            // The server decides the page numbers, so a load-more that gets back page 3 of 5 sets
            // currentPage 3 and pageCount 5 for the next scroll check.
            currentPage = Integer.valueOf(response.getJSONObject("data").getJSONObject("agahi_list_buy").getInt("current_page_list"));
            pageCount = Integer.valueOf(response.getJSONObject("data").getJSONObject("agahi_list_buy").getInt("number_of_pages"));
            JSONArray list = response.getJSONObject("data").getJSONObject("agahi_list_buy").getJSONArray("ready_list_agahi");
            int listLength = list.length();
            for (int i = 0;i < listLength;i++){
                int agahiID = Integer.parseInt(list.getJSONObject(i).getString("agahi_id"));
                String agahiType =list.getJSONObject(i).getString("agahi_type");
                String agahiTitle = list.getJSONObject(i).getString("agahi_title_ready");
                String agahiStatus = list.getJSONObject(i).getString("agahi_status_name");
                String agahiPrice=list.getJSONObject(i).getString("agahi_price_value");
                String agahiPriceUnit = list.getJSONObject(i).getString("agahi_price_unit");
                // The price is formatted and put in front of the unit only when it has more than
                // one character and is not the text null. Otherwise the field holds the bare unit.
                if (agahiPrice.length() > 1){if (!agahiPrice.contentEquals("null")){agahiPriceUnit=priceFormatter_.format(agahiPrice)+" "+agahiPriceUnit + " ";}}
                String category = list.getJSONObject(i).getString("agahi_cat");
                String weight = list.getJSONObject(i).getString("agahi_weight");
                String weightUnit = list.getJSONObject(i).getString("agahi_weight_unit");
                // The weight text is blank when the weight is "-" or null, or when the unit is the
                // unlimited label. Otherwise it reads weight, unit and a trailing space.
                if (weight.contentEquals("-") || weightUnit.contentEquals("نامحدود") || weight.contentEquals("null")){weightUnit="";}else{weightUnit=weight+" "+weightUnit + " ";}
                String agahiState = list.getJSONObject(i).getString("agahi_state");
                String agahiCity = list.getJSONObject(i).getString("agahi_city");
                String agahiPublishDate = list.getJSONObject(i).getString("agahi_date_publish");
                String agahiImageURL = list.getJSONObject(i).getString("img_agahi");
                // The ad counts as marked only while its mark expiry (in unix seconds) has not passed.
                boolean isMarked = false;
                if (!list.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null")){
                    long   NowTime = System.currentTimeMillis()/1000;
                    if ((Long.parseLong(list.getJSONObject(i).get("agahi_mark_expire").toString())) >= NowTime){isMarked = true;}
                }
                // The two empty strings fill AuctionItem slots that this list does not use.
                items.add(new AuctionItem(agahiID,agahiType,agahiStatus,agahiTitle,agahiPriceUnit,category,weightUnit,"","",agahiState,agahiCity,agahiPublishDate,agahiImageURL,isMarked));
            }
        }catch (JSONException e){
            Log.wtf("Main_list -> manage_data try catch", e.getMessage());
        }
        // Page 1 builds a new adapter over items and shows the list. Later pages only notify the
        // existing adapter, so the visible rows grow without losing the scroll position.
        if (currentPage == 1){errorLayout.setVisibility(View.GONE);listView.setVisibility(View.VISIBLE);adapter = new DetailListAdapter(context,items);adapter.notifyDataSetChanged();listView.setAdapter(adapter);}else{adapter.notifyDataSetChanged();}
    }

    private void showEmpty(){
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyText.setText("رسته‌های کاری انتخابی شما فاقد قیمت می باشد. برای مشاهده آگهی‌ها دسته‌های بیشتری اضافه کنید.");
        emptyLayout.setVisibility(View.VISIBLE);
        emptyButton.setVisibility(View.VISIBLE);
    }

    /**
     * The full-screen panels are shown one at a time, so this hides the list, spinner and empty
     * panel before it shows the retry panel.
     */
    private void showError(){
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible position so onResume can scroll back to it after the views are
        // rebuilt.
        savedScrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are rebound first, so the adapter and the selection below apply to the current
        // listView.
        setupViews(rootView);
        if(items.size() > 0){
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // With kept rows the adapter from page 1 is attached again and the saved position
            // restored, with no request sent.
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setSelection(savedScrollPosition);
        }else{
            loadBuyList(true,false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatch, and clearing the field makes the next load build
        // a new queue.
        if (requestQueue != null){requestQueue.stop();requestQueue = null;}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because setupViews runs from onResume, not from here.
        rootView = inflater.inflate(R.layout.fragment_simple_list,container,false);
        return rootView;
    }
}
