/*
 * Shows the user's bookmarked posts as a paged list from the bookmarks endpoint, with
 * pull-to-refresh, a retry button, an empty state, a footer spinner and a scroll-to-top button.
 * loadBookmarks(false) clears the list and asks for the first page. Scrolling near the end calls
 * loadBookmarks(true) for currentPage + 1, as long as canLoadMore is set and pages remain. Each
 * successful reply goes through parseBookmarks, which takes totalPages and currentPage from the
 * reply, appends rows to items, and either builds the adapter on page 1 or refreshes it on later
 * pages. Tapping a row opens Post_detail with that post's id.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.AuctionItem;
import app.ui.DetailListAdapter;

import session.SessionManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmarks extends AppCompatActivity {
    
    private Toolbar toolbar;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private LinearLayout emptyLayout;
    private LinearLayout headerLayout;
    private FloatingActionButton fab;
    private Button retryButton;
    private Button backButton;
    private LinearLayout footerLoading;
    
    /**
     * Rows appended by parseBookmarks and cleared on a full reload; row clicks index straight into
     * it.
     */
    private ArrayList items = new ArrayList<>();
    private ArrayList pendingItems = new ArrayList<>();
    private DetailListAdapter adapter;
    private SessionManager session;
    private RequestQueue queue;
    private TextView emptyText;
    
    /**
     * Both come from the last successful reply and are 0 before the first page, so onScroll
     * requests nothing until page data has arrived.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Blocks overlapping page requests. It is cleared when a page request starts and set again
     * by a successful reply, or by a failed page request, so the next scroll asks for it again.
     */
    private boolean canLoadMore = false;

    /**
     * Initialize views and setup UI
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        session = new SessionManager(this);
        headerLayout = findViewById(R.id.layout_header);
        headerLayout.setVisibility(View.GONE);
        listView = findViewById(R.id.list_view);
        listView.setDivider(null);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.progress_bar);
        fab = findViewById(R.id.fab_scroll_top);
        fab.setVisibility(View.GONE);
        errorLayout = findViewById(R.id.error_layout);
        retryButton = findViewById(R.id.retry_button);
        errorLayout.setVisibility(View.GONE);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyText = findViewById(R.id.empty_text);
        backButton = findViewById(R.id.back_button);
        emptyText.setText("\u0634\u0645\u0627 \u0622\u06af\u0647\u06cc \u0646\u0634\u0627\u0646 \u0634\u062f\u0647 \u0627\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f.");
        backButton.setText("\u0628\u0627\u0632\u06af\u0634\u062a");
        emptyLayout.setVisibility(View.GONE);

        // Footer loading
        View footerView = LayoutInflater.from(this).inflate(R.layout.httpgetrequest_list_item, null);
        // The footer row stays in the list once added; only its footer_loading child is shown or
        // hidden.
        footerLoading = footerView.findViewById(R.id.footer_loading);
        TextView footerText = footerView.findViewById(R.id.footer_text);
        footerText.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
        // The count check keeps a repeated call from adding a second footer.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView, null, false);
        }
        setupListeners();
    }

    /**
     * Load bookmarks from API
     * @param pagination Whether this is a pagination request
     */
    private void loadBookmarks(boolean pagination) {
        // One queue is made lazily on the application context and reused for every page.
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }
        String url = getResources().getString(R.string.url) + "/api/bookmarks/";
        if (pagination) {
            canLoadMore = false;
            // Asks for the page after the last one received, e.g. after page 2 the URL ends in
            // izpage-3.
            url += "/izpage-" + (currentPage + 1);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            footerLoading.setVisibility(View.VISIBLE);
        } else {
            // Cancels requests tagged with this activity, so a page reply still in flight cannot
            // append to the freshly cleared list.
            queue.cancelAll(this);
            items.clear();
            pendingItems.clear();
            currentPage = 0;
            totalPages = 0;
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.getString("response").contentEquals("success")) {
                        // Set on success. A failed page request sets it again below.
                        canLoadMore = true;
                        parseBookmarks(jsonObject.getJSONObject("data"));
                        swipeRefresh.setEnabled(true);
                    } else {
                        Log.e("Bookmarks", "onResponse: " + response);
                        // A failed page request shows no error layout; the footer handling below
                        // deals with it.
                        if (!pagination) {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Bookmarks", "onResponse: ", e);
                    if (!pagination) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
                progressBar.setVisibility(View.GONE);
                if (!canLoadMore && pagination) {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    footerLoading.setVisibility(View.INVISIBLE);
                    canLoadMore = true;
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Bookmarks", "onErrorResponse: ", error);
                // A failed first load shows the error layout with its retry button; a failed page
                // hides the footer and re-arms canLoadMore so the next scroll asks again.
                if (!pagination) {
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    footerLoading.setVisibility(View.INVISIBLE);
                    canLoadMore = true;
                }
                progressBar.setVisibility(View.GONE);
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("iztoken", session.getToken());
                return parameters;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.volley_timeout_time),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // This tag is what cancelAll(this) matches on a full reload.
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Setup event listeners
     */
    private void setupListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the swipe spinner at once and disables swiping until a successful reply
                // enables it again, so refreshes cannot overlap; the full-screen progress bar
                // shows the load instead.
                currentPage = 0;
                totalPages = 0;
                swipeRefresh.setRefreshing(false);
                listView.setVisibility(View.GONE);
                swipeRefresh.setEnabled(false);
                loadBookmarks(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // Fires once five rows or fewer remain below the view, e.g. from lastItem 15 of
                // 20 rows.
                if (lastItem >= totalItemCount - 5) {
                    // currentPage < totalPages stops requests past the last page, e.g. page 3 of 3
                    // asks for nothing more.
                    if (canLoadMore && currentPage < totalPages) {
                        canLoadMore = false;
                        footerLoading.setVisibility(View.VISIBLE);
                        loadBookmarks(true);
                    }
                }
                // Once the last page has loaded, the footer spinner is hidden for good.
                if (canLoadMore && currentPage == totalPages && totalPages > 0) {
                    footerLoading.setVisibility(View.GONE);
                }
                // Shows the scroll-to-top button once more than 10 rows reach the bottom of the
                // view, and hides it when the last row, the footer, is in view.
                if (lastItem != totalItemCount && lastItem > 10) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight into items, because the footer is the only extra row
                // and was added as non-selectable.
                AuctionItem clickedItem = (AuctionItem) items.get(i);
                Intent intent = new Intent(Bookmarks.this, Post_detail.class);
                intent.putExtra("post_id", "" + clickedItem.getId());
                startActivity(intent);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadBookmarks(false);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the first row without a smooth scroll.
                listView.setSelection(0);
            }
        });
    }

    /**
     * Parse bookmarks data from JSON response
     * @param data JSON object containing bookmarks data
     */
    private void parseBookmarks(JSONObject data) {
        try {
            // 0 means there are no bookmarks and shows the empty layout; only a positive count
            // reads rows.
            totalPages = data.getInt("number_of_pages");
            if (totalPages == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            } else if (totalPages > 0) {
                // The server's page number, not a local counter, decides below whether the adapter
                // is built (page 1) or refreshed (above 1).
                currentPage = data.getInt("current_page_list");
                JSONArray bookmarksArray = data.getJSONArray("bookmarks");
                int bookmarksCount = bookmarksArray.length();
                for (int i = 0; i < bookmarksCount; i++) {
                    int agahi_id = Integer.parseInt(bookmarksArray.getJSONObject(i).getString("agahi_id"));
                    String agahi_type = bookmarksArray.getJSONObject(i).getString("agahi_type");
                    String agahi_status_name = bookmarksArray.getJSONObject(i).getString("agahi_status_name");
                    String agahi_title_ready = bookmarksArray.getJSONObject(i).getString("agahi_title_ready");
                    String agahi_price_value = bookmarksArray.getJSONObject(i).getString("agahi_price_value");
                    String agahi_price_unit = bookmarksArray.getJSONObject(i).getString("agahi_price_unit");
                    // The price is put before the unit only when it is longer than one char and is
                    // not the text "null", e.g. value "250" with unit U gives "250 U "; otherwise
                    // the unit alone is kept.
                    if (agahi_price_value.length() > 1 && !agahi_price_value.contentEquals("null"))
                        agahi_price_unit = agahi_price_value + " " + agahi_price_unit + " ";
                    String agahi_cat = bookmarksArray.getJSONObject(i).getString("agahi_cat");
                    String agahi_weight = bookmarksArray.getJSONObject(i).getString("agahi_weight");
                    String agahi_weight_unit = bookmarksArray.getJSONObject(i).getString("agahi_weight_unit");
                    // The weight is blanked for "-", for the text "null", or for one specific unit
                    // string; otherwise it becomes the value, the unit and a trailing space.
                    if (agahi_weight.contentEquals("-") || agahi_weight_unit.contentEquals("\u0646\u0627\u0645\u062d\u062f\u0648\u062f") || agahi_weight.contentEquals("null"))
                        agahi_weight = "";
                    else agahi_weight = agahi_weight + " " + agahi_weight_unit + " ";
                    String agahi_state = bookmarksArray.getJSONObject(i).getString("agahi_state");
                    String agahi_city = bookmarksArray.getJSONObject(i).getString("agahi_city");
                    String agahi_start_date = bookmarksArray.getJSONObject(i).getString("agahi_start_date");
                    String agahi_end_date = bookmarksArray.getJSONObject(i).getString("agahi_end_date");
                    String img_agahi = bookmarksArray.getJSONObject(i).getString("img_agahi");
                    // A mark highlights the item until its expiry, compared in epoch seconds.
                    boolean agahi_mark_expire = !bookmarksArray.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null")
                            && Long.parseLong(bookmarksArray.getJSONObject(i).get("agahi_mark_expire").toString()) >= System.currentTimeMillis() / 1000;
                    AuctionItem item = new AuctionItem(agahi_id, agahi_type, agahi_status_name, agahi_title_ready, agahi_price_unit, agahi_cat, agahi_weight, agahi_start_date, agahi_end_date, agahi_state, agahi_city, "", img_agahi, agahi_mark_expire);
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            // A parse error partway through keeps the rows already appended and still reaches the
            // adapter step below, using whatever currentPage was set before the error.
            Log.e("Bookmarks", "manage_data: ", e);
            errorLayout.setVisibility(View.VISIBLE);
        }

        // On page 1 a new adapter is built and attached, replacing any earlier one; later pages
        // only notify the existing adapter.
        if (currentPage == 1) {
            listView.setVisibility(View.VISIBLE);
            adapter = new DetailListAdapter(this, items);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } else if (currentPage > 1) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // The queue exists only if a load was started; stopping it halts its dispatch threads.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_list);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        
        // Initialize views and load data
        initViews();
        // The first load uses the full-screen progress bar; later pages use the footer spinner.
        loadBookmarks(false);
    }
}
