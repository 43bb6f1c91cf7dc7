/*
 * A screen showing a paged list of auction listings fetched for the signed-in user, with
 * pull-to-refresh, load-more on scroll, and empty and error panels. onCreateView inflates the
 * layout, and every onResume then rebuilds the header, footer and listeners through setupViews.
 * After that, onResume either re-attaches rows still held in memory or starts a fresh load through
 * loadActivities. Each server reply is turned into rows by parseActivities, which appends to the
 * shared items list and updates currentPage and pageCount. The scroll listener reads those
 * counters, together with hasMorePages, to decide when to request the next page.
 */
package app.dailyprices;

import com.android.volley.toolbox.StringRequest;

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

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.User_activity;

import session.SessionManager;
import app.ui.AuctionItem;
import app.ui.TradeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class FavAuctionListFragment extends Fragment{

    private Context context;

    private View rootView;

    private SessionManager userSession;
    private TradeListAdapter adapter;

    /**
     * Backing list for the adapter: parseActivities appends to it, a refresh clears it, and the
     * item click handler indexes into it, so all of them must share this one instance.
     */
    private ArrayList<AuctionItem> items = new ArrayList<AuctionItem>();

    /**
     * First visible list position, restored by onResume.
     */
    private int scrollPosition;
    /**
     * Acts as a gate for load-more. It is set after a non-empty page or a failed load-more, and
     * cleared while a load-more request is running.
     */
    private boolean hasMorePages = false;
    /**
     * Both counters come from the server reply; 0 and 0 means no page has arrived yet or the list
     * was reset.
     */
    private int currentPage = 0;
    private int pageCount = 0;


    private LinearLayout loadMoreLayout;
    private Button goToSearchButton;
    private LinearLayout errorLayout;
    private Button retryButton;
    private TextView emptyMessage;
    private TextView emptyText;
    private LinearLayout footerLoadingLayout;
    private ListView listView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private CardView headerCard;
    private FloatingActionButton scrollToTopButton;
    /**
     * Created on first use in loadActivities; onDestroy stops it and sets it back to null.
     */
    private RequestQueue requestQueue;

    /**
     * Each call inflates a new header and footer, but they are only attached when the list has
     * none yet.
     */
    private void setupViews(View view){
        context = getContext();
        userSession = new SessionManager(context);

        swipeRefresh = view.findViewById(R.id.refresh_ready_current_list);
        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar);
        listView = view.findViewById(R.id.daily_prices_list);
        listView.setDivider(null);
        progressBar = view.findViewById(R.id.daily_prices_progress);
        scrollToTopButton = view.findViewById(R.id.scroll_to_top);
        scrollToTopButton.setVisibility(View.GONE);

        appBarLayout.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View daily_prices_header_view = inflater.inflate(R.layout.daily_prices_header2, null);
        View daily_prices_footer_view = inflater.inflate(R.layout.daily_prices_footer2, null);

        TextView header_title = daily_prices_header_view.findViewById(R.id.daily_prices_report_header_title);
        header_title.setVisibility(View.VISIBLE);
        header_title.setText("آگهی‌های مزایده مورد علاقه");

        // On repeat calls headerCard keeps pointing at the card inside the header already attached
        // to the list; the newly inflated header is thrown away.
        if (listView.getHeaderViewsCount() == 0)
            headerCard = daily_prices_header_view.findViewById(R.id.activity_header_header_card);
        headerCard.setVisibility(View.VISIBLE);

        CardView activity_pdf_button = daily_prices_header_view.findViewById(R.id.activity_pdf_button);
        activity_pdf_button.setVisibility(View.GONE);
        CardView monthly_report_button = daily_prices_header_view.findViewById(R.id.monthly_report_button);
        monthly_report_button.setVisibility(View.GONE);
        CardView my_information_button = daily_prices_header_view.findViewById(R.id.my_information_button);
        my_information_button.setVisibility(View.GONE);
        CardView manage_credit_button = daily_prices_header_view.findViewById(R.id.manage_assets_button);
        manage_credit_button.setVisibility(View.GONE);

        // As with the header, on repeat calls these fields keep the views from the footer already
        // in the list.
        if (listView.getFooterViewsCount() == 0) {
            footerLoadingLayout = daily_prices_footer_view.findViewById(R.id.daily_prices_footer_loading);
            emptyText = daily_prices_footer_view.findViewById(R.id.daily_prices_footer_empty_view);
        }
        emptyText.setVisibility(View.GONE);
        footerLoadingLayout.setVisibility(View.GONE);

        // setupViews runs again on every onResume, so these checks keep repeated calls from stacking
        // extra headers or footers.
        if (listView.getHeaderViewsCount() == 0)
            listView.addHeaderView(daily_prices_header_view, null, false);

        if (listView.getFooterViewsCount() == 0)
            listView.addFooterView(daily_prices_footer_view, null, false);

        loadMoreLayout = view.findViewById(R.id.ready_list_load_information_layout2);
        emptyMessage = view.findViewById(R.id.ready_list_load_information_text2);
        goToSearchButton = view.findViewById(R.id.ready_list_load_information_button2);

        loadMoreLayout.setVisibility(View.GONE);

        errorLayout = view.findViewById(R.id.daily_prices_error);
        retryButton = view.findViewById(R.id.daily_prices_error_retry_button1);

        errorLayout.setVisibility(View.GONE);

        // Listeners are registered again each time, so they replace the earlier ones on the same
        // views.
        setupListeners();

    }

    /**
     * isRefresh restarts from the first page; isLoadMore asks for the page after currentPage.
     * onResume and the retry button pass (true, false); the scroll listener passes (false, true).
     */
    private void loadActivities(boolean isRefresh, boolean isLoadMore){
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getContext());
        RequestQueue queue = requestQueue;

        // Example URL shape: domain + "/api/get_user_activity/iztype-2", plus "/izpage-3" on a
        // load-more when currentPage is 2.
        String url = getResources().getString(R.string.domain_name) + "/api/get_user_activity";
        String types = "/iztype-2";
        url += types;


        if (isLoadMore) {
            // Cleared so no second load-more can start until this reply sets it back.
            hasMorePages = false;
            footerLoadingLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            url += "/izpage-" + (currentPage + 1);
        }

        // cancelAll(this) drops any pending request with this fragment's tag (set below), so a
        // late reply can't append to the list after it is cleared.
        if (isRefresh) {
            queue.cancelAll(this);
            items.clear();
            currentPage = 0;
            pageCount = 0;
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws if "response" is missing, which sends control to
                            // the JSONException handler below.
                            if (jsonObject.getString("response").contentEquals("success")) {
                                // An empty first page resets the list and shows the empty layout.
                                // An empty later page only hides the footer spinner.
                                if (jsonObject.getJSONObject("data").getJSONObject("agahi_list_auction").getJSONArray("ready_list_agahi").length()>0) {
                                    parseActivities(jsonObject);
                                    // Set after any non-empty page. The scroll check also requires
                                    // currentPage < pageCount, so the last page stops further
                                    // requests.
                                    hasMorePages = true;
                                }
                                else if (isLoadMore) {
                                    footerLoadingLayout.setVisibility(View.GONE);
                                }
                                else{
                                    items.clear();
                                    currentPage = 0;
                                    pageCount = 0;
                                    showEmptyState();
                                }
                            } else if(jsonObject.getString("error_name").contentEquals("no_user_activity")){
                                showEmptyState();
                            } else {
                                // error
                                Log.e("FavAuctionListFrag", "onResponse: " + jsonObject.getString("error_name") );
                                showErrorState();
                            }

                            // Runs after all three branches above, but not after a thrown
                            // exception; the catch block hides the bar itself.
                            progressBar.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            Log.e("FavAuctionListFrag", "onResponse: ", e );
                            progressBar.setVisibility(View.GONE);
                            // A failure only replaces the screen with the error panel when no rows
                            // are shown yet and this was not a load-more. A failed load-more keeps
                            // the loaded rows.
                            if (items.size()==0 && !isLoadMore)
                                showErrorState();
                            if (isLoadMore) {
                                footerLoadingLayout.setVisibility(View.INVISIBLE);
                                // Re-arms load-more so the next scroll can retry the same page.
                                hasMorePages = true;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error
                Log.e("FavAuctionListFrag", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                if (items.size()==0 && !isLoadMore)
                    showErrorState();
                if (isLoadMore) {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    footerLoadingLayout.setVisibility(View.INVISIBLE);
                    hasMorePages = true;
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The session token goes in a custom header named "iztoken" on every request.
                params.put("iztoken", userSession.getToken());
                return params;
            }
        };
        // The timeout comes from an integer resource, and Volley's default retry count and backoff
        // multiplier are used.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.volley_request_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag ties the request to this fragment for cancelAll in a refresh.
        stringRequest.setTag(this);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    private void setupListeners(){
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false stops the swipe spinner at once; the full-screen progressBar shown
                // by loadActivities is used instead.
                final boolean isHidden = false;

                currentPage = 0;
                pageCount = 0;

                swipeRefresh.setRefreshing(isHidden);

                listView.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.GONE);

                // loadActivities resets the counters again, so the reset above only matters until
                // that call runs.
                loadActivities(true, false);

            }
        });

        headerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, User_activity.class);
                // Emptying items makes onResume do a full reload on return, instead of restoring the old
                // rows.
                items.clear();
                // The destination is the same screen that goToSearchButton opens below.
                startActivity(intent);

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // totalItemCount includes the header and footer rows. The check fires once
                // nine or fewer rows remain below the screen. hasMorePages is cleared
                // first so later scroll callbacks don't start a second request while this one is
                // in flight.
                if ((lastInScreen >= totalItemCount - 9) && hasMorePages && currentPage < pageCount) {
                    // Check if there is more data to load
                    hasMorePages = false;
                    emptyText.setVisibility(View.GONE);
                    footerLoadingLayout.setVisibility(View.VISIBLE);
                    loadActivities(false, true);
                }

                // Shows the footer end text once the last page is reached. This also holds while
                // both counters are 0, before the first page arrives.
                if (currentPage==pageCount){
                    emptyText.setVisibility(View.VISIBLE);
                    footerLoadingLayout.setVisibility(View.GONE);
                }

                // Example: firstVisibleItem 5 and visibleItemCount 8 give 13, so the button shows
                // unless the list has exactly 13 rows, header and footer included.
                if(lastInScreen != totalItemCount && lastInScreen > 10)
                    scrollToTopButton.setVisibility(View.VISIBLE);
                else
                    scrollToTopButton.setVisibility(View.GONE);

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header row, so subtracting getHeaderViewsCount maps it to an
                // items index. The header and footer were added as non-selectable.
                AuctionItem item = items.get(position - listView.getHeaderViewsCount());
                Intent intent = new Intent(getActivity(), Post_detail.class);
                // The id is sent as a String extra, so the receiver must read it with
                // getStringExtra.
                intent.putExtra("post_id", "" + item.getId());
                startActivity(intent);

            }
        });

        goToSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, User_activity.class);
                startActivity(intent);
                // Hides the empty panel while the other screen opens.
                loadMoreLayout.setVisibility(View.GONE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadActivities(true, false);
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(0);
            }

        });

    }

    /**
     * Reads the page counters first, then appends one AuctionItem per array entry to items.
     */
    private void parseActivities(JSONObject jsonObject){
        try {

            // The value 1 here decides, below, whether a new adapter is created.
            currentPage = jsonObject.getJSONObject("data").getJSONObject("agahi_list_auction").getInt("current_page_list");
            pageCount = jsonObject.getJSONObject("data").getJSONObject("agahi_list_auction").getInt("number_of_pages");


            JSONArray jsonArray  = jsonObject.getJSONObject("data").getJSONObject("agahi_list_auction").getJSONArray("ready_list_agahi");

            int count = jsonArray.length();

            for (int i=0; i<count; i++) {
                int id = Integer.parseInt(jsonArray.getJSONObject(i).getString("agahi_id"));
                String type = jsonArray.getJSONObject(i).getString("agahi_type");
                String product = jsonArray.getJSONObject(i).getString("agahi_title_ready");
                String status = jsonArray.getJSONObject(i).getString("agahi_status_name");
                String weightString = jsonArray.getJSONObject(i).getString("agahi_weight");
                String rateDate = jsonArray.getJSONObject(i).getString("agahi_weight_unit");

                // The weight text is dropped when the weight is "-" or "null", or when the unit
                // equals the fixed text in the check. Otherwise the unit is appended, e.g. "5" and
                // "kg" become "5 kg ".
                if (weightString.contentEquals("-") || rateDate.contentEquals("نامحدود") || weightString.contentEquals("null")) {
                    weightString = "";
                } else {
                    weightString += " " + rateDate + " ";
                }

                String state = jsonArray.getJSONObject(i).getString("agahi_state");
                String city = jsonArray.getJSONObject(i).getString("agahi_city");
                String startDate = jsonArray.getJSONObject(i).getString("agahi_start_date");
                String endDate = jsonArray.getJSONObject(i).getString("agahi_end_date");

                String activityDate = jsonArray.getJSONObject(i).getString("agahi_date_publish");

                String imgUrl = jsonArray.getJSONObject(i).getString("img_agahi");

                items.add(new AuctionItem(id, type, status, product, "", "", weightString, startDate, endDate, state, city, activityDate, imgUrl, false));
            }

        } catch (JSONException e) {
            Log.e("FavAuctionListFrag", "manage_data: ", e );
        }

        // Page 1 binds a new adapter to the same items list. Later pages only notify the adapter,
        // since their rows were appended to the list it already holds.
        if (currentPage == 1) {
            // first load
            errorLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter = new TradeListAdapter(context, items);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    /**
     * The load-more panel doubles as the empty-state panel, with a fixed message and the
     * goToSearchButton.
     */
    private void showEmptyState(){
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        emptyMessage.setText("رسته‌های کاری انتخابی شما فاقد قیمت می باشد. برای مشاهده آگهی‌ها دسته‌های بیشتری اضافه کنید.");

        loadMoreLayout.setVisibility(View.VISIBLE);
        goToSearchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list and the empty panel so the error panel with the retry button stands alone.
     */
    private void showErrorState(){
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saved so that onResume can restore the same first visible row when items are still held.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume(){
        super.onResume();
        // rootView was stored by onCreateView. setupViews must run before anything below uses the
        // views it looks up.
        setupViews(rootView);
        // Rows still held, for example after a pause, are shown again at the saved position
        // without a network call. An empty list (also after the header card was tapped) triggers a
        // full reload.
        if (items.size()>0){
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setSelection(scrollPosition);
        } else {
            loadActivities(true, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the queue to null makes loadActivities build a new one if the fragment loads
        // again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_following, container, false);
        // Kept in a field because onResume passes it to setupViews.
        return rootView;
    }


}
