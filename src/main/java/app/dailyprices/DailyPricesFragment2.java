/*
 * Shows a daily-prices screen built from promotional banners, a tree of price categories and two
 * lists of users, all taken from the server. Categories are kept in the Realm store as flat
 * records linked by parent id. When the store is empty, searchPrices posts to the server, a
 * background task rewrites the store, and showCategories then builds the views from it on the UI
 * thread. Banners and both user lists come from Volley GET requests that share one lazily created
 * queue and a token header; they are parsed into JSON fields and drawn by the show methods.
 * onResume binds the views and chooses between fetching and redrawing from those fields, and
 * onDestroy stops the queue and closes the UI-thread Realm.
 */
package app.dailyprices;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.ui.FlagRecord;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalromex.Agents;
import com.zalromex.DailyPricesHeadGroupDetail;
import com.zalromex.DailyPricesSubGroupDetaill;
import com.zalromex.New_post;
import com.zalromex.Post_detail;
import com.zalromex.R;
import com.zalromex.WebView;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its network queue and UI-thread Realm from first use until onDestroy. View fields are
 * bound again on every resume, so any code that reads them must run after bindViews.
 */
public class DailyPricesFragment2 extends Fragment {
    private View rootView;
    /**
     * Set from getContext in bindViews and used to inflate views, build intents and start
     * activities, so it stays null until the first resume.
     */
    private Context context;
    private View bottomSheetView;
    private BottomSheetBehavior bottomSheetBehavior;


    /**
     * Realm instance for the UI thread, opened lazily by loadCategories or showCategories and
     * closed in onDestroy. The background save opens its own instance because a Realm instance
     * belongs to the thread that opened it.
     */
    private Realm realm;
    /**
     * Created on demand by obtainQueue and shared by every request. onDestroy stops and clears it,
     * so a later call builds a new one.
     */
    private RequestQueue requestQueue;
    /**
     * Created again in bindViews on each resume. It supplies the token for the iztoken header and
     * records that categories were cached.
     */
    private SessionManager session;

    private TextView sheetTitle, purchaseText;
    private ImageView sheetIcon;
    private ProgressBar progressBar;

    private Button purchaseButton, estimateButton, retryButton;

    private LinearLayout
            purchaseLayout,
            errorLayout,
            sheetLayout,
            bannersLayout,
            noticeLayout,
            agentsLayout,
            catsLayout,
            popularLayout,
            updatedLayout,
            subGroupsLayout;
    /**
     * Last parsed body of the category search, kept so handlePriceCats can read the status, error
     * name and error text from it.
     */
    private JSONObject response;
    /**
     * Flat array from data.price_cats that holds top-level entries and children together.
     * savePriceCats reads it on the background thread after handlePriceCats has set it.
     */
    private JSONArray priceCats = new JSONArray();
    private JSONArray extraArray =new JSONArray();
    /**
     * Main content area. showLoading and showError hide it; onResume, retry and a successful
     * category search show it again.
     */
    private ScrollView contentScroll;
    private View categoryView;
    private TextView agentsText;
    private CardView priceCard, estimateCard;
    private TextView priceCardTitle, estimateCardTitle;

    /**
     * Becomes true only when the category search answers need_purchase. It is reset to false on
     * success and on a fresh fetch in onResume.
     */
    private boolean needsPurchase = false;


    private ArrayList itemList = new ArrayList();
    private ArrayList listCache = new ArrayList();
    /**
     * Parsed confirmation users. Its length also tells onResume whether the server lists were
     * already loaded.
     */
    private JSONArray lastConfirmUsers = new JSONArray();
    /**
     * Parsed list of recent price updates, redrawn by showUpdatedUsers.
     */
    private JSONArray lastUpdateUsers = new JSONArray();
    private ArrayList pendingList = new ArrayList();

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it; all
     * setup happens in the lifecycle methods.
     */
    public DailyPricesFragment2() {
    }


