/*
 * Builds a daily-prices home screen: a ListView of price rows with a header (banner pager, large,
 * medium and small banners, stats, category chips) and a footer (news and articles). Each onResume
 * rebinds every view and then branches on priceItems. If it is empty, seven Volley requests are
 * sent, each carrying the session token. Otherwise the JSON kept from earlier responses is redrawn
 * into the new views without a network call. The prices response is parsed on a background
 * AsyncTask into sectioned rows, which are posted back to the UI thread before the adapter is
 * built. A banner tap is routed by its link text to an external app, the new-post screen, a post
 * detail screen or the in-app WebView.
 */
package app.dailyprices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Agents;
import com.zalromex.DailyPricesSubGroupDetaill;
import com.zalromex.DailyPricesTagDetail;
import com.zalromex.New_post;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.WebView;
import com.zalromex.more.CircleImageView;
import com.nex3z.flowlayout.FlowLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;
import app.ui.OrderListAdapter;
import app.ui.PriceItem2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Data fields outlive views. bindViews replaces every view reference on each resume, while the
 * JSON fields and priceItems persist, so a returning fragment can redraw from memory.
 */
public class DailyPricesFragment extends Fragment {

    /**
     * Inflated once in onCreateView. bindViews looks up every child from it, so onResume depends
     * on onCreateView having run first.
     */
    private View rootView;
    /**
     * Taken from getActivity in bindViews and null until then. getRequestQueue and every fetch
     * method read it, so they require bindViews to have run.
     */
    private Context context;
    private SessionManager sessionManager;

    private SwipeRefreshLayout refreshLayout;
    private ListView pricesList;
    private ProgressBar progressBar;
    private FloatingActionButton scrollTopButton;
    private LinearLayout emptyStateLayout;
    private TextView emptyStateText;
    private Button userActivityButton;
    private LinearLayout retryLayout;
    private Button retryButton;
    /**
     * Adapter position of the first visible row, saved in onPause and restored in onResume. It
     * counts the list header, so 0 means the header is at the top.
     */
    private int scrollPosition;
    /**
     * Shared by the adapter and buildPriceItems. It is only refilled inside a runOnUiThread block,
     * and fetchHomePrices clears it before every request, so an empty list means no parsed prices
     * are on hand.
     */
    private ArrayList<PriceItem2> priceItems = new ArrayList<>();
    /**
     * A new adapter is created in showPriceList for every parsed prices response. onResume
     * reattaches it to the freshly bound ListView.
     */
    private OrderListAdapter pricesAdapter;
    /**
     * Created lazily by getRequestQueue and stopped and dropped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * The header and footer last added to pricesList, kept so that the next bindViews can remove
     * them before adding new ones.
     */
    private View attachedHeaderView;
    private View attachedFooterView;
    private LinearLayout paymentPromptLayout;
    private TextView paymentPromptText;
    private Button paymentPromptButton;

    private ViewPager bannerPager;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt on every updateDots call, with one TextView per pager page.
     */
    private TextView[] dots;
    private Button payButton;
    private LinearLayout largeBannersLayout;
    private LinearLayout headerLayout;
    private LinearLayout infoLayout;
    private TextView agentsText;
    private TextView statsFinishedText;
    private TextView statsAgahiText;
    private TextView statsUsersText;
    private TextView statsAgeText;
    private FlowLayout categoriesLayout;
    private LinearLayout mediumBannersLayout;
    private LinearLayout smallBannersLayout;

    private LinearLayout newsLayout;
    private LinearLayout articlesLayout;

    /**
     * Last non-empty prices response. It is written on the UI thread in the Volley listener and
     * read by buildPriceItems on the background thread started right after.
     */
    private JSONObject homePrices;
    /**
     * Last parsed banner, stats, category and news responses. They start empty so the show methods
     * draw nothing before data arrives, and onResume replays them into new views.
     */
    private JSONArray largeBanners = new JSONArray();
    private JSONArray smallBanners = new JSONArray();
    private JSONArray mediumBanners = new JSONArray();
    private final JSONArray extraBanners = new JSONArray();
    private JSONObject interestStats = new JSONObject();
    private JSONArray homeCategories = new JSONArray();
    private JSONObject homeNews = new JSONObject();

