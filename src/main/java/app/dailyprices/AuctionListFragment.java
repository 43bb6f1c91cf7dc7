package app.dailyprices;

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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalromex.Post_detail;
import com.zalromex.R;

import app.ui.AuctionItem;
import app.ui.TradeListAdapter;
import session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab "auction": the paged list of auction ads. Pull to refresh reloads the first page,
 * scrolling near the end loads the next one, and a row opens Post_detail.
 */
public class AuctionListFragment extends Fragment {
    private Context context;
    private View rootView;
    private SessionManager tokenStore;
    private TradeListAdapter adapter;
    private ArrayList<AuctionItem> items = new ArrayList<>();
    /**
     * Set after a non-empty page is parsed and cleared when the next page is asked for, so one
     * scroll position cannot request the same page twice.
     */
    private boolean loadingMore = false;
    /**
     * The server's current_page_list and number_of_pages; paging stops once they are equal.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private RequestQueue requestQueue;

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout retryLayout;
    private TextView retryText;
    private Button retryButton;
    private LinearLayout loadingFooter;
    private TextView footerEndText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auction_list, container, false);
        initViews(rootView);
        // A view rebuilt after the pager dropped it shows the rows already held.
        if (items.size() > 0) {
            listView.setAdapter(adapter);
        } else {
            loadAuctions(true, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    private void initViews(View view) {
        context = getContext();
        tokenStore = new SessionManager(context);
        swipeRefresh = view.findViewById(R.id.auction_list_refresh);
        listView = view.findViewById(R.id.auction_list_view);
        progressBar = view.findViewById(R.id.auction_list_progress);
        retryLayout = view.findViewById(R.id.auction_list_retry_layout);
        retryText = view.findViewById(R.id.auction_list_retry_text);
        retryButton = view.findViewById(R.id.auction_list_retry_button);

        View footerView = LayoutInflater.from(context).inflate(R.layout.footer_progress, null);
        loadingFooter = footerView.findViewById(R.id.footer_progress_bar_layout);
        footerEndText = footerView.findViewById(R.id.footer_progress_bar_empty_msg);
        // Not selectable, so tapping the footer never reaches the item click handler.
        listView.addFooterView(footerView, null, false);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar shows the reload, so the swipe spinner stops at once.
                swipeRefresh.setRefreshing(false);
                loadAuctions(true, false);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for once the last visible row is within nine rows of the
                // end.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 9 && loadingMore
                        && currentPage < pageCount) {
                    loadAuctions(false, true);
                }
                if (pageCount > 0 && currentPage == pageCount) {
                    footerEndText.setVisibility(View.VISIBLE);
                    loadingFooter.setVisibility(View.GONE);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AuctionItem item = items.get(position - listView.getHeaderViewsCount());
                Intent intent = new Intent(getActivity(), Post_detail.class);
                intent.putExtra("post_id", "" + item.getId());
                startActivity(intent);
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAuctions(true, false);
            }
        });
    }

    /** The address of the list's first page; the search tab narrows it to its text. */
    protected String listUrl() {
        return getResources().getString(R.string.base_url) + "/api/agahi_list_optimized/izlist-true/iztype-2";
    }

    /**
     * With refresh, the held rows are dropped and the first page is loaded. With loadMore, page
     * currentPage + 1 is requested and appended.
     */
    private void loadAuctions(boolean refresh, final boolean loadMore) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        String url = listUrl();
        if (loadMore) {
            loadingMore = false;
            footerEndText.setVisibility(View.GONE);
            loadingFooter.setVisibility(View.VISIBLE);
            url = url + "/izpage-" + (currentPage + 1);
        }
        if (refresh) {
            requestQueue.cancelAll(this);
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadingMore = false;
            currentPage = 0;
            pageCount = 0;
            footerEndText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                loadingFooter.setVisibility(View.GONE);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        if (data.getJSONArray("ready_list_agahi").length() > 0) {
                            parseAuctions(data);
                            loadingMore = true;
                        } else if (items.size() == 0) {
                            showMessage("آگهی مزایده‌ای یافت نشد.");
                        }
                    } else if (jsonResponse.getString("error_name").contentEquals("no_user_activity")) {
                        showMessage("آگهی مزایده‌ای یافت نشد.");
                    } else {
                        Log.e("AuctionListFragment", "onResponse: " + jsonResponse.getString("error_name"));
                        if (items.size() == 0) {
                            showMessage("خطایی رخ داده است، دوباره امتحان کنید.");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("AuctionListFragment", "onResponse: ", e);
                    if (items.size() == 0 && !loadMore) {
                        showMessage("خطایی رخ داده است، دوباره امتحان کنید.");
                    }
                    if (loadMore) {
                        // INVISIBLE, as in onErrorResponse: GONE would let a relayout retry at once.
                        loadingMore = true;
                        loadingFooter.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("AuctionListFragment", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                // A failed next page keeps the rows already shown.
                if (items.size() == 0 && !loadMore) {
                    showMessage("خطایی رخ داده است، دوباره امتحان کنید.");
                }
                if (loadMore) {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    loadingMore = true;
                    loadingFooter.setVisibility(View.INVISIBLE);
                } else {
                    loadingFooter.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.connection_time_out),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Appends one page of auction ads to items and records the server's page counters.
     */
    private void parseAuctions(JSONObject data) {
        try {
            currentPage = data.getInt("current_page_list");
            pageCount = data.getInt("number_of_pages");
            JSONArray readyAds = data.getJSONArray("ready_list_agahi");
            for (int i = 0; i < readyAds.length(); i++) {
                JSONObject ad = readyAds.getJSONObject(i);
                int id = Integer.parseInt(ad.getString("agahi_id"));
                String type = ad.getString("agahi_type");
                String status = ad.getString("agahi_status_name");
                String title = ad.getString("agahi_title_ready");
                String weight = ad.getString("agahi_weight");
                String weightUnit = ad.getString("agahi_weight_unit");
                // No weight is shown for "-", "null" or the unlimited unit.
                String weightText = (!weight.contentEquals("-") && !weightUnit.contentEquals("نامحدود") && !weight.contentEquals("null"))
                        ? weight + " " + weightUnit + " " : "";
                String state = ad.getString("agahi_state");
                String city = ad.getString("agahi_city");
                String startDate = ad.getString("agahi_start_date");
                String endDate = ad.getString("agahi_end_date");
                String publishDate = ad.getString("agahi_date_publish");
                String image = ad.getString("img_agahi");
                items.add(new AuctionItem(id, type, status, title, "", "", weightText, startDate, endDate,
                        state, city, publishDate, image, false));
            }
        } catch (JSONException e) {
            Log.e("AuctionListFragment", "parseAuctions: ", e);
        }

        retryLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (listView.getAdapter() == null) {
            adapter = new TradeListAdapter(context, items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the list and shows the retry panel with the given message.
     */
    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        retryText.setText(message);
        retryLayout.setVisibility(View.VISIBLE);
    }
}