    /**
     * Nothing is put in the bundle, so after re-creation the JSON fields start empty and onResume
     * fetches everything again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatcher threads. Clearing the field makes obtainQueue
        // build a fresh queue if the fragment is used again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        // The check avoids closing the instance twice. loadCategories and showCategories reopen it
        // when they find it closed.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. bindViews looks up the views during onResume and reads
        // rootView for that.
        rootView = inflater.inflate(R.layout.fragment_daily_prices_layout_new, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding on every resume finds the views again and attaches the click listeners again, so
        // later code always works on the current rootView.
        bindViews(rootView);

        // On first display lastConfirmUsers is empty, and the banners and both user lists are
        // fetched. Once it holds entries, they are redrawn from the fields as they stand instead
        // of asking the server again.
        int version = lastConfirmUsers.length();
        // Categories come from the store when it holds any record and from the server otherwise,
        // whichever branch below runs for the user lists.
        loadCategories();
        if (version > 0) {
            showBanners();
            showConfirmUsers();
            showUpdatedUsers();
            // Each fetch method calls showLoading at once, which hides the content. These calls
            // run after the requests are queued, so the content shows again while the spinner
            // stays until a response handler hides it.
            contentScroll.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            purchaseLayout.setVisibility(View.GONE);
        } else {
            fetchBanners();
            fetchLastConfirmUsers();
            fetchLastUpdateUsers();
            contentScroll.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            purchaseLayout.setVisibility(View.GONE);
            needsPurchase = false;
        }

    }

    private void loadCategories() {
        // Reopening covers first use and any use after onDestroy has closed the instance.
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }

        RealmResults<FlagRecord> categories = realm.where(FlagRecord.class).findAll();
        int catCount = categories.size();
        // Any stored record, even a lone tag, counts as a cache hit and skips the network. Only
        // savePriceCats, after a server search, fills the store again.
        if (catCount > 0) {
            showCategories();
        } else {
            searchPrices();
        }
    }

    private void bindViews(View view) {
        // Context and session are refreshed here because bindViews runs on every resume.
        context = getContext();
        session = new SessionManager(context);

        progressBar = view.findViewById(R.id.daily_prices_progress);

        purchaseLayout = view.findViewById(R.id.daily_prices_purchase_layout);
        purchaseText = view.findViewById(R.id.daily_prices_purchase_text);
        purchaseButton = view.findViewById(R.id.daily_prices_purchase_button);
        // The prompt, error and notice layouts start hidden on each bind; the fetch results decide
        // which of them shows.
        purchaseLayout.setVisibility(View.GONE);

        errorLayout = view.findViewById(R.id.daily_prices_error_layout);
        retryButton = view.findViewById(R.id.daily_prices_retry_button);
        errorLayout.setVisibility(View.GONE);

        contentScroll = view.findViewById(R.id.daily_prices_scroll_content);

        estimateButton = view.findViewById(R.id.daily_prices_estimate_button);
        bannersLayout = view.findViewById(R.id.daily_prices_banners_layout);
        noticeLayout = view.findViewById(R.id.daily_prices_notice_layout);
        noticeLayout.setVisibility(View.GONE);
        agentsLayout = view.findViewById(R.id.daily_prices_agents_layout);
        agentsText = view.findViewById(R.id.daily_prices_agents_text);

        catsLayout = view.findViewById(R.id.daily_prices_cats_layout);
        popularLayout = view.findViewById(R.id.daily_prices_popular_layout);
        updatedLayout = view.findViewById(R.id.daily_prices_updated_layout);

        priceCard = view.findViewById(R.id.daily_prices_pending_price_card);
        priceCardTitle = view.findViewById(R.id.daily_prices_pending_price_card_title);

        estimateCard = view.findViewById(R.id.daily_prices_estimate_price_card);
        estimateCardTitle = view.findViewById(R.id.daily_prices_estimate_price_card_title);

        bottomSheetView = rootView.findViewById(R.id.daily_prices_bottomsheet_new);
        // BottomSheetBehavior.from throws if the view's layout parameters carry no bottom-sheet
        // behavior, so the layout must declare one on this view.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        sheetLayout = rootView.findViewById(R.id.daily_prices_sheet_layout);
        sheetTitle = rootView.findViewById(R.id.daily_prices_item_close_title);
        sheetIcon = rootView.findViewById(R.id.daily_prices_item_close_icon);
        sheetIcon.setVisibility(View.VISIBLE);

        // Listeners are attached last because they use the view fields found above.
        setupClicks();
    }

    //banners==========================================================================================================
    private JSONArray banners = new JSONArray();

    /**
     * The first fetch builds the queue with the current context, and every later fetch reuses it
     * until onDestroy clears it.
     */
    private RequestQueue obtainQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Requests the banner list. On success the response replaces the banners field, which is then
     * drawn.
     */
    private void fetchBanners() {
        RequestQueue queue = obtainQueue();
        String url = getResources().getString(R.string.app_address) + "/api/price_banners/";
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The parsed array replaces the old banners field, which onResume reuses to
                    // redraw without fetching again.
                    banners = new JSONArray(response);
                    showBanners();
                } catch (JSONException e) {
                    Log.e("NewDailyPricesFrag", "onResponse: ", e);
                }
            }
        };
        // A failed banner fetch is only logged, so the rest of the screen stays as it is instead
        // of switching to the error layout.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("NewDailyPricesFrag", "onErrorResponse: ", error);
            }
        };
        // 0 = GET
        StringRequest request = new StringRequest(0, url, listener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<>();

                // The token is read when Volley builds the request headers, so each request
                // carries whatever token the session holds when it is sent.
                headers.put("iztoken", session.getToken());

                return headers;
            }
        };
        // The timeout in milliseconds comes from an integer resource; the retry count and backoff
        // multiplier are Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.timeout_request),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(request);
    }

    private JSONArray savedArray = new JSONArray();

    private void showBanners() {
        try {
            int count = banners.length();
            // Clearing first keeps redraws from stacking duplicate banners. An empty array leaves
            // the area blank.
            bannersLayout.removeAllViews();
            if (count > 0) {
                // The try covers the whole loop, so a malformed entry ends the loop and only the
                // banners added before it stay.
                for (int i = 0; i < count; i++) {
                    JSONObject ads = banners.getJSONObject(i);
                    String adLink = ads.getString("banner_link");
                    String adImg = ads.getString("banner_image");

                    if (!adImg.contains("https")) {
                        adImg = adImg.replace("http", "https");
                    }

                    addBannerView(adImg, adLink);
                }
            }

        } catch (JSONException e) {
            Log.e("NewDailyPricesFrag", "manage_banners_data: ", e);
        }
    }

    private void addBannerView(String img, String link) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent so the view can be added to bannersLayout at the end.
        View bannerView = inflater.inflate(R.layout.banner_item_view_no_cornets_layout, null, false);

        CardView imgLayout = bannerView.findViewById(R.id.poster_no_corners_layout_square_container);
        ImageView bannerImg = bannerView.findViewById(R.id.poster_no_corners_layout_square_img);

        Picasso picasso = Picasso.get();
        // Picasso loads the image asynchronously, so the banner view is already in place while the
        // image arrives.
        picasso.load(img).into(bannerImg);

        imgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branches are tested in order, so a link that matches an earlier text check
                // never reaches a later one. Exact keywords use contentEquals and hosts use
                // contains.
                if (link.contains("instagram")) {
                    String instaLink = link.replace("https://www.instagram.com/", "");
                    Uri url = Uri.parse("http://instagram.com/_u/" + instaLink);
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, url);
                    instagramIntent.setPackage("com.instagram.android");
                    try {
                        context.startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                } else if (link.contains("t.me")) {
                    String tgLink = link.replace("https://t.me/", "");
                    Log.e("NewDailyPricesFrag", "onClick: " + tgLink);
                    Intent tgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + tgLink));
                    context.startActivity(tgIntent);
                } else if (link.contentEquals("new_post_auction")) {
                    // page_mode chooses the posting form: 2 for this keyword, 1 for new_post_sell
                    // and 3 for new_post_buy.
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 2);
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_sell")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 1);
                    context.startActivity(intent);
                } else if (link.contentEquals("new_post_buy")) {
                    Intent intent = new Intent(context, New_post.class);
                    intent.putExtra("page_mode", 3);
                    context.startActivity(intent);
                } else if (link.contains("https://marketplace.example/agahi/")) {
                    // Removing the site prefix leaves a path such as sale/123/title. The matching
                    // branch then strips the kind and cuts at the first slash, giving 123. A path
                    // with none of the three kinds is passed on unchanged.
                    String postId = link.replace("https://marketplace.example/agahi/", "");
                    // The kind tests use contains on the whole remainder and are checked in the
                    // order sale, auction, buy.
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
                    Log.e("NewDailyPricesFrag", "onCreate: " + postId);
                    Intent intent = new Intent(context, Post_detail.class);
                    intent.putExtra("post_id", postId);
                    intent.putExtra("fromUserPosts", false);
                    context.startActivity(intent);
                } else if (link.contentEquals("#")) {
                    // placeholder link: nothing to open
                } else {
                    // Any other link opens in the in-app web view screen with the comments page
                    // mode.
                    Intent intent = new Intent(context, WebView.class);
                    intent.putExtra("url", link);
                    intent.putExtra("pageMode", "comments");
                    context.startActivity(intent);
                }
            }
        });

        bannersLayout.addView(bannerView);
    }