    /**
     * bindViews inflates a new header and footer, so every banner, stats, category and news
     * container is empty after it runs. When prices are cached, the stored JSON is redrawn into
     * the new containers. An empty priceItems covers the first resume, an empty or failed prices
     * response and a resume while prices were still loading, because fetchHomePrices clears the
     * list. That case sends all requests again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Must run first: it sets context and sessionManager, which getRequestQueue and every
        // request header read.
        bindViews(rootView);
        if (!priceItems.isEmpty()) {
            pricesList.setVisibility(View.VISIBLE);
            // The ListView instance from bindViews has no adapter yet, so the cached adapter is
            // set again. setSelection then returns to the row saved in onPause.
            pricesAdapter.notifyDataSetChanged();
            pricesList.setAdapter(pricesAdapter);
            pricesList.setSelection(scrollPosition);
            showHomeNews();
            showLargeBanners();
            showSmallBanners();
            showMediumBanners();
            showInterestStats(interestStats);
            showHomeCategories(homeCategories);
        } else {
            // The seven requests share one queue and complete in any order. Each response draws
            // only its own section, so no ordering between them is needed.
            fetchHomePrices();
            fetchHomeNews();
            fetchLargeBanners();
            fetchSmallBanners();
            fetchMediumBanners();
            fetchInterestStats();
            fetchHomeCategories();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read here, while the list still exists, and restored by setSelection in onResume.
        scrollPosition = pricesList.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping halts the queue's dispatchers. Nulling the field lets getRequestQueue build a
        // fresh queue if a request is made later.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * The application context keeps the queue from holding on to the Activity. The method needs
     * context, which stays null until bindViews has run.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflation happens here. View lookups and listeners are set up in bindViews on every
        // resume instead.
        rootView = inflater.inflate(R.layout.fragment_dailyprices, container, false);
        return rootView;
    }


    /**
     * Rebinds every view field, inflates a new list header and footer, and reattaches every
     * listener. It runs on every resume, so anything held only in views (banner cards, category
     * chips, news cards, stats text) is lost and must be redrawn by the caller.
     */
    private void bindViews(View rootView) {
        context = getActivity();
        sessionManager = new SessionManager(context);
        refreshLayout = rootView.findViewById(R.id.swl_daily);

        pricesList = rootView.findViewById(R.id.ls_daily);
        // Price rows are drawn without dividers and without a scrollbar.
        pricesList.setDivider(null);
        pricesList.setVerticalScrollBarEnabled(false);
        progressBar = rootView.findViewById(R.id.pb_daily);
        scrollTopButton = rootView.findViewById(R.id.btn_scroll_up);
        // Starts hidden; the scroll listener decides when it appears.
        scrollTopButton.setVisibility(View.GONE);
        emptyStateLayout = rootView.findViewById(R.id.emtpy_layout);
        emptyStateText = rootView.findViewById(R.id.empty_text);
        userActivityButton = rootView.findViewById(R.id.btn_user_posts);
        retryLayout = rootView.findViewById(R.id.retry_layout_2);
        retryButton = rootView.findViewById(R.id.btn_retry_2);
        retryLayout.setVisibility(View.GONE);
        paymentPromptLayout = rootView.findViewById(R.id.payment_layout);
        paymentPromptText = rootView.findViewById(R.id.tv_payment_note);
        paymentPromptButton = rootView.findViewById(R.id.btn_pay_user);
        paymentPromptLayout.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because ListView adds the header and footer views itself
        // when addHeaderView and addFooterView are called.
        View listHeaderView = inflater.inflate(R.layout.header_prices_list, null);
        View listFooterView = inflater.inflate(R.layout.footer_prices_list, null);
        bannerPager = listHeaderView.findViewById(R.id.banners_view_pager);
        dotsLayout = listHeaderView.findViewById(R.id.viewPagerCountDots);
        payButton = listHeaderView.findViewById(R.id.btn_open_payment);
        largeBannersLayout = listHeaderView.findViewById(R.id.large_banner_container);
        headerLayout = listHeaderView.findViewById(R.id.ll_daily_header);
        // This section is hidden here, and no method of this fragment makes it visible again.
        headerLayout.setVisibility(View.GONE);
        infoLayout = listHeaderView.findViewById(R.id.ll_agent_info);
        agentsText = listHeaderView.findViewById(R.id.tv_agents);
        statsFinishedText = listHeaderView.findViewById(R.id.tv_stats_agahi_finished);
        statsAgahiText = listHeaderView.findViewById(R.id.tv_stats_agahi);
        statsUsersText = listHeaderView.findViewById(R.id.tv_stats_users);
        statsAgeText = listHeaderView.findViewById(R.id.tv_stats_age);
        mediumBannersLayout = listHeaderView.findViewById(R.id.medium_banner_container);
        categoriesLayout = listHeaderView.findViewById(R.id.cats_container);
        smallBannersLayout = listHeaderView.findViewById(R.id.small_banner_container);

        // News and article cards go into the footer, below all price rows.
        newsLayout = listFooterView.findViewById(R.id.footer_news);
        articlesLayout = listFooterView.findViewById(R.id.footer_articles);

        // bindViews runs on every resume, so the header and footer attached by the previous call
        // are replaced by the newly bound ones. Neither is selectable, so tapping them does not
        // reach the item click handler.
        if (attachedHeaderView != null) {
            pricesList.removeHeaderView(attachedHeaderView);
        }
        if (attachedFooterView != null) {
            pricesList.removeFooterView(attachedFooterView);
        }
        pricesList.addHeaderView(listHeaderView, null, false);
        pricesList.addFooterView(listFooterView, null, false);
        attachedHeaderView = listHeaderView;
        attachedFooterView = listFooterView;

        setListeners();
    }

