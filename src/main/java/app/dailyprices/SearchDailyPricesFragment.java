/*
 * Runs a price search for the text taken from the host activity's intent and lists the matching
 * price tags, each labeled with its category name. onResume rebinds the views through initViews,
 * then either reshows the kept items or calls requestPrices. requestPrices POSTs to the price
 * search endpoint with the session token and hands a successful data object to bindPriceResults.
 * Server errors choose among three panels: the purchase message, the no-results panel, or the
 * retry panel. Tapping a row not flagged as a header opens DailyPricesTagDetail with that tag's
 * details, and pull-to-refresh or retry repeats the same search.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.AuctionListAdapter;
import app.ui.PriceItem2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

public class SearchDailyPricesFragment extends Fragment {

    /**
     * First visible row recorded in onPause; onResume and bindPriceResults both scroll back to it.
     */
    private int savedFirstPosition;
    private Context context;
    private View rootView;
    private SessionManager tokenManager;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton scrollToTopButton;

    /**
     * Panel shown by showNoResults along with noResultsText; the login button's click hides it
     * again.
     */
    private LinearLayout needPurchaseLayout;
    private TextView noResultsText;
    private Button loginButton;
    /**
     * Retry panel, shown after network errors, unparsable responses and unrecognised server
     * errors.
     */
    private LinearLayout errorPanel;
    private Button retryButton;
    /**
     * Panel shown for the need_purchase error, with errorText set to the server's error_text.
     */
    private LinearLayout errorLayout;
    private TextView errorText;
    private Button purchaseButton;

    private ProgressBar progressBar;
    private ListView listView;
    private AuctionListAdapter priceAdapter;

    /**
     * Rows of the current search; cleared at the start of each request and reused by onResume when
     * non-empty.
     */
    private ArrayList<PriceItem2> items = new ArrayList<>();
    /**
     * Created on the first request and stopped and nulled in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Replaced in onResume by the intent extra "text" whenever the activity's intent carries
     * extras.
     */
    private String searchText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_prices,
                container, false);
        return rootView;
    }

    /**
     * Looks up every view on the given rootView and hides the scroll button, the retry panel and
     * the purchase panel; onResume calls it before touching any view, and it ends by attaching the
     * listeners.
     */
    private void initViews(View rootView) {

        context = getContext();
        tokenManager = new SessionManager(context);

        swipeRefreshLayout = rootView.findViewById(R.id.pricesRefreshLayout);
        listView = rootView.findViewById(R.id.pricesListView);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        progressBar = rootView.findViewById(R.id.pricesProgressBar);
        scrollToTopButton = rootView.findViewById(R.id.pricesScrollToTopButton);
        scrollToTopButton.setVisibility(View.GONE);

        needPurchaseLayout = rootView.findViewById(R.id.needPurchaseLayout);
        noResultsText = rootView.findViewById(R.id.noResultsText);
        loginButton = rootView.findViewById(R.id.loginButton);

        errorPanel = rootView.findViewById(R.id.errorPanel);
        retryButton = rootView.findViewById(R.id.pricesRetryButton);
        errorPanel.setVisibility(View.GONE);

        errorLayout = rootView.findViewById(R.id.errorLayout);
        errorText = rootView.findViewById(R.id.errorText);
        purchaseButton = rootView.findViewById(R.id.purchaseButton);
        errorLayout.setVisibility(View.GONE);

        setListeners();

    }

    /**
     * Sends one search POST (Volley method 1) for the whole result set, with no paging. The view
     * is reset first: spinner shown, list and retry panel hidden, items cleared, so every outcome
     * starts from an empty list.
     */
    private void requestPrices(String searchText) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        String requestToURL = getResources().getString(R.string.server_url) + "/api/price_search";
        // Only text longer than one character is added as a search segment; an empty or one-letter
        // text requests the endpoint without it. URLEncoder turns spaces into plus signs, e.g. "a
        // b" becomes "a+b".
        if (searchText.length() > 1) {
            try {
                requestToURL += "/pstext-" + URLEncoder.encode(searchText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        errorPanel.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        items.clear();

        StringRequest request = new StringRequest(1, requestToURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The response and error_name fields choose what is shown; a success hands the
                    // data object to bindPriceResults, which shows either rows or the no-results
                    // panel.
                    if (jsonObject.getString("response").contentEquals("success")) {
                        bindPriceResults(jsonObject.getJSONObject("data"));

                    } else if (jsonObject.getString("error_name").contentEquals("need_purchase")) {

                        // need_purchase hides the list and the other two panels and shows the
                        // server's own message instead.
                        listView.setVisibility(View.GONE);

                        errorPanel.setVisibility(View.GONE);
                        needPurchaseLayout.setVisibility(View.GONE);

                        errorLayout.setVisibility(View.VISIBLE);
                        errorText.setText(jsonObject.getString("error_text"));

                    } else if (jsonObject.getString("error_name").contentEquals("user_not_activity")) {
                        // The user_not_activity error is shown the same way as an empty result.
                        showNoResults();
                    } else {
                        Log.e("SearchDailyPricesFrag", "onResponse: " + jsonObject.getString("error_name"));

                        // Any other error name is logged and offers the retry panel.
                        errorPanel.setVisibility(View.VISIBLE);
                    }


                } catch (JSONException e) {
                    Log.e("SearchDailyPricesFrag", "onResponse: ", e);
                    // A body that is not JSON, or a missing response or error_name field, ends
                    // here and shows the retry panel.
                    errorPanel.setVisibility(View.VISIBLE);
                }

                // The spinner is hidden after every handled response, whichever branch ran.
                progressBar.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.GONE);

                Log.e("SearchDailyPricesFrag", "onErrorResponse: ", error);

                // Network failures and timeouts show the retry panel; items stays empty because it
                // was cleared before sending.
                errorPanel.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Each request carries the session token from SessionManager under the iztoken
                // header.
                params.put("iztoken", tokenManager.getToken());
                return params;
            }
        };

        // The timeout comes from an integer resource; retry count and backoff use Volley's
        // defaults.
        int SOCKET_TIMEOUT = context.getResources().getInteger(R.integer.socket_timeout);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.add(request);

    }

    private void setListeners() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is dismissed at once; progressBar shows progress while
                // requestPrices runs the same search again.
                swipeRefreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                needPurchaseLayout.setVisibility(View.GONE);
                requestPrices(searchText);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int visibleLastItem = firstVisibleItem + visibleItemCount;

                // The scroll-to-top button shows only when the screen ends past row 12 and before
                // the end of the list, e.g. at row 20 of 50, and hides otherwise.
                if (visibleLastItem == totalItemCount) {
                    scrollToTopButton.setVisibility(View.GONE);
                } else {
                    if (visibleLastItem > 12) {
                        scrollToTopButton.setVisibility(View.VISIBLE);
                    } else {
                        scrollToTopButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Rows flagged as header do not navigate.
                PriceItem2 item = items.get(position - listView.getHeaderViewsCount());
                if (!item.isHeader()) {

                    Intent intent = new Intent(context, DailyPricesTagDetail.class);
                    intent.putExtra("dGroup_id", item.getGroupId());
                    intent.putExtra("dGroup", item.getGroupName());
                    intent.putExtra("dTag_id", item.getTagId());
                    intent.putExtra("dTag", item.getTagName());
                    intent.putExtra("avatar", item.getAvatar());
                    intent.putExtra("whole_price", item.getWholePrice());
                    intent.putExtra("retail_price", item.getRetailPrice());
                    startActivity(intent);

                }

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the login screen and hides the no-results panel; on return onResume
                // searches again, since items is empty after a no-results outcome.
                Intent register = new Intent(context, User_activity.class);
                startActivity(register);
                needPurchaseLayout.setVisibility(View.GONE);

            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the search with the current text, clearing the view state first.
                requestPrices(searchText);
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(0);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebView.class);
                // Opens the server's pay page in the in-app WebView activity.
                intent.putExtra("url", getResources().getString(R.string.server_url) + "/pay/");
                startActivity(intent);
            }
        });

    }

    /**
     * Builds one PriceItem2 per entry of ptag_stext, finds each entry's category name in
     * price_cats, then shows the list through a new adapter over items. A missing or empty
     * ptag_stext shows the no-results panel instead. Every row is created with the header flag
     * false.
     */
    private void bindPriceResults(JSONObject manage_search_result_data) {

        try {

            if (manage_search_result_data.has("ptag_stext") && manage_search_result_data.getJSONArray("ptag_stext").length() > 0) {

                JSONArray searchResultTagArray = manage_search_result_data.getJSONArray("ptag_stext");
                int searchResultTagCount = searchResultTagArray.length();
                for (int i = 0; i < searchResultTagCount; i++) {

                    int categoryId = Integer.parseInt(searchResultTagArray.getJSONObject(i).getString("ptag_cat"));
                    // Linear search per tag matching ptag_cat against cat_id; no match leaves
                    // categoryName empty, e.g. ptag_cat "7" with cat ids 3 and 5 gives "".
                    int catCount = manage_search_result_data.getJSONArray("price_cats").length();
                    String categoryName = "";

                    for (int z = 0; z < catCount; z++) {
                        if (Integer.parseInt(manage_search_result_data.getJSONArray("price_cats").getJSONObject(z).getString("cat_id")) == categoryId) {

                            categoryName = manage_search_result_data.getJSONArray("price_cats").getJSONObject(z).getString("cat_name");
                            break;

                        }
                    }

                    // Ids arrive as strings and are parsed to int; a non-numeric id throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    int tagId = Integer.parseInt(searchResultTagArray.getJSONObject(i).getString("ptag_id"));
                    String tagName = searchResultTagArray.getJSONObject(i).getString("ptag_name");
                    String tagProfileImage = searchResultTagArray.getJSONObject(i).getString("ptag_indeximg");
                    String maxValue = "";
                    String minValue = "";
                    String averageValue = "";
                    String wholePriceAverage = "";
                    String retailPriceAverage = "";

                    // Each price falls back to an empty string when the server sends JSON null,
                    // whose toString is "null".
                    if (!searchResultTagArray.getJSONObject(i).getJSONObject("prices").get("max_value").toString().contentEquals("null")) {
                        maxValue = searchResultTagArray.getJSONObject(i).getJSONObject("prices").getString("max_value");
                    }

                    if (!searchResultTagArray.getJSONObject(i).getJSONObject("prices").get("min_value").toString().contentEquals("null")) {
                        minValue = searchResultTagArray.getJSONObject(i).getJSONObject("prices").getString("min_value");
                    }

                    if (!searchResultTagArray.getJSONObject(i).getJSONObject("prices").get("average_value").toString().contentEquals("null")) {
                        averageValue = searchResultTagArray.getJSONObject(i).getJSONObject("prices").getString("average_value");
                    }

                    if (!searchResultTagArray.getJSONObject(i).getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null")) {
                        wholePriceAverage = searchResultTagArray.getJSONObject(i).getJSONObject("prices").getString("whole_sale_average");
                    }

                    if (!searchResultTagArray.getJSONObject(i).getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null")) {
                        retailPriceAverage = searchResultTagArray.getJSONObject(i).getJSONObject("prices").getString("retail_sale_average");
                    }

                    if (i == 0) {
                        items.add(new PriceItem2(categoryId, categoryName, false, tagId, tagName, maxValue, averageValue, minValue, wholePriceAverage, retailPriceAverage, tagProfileImage));
                    } else {
                        items.add(new PriceItem2(categoryId, categoryName, false, tagId, tagName, maxValue, averageValue, minValue, wholePriceAverage, retailPriceAverage, tagProfileImage));
                    }


                }

                listView.setVisibility(View.VISIBLE);
                // The adapter is given the list view as well as the rows, and wraps the same items
                // list.
                priceAdapter = new AuctionListAdapter(context, listView, items);
                priceAdapter.notifyDataSetChanged();
                listView.setAdapter(priceAdapter);
                listView.setVisibility(View.VISIBLE);

                priceAdapter.notifyDataSetChanged();
                listView.setAdapter(priceAdapter);
                // Reapplies the position recorded in onPause, even when these are fresh search results.
                listView.setSelection(savedFirstPosition);

            } else {
                showNoResults();
            }
        } catch (JSONException e) {
            // A malformed entry hides the whole list and shows the no-results panel, and rows
            // added before it are dropped from items.
            Log.e("SearchDailyPricesFrag", "manage_search_result_data: ", e);
            // Clearing items also makes onResume request the search again rather than reshow a
            // partial list.
            items.clear();
            showNoResults();
        }

    }

    /**
     * Hides the spinner and the list and shows needPurchaseLayout with a fixed message in
     * noResultsText. It runs for an empty result, a user_not_activity error and a malformed
     * result.
     */
    private void showNoResults() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noResultsText.setText("\u0646\u062a\u06cc\u062c\u0647\u200c\u0627\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f!");
        needPurchaseLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved before the fragment is paused so the list can return to the same row.
        savedFirstPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The search text is read again on every resume, so it can change while kept rows are
        // reshown.
        if (getActivity().getIntent().getExtras() != null) {
            searchText = getActivity().getIntent().getExtras().getString("text");
        }

        initViews(rootView);

        // Kept rows are reattached without a request; an empty list runs the search again, which
        // also happens after any error or no-results outcome, since items ends empty in those
        // cases.
        if (items.size() > 0) {

            listView.setVisibility(View.VISIBLE);
            priceAdapter.notifyDataSetChanged();
            listView.setAdapter(priceAdapter);
            listView.setSelection(savedFirstPosition);

        } else {
            requestPrices(searchText);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next requestPrices after this builds a new queue because the field is nulled.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
