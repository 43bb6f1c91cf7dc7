/*
 * Lists the user's favourite sale posts, fetched page by page from the get_user_activity endpoint
 * with Volley and shown in a ListView with a fixed header and footer. onCreateView only inflates.
 * Each onResume runs bindViews, which looks up views and attaches listeners, and then either
 * re-shows the posts already held or calls loadData from scratch. loadData hands a non-empty reply
 * to parsePosts, which appends AuctionItem rows to posts and copies current_page_list and
 * number_of_pages into currentPage and pageCount. The scroll listener reads those fields, together
 * with hasMorePages, to ask for the next page.
 */
package app.dailyprices;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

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

import com.google.android.material.appbar.AppBarLayout;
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

public class FavSellListFragment2 extends Fragment {
    private SessionManager session;
    private AppBarLayout appBar;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar loadingBar;
    private ListView postList;
    private TextView emptyText;
    private LinearLayout loadMoreLayout;
    private LinearLayout errorLayout;
    private TextView messageText;
    private Button retryButton;
    private LinearLayout emptyLayout;
    private Button reloadButton;
    private FloatingActionButton scrollTopButton;

    private CardView userActivityCard;
    private DetailListAdapter adapter;
    /**
     * These hold the header and footer attached on the first bind. Later binds reuse them, so the
     * list never receives a second copy and the child views looked up in them stay the ones on
     * screen.
     */
    private View attachedHeaderView;
    private View attachedFooterView;
    private RequestQueue requestQueue;

    /**
     * Holds the AuctionItem rows from every page loaded so far, in arrival order. Item clicks
     * index into it after subtracting the header count, and onResume treats an empty list as the
     * signal to fetch again.
     */
    private ArrayList posts = new ArrayList();
    /**
     * Guards against two next-page requests at once. It is cleared when a page request starts and
     * set again when a page arrives or a request fails.
     */
    private boolean hasMorePages = false;
    /**
     * Both values come from the server's reply, and paging goes on only while currentPage is below
     * pageCount. Both are 0 until the first page arrives.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private int scrollPosition;

    private View rootView;
    private Context context;

    /**
     * Runs on every onResume call, so each step here must tolerate being repeated on the same ListView.
     */
    private void bindViews(View view){
        context = getContext();
        session = new SessionManager(context);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        appBar = rootView.findViewById(R.id.appbar);
        appBar.setVisibility(View.GONE);

        postList = rootView.findViewById(R.id.post_list);
        postList.setDivider(null);

        loadingBar = rootView.findViewById(R.id.list_progress_bar);
        scrollTopButton = rootView.findViewById(R.id.listSTopFab);
        scrollTopButton.setVisibility(View.GONE);

        // Inflate list header view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // getHeaderViewsCount is 0 only on the first bind of this ListView. After that, the stored
        // view is reused instead of a new one being inflated.
        View listHeaderView = postList.getHeaderViewsCount() == 0
                ? inflater.inflate(R.layout.list_header, null) : attachedHeaderView;
        View listFooterView = postList.getFooterViewsCount() == 0
                ? inflater.inflate(R.layout.list_footer, null) : attachedFooterView;

        TextView listHeaderTitleText = listHeaderView.findViewById(R.id.tetLhTitleText);
        listHeaderTitleText.setVisibility(View.VISIBLE);
        listHeaderTitleText.setText("آگهی\u200cهای فروش مورد علاقه");
        userActivityCard = listHeaderView.findViewById(R.id.cardLhActivity);
        userActivityCard.setVisibility(View.VISIBLE);

        // This list uses only the title and the activity card; the other header cards are hidden.
        CardView favorsCard = listHeaderView.findViewById(R.id.cardLhFav);
        favorsCard.setVisibility(View.GONE);
        CardView plansCard = listHeaderView.findViewById(R.id.cardLhPlans);
        plansCard.setVisibility(View.GONE);
        CardView prChannelCard = listHeaderView.findViewById(R.id.cardLhPrChannel);
        prChannelCard.setVisibility(View.GONE);
        CardView purchCard = listHeaderView.findViewById(R.id.cardLhPurch);
        purchCard.setVisibility(View.GONE);

        loadMoreLayout = listFooterView.findViewById(R.id.layoutLfLoadMore);
        emptyText = listFooterView.findViewById(R.id.tetLfEmpty);

        // Add listHeaderView to ListView
        if (postList.getHeaderViewsCount() == 0) {
            // Passing false for isSelectable keeps the header and footer out of item clicks, so
            // onItemClick fires only for post rows.
            postList.addHeaderView(listHeaderView, null, false);
            attachedHeaderView = listHeaderView;
        }
        if (postList.getFooterViewsCount() == 0) {
            postList.addFooterView(listFooterView, null, false);
            attachedFooterView = listFooterView;
        }

        errorLayout = rootView.findViewById(R.id.layoutErrorScr);
        messageText = rootView.findViewById(R.id.tetErrorScrMessage);
        retryButton = rootView.findViewById(R.id.btnErrorScrBtn);
        errorLayout.setVisibility(View.GONE);

        emptyLayout = rootView.findViewById(R.id.layoutEmptyListScr);
        reloadButton = rootView.findViewById(R.id.btnEmptyListReload);
        emptyLayout.setVisibility(View.GONE);
        setListeners();
    }