    /**
     * Attaches every handler to the views just bound. It is called only from bindViews, so the
     * handlers always refer to the current view set.
     */
    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once and progressBar takes over while loading. Only
                // the prices are fetched again; banners, news, stats and categories keep their
                // current content.
                refreshLayout.setRefreshing(false);
                pricesList.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                fetchHomePrices();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent paymentPageIntent = new Intent(context, WebView.class);
                // Opens the banner payment page, server_url followed by /pay/banners, in the
                // in-app WebView with pageMode banners.
                String paymentPageUrl = getResources().getString(R.string.server_url) + "/pay/banners";
                paymentPageIntent.putExtra("url", paymentPageUrl);
                paymentPageIntent.putExtra("pageMode", "banners");
                getActivity().startActivity(paymentPageIntent);

            }
        });

        agentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the agents text opens the Agents screen.
                Intent agentsPage = new Intent(context, Agents.class);
                context.startActivity(agentsPage);
            }
        });

        pricesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // endPoint is one past the last visible adapter position, and the counts include
                // the header and footer. Example: first 5 and visible 8 give 13, which is above
                // 12, so the button shows unless 13 equals totalItemCount, meaning the list bottom
                // is on screen.
                int endPoint = firstVisibleItem + visibleItemCount;

                if (endPoint == totalItemCount || endPoint <= 12) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        pricesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int groupPos, long id) {
                // ListView positions count header views first, so with one header a tap at
                // position 1 maps to priceItems index 0. The header and footer were added as not
                // selectable, so taps on them never arrive here.
                PriceItem2 itemData = priceItems.get(groupPos - pricesList.getHeaderViewsCount());
                // Section header rows do nothing. A data row opens the tag detail screen with its
                // group, tag, avatar and both price values.
                if (!itemData.isHeader()) {
                    Intent intent = new Intent(context, DailyPricesTagDetail.class);
                    intent.putExtra("dGroup_id", itemData.getGroupId());
                    intent.putExtra("dGroup", itemData.getGroupName());
                    intent.putExtra("dTag_id", itemData.getTagId());
                    intent.putExtra("dTag", itemData.getTagName());
                    intent.putExtra("avatar", itemData.getAvatar());
                    intent.putExtra("whole_price", itemData.getWholePrice());
                    intent.putExtra("retail_price", itemData.getRetailPrice());
                    startActivity(intent);
                }
            }
        });

        userActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(context, User_activity.class);
                startActivity(activityIntent);
                // The empty-state panel is hidden as the user activity screen opens.
                emptyStateLayout.setVisibility(View.GONE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats only the prices request. fetchHomePrices hides the retry panel and
                // shows progress itself.
                fetchHomePrices();
            }
        });

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the list header, so this scrolls to the very top, above the first
                // price row.
                pricesList.setSelection(0);
            }
        });

        paymentPromptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent paymentIntent = new Intent(context, WebView.class);
                // General payment page, server_url followed by /pay/, opened without a pageMode
                // extra.
                String paymentUrl = getResources().getString(R.string.server_url) + "/pay/";
                paymentIntent.putExtra("url", paymentUrl);
                startActivity(paymentIntent);
            }
        });

        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Redraws the indicator dots with the newly selected page highlighted, using the
                // pageCount field as the number of pages.
                updateDots(i, pageCount);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Number of dots updateDots draws when the banner page changes. Its starting value of 0 makes
     * updateDots just clear the dot row.
     */
    int pageCount = 0;

    /**
     * Rebuilds the dot row from scratch: every dot gets the faded color, then the dot at
     * currentIndex gets colorPrimary. When pages is positive, currentIndex must be below pages.
     * Example: pages 3 and index 1 give three dots with the middle one highlighted.
     */
    private void updateDots(int currentIndex, int pages) {
        dots = new TextView[pages];

        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(context);
            // The bullet character comes from an HTML entity rendered through Html.fromHtml.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.colorTrnsprent2));
            dotsLayout.addView(dots[i]);
        }

        // Guard so that zero pages never index dots[currentIndex].
        if (dots.length > 0) {
            dots[currentIndex].setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * GETs the news and articles JSON, keeps it in homeNews for redraws on resume, and renders it
     * into the footer. Parse errors and network errors are only logged, leaving the footer empty.
     */
    private void fetchHomeNews() {
        String url = getResources().getString(R.string.server_url) + "/api/home_news/";
        RequestQueue queue = getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            homeNews = new JSONObject(response);
                            showHomeNews();
                        } catch (JSONException e) {
                            Log.e("DailyPricesFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DailyPricesFragment", "onErrorResponse: ", error);
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                // Every request sends the session token from SessionManager in the iztoken header,
                // read when Volley asks for the headers.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        // The timeout in milliseconds comes from an integer resource. The retry count and backoff
        // multiplier keep Volley's defaults, and every request in this class uses the same policy.
        int timeout = context.getResources().getInteger(R.integer.volley_update_token);
        strRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);

    }

    /**
     * Same pattern for medium banners: the response array replaces mediumBanners and its cards are
     * appended to the header.
     */
    private void fetchMediumBanners() {
        String url = getResources().getString(R.string.server_url) + "/api/medium_home_banners/";
        RequestQueue queue = getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            mediumBanners = new JSONArray(response);
                            showMediumBanners();
                        } catch (JSONException e) {
                            Log.e("DailyPricesFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DailyPricesFragment", "onErrorResponse: ", error);
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.volley_update_token);
        strRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);

    }

    /**
     * Same pattern for small banners, shown in rows of two by showSmallBanners.
     */
    private void fetchSmallBanners() {
        String url = getResources().getString(R.string.server_url) + "/api/small_home_banners/";
        RequestQueue queue = getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // The raw response is logged before parsing, so it reaches the log
                            // even when it is not a valid JSON array.
                            Log.e("DailyPricesFragment", "onResponse: small*** " + response);
                            smallBanners = new JSONArray(response);
                            showSmallBanners();
                        } catch (JSONException e) {
                            Log.e("DailyPricesFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DailyPricesFragment", "onErrorResponse: ", error);
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.volley_update_token);
        strRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }

    /**
     * Same pattern for large banners: the response array replaces largeBanners and its cards are
     * appended to the header.
     */
    private void fetchLargeBanners() {
        String url = getResources().getString(R.string.server_url) + "/api/large_home_banners/";

        RequestQueue queue = getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            largeBanners = new JSONArray(response);
                            showLargeBanners();
                        } catch (JSONException e) {
                            Log.e("DailyPricesFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DailyPricesFragment", "onErrorResponse: ", error);
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.volley_update_token);
        strRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);

    }

    /**
     * The stats object is stored for redraws and also passed straight to showInterestStats.
     */
    private void fetchInterestStats() {
        String url = getResources().getString(R.string.server_url) + "/api/home_interest_stats/";
        RequestQueue queue = getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            interestStats = new JSONObject(response);
                            showInterestStats(interestStats);
                        } catch (JSONException e) {
                            Log.e("DailyPricesFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DailyPricesFragment", "onErrorResponse: " + error.toString());
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        // Same timeout resource as the other requests, read through the fragment's own resources.
        int timeout = getResources().getInteger(R.integer.volley_update_token);
        strRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }

    /**
     * The category array is stored for redraws and drawn as chips in the header's flow layout.
     */
    private void fetchHomeCategories() {
        String url = getResources().getString(R.string.server_url) + "/api/home_categories/";
        RequestQueue queue = getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            homeCategories = new JSONArray(response);
                            Log.e("DailyPricesFragment", "onResponse: " + homeCategories.toString());
                            showHomeCategories(homeCategories);
                        } catch (JSONException e) {
                            Log.e("DailyPricesFragment", "onResponse: ", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DailyPricesFragment", "onErrorResponse: " + error.toString());
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        int timeout = getResources().getInteger(R.integer.volley_update_token);
        strRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }

    /**
     * Sets the screen to loading: progress shown, retry and list hidden, priceItems cleared. It
     * then POSTs to the prices endpoint. A non-empty JSON object goes to LoadPricesTask for
     * parsing. An empty object {} shows the empty-state panel. A network or HTTP error shows the
     * retry panel.
     */
    private void fetchHomePrices() {
        String url = getResources().getString(R.string.server_url) + "/api/home_prices/";

        RequestQueue queue = getRequestQueue();

        progressBar.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        pricesList.setVisibility(View.GONE);
        // Cleared before the request, so an onResume during loading sees an empty list and fetches
        // again.
        priceItems.clear();

        // POST with a null body, so JsonObjectRequest sends no request content; only the token
        // header identifies the caller.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Example: {} has length 0 and goes to the empty state, while any object
                        // with a key, even one without the expected arrays, goes to parsing.
                        if (response.length() > 0) {
                            homePrices = response;

                            // Parsing runs off the UI thread, and the task posts the finished rows
                            // back itself.
                            new LoadPricesTask().execute();
                        } else {
                            showEmptyState();
                        }
                        // Runs in both branches, so the progress bar disappears before background
                        // parsing finishes.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressBar.setVisibility(View.GONE);
                        Log.e("DailyPricesFragment", "onErrorResponse: ", volleyError);
                        // Only the retry panel is shown. The list stays hidden and priceItems
                        // stays empty, so the next resume fetches again.
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.volley_update_token);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonRequest);

    }

    /**
     * Turns homePrices into one flat list of three sections in fixed order: metal_prices,
     * non_metal_prices, electrical_prices. Each section starts with a header row (category 1, 2 or
     * 3, isHeader true), followed by one data row per JSON element. Example: 2 metal, 0 non-metal
     * and 1 electrical entries give 6 rows: header, item, item, header, header, item.
     */
    private void buildPriceItems() {
        // Filled here off the UI thread and copied into the field on the UI thread below.
        final ArrayList<PriceItem2> parsedItems = new ArrayList<>();
        try {
            //FLZI
            JSONArray metalPrices = homePrices.getJSONArray("metal_prices");

            // The section header row is added even when the array is empty, so every section title
            // appears whenever its key exists.
            final int metalSize = metalPrices.length();
            /* header for FLZI */
            parsedItems.add(new PriceItem2(1, "\u0636\u0627\u06cc\u0639\u0627\u062a \u0641\u0644\u0632\u06cc",
                    true, ""));

            for (int i = 0; i < metalSize; i++) {
                // Each element is fetched by index from homePrices again; it is the same array
                // held in metalPrices.
                final JSONObject json = homePrices.getJSONArray("metal_prices").getJSONObject(i);

                // ptag_cat and ptag_id arrive as strings and must parse as integers. A non-numeric
                // value throws NumberFormatException, which the JSONException catch below does not
                // cover.
                int cat_id = Integer.parseInt(json.getString("ptag_cat"));
                int tag_id = Integer.parseInt(json.getString("ptag_id"));
                String tagName = json.getString("ptag_name");
                String maxval = "";
                // A JSON null turns into the text null, which is mapped to an empty string; any
                // other value keeps its text. Example: 12500 becomes "12500" and null becomes "".
                // A string whose text is null is also mapped to empty.
                if (!json.get("ptag_maxval").toString().contentEquals("null"))
                    maxval = json.get("ptag_maxval").toString();
                String average = "";
                if (!json.get("ptag_average").toString().contentEquals("null"))
                    average = json.get("ptag_average").toString();
                String minval = "";
                if (!json.get("ptag_minval").toString().contentEquals("null"))
                    minval = json.get("ptag_minval").toString();
                String whole_sale = "";
                if (!json.get("ptag_whole_sale_average").toString().contentEquals("null"))
                    whole_sale = json.get("ptag_whole_sale_average").toString();
                String retail_sale = "";
                if (!json.get("ptag_retail_sale_average").toString().contentEquals("null"))
                    retail_sale = json.get("ptag_retail_sale_average").toString();
                // The image value is taken as it is, so a JSON null here becomes the text null.
                String tagImg = json.get("ptag_indeximg").toString();

                // Data rows carry the same section title as their header, next to their own cat_id
                // from ptag_cat.
                PriceItem2 p = new PriceItem2(cat_id, "\u0636\u0627\u06cc\u0639\u0627\u062a \u0641\u0644\u0632\u06cc",
                        false, tag_id, tagName, maxval, average, minval, whole_sale, retail_sale, tagImg);
                parsedItems.add(p);
            }

            //NON FLZI
            JSONArray nonMetalPrices = homePrices.getJSONArray("non_metal_prices");

            // Second section: its header row uses category 2 and is added even when the array is
            // empty.
            final int nonMetalSize = nonMetalPrices.length();
            /* header for NON FLZI */
            parsedItems.add(new PriceItem2(2, "\u0636\u0627\u06cc\u0639\u0627\u062a \u063a\u06cc\u0631\u0641\u0644\u0632\u06cc",
                    true, ""));

            for (int i = 0; i < nonMetalSize; i++) {
                final JSONObject json = homePrices.getJSONArray("non_metal_prices").getJSONObject(i);

                // Same field rules as the metal rows: numeric ids, and null values mapped to empty
                // strings.
                int cat_id = Integer.parseInt(json.getString("ptag_cat"));
                int tag_id = Integer.parseInt(json.getString("ptag_id"));
                String tagName = json.getString("ptag_name");
                String maxval = "";
                if (!json.get("ptag_maxval").toString().contentEquals("null"))
                    maxval = json.get("ptag_maxval").toString();
                String average = "";
                if (!json.get("ptag_average").toString().contentEquals("null"))
                    average = json.get("ptag_average").toString();
                String minval = "";
                if (!json.get("ptag_minval").toString().contentEquals("null"))
                    minval = json.get("ptag_minval").toString();
                String whole_sale = "";
                if (!json.get("ptag_whole_sale_average").toString().contentEquals("null"))
                    whole_sale = json.get("ptag_whole_sale_average").toString();
                String retail_sale = "";
                if (!json.get("ptag_retail_sale_average").toString().contentEquals("null"))
                    retail_sale = json.get("ptag_retail_sale_average").toString();
                String tagImg = json.get("ptag_indeximg").toString();

                PriceItem2 p = new PriceItem2(cat_id, "\u0636\u0627\u06cc\u0639\u0627\u062a \u063a\u06cc\u0631\u0641\u0644\u0632\u06cc",
                        false, tag_id, tagName, maxval, average, minval, whole_sale, retail_sale, tagImg);
                parsedItems.add(p);
            }

            //Electronic
            JSONArray electricalPrices = homePrices.getJSONArray("electrical_prices");

            // Third section: its header row uses category 3 and is added even when the array is
            // empty.
            final int electricalSize = electricalPrices.length();
            /* header for Electrical */
            parsedItems.add(new PriceItem2(3, "\u0636\u0627\u06cc\u0639\u0627\u062a \u0627\u0644\u06a9\u062a\u0631\u06cc\u06a9\u06cc/ \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9\u06cc",
                    true, ""));

            for (int i = 0; i < electricalSize; i++) {
                final JSONObject json = homePrices.getJSONArray("electrical_prices").getJSONObject(i);

                // Same field rules as the other two sections.
                int cat_id = Integer.parseInt(json.getString("ptag_cat"));
                int tag_id = Integer.parseInt(json.getString("ptag_id"));
                String tagName = json.getString("ptag_name");
                String maxval = "";
                if (!json.get("ptag_maxval").toString().contentEquals("null"))
                    maxval = json.get("ptag_maxval").toString();
                String average = "";
                if (!json.get("ptag_average").toString().contentEquals("null"))
                    average = json.get("ptag_average").toString();
                String minval = "";
                if (!json.get("ptag_minval").toString().contentEquals("null"))
                    minval = json.get("ptag_minval").toString();
                String whole_sale = "";
                if (!json.get("ptag_whole_sale_average").toString().contentEquals("null"))
                    whole_sale = json.get("ptag_whole_sale_average").toString();
                String retail_sale = "";
                if (!json.get("ptag_retail_sale_average").toString().contentEquals("null"))
                    retail_sale = json.get("ptag_retail_sale_average").toString();
                String tagImg = json.get("ptag_indeximg").toString();

                PriceItem2 p = new PriceItem2(cat_id, "\u0636\u0627\u06cc\u0639\u0627\u062a \u0627\u0644\u06a9\u062a\u0631\u06cc\u06a9\u06cc/ \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9\u06cc",
                        false, tag_id, tagName, maxval, average, minval, whole_sale, retail_sale, tagImg);
                parsedItems.add(p);
            }
        } catch (JSONException e) {
            // Rows parsed before the failing key or element stay in parsedItems and are still
            // shown. Example: a missing electrical_prices key keeps the first two sections.
            Log.e("DailyPricesFragment", "manage_cat_titles_data: " + e.getMessage());
        }

        // buildPriceItems runs inside LoadPricesTask.doInBackground, so the adapter and views are
        // only touched after posting back to the UI thread. The post also runs after a
        // JSONException, so any sections parsed before the failure are still shown.
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached. The parsed rows are then dropped
        // and priceItems stays empty.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The list is replaced as a whole on the UI thread, so the adapter never sees a
                // half-built list.
                priceItems.clear();
                priceItems.addAll(parsedItems);
                showPriceList();
            });
        }
    }

    /**
     * Creates a new adapter over priceItems for each parsed response. Zero rows lead to the
     * empty-state panel, for example when metal_prices is missing and parsing stopped before the
     * first header row.
     */
    private void showPriceList() {
        if (priceItems.size() > 0) {
            pricesList.setVisibility(View.VISIBLE);

            pricesAdapter = new OrderListAdapter(context, pricesList, priceItems);
            pricesAdapter.notifyDataSetChanged();
            pricesList.setAdapter(pricesAdapter);
        } else {
            showEmptyState();
        }
    }

    /**
     * Hides the list and progress and shows a fixed message in the empty-state panel. Called for
     * an empty prices response or for zero parsed rows.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        pricesList.setVisibility(View.GONE);
        emptyStateText.setText("\u0631\u0633\u062a\u0647 \u0647\u0627\u06cc \u06a9\u0627\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u0634\u0645\u0627 \u0641\u0627\u0642\u062f \u0642\u06cc\u0645\u062a \u0645\u06cc \u0628\u0627\u0634\u062f. \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u0632 \u0645\u0646\u0648 \u0628\u0627\u0644\u0627 \u062f\u0633\u062a\u0647 \u0647\u0627\u06cc \u0628\u06cc\u0634\u062a\u0631\u06cc \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u06cc\u062f.");
        emptyStateLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Appends one card per element of news_and_tahlil to the news footer, then one per element of
     * articles to the articles footer. The footers are not cleared first, because each call
     * follows a bindViews that supplied fresh ones. A missing news_and_tahlil key also skips the
     * articles.
     */
    private void showHomeNews() {
        try {
            JSONArray temp = homeNews.getJSONArray("news_and_tahlil");

            final int iSize = temp.length();
            for (int i = 0; i < iSize; i++) {
                final JSONObject json = temp.getJSONObject(i);
                // news_id must be a numeric string; it becomes part of the article URL built in
                // addNewsItem.
                int aId = Integer.parseInt(json.getString("news_id"));
                String aTitle = json.getString("news_title");
                String aImage = json.getString("news_indeximg");
                String aType = json.getString("type");
                String aInfo = json.getString("user_name") + " " + json.getString("user_lname");

                addNewsItem(aId, aTitle, aImage, aInfo, "news", newsLayout);
            }

            // Articles use the same fields as news items; only the target container and the URL
            // type differ.
            JSONArray articles = homeNews.getJSONArray("articles");
            final int aSize = articles.length();

            for (int i = 0; i < aSize; i++) {
                final JSONObject json = articles.getJSONObject(i);
                int aId = Integer.parseInt(json.getString("news_id"));
                String aTitle = json.getString("news_title");
                String aImage = json.getString("news_indeximg");
                String aType = json.getString("type");
                String aInfo = json.getString("user_name") + " " + json.getString("user_lname");

                addNewsItem(aId, aTitle, aImage, aInfo, "articles", articlesLayout);
            }

        } catch (JSONException e) {
            Log.e("DailyPricesFragment", "manage_news_data: ", e);
        }
    }

    /**
     * Redraws the chips only for a non-empty array, removing old chips first. An empty array
     * leaves the container unchanged.
     */
    private void showHomeCategories(JSONArray items) {
        try {
            final int cSize = items.length();
            if (cSize > 0) {
                categoriesLayout.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < cSize; i++) {
                    final JSONObject json = items.getJSONObject(i);

                    String catPrice = json.getString("cat_cat_price");
                    String name = json.getString("cat_name");
                    String parent = json.getString("cat_parent");
                    String image = json.getString("cat_indeximg");

                    // Each chip is a separately inflated item view added to the flow layout, which
                    // wraps chips onto new lines as needed.
                    View linearLayoutRecord = inflater.inflate(R.layout.list_daily_item, null);
                    LinearLayout mainLayout = linearLayoutRecord.findViewById(R.id.itemLayout);
                    CircleImageView avatarView = linearLayoutRecord.findViewById(R.id.group_avatar);
                    TextView label = linearLayoutRecord.findViewById(R.id.group_label2);

                    // Picasso loads the category image into the round avatar asynchronously.
                    Picasso.get().load(image).into(avatarView);
                    label.setText(name);

                    // cat_cat_price is parsed to an int only when the chip is tapped, and that
                    // value is sent as dGroup_id with the category name as dGroup.
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(context, DailyPricesSubGroupDetaill.class);
                            intent.putExtra("dGroup_id", Integer.parseInt(catPrice));
                            intent.putExtra("dGroup", name);
                            context.startActivity(intent);
                        }
                    });
                    categoriesLayout.addView(linearLayoutRecord);
                }
            }
        } catch (JSONException e) {
            Log.e("DailyPricesFragment", "manage_home_categories_data: ", e);
        }
    }

    /**
     * Fills the four stats texts. old_age is a nested object with years, months and days, joined
     * with fixed unit words into one line. The starting empty interestStats throws on the first
     * key, so before any response the texts are left unchanged and an error is logged.
     */
    private void showInterestStats(JSONObject data) {
        try {
            String agahiFinished = data.getString("total_finished_agahi");
            String agahiTotal = data.getString("total_agahi");
            String users = data.getString("total_users");
            String oldAge_years = data.getJSONObject("old_age").get("years").toString();
            String oldAge_months = data.getJSONObject("old_age").get("months").toString();
            String oldAge_days = data.getJSONObject("old_age").get("days").toString();

            statsFinishedText.setText(agahiFinished);
            statsAgahiText.setText(agahiTotal);
            statsUsersText.setText(users);
            statsAgeText.setText(oldAge_years + " \u0633\u0627\u0644 \u0648 " + oldAge_months + " \u0645\u0627\u0647 \u0648 " + oldAge_days + " \u0631\u0648\u0632");
        } catch (JSONException e) {
            Log.e("DailyPricesFragment", "manage_interests_data: ", e);
        }
    }

    /**
     * Lays out small banners two per row. Even counts fill every row. For odd counts the pairs
     * come first and the last banner gets a row of its own. Example: 5 banners give rows (0,1),
     * (2,3), (4); 1 banner gives only the single row.
     */
    private void showSmallBanners() {
        try {
            int bSize = smallBanners.length();

            if (bSize > 0) {
                smallBannersLayout.removeAllViews();
                if (bSize % 2 == 0) {

                    for (int i = 0; i < bSize; i += 2) {
                        final JSONObject banner1 = smallBanners.getJSONObject(i);
                        final JSONObject banner2 = smallBanners.getJSONObject(i + 1);

                        String link1 = banner1.getString("banner_link");
                        String image1 = banner1.getString("banner_image");
                        if (!image1.contains("https")) image1 = image1.replace("http", "https");
                        String link2 = banner2.getString("banner_link");
                        String image2 = banner2.getString("banner_image");
                        if (!image2.contains("https")) image2 = image2.replace("http", "https");

                        addSmallBannerPair(image1, link1, image2, link2);
                    }
                } else {

                    // Guard for a single banner, where no full pair exists.
                    if (bSize > 1) {
                        // Stops before the last index and leaves it for the single-banner row
                        // below. Example: bSize 5 runs i = 0 and 2.
                        for (int i = 0; i < bSize - 1; i += 2) {
                            final JSONObject banner1 = smallBanners.getJSONObject(i);
                            String link1 = banner1.getString("banner_link");
                            String image1 = banner1.getString("banner_image");
                            if (!image1.contains("https")) image1 = image1.replace("http", "https");

                            final JSONObject banner2 = smallBanners.getJSONObject(i + 1);
                            String link2 = banner2.getString("banner_link");
                            String image2 = banner2.getString("banner_image");
                            if (!image2.contains("https")) image2 = image2.replace("http", "https");

                            addSmallBannerPair(image1, link1, image2, link2);
                        }
                    }
                    //Last one
                    final JSONObject banner1 = smallBanners.getJSONObject(bSize - 1);
                    String link1 = banner1.getString("banner_link");
                    String image1 = banner1.getString("banner_image");
                    if (!image1.contains("https")) image1 = image1.replace("http", "https");

                    addSmallBannerPair(image1, link1, null, null);
                }
            }
        } catch (JSONException e) {
            Log.e("DailyPricesFragment", "manage_banners_data: ", e);
        }
    }

    /**
     * Appends one card per banner without clearing the container, after the same http to https
     * rewrite. Tap routing is done by addMediumBanner.
     */
    private void showMediumBanners() {
        try {
            int oSize = mediumBanners.length();
            if (oSize > 0) {

                for (int i = 0; i < oSize; i++) {
                    final JSONObject json = mediumBanners.getJSONObject(i);

                    String link = json.getString("banner_link");
                    String image = json.getString("banner_image");
                    if (!image.contains("https")) image = image.replace("http", "https");

                    addMediumBanner(image, link);
                }
            }
        } catch (JSONException e) {
            Log.e("DailyPricesFragment", "manage_banners_data: ", e);
        }
    }

    /**
     * Appends one card per large banner into the header, with the same image rewrite;
     * addLargeBanner handles the tap routing.
     */
    private void showLargeBanners() {
        try {
            int lSize = largeBanners.length();
            if (lSize > 0) {

                for (int i = 0; i < lSize; i++) {
                    final JSONObject json = largeBanners.getJSONObject(i);

                    String link = json.getString("banner_link");
                    String image = json.getString("banner_image");
                    if (!image.contains("https")) image = image.replace("http", "https");

                    addLargeBanner(image, link);
                }
            }
        } catch (JSONException e) {
            Log.e("DailyPricesFragment", "manage_banners_data: ", e);
        }
    }

    /**
     * Runs buildPriceItems on a background thread. All UI work is posted back by buildPriceItems
     * itself, so onPostExecute only calls the superclass.
     */
    private class LoadPricesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            buildPriceItems();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }


    /**
     * Inflates a banner card, loads its image and routes a tap by link content, checked in this
     * order: instagram, t.me, the three new-post keywords, the listing prefix, then any other
     * value except # in the in-app WebView. A link of exactly # makes the card do nothing when
     * tapped.
     */
    private void addLargeBanner(String image, final String link) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.laarge_banner_item, null, false);

        CardView bannerCard = view.findViewById(R.id.large_banner_card);
        ImageView largeImage = view.findViewById(R.id.large_banner_img);

        Picasso.get().load(image).into(largeImage);

        bannerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any link containing instagram, the web prefix is stripped and the rest is
                // appended to the app's _u/ path, aimed at the Instagram app package. If that app
                // is missing, ActivityNotFoundException falls back to opening the original link
                // with any handler.
                if (link.contains("instagram")) {
                    Uri uri = Uri.parse("http://instagram.com/_u/" + link.replace("https://www.instagram.com/", ""));
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                    instagramIntent.setPackage("com.instagram.android");

                    try {
                        context.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                } else if (link.contains("t.me")) {
                    String id = link.replace("https://t.me/", "");
                    Log.e("DailyPricesFragment", "onClick: " + id);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + id));
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_auction")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 2);//auction
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_sell")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 1);//sell
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_buy")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 3);//buy
                    context.startActivity(intent);
                } else if (link.contains("https://listings.example/agahi/")) {
                    // Strips the listing prefix, then one of sale/, auction/ or buy/, then
                    // everything from the next slash. Example: prefix followed by
                    // sale/123/some-title gives 123, which is sent as post_id.
                    String postId = link.replace("https://listings.example/agahi/", "");

                    if (postId.contains("sale")) {
                        postId = postId.replace("sale/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    } else if (postId.contains("auction")) {
                        postId = postId.replace("auction/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    } else if (postId.contains("buy")) {
                        postId = postId.replace("buy/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    }
                    Log.e("DailyPricesFragment", "onCreate: " + postId);
                    Intent post = new Intent(context, Post_detail.class);
                    post.putExtra("post_id", postId);
                    post.putExtra("fromUserPosts", false);
                    context.startActivity(post);
                } else if (!link.contentEquals("#")) {
                    Intent intent = new Intent(context, WebView.class);
                    intent.putExtra("url", link);
                    intent.putExtra("pageMode", "comments");
                    context.startActivity(intent);
                }
            }
        });

        largeBannersLayout.addView(view);
    }

    /**
     * Same card layout and link routing as addLargeBanner, but the card goes into the medium
     * banner container.
     */
    private void addMediumBanner(String image, final String link) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.laarge_banner_item, null, false);

        CardView bannerCard = view.findViewById(R.id.large_banner_card);
        ImageView largeImage = view.findViewById(R.id.large_banner_img);

        Picasso.get().load(image).into(largeImage);

        bannerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing order and fallbacks match addLargeBanner: instagram first, with a
                // browser fallback when its app is missing.
                if (link.contains("instagram")) {
                    Uri uri = Uri.parse("http://instagram.com/_u/" + link.replace("https://www.instagram.com/", ""));
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                    instagramIntent.setPackage("com.instagram.android");

                    try {
                        context.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                } else if (link.contains("t.me")) {
                    String id = link.replace("https://t.me/", "");
                    Log.e("DailyPricesFragment", "onClick: " + id);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + id));
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_auction")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 2);//auction
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_sell")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 1);//sell
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_buy")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 3);//buy
                    context.startActivity(intent);
                } else if (link.contains("https://listings.example/agahi/")) {
                    // Post id extraction follows the same prefix, type and slash rules as in
                    // addLargeBanner.
                    String postId = link.replace("https://listings.example/agahi/", "");

                    if (postId.contains("sale")) {
                        postId = postId.replace("sale/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    } else if (postId.contains("auction")) {
                        postId = postId.replace("auction/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    } else if (postId.contains("buy")) {
                        postId = postId.replace("buy/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    }
                    Log.e("DailyPricesFragment", "onCreate: " + postId);
                    Intent post = new Intent(context, Post_detail.class);
                    post.putExtra("post_id", postId);
                    post.putExtra("fromUserPosts", false);
                    context.startActivity(post);
                } else if (!link.contentEquals("#")) {
                    Intent intent = new Intent(context, WebView.class);
                    intent.putExtra("url", link);
                    intent.putExtra("pageMode", "comments");
                    context.startActivity(intent);
                }
            }
        });

        mediumBannersLayout.addView(view);
    }

    /**
     * Builds one row with two cards, each using the same link routing as addLargeBanner. A null
     * image2 marks the odd last banner.
     */
    private void addSmallBannerPair(String image1, final String link1, String image2, final String link2) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View smallBannerView = inflater.inflate(R.layout.small_baner_item, null, false);

        CardView firstBannerCard = smallBannerView.findViewById(R.id.small_banner_card1);
        ImageView I1 = smallBannerView.findViewById(R.id.small_banner_img1);
        Picasso.get().load(image1).into(I1);

        firstBannerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First card: instagram, t.me, new-post keywords, listing prefix, then the WebView
                // unless the link is #.
                if (link1.contains("instagram")) {
                    Uri uri = Uri.parse("http://instagram.com/_u/" + link1.replace("https://www.instagram.com/", ""));
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                    instagramIntent.setPackage("com.instagram.android");

                    try {
                        context.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link1)));
                    }
                } else if (link1.contains("t.me")) {
                    String id = link1.replace("https://t.me/", "");
                    Log.e("DailyPricesFragment", "onClick: " + id);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + id));
                    context.startActivity(intent);
                } else if (link1.contentEquals("new_post_auction")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 2);//auction
                    context.startActivity(intent);
                } else if (link1.contentEquals("new_post_sell")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 1);//sell
                    context.startActivity(intent);
                } else if (link1.contentEquals("new_post_buy")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 3);//buy
                    context.startActivity(intent);
                } else if (link1.contains("https://listings.example/agahi/")) {
                    // Same post id extraction as addLargeBanner. Example: prefix followed by
                    // auction/77/x gives 77.
                    String postId = link1.replace("https://listings.example/agahi/", "");

                    if (postId.contains("sale")) {
                        postId = postId.replace("sale/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    } else if (postId.contains("auction")) {
                        postId = postId.replace("auction/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    } else if (postId.contains("buy")) {
                        postId = postId.replace("buy/", "");
                        if (postId.contains("/")) {
                            postId = postId.substring(0, postId.indexOf("/"));
                        }
                    }
                    Log.e("DailyPricesFragment", "onCreate: " + postId);
                    Intent post = new Intent(context, Post_detail.class);
                    post.putExtra("post_id", postId);
                    post.putExtra("fromUserPosts", false);
                    context.startActivity(post);
                } else if (!link1.contentEquals("#")) {
                    Intent intent = new Intent(context, WebView.class);
                    intent.putExtra("url", link1);
                    intent.putExtra("pageMode", "comments");
                    context.startActivity(intent);
                }
            }
        });

        CardView secondBannerCard = smallBannerView.findViewById(R.id.small_banner_card2);
        ImageView I2 = smallBannerView.findViewById(R.id.small_banner_img2);

        // link2 is only read inside this branch, so the null link2 passed for a single banner is
        // never dereferenced.
        if (image2 != null) {
            Picasso.get().load(image2).into(I2);

            secondBannerCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Second card routing matches the first card's routing, applied to link2.
                    if (link2.contains("instagram")) {
                        Uri uri = Uri.parse("http://instagram.com/_u/" + link2.replace("https://www.instagram.com/", ""));
                        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                        instagramIntent.setPackage("com.instagram.android");

                        try {
                            context.startActivity(instagramIntent);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link2)));
                        }
                    } else if (link2.contains("t.me")) {
                        String id = link2.replace("https://t.me/", "");
                        Log.e("DailyPricesFragment", "onClick: " + id);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + id));
                        context.startActivity(intent);
                    } else if (link2.contentEquals("new_post_auction")) {
                        Intent intent = new Intent(context, New_post.class);
                        intent.putExtra("page_mode", 2);//auction
                        context.startActivity(intent);
                    } else if (link2.contentEquals("new_post_sell")) {
                        Intent intent = new Intent(context, New_post.class);
                        intent.putExtra("page_mode", 1);//sell
                        context.startActivity(intent);
                    } else if (link2.contentEquals("new_post_buy")) {
                        Intent intent = new Intent(context, New_post.class);
                        intent.putExtra("page_mode", 3);//buy
                        context.startActivity(intent);
                    } else if (link2.contains("https://listings.example/agahi/")) {
                        String postId = link2.replace("https://listings.example/agahi/", "");

                        if (postId.contains("sale")) {
                            postId = postId.replace("sale/", "");
                            if (postId.contains("/")) {
                                postId = postId.substring(0, postId.indexOf("/"));
                            }
                        } else if (postId.contains("auction")) {
                            postId = postId.replace("auction/", "");
                            if (postId.contains("/")) {
                                postId = postId.substring(0, postId.indexOf("/"));
                            }
                        } else if (postId.contains("buy")) {
                            postId = postId.replace("buy/", "");
                            if (postId.contains("/")) {
                                postId = postId.substring(0, postId.indexOf("/"));
                            }
                        }
                        Log.e("DailyPricesFragment", "onCreate: " + postId);
                        Intent post = new Intent(context, Post_detail.class);
                        post.putExtra("post_id", postId);
                        post.putExtra("fromUserPosts", false);
                        context.startActivity(post);
                    } else if (!link2.contentEquals("#")) {
                        Intent intent = new Intent(context, WebView.class);
                        intent.putExtra("url", link2);
                        intent.putExtra("pageMode", "comments");
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE, so the empty slot still takes its space in the row.
            secondBannerCard.setVisibility(View.INVISIBLE);
        }

        smallBannersLayout.addView(smallBannerView);
    }


    /**
     * Adds one news card to the given footer container. Tapping opens server_url followed by
     * /mag/, the type, the id and a trailing slash in the in-app WebView; for example type news
     * and id 42 give /mag/news/42/.
     */
    private void addNewsItem(int id, String aTitle, String aImage, String aInfo, final String type, LinearLayout holder) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_news_item, null);

        CardView newsCard = view.findViewById(R.id.itemCard);
        ImageView newsImage = view.findViewById(R.id.imageview);
        TextView newsTitle = view.findViewById(R.id.tv_title);

        // Picasso rejects an empty path, so an empty image string leaves the image view without a
        // picture.
        if (!aImage.isEmpty())
            Picasso.get().load(aImage).into(newsImage);

        newsTitle.setText(aTitle);

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebView.class);
                String url = getResources().getString(R.string.server_url) + "/mag/" + type + "/" + id + "/";
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        holder.addView(view);
    }
}
