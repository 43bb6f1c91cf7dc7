/*
 * Shows a paged list of sale ads from the server with category, state and VIP-only filters, plus a
 * strip of promoted ads above the list. onResume either rebuilds the views and redisplays the ads
 * already held, or, when there are none, starts fetchAds, fetchCategories and fetchStates
 * together. fetchAds builds a path-style URL from the filter fields, and parseAds appends rows to
 * the ads list that DetailListAdapter displays. Categories are cached in Realm by saveCategories
 * and read back by showCategories to fill the bottom-sheet picker, while states stay in two
 * parallel in-memory lists. The scroll listener drives paging through loadingMore, currentPage and
 * pageCount, and each filter choice reloads from page one.
 */
package app.dailyprices;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zalromex.WebView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AuctionItem;
import app.ui.BaseRealmRecord;
import app.ui.DetailListAdapter;
import session.SessionManager;
import util.PriceFormatter;

/**
 * Filter choices, loaded ads and paging counters live in fields, so they outlast onPause and
 * onResume, while the header views and listeners are rebuilt on each resume by initViews.
 */
public class SellListFragment extends Fragment {
    private AppBarLayout appBar;
    private Button myPostsButton;
    /**
     * Gate for scroll-triggered paging. It becomes true after a page with ads is parsed or after a
     * next-page request fails, and false while a next-page request is pending or after an empty
     * next page.
     */
    private boolean loadingMore = false;
    /**
     * AuctionItem rows for the list. parseAds builds the adapter from this list and notifies it
     * after appending, and item clicks index into it after subtracting the header count.
     */
    private ArrayList ads = new ArrayList<>();
    /**
     * Path of category ids opened in the picker, starting with 0 for the root. The sheet's close
     * button pops it to step back one level.
     */
    private ArrayList categoryStack = new ArrayList<>();
    private ImageView stateIcon;
    private ImageView provinceIcon;
    private ArrayList categoryIds = new ArrayList<>();
    private LinearLayout filterList;
    private CardView allCategoriesCard;
    /**
     * Filled by fetchStates in step with stateNames. Index 0 holds id 0 for the all-states row,
     * then one entry per state in server order, and showStates reads both lists by the same index.
     */
    private ArrayList stateIds = new ArrayList<>();
    private ArrayList stateNames = new ArrayList<>();
    /**
     * 0 means no category filter, because fetchAds adds the izcat segment only for ids above 0.
     * The same rule holds for selectedStateId and izstate.
     */
    private int selectedCategoryId = 0;
    private int selectedStateId = 0;
    private TextView stateFilterText;
    private TextView headerTitle;
    private DetailListAdapter adapter;
    private LinearLayout adsContainer;
    private Context context;
    private CardView statesCard;
    private FloatingActionButton scrollTopButton;
    private View headerView;
    /**
     * Set by the toggle card. When true, fetchAds appends the izponly-1 segment.
     */
    private boolean vipOnly = false;
    /**
     * Last promoted-ads array given to showAds, kept so onResume can rebuild the strip without a
     * request.
     */
    private JSONArray vipAds = new JSONArray();
    private CardView alertCard;
    private ArrayList categoryNames = new ArrayList<>();
    private TextView provinceFilterText;
    private TextView emptyMessage;
    private RadioButton filterCheckBox;
    private Button retryButton;
    private LinearLayout emptyLayout;
    /**
     * Label written back onto the category header text in onResume when a category other than 0 is
     * selected. selectedStateName does the same for the state header.
     */
    private String selectedCategoryName = "";
    private TextView footerEmptyText;
    private TextView sheetTitle;
    private String selectedStateName = "";
    private BottomSheetBehavior bottomSheet;
    private ImageView sheetCloseButton;
    private LinearLayout loadingFooter;
    private View bottomSheetView;
    private CardView secondaryCard;
    private View extraHeaderView;
    private ListView listView;
    private SessionManager tokenStore;
    private CardView toggleCard;
    /**
     * Page numbers reported by the server, set in parseAds and reset to 0 on refresh. Scrolling
     * asks for another page only while currentPage is below pageCount.
     */
    private int currentPage = 0;
    private View rootView;
    /**
     * Supplies the hash header and device id that fetchStates sends.
     */
    private Enter_phone_number phoneHelper = new Enter_phone_number();
    private View billboardView;
    private int pageCount = 0;
    /**
     * Opened and closed inside each call of saveCategories and showCategories rather than held
     * open between calls.
     */
    private Realm realm;
    /**
     * Created lazily by getRequestQueue and shared by all three fetch methods. onDestroy stops it
     * and clears it.
     */
    private RequestQueue requestQueue;
    private int scrollPosition;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Appends one row to the picker. A row with children opens that level and records its id on
     * categoryStack. A leaf row applies the category filter, writes its name into the category
     * header, collapses the sheet and reloads from page one.
     */
    private void addCategoryItem(final String name, final int categoryId, final boolean hasChildren) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.category_spinner_item, null);
        RelativeLayout layout =  itemView.findViewById(R.id.loc_list_item);
        TextView textView = itemView.findViewById(R.id.loc_list_item_text);
        ImageView imageView = itemView.findViewById(R.id.loc_list_item_icon);
        textView.setText(name);
        // Leaf items hide the arrow icon with View.INVISIBLE rather than GONE, so their labels
        // stay aligned with items that show it.
        if (!hasChildren) {
            imageView.setVisibility(View.INVISIBLE);
        }
        filterList.addView(itemView);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (hasChildren) {
                    showCategories(categoryId);
                    // showCategories runs before the push. The contains check means tapping the
                    // same parent twice leaves one entry, so each close tap still steps back
                    // exactly one level.
                    if (!categoryStack.contains(categoryId)) {
                        categoryStack.add(categoryId);
                    }
                } else {
                    selectedCategoryId = categoryId;
                    // stateFilterText is bound to the category header text in initViews. Setting
                    // it fires the TextWatcher from setupListeners, which recolors the header to
                    // mark an active filter.
                    stateFilterText.setText(name);
                    selectedCategoryName = name;
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    fetchAds(true, false, selectedCategoryId, selectedStateId, vipOnly);
                }
            }
        });
    }

    /**
     * State rows never have children, so the arrow is always hidden and a tap applies the filter
     * at once. The first row carries id 0, so picking it clears the state filter.
     */
    private void addStateItem(final String name, final int stateId) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.category_spinner_item, null);
        RelativeLayout layout = itemView.findViewById(R.id.loc_list_item);
        TextView textView = itemView.findViewById(R.id.loc_list_item_text);
        ImageView imageView = itemView.findViewById(R.id.loc_list_item_icon);
        textView.setText(name);
        imageView.setVisibility(View.INVISIBLE);
        filterList.addView(itemView);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedStateId = stateId;
                provinceFilterText.setText(name);
                selectedStateName = name;
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                fetchAds(true, false, selectedCategoryId, selectedStateId, vipOnly);
            }
        });
    }

    /**
     * Inflates one two-column row for the promoted strip and adds it to adsContainer. The
     * right-hand slot always takes the first ad. A null postId2 hides the left-hand slot with
     * INVISIBLE, so the lone ad keeps its place in the row.
     */
    private void addAdRow(final String postId, String imageUrl, String priceText, String description, String userInfo,
                          final String postId2, String imageUrl2, String priceText2, String description2, String userInfo2) {
        View adView = LayoutInflater.from(context).inflate(R.layout.one_line_of_ads, null, false);

        // First ad
        LinearLayout firstAdLayout = adView.findViewById(R.id.oneLine_ad_big_right);
        ImageView firstAdImage = adView.findViewById(R.id.oneLine_ad_img_right);
        TextView firstAdPrice = adView.findViewById(R.id.oneLine_ad_price_right);
        TextView firstAdDescription = adView.findViewById(R.id.oneLine_ad_description_right);
        TextView firstAdUserInfo = adView.findViewById(R.id.oneLine_ad_user_data_right);
        Picasso.get().load(imageUrl).into(firstAdImage);
        firstAdPrice.setText(priceText);
        // Text longer than 35 characters is cut to its first 35 plus "...". A 50-character title
        // therefore shows 35 characters and the ellipsis, and one of 35 or fewer shows unchanged.
        firstAdDescription.setText(description.length() > 35 ? description.substring(0, 35) + "..." : description);
        firstAdUserInfo.setText(userInfo);
        firstAdLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping opens Post_detail with the ad id in the post_id extra, the same extra
                // the list's item click sends.
                Intent intent = new Intent(SellListFragment.this.context, Post_detail.class);
                intent.putExtra("post_id", postId);
                SellListFragment.this.context.startActivity(intent);
            }
        });

        // Second ad
        LinearLayout secondAdLayout = adView.findViewById(R.id.oneLine_ad_big_left);
        ImageView secondAdImage = adView.findViewById(R.id.oneLine_ad_img_left);
        TextView secondAdPrice = adView.findViewById(R.id.oneLine_ad_price_left);
        TextView secondAdDescription = adView.findViewById(R.id.oneLine_ad_description_left);
        TextView secondAdUserInfo = adView.findViewById(R.id.oneLine_ad_user_data_left);
        // Only postId2 is tested. When it is set, the other second-slot values must be non-null,
        // since description2.length() is called on it.
        if (postId2 != null) {
            Picasso.get().load(imageUrl2).into(secondAdImage);
            secondAdPrice.setText(priceText2);
            secondAdDescription.setText(description2.length() > 35 ? description2.substring(0, 35) + "..." : description2);
            secondAdUserInfo.setText(userInfo2);
            secondAdLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(SellListFragment.this.context, Post_detail.class);
                    intent.putExtra("post_id", postId2);
                    SellListFragment.this.context.startActivity(intent);
                }
            });
        } else {
            secondAdLayout.setVisibility(View.INVISIBLE);
        }

        adsContainer.addView(adView);
    }

    /**
     * Binds every view from the root layout and three freshly inflated layouts, then attaches
     * listeners. It runs on each onResume, so header views and listeners are new objects every
     * time while the ListView itself is reused.
     */
    private void initViews(View view) {
        this.context = getActivity();
        this.tokenStore = new SessionManager(this.context);
        this.swipeRefresh =  view.findViewById(R.id.auction_refresh);
        this.appBar = view.findViewById(R.id.auction_md_appbar_bs);
        // The app bar and the scroll-to-top button start hidden. onScroll later decides when the
        // button shows.
        appBar.setVisibility(View.GONE);
        this.listView = view.findViewById(R.id.auction_list);
        listView.setDivider(null);
        this.progressBar = view.findViewById(R.id.auction_loader);
        this.scrollTopButton = view.findViewById(R.id.auction_scroll_to_top);
        scrollTopButton.setVisibility(View.GONE);

        //getting layouts
        LayoutInflater itemLayout = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // headerView holds the filter cards. billboardView holds the promoted strip and becomes
        // the second header only through showAds.
        headerView = itemLayout.inflate(R.layout.md_main_header, null);
        billboardView = itemLayout.inflate(R.layout.oneline_of_ads, null);
        // The footer holds the loading spinner and the end-of-list text that onScroll and fetchAds
        // toggle.
        View footerView = itemLayout.inflate(R.layout.footer_progress, null);

        this.headerTitle =  headerView.findViewById(R.id.md_header_title);
        headerTitle.setText("آگهی های فروش بازار نمونه");
        this.allCategoriesCard = headerView.findViewById(R.id.md_category_header);
        this.stateFilterText = headerView.findViewById(R.id.md_category_header_text);
        this.stateIcon = headerView.findViewById(R.id.md_category_header_icon);
        this.statesCard = headerView.findViewById(R.id.md_province_header);
        this.provinceFilterText = headerView.findViewById(R.id.md_province_header_text);
        this.provinceIcon = headerView.findViewById(R.id.md_province_header_icon);
        this.toggleCard = headerView.findViewById(R.id.md_toggle_filter);
        this.filterCheckBox = headerView.findViewById(R.id.md_toggle_filter_check_btn);
        this.secondaryCard = headerView.findViewById(R.id.md_language_header);
        this.alertCard = headerView.findViewById(R.id.md_alert_header);
        CardView cardView = headerView.findViewById(R.id.md_subscribe_header);
        // The subscribe card in the header is always hidden here.
        cardView.setVisibility(View.GONE);
        this.myPostsButton = billboardView.findViewById(R.id.oneLine_alert_button);
        this.adsContainer = billboardView.findViewById(R.id.oneLine_ads_container);
        // Adding only when none are present stops duplicate header or footer rows when this runs
        // again on the same list. onPause removes the headers, so they are re-added here.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView, null, false);
        }
        // onPause never removes footers, so after the first run this block is skipped.
        // loadingFooter and footerEmptyText then keep pointing at the first footer's views, which
        // stay attached.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView, null, false);
            this.loadingFooter = footerView.findViewById(R.id.footer_progress_bar_layout);
            this.footerEmptyText = footerView.findViewById(R.id.footer_progress_bar_empty_msg);
        }

        this.emptyLayout =  view.findViewById(R.id.md_empty_view);
        this.retryButton =  view.findViewById(R.id.md_empty_view_retry);
        this.emptyMessage =  view.findViewById(R.id.md_empty_view_text);
        emptyLayout.setVisibility(View.GONE);
        this.bottomSheetView = view.findViewById(R.id.md_filter_modal);
        // The behavior attached to the filter modal is driven by the cards, rows and close button
        // through STATE_EXPANDED and STATE_COLLAPSED.
        this.bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        this.filterList =  view.findViewById(R.id.md_filter_list);
        this.sheetTitle =  view.findViewById(R.id.md_filter_modal_title);
        this.sheetCloseButton =  view.findViewById(R.id.md_filter_modal_icon);
        this.sheetCloseButton.setVisibility(View.VISIBLE);
        // Listeners are attached last because they reference the views bound above.
        setupListeners();
    }

    /**
     * Loads the state list for the state picker. It sends package_name and device_id as POST form
     * fields plus a hash header, and allows one retry.
     */
    private void fetchStates() {
        RequestQueue requestQueue = getRequestQueue();
        String stateApiUrl = getResources().getString(R.string.base_url) + "/api/states/";

        StringRequest stateRequest = new StringRequest(Request.Method.POST, stateApiUrl,
                new Response.Listener<String>() {
                    public void handleResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONArray dataArray = jsonResponse.getJSONArray("data");
                            // Both lists are cleared before refilling, so a second response
                            // replaces the entries instead of appending to them. The all-states
                            // entry with id 0 always goes first.
                            stateIds.clear();
                            stateNames.clear();
                            stateNames.add("همه استان ها");
                            stateIds.add(0);
                            int dataLength = dataArray.length();
                            for (int i = 0; i < dataLength; i++) {
                                stateNames.add(dataArray.getJSONObject(i).getString("state_name"));
                                // state_id arrives as a string and is parsed to an Integer, which
                                // showStates later casts back from the raw list.
                                stateIds.add(Integer.valueOf(dataArray.getJSONObject(i).getString("state_id")));
                            }
                        } catch (JSONException e) {
                            Log.e("SellListFragment", "onResponseState: ", e);
                            // A malformed reply shows the shared error view. The retry button then
                            // calls only fetchAds, so the state list is not reloaded by it.
                            showError();
                        }
                    }

                    @Override
                    public void onResponse(String stringResponse) {
                        // onResponse only forwards to handleResponse, which holds the parsing.
                        handleResponse(stringResponse);
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("SellListFragment", "onErrorResponse: " + error.toString());
                showError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("hash", phoneHelper.getHash(context));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("package_name", context.getPackageName());
                params.put("device_id", phoneHelper.getDeviceId(context));
                return params;
            }
        };
        stateRequest.setRetryPolicy(new DefaultRetryPolicy(this.context.getResources().getInteger(R.integer.connection_time_out),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stateRequest);
    }

    /**
     * Builds the list URL from the filter arguments and posts it. refresh clears the ads, vipAds
     * and paging and shows the center spinner. loadingMoreAds asks for currentPage + 1 and shows
     * the footer spinner. Every caller passes exactly one of the two flags as true.
     */
    private void fetchAds(boolean refresh, boolean loadingMoreAds, int categoryId, int stateId, boolean vipOnly) {
        RequestQueue requestQueue = getRequestQueue();
        String baseUrl = getResources().getString(R.string.base_url) + "/api/agahi_list_optimized/izlist-true";
        String additionalParams = "/iztype-1";
        String fullUrl;

        // Segments are appended in a fixed order: type, category, state, VIP, then page. For
        // example, categoryId 12, stateId 0, vipOnly true and a next-page call with currentPage 2
        // give base_url +
        // /api/agahi_list_optimized/izlist-true/iztype-1/izcat-12/izponly-1/izpage-3.
        if (categoryId > 0) {
            fullUrl = additionalParams + "/izcat-" + categoryId;
        } else {
            fullUrl = additionalParams;
        }
        fullUrl = fullUrl + (stateId > 0 ? "/izstate-" + stateId : "");
        fullUrl = fullUrl + (vipOnly ? "/izponly-1" : "");
        baseUrl = baseUrl + fullUrl;
        if (loadingMoreAds) {
            // loadingMore stays false until the reply arrives, so scroll events fired meanwhile
            // cannot start a duplicate page request.
            loadingMore = false;
            footerEmptyText.setVisibility(View.GONE);
            loadingFooter.setVisibility(View.VISIBLE);
            baseUrl = baseUrl + "/izpage-" + (currentPage + 1);
        }
        // Hiding the list during a refresh keeps stale rows out of view until parseAds receives
        // page 1 and shows the list again.
        if (refresh) {
            ads.clear();
            this.vipAds = new JSONArray();
            currentPage = 0;
            pageCount = 0;
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl, new Response.Listener<String>() {
            public void handleResponse(String jsonResponseStr) {
                try {
                    JSONObject jsonResponse = new JSONObject(jsonResponseStr);
                    // Any response value other than success goes to the error_name branches below.
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        JSONArray mainAds = jsonResponse.getJSONObject("data").getJSONArray("ready_list_agahi");
                        // An empty first page clears everything and shows the no-results view,
                        // whose button then resets the filters; an empty next page keeps the rows.
                        if (mainAds.length() > 0) {
                            parseAds(jsonResponse);
                            loadingMore = true;
                            JSONArray vipAds;
                            // Choice of promoted ads: the super-VIP list is used when it is
                            // non-empty, otherwise the VIP list, otherwise an empty array, which
                            // makes showAds remove the strip.
                            if (jsonResponse.getJSONObject("data").getJSONArray("super_vip_agahi_list").length() > 0) {
                                vipAds = jsonResponse.getJSONObject("data").getJSONArray("super_vip_agahi_list");
                            } else if (jsonResponse.getJSONObject("data").getJSONArray("vip_agahi_list").length() > 0) {
                                vipAds = jsonResponse.getJSONObject("data").getJSONArray("vip_agahi_list");
                            } else {
                                vipAds = new JSONArray();
                            }
                            SellListFragment.this.vipAds = vipAds;
                            showAds(vipAds);
                        } else if (loadingMoreAds) {
                            loadingFooter.setVisibility(View.GONE);
                        } else {
                            ads.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            currentPage = 0;
                            pageCount = 0;
                            showNoResults();
                        }
                    } else if (!jsonResponse.getString("error_name").contentEquals("no_user_activity")) {
                        Log.e("SellListFragment", "onResponse: " + jsonResponse.getString("error_name"));
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        showNoResults();
                    }
                    // Reached after every branch that parsed without an exception, so the center
                    // spinner always ends hidden.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e("SellListFragment", "onResponse: ", e);
                    progressBar.setVisibility(View.GONE);
                    // The empty view appears only when no rows are held and this was not a
                    // next-page request. A failed next page leaves the rows in view.
                    if (ads.size() == 0 && !loadingMoreAds) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the server sent a body, it is logged as UTF-8 text before the Volley error
                // itself.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    try {
                        String jsonError = new String(networkResponse.data, "UTF-8");
                        Log.e("SellListFragment", "onErrorResponse: " + jsonError);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("SellListFragment", "onErrorResponse: ", e);
                    }
                }
                Log.e("SellListFragment", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                if (ads.size() == 0 && !loadingMoreAds) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                if (loadingMoreAds) {
                    // INVISIBLE, not GONE: a relayout would call onScroll and retry at once, again
                    // and again while the error lasts. The next scroll retries.
                    loadingMore = true;
                    loadingFooter.setVisibility(View.INVISIBLE);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The session token from SessionManager goes in the iztoken header.
                // fetchCategories sends the same header, while fetchStates sends a hash header
                // instead.
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }
        };
        // The timeout comes from the connection_time_out integer resource, with Volley's default
        // retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(this.context.getResources().getInteger(R.integer.connection_time_out),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Posts for the category tree and hands the data object to saveCategories, which writes to
     * Realm only when the cache is empty. Failures show the error view, and the retry button does
     * not call this again.
     */
    private void fetchCategories() {
        RequestQueue requestQueue = getRequestQueue();
        String categoryApiUrl = getResources().getString(R.string.base_url) + "/api/category_list/";

        StringRequest categoryRequest = new StringRequest(Request.Method.POST, categoryApiUrl,
                new Response.Listener<String>() {
                    public void handleResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.getString("response").contentEquals("success")) {
                                JSONObject dataObject = jsonResponse.getJSONObject("data");
                                saveCategories(dataObject);
                            } else {
                                Log.e("response", jsonResponse.getString("error_name"));
                                showError();
                            }
                        } catch (JSONException e) {
                            Log.e("SellListFragment", "onResponse: ", e);
                            showError();
                        }
                    }

                    @Override
                    public void onResponse(String stringResponse) {
                        handleResponse(stringResponse);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    try {
                        String jsonError = new String(networkResponse.data, "UTF-8");
                        Log.e("SellListFragment", "onErrorResponseCategory: " + jsonError);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("SellListFragment", "onErrorResponseCategory: ", e);
                    }
                }
                Log.e("SellListFragment", "onErrorResponse: ", error);
                // Network failures and server errors both end in showError, which replaces the
                // list with the retry view.
                showError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }
        };
        categoryRequest.setRetryPolicy(new DefaultRetryPolicy(this.context.getResources().getInteger(R.integer.connection_time_out),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(categoryRequest);
    }

    /**
     * Rebuilds the promoted strip from a JSON array, two ads per row. A non-empty array clears
     * adsContainer, refills it and adds billboardView as the second header if needed. An empty
     * array removes billboardView from the list.
     */
    private void showAds(JSONArray ads) {
        JSONObject firstAd,secondAd;
        int adsLength = ads.length();
        if (adsLength > 0) {
            try {
                this.adsContainer.removeAllViews();

                //if we have odd numbers of ads
                if (adsLength % 2 != 0) {
                    // Odd count, for example 5: i takes 0 and 2, stopping before 4 because 4 < 4
                    // fails, which pairs indexes 0-1 and 2-3. The last ad, index 4, then gets a
                    // row of its own with the second slot hidden.
                    for (int i = 0; i < adsLength - 1; i += 2) {
                        firstAd = ads.getJSONObject(i);
                        secondAd =  ads.getJSONObject(i + 1);
                        this.addAdRow(
                                firstAd.getString("agahi_id"),//post id 1
                                firstAd.get("img_agahi").toString(),//image 1
                                firstAd.getString("agahi_mobile"),//mobile 1
                                firstAd.getString("agahi_title"),//title 1
                                firstAd.getString("user_name") + " " + firstAd.getString("user_lname"),//user info 1
                                secondAd.getString("agahi_id"),//post id 2
                                secondAd.get("img_agahi").toString(),//image 2
                                secondAd.getString("agahi_mobile"),//mobile 2
                                secondAd.getString("agahi_title"),//title 2
                                secondAd.getString("user_name") + " " + secondAd.getString("user_lname") );//user info 2
                    }
                    firstAd =  ads.getJSONObject(adsLength - 1);
                    addAdRow(
                            firstAd.getString("agahi_id"),//post id
                            firstAd.get("img_agahi").toString(),//image
                            firstAd.getString("agahi_mobile"),//mobile
                            firstAd.getString("agahi_title"),//title
                            firstAd.getString("user_name") + " " + firstAd.getString("user_lname"),//user info
                            null,
                            null,null,null,null
                    );
                } else {
                    // Even count, for example 4: pairs 0-1 and 2-3. i + 1 always stays in range
                    // because the length is even.
                    for (int i = 0; i < adsLength; i += 2) {
                        firstAd = ads.getJSONObject(i);
                        secondAd =  ads.getJSONObject(i + 1);
                        this.addAdRow(
                                firstAd.getString("agahi_id"),//post id 1
                                firstAd.get("img_agahi").toString(),//image 1
                                firstAd.getString("agahi_mobile"),//mobile 1
                                firstAd.getString("agahi_title"),//title 1
                                firstAd.getString("user_name") + " " + firstAd.getString("user_lname"),//user info 1
                                secondAd.getString("agahi_id"),//post id 2
                                secondAd.get("img_agahi").toString(),//image 2
                                secondAd.getString("agahi_mobile"),//mobile 2
                                secondAd.getString("agahi_title"),//title 2
                                secondAd.getString("user_name") + " " + secondAd.getString("user_lname"));//user info 2
                    }
                }//end else
                // A header count of 1 means only headerView is attached. The check keeps
                // billboardView from being added twice when showAds runs again for each page.
                if (this.listView.getHeaderViewsCount() == 1) {
                    this.listView.addHeaderView(this.billboardView, null, false);
                }
            } catch (JSONException e) {
                // A JSON error partway through leaves the rows already added in the container, and
                // billboardView is not attached in that run.
                Log.e("SellListFragment", "manage_billboard_data: ", e);
            }
        } else {
            this.listView.removeHeaderView(this.billboardView);
        }
    }


    /**
     * Caches categories in Realm only when no BaseRealmRecord exists yet, so later calls leave the
     * cache unchanged. The data object is keyed by string indexes, and the loop tries keys "0" up
     * to the key count minus one.
     */
    private void saveCategories(JSONObject dataObject) {
        try {
            this.realm = Realm.getDefaultInstance();
            RealmResults allCategories = this.realm.where(BaseRealmRecord.class).findAll();
            if (allCategories.size() == 0) {
                int openParentCount = dataObject.length();
                for (int i = 0; i < openParentCount; i++) {
                    // has() skips an index that is absent instead of throwing from getJSONObject.
                    if (dataObject.has("" + i)) {
                        final JSONObject categoryObj = dataObject.getJSONObject("" + i);
                        // One transaction per category. cat_id is stored via setId and
                        // cat_parent via setGroup.
                        this.realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                BaseRealmRecord categoryRecord = realm.createObject(BaseRealmRecord.class);
                                try {
                                    categoryRecord.setId(Integer.valueOf(categoryObj.getString("cat_id")));
                                    categoryRecord.setName(categoryObj.getString("cat_name"));
                                    // A JSON null parent stringifies to "null" and is stored as
                                    // group 0. That marks a top-level category, which
                                    // showCategories(0) lists.
                                    if (!categoryObj.get("cat_parent").toString().contentEquals("null")) {
                                        categoryRecord.setGroup(Integer.valueOf(categoryObj.getString("cat_parent")));
                                    } else {
                                        categoryRecord.setGroup(0);
                                    }
                                } catch (JSONException e) {
                                    Log.e("SellListFragment", "execute: ", e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("SellListFragment", "manage_categories_data: ", e);
        }
        // The instance opened above is closed on both paths, including after a JSON error in the
        // outer loop.
        this.realm.close();
    }

    /**
     * Attaches every header, list, sheet and button listener. initViews calls it, so each resume
     * attaches listeners to the newly inflated header views.
     */
    private void setupListeners() {
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The swipe spinner is stopped at once because the center progress bar shown by
                // fetchAds's refresh branch indicates the load instead.
                SellListFragment.this.currentPage = 0;
                SellListFragment.this.pageCount = 0;
                swipeRefresh.setRefreshing(false);
                listView.setVisibility(View.GONE);
                fetchAds(true, false, selectedCategoryId, selectedStateId, vipOnly);
            }
        });
        this.myPostsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webViewIntent = new Intent(SellListFragment.this.context, WebView.class);
                // Opens the WebView screen on the user's ad-list page under base_url, tagged with
                // pageMode user_posts.
                webViewIntent.putExtra("url", getResources().getString(R.string.base_url) + "/profile/myagahi/izstatus-a/");
                webViewIntent.putExtra("pageMode", "user_posts");
                SellListFragment.this.getActivity().startActivity(webViewIntent);
            }
        });
       this.stateFilterText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!s.toString().contentEquals("دسته\u200cبندی\u200cها") && !s.toString().contentEquals("همه دسته ها")) {
                    stateFilterText.setTextColor(SellListFragment.this.context.getResources().getColor(R.color.icons));
                    stateIcon.setImageResource(R.drawable.ic_local_disable);
                } else {
                    stateFilterText.setTextColor(SellListFragment.this.context.getResources().getColor(R.color.md_orange_900));
                    stateIcon.setImageResource(R.drawable.ic_local_offer_orange_400_18dp);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.provinceFilterText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Same rule as the category header: the two default province labels show orange,
                // and any chosen state name shows the active style.
                if (!s.toString().contentEquals("استان") && !s.toString().contentEquals("همه استان ها")) {
                    provinceFilterText.setTextColor(SellListFragment.this.context.getResources().getColor(R.color.icons));
                    provinceIcon.setImageResource(R.drawable.ic_location_disable);
                } else {
                    provinceFilterText.setTextColor(SellListFragment.this.context.getResources().getColor(R.color.md_orange_900));
                    provinceIcon.setImageResource(R.drawable.ic_location_orange_400_18dp);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int visibleItemIndex = firstVisibleItem + visibleItemCount;
                // request the next page when the last visible row is within nine rows of the end
                if (visibleItemIndex >= (totalItemCount - 9) && SellListFragment.this.loadingMore
                        && SellListFragment.this.currentPage < SellListFragment.this.pageCount) {
                    // For example, with 30 rows, first visible 14 and 7 visible, the sum is 21 >=
                    // 30 - 9 and a page is requested if currentPage < pageCount. The flag is
                    // cleared first so later scroll events cannot repeat it.
                    SellListFragment.this.loadingMore = false;
                    footerEmptyText.setVisibility(View.GONE);
                    loadingFooter.setVisibility(View.VISIBLE);
                    fetchAds(false, true, selectedCategoryId, selectedStateId, vipOnly);
                }
                // Once the last server page is reached, for example currentPage 3 of pageCount 3,
                // the end-of-list text replaces the footer spinner.
                if (SellListFragment.this.currentPage == pageCount) {
                    footerEmptyText.setVisibility(View.VISIBLE);
                    loadingFooter.setVisibility(View.GONE);
                }
                // The scroll-to-top button hides near the top, when first visible plus visible
                // count is 10 or less, and when the end of the list is in view. For example, 14 +
                // 7 = 21 of 30 rows shows it.
                if (visibleItemIndex == totalItemCount || visibleItemIndex <= 10) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header rows, so the header count is subtracted to index ads.
                // Headers and footer were added with isSelectable false.
                AuctionItem selectedAd = (AuctionItem) SellListFragment.this.ads.get(position - SellListFragment.this.listView.getHeaderViewsCount());
                Intent postDetailIntent = new Intent(SellListFragment.this.getContext(), Post_detail.class);
                // getId returns an int, turned into the string extra that Post_detail also
                // receives from addAdRow.
                postDetailIntent.putExtra("post_id", "" + selectedAd.getId());
                SellListFragment.this.startActivity(postDetailIntent);
            }
        });
        this.allCategoriesCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both cards open the same sheet. showCategories(0) resets categoryStack to the
                // root, while showStates empties it.
                SellListFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                SellListFragment.this.showCategories(0);
            }
        });
        this.statesCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SellListFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                SellListFragment.this.showStates(0);
            }
        });
        this.toggleCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The radio button is flipped in code from its current state, so the card works as
                // an on/off switch. Each flip reloads from page one with the new vipOnly value.
                boolean isChecked = !filterCheckBox.isChecked();
               filterCheckBox.setChecked(isChecked);
                vipOnly = isChecked;
                fetchAds(true, false, selectedCategoryId, selectedStateId, vipOnly);
            }
        });
        this.alertCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent webViewIntent = new Intent(context, WebView.class);
                // Opens the WebView screen on the sale-alert page under base_url, tagged with
                // pageMode on_call_alert.
                webViewIntent.putExtra("url", getResources().getString(R.string.base_url) + "/profile/alert/sale/");
                webViewIntent.putExtra("pageMode", "on_call_alert");
                getActivity().startActivity(webViewIntent);
            }
        });
        this.sheetCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back navigation applies only while the category list is showing below the root.
                // For example, stack [0, 5, 9] pops 9 and shows level 5. At the root, or in the
                // state list where the stack is empty, the sheet collapses.
                if (SellListFragment.this.categoryStack.size() > 1
                        && SellListFragment.this.sheetTitle.getText().toString().contentEquals("لیست دسته بندی ها")) {
                    SellListFragment.this.categoryStack.remove(SellListFragment.this.categoryStack.size() - 1);
                    showCategories((Integer)categoryStack.get(categoryStack.size() - 1));
                } else {
                    SellListFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
       this.retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The label set by showError keeps the filters and just reloads. Any other label,
                // such as the one showNoResults sets, first resets category, state and VIP to
                // their defaults.
                if (!retryButton.getText().toString().contentEquals("تلاش مجدد")) {
                    selectedCategoryId = 0;
                    selectedStateId = 0;
                    vipOnly = false;
                    // These defaults equal the labels the TextWatchers test, so both headers
                    // return to the orange inactive style.
                    selectedCategoryName = "دسته\u200cبندی\u200cها";
                    selectedStateName = "استان";
                    stateFilterText.setText("دسته\u200cبندی\u200cها");
                    provinceFilterText.setText("استان");
                    filterCheckBox.setChecked(false);
                }
                fetchAds(true, false, selectedCategoryId, selectedStateId, vipOnly);
            }
        });
       this.scrollTopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Position 0 is the first header row, so this scrolls to the very top of the list.
                listView.setSelection(0);
            }
        });
    }

    /**
     * Fills the sheet with the children of parentCategoryId from the Realm cache: an
     * all-categories row with id 0, then the parent itself as a leaf row so the whole branch can
     * be chosen, then each child. When there are no children nothing is redrawn, though for the
     * root the title is still set.
     */
    private void showCategories(int parentCategoryId) {
        realm = Realm.getDefaultInstance();
        RealmResults subCategories = realm.where(BaseRealmRecord.class)
                .equalTo("group", parentCategoryId).findAll();

        if (parentCategoryId == 0) {
            sheetTitle.setText("لیست دسته بندی ها");
        }
        if (subCategories.size() > 0) {
            bottomSheetView.setScrollY(0);
            filterList.removeAllViews();

            // Opening the root resets the navigation path to [0], so back steps start over.
            if (parentCategoryId == 0) {
                categoryStack.clear();
                categoryStack.add(0);
            }

            addCategoryItem("همه دسته ها", 0, false);

            RealmResults parentCategory = realm.where(BaseRealmRecord.class)
                    .equalTo("id", parentCategoryId).findAll();
            if (parentCategory.size() > 0) {
                addCategoryItem(((BaseRealmRecord) parentCategory.get(0)).getName(),
                        ((BaseRealmRecord) parentCategory.get(0)).getId(),false);
                Log.e("SellListFragment", "provide_cats_list: " + ((BaseRealmRecord) parentCategory.get(0)).getName());
            }

            int subCategoriesCount = subCategories.size();
            for (int i = 0; i < subCategoriesCount; i++) {
                // One extra query per child decides whether its row gets the arrow. A child that
                // is the group of any record is treated as a parent.
                RealmResults subSubCategories = realm.where(BaseRealmRecord.class)
                        .equalTo("group", ((BaseRealmRecord) subCategories.get(i)).getId()).findAll();
                if (subSubCategories.size() > 0) {
                    addCategoryItem(((BaseRealmRecord) subCategories.get(i)).getName(),
                            ((BaseRealmRecord) subCategories.get(i)).getId(), true);
                } else {
                    addCategoryItem(((BaseRealmRecord) subCategories.get(i)).getName(),
                            ((BaseRealmRecord) subCategories.get(i)).getId(), false);
                }
            }
        }
        // Closed after the loop. The rows keep only the name strings and int ids passed into
        // addCategoryItem.
        realm.close();
    }

    /**
     * Clearing categoryStack makes the close button collapse the sheet instead of stepping back.
     * It lists whatever fetchStates has loaded, so before that reply arrives the list is empty.
     */
    private void showStates(int parentStateId) {
        categoryStack.clear();
        filterList.removeAllViews();
        bottomSheetView.setScrollY(0);
        sheetTitle.setText("لیست استان ها");

        int stateCount = stateIds.size();
        for (int i = 0; i < stateCount; i++) {
            addStateItem((String) stateNames.get(i), (Integer) stateIds.get(i));
        }
    }

    /**
     * Its retry label differs from showError's, so the retry button resets the filters before
     * reloading.
     */
    private void showNoResults() {
        this.progressBar.setVisibility(View.GONE);
        this.listView.setVisibility(View.GONE);
        this.emptyLayout.setVisibility(View.VISIBLE);
        this.retryButton.setText("حذف فیلتر\u200cها");
        this.emptyMessage.setText("نتیجه\u200cای یافت نشد!");
    }

    /**
     * Shared failure view for all three requests. Its retry label tells the retry handler to keep
     * the current filters.
     */
    private void showError() {
        this.listView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        this.emptyLayout.setVisibility(View.VISIBLE);
        this.retryButton.setText("تلاش مجدد");
        this.emptyMessage.setText("خطایی رخ داده است، دوباره امتحان کنید.");
    }
    /**
     * Stores the server's paging numbers and appends one AuctionItem per ready ad to ads. Page 1
     * builds a new adapter and shows the list, and later pages only notify the existing adapter.
     */
    private void parseAds(JSONObject jsonResponse) {
        PriceFormatter priceFormatter = new PriceFormatter();
        try {
            // current_page_list and number_of_pages feed onScroll's paging test and the
            // end-of-list text.
            this.currentPage = jsonResponse.getJSONObject("data").getInt("current_page_list");
            this.pageCount = jsonResponse.getJSONObject("data").getInt("number_of_pages");
            JSONArray readyAds = jsonResponse.getJSONObject("data").getJSONArray("ready_list_agahi");
            int adsCount = readyAds.length();

            for (int i = 0; i < adsCount; i++) {
                int adId = Integer.parseInt(readyAds.getJSONObject(i).getString("agahi_id"));
                String adType = readyAds.getJSONObject(i).getString("agahi_type");
                String adStatus = readyAds.getJSONObject(i).getString("agahi_status_name");
                String adTitle = readyAds.getJSONObject(i).getString("agahi_title_ready");
                String adPriceValue = readyAds.getJSONObject(i).getString("agahi_price_value");
                String adPriceUnit = readyAds.getJSONObject(i).getString("agahi_price_unit");
                // A value longer than one character and not "null" is formatted and followed by
                // the unit and a space. Otherwise only the unit shows, so a one-character value
                // such as "0" displays just the unit.
                String adPriceText = (adPriceValue.length() > 1 && !adPriceValue.contentEquals("null"))
                        ? priceFormatter.format(adPriceValue) + " " + adPriceUnit + " " : adPriceUnit;
                String adCategory = readyAds.getJSONObject(i).getString("agahi_cat");
                String adWeight = readyAds.getJSONObject(i).getString("agahi_weight");
                String adWeightUnit = readyAds.getJSONObject(i).getString("agahi_weight_unit");
                // Weight text is empty when the weight is "-" or "null", or when the unit equals
                // the special unit string compared here. Otherwise it is weight, unit and a
                // trailing space.
                String adWeightText = (!adWeight.contentEquals("-") && !adWeightUnit.contentEquals("نامحدود") && !adWeight.contentEquals("null"))
                        ? adWeight + " " + adWeightUnit + " " : "";
                String adState = readyAds.getJSONObject(i).getString("agahi_state");
                String adCity = readyAds.getJSONObject(i).getString("agahi_city");
                String adPublishDate = readyAds.getJSONObject(i).getString("agahi_date_publish");
                String adImage = readyAds.getJSONObject(i).getString("img_agahi");
                // agahi_mark_expire is read as Unix seconds and compared with the current time in
                // seconds. The flag is true while that moment is now or later, for example 1000
                // seconds ahead, and false for a null value.
                boolean isMarkedExpired = !readyAds.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null")
                        && Long.parseLong(readyAds.getJSONObject(i).get("agahi_mark_expire").toString()) >= System.currentTimeMillis() / 1000;

                this.ads.add(new AuctionItem(adId, adType, adStatus, adTitle, adPriceText, adCategory,
                        adWeightText, "", "", adState, adCity, adPublishDate, adImage, isMarkedExpired));
            }
        } catch (JSONException e) {
            // A JSON error stops the loop. Ads parsed before it stay in the list, and the adapter
            // step below still runs.
            Log.wtf("Main_list -> manage_data try catch", e.getMessage());
        }

        // currentPage 1 means a fresh list. A new adapter over ads is set and the empty view
        // hidden, while any other page only refreshes the current adapter.
        if (this.currentPage == 1) {
            this.emptyLayout.setVisibility(View.GONE);
            this.listView.setVisibility(ListView.VISIBLE);
            this.adapter = new DetailListAdapter(this.context, this.ads);
            this.adapter.notifyDataSetChanged();
            this.listView.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // The position is saved here and restored in onResume. The headers are removed so the same
        // list can take the fresh header views that initViews inflates on resume.
        this.scrollPosition = this.listView.getFirstVisiblePosition();
        // headerView and billboardView are removed here and re-added in onResume through initViews
        // and showAds.
        this.listView.removeHeaderView(this.headerView);
        this.listView.removeHeaderView(this.billboardView);
        this.listView.removeHeaderView(this.extraHeaderView);
    }

    /**
     * The views are rebuilt every time. With ads held, it restores the adapter, scroll position,
     * promoted strip and filter labels. Otherwise it starts the three requests together, and their
     * replies may arrive in any order.
     */
    @Override
    public void onResume() {
        super.onResume();
        initViews(this.rootView);
        if (this.ads.size() > 0) {
            this.progressBar.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.GONE);
            this.listView.setVisibility(ListView.VISIBLE);
            this.adapter.notifyDataSetChanged();
            // The adapter is set again on the reused list before the saved first-visible position
            // is restored.
            this.listView.setAdapter(this.adapter);
            this.listView.setSelection(this.scrollPosition);
            // initViews has just re-added headerView, so the header count is 1 and showAds
            // re-attaches billboardView when vipAds is non-empty.
            showAds(this.vipAds);
            if (this.vipOnly) {
                this.filterCheckBox.setChecked(true);
            }
            // Only non-default selections rewrite the labels. Unselected headers keep the text
            // from the freshly inflated layout.
            if (this.selectedCategoryId != 0) {
                this.stateFilterText.setText(this.selectedCategoryName);
            }
            if (this.selectedStateId != 0) {
                this.provinceFilterText.setText(this.selectedStateName);
            }
        } else {
            fetchAds(true, false, this.selectedCategoryId, this.selectedStateId, this.vipOnly);
            fetchCategories();
            fetchStates();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue and clearing the field means getRequestQueue builds a new queue if a
        // request is made later.
        if (this.requestQueue != null) {
            this.requestQueue.stop();
            this.requestQueue = null;
        }
    }

    /**
     * Needs context, which initViews sets. onResume calls initViews before any fetch, so it is set
     * before the first call.
     */
    private RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this.context.getApplicationContext());
        }
        return this.requestQueue;
    }

    /**
     * Only inflates and keeps the root view. Views are bound later by initViews in onResume, so
     * they are not ready before the first resume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_sell_list, container, false);
        return this.rootView;
    }
}
