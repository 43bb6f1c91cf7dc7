/*
 * Fetches the user's favourite price categories from the server and shows them as one list, with a
 * header row before each category's tags. Each onResume calls initViews to bind the views, add the
 * list header and set the listeners, and then either shows rows still held in priceItems or calls
 * fetchPrices. A successful response stores the category array, PriceLoadTask parses it on a
 * background thread, and the rows are swapped into priceItems on the UI thread before
 * showPriceList builds the adapter. Other responses switch to the purchase, empty or retry layout.
 * Emptying priceItems is what makes the next onResume fetch again.
 */
package app.dailyprices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.WebView;

import session.SessionManager;
import app.ui.OrderListAdapter;
import app.ui.PriceItem2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavDailyPricesFragment extends Fragment {

    private Context context;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private LinearLayout emptyLayout;
    private LinearLayout retryLayout;
    private LinearLayout unpurchasedLayout;
    private TextView emptyText;
    private TextView unpurchasedText;
    private Button loginButton;
    private Button retryButton;
    private Button payButton;
    private ProgressBar progressBar;
    private FloatingActionButton scrollTopButton;
    private OrderListAdapter priceAdapter;
    /**
     * Holds PriceItem2 rows, both category header rows and tag rows, in display order. It is only
     * changed on the UI thread, because the background parse fills its own list and hands it over
     * through runOnUiThread.
     */
    private ArrayList priceItems = new ArrayList();
    private RequestQueue requestQueue;
    private SessionManager tokenStore;
    /**
     * The price_cats array from the last successful response. parsePriceCategories reads it from
     * the background task, so it must be set before that task starts.
     */
    private JSONArray priceCategories;
    private CardView headerCard;
    /**
     * First visible list position saved in onPause and restored in onResume. Header views are
     * counted too, which matches how setSelection counts.
     */
    private int scrollPosition;

    /**
     * Rebinds every view from the root view on each call, so the fields always point at the
     * current layout. It must run before fetchPrices or any listener, since those use these
     * fields.
     */
    private void initViews(View view) {
        context = getContext();
        tokenStore = new SessionManager(context);

        refreshLayout = view.findViewById(R.id.price_fav_swp_refresh);
        listView = view.findViewById(R.id.price_fav_lstv_items);
        listView.setDivider(null);
        progressBar = view.findViewById(R.id.price_fav_prg_spinner);
        scrollTopButton = view.findViewById(R.id.price_fav_fbt_scroll_to_top);
        scrollTopButton.setVisibility(View.GONE);
        emptyLayout = view.findViewById(R.id.price_fav_lnl_no_method_layout);
        emptyText = view.findViewById(R.id.price_fav_txt_no_method_text);
        loginButton = view.findViewById(R.id.price_fav_btn_go_to_login);
        retryLayout = view.findViewById(R.id.fragprice_lnl_retry_layout);
        retryButton = view.findViewById(R.id.fragprice_btn_retry_button);
        retryLayout.setVisibility(View.GONE);
        unpurchasedLayout = view.findViewById(R.id.fragprice_lnl_not_purchased_layout);
        unpurchasedText = view.findViewById(R.id.fragprice_txt_not_purchased_text);
        payButton = view.findViewById(R.id.fragprice_btn_not_purchased_button);
        unpurchasedLayout.setVisibility(View.GONE);

        // header must be added before setting the adapter
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new header view is inflated on every call, but it is only attached when the list has
        // no header yet. Otherwise it is discarded.
        View headerView = inflater.inflate(R.layout.daily_prices_general_layout, null);

        TextView headerTitle = headerView.findViewById(R.id.price_txt_title);
        headerTitle.setVisibility(View.VISIBLE);
        headerTitle.setText("قیمت‌های مورد علاقه");
        // headerCard is only assigned while no header is attached. On later calls it keeps
        // pointing at the card inside the header that was added first, so the visibility change
        // and click listener below act on the header that is actually shown.
        if (listView.getHeaderViewsCount() == 0) {
            headerCard = headerView.findViewById(R.id.price_crd_image_card);
        }
        headerCard.setVisibility(View.VISIBLE);
        ((CardView) headerView.findViewById(R.id.price_crd_price_card)).setVisibility(View.GONE);
        ((CardView) headerView.findViewById(R.id.price_crd_retail_price)).setVisibility(View.GONE);
        ((CardView) headerView.findViewById(R.id.price_crd_whole_price)).setVisibility(View.GONE);
        ((CardView) headerView.findViewById(R.id.price_crd_avatar_card)).setVisibility(View.GONE);
        // initViews runs on every onResume, and the ListView keeps its header across those calls, so
        // without this check each return would add another header.
        if ((listView.getHeaderViewsCount() == 0)) {
            listView.addHeaderView(headerView);
        }

        // Setting the listeners again on each resume replaces the earlier ones, because each
        // setOn... call keeps a single listener.
        setListeners();
    }

    /**
     * Sends one authenticated POST for the favourite prices and routes the answer to one of four
     * states: list, purchase needed, empty, or retry. The queue is created lazily and reused until
     * onDestroy clears it.
     */
    private void fetchPrices() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        String url = getResources().getString(R.string.site_url) + "/api/price_search/psactivity-1/";
        progressBar.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        // The list is emptied before each request so a refresh starts from no rows.
        priceItems.clear();
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing "response" or "error_name" key throws JSONException, which ends in
                    // the catch and shows the retry layout.
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        // On success the spinner is hidden below, but the list only appears after
                        // the background task has parsed this array and called showPriceList.
                        priceCategories = jsonResponse.getJSONObject("data").getJSONArray("price_cats");

                        // run the data load
                        new PriceLoadTask().execute("");
                    } else if (jsonResponse.getString("error_name").contentEquals("need_purchase")) {
                        listView.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        unpurchasedLayout.setVisibility(View.VISIBLE);
                        unpurchasedText.setText(jsonResponse.getString("error_text"));
                    } else if (jsonResponse.getString("error_name").contentEquals("error_not_activity")) {
                        showEmptyState();
                    } else {
                        Log.e("FavDailyPricesFrag", "onResponse: " + jsonResponse.getString("error_name"));
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Log.e("FavDailyPricesFrag", "onResponse: ", e);
                    retryLayout.setVisibility(View.VISIBLE);
                }
                // Hiding the spinner here covers every branch, including the JSON failure path.
                progressBar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Log.e("FavDailyPricesFrag", "onErrorResponse: ", error);
                retryLayout.setVisibility(View.VISIBLE);
            }
        };

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                // The session token goes in the header iztoken.
                params.put("iztoken", tokenStore.getToken());
                return params;
            }
        };

        // The first argument of DefaultRetryPolicy is the initial timeout in milliseconds, so this
        // resource value is used as that timeout. The retry count and backoff are Volley's
        // defaults.
        int max_try = context.getResources().getInteger(R.integer.volley_max_retry);
        RetryPolicy policy = new DefaultRetryPolicy(max_try, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        requestQueue.add(postRequest);
    }

    /**
     * Builds a new adapter over priceItems each time it is called. An empty list switches to the
     * empty state, so a response that has categories but no tags ends up there too.
     */
    private void showPriceList() {
        if (priceItems.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            priceAdapter = new OrderListAdapter(context, listView, priceItems);
            priceAdapter.notifyDataSetChanged();
            listView.setAdapter(priceAdapter);
        } else {
            showEmptyState();
        }
    }

    /**
     * Flattens the category array into rows for the list and runs on the PriceLoadTask background
     * thread. For two categories with tags A1, A2 and B1, it produces header A, A1, A2, header B,
     * B1, which is five rows.
     */
    private void parsePriceCategories() {
        final ArrayList parsedItems = new ArrayList();
        try {
            int i, j;
            for (i = 0; i < priceCategories.length(); i++) {
                // The ids arrive as strings and are parsed with Integer.parseInt. A non-numeric id
                // throws NumberFormatException, which the JSONException catch below does not
                // handle.
                int cat_id = Integer.parseInt(priceCategories.getJSONObject(i).getString("cat_id"));
                String cat_title = priceCategories.getJSONObject(i).getString("cat_name");
                int tagCount = priceCategories.getJSONObject(i).getJSONArray("price_tags").length();

                for (j = 0; j < tagCount; j++) {
                    int ptagid = Integer.parseInt(priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getString("ptag_id"));
                    String ptagtitle = priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getString("ptag_name");

                    // Each price starts empty and stays empty when the JSON value is null. A JSON
                    // null prints as "null", which the checks below test for. Otherwise the
                    // integer is appended to "", so 12500 becomes "12500".
                    String ptagmax = "";
                    String ptagavg = "";
                    String ptagmin = "";
                    String retailPrice = "";
                    String wholePrice = "";
                    if (!priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("max_value").toString().contentEquals("null")) {
                        ptagmax += priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("max_value");
                    }
                    if (!priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("average_value").toString().contentEquals("null")) {
                        ptagavg += priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("average_value");
                    }
                    if (!priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("min_value").toString().contentEquals("null")) {
                        ptagmin += priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("min_value");
                    }
                    if (!priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null")) {
                        retailPrice += priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("retail_sale_average");
                    }
                    if (!priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null")) {
                        wholePrice += priceCategories.getJSONObject(i).getJSONArray("price_tags").getJSONObject(j).getJSONObject("prices").getInt("whole_sale_average");
                    }

                    // The category header is added just before its first tag, so a category with
                    // an empty price_tags array gets no row at all.
                    if (j == 0) {
                        parsedItems.add(new PriceItem2(cat_id, cat_title, true, ""));
                    }
                    parsedItems.add(new PriceItem2(cat_id, cat_title, false, ptagid, ptagtitle, ptagmax, ptagavg, ptagmin, wholePrice, retailPrice));
                }
            }
        } catch (JSONException e) {
            // After a parse error the rows built so far are still handed over below, so a partial
            // list can be shown.
            Log.e("FavDailyPricesFrag", "manage_cat_titles_data: " + e.getMessage());
        }
        // If the fragment is no longer attached, getActivity returns null and the parsed rows are
        // dropped. The rows are swapped in on the UI thread because the adapter and views may only
        // be touched there.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                priceItems.clear();
                priceItems.addAll(parsedItems);
                showPriceList();
            });
        }

    }

    private void setListeners() {
        // The swipe indicator is stopped at once, and the fragment's own progress bar shows the
        // reload that fetchPrices starts.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                fetchPrices();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // hidden at the end of the list or near its top
                if (firstVisibleItem + visibleItemCount == totalItemCount || (firstVisibleItem + visibleItemCount) <= 12) {
                    // The counts include the header. First 5 with 8 visible gives 13: the button
                    // shows unless the list has exactly 13 rows. At 12 or below it stays hidden.
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long i) {
                // Positions count the header view. With one header, a tap at position 1 gives
                // index 0, the first row of priceItems.
                int index = position - listView.getHeaderViewsCount();
                // the list header has no item
                if (index < 0) {
                    return;
                }
                final PriceItem2 currentItem = (PriceItem2) priceItems.get(index);
                // Category header rows are ignored, so only tag rows open the detail screen.
                if (!currentItem.isHeader()) {
                    // This is a list item
                    Intent detailIntent = new Intent(context, DailyPricesTagDetail.class);
                    detailIntent.putExtra("dGroup_id", currentItem.getGroupId());
                    detailIntent.putExtra("dGroup", currentItem.getGroupName());
                    detailIntent.putExtra("dTag_id", currentItem.getTagId());
                    detailIntent.putExtra("dTag", currentItem.getTagName());
                    // The avatar, wholesale and retail values come from the tagged row. The max,
                    // average and min values are not passed on.
                    detailIntent.putExtra("avatar", currentItem.getAvatar());
                    detailIntent.putExtra("whole_price", currentItem.getWholePrice());
                    detailIntent.putExtra("retail_price", currentItem.getRetailPrice());

                    startActivity(detailIntent);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(context, User_activity.class);
                startActivity(loginIntent);
                // The empty layout is hidden because the user leaves for the login screen. With no
                // rows held, onResume fetches again on return.
                emptyLayout.setVisibility(View.GONE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchPrices();
            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the list header, so this scrolls to the very top, above the first
                // category.
                listView.setSelection(0);
            }
        });

        // Opens the in-app web screen on the site's /pay/ page, which is the action offered by the
        // purchase-needed layout.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClick) {
                Intent payDailyPriceIntent = new Intent(context, WebView.class);
                payDailyPriceIntent.putExtra("url", getResources().getString(R.string.site_url) + "/pay/");
                startActivity(payDailyPriceIntent);
            }
        });

        headerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(context, User_activity.class);
                // Emptying the rows makes onResume fetch again on return, so the list reflects any
                // change made on the user screen.
                priceItems.clear();
                startActivity(loginIntent);
            }
        });
    }

    /**
     * Shows the no-prices message together with the login button, which leads to the user screen
     * where more categories can be chosen. It also hides the spinner, because it is reached from
     * paths that did not pass through the spinner hiding.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyText.setText("رسته‌های کاری انتخابی شما فاقد قیمت می باشد. برای مشاهده قیمت‌ها دسته‌های بیشتری اضافه کنید.");
        emptyLayout.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends pending dispatch. Nulling it makes a later fetchPrices build a
        // new queue instead of using the stopped one.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that onResume can restore the place in the list when it reuses the held
        // rows.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        initViews(rootView);

        // Rows that are still held are shown again with the existing adapter, and the scroll
        // position saved in onPause is restored, instead of fetching again.
        if (priceItems.size() > 0) {
            // assign the changes that has been made to the adapter
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            priceAdapter.notifyDataSetChanged();
            listView.setAdapter(priceAdapter);
            // restore scroll position
            listView.setSelection(scrollPosition);
        } else {
            fetchPrices();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the root is inflated here. The views are looked up later, in onResume, through
        // initViews.
        rootView = inflater.inflate(R.layout.fragment_daily_prices_main_layout, container, false);

        return rootView;
    }

    /**
     * Runs parsePriceCategories off the UI thread. The empty-string argument and the null result
     * are not used, and onPostExecute adds nothing, because the parse posts its own UI update.
     */
    private class PriceLoadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... strings) {
            parsePriceCategories();
            return null;
        }
    }
}
