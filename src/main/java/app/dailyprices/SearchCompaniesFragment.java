/*
 * Shows a paged list of companies matching a search text taken from the host activity's intent,
 * fetched from the server's search endpoint with Volley. onResume reads the text, rebinds every
 * view through initViews, then either reshows the kept items list or starts a fresh first-page
 * request through requestSearch. Successful responses go through bindCompanies, which appends
 * parsed rows to items and rebuilds the adapter. The fields currentPage, totalPages and
 * hasMorePages are shared between the response handlers and the scroll listener, and together
 * decide whether the next page is fetched. Tapping a row opens that company's page in the WebView
 * activity.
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
import android.net.Uri;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.CompanyItem;
import app.ui.FavoriteSearchAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.R;
import com.zalromex.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

public class SearchCompaniesFragment extends Fragment {

    /**
     * First visible row, recorded in onPause and reapplied in onResume when the kept list is shown
     * again.
     */
    private int savedFirstPosition;
    private Context context;
    private View rootView;
    private SessionManager tokenManager;
    /**
     * Created on the first request and stopped and nulled in onDestroy, so a later request builds
     * a new queue.
     */
    private RequestQueue requestQueue;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton scrollToTopButton;

    private LinearLayout emptyLayout;
    private Button retryButton;

    private ProgressBar progressBar;
    private ListView listView;
    private FavoriteSearchAdapter companyAdapter;

    /**
     * onResume reuses this list instead of fetching again whenever it is non-empty.
     */
    private ArrayList<CompanyItem> items = new ArrayList<>();
    /**
     * Paging gate: set false while a next-page request is pending and true again after that page
     * succeeds or fails, so the scroll listener sends at most one next-page request at a time. A
     * first-page success with rows also sets it true.
     */
    private boolean hasMorePages = false;
    /**
     * Last page number reported by the server, or 0 before any page has loaded or after a fresh
     * load resets it; the next-page URL asks for currentPage + 1.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Replaced in onResume by the intent extra "text" whenever the activity's intent carries
     * extras.
     */
    private String searchText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_companies,
                container, false);
        return rootView;
    }

    /**
     * This runs from onResume every time, so view references and listeners always point at the current
     * rootView.
     */
    private void initViews(View rootView) {

        // Context and session manager are taken again on each resume, so they belong to the
        // activity the fragment is currently attached to.
        context = getContext();
        tokenManager = new SessionManager(context);

        swipeRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh is off on this screen; reloading happens only through the retry button,
        // paging, or onResume with an empty list.
        swipeRefreshLayout.setEnabled(false);

        listView = rootView.findViewById(R.id.listView);

        AppBarLayout appBarLayout= rootView.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.GONE);

        listView.setDivider(null);
        progressBar = rootView.findViewById(R.id.progress_bar);
        scrollToTopButton = rootView.findViewById(R.id.scrollToTopButton);
        scrollToTopButton.setVisibility(View.GONE);

        emptyLayout = rootView.findViewById(R.id.emptyLayout);
        retryButton = rootView.findViewById(R.id.retryButton);

        emptyLayout.setVisibility(View.GONE);

        setListeners();

    }

    /**
     * Builds the URL from the search text and the two flags, then POSTs it (method 1 is Volley's
     * POST) with the session token as a header. requestForNewItems resets the list and page
     * counters and shows the spinner; requestForNewPage asks for the following page, e.g. after
     * page 2 of 5 it requests /izpage-3. Parsed rows are appended to items by bindCompanies.
     */
    private void requestSearch(boolean requestForNewItems, final boolean requestForNewPage, String searchText) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        String requestToURL = getResources().getString(R.string.server_url) + "/api/search_user";
        // An empty search text leaves the search segment off the URL; Uri.encode escapes
        // characters such as spaces or slashes that would otherwise break the path.
        if (!searchText.isEmpty()) {
            requestToURL += "/izsearch-" + Uri.encode(searchText);
        }
        if (requestForNewPage) {
            hasMorePages = false;
            requestToURL += "/izpage-" + (currentPage + 1);
        }
        if (requestForNewItems) {
            // Clearing here, before the response arrives, is what lets the error handlers detect a
            // failed fresh load by an empty items list.
            items.clear();
            currentPage = 0;
            totalPages = 0;
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        StringRequest request = new StringRequest(1, requestToURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("response").contentEquals("success")) {

                        // A data value of "empty_following" means no rows: nothing is bound,
                        // hasMorePages stays false so no further page is requested, and after a
                        // fresh load the list stays hidden.
                        if (!jsonObject.get("data").toString().contentEquals("empty_following")) {
                            bindCompanies(jsonObject.getJSONArray("data"));
                            // The server's page number and page count gate the next page.
                            currentPage = jsonObject.getInt("current_page_list");
                            totalPages = jsonObject.getInt("number_of_pages");
                            // Set true even after the last page; the scroll listener also requires
                            // currentPage < totalPages, so page 5 of 5 stops paging.
                            hasMorePages = true;
                        }

                    } else {
                        Log.e("SearchCompaniesFrag", "onResponse: " + jsonObject.getString("error_name"));
                        // A server-side error shows the empty layout with its retry button,
                        // whichever page was asked for.
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    progressBar.setVisibility(View.GONE);

                } catch (JSONException e) {
                    Log.e("SearchCompaniesFrag", "onResponse: ", e);
                    progressBar.setVisibility(View.GONE);

                    // The empty layout appears only when a first-page load fails with nothing
                    // listed; a failed next page leaves the current list visible and is asked for
                    // again on the next scroll.
                    if (requestForNewPage) {
                        hasMorePages = true;
                    }
                    if (items.size() == 0 && requestForNewPage == false) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("SearchCompaniesFrag", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);

                // Same recovery as a parse failure: paging is re-armed after a failed next page,
                // and the empty layout appears only when a fresh load left nothing listed.
                if (requestForNewPage) {
                    hasMorePages = true;
                }
                if (items.size() == 0 && requestForNewPage == false) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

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

    /**
     * Wires paging on scroll, row taps, retry and scroll-to-top. It runs from initViews on each
     * resume, so the listeners are set again on the freshly looked-up views.
     */
    private void setListeners() { /*Listeners*/

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Number of rows up to the bottom of the screen, e.g. first visible 20 plus 8
                // visible gives 28.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // load the next page shortly before the end of the list is reached
                if (lastInScreen == totalItemCount - 9) {
                    // The position test is an exact match, e.g. with 40 rows it fires when the
                    // screen ends at row 31. hasMorePages is cleared at once so repeated scroll
                    // callbacks at that position send only one request.
                    if (hasMorePages && currentPage < totalPages) {
                        hasMorePages = false;
                        requestSearch(false, true, searchText);
                    }
                }

                // The scroll-to-top button hides at the very end of the list and near the top
                // (screen ending at row 10 or earlier), and shows in between.
                if (lastInScreen == totalItemCount) {
                    scrollToTopButton.setVisibility(View.GONE);
                } else {
                    if (lastInScreen > 10) {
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

                // Header rows are subtracted so position indexes items; the row's user id builds
                // the company page URL.
                CompanyItem item = items.get(position - listView.getHeaderViewsCount());

                Intent intent = new Intent(context, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.server_url) + "/user/" + item.getUserId() + "/");
                intent.putExtra("pageMode", "company");
                context.startActivity(intent);

            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry always restarts from the first page, clearing any rows already loaded.
                requestSearch(true, false, searchText);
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
     * Appends one CompanyItem per entry of the data array, reading each entry's user_infos object,
     * then shows the list with a new adapter over the whole items list. A JSONException stops at
     * the bad entry: earlier entries stay added, later ones are skipped, and the list is still
     * shown.
     */
    private void bindCompanies(JSONArray manage_data) {

        try {
            int length = manage_data.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {

                    Log.e("SearchCompaniesFrag", "manage_data: " + manage_data.getJSONObject(i).toString());
                    int userId = Integer.parseInt(manage_data.getJSONObject(i).getJSONObject("user_infos").getString("user_id"));
                    String userName = manage_data.getJSONObject(i).getJSONObject("user_infos").getString("name");
                    String encrypt_id = manage_data.getJSONObject(i).getJSONObject("user_infos").get("encrypt_id").toString();
                    String profileImage = "";


                    // A "null" avatar leaves profileImage empty; a value containing "https" is
                    // used as is, and anything else is treated as a path under server_url, e.g.
                    // "img/a.png" becomes server_url + "/img/a.png".
                    if (!manage_data.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contentEquals("null")) {

                        if (manage_data.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contains("https")) {
                            profileImage = manage_data.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                        } else {
                            profileImage = context.getResources().getString(R.string.server_url) + "/" + manage_data.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                        }
                    }

                    // No amount is read from the response; every row gets an empty string.
                    String recommendAmount = "";

                    items.add(new CompanyItem(userId, userName, recommendAmount, profileImage, encrypt_id));

                }
            }
        } catch (JSONException e) {
            Log.e("SearchCompaniesFrag", "manage_data: ", e);
        }

        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        // The new adapter wraps the same items list, so it shows every page loaded so far.
        companyAdapter = new FavoriteSearchAdapter(context, items);
        companyAdapter.notifyDataSetChanged();
        listView.setAdapter(companyAdapter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible row so onResume can scroll back to it when it restores the list.
        savedFirstPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity().getIntent().getExtras() != null) {
            searchText = getActivity().getIntent().getExtras().getString("text");
        }

        initViews(rootView);

        // A kept list is shown again without a request, with the adapter reattached and the saved
        // row restored; only an empty list triggers a fresh first-page search.
        if (items.size() > 0) {
            progressBar.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            companyAdapter.notifyDataSetChanged();
            listView.setAdapter(companyAdapter);
            listView.setSelection(savedFirstPosition);
        } else {
            requestSearch(true, false, searchText);
        }

    }
}
