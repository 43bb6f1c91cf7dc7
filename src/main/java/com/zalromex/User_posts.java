/*
 * Shows the signed-in user's own posts in three tabs, keyed "a", "d" and "e". Each tab has its own
 * cached list and page counters, and pages are fetched from the server with token-bearing Volley
 * POST requests. Control runs from onCreate through initViews and bindListeners to showFirstTab,
 * then loadPosts, whose response listener hands the data object to parsePosts, which appends rows
 * to the current tab's list and binds or refreshes the shared adapter. Scrolling near the end
 * calls loadPosts(true), gated by the shared hasMore flag, and every request records its tab and
 * load number so that late answers are dropped. Tapping a row opens either a per-post action
 * dialog, whose update, end and cancel requests reload the current tab, or, in specialize mode, a
 * payment web page for that post.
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
import app.ui.OrderListAdapter2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dailyprices.SearchBottomSheet;
import app.dailyprices.PostOptionsSheet;
import session.SessionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything tab-specific is kept in three parallel sets of fields (counters and list) and chosen
 * by switching on currentTab. A new tab needs a case in every such switch: onScroll, the item
 * click, loadPosts, parsePosts and showPostMenu.
 */
public class User_posts extends AppCompatActivity {
    private ImageView menuButton;
    private TextView emptyMessage, firstTabLabel, secondTabLabel, thirdTabLabel;
    private Button retryButton, registerButton;
    private FloatingActionButton scrollTopButton;
    private LinearLayout errorLayout, emptyLayout, footerLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loadingBar;
    private Toolbar toolbar;
    private CardView firstTabCard, secondTabCard, thirdTabCard;
    private ListView postList;
    private OrderListAdapter2 adapter;
    /**
     * Gate for load-more. It starts false, so scrolling cannot load a page before the first
     * successful response. It is set true on success and restored after a failed or dropped
     * load-more, and it is cleared as soon as a load-more starts.
     */
    private boolean hasMore = false;
    /**
     * Per tab, the current page is the last page number the server returned in current_page_list,
     * and the page count is its number_of_pages. Both stay 0 until a page arrives and are reset to
     * 0 by a fresh load. Load-more asks for current + 1 only while current < count.
     */
    private int activeCurrentPage = 0, activePageCount = 0;
    private int inactiveCurrentPage = 0, inactivePageCount = 0;
    private int expiredCurrentPage = 0, expiredPageCount = 0;
    /**
     * These lists back the adapter directly. The adapter is built on one of them, so rows that
     * parsePosts appends appear once notifyDataSetChanged is called, without rebuilding the
     * adapter.
     */
    private ArrayList<AuctionItem> activePosts = new ArrayList<>();
    private ArrayList<AuctionItem> inactivePosts = new ArrayList<>();
    private ArrayList<AuctionItem> expiredPosts = new ArrayList<>();
    /**
     * Raw JSON rows by post id, from every tab.
     */
    private HashMap<Integer, JSONObject> rawPostJson = new HashMap<>();
    /**
     * Read from the "for_specialize" intent extra. When true, parsePosts keeps only some statuses
     * and a row tap opens the specialize web page instead of the action dialog.
     */
    private boolean specializeMode = false;
    /**
     * Also used verbatim as the URL path segment in loadPosts. None of the switches on it has a
     * default case, so any other value leaves every list and counter untouched.
     */
    private String currentTab = "a";
    private SessionManager session;
    private RequestQueue requestQueue;
    /**
     * Incremented by every loadPosts call. Each response compares the number it captured with this
     * value, so only the most recent load may change the lists or the screen.
     */
    private int loadCount = 0;

