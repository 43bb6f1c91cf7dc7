/*
 * Shows a paged list of price users for one category, fetched by POST from the site's price_search
 * endpoint with the session token in an iztoken header. onResume binds the views and reads the
 * category from the hosting activity's intent. It requests page one only while the companies list
 * is empty, so coming back to the fragment keeps the rows already loaded. loadPrices builds the
 * URL and sends the request, and a successful response goes to parsePrices, which appends rows and
 * updates currentPage, totalPages and hasMorePages. The scroll listener reads those three fields
 * to ask for the next page, and tapping a row opens the company screen with that row's id.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.PriceItem;
import app.ui.TransactionListAdapter;
import session.SessionManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Daily_prices_company;
import com.zalromex.R;
import com.zalromex.WebView;
import util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of the latest prices of the price users (companies) of a category.
 * Loads data from the price_search API via Volley with pagination support.
 */
public class CompaniesFragment extends Fragment {

    private Context context;
    private View rootView;
    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private Button retryButton;
    private LinearLayout purchaseLayout;
    private TextView purchaseText;
    private Button purchaseButton;
    private FloatingActionButton scrollTopButton;
    private LinearLayout footerLayout;
    private TextView footerText;
    private TextView headerText;

    private SessionManager sessionManager;
    private TransactionListAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * Rows shown in the list. Each page's rows are appended here, and only a fresh (non-load-more)
     * loadPrices clears it. This list is passed to the adapter that parsePrices creates for page
     * one.
     */
    private ArrayList<PriceItem> companies = new ArrayList<>();

    /**
     * Paging state taken from each successful response: currentPage is the page the server last
     * returned and totalPages is its page count.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Gates the scroll listener so that only one next-page request is in flight. It is cleared
     * before each load-more, set again by parsePrices on success, and set again by both failure
     * paths.
     */
    private boolean hasMorePages = false;
    private DateFormatter dateFormatter = new DateFormatter();

    /**
     * Filled from the intent in every onResume. An empty id leaves the /pscat- segment out of the
     * request URL.
     */
    private String categoryId = "";
    private String categoryName = "";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prices_transaction, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the dispatch of pending requests. Setting the field to null makes any later
        // loadPrices build a fresh queue.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up again on each resume. initViews guards the header and footer with
        // count checks, so repeated calls don't add them twice.
        initViews(rootView);

        Bundle extras = getActivity().getIntent().getExtras();
        // The category id falls back to "3" when the intent carries no categ_id.
        categoryId = extras.getString("categ_id", "3");
        categoryName = extras.getString("categ_name");
        headerText.setText(" جدیدترین قیمت خریداران " + categoryName);

