/*
 * Shows the profiles the user follows as a paged list fetched from the favorite_users endpoint,
 * and opens a followed profile in the in-app WebView when it is tapped. Each onResume calls
 * setupViews to bind views and listeners, then either shows the kept rows again or calls
 * loadFavorites with reload set. The reply listener passes each non-empty page to parseFavorites,
 * which appends CompanyItem rows and binds a new adapter. The listener then records the server's
 * page number and page count. The scroll listener requests the next page when the visible end sits
 * exactly nine entries from the bottom, while hasMore is true and pages remain.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.CompanyItem;
import app.ui.FavoriteSearchAdapter;
import session.SessionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.R;
import com.zalromex.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * items persists across view rebuilds, so a resume can show it without a request. hasMore,
 * currentPage and pageCount together decide whether a scroll fetches more.
 */
public class FavoriteCompaniesFragment extends Fragment {
    private ListView listView;
    private LinearLayout emptyLayout, errorLayout;
    private Context context;
    private ProgressBar progressBar;
    private FloatingActionButton scrollToTopButton;
    private ArrayList items = new ArrayList();
    private FavoriteSearchAdapter adapter;
    private boolean hasMore=false;
    private int currentPage = 0;
    private Button retryButton;
    private int pageCount = 0;
    private int savedScrollPosition;
    private SessionManager tokenStore;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private RequestQueue requestQueue;

