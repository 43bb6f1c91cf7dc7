/*
 * Shows a paged list of buy posts fetched over HTTP with Volley. Filters for category, state,
 * search text and an active-only switch sit in a list header. onResume binds the views and, when
 * no posts are held, starts three requests: the posts, the category tree (stored once in Realm)
 * and the state list (kept in memory). Each filter change calls loadPosts with bindList true,
 * which cancels pending post requests and resets the page counters; scrolling near the end calls
 * it with loadMore true to append the next page. The posts list, the page counters and
 * hasMorePages are shared by the scroll listener, the response handlers and parsePosts, and the
 * adapter reads the same posts list that parsePosts appends to. Both pickers are rows built into
 * one bottom sheet, with categoryStack recording the path through nested categories for the back
 * button.
 */
package app.dailyprices;

import app.ui.AuctionItem;
import app.ui.BaseRealmRecord;
import app.ui.DetailListAdapter;
import session.SessionManager;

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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Enter_phone_number;
import com.zalromex.Post_detail;
import com.zalromex.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyListFragment extends Fragment {
    private ListView listView;
    private Context context;
    private SwipeRefreshLayout swipeRefresh;
    private boolean hasMorePages = false;
    /**
     * Both counters are set from the server reply in parsePosts and drop to 0 on a fresh load; the
     * scroll listener compares them to decide whether another page exists.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    private View fragmentView;
    /**
     * Holds AuctionItem objects and is shared with the adapter built in parsePosts, so appending
     * here and calling notifyDataSetChanged shows the new rows; item clicks index into it after
     * subtracting the header count.
     */
    private ArrayList posts = new ArrayList();
    /**
     * First visible row, saved in onPause and restored in onResume when the posts were kept.
     */
    private int listPosition = 0;
    private ProgressBar progressBar;
    private FloatingActionButton scrollTopFab;
    private TextView searchResultText;
    private CardView categoryCard;
    private TextView categoryText;
    private CardView stateCard;
    private TextView stateText;
    private LinearLayout loadingMoreLayout;
    private TextView endOfListText;
    private LinearLayout filterContainer;
    /**
     * Path of category ids through the nested picker, starting with 0 for the root; the back
     * button pops it to go one level up.
     */
    private ArrayList<Integer> categoryStack = new ArrayList();
    private View bottomSheetView;
    private BottomSheetBehavior bottomSheet;
    private Enter_phone_number phoneHelper = new Enter_phone_number();
    /**
     * 0 means no filter: loadPosts adds the category or state segment only for ids above 0, and
     * the first row of each picker carries id 0.
     */
    private int selectedCategoryId = 0;
    private int selectedStateId = 0;
    private TextView filterTitle;
    private ImageView backButton;
    private DetailListAdapter adapter;
    private Realm realm;
    private LinearLayout emptyLayout;
    private Button retryButton;
    private ArrayList placeholderList = new ArrayList<>();
    private ArrayList placeholderList2 = new ArrayList();
    private CardView activeOnlyCard;
    private RadioButton activeOnlyRadio;
    /**
     * Parallel lists filled by loadStates, with the fixed entry at index 0 and id 0; showStates
     * reads both at the same index, so they must keep the same length.
     */
    private ArrayList stateNames = new ArrayList();
    private ArrayList stateIds = new ArrayList();
    /**
     * Sent as the search keyword of each post request; onResume replaces it with the "text" extra
     * of the activity intent whenever that intent has extras.
     */
    private String searchText = "";
    private SessionManager sessionStore;
    private boolean activeOnly = false;
    private RequestQueue requestQueue;
    private View headerView;
    private View footerView;

    /**
     * Creates the queue on first use and shares it among the three loaders; onDestroy stops it and
     * sets the field to null, so a later call builds a new one.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment host adds the returned view itself;
        // bindViews later finds every child view in it.
        fragmentView = inflater.inflate(R.layout.fragment_buy_list, container, false);
        return fragmentView;
    }

    /**
     * Fetches the state list and replaces stateNames and stateIds with it. The picker is built
     * from these lists only when the user opens it, so states that arrive late appear on the next
     * open.
     */
    private void loadStates() {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.base_url) + "/api/states/";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject jSonObject = null;
                        try {
                            jSonObject = new JSONObject(response);
                            JSONArray jSonArray = jSonObject.getJSONArray("data");
                            stateIds.clear();
                            stateNames.clear();
                            // The fixed leading entry has id 0 and clears the state filter when
                            // picked, because loadPosts skips the state segment for 0.
                            stateNames.add("همه استان ها");
                            stateIds.add(0);
                            for (int i = 0, len = jSonArray.length(); i < len; i++) {
                                stateNames.add(jSonArray.getJSONObject(i).getString("state_name"));
                                // state_id is read as a string and parsed to an Integer so that
                                // showStates can unbox it.
                                stateIds.add(Integer.valueOf(jSonArray.getJSONObject(i).getString("state_id")));
                            }
                        } catch (JSONException je) {
                            Log.e("FavBuyListFrag", "onResponse: ", je);
                            // A malformed reply hides the list and shows the empty layout; its
                            // retry button reloads posts only, not states.
                            showErrorState();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FavBuyListFrag", "onErrorResponse: ", error);
                showErrorState();
            }
        }) {
            // This request carries a hash header, and the package name and device id as form
            // parameters, all taken from the Enter_phone_number helper.
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("hash", phoneHelper.getHash(context));
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("package_name", context.getPackageName());
                params.put("device_id", phoneHelper.getDeviceId(context));
                return params;
            }
        };

        // The timeout comes from an integer resource, with Volley's default retry count and
        // backoff multiplier; the other two requests set the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.REQUEST_TIME_OUT_IN_MS),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Builds the post-list URL from path segments and then either replaces the list (bindList) or
     * appends the next page (loadMore). Filters are added only when set: for catId 5, stateId 0,
     * keyword "ab", activeOnlyFlag true and a load-more call with currentPage 2, the path ends in
     * /izcat-5/izsearch-ab/izponly-1/izpage-3. Callers pass the current filter fields each time,
     * so the server applies the filters.
     */
    private void loadPosts(final boolean bindList, final boolean loadMore, int catId, int stateId, String keyword, boolean activeOnlyFlag) {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.base_url) + "/api/agahi_list/izlist-true";
        url += "/iztype-3";
        if (catId > 0) {
            url += "/izcat-" + catId;
        }
        if (stateId > 0) {
            url += "/izstate-" + stateId;
        }
        // A keyword of one character or none is left out of the URL; longer ones are URL-encoded
        // as UTF-8 so that spaces and non-Latin letters fit in a path segment.
        if (keyword.length() > 1) {
            try {
                url += "/izsearch-" + URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (activeOnlyFlag) {
            url += "/izponly-1";
        }
        if (loadMore) {
            // Cleared before the request so the scroll listener cannot start a second page load
            // while this one is pending. It becomes true again when a non-empty page arrives or
            // the request fails with a network error.
            hasMorePages = false;
            loadingMoreLayout.setVisibility(View.VISIBLE);
            endOfListText.setVisibility(View.GONE);

            // Asks for the page after the last one parsePosts stored, so pages are requested in
            // order.
            url += "/izpage-" + (currentPage + 1);
        }

        if (bindList) {
            // Cancels every request tagged with this fragment. Only post requests get that tag,
            // below, so a reply to an older filter cannot append to the list being reset, while
            // untagged category and state requests keep running.
            queue.cancelAll(this);
            posts.clear();
            currentPage = 0;
            totalPages = 0;
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        org.json.JSONObject jSonObject;

                        try {
                            jSonObject = new org.json.JSONObject(response);
                            if (jSonObject.getString("response").contentEquals("success")) {
                                // A non-empty page is appended by parsePosts, and hasMorePages
                                // reopens the scroll trigger; whether another page really exists
                                // is then checked against currentPage and totalPages in the scroll
                                // listener.
                                if (jSonObject.getJSONObject("data").getJSONArray("ready_list_agahi").length() > 0) {
                                    parsePosts(jSonObject);
                                    hasMorePages = true;
                                } else if (loadMore) {
                                    // An empty later page only hides the footer spinner.
                                    loadingMoreLayout.setVisibility(View.GONE);
                                } else {
                                    // An empty first page clears the posts; parsePosts then shows
                                    // the list with its header (the filters) and no rows.
                                    posts.clear();
                                    currentPage = 0;
                                    totalPages = 0;
                                    parsePosts(jSonObject);
                                }
                            } else {
                                // The no_user_activity error hides the spinner and the list but
                                // leaves the empty layout off; any other error name shows the
                                // empty layout with its retry button.
                                if (jSonObject.getString("error_name").contentEquals("no_user_activity")) {
                                    showNoPosts();
                                } else {
                                    Log.e("FavBuyListFrag", "onResponse: " + jSonObject.getString("error_name"));
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException je) {
                            Log.e("FavBuyListFrag", "onResponse: ", je);
                            progressBar.setVisibility(View.GONE);
                            if (loadMore) {
                                // INVISIBLE, not GONE: a relayout would call onScroll and retry at
                                // once, again and again while the error lasts. The next scroll retries.
                                hasMorePages = true;
                                loadingMoreLayout.setVisibility(View.INVISIBLE);
                            }
                            // The empty layout appears only when a fresh load fails with nothing
                            // to show; a failed later page keeps the rows already on screen.
                            if (posts.size() == 0 && !loadMore)
                                emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FavBuyListFrag", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                if (loadMore) {
                    // A network failure on a later page reopens the scroll trigger and keeps the
                    // footer's space, the same way a malformed reply does above.
                    hasMorePages = true;
                    loadingMoreLayout.setVisibility(View.INVISIBLE);
                }
                if (posts.size() == 0 && !loadMore)
                    emptyLayout.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                // Post and category requests send the session token in the iztoken header, while
                // loadStates sends a hash header instead.
                params.put("iztoken", sessionStore.getToken());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.REQUEST_TIME_OUT_IN_MS),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Fetches every category and hands the data object to saveCategories; an error reply, a
     * malformed reply or a network failure shows the empty layout, as for the state list.
     */
    private void loadCategories() {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.base_url) + "/api/category_list/";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        org.json.JSONObject jSonObject;

                        try {
                            jSonObject = new org.json.JSONObject(response);
                            if (jSonObject.getString("response").contentEquals("success")) {
                                org.json.JSONObject dataObj = jSonObject.getJSONObject("data");
                                saveCategories(dataObj);
                            } else {
                                Log.e("response", jSonObject.getString("error_name"));
                                showErrorState();
                            }
                        } catch (JSONException je) {
                            Log.e("FavBuyListFrag", "onResponse: ", je);
                            showErrorState();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("FavBuyListFrag", "onErrorResponse: ", error);
                showErrorState();
            }
        }) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("iztoken", sessionStore.getToken());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.REQUEST_TIME_OUT_IN_MS),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Writes the categories to Realm only while the table is empty, so later runs reuse the saved
     * tree and ignore the new reply. The data object is keyed by index strings, and the loop reads
     * keys "0" up to length() minus one, skipping any key that is absent. Each category is written
     * in its own transaction; a JSON error inside one is logged there, and that transaction still
     * commits.
     */
    private void saveCategories(org.json.JSONObject categ) {
        try {
            // Opens the default Realm lazily; showCategories shares the same instance, and
            // onDestroy closes it.
            if (realm == null || realm.isClosed())
                realm = Realm.getDefaultInstance();
            if (realm.where(BaseRealmRecord.class).findAll().size() == 0) {

                for (int i = 0; i < categ.length(); i++) {

                    if (categ.has("" + i)) {
                        final org.json.JSONObject item = categ.getJSONObject("" + i);
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm r) {

                                BaseRealmRecord category = r.createObject(BaseRealmRecord.class);
                                try {
                                    category.setId(Integer.valueOf(item.getString("cat_id")));
                                    category.setName(item.getString("cat_name"));
                                    // A JSON null parent prints as "null", so such categories get
                                    // group 0, which makes them the top level that
                                    // showCategories(0) lists.
                                    if (!item.get("cat_parent").toString().contentEquals("null"))
                                        category.setGroup(Integer.valueOf(item.getString("cat_parent")));
                                    else
                                        category.setGroup(0);

                                } catch (JSONException j) {
                                    Log.e("FavBuyListFrag", "execute: ", j);
                                }
                            }
                        });
                    }
                }

            }
        } catch (JSONException j) {
            Log.e("FavBuyListFrag", "manage_categories_data: ", j);
        }
    }

    /**
     * Wires the list, the filter cards, the sheet's back button, the retry button, the
     * scroll-to-top button and the active-only card; every filter change reloads the list from
     * page 1.
     */
    private void setupListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This sum is the count of rows up to and including the last visible one, header
                // and footer rows included. The request fires once the sum reaches nine short of
                // the total or more. For example, one header, 29 posts and a footer make 31 rows,
                // so it fires when the sum reaches 22.
                int currentScrollPosition = firstVisibleItem + visibleItemCount;
                // Request the next page while nine rows are still below the visible area
                if (currentScrollPosition >= totalItemCount - 9) {
                    // Both checks are needed: hasMorePages blocks a second request while one is
                    // pending, and currentPage < totalPages stops at the last page, so at page 3
                    // of 3 nothing is requested.
                    if (hasMorePages && currentPage < totalPages) {
                        hasMorePages = false;
                        endOfListText.setVisibility(View.GONE);
                        loadingMoreLayout.setVisibility(View.VISIBLE);
                        loadPosts(false, true, selectedCategoryId, selectedStateId, searchText, activeOnly);
                    }
                }
                // Equal counters mean the last page has been loaded, so the footer swaps its
                // spinner for the end-of-list text.
                if (currentPage == totalPages) {
                    endOfListText.setVisibility(View.VISIBLE);
                    loadingMoreLayout.setVisibility(View.GONE);
                }

                // The scroll-to-top button hides at the very end of the list and whenever ten rows
                // or fewer reach the bottom of the view, near the top; it shows in between.
                if (currentScrollPosition == totalItemCount || currentScrollPosition <= 10) {
                    scrollTopFab.setVisibility(View.GONE);
                } else {
                    scrollTopFab.setVisibility(View.VISIBLE);
                }

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions count the header row, so with one header the first post row, position
                // 1, maps to index 0 of posts.
                AuctionItem post = (AuctionItem) posts.get(i - listView.getHeaderViewsCount());
                Intent it = new Intent(getActivity(), Post_detail.class);
                // The detail screen receives the item's getLabel() value, as a string, under
                // post_id.
                it.putExtra("post_id", "" + post.getLabel());
                startActivity(it);
            }
        });

        categoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening either card expands the shared bottom sheet and fills it from the root
                // level, which discards any earlier path through categories.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showCategories(0);
            }
        });
        stateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showStates(0);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going up a level happens only while the sheet shows categories, detected by the
                // title text that showCategories(0) sets, and only while the path holds more than
                // the root; otherwise the sheet collapses. For the path [0, 4, 9], a tap drops 9
                // and shows the children of 4.
                if (categoryStack.size() > 1 && filterTitle.getText().toString().contentEquals("لیست دسته بندی ها")) {
                    categoryStack.remove(categoryStack.size() - 1);
                    showCategories(categoryStack.get(categoryStack.size() - 1));
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the post request with the current filters; categories and states
                // are not reloaded here.
                loadPosts(true, false, selectedCategoryId, selectedStateId, searchText, activeOnly);
            }
        });
        scrollTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setSelection(0);
            }
        });
        activeOnlyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the radio by hand and mirrors its state in activeOnly, which loadPosts
                // turns into the izponly-1 segment.
                if (activeOnlyRadio.isChecked()) {
                    activeOnlyRadio.setChecked(false);
                    activeOnly = false;
                } else {
                    activeOnlyRadio.setChecked(true);
                    activeOnly = true;
                }
                loadPosts(true, false, selectedCategoryId, selectedStateId, searchText, activeOnly);

            }
        });

    }

    /**
     * Reads the page numbers and the posts array from the data object, turns each post into an
     * AuctionItem appended to posts, then either installs a new adapter (page 1) or refreshes the
     * existing one. A JSON error stops the loop and keeps the items added before it.
     */
    private void parsePosts(JSONObject jSonObject) {
        try {
            // Overwritten on every page, so the scroll listener always compares against the
            // server's latest numbers.
            currentPage = jSonObject.getJSONObject("data").getInt("current_page_list");
            totalPages = jSonObject.getJSONObject("data").getInt("number_of_pages");
            org.json.JSONArray tempArr = jSonObject.getJSONObject("data").getJSONArray("ready_list_agahi");
            for (int i = 0; i < tempArr.length(); i++) {
                int agahi_id = Integer.parseInt(tempArr.getJSONObject(i).getString("agahi_id"));
                String agahi_type = tempArr.getJSONObject(i).getString("agahi_type");
                String agahi_title = tempArr.getJSONObject(i).getString("agahi_title_ready");
                String agahi_status = tempArr.getJSONObject(i).getString("agahi_status_name");
                String agahi_price_value = tempArr.getJSONObject(i).getString("agahi_price_value");
                String agahi_price_unit = tempArr.getJSONObject(i).getString("agahi_price_unit");
                // Value and unit are joined only when the value is longer than one character and
                // is not the string "null": value "1500" gives "1500", a space, the unit and a
                // trailing space, while value "0" or "null" gives just the unit.
                String agahi_price = (agahi_price_value.length() > 1 && !agahi_price_value.contentEquals("null"))
                        ? (agahi_price_value + " " + agahi_price_unit + " ") : agahi_price_unit;
                String agahi_category = tempArr.getJSONObject(i).getString("agahi_cat");
                String agahi_weight = tempArr.getJSONObject(i).getString("agahi_weight");
                String agahi_weight_unit = tempArr.getJSONObject(i).getString("agahi_weight_unit");
                // Weight becomes empty when it is "-" or "null", or when its unit equals the fixed
                // label compared here; otherwise it reads as weight, space, unit, space.
                agahi_weight = (agahi_weight.contentEquals("-") || agahi_weight_unit.contentEquals("نامحدود") || agahi_weight.contentEquals("null"))
                        ? "" : (agahi_weight + " " + agahi_weight_unit + " ");
                String agahi_state = tempArr.getJSONObject(i).getString("agahi_state");
                String agahi_city = tempArr.getJSONObject(i).getString("agahi_city");
                String agahi_date_publish = tempArr.getJSONObject(i).getString("agahi_date_publish");
                String img_agahi = tempArr.getJSONObject(i).getString("img_agahi");
                Boolean markActive = false;
                // The expiry is compared with the current time in whole seconds, so the mark stays
                // active through that second; an expiry of 1000 with a clock of 999500 ms (999 s)
                // counts as active. A JSON null leaves it false.
                if (!tempArr.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null"))
                    markActive = Long.parseLong(tempArr.getJSONObject(i).get("agahi_mark_expire").toString()) >= (System.currentTimeMillis() / 1000);
                posts.add(new AuctionItem(agahi_id, agahi_type, agahi_status, agahi_title, agahi_price, agahi_category,
                        agahi_weight, "", "", agahi_state, agahi_city, agahi_date_publish, img_agahi, markActive));
            }
        } catch (JSONException j) {
            Log.wtf("Main_list -> manage_data try catch", j.getMessage());
        }
        // Page 1 builds a new adapter over the same posts list and attaches it; later pages only
        // notify the existing adapter, which works because it reads from posts.
        if (currentPage == 1) {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter = new DetailListAdapter(context, posts);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the bottom sheet with the children of category i from Realm. The first row has id 0
     * and clears the category filter; below the root, the parent itself follows as a selectable
     * row, then each child. A child with children of its own gets the expand indicator and opens
     * the next level instead of selecting. When i has no children, nothing is redrawn.
     */
    private void showCategories(int i) {
        if (realm == null || realm.isClosed())
            realm = Realm.getDefaultInstance();
        RealmResults<BaseRealmRecord> fullList = realm.where(BaseRealmRecord.class).equalTo("group", i).findAll();
        if (i == 0)
            filterTitle.setText("لیست دسته بندی ها");
        if (fullList.size() > 0) {
            bottomSheetView.setScrollY(0);
            filterContainer.removeAllViews();
            // Only the root resets the path to [0]; deeper levels push their id in addCategoryItem
            // after this call returns.
            if (i == 0) {
                categoryStack.clear();
                categoryStack.add(0);
            }
            addCategoryItem("همه دسته ها", 0, false);
            RealmResults<BaseRealmRecord> cat = realm.where(BaseRealmRecord.class).equalTo("id", i).findAll();
            if (cat.size() > 0) {
                addCategoryItem(cat.get(0).getName(), cat.get(0).getId(), false);
                Log.e("FavBuyListFrag", "provide_cats_list: " + cat.get(0).getName());
            }
            for (int j = 0, len = fullList.size(); j < len; j++) {
                // One extra query per child decides whether its row shows the expand indicator.
                RealmResults<BaseRealmRecord> temp = realm.where(BaseRealmRecord.class).equalTo("group", fullList.get(j).getId()).findAll();
                if (temp.size() > 0)
                    addCategoryItem(fullList.get(j).getName(), fullList.get(j).getId(), true);
                else
                    addCategoryItem(fullList.get(j).getName(), fullList.get(j).getId(), false);
            }
        }
    }

    /**
     * Lists every state as a selectable row. Clearing categoryStack and setting a different title
     * make the back button collapse the sheet instead of stepping through categories.
     */
    private void showStates(int a) {
        categoryStack.clear();
        filterContainer.removeAllViews();
        bottomSheetView.setScrollY(0);
        filterTitle.setText("لیست استان ها");
        for (int j = 0, len = stateIds.size(); j < len; j++) {
            addStateItem((String) stateNames.get(j), (int) stateIds.get(j));
        }
    }

    /**
     * Used for the no_user_activity reply: hides the spinner and the list but leaves the empty
     * layout as it is.
     */
    private void showNoPosts() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Called by the state and category loaders on failure: hides the list and spinner and shows
     * the empty layout with its retry button.
     */
    private void showErrorState() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one picker row, and its click listener captures label and catId. Rows with children
     * open the next level; other rows set the category filter, show the label on the header card,
     * collapse the sheet and reload from page 1.
     */
    private void addCategoryItem(String label, final int catId, final boolean hasChildren) {
        LayoutInflater vi = LayoutInflater.from(context);
        View v = vi.inflate(R.layout.layout_filter_category_item, null);

        final RelativeLayout container = v.findViewById(R.id.cat_container);
        TextView txt = v.findViewById(R.id.categpry_item);
        ImageView goInside = v.findViewById(R.id.expand_indicator);
        txt.setText(label);
        if (!hasChildren)
            goInside.setVisibility(View.INVISIBLE);
        filterContainer.addView(v);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (hasChildren) {
                    showCategories(catId);
                    // The contains check keeps the path free of duplicates when the same level is
                    // opened again.
                    if (!categoryStack.contains(catId))
                        categoryStack.add(catId);
                } else {
                    selectedCategoryId = catId;
                    categoryText.setText(label);
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    loadPosts(true, false, selectedCategoryId, selectedStateId, searchText, activeOnly);
                }
            }
        });
    }

    /**
     * Builds a state row like a category row, but never expandable; a tap sets the state filter,
     * shows the name on the state card and reloads from page 1.
     */
    private void addStateItem(final String stateName, final int stId) {
        LayoutInflater vi = LayoutInflater.from(context);
        View v = vi.inflate(R.layout.layout_filter_category_item, null);

        final RelativeLayout container = v.findViewById(R.id.cat_container);
        TextView txt = v.findViewById(R.id.categpry_item);
        ImageView goInside = v.findViewById(R.id.expand_indicator);
        txt.setText(stateName);
        goInside.setVisibility(View.INVISIBLE);
        filterContainer.addView(v);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedStateId = stId;
                stateText.setText(stateName);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                loadPosts(true, false, selectedCategoryId, selectedStateId, searchText, activeOnly);
            }
        });
    }

    /**
     * Finds all views, builds the list header and footer, then attaches the listeners. It runs on
     * every onResume, so the header and footer are inflated and added only while the list has
     * none, and the filter views are read from the saved headerView and footerView.
     */
    private void bindViews(View view) {
        context = getContext();
        sessionStore = new SessionManager(context);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh stays disabled, so the list reloads only through filters, retry and
        // onResume.
        swipeRefresh.setEnabled(false);
        listView = view.findViewById(R.id.list);
        AppBarLayout appbar = view.findViewById(R.id.appbar);
        appbar.setVisibility(View.GONE);
        listView.setDivider(null);
        progressBar = view.findViewById(R.id.loading_indicator);
        scrollTopFab = view.findViewById(R.id.top_button);
        scrollTopFab.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (listView.getHeaderViewsCount() == 0) {
            headerView = inflater.inflate(R.layout.head_buy_list_items, null);
        }
        if (listView.getFooterViewsCount() == 0) {
            footerView = inflater.inflate(R.layout.loading_footer, null);
        }
        View header = headerView;
        View footer = footerView;
        searchResultText = header.findViewById(R.id.search_results_number_text);
        searchResultText.setText("نتایج جستجو آگهی\u200cهای خرید");
        categoryCard = header.findViewById(R.id.show_category);
        categoryText = header.findViewById(R.id.category_text);
        stateCard = header.findViewById(R.id.show_states);
        stateText = header.findViewById(R.id.state_text);
        activeOnlyCard = header.findViewById(R.id.active_only_card);
        activeOnlyRadio = header.findViewById(R.id.active_only_radio);
        CardView sortCard = header.findViewById(R.id.sort_by_card);
        sortCard.setVisibility(View.GONE);
        loadingMoreLayout = footer.findViewById(R.id.loading_more_layout);
        endOfListText = footer.findViewById(R.id.list_end_text);

        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(header, null, false);
        }
        if (listView.getFooterViewsCount() == 0) {
            // The header and footer are added as not selectable, so taps on them do not reach the
            // item click listener.
            listView.addFooterView(footer, null, false);
        }

        // The empty layout starts hidden; loadPosts and the error handlers show it.
        emptyLayout = view.findViewById(R.id.empty_layout);
        retryButton = view.findViewById(R.id.empty_retry_button);
        emptyLayout.setVisibility(View.GONE);

        bottomSheetView = view.findViewById(R.id.filter_bottom_sheet);
        // The bottom sheet holds both pickers; filterContainer is emptied and refilled each time
        // one of them is shown.
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        filterContainer = view.findViewById(R.id.filter_container);
        filterTitle = view.findViewById(R.id.filter_title);
        backButton = view.findViewById(R.id.filter_back_button);
        backButton.setVisibility(View.VISIBLE);

        setupListeners();
    }

    /**
     * Reloads the search text and rebinds the views on each resume. When posts survived from
     * before, the adapter is reattached and the list jumps back to the row saved in onPause;
     * otherwise posts, categories and states are requested together.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity().getIntent().getExtras() != null)
            searchText = getActivity().getIntent().getExtras().getString("text");
        bindViews(fragmentView);
        if (posts.size() > 0) {
            progressBar.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setSelection(listPosition);
        } else {
            loadPosts(true, false, selectedCategoryId, selectedStateId, searchText, activeOnly);
            loadCategories();
            loadStates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved position counts the header, which is row 0.
        listPosition = listView.getFirstVisiblePosition();
    }

    /**
     * Stops the queue so pending replies are dropped, and clears the field so getRequestQueue
     * would make a new one; then closes the Realm opened by saveCategories or showCategories.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