    private void loadData(boolean fromScratch, boolean nextPage){
        // One queue per fragment, built lazily and stopped in onDestroy. Every request carries
        // this fragment as its tag, so cancelAll can find it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        RequestQueue queue = requestQueue;
        // The base path is fixed. A next-page request appends the following page number; with
        // currentPage 2 the URL ends in /izpage-3.
        String url = getResources().getString(R.string.base_url) + "/api/get_user_activity" + "/iztype-1";

        if (nextPage){
            hasMorePages = false;
            emptyText.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.VISIBLE);
            url = url + "/izpage-" + (currentPage + 1);
        }

        if (fromScratch) {
            // Cancelling first stops a reply to an earlier, same-tagged request from being
            // appended to the list that is cleared next.
            queue.cancelAll(this);
            posts.clear();
            currentPage = 0;
            pageCount = 0;
            loadingBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            postList.setVisibility(View.GONE);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A missing response or error_name key throws JSONException and lands in the catch
                // below. loadingBar is hidden both after the branches and in that catch.
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // A first page with an empty ready_list_agahi is treated as "nothing to show":
                    // the state is reset to page 0 and the empty screen is shown.
                    if (responseObj.getString("response").contentEquals("success")) {
                        if (responseObj.getJSONObject("data").getJSONObject("agahi_list_sale").
                                getJSONArray("ready_list_agahi").length() > 0) {
                            parsePosts(responseObj);
                            // Set only after parsePosts, so the scroll listener may ask for a
                            // further page; whether it does also depends on currentPage being
                            // below pageCount.
                            hasMorePages = true;
                        }else if (nextPage) {
                            // An empty later page only hides the footer spinner.
                            loadMoreLayout.setVisibility(View.GONE);
                        }else {
                            posts.clear();
                            currentPage = 0;
                            pageCount = 0;
                            showEmptyState();
                        }
                    } else {
                        // The no_user_activity error name leads to showEmptyState; any other name
                        // is logged and leads to showErrorState.
                        if (responseObj.getString("error_name").contentEquals("no_user_activity")){
                            showEmptyState();
                        }else {
                            Log.e("FavSellListFrag", "onResponse: " + responseObj.getString("error_name"));
                            showErrorState();
                        }
                    }
                    loadingBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e("FavSellListFrag", "onResponse: ", e);
                    loadingBar.setVisibility(View.GONE);
                    // A failed parse or request shows the error screen only when nothing is loaded
                    // and it was not a next-page load. A failed later page leaves the posts
                    // already shown in place, and paging can ask for that page again.
                    if (posts.size() == 0 && !nextPage){
                        showErrorState();
                    }
                    if (nextPage) {
                        loadMoreLayout.setVisibility(View.INVISIBLE);
                        hasMorePages = true;
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FavSellListFrag", "onErrorResponse: ", error);
                loadingBar.setVisibility(View.GONE);
                if (posts.size() == 0 && !nextPage){
                    showErrorState();
                }
                if (nextPage) {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    loadMoreLayout.setVisibility(View.INVISIBLE);
                    hasMorePages = true;
                }
            }
        };