    /**
     * Called once from initViews, after every view field has been found, because the listeners
     * dereference those fields when they fire.
     */
    private void bindListeners() {
        /*Menu Button*/
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SearchBottomSheet("").show(getSupportFragmentManager(), "BottomSheet");
            }
        });

        /*Swipe Refresh*/
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is cleared at once because loadPosts shows its own loading bar.
                // Swiping stays disabled until a successful response re-enables it, so repeated
                // pulls cannot queue more fresh loads meanwhile.
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(false);
                postList.setVisibility(View.GONE);
                loadPosts(false);
            }
        });

        /*First tab click*/
        firstTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        /*Second tab click*/
        secondTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        /*Third tab click*/
        thirdTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        /*Scroll in list view*/
        postList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                /*Load more*/
                int pageCurrent = 0;
                int pageCount = 0;
                // Picks the counters of the tab on screen. If currentTab matched no case, both
                // stay 0 and the load-more test below fails, because 0 < 0 is false.
                switch (currentTab) {
                    case "a":
                        pageCurrent = activeCurrentPage;
                        pageCount = activePageCount;
                        break;
                    case "d":
                        pageCurrent = inactiveCurrentPage;
                        pageCount = inactivePageCount;
                        break;
                    case "e":
                        pageCurrent = expiredCurrentPage;
                        pageCount = expiredPageCount;
                        break;
                }
                // Load-more fires once the last visible position reaches totalItemCount minus 5.
                // totalItemCount includes the footer row. hasMore must also be true, and it is
                // cleared right below so scroll events during the request cannot start a second
                // load.
                if (firstVisibleItem + visibleItemCount >= (totalItemCount - 5) && hasMore && pageCurrent < pageCount) {
                    /*Load more*/
                    hasMore = false;
                    footerLayout.setVisibility(View.VISIBLE);
                    loadPosts(true);
                }
                // After the last page has loaded successfully, the footer is hidden. The pageCount
                // > 0 test keeps this from running before any page has arrived.
                if (hasMore && pageCurrent == pageCount && pageCount > 0) {
                    footerLayout.setVisibility(View.GONE);
                }
                // The scroll-to-top button is hidden when the last item is in view or when at most
                // 10 positions have been reached. Example: first 4 plus visible 6 is 10, so it is
                // hidden; first 30 plus visible 6 of 60 is 36, so it is shown.
                if (firstVisibleItem + visibleItemCount == totalItemCount || (firstVisibleItem + visibleItemCount) <= 10) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        /*Click in list*/
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, final int position, long id) {
                // The position indexes straight into the current tab's list. The footer was added
                // as not selectable, so row positions and list indexes line up.
                if (!specializeMode) {
                    showPostMenu(position);
                } else {
                    /*Get data*/
                    AuctionItem data = null;
                    switch (currentTab) {
                        case "a":
                            data = activePosts.get(position);
                            break;
                        case "d":
                            data = inactivePosts.get(position);
                            break;
                        case "e":
                            data = expiredPosts.get(position);
                            break;
                    }
                    final int id_post = data.getId();
                    /*Open web page to set specialize*/
                    Intent i = new Intent(User_posts.this, WebView.class);
                    // Same URL as the pay button in the action dialog; only the pageMode extra
                    // differs, and the WebView activity receives both.
                    i.putExtra("url", getResources().getString(R.string.url) + "/pay/agahi/" + id_post);
                    i.putExtra("pageMode", "specialize");
                    startActivity(i);
                }

            }
        });

        /*Retry caller in api server*/
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry is always a fresh load of the current tab, so that tab's rows and
                // counters are reset first.
                loadPosts(false);
            }
        });

        /*Register post button*/
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostOptionsSheet selectLand = new PostOptionsSheet(false, true);
                selectLand.show(getSupportFragmentManager(), "bottomSheet");
            }
        });

        /*Scroll to top button*/
        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postList.setSelection(0);
            }
        });

        /*Show 1st tab posts*/
        firstTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFirstTab();
            }
        });

        /*Show 2nd tab posts*/
        secondTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecondTab();
            }
        });

        /*Show 3rd tab posts*/
        thirdTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThirdTab();
            }
        });
    }

    /**
     * currentTab must be set before loadPosts, because loadPosts builds the URL from it and
     * parsePosts chooses its target list by it. Cached rows are shown with a new adapter, and that
     * adapter replaces the shared field, so a later load-more's notifyDataSetChanged refreshes
     * this tab's list. A tab whose cached list is empty, including one the server reported empty,
     * is fetched again each time it is selected.
     */
    private void showFirstTab() {
        firstTabCard.setBackgroundColor(getResources().getColor(R.color.colorSecond));
        firstTabLabel.setTextColor(getResources().getColor(R.color.colorMain));
        secondTabCard.setBackgroundColor(getResources().getColor(R.color.colorMain));
        secondTabLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        thirdTabCard.setBackgroundColor(getResources().getColor(R.color.colorMain));
        thirdTabLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        currentTab = "a";
        if (activePosts.size() == 0) {
            loadPosts(false);
        } else {
            emptyLayout.setVisibility(View.GONE);
            postList.setVisibility(View.VISIBLE);
            adapter = new OrderListAdapter2(User_posts.this, activePosts);
            adapter.notifyDataSetChanged();
            postList.setAdapter(adapter);
        }
    }

    /**
     * Same steps as showFirstTab, for tab "d" and its list.
     */
    private void showSecondTab() {
        secondTabCard.setBackgroundColor(getResources().getColor(R.color.colorSecond));
        secondTabLabel.setTextColor(getResources().getColor(R.color.colorMain));
        firstTabCard.setBackgroundColor(getResources().getColor(R.color.colorMain));
        firstTabLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        thirdTabCard.setBackgroundColor(getResources().getColor(R.color.colorMain));
        thirdTabLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        currentTab = "d";
        if (inactivePosts.size() == 0) {
            loadPosts(false);
        } else {
            emptyLayout.setVisibility(View.GONE);
            postList.setVisibility(View.VISIBLE);
            adapter = new OrderListAdapter2(User_posts.this, inactivePosts);
            adapter.notifyDataSetChanged();
            postList.setAdapter(adapter);
        }
    }

    /**
     * Same steps as showFirstTab, for tab "e" and its list.
     */
    private void showThirdTab() {
        thirdTabCard.setBackgroundColor(getResources().getColor(R.color.colorSecond));
        thirdTabLabel.setTextColor(getResources().getColor(R.color.colorMain));
        firstTabCard.setBackgroundColor(getResources().getColor(R.color.colorMain));
        firstTabLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        secondTabCard.setBackgroundColor(getResources().getColor(R.color.colorMain));
        secondTabLabel.setTextColor(getResources().getColor(R.color.colorGrey));
        currentTab = "e";
        if (expiredPosts.size() == 0) {
            loadPosts(false);
        } else {
            emptyLayout.setVisibility(View.GONE);
            postList.setVisibility(View.VISIBLE);
            adapter = new OrderListAdapter2(User_posts.this, expiredPosts);
            adapter.notifyDataSetChanged();
            postList.setAdapter(adapter);
        }
    }

    /**
     * Creates one queue on first use and shares it among loadPosts and the update, end and cancel
     * requests. onDestroy stops it only if it was ever created.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(User_posts.this);
        }
        return requestQueue;
    }

    /**
     * With load_more false, the current tab's rows and counters are reset and the page is fetched
     * from the start behind the central loading bar. With load_more true, the next page is
     * requested while the list stays visible and only the footer shows progress. The tab and a new
     * load number are captured so the listeners can tell whether this request is still the one
     * that matters when it returns.
     */
    private void loadPosts(final boolean load_more) {
        RequestQueue queue = getRequestQueue();
        final String requestTab = currentTab;
        final int requestNumber = ++loadCount;
        // The tab key ("a", "d" or "e") is part of the path. A fresh load sends no page suffix. A
        // load-more asks for the page after the stored one, e.g. activeCurrentPage 2 gives
        // ".../izstatus-a/izpage-3".
        String url = getResources().getString(R.string.url) + "/api/myagahi/izstatus-" + currentTab;
        if (load_more == true) {
            /*Load more*/
            hasMore = false;
            switch (currentTab) {
                case "a":
                    url = url + "/izpage-" + (activeCurrentPage + 1);
                    break;
                case "d":
                    url = url + "/izpage-" + (inactiveCurrentPage + 1);
                    break;
                case "e":
                    url = url + "/izpage-" + (expiredCurrentPage + 1);
                    break;
            }
            // During a load-more the list stays visible; only the footer row is shown as progress.
            loadingBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.VISIBLE);
        } else {
            // A fresh load resets only the current tab's counters and list, so other tabs keep
            // their cached posts.
            switch (currentTab) {
                case "a":
                    activeCurrentPage = 0;
                    activePageCount = 0;
                    activePosts.clear();
                    break;
                case "d":
                    inactiveCurrentPage = 0;
                    inactivePageCount = 0;
                    inactivePosts.clear();
                    break;
                case "e":
                    expiredCurrentPage = 0;
                    expiredPageCount = 0;
                    expiredPosts.clear();
                    break;
            }
            // A fresh load hides the list, so the stale rows of the cleared list are not shown
            // under the spinner.
            loadingBar.setVisibility(View.VISIBLE);
            postList.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
        }
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!requestTab.contentEquals(currentTab) || requestNumber != loadCount) {
                    // The tab changed, or a newer load started, while this request was in flight,
                    // so its rows are dropped.
                    if (load_more) {
                        hasMore = true;
                        footerLayout.setVisibility(View.GONE);
                    }
                    // If the list is hidden, a newer fresh load is still showing its spinner and
                    // will hide it when it finishes, so the bar is left alone here.
                    if (postList.getVisibility() == View.VISIBLE) {
                        loadingBar.setVisibility(View.GONE);
                    }
                    return;
                }

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A successful body looks like {"response":"success","data":{...}}. Any other
                    // response value is logged and, for a fresh load, shows the error panel with
                    // its retry button. A missing key or bad JSON throws and is handled the same
                    // way in the catch.
                    if (responseJson.getString("response").contentEquals("success")) {
                        /*Success*/
                        hasMore = true;
                        JSONObject data = responseJson.getJSONObject("data");
                        // parsePosts writes to the tab named by currentTab. The stale check above
                        // guarantees this is still the tab the request was made for.
                        parsePosts(data);
                        // Turns swiping back on after onRefresh disabled it.
                        swipeRefresh.setEnabled(true);
                    } else {
                        /*Log error value*/
                        Log.e("User_posts", "onResponse: " + response);
                        if (load_more == false) {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    /*Log error value*/
                    Log.e("User_posts", "onResponse: ", e);
                    if (load_more == false) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
                // hasMore is still false here only after a failed load-more. The flag is restored
                // and the footer made invisible, as in the error listener, so the next scroll
                // tries again.
                if (load_more && !hasMore) {
                    hasMore = true;
                    footerLayout.setVisibility(View.INVISIBLE);
                }
                loadingBar.setVisibility(View.GONE);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*Log error value*/
                Log.e("User_posts", "onErrorResponse: ", error);
                if (load_more == false) {
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    hasMore = true;
                    footerLayout.setVisibility(View.INVISIBLE);
                }
                loadingBar.setVisibility(View.GONE);
            }
        };
        // A POST with no body parameters. The "iztoken" header is read from the session when
        // Volley asks for headers, so the session must already exist, as initViews ensures.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> getData = new HashMap<>();
                getData.put("iztoken", session.getToken());
                return getData;
            }
        };
        // Timeout of 10000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy((new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        queue.add(stringRequest);
    }

    /**
     * Expects the data object to hold number_of_pages, current_page_list and a myagahi array. A
     * JSONException stops parsing at that point, and rows added before it stay in the list. The
     * display section after the try still runs either way, so the screen always reflects whatever
     * the list now holds.
     */
    private void parsePosts(final JSONObject jsonObject) {
        try {
            // Example: number_of_pages 0 on a fresh load shows the empty panel and leaves the
            // counters at their reset 0. The display section below then finds the list empty and
            // replaces the empty-panel message.
            if (jsonObject.getInt("number_of_pages") == 0) {
                /*Show empty panel*/
                emptyLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                postList.setVisibility(View.GONE);
            } else {
                /*Parse posts*/
                int number_of_pages = jsonObject.getInt("number_of_pages");
                int current_page_list = jsonObject.getInt("current_page_list");
                JSONArray jsonArray = jsonObject.getJSONArray("myagahi");
                int countAgahi = jsonArray.length();
                // Page counters advance for every page, even one whose rows are all filtered out.
                switch (currentTab) {
                    case "a":
                        activePageCount = number_of_pages;
                        activeCurrentPage = current_page_list;
                        break;
                    case "d":
                        inactivePageCount = number_of_pages;
                        inactiveCurrentPage = current_page_list;
                        break;
                    case "e":
                        expiredPageCount = number_of_pages;
                        expiredCurrentPage = current_page_list;
                        break;
                }
                // Each row's agahi_id is a string parsed to int. A non-numeric id throws
                // NumberFormatException, which this catch does not cover.
                for (int i = 0; i < countAgahi; i++) {
                    JSONObject row = jsonArray.getJSONObject(i);
                    int id = Integer.parseInt(row.getString("agahi_id"));
                    // The raw row is cached before any filtering, and a later row with the same id
                    // overwrites it. The edit and re-edit buttons read agahi_type_id from this
                    // cache.
                    rawPostJson.put(id, row);
                    String typeName = row.getString("agahi_type");
                    String title = row.getString("agahi_title");
                    String price = row.getString("agahi_price_value");
                    String price_unit = row.getString("agahi_price_unit");
                    // Example: "2500" becomes "2500 " followed by the unit, while a one-character
                    // price such as "0" is replaced by the unit text alone.
                    if (price.length() > 1) {
                        price = price + " " + price_unit;
                    } else {
                        price = price_unit;
                    }
                    String type = row.getString("agahi_cat");
                    String weight = row.getString("agahi_weight");
                    String weight_unit = row.getString("agahi_weight_unit");
                    // Example: "-" becomes an empty weight, and "12" becomes "12 " followed by the
                    // weight unit.
                    if (weight.contentEquals("-")){
                        weight ="";
                    }else{
                        weight = weight + " " + weight_unit;
                    }
                    String state = row.getString("agahi_state");
                    String city = row.getString("agahi_city");
                    String buy_dateDB = row.getString("agahi_start_date");
                    String sell_dateDB = row.getString("agahi_end_date");
                    String created_dateDB = row.getString("agahi_date_publish");
                    String image = row.getString("img_agahi");
                    // True unless the value prints as "null", so both JSON null and the literal
                    // string "null" give false.
                    boolean is_mark = !(row.get("agahi_mark_expire").toString().contentEquals("null"));
                    int agahi_final_status = 0;
                    // agahi_stats_final may be absent; it then defaults to 0, while every other
                    // key read in this loop is required.
                    if (row.has("agahi_stats_final")) {
                        agahi_final_status = row.getInt("agahi_stats_final");
                    }
                    String status = row.getString("agahi_status_name");
                    int is_edit = row.getInt("agahi_expire_day");
                    // A row is kept when its status equals the first literal, or equals the second
                    // literal while its type name differs from the third. Skipped rows still leave
                    // their raw JSON in rawPostJson.
                    if (specializeMode) {
                        if (status.contentEquals("منتظر تائید") || (status.contentEquals("تائید شده") && !typeName.contentEquals("مزایده"))) {
                            /*Add the post to the current tab*/
                            switch (currentTab) {
                                case "a":
                                    // Kept rows get a fixed 10 in the last field instead of
                                    // agahi_expire_day.
                                    activePosts.add(new AuctionItem(id, typeName, title, price, type, weight, buy_dateDB, sell_dateDB, state, city, created_dateDB, image, agahi_final_status, status, is_mark, 10));
                                    break;
                                case "d":
                                    inactivePosts.add(new AuctionItem(id, typeName, title, price, type, weight, buy_dateDB, sell_dateDB, state, city, created_dateDB, image, agahi_final_status, status, is_mark, 10));
                                    break;
                                case "e":
                                    expiredPosts.add(new AuctionItem(id, typeName, title, price, type, weight, buy_dateDB, sell_dateDB, state, city, created_dateDB, image, agahi_final_status, status, is_mark, 10));
                                    break;
                            }
                        }
                    } else {
                        /*Add the post to the current tab*/
                        switch (currentTab) {
                            case "a":
                                activePosts.add(new AuctionItem(id, typeName, title, price, type, weight, buy_dateDB, sell_dateDB, state, city, created_dateDB, image, agahi_final_status, status, is_mark, is_edit));
                                break;
                            case "d":
                                inactivePosts.add(new AuctionItem(id, typeName, title, price, type, weight, buy_dateDB, sell_dateDB, state, city, created_dateDB, image, agahi_final_status, status, is_mark, is_edit));
                                break;
                            case "e":
                                expiredPosts.add(new AuctionItem(id, typeName, title, price, type, weight, buy_dateDB, sell_dateDB, state, city, created_dateDB, image, agahi_final_status, status, is_mark, is_edit));
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            /*Log error value*/
            Log.e("User_posts", "manage_data: ", e);
        }
        // A current page of 1 means a fresh first page, so a new adapter is bound. A later page
        // only notifies the existing adapter, which already holds this same list. Example: page 1
        // of 3 rebinds, page 2 notifies, and a current page below 1 does neither but still shows
        // the list.
        if (currentTab.contentEquals("a")) {
            if (activePosts.size() != 0) {
                /*Show data*/
                if (activeCurrentPage == 1) {
                    adapter = new OrderListAdapter2(User_posts.this, activePosts);
                    adapter.notifyDataSetChanged();
                    postList.setAdapter(adapter);
                } else if (activeCurrentPage > 1) {
                    adapter.notifyDataSetChanged();
                }
                postList.setVisibility(View.VISIBLE);
                // In specialize mode the toolbar logo is removed and a subtitle is shown, but only
                // when rows are present.
                if (specializeMode) {
                    toolbar.setLogo(null);
                    toolbar.setSubtitle("آگهی مورد نظر را انتخاب کنید ...");
                }
            } else {
                /*Show empty error*/
                emptyMessage.setText("شما آگهی تایید شده یا در انتظار تاییدی ندارید.");
                registerButton.setText("ثبت رایگان آگهی");
                emptyLayout.setVisibility(View.VISIBLE);
                postList.setVisibility(View.GONE);
            }
        } else if (currentTab.contentEquals("d")) {
            // Same display logic as tab "a", for the inactive list.
            if (inactivePosts.size() != 0) {
                /*Show data*/
                if (inactiveCurrentPage == 1) {
                    adapter = new OrderListAdapter2(User_posts.this, inactivePosts);
                    adapter.notifyDataSetChanged();
                    postList.setAdapter(adapter);
                } else if (inactiveCurrentPage > 1) {
                    adapter.notifyDataSetChanged();
                }
                postList.setVisibility(View.VISIBLE);
                if (specializeMode) {
                    toolbar.setLogo(null);
                    toolbar.setSubtitle("آگهی مورد نظر را انتخاب کنید ...");
                }
            } else {
                /*Show empty error*/
                emptyMessage.setText("شما آگهی تایید شده یا در انتظار تاییدی ندارید.");
                registerButton.setText("ثبت رایگان آگهی");
                emptyLayout.setVisibility(View.VISIBLE);
                postList.setVisibility(View.GONE);
            }
        } else if (currentTab.contentEquals("e")) {
            // Same display logic as tab "a", for the expired list.
            if (expiredPosts.size() != 0) {
                /*Show data*/
                if (expiredCurrentPage == 1) {
                    adapter = new OrderListAdapter2(User_posts.this, expiredPosts);
                    adapter.notifyDataSetChanged();
                    postList.setAdapter(adapter);
                } else if (expiredCurrentPage > 1) {
                    adapter.notifyDataSetChanged();
                }
                postList.setVisibility(View.VISIBLE);
                if (specializeMode) {
                    toolbar.setLogo(null);
                    toolbar.setSubtitle("آگهی مورد نظر را انتخاب کنید ...");
                }
            } else {
                /*Show empty error*/
                emptyMessage.setText("شما آگهی تایید شده یا در انتظار تاییدی ندارید.");
                registerButton.setText("ثبت رایگان آگهی");
                emptyLayout.setVisibility(View.VISIBLE);
                postList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new dialog for the tapped row on every click. Which actions are offered depends on
     * the row's status name, and each action dismisses the dialog after starting its screen or
     * request.
     */
    private void showPostMenu(final int position) {
        AuctionItem dataRow = null;
        switch (currentTab) {
            case "a":
                dataRow = activePosts.get(position);
                break;
            case "d":
                dataRow = inactivePosts.get(position);
                break;
            case "e":
                dataRow = expiredPosts.get(position);
                break;
        }
        // Status and type are compared with fixed literal strings. A status matching no branch
        // below leaves the buttons as laid out in user_post_menu, with only the rule text hidden.
        String status = dataRow.getStatusName();
        String post_type = dataRow.getTypeName();
        final int postId = dataRow.getId();
        LayoutInflater inflater = LayoutInflater.from(User_posts.this);
        View layout = inflater.inflate(R.layout.user_post_menu, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(User_posts.this);
        dialogBuilder.setView(layout);
        final AlertDialog dialog = dialogBuilder.create();
        TextView viewButton = layout.findViewById(R.id.view_button);
        TextView payButton = layout.findViewById(R.id.pay_button);
        TextView editButton = layout.findViewById(R.id.edit_button);
        TextView updateButton = layout.findViewById(R.id.update_button);
        TextView endButton = layout.findViewById(R.id.end_button);
        TextView reeditButton = layout.findViewById(R.id.sub_edit_button);
        TextView cancelButton = layout.findViewById(R.id.cancel_button);
        TextView tv_rule = layout.findViewById(R.id.tv_rule);
        tv_rule.setVisibility(View.GONE);
        // The end button's label depends on whether the post type equals the first literal.
        if (post_type.contentEquals("خرید")) {
            endButton.setText("خریداری شد");
        } else {
            endButton.setText("فروخته شد");
        }
        /*Change showing by agahi status*/
        if (status.contentEquals("تائید شده")) {
            reeditButton.setVisibility(View.GONE);
            tv_rule.setVisibility(View.GONE);
        } else if (status.contentEquals("منتظر تائید")) {
            viewButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            reeditButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            tv_rule.setVisibility(View.GONE);
        } else if (status.contentEquals("اتمام معامله") || (status.contentEquals("منقضی شده"))) {
            viewButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            endButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            tv_rule.setVisibility(View.GONE);
        } else if (status.contentEquals("نیاز به اصلاح")) {
            viewButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            reeditButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            tv_rule.setVisibility(View.GONE);
        } else if (status.contentEquals("عدم تائید")) {
            viewButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            endButton.setVisibility(View.GONE);
            reeditButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            tv_rule.setVisibility(View.VISIBLE);
        } else if (status.contentEquals("کنسل شده")) {
            viewButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            endButton.setVisibility(View.GONE);
            reeditButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            tv_rule.setVisibility(View.GONE);
        }

        /*Actions*/

        /*View post button*/
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*Go to Post Detail*/
                Intent i = new Intent(User_posts.this, Post_detail.class);
                // The id is passed as a string extra, together with a flag telling Post_detail it
                // was opened from this list.
                i.putExtra("post_id", "" + postId);
                i.putExtra("fromUserPosts", true);
                startActivity(i);
                dialog.dismiss();
            }
        });
        /*Pay post button*/
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*Open web page to pay post*/
                Intent i = new Intent(User_posts.this, WebView.class);
                i.putExtra("url", getResources().getString(R.string.url) + "/pay/agahi/" + postId);
                i.putExtra("pageMode", "payment");
                startActivity(i);
                dialog.dismiss();
            }
        });
        /*Edit post button*/
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*Read post data and put them in intent*/
                JSONObject postJson = null;
                try {
                    // page_mode is the agahi_type_id cached for this id by parsePosts. If reading
                    // it throws JSONException, page_mode falls back to 2 and the edit screen still
                    // opens.
                    postJson = rawPostJson.get(postId);
                    int post_myCat = Integer.valueOf(postJson.getString("agahi_type_id"));
                    /*Go to new post page*/
                    Intent i = new Intent(User_posts.this, New_post.class);
                    i.putExtra("page_mode", post_myCat);
                    i.putExtra("edit_post_id", postId);
                    startActivity(i);
                } catch (JSONException e) {
                    /*Log error value*/
                    Log.e("User_posts", "onClick: ", e);
                    /*Go to new post page*/
                    Intent i = new Intent(User_posts.this, New_post.class);
                    i.putExtra("page_mode", 2);
                    i.putExtra("edit_post_id", postId);
                    startActivity(i);
                }
                dialog.dismiss();
            }
        });
        /*Re(edit) and sub(send to confirm) post again button*/
        reeditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*Read post data and put them in intent*/
                JSONObject postJson = null;
                try {
                    // Same lookup and fallback as the edit button, so both open New_post in the
                    // same way.
                    postJson = rawPostJson.get(postId);
                    int post_myCat = Integer.valueOf(postJson.getString("agahi_type_id"));
                    /*Go to new post page*/
                    Intent i = new Intent(User_posts.this, New_post.class);
                    i.putExtra("page_mode", post_myCat);
                    i.putExtra("edit_post_id", postId);
                    startActivity(i);
                } catch (JSONException e) {
                    /*Log error value*/
                    Log.e("User_posts", "onClick: ", e);
                    /*Go to new post page*/
                    Intent i = new Intent(User_posts.this, New_post.class);
                    i.putExtra("page_mode", 2);
                    i.putExtra("edit_post_id", postId);
                    startActivity(i);
                }
                dialog.dismiss();
            }
        });
        /*End post button*/
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action dialog closes right after the request is queued; endPost shows its
                // own loading dialog until the answer arrives.
                endPost(postId);
                dialog.dismiss();
            }
        });
        /*Update post button*/
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePost(postId);
                dialog.dismiss();
            }
        });
        /*Cancel post button*/
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPost(postId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A non-cancelable progress dialog blocks the screen until one of the two listeners dismisses
     * it. Success reloads the current tab. Each known error_name opens a message dialog, and
     * anything else shows a generic toast.
     */
    private void updatePost(final int idPost) {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.url) + "/api/update_agahi/";
        final ProgressDialog loadingDialog = new ProgressDialog(User_posts.this);
        loadingDialog.setMessage("در حال ثبت درخواست بروز رسانی آگهی ...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getString("response").contentEquals("success")) {
                        /*Success*/
                        loadPosts(false);
                        Toast.makeText(User_posts.this, "آگهی با موفقیت بروز رسانی شد.", Toast.LENGTH_SHORT).show();
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("agahi_no_confirm")) {
                        /*Show description*/
                        showMessageDialog("برای بروزرسانی آگهی ، آگهی میبایست در وضعیت تائید شده باشد !");
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("limit_user_edit")) {
                        /*Show description*/
                        showMessageDialog("محدودیت در تعداد بروزرسانی آگهی در ماه توسط این کاربر !");
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("limit_agahi_edit")) {
                        /*Show description*/
                        showMessageDialog("محدودیت در تعداد بروزرسانی این آگهی در ماه !");
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("limit_agahi_edit_gold")){
                        /*Show description*/
                        showMessageDialog("شما در پلن طلایی مجاز به 3 بار بروزرسانی آگهی هستید!");
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("limit_agahi_edit_silver")){
                        /*Show description*/
                        showMessageDialog("شما در پلن نقره ای مجاز به 2 بار بروزرسانی آگهی هستید!");
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("limit_agahi_edit_bronze")){
                        /*Show description*/
                        showMessageDialog("شما در پلن برنزی مجاز به 1 بار بروزرسانی آگهی هستید!");
                    } else if (responseJson.getString("response").contentEquals("error") && responseJson.getString("error_name").contentEquals("limit_agahi_count_edit")){
                        /*Show description*/
                        showMessageDialog("شما در یک روز مجاز به ۲ بار بروزرسانی آگهی هستید!");
                    } else {
                        Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    /*Log error value*/
                    Log.e("User_posts", "onResponse: ", e);
                    Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                // Runs after every branch, including the catch, so the progress dialog always
                // closes once a response arrives.
                loadingDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*Log error value*/
                Log.e("User_posts", "onErrorResponse: ", error);
                Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> getData = new HashMap<>();
                getData.put("iztoken", session.getToken());
                return getData;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> getParam = new HashMap<>();
                // Volley sends getParams as the form body of the POST; the id goes as a decimal
                // string.
                getParam.put("id_update", "" + idPost);
                return getParam;
            }
        };
        stringRequest.setRetryPolicy((new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        queue.add(stringRequest);
    }

    /**
     * Same shape as updatePost, but the id is sent as "id_end" and every non-success answer gets
     * the same generic toast.
     */
    private void endPost(final int idPost) {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.url) + "/api/end_agahi/";
        final ProgressDialog loadingDialog = new ProgressDialog(User_posts.this);
        loadingDialog.setMessage("در حال ثبت درخواست اتمام معامله ...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getString("response").contentEquals("success")) {
                        /*Success*/
                        loadPosts(false);
                        Toast.makeText(User_posts.this, "وضعیت آگهی با موفقیت به اتمام معامله تغییر یافت.", Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    /*Log error value*/
                    Log.e("User_posts", "onResponse: ", e);
                    Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*Log error value*/
                Log.e("User_posts", "onErrorResponse: ", error);
                Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> getData = new HashMap<>();
                getData.put("iztoken", session.getToken());
                return getData;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> getParam = new HashMap<>();
                getParam.put("id_end", "" + idPost);
                return getParam;
            }
        };
        stringRequest.setRetryPolicy((new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        queue.add(stringRequest);
    }

    /**
     * Used by updatePost for its specific error messages; the dialog's single neutral button only
     * closes it.
     */
    private void showMessageDialog(final String msg) {
        final AlertDialog dialog = new AlertDialog.Builder(User_posts.this).create();
        /*Set body message*/
        dialog.setMessage(msg);
        /*Button that closes the dialog*/
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "باشه", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same shape as endPost, with the id sent as "id_agahi".
     */
    private void cancelPost(final int idPost) {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.url) + "/api/cancel_agahi/";
        final ProgressDialog loadingDialog = new ProgressDialog(User_posts.this);
        loadingDialog.setMessage("در حال ثبت درخواست کنسل کردن آگهی ...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getString("response").contentEquals("success")) {
                        /*Success*/
                        loadPosts(false);
                        Toast.makeText(User_posts.this, "وضعیت آگهی با موفقیت به تغییر یافت.", Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    /*Log error value*/
                    Log.e("User_posts", "onResponse: ", e);
                    Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*Log error value*/
                Log.e("User_posts", "onErrorResponse: ", error);
                Toast.makeText(User_posts.this, "مشکلی پیش آمده است،\u200c دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> getData = new HashMap<>();
                getData.put("iztoken", session.getToken());
                return getData;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> getParam = new HashMap<>();
                getParam.put("id_agahi", "" + idPost);
                return getParam;
            }
        };
        stringRequest.setRetryPolicy((new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        queue.add(stringRequest);
    }

    /**
     * The session is created here, so initViews must run before any request, because every
     * getHeaders reads it. bindListeners runs last, after every field it uses has been assigned.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        menuButton = findViewById(R.id.menu_button);
        session = new SessionManager(User_posts.this);
        firstTabCard = findViewById(R.id.first_tab);
        firstTabLabel = findViewById(R.id.first_tab_label);
        secondTabCard = findViewById(R.id.second_tab);
        secondTabLabel = findViewById(R.id.second_tab_label);
        thirdTabCard = findViewById(R.id.third_tab);
        thirdTabLabel = findViewById(R.id.third_tab_label);
        postList = findViewById(R.id.order_list);
        postList.setDivider(null);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        loadingBar = findViewById(R.id.loading_pbar);
        scrollTopButton = findViewById(R.id.scroll_top);
        scrollTopButton.setVisibility(View.GONE);
        errorLayout = findViewById(R.id.error_layout);
        retryButton = findViewById(R.id.retry_btn);
        errorLayout.setVisibility(View.GONE);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyMessage = findViewById(R.id.empty_msg);
        registerButton = findViewById(R.id.btn_register);
        emptyMessage.setText("شما تاکنون اقدام به ثبت آگهی نکرده اید.");
        registerButton.setText("ثبت رایگان آگهی");
        emptyLayout.setVisibility(View.GONE);
        LayoutInflater li = LayoutInflater.from(User_posts.this);
        // The footer is inflated without a parent, and only its inner layout is toggled later as
        // the load-more indicator; its text view stays hidden.
        View footer = li.inflate(R.layout.footer_list_view, null);
        footerLayout = footer.findViewById(R.id.footer_layout);
        TextView footerText = footer.findViewById(R.id.footer_text);
        footerText.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        // Adds the footer only once. The false flag makes it not selectable, so row click
        // positions never point past the end of a tab's list.
        if (postList.getFooterViewsCount() == 0) {
            postList.addFooterView(footer, null, false);
        }
        bindListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById searches it.
        setContentView(R.layout.user_post_panel);
        // Forces right-to-left layout for the whole window.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Must be read before showFirstTab, because parsePosts and the row click both branch
            // on specializeMode.
            specializeMode = extras.getBoolean("for_specialize", false);
        }
        initViews();
        // Starts with the first tab, which triggers the first fresh load since its list is still
        // empty.
        showFirstTab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is created lazily, so it exists only if some request was made; stopping it
        // halts its dispatchers when the activity goes away.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