    /**
     * This runs on each resume. The empty panel shows only its text, with its image and button
     * hidden, and the header shows only its title, with every action card hidden.
     */
    private void setupViews(View view){
        context = getContext();
        tokenStore = new SessionManager(context);
        refreshLayout = view.findViewById(R.id.main_swipe_refresh);
        listView = view.findViewById(R.id.main_listView);
        view.findViewById(R.id.app_bar).setVisibility(View.GONE);
        listView.setDivider(null);
        progressBar = view.findViewById(R.id.custom_progressBar);
        scrollToTopButton = view.findViewById(R.id.main_move_to_top_button);
        scrollToTopButton.setVisibility(View.GONE);

        emptyLayout = view.findViewById(R.id.no_record_linear_layout);
        ImageView emptyImageView = view.findViewById(R.id.no_record_custom_ImageView);
        Button emptyButton = view.findViewById(R.id.no_record_custom_button);
        TextView emptyText = view.findViewById(R.id.no_record_custom_TextView_text);
        emptyImageView.setVisibility(View.GONE);
        emptyButton.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        emptyText.setText("شما هیچ صفحه‌ای را دنبال نمی‌کنید.");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listHeaderView = inflater.inflate(R.layout.custom_header_list_user_activity,null);

        TextView titleTextView = listHeaderView.findViewById(R.id.custom_header_user_activity_title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText("مراکز دنبال شده");

        (listHeaderView.findViewById(R.id.custom_header_user_activity_card_sell_list)).setVisibility(View.GONE);
        (listHeaderView.findViewById(R.id.custom_header_user_activity_card_buy_list)).setVisibility(View.GONE);
        (listHeaderView.findViewById(R.id.custom_header_user_activity_card_message)).setVisibility(View.GONE);
        (listHeaderView.findViewById(R.id.custom_header_user_activity_card_favorite_list_sell)).setVisibility(View.GONE);
        (listHeaderView.findViewById(R.id.custom_header_user_activity_card_favorite_list_buy)).setVisibility(View.GONE);
        // The header is added only once per list view, so later resumes do not stack headers. The
        // freshly inflated copy is then unused.
        if (listView.getHeaderViewsCount() == 0){listView.addHeaderView(listHeaderView,null,false);}

        errorLayout = view.findViewById(R.id.main_no_connection_linear_layout);
        retryButton = view.findViewById(R.id.main_noConnection_retry_button);
        errorLayout.setVisibility(View.GONE);

        setupListeners();
    }

    /**
     * reload clears the rows and paging and shows the spinner. loadMore adds
     * /izpage-(currentPage+1), so after page 2 it asks for page 3. It also clears hasMore until
     * the reply arrives.
     */
    private void loadFavorites(boolean reload,boolean loadMore){
        // The queue is built once on the application context and reused until onDestroy stops it.
        if (requestQueue == null){requestQueue = Volley.newRequestQueue(context.getApplicationContext());}
        RequestQueue queue = requestQueue;
        String url = getResources().getString(R.string.domain) + "/api/favorite_users";
        if (loadMore){hasMore = false;url += "/izpage-"+(currentPage+1);}
        if (reload){
            items.clear(); currentPage=0; pageCount=0;

            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        Response.Listener  listener_ = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }
            public void handleResponse(String response_) {
                try{
                    JSONObject response = new JSONObject(response_);
                    if (response.getString("response").contentEquals("success")){
                        if (response.getJSONObject("data").getJSONArray("favorite_users").length()>0){
                            // A first-load reply replaces whatever rows exist, and a load-more
                            // reply appends to them.
                            if (!loadMore){items.clear();}
                            parseFavorites(response.getJSONObject("data").getJSONArray("favorite_users"));
                            // The server's page number and page count gate the next page.
                            currentPage = response.getJSONObject("data").getInt("current_page_list");
                            pageCount = response.getJSONObject("data").getInt("number_of_pages");
                            hasMore = true;
                            emptyLayout.setVisibility(View.GONE);
                        }else{
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }else{
                        Log.e("FavCompaniesFrag", "onResponse: " +response.getString("error_name") );
                        // A server-side error shows the retry panel and hides the empty panel,
                        // whatever rows are already listed.
                        errorLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                }catch (JSONException e){
                    Log.e("FavCompaniesFrag", "onResponse: ",e);
                    progressBar.setVisibility(View.GONE);
                    // A parse error shows the error panel only when nothing is listed and this was
                    // not a load-more. A failed load-more is asked for again on the next scroll.
                    if (loadMore){hasMore = true;}
                    if (items.size() == 0 && !loadMore){errorLayout.setVisibility(View.VISIBLE);}
                }
            }
        };
        Response.ErrorListener error_listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FavCompaniesFrag", "onErrorResponse: ",error );
                progressBar.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                // A failed request hides the empty panel. The error panel appears only if no rows
                // exist and this was not a load-more, which is asked for again on the next scroll.
                if (loadMore){hasMore = true;}
                if (items.size() == 0 && !loadMore){errorLayout.setVisibility(View.VISIBLE);}
            }
        };
        // Method 1 is Volley's POST. The token header is read from the session when the request is
        // sent.
        Request stringRequest = new StringRequest(1,url,listener_,error_listener){
            @Override
            public Map getHeaders() {
                Map headers =  new HashMap();
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }
            @Override
            protected Map getParams() {
                Map body =  new HashMap();
                body.put("page", "1");
                return body;
            }
        };
        // The timeout comes from an integer resource, with Volley's default retry count and
        // backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void setupListeners(){
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The counters are reset and the swipe indicator dismissed at once. The reload
                // then shows the spinner and refetches the first page.
                currentPage = 0;pageCount=0;
                refreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                loadFavorites(true,false);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Fetch the next page once only nine rows are left below the visible ones.
                if(lastInScreen==totalItemCount-9){if(hasMore== true){if (currentPage<pageCount){
                    hasMore=false;loadFavorites(false,true);
                }}}
                // The button is hidden near the top (lastInScreen up to 10) or when the last entry
                // is on screen, and is shown everywhere else.
                if (lastInScreen == totalItemCount || lastInScreen <= 10){scrollToTopButton.setVisibility(View.GONE);}else{scrollToTopButton.setVisibility(View.VISIBLE);}
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count turns the list position into an index in items. The
                // header was added as not selectable, so taps on it do not reach this listener.
                CompanyItem item = (CompanyItem) items.get(position - listView.getHeaderViewsCount());
                Intent intent = new Intent(context, WebView.class);
                // The profile page URL is built from the domain and the profile id, and pageMode
                // tells the WebView screen to show it as a company page.
                intent.putExtra("url", getResources().getString(R.string.domain) + "/user/" + item.getProfileId()+"/");
                intent.putExtra("pageMode","company");
                context.startActivity(intent);
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFavorites(true,false);
            }
        });
        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setSelection(0);
            }
        });
    }

    /**
     * Each entry is read from its user_infos object. A missing field throws, which ends the loop
     * but keeps the rows already added, and the list is still shown.
     */
    private void parseFavorites(JSONArray list){
        try{
            int listLength = list.length();
            if(listLength>0){
                for (int i = 0;i < listLength;i++){
                    int userID = Integer.parseInt(list.getJSONObject(i).getJSONObject("user_infos").getString("user_id"));
                    String name = list.getJSONObject(i).getJSONObject("user_infos").getString("name");
                    String updateDate = "";
                    // A null update date becomes an empty string.
                    if (!list.getJSONObject(i).get("pu_update_date").toString().contentEquals("null")){
                        updateDate = list.getJSONObject(i).getString("pu_update_date");
                    }
                    String avatarImage = "";
                    // The avatar is kept only when it is not null and contains https. Otherwise
                    // the row gets an empty string.
                    if (!list.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contentEquals("null")){
                        if (list.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString().contains("https")){
                            avatarImage = list.getJSONObject(i).getJSONObject("user_infos").getString("info_avatar_img");
                        }
                    }
                    // The location reads as state, a spaced dash, then city.
                    String stateCityName = list.getJSONObject(i).getJSONObject("user_infos").getString("state_name") + " - " + list.getJSONObject(i).getJSONObject("user_infos").getString("city_name");
                    String encryptedID = list.getJSONObject(i).getJSONObject("user_infos").getString("encrypt_id");
                    String userLevel = list.getJSONObject(i).getJSONObject("user_infos").getString("user_level");
                    items.add(new CompanyItem(userID,name,updateDate,avatarImage,stateCityName,encryptedID,userLevel));
            }}
        }catch (JSONException e){
        Log.e("FavCompaniesFrag", "manage_data: ", e);
        }
        emptyLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // A new adapter over the same items list is bound for every page, including load-more
        // pages.
        adapter = new FavoriteSearchAdapter(context,items);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible position so onResume can scroll back to it after the views are
        // rebuilt.
        savedScrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupViews(rootView);
        // With kept rows the existing adapter is attached again, the saved position restored and
        // the spinner hidden, with no request sent.
        if(items.size() > 0){
            errorLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setSelection(savedScrollPosition);
            progressBar.setVisibility(View.GONE);
        }else{
            loadFavorites(true,false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue and clearing the field make the next load create a new one.
        if (requestQueue != null){requestQueue.stop(); requestQueue = null;}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept for setupViews, which runs from onResume.
        rootView = inflater.inflate(R.layout.fragment_simple_list,container,false);
        return rootView;
    }
}