        // Fetches only when nothing is loaded yet, so resuming after the company screen keeps the
        // existing rows instead of reloading page one.
        if (companies.size() == 0) {
            loadPrices(categoryId, false);
        }
    }

    private void initViews(View view) {
        context = getContext();
        sessionManager = new SessionManager(context);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is disabled for this screen.
        swipeRefreshLayout.setEnabled(false);

        listView = view.findViewById(R.id.listView);
        listView.setDivider(null);

        progressBar = view.findViewById(R.id.progressBar);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        retryButton = view.findViewById(R.id.retryButton);
        emptyLayout.setVisibility(View.GONE);

        purchaseLayout = view.findViewById(R.id.purchaseLayout);
        purchaseText = view.findViewById(R.id.purchaseText);
        purchaseButton = view.findViewById(R.id.purchaseButton);
        purchaseLayout.setVisibility(View.GONE);

        scrollTopButton = view.findViewById(R.id.scrollTopButton);
        scrollTopButton.setVisibility(View.GONE);

        // Inflate footer (pagination loader)
        LayoutInflater inflater = LayoutInflater.from(context);
        View footerView = inflater.inflate(R.layout.footer_view, null);

        // Inflate header (category title)
        View headerTitleView = inflater.inflate(R.layout.layout_item_last_price_header, null);
        // The shared header layout is cut down to the category title row; the header, count and
        // empty-price rows are hidden.
        RelativeLayout headerTitleRow = headerTitleView.findViewById(R.id.headerLayout);
        headerTitleRow.setVisibility(View.GONE);
        RelativeLayout categoryTitleRow = headerTitleView.findViewById(R.id.categoryTitleLayout);
        categoryTitleRow.setVisibility(View.VISIBLE);
        LinearLayout countLayout = headerTitleView.findViewById(R.id.countLayout);
        countLayout.setVisibility(View.GONE);
        LinearLayout priceEmptyRow = headerTitleView.findViewById(R.id.priceEmptyLayout);
        priceEmptyRow.setVisibility(View.GONE);

        // Add header and footer to list
        if (listView.getFooterViewsCount() == 0) {
            footerText = footerView.findViewById(R.id.no_more_items_text);
            footerLayout = footerView.findViewById(R.id.footerProgressBarLayout);
            // Added as not selectable, so taps on the footer are not handled as row clicks.
            listView.addFooterView(footerView, null, false);
        }
        if (listView.getHeaderViewsCount() == 0) {
            headerText = headerTitleView.findViewById(R.id.nameText);
            listView.addHeaderView(headerTitleView, null, false);
        }

        setListeners();
    }

    private void setListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // not used
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Load more when near bottom
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 8) {
                    if (hasMorePages && currentPage < totalPages) {
                        // Cleared at once so the further onScroll callbacks of the same fling
                        // don't send duplicate requests for the next page.
                        hasMorePages = false;
                        footerLayout.setVisibility(View.VISIBLE);
                        footerText.setVisibility(View.GONE);
                        loadPrices(categoryId, true);
                    }
                }

                // This runs on every scroll callback. After the last page arrives, it swaps the
                // footer spinner for the no-more-items text.
                if (currentPage == totalPages) {
                    footerLayout.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                }

                // The scroll-to-top button is hidden at the very bottom of the list and while the
                // last visible position is 10 or less, which is near the top.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount
                        || (firstVisibleItem + visibleItemCount) <= 10) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // ListView positions count the header, so one is subtracted to reach the index in
                // companies. With the header at position 0, the first company sits at position 1
                // and maps to index 0.
                int correctPosition = position;
                if (listView.getHeaderViewsCount() > 0) {
                    correctPosition = position - 1;
                }

                PriceItem priceItem = companies.get(correctPosition);

                // Show company detail screen
                Intent companyIntent = new Intent(context, Daily_prices_company.class);
                // The id is sent as a string extra.
                companyIntent.putExtra("company_id", priceItem.getPriceId() + "");
                context.startActivity(companyIntent);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts from page one, so it clears any rows first.
                loadPrices(categoryId, false);
            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(0);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(context, WebView.class);
                // Opens the payment page, which is the site address plus /pay/, in the app's
                // WebView activity.
                webIntent.putExtra("url", getResources().getString(R.string.site_address) + "/pay/");
                webIntent.putExtra("pageMode", "payment");
                startActivity(webIntent);
            }
        });
    }

    /**
     * With loadMore false the list is emptied and the page-one request replaces it. With true,
     * page currentPage + 1 is requested and appended. All calls share one request queue.
     */
    private void loadPrices(String catId, boolean loadMore) {
        // The queue is created on the first call and then reused by every later call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        RequestQueue queue = requestQueue;

        String apiUrl = getResources().getString(R.string.site_address) + "/api/price_search";
        if (catId.length() > 0) {
            // Example: with catId 3, a load-more while currentPage is 2 requests
            // .../api/price_search/pscat-3/pspage-3.
            apiUrl += "/pscat-" + catId;
        }

        if (loadMore) {
            // Cleared here as well, so a load-more blocks further scroll triggers until its
            // response arrives.
            hasMorePages = false;
            apiUrl += "/pspage-" + (currentPage + 1);
        } else {
            // A fresh load empties the rows and shows the central progress bar. The page-one
            // response then builds a new adapter over the refilled list.
            companies.clear();
            emptyLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getString throws JSONException when the key is missing, and that exception
                    // lands in the catch below.
                    String status = responseJson.getString("response");

                    if (status.contentEquals("success")) {
                        parsePrices(responseJson.getJSONObject("data"));
                    } else {
                        String errorName = responseJson.getString("error_name");
                        // need_purchase hides the list and shows the purchase prompt with the
                        // server's error_text. The list stays hidden until a page-one parsePrices
                        // makes it visible again.
                        if (errorName.contentEquals("need_purchase")) {
                            listView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            purchaseLayout.setVisibility(View.VISIBLE);
                            purchaseText.setText(responseJson.getString("error_text"));
                        } else {
                            // Other server errors show the empty layout only for a fresh load with
                            // no rows. After a load-more, hasMorePages stays false, so scrolling
                            // does not request that page again.
                            if (companies.size() == 0 && !loadMore) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.w("price search", e.getMessage());
                    // A response that can't be parsed is handled like a network error when it
                    // comes from a load-more.
                    if (loadMore) {
                        hasMorePages = true;
                        footerLayout.setVisibility(View.INVISIBLE);
                    }
                    if (companies.size() == 0 && !loadMore) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Reached for every response that could be parsed, and also after a parse failure,
                // because the catch does not return.
                progressBar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("price search", error);
                // After a failed load-more, hasMorePages is set again, so scrolling requests
                // that page again. INVISIBLE, not GONE: a relayout would call onScroll and retry
                // at once, again and again while the error lasts.
                if (loadMore) {
                    hasMorePages = true;
                    footerLayout.setVisibility(View.INVISIBLE);
                }
                if (companies.size() == 0 && !loadMore) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, apiUrl, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The session token is sent as the iztoken header, and no form parameters are
                // added to the POST.
                params.put("iztoken", sessionManager.getToken());
                return params;
            }
        };

        // The timeout comes from the volley_timout integer resource, with Volley's default retry
        // count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.volley_timout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    private void parsePrices(JSONObject responseJson) {
        try {
            // The paging numbers come from price_users. hasMorePages reopens on every success,
            // while the scroll listener also checks currentPage < totalPages, so loading stops
            // once the last page is reached.
            currentPage = responseJson.getJSONObject("price_users").getInt("current_page_list");
            totalPages = responseJson.getJSONObject("price_users").getInt("number_of_pages");
            hasMorePages = true;

            JSONArray priceArray = responseJson.getJSONObject("price_users").getJSONArray("data");
            int count = priceArray.length();

            for (int i = 0; i < count; i++) {
                // A missing key throws JSONException and ends the loop, and the rows added before
                // it stay in companies.
                int id = Integer.valueOf(priceArray.getJSONObject(i).getString("pu_id"));
                String name = priceArray.getJSONObject(i).getString("pu_name");
                String state = priceArray.getJSONObject(i).getJSONObject("pu_state").getString("state_name");
                String city = priceArray.getJSONObject(i).getJSONObject("pu_city").getString("city_name");
                String date = priceArray.getJSONObject(i).getString("pu_update_date");
                date = dateFormatter.formatDate(date);
                // Only the id, name, state, city and formatted date are filled; the other two
                // PriceItem fields get empty strings.
                companies.add(new PriceItem(id, name, "", state, city, "", date));
            }

            // Later pages only notify the existing adapter. When currentPage is 1 or lower, a new
            // adapter is built and the list is made visible, which also undoes the hiding done for
            // need_purchase.
            if (currentPage > 1) {
                adapter.notifyDataSetChanged();
            } else {
                listView.setVisibility(View.VISIBLE);
                adapter = new TransactionListAdapter(context, companies, listView);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
            }

        } catch (JSONException e) {
            Log.e("CompaniesListFragment", "manage_search_result_data: ", e);
        }
    }
}
