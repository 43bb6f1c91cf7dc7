/*
 * Shows a paged list of price entries for the category and tag given in the host activity's intent
 * extras, fetched as JSON with Volley. onResume binds the views and, when no items are held yet,
 * calls loadCompanies for the first page. The reply goes to parseCompanies, which fills priceItems
 * and either creates or refreshes the adapter. The scroll listener asks for the next page through
 * loadCompanies(true) while canLoadMore is true and current_page is below number_of_pages, so
 * those fields and priceItems are state shared by requests, callbacks and listeners. Error,
 * no-results and purchase-required replies each show their own layout in place of the list.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.PriceItem;
import app.ui.TransactionListAdapter;

import session.SessionManager;
import util.DateFormatter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Daily_prices_company;
import com.zalromex.R;
import com.zalromex.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricesCategoryFragment extends Fragment {
    /**
     * Inflated once in onCreateView and searched again by initViews on every onResume.
     */
    private View rootView;
    private Context context;

    private ListView pricesListView;

    private LinearLayout emptyLayout, noResultsLayout, footerLayout;
    private TextView noResultsText, footerText;
    private ImageView noResultsIcon;

    private Button retryButton;
    private Button backButton;

    private ProgressBar progressBar;

    /**
     * The same list instance is handed to the adapter, so later pages appended here show up after
     * notifyDataSetChanged. It outlives onResume, so a returning fragment does not fetch again.
     */
    private ArrayList<PriceItem> priceItems = new ArrayList<PriceItem>();
    /**
     * Paging gate: false until a non-empty page is parsed, cleared while a page request is in
     * flight, and set back to true when that request fails.
     */
    private boolean canLoadMore = false;
    /**
     * Both counters come from the last parsed reply; once they are equal, the footer shows its end
     * text instead of the spinner.
     */
    private int current_page = 0;
    private int number_of_pages = 0;

    private TextView companies_list_title;
    private FloatingActionButton floatToTopButton;

    private LinearLayout need_purchase_layout;
    private TextView need_purchase_message;
    private Button buy_price_button;

    private TransactionListAdapter priceAdapter;

    /**
     * Created on first use by loadCompanies, then stopped and cleared in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Read from the activity's intent extras on each onResume and placed into the request URL.
     */
    private String cat_id = "";
    private String tag_id = "";
    private String tag_name = "";

    private SessionManager session;
    private DateFormatter dateFormatter = new DateFormatter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in rootView, because initViews looks views up from it
        // later.
        rootView = inflater.inflate(R.layout.fragment_online_tablet_transaction_list, null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so listeners are set again each time; the header and footer checks
        // inside keep them from being added twice.
        initViews(rootView);

        // Assumes the launching intent carries extras, since getExtras() is dereferenced directly.
        cat_id = getActivity().getIntent().getExtras().getString("cat_id");
        tag_id = getActivity().getIntent().getExtras().getString("tag_id");
        tag_name = getActivity().getIntent().getExtras().getString("tag_name");

        companies_list_title.setText(" قیمت خریداران " + tag_name);

        // Only an empty list triggers a load, so coming back from a company screen keeps the
        // loaded pages.
        if (priceItems.size() == 0) {
            loadCompanies(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatching; nulling the field lets loadCompanies build a
        // new one if it is called later.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    private void initViews(View view) {
        context = this.getContext();

        session = new SessionManager(context);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.lspv_SwipeRefresh);
        // Pull-to-refresh is turned off; reloading happens only through the retry button.
        swipeRefreshLayout.setEnabled(false);

        pricesListView = view.findViewById(R.id.telfectv_listViewMain);
        pricesListView.setDivider(null);

        progressBar = view.findViewById(R.id.telfectv_progressBar);

        floatToTopButton = view.findViewById(R.id.lspv_goToTopButton);
        floatToTopButton.setVisibility(View.GONE);

        emptyLayout = view.findViewById(R.id.lspv_emptyLayout);
        retryButton = view.findViewById(R.id.lspv_retryButton);
        emptyLayout.setVisibility(View.GONE);

        noResultsLayout = view.findViewById(R.id.lspv_noResultsLayout);
        noResultsIcon = view.findViewById(R.id.lspv_noResultsIcon);
        noResultsText = view.findViewById(R.id.lspv_noResultsText);
        backButton = view.findViewById(R.id.lspv_backButton);
        noResultsLayout.setVisibility(View.GONE);
        noResultsIcon.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        noResultsText.setText("متاسفانه هیچ مرکزی برای این دسته یافت نشد.");
        backButton.setText("بازگشت");

        need_purchase_layout = view.findViewById(R.id.lspv_priceUserNeedPurchaseLayout);

        need_purchase_message = view.findViewById(R.id.lspv_priceUserNeedPurchaseMessage);
        buy_price_button = view.findViewById(R.id.lspv_buyPriceButton);

        need_purchase_layout.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new header and footer are inflated on each call, but they are attached only when the
        // list has none yet.
        View headerView = inflater.inflate(R.layout.activity_price_top_header, null);
        View footer = inflater.inflate(R.layout.progress_bar, null);

        LinearLayout calendarLayout = headerView.findViewById(R.id.calendarLayout);
        TableRow titlesHeaderTableRow = headerView.findViewById(R.id.pth_contentTableRow);
        TableRow productsTableRow = headerView.findViewById(R.id.productsTableRow);

        calendarLayout.setVisibility(View.GONE);
        titlesHeaderTableRow.setVisibility(View.GONE);
        productsTableRow.setVisibility(View.GONE);

        RelativeLayout telfectHeader = headerView.findViewById(R.id.telfectHeader);
        companies_list_title = headerView.findViewById(R.id.companies_list_title);

        telfectHeader.setVisibility(View.VISIBLE);

        // Init foot layout
        // initViews runs on every onResume call, so these checks keep exactly one footer and one header
        // on the list. The position offset in the click handler relies on there being exactly one
        // header.
        if (pricesListView.getFooterViewsCount() == 0) {
            // These are assigned only when the footer is attached, so they keep pointing at the
            // footer the list actually shows.
            footerText = footer.findViewById(R.id.pb_no_more_products);
            footerLayout = footer.findViewById(R.id.pb_progress_bar);
            pricesListView.addFooterView(footer, null, false);
        }

        if (pricesListView.getHeaderViewsCount() == 0) {
            pricesListView.addHeaderView(headerView, null, false);
        }

        setListeners();
    }

    /**
     * Loads the companies of the category and tag, or their next page
     */
    private void loadCompanies(final boolean isLoadMore) {
        RequestQueue queue;
        if (requestQueue == null) {
            // Lazily builds the shared queue, which later calls reuse.
            requestQueue = Volley.newRequestQueue(this.context);
        }
        queue = requestQueue;
        // For cat_id "3" and tag_id "7" this gives base/api/price_search/pscat-3/pstag-7; a
        // load-more with current_page 2 appends /pspage-3.
        String url = this.getResources().getString(R.string.api_base_url)+"/api/price_search/pscat-" + cat_id + "/pstag-" + tag_id;

        Log.e("PricesCatCompFrag", "get_data: " + url);

       if(isLoadMore) {
           // Cleared again here so that any caller, not only the scroll listener, blocks a second
           // page request.
           canLoadMore = false;
           String page = "/pspage-" + (current_page + 1);
           url += page;
       }else{
           // A first load hides the list and the retry layout and shows the full-screen spinner
           // until a reply arrives.
           pricesListView.setVisibility(View.GONE);
           emptyLayout.setVisibility(View.GONE);
           progressBar.setVisibility(View.VISIBLE);
       }

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply that is not a success and has no error_name key throws
                    // JSONException, so it takes the catch path below.
                    if(jsonObject.getString("response").contentEquals("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        PricesCategoryFragment.this.parseCompanies(data);

                    }else if(jsonObject.getString("error_name").contentEquals("need_purchase")){
                        // Purchase-required hides every other state so that only the purchase
                        // message and buy button remain.
                        pricesListView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        noResultsLayout.setVisibility(View.GONE);

                        need_purchase_layout.setVisibility(View.VISIBLE);

                        need_purchase_message.setText(jsonObject.getString("error_text"));

                    }else {
                        Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }

                    // The spinner is hidden after any parsed reply; the footer spinner is left to
                    // the scroll listener.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e("PricesCatCompFrag", "onResponse: ", e);
                    Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    // A failed page restores the gate, and because current_page did not change,
                    // the next scroll asks for the same page again.
                    if (isLoadMore) {
                        canLoadMore = true;
                    }
                    // The retry layout appears only for a failed first load with nothing shown;
                    // failed pages keep the items already listed.
                    if(priceItems.size() == 0 && !isLoadMore) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        pricesListView.setVisibility(View.GONE);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PricesCatCompFrag", "onErrorResponse: ", error);

                Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();

                progressBar.setVisibility(View.GONE);
                if (isLoadMore) {
                    canLoadMore = true;
                }
                if(priceItems.size() == 0 && !isLoadMore) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    pricesListView.setVisibility(View.GONE);
                }
            }
        };

        // POST without a body: the filters travel in the URL and the session token in a header.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Token sent with the request
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", session.getToken());

                return params;
            }
        };;

        int socketTimeout = context.getResources().getInteger(R.integer.socket_timeout);
        // Uses the socket timeout from resources together with Volley's default retry count and
        // backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);

        queue.add(postRequest);
    }


    /**
     * Sets the scroll and click listeners of the list and the click listeners of the buttons
     */
    private void setListeners() {
        pricesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // One past the index of the last visible row.
                int lastItem = firstVisibleItem + visibleItemCount;

                // Fires once 8 or fewer rows remain below the visible ones; the counts include
                // the header and footer rows. With 20 items, header and footer (22 rows), it fires
                // from lastItem 14 on. canLoadMore blocks a second request until parseCompanies, or
                // a failed page, sets it back to true.
                if(lastItem>=totalItemCount-8 && canLoadMore) {
                    // For example, on page 2 of 5 this asks for page 3; on page 5 of 5 nothing is
                    // requested.
                    if(current_page<number_of_pages) {
                        canLoadMore = false;
                        footerLayout.setVisibility(View.VISIBLE);
                        footerText.setVisibility(View.GONE);
                        loadCompanies(true);
                    }
                }

                // Checked on every scroll callback, so after the last page arrives the footer
                // switches from spinner to end text.
                if(current_page==number_of_pages) {
                    footerLayout.setVisibility(View.GONE);
                    footerText.setVisibility(View.VISIBLE);
                }

                // For example, with 22 rows and lastItem 12 the button shows; it hides again at
                // the list end or near the top.
                if ((lastItem != totalItemCount) && lastItem > 10)
                    floatToTopButton.setVisibility(View.VISIBLE);
                else
                    floatToTopButton.setVisibility(View.GONE);
            }
        });

        pricesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int headerViewsCount = pricesListView.getHeaderViewsCount();
                // The position counts the header row, so position 1 maps to priceItems index 0.
                int CorrectPosition = position;
                if (headerViewsCount > 0) {
                    CorrectPosition = position - 1;
                }

                PriceItem priceItem = priceItems.get(CorrectPosition);

                Intent intent = new Intent(context, Daily_prices_company.class);
                // The id is passed as a string extra.
                intent.putExtra("company_id", priceItem.getPriceId() + "");
                context.startActivity(intent);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the first-page load, which hides the retry layout and shows the spinner
                // again.
                loadCompanies(false);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PricesCategoryFragment.this.getActivity().finish();
            }
        });

        floatToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the header row, so this scrolls to the very top.
                pricesListView.setSelection(0);
            }
        });

        buy_price_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebView.class);
                // Opens the base URL plus /pay/ in the app's WebView activity.
                intent.putExtra("url", getResources().getString(R.string.api_base_url)+"/pay/");
                startActivity(intent);
            }
        });
    }

    /**
     * Parse data of company list page from json response
     *
     * @param jsonObject data of the companies list page
     */
    private void parseCompanies(JSONObject jsonObject) {

        try {
            // An empty or missing data array leaves current_page, number_of_pages and canLoadMore
            // untouched, so scrolling starts no further loads. Only the no-results layout is
            // shown.
            if (jsonObject.has("price_users") && jsonObject.getJSONObject("price_users").getJSONArray("data").length() > 0) {
                // The counters are taken from the reply as given, replacing the ones from the
                // previous page.
                current_page = jsonObject.getJSONObject("price_users").getInt("current_page_list");
                number_of_pages = jsonObject.getJSONObject("price_users").getInt("number_of_pages");
                canLoadMore = true;
                // Page 1 or lower replaces the list; higher pages append to it.
                if (current_page <= 1) {
                    priceItems.clear();
                }
                JSONArray array = jsonObject.getJSONObject("price_users").getJSONArray("data");

                int CompaniesCount = array.length();
                for (int i = 0; i < CompaniesCount; i++) {
                    // pu_id arrives as a string and is parsed to int; a non-numeric value throws
                    // NumberFormatException, which the JSONException catch below does not handle.
                    int company_id = Integer.valueOf(array.getJSONObject(i).getString("pu_id"));
                    String company_name = array.getJSONObject(i).getString("pu_name");
                    // State and city are nested objects; a missing key throws JSONException and
                    // ends the loop, leaving earlier rows of this page in priceItems without an
                    // adapter refresh.
                    String company_state = array.getJSONObject(i).getJSONObject("pu_state").getString("state_name");
                    String company_city = array.getJSONObject(i).getJSONObject("pu_city").getString("city_name");
                    String company_value = array.getJSONObject(i).getString("latest_value");
                    String company_date = dateFormatter.format(array.getJSONObject(i).getString("pu_update_date"));
                    // The sixth constructor argument is passed as an empty string.
                    priceItems.add(new PriceItem(company_id, company_name, company_value, company_state, company_city, "", company_date));
                }

                // Later pages refresh the adapter, the first page creates it
                if (current_page > 1) {
                    priceAdapter.notifyDataSetChanged();
                } else {
                    // Makes the list visible again after loadCompanies hid it, then binds a new
                    // adapter around priceItems.
                    pricesListView.setVisibility(View.VISIBLE);
                    priceAdapter = new TransactionListAdapter(context, priceItems, pricesListView);
                    priceAdapter.notifyDataSetChanged();
                    pricesListView.setAdapter(priceAdapter);
                }
            } else {
                // The list stays hidden here, and canLoadMore keeps its current value.
                noResultsLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // Parse failures are only logged; no retry layout is shown, and on a first load the
            // list stays hidden.
            Log.e("PricesCatCompFrag", "manage_companies_list_data: ", e);
        }
    }
}