        // Method 1 is Volley's POST. getParams is not overridden, so the only data sent is the
        // iztoken header taken from the session.
        StringRequest sRequest = new StringRequest(1,
                url,
                responseListener,
                errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("iztoken", session.getToken());
                return params;
            }
        };

        // The timeout, in milliseconds, comes from the POSTS_REQUEST_TIMEOUT integer resource;
        // retries and backoff keep Volley's defaults.
        sRequest.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.POSTS_REQUEST_TIMEOUT),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sRequest.setTag(this);

        queue.add(sRequest);
    }

    /**
     * Called from bindViews on every resume. Each setter replaces the previous listener on the
     * same view, so listeners never stack.
     */
    private void setListeners(){
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 0;
                pageCount = 0;
                // The swipe spinner stops at once, and loadData shows loadingBar for the reload
                // instead.
                refreshLayout.setRefreshing(false);
                postList.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                loadData(true, false);
            }
        });

        userActivityCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, User_activity.class);
                // Clearing posts before leaving makes onResume fetch a fresh list on return, because it
                // reloads only when posts is empty.
                posts.clear();
                startActivity(intent);
            }
        });

        postList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScr = firstVisibleItem + visibleItemCount;
                // This fires once the last visible position is within nine of the total,
                // which includes the header and footer. With 1 header, 20 posts and 1 footer (22
                // items), it fires when firstVisibleItem + visibleItemCount reaches 13. It also needs a
                // page left to load.
                if (lastInScr >= totalItemCount - 9 && hasMorePages && currentPage < pageCount) {
                    // Cleared before the request so that further onScroll calls during the same
                    // fling do not send the same page again.
                    hasMorePages = false;
                    emptyText.setVisibility(View.GONE);
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    loadData(false, true);
                }

                // Shows the footer's emptyText and hides its spinner once currentPage reaches
                // pageCount. Before the first reply both fields are 0, so this also happens then.
                if (currentPage == pageCount){
                    emptyText.setVisibility(View.VISIBLE);
                    loadMoreLayout.setVisibility(View.GONE);
                }

                // The scroll-to-top button shows only in the middle of a long list. With 22 items,
                // lastInScr of 8 or 22 hides it, and 15 shows it.
                if (lastInScr == totalItemCount || lastInScr <= 10) {
                    scrollTopButton.setVisibility(View.GONE);
                }else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerViewsCount = postList.getHeaderViewsCount();
                // The position counts header rows, so with one header a tap on position 1 opens
                // posts.get(0).
                AuctionItem itemValue = (AuctionItem) posts.get(position - headerViewsCount);
                Intent newActivity = new Intent(getActivity(), Post_detail.class);
                newActivity.putExtra("post_id", "" + itemValue.getId());
                startActivity(newActivity);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button sits on errorLayout, which showEmptyState fills. It opens
                // User_activity rather than reloading the list.
                Intent intent = new Intent(context, User_activity.class);
                startActivity(intent);
                errorLayout.setVisibility(View.GONE);
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reloadButton sits on emptyLayout, which showErrorState shows, and repeats the
                // first-page load.
                loadData(true, false);
            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postList.setSelection(0);
            }
        });
    }

    /**
     * Reads the paging numbers first, then turns each array entry into an AuctionItem appended to
     * posts. A JSONException stops the loop but keeps the items added before it, and the adapter
     * update below still runs.
     */
    private void parsePosts(JSONObject jObj){
        String pName = "";
        int id = 0;
        String type = "";
        String norm_price = "";
        String status = "";
        String price_value = "";
        String price_unit = "";
        String weight = "";
        String weight_unit = "";
        String img_url = "";
        String post_loc_state = "";
        String post_loc_city = "";
        String post_cat = "";
        boolean is_active = true;
        PriceFormatter priceFormatter = new PriceFormatter();

        try {
            currentPage = jObj.getJSONObject("data").getJSONObject("agahi_list_sale").getInt("current_page_list");
            pageCount = jObj.getJSONObject("data").getJSONObject("agahi_list_sale").getInt("number_of_pages");
            JSONArray jsonArray = jObj.getJSONObject("data").getJSONObject("agahi_list_sale").getJSONArray("ready_list_agahi");

            int arrayLength = jsonArray.length();
            for(int i = 0; i < arrayLength; i += 1) {
                id = Integer.parseInt(jsonArray.getJSONObject(i).getString("agahi_id"));
                type =jsonArray.getJSONObject(i).getString("agahi_type");
                status = jsonArray.getJSONObject(i).getString("agahi_status_name");
                pName = jsonArray.getJSONObject(i).getString("agahi_title_ready");

                price_value = jsonArray.getJSONObject(i).getString("agahi_price_value");
                price_unit = jsonArray.getJSONObject(i).getString("agahi_price_unit");
                // The amount is formatted only when it is longer than one character and is not the
                // text null. For example, 250000 gives the formatted amount, a space, the unit and
                // a trailing space, while 0 gives the unit alone.
                if (price_value.length() > 1 && !price_value.contentEquals("null")){
                    price_value = priceFormatter.formatPrice(price_value);
                    norm_price = price_value + " " + price_unit + " ";
                }else {
                    norm_price = price_unit;
                }

                post_cat = jsonArray.getJSONObject(i).getString("agahi_cat");

                weight = jsonArray.getJSONObject(i).getString("agahi_weight");
                weight_unit = jsonArray.getJSONObject(i).getString("agahi_weight_unit");
                // A dash, the text null, or the one unit value compared here leaves the weight
                // empty. Otherwise the weight becomes the amount, a space, the unit and a trailing
                // space.
                if (weight.contentEquals("-") || weight_unit.contentEquals("نامحدود") || weight.contentEquals("null")){
                    weight = "";
                }else {
                    weight += " " + weight_unit + " ";
                }

                post_loc_state = jsonArray.getJSONObject(i).getString("agahi_state");
                post_loc_city = jsonArray.getJSONObject(i).getString("agahi_city");

                String iz_date = jsonArray.getJSONObject(i).getString("agahi_date_publish");
                img_url = jsonArray.getJSONObject(i).getString("img_agahi");

                // agahi_mark_expire is compared in seconds with the current time. A null value
                // marks the post inactive; otherwise, an expiry of 1000 is active against a clock
                // of 999 but not against 1001.
                if (jsonArray.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null")){
                    is_active = false;
                }else {
                    is_active = Long.parseLong(jsonArray.getJSONObject(i).get("agahi_mark_expire").toString()) >= (System.currentTimeMillis() / 1000);
                }


                AuctionItem item = new AuctionItem(
                        id, type, status, pName, norm_price, post_cat,
                        weight, "", "", post_loc_state,
                        post_loc_city, iz_date, img_url, is_active
                );
                posts.add(item);
            }
        } catch (JSONException e) {
            Log.wtf("Main_list -> manage_data try catch", e.getMessage());
        }

        // Page 1 builds a fresh adapter over posts. Any later page only notifies the adapter built
        // when page 1 arrived, so page 1 must be parsed first on this fragment.
        if (currentPage == 1){
            emptyLayout.setVisibility(View.GONE);
            postList.setVisibility(View.VISIBLE);
            adapter = new DetailListAdapter(context, posts);
            adapter.notifyDataSetChanged();
            postList.setAdapter(adapter);
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the message into errorLayout's text and shows that screen with its button, hiding the
     * list and loadingBar.
     */
    private void showEmptyState(){
        loadingBar.setVisibility(View.GONE);
        postList.setVisibility(View.GONE);
        messageText.setText("رسته\u200cهای کاری انتخابی شما فاقد قیمت می باشد. برای مشاهده آگهی\u200cها" +
                " دسته\u200cهای بیشتری اضافه کنید.");
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows emptyLayout and hides the list, loadingBar and errorLayout, so only one full-screen
     * state is visible.
     */
    private void showErrorState(){
        postList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the first visible row so that onResume can return the list to it after rebinding.
        scrollPosition = postList.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindViews(rootView);
        // When posts are already held, the list is reattached to the existing adapter and returned
        // to the row saved in onPause, instead of fetching again.
        if (posts.size() > 0){
            loadingBar.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            postList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            postList.setAdapter(adapter);
            postList.setSelection(scrollPosition);
        }else {
            loadData(true,false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // stop halts the queue's dispatchers. Nulling the field makes any later loadData build
            // a new queue.
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates. bindViews looks the views up in onResume and needs this rootView to be
        // set first.
        rootView = inflater.inflate(R.layout.fragment_fav_sell_list, container, false);
        return rootView;
    }
}