//banners==========================================================================================================

    //request cats=================================================================================================
    private void searchPrices() {
        // Posts an empty body to the category search and shows the spinner at once. The handler or
        // the error listener later replaces it with the content, the purchase prompt or the error
        // layout.
        RequestQueue queue = obtainQueue();
        String url = getResources().getString(R.string.app_address) + "/api/price_search";
        showLoading();
        // The lambda passes the raw body on, so parsing and view changes stay in one method.
        Response.Listener<String> listener = body -> handlePriceCats(body);
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("NewDailyPricesFrag", "onErrorResponse: ", error);
                // A network failure here switches the whole screen to the error layout, whose
                // retry button runs loadCategories again.
                showError();
            }
        };
        // 1 = POST
        StringRequest request = new StringRequest(1, url, listener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<>();

                headers.put("iztoken", session.getToken());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.timeout_request),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(request);
    }

    private void handlePriceCats(String body) {
        try {
            response = new JSONObject(body);

            // The body must hold a response field. A missing field throws JSONException and
            // reaches the catch, which shows the error layout.
            if (response.getString("response").contentEquals("success")) {
                // data.price_cats is a flat array; savePriceCats rebuilds the tree from each
                // entry's cat_parent.
                priceCats = response.getJSONObject("data").getJSONArray("price_cats");
                // The store is rewritten off the UI thread, and the task posts showCategories back
                // when it finishes, so the category views appear after these visibility changes.
                new LoadPriceCatsTask().execute("");

                contentScroll.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                purchaseLayout.setVisibility(View.GONE);
                needsPurchase = false;
            } else {
                String errorName = response.getString("error_name");
                // Only need_purchase gets its own layout, which shows the server's error_text. Any
                // other error name shows the generic error layout.
                if (errorName.contentEquals("need_purchase")) {
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    contentScroll.setVisibility(View.GONE);
                    purchaseLayout.setVisibility(View.VISIBLE);
                    purchaseText.setText(response.getString("error_text"));
                    needsPurchase = true;
                } else {
                    showError();
                }
            }
        } catch (JSONException e) {
            Log.e("NewDailyPricesFrag", "onResponse: ", e);
            showError();
        }
        // Runs on every path, including after showError, so the spinner is hidden once a response
        // has been handled.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Requests the users for the confirmation list; handleConfirmUsers receives the response.
     */
    private void fetchLastConfirmUsers() {
        RequestQueue queue = obtainQueue();
        String url = getResources().getString(R.string.app_address) + "/api/last_confirm_users/";
        // As with the other fetches, the content is hidden behind the spinner until a handler
        // runs.
        showLoading();
        Response.Listener<String> listener = body -> handleConfirmUsers(body);
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("NewDailyPricesFrag", "onErrorResponse: ", error);
                // A failure of this list also hides the content and shows the error layout, even
                // when categories have loaded.
                showError();
            }
        };
        // 0 = GET
        StringRequest request = new StringRequest(0, url, listener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<>();

                headers.put("iztoken", session.getToken());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.timeout_request),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(request);
    }

    /**
     * Requests the recent price updates; handleUpdateUsers receives the response.
     */
    private void fetchLastUpdateUsers() {
        RequestQueue queue = obtainQueue();
        String url = getResources().getString(R.string.app_address) + "/api/last_update_price_users/";
        showLoading();
        Response.Listener<String> listener = body -> handleUpdateUsers(body);
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("NewDailyPricesFrag", "onErrorResponse: ", error);
                showError();
            }
        };
        // 0 = GET
        StringRequest request = new StringRequest(0, url, listener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<>();

                headers.put("iztoken", session.getToken());

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.timeout_request),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(request);
    }

    private void handleConfirmUsers(String body) {
        try {
            // The field is replaced before the length check. An empty answer therefore clears the
            // stored list, so onResume fetches again next time, while cards drawn earlier stay on
            // screen.
            lastConfirmUsers = new JSONArray(body);
            int version = lastConfirmUsers.length();

            if (version > 0) {
                showConfirmUsers();
            }
        } catch (JSONException e) {
            Log.e("NewDailyPricesFrag", "onResponse: ", e);
            // A body that is not a JSON array shows the error layout.
            showError();
        }
        progressBar.setVisibility(View.GONE);
    }

    private void handleUpdateUsers(String body) {
        try {
            // Follows the same rules as handleConfirmUsers: the field is replaced first and only a
            // non-empty array is drawn.
            lastUpdateUsers = new JSONArray(body);
            int version = lastUpdateUsers.length();

            if (version > 0) {
                showUpdatedUsers();
            }
        } catch (JSONException e) {
            Log.e("NewDailyPricesFrag", "onResponse: ", e);
            showError();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs savePriceCats on a worker thread. The string passed to execute is not read, and the
     * task returns null because savePriceCats posts its own UI work.
     */
    private class LoadPriceCatsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            savePriceCats();
            return null;
        }
    }

    private int catIndex = 0;
    private int subIndex = 0;
    private int tagIndex = 0;

    /**
     * Runs on the worker thread started by LoadPriceCatsTask and reads the priceCats field that
     * was set on the UI thread before the task began.
     */
    private void savePriceCats() {
        // try-with-resources opens a Realm for this worker thread and closes it on exit; it is
        // separate from the UI-thread field.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<FlagRecord> savedList = realm.where(FlagRecord.class).findAll();

            // clear the stored categories before saving the fresh ones
            realm.executeTransaction(r -> savedList.deleteAllFromRealm());

            int savedCats = realm.where(FlagRecord.class).findAll().size();

            if (savedCats == 0) {
                // The outer loop picks top-level entries and the inner loop scans the whole array
                // again for their children, so the work grows with the square of the entry count.
                for (int catPos = 0; catPos < priceCats.length(); catPos++) {

                    // A JSON null cat_parent reads as the text null here. That marks a top-level
                    // entry, which is stored with parent id 0.
                    if (priceCats.getJSONObject(catPos).get("cat_parent").toString().contentEquals("null")) {
                        int catId = Integer.parseInt(priceCats.getJSONObject(catPos).getString("cat_id"));
                        String catName = priceCats.getJSONObject(catPos).getString("cat_name");
                        String catImg = priceCats.getJSONObject(catPos).getString("cat_indeximg");

                        // Each record gets its own transaction, so records already written stay if
                        // a later entry fails to parse.
                        realm.executeTransaction(r -> {
                            FlagRecord category = r.createObject(FlagRecord.class);
                            category.setId(catId);
                            category.setName(catName);
                            category.setTitle(catImg);
                            category.setParentId(0);
                        });

                        for (int subPos = 0; subPos < priceCats.length(); subPos++) {
                            // A child matches when its cat_parent text equals the parent id, so
                            // parent 5 matches a cat_parent of 5. Only two levels are stored,
                            // because an entry whose parent is itself a child is never reached
                            // from a top-level entry.
                            if (priceCats.getJSONObject(subPos).get("cat_parent").toString().contentEquals(catId + "")) {
                                int subId = Integer.parseInt(priceCats.getJSONObject(subPos).getString("cat_id"));
                                String subName = priceCats.getJSONObject(subPos).getString("cat_name");
                                String subImg = priceCats.getJSONObject(subPos).getString("cat_indeximg");

                                realm.executeTransaction(r -> {
                                    FlagRecord subCat = r.createObject(FlagRecord.class);
                                    subCat.setId(subId);
                                    subCat.setName(subName);
                                    subCat.setTitle(subImg);
                                    subCat.setParentId(catId);
                                });

                                // The child's price_tags become tag records that point at the
                                // child. For example, top 5, child 9 with tag 12 give records 5
                                // with parent 0, 9 with parent 5, and 12 with parent 9 flagged as
                                // a tag. A missing price_tags array throws into the catch below,
                                // so no redraw is posted.
                                for (int tagPos = 0; tagPos < priceCats.getJSONObject(subPos).getJSONArray("price_tags").length(); tagPos++) {
                                    int tagId = Integer.valueOf(priceCats.getJSONObject(subPos).getJSONArray("price_tags").getJSONObject(tagPos).getString("ptag_id"));
                                    String tagName = priceCats.getJSONObject(subPos).getJSONArray("price_tags").getJSONObject(tagPos).getString("ptag_name");

                                    realm.executeTransaction(r -> {
                                        FlagRecord tag = r.createObject(FlagRecord.class);
                                        tag.setId(tagId);
                                        tag.setName(tagName);
                                        tag.setParentId(subId);
                                        tag.setTag(true);
                                    });
                                }
                            }
                        }
                    }
                }
            }

            // Marks the cache as filled in the session once the loops finish without an exception.
            session.setPriceCatsCached(1);

            Activity activity = getActivity();
            // The fragment may have been detached while the task ran. In that case there is no
            // activity and the redraw is skipped.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCategories();
                    }
                });
            }

        } catch (JSONException e) {
            Log.e("NewDailyPricesFrag", "manage_price_cats_data: ", e);
        }
    }
    //request cats=================================================================================================

    private String savedQuery = "";
    private String savedFilter = "";
    private String savedSort = "";

    private void setupClicks() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads categories from the store or the server and requests both user lists
                // again. Each request shows the spinner until its response arrives; the content
                // shows again at once, as on resume.
                loadCategories();

                fetchLastConfirmUsers();
                fetchLastUpdateUsers();
                contentScroll.setVisibility(View.VISIBLE);
            }
        });

        agentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Agents.class);
                context.startActivity(intent);
            }
        });

        estimateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent transfer = new Intent(context, WebView.class);
                // Opens the estimation page at the app's server address in the web view screen.
                transfer.putExtra("url", getResources().getString(R.string.app_address) + "/prices/estimation");
                transfer.putExtra("pageMode", "price_estimate");

                // Uses the fragment's own startActivity, while the other clicks go through the
                // context.
                startActivity(transfer);
            }
        });
    }

    //lists=============================================================================================
    private void showCategories() {
        // Builds one block for each top-level record, reading the store on the UI thread. Each
        // block starts with a row for the category itself, followed by its children; tags are not
        // shown here.
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }

        RealmResults<FlagRecord> categories = realm.where(FlagRecord.class).findAll();
        int catCount = categories.size();
        if (catCount > 0) {

            // Clearing first makes repeated calls, from onResume and from the background save,
            // replace the blocks instead of appending to them.
            catsLayout.removeAllViews();

            // Top-level records are those saved with parent id 0.
            RealmResults<FlagRecord> parentCats = realm.where(FlagRecord.class).equalTo("parent_id", 0).findAll();
            int parentCount = parentCats.size();

            for (int i = 0; i < parentCount; i++) {
                int catId = parentCats.get(i).getId();
                String catName = parentCats.get(i).getName();
                String catIcon = parentCats.get(i).getTitle();

                Log.e("NewDailyPricesFrag", "show_cats_list: " + catIcon);

                LayoutInflater inflater = LayoutInflater.from(context);
                categoryView = inflater.inflate(R.layout.show_category_layout_no_corners_show_image, null);
                TextView catTitle = categoryView.findViewById(R.id.category_layout_no_corners_show_image_title);
                subGroupsLayout = categoryView.findViewById(R.id.category_layout_no_corners_show_image_sub_layout);
                // The title is the category name after a fixed prefix, and each row below uses the
                // same prefix.
                catTitle.setText("قیمت " + catName);

                View parent = inflater.inflate(R.layout.sub_category_show_image_layout_for_daily_price, null);
                LinearLayout subLayout = parent.findViewById(R.id.sub_category_show_image_layout_for_daily_price_main_layout);
                ImageView catImg = parent.findViewById(R.id.sub_category_show_image_layout_for_daily_price_small_tag);
                TextView parentCatName = parent.findViewById(R.id.sub_category_show_image_layout_for_daily_price_text);

                parentCatName.setText("قیمت " + catName);

                Picasso picasso = Picasso.get();
                picasso.load(catIcon).placeholder(R.drawable.circle_image_view).into(catImg);

                // The parent row opens the head-group screen with the top-level id and name; child
                // rows open the sub-group screen.
                subLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dailyPriceSubsIntent = new Intent(context, DailyPricesHeadGroupDetail.class);
                        // catId and catName are locals of each pass, so every listener keeps its
                        // own category even though the categoryView and subGroupsLayout fields are
                        // overwritten on each pass.
                        dailyPriceSubsIntent.putExtra("dGroup_id", catId);
                        dailyPriceSubsIntent.putExtra("dGroup", catName);
                        context.startActivity(dailyPriceSubsIntent);
                    }
                });

                subGroupsLayout.addView(parent);

                // Children are the records whose parent id equals this category's id.
                RealmResults<FlagRecord> subCats = realm.where(FlagRecord.class).equalTo("parent_id", catId).findAll();
                int subCount = subCats.size();

                for (int j = 0; j < subCount; j++) {
                    int subId = subCats.get(j).getId();
                    String subName = subCats.get(j).getName();
                    String subIcon = subCats.get(j).getTitle();

                    LayoutInflater subInflater = LayoutInflater.from(context);
                    View subView = subInflater.inflate(R.layout.sub_category_show_image_layout_for_daily_price, null);

                    LinearLayout subSubLayout = subView.findViewById(R.id.sub_category_show_image_layout_for_daily_price_main_layout);
                    CircleImageView subIcnImg = subView.findViewById(R.id.sub_category_show_image_layout_for_daily_price_small_tag);
                    TextView parentSubCatName = subView.findViewById(R.id.sub_category_show_image_layout_for_daily_price_text);

                    parentSubCatName.setText("قیمت " + subName);

                    Picasso subPicasso = Picasso.get();
                    subPicasso.load(subIcon).placeholder(R.drawable.circle_image_view).into(subIcnImg);

                    subSubLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent dailyPriceSubsIntent = new Intent(context, DailyPricesSubGroupDetaill.class);
                            dailyPriceSubsIntent.putExtra("dGroup_id", subId);
                            dailyPriceSubsIntent.putExtra("dGroup", subName);
                            startActivity(dailyPriceSubsIntent);
                        }
                    });

                    subGroupsLayout.addView(subView);
                }

                // The block is added only after all its rows are in place.
                catsLayout.addView(categoryView);
            }
        }
    }

    /**
     * Draws one card per confirmed user into popularLayout from lastConfirmUsers. An empty list
     * leaves the old cards in place, because clearing happens only inside this check.
     */
    private void showConfirmUsers() {
        if (lastConfirmUsers.length() > 0) {

            popularLayout.removeAllViews();

            int dataSize = lastConfirmUsers.length();

            for (int i = 0; i < dataSize; i++) {
                try {
                    Log.e("NewDailyPricesFrag", "manage_last_confirm_users_list_data: " + lastConfirmUsers.getJSONObject(i).toString());

                    String userId = lastConfirmUsers.getJSONObject(i).getString("user_id");
                    String userName = lastConfirmUsers.getJSONObject(i).getJSONObject("user_infos").getString("name");
                    // get().toString() turns a JSON null avatar into the text null, which the
                    // check below skips, so the layout's default image stays.
                    String userImg = lastConfirmUsers.getJSONObject(i).getJSONObject("user_infos").get("info_avatar_img").toString();
                    String userStage = lastConfirmUsers.getJSONObject(i).getJSONObject("user_infos").getString("user_level");
                    String encryptUserId = lastConfirmUsers.getJSONObject(i).getJSONObject("user_infos").getString("encrypt_id");
                    String confirmIcon = lastConfirmUsers.getJSONObject(i).getString("confirm_icon");
                    String confirmTitle = lastConfirmUsers.getJSONObject(i).getString("confirm_title");


                    LayoutInflater inflater = LayoutInflater.from(context);
                    View userView = inflater.inflate(R.layout.recent_user_card_layout, null);

                    CardView cardLayout = userView.findViewById(R.id.recent_user_card_layout_card);
                    TextView name = userView.findViewById(R.id.recent_user_card_layout_name);
                    CircleImageView image = userView.findViewById(R.id.recent_user_card_layout_img);
                    image.setRadius(100);
                    ImageView level = userView.findViewById(R.id.recent_user_card_layout_user_level_show);
                    ImageView userConfirmIcon = userView.findViewById(R.id.recent_user_card_layout_small_tag);
                    TextView userConfirmTitle = userView.findViewById(R.id.recent_user_card_layout_small_tag_title);

                    Picasso picasso = Picasso.get();

                    if (!userImg.contentEquals("null")) {
                        picasso.load(userImg).into(image);
                    }

                    // The same null-text check guards the badge icon; the badge title is set
                    // whatever it holds.
                    if (!confirmIcon.contentEquals("null")) {
                        picasso.load(confirmIcon).into(userConfirmIcon);
                    }
                    userConfirmTitle.setText(confirmTitle);

                    Drawable drawable;
                    // A level that matches no case leaves the layout's default level image.
                    switch (userStage) {
                        case "level_1":
                            drawable = getResources().getDrawable(R.drawable.agah_level_1);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_2":
                            drawable = getResources().getDrawable(R.drawable.agah_level_2);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_3":
                            drawable = getResources().getDrawable(R.drawable.agah_level_3);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_vip":
                            drawable = getResources().getDrawable(R.drawable.vip_agah_level_icon);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_4":
                            drawable = getResources().getDrawable(R.drawable.agah_level_4);
                            level.setImageDrawable(drawable);
                            break;
                    }

                    // Names longer than 15 characters are cut to 13 plus an ellipsis, so a
                    // 20-character name shows as 16 characters.
                    if (userName.length() > 15) {
                        name.setText(userName.substring(0, 13) + "...");
                    } else {
                        name.setText(userName);
                    }
                    cardLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebView.class);
                            // Opens the user's public page, built from the encrypted id, in the
                            // web view in company mode.
                            intent.putExtra("url", getResources().getString(R.string.app_address) + "/user/" + encryptUserId + "/");
                            intent.putExtra("pageMode", "company");
                            getContext().startActivity(intent);
                        }
                    });

                    popularLayout.addView(userView);

                } catch (JSONException e) {
                    Log.e("NewDailyPricesFrag", "manage_popular_list_data: ", e);
                }
            }

        }
    }

    /**
     * Draws one card per recent price update into updatedLayout. It uses the same level icons as
     * showConfirmUsers and keeps old cards when the list is empty.
     */
    private void showUpdatedUsers() {
        if (lastUpdateUsers.length() > 0) {

            updatedLayout.removeAllViews();

            int dataSize = lastUpdateUsers.length();

            for (int i = 0; i < dataSize; i++) {
                try {
                    String id = lastUpdateUsers.getJSONObject(i).getString("pu_id");
                    String title = lastUpdateUsers.getJSONObject(i).getString("pu_title");
                    String state = lastUpdateUsers.getJSONObject(i).getString("state_name");
                    String city = lastUpdateUsers.getJSONObject(i).getString("city_name");
                    String date = lastUpdateUsers.getJSONObject(i).getString("last_update");
                    String encryptUserId = lastUpdateUsers.getJSONObject(i).getString("encrypt_user_id");
                    String userStage = lastUpdateUsers.getJSONObject(i).getJSONObject("user_infos").getString("user_level");


                    LayoutInflater inflater = LayoutInflater.from(context);
                    View userView = inflater.inflate(R.layout.more_manage_recent_updates_item, null);

                    CardView cardLayout = userView.findViewById(R.id.more_manage_recent_updates_item_card);
                    TextView updateTitle = userView.findViewById(R.id.more_manage_recent_updates_item_title);
                    TextView address = userView.findViewById(R.id.more_manage_recent_updates_item_address);
                    TextView updateDate = userView.findViewById(R.id.more_manage_recent_updates_item_date);
                    ImageView level = userView.findViewById(R.id.more_manage_recent_updates_item_user_level_show);

                    // Titles longer than 20 characters keep 18 plus an ellipsis, so a 25-character
                    // title shows as 21 characters.
                    if (title.length() > 20) {
                        updateTitle.setText(title.substring(0, 18) + "...");
                    } else {
                        updateTitle.setText(title);
                    }
                    // Location shows as the state, a comma, then the city.
                    address.setText(state + ", " + city);
                    // The server's last_update text is shown as received.
                    updateDate.setText(date);

                    Drawable drawable;
                    switch (userStage) {
                        case "level_1":
                            drawable = getResources().getDrawable(R.drawable.agah_level_1);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_2":
                            drawable = getResources().getDrawable(R.drawable.agah_level_2);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_3":
                            drawable = getResources().getDrawable(R.drawable.agah_level_3);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_vip":
                            drawable = getResources().getDrawable(R.drawable.vip_agah_level_icon);
                            level.setImageDrawable(drawable);
                            break;
                        case "level_4":
                            drawable = getResources().getDrawable(R.drawable.agah_level_4);
                            level.setImageDrawable(drawable);
                            break;
                    }


                    // Like a confirmation card, a tap opens the user's page built from
                    // encrypt_user_id.
                    cardLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebView.class);
                            intent.putExtra("url", getResources().getString(R.string.app_address) + "/user/" + encryptUserId + "/");
                            intent.putExtra("pageMode", "company");
                            getContext().startActivity(intent);
                        }
                    });

                    // Each entry has its own try, so a malformed update is skipped and the rest
                    // still appear.
                    updatedLayout.addView(userView);

                } catch (JSONException e) {
                    Log.e("NewDailyPricesFrag", "manage_updated_list_data: ", e);
                }
            }

        }
    }
    //lists=============================================================================================

    private void showLoading() {
        // Hides the content, purchase prompt and error layout together so only the spinner shows;
        // callers may make the content visible again afterwards.
        contentScroll.setVisibility(View.GONE);
        purchaseLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showError() {
        // Leaves only the error layout visible; its retry button reloads categories and both user
        // lists.
        contentScroll.setVisibility(View.GONE);
        purchaseLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }
}
