/*
 * Fetches the price search result for one category from the server and shows it as a list of tag
 * rows, each opening a per-tag price screen when tapped. onCreateView inflates rootView. Every
 * onResume rebinds the views and calls loadPrices when no rows are held. loadPrices sends an
 * authenticated POST and parses the reply into the shared priceItems list, which the adapter
 * displays and the click listener indexes. A "need_purchase" error swaps the list for a purchase
 * panel, and a non-null purchase alert opens a dialog, both leading to a pay page in the in-app
 * web view. onDestroy stops the request queue.
 */
package app.dailyprices;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import session.SessionManager;

import app.ui.OrderListAdapter;
import app.ui.PriceItem2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Daily_prices_each_category;
import com.zalromex.R;
import com.zalromex.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceSearchFragment extends Fragment {
    private Context context;
    private View rootView;
    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button retryButton;
    private FloatingActionButton addFab;
    /**
     * Shared row list: loadPrices and parsePriceCategories clear it, the parser fills it, the
     * adapter gets this same list, and the click listener reads it with a one-row offset for the
     * header.
     */
    private ArrayList priceItems = new ArrayList();
    private LinearLayout purchaseLayout;
    private TextView purchaseText;
    private Button payButton;
    private SessionManager sessionStore;
    /**
     * Created on the first load; onDestroy stops it and sets it back to null, so a later load
     * would build a fresh queue.
     */
    private RequestQueue queue;

    /**
     * Runs on every onResume call, not only once, so each step here must be safe to repeat on the same
     * rootView.
     */
    private void setupViews(View view) {
        // The context is read again on each call, so listeners and requests set up here use the
        // fragment's current host.
        context = getContext();
        sessionStore = new SessionManager(context);

        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.refreshsearchlist);
        // Pull-to-refresh stays off; reloading happens only through onResume or the retry button.
        pullToRefresh.setEnabled(false);

        // Fetched again on each call; the header check below reads this view's existing headers,
        // so repeat calls do not stack them.
        listView = view.findViewById(R.id.search_result_list);
        listView.setDivider(null);
        progressBar = view.findViewById(R.id.loading_category_spinner);

        errorLayout = view.findViewById(R.id.error_layout);
        retryButton = view.findViewById(R.id.retry_button);
        errorLayout.setVisibility(View.GONE);

        purchaseLayout = view.findViewById(R.id.user_need_purchase_layout);
        purchaseText = view.findViewById(R.id.user_need_purchase_text);
        payButton = view.findViewById(R.id.pay_button);
        purchaseLayout.setVisibility(View.GONE);

        addFab = view.findViewById(R.id.fabadd);
        addFab.setVisibility(View.GONE);

        // list header with both of its sections hidden
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because addHeaderView attaches it; the two hidden sections leave
        // the header as an invisible first row.
        View headerView = inflater.inflate(R.layout.linear_point_dialog, null);
        RelativeLayout linearPointHeader = headerView.findViewById(R.id.header_linear_point);
        LinearLayout searchView = headerView.findViewById(R.id.search_layout);
        linearPointHeader.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        // setupViews repeats on every onResume, and this check keeps one header; a second header would
        // shift every item position by one more.
        if(listView.getHeaderViewsCount()==0) {
            // Added as not selectable, so it is not treated as a normal item, but it still
            // occupies adapter position 0.
            listView.addHeaderView(headerView, null, false);
        }

        setupListeners();
    }

    private void setupListeners(){
        // Listeners are set again on every setupViews call; each set replaces the previous
        // listener rather than adding one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                PriceItem2 priceItem = (PriceItem2) priceItems.get(position - 1);
                // The parser in this class always passes false as the header flag, so every row it
                // builds opens the detail screen.
                if(!priceItem.isHeader()) {
                    Intent intent = new Intent(context, Daily_prices_each_category.class);
                    // The ids are turned into strings by concatenation, so tag 17 is sent as "17",
                    // and the receiving screen reads them as string extras.
                    intent.putExtra("cat_id", "" + priceItem.getGroupId());
                    intent.putExtra("tag_id", "" + priceItem.getTagId());
                    intent.putExtra("tag_name", priceItem.getTagName());
                    context.startActivity(intent);
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same extra and the same "3" default as onResume, so a retry reloads the
                // category that failed.
                String category = getActivity().getIntent().getExtras().getString("categ_id", "3");
                loadPrices(category);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebView.class);
                // The pay page address is the server root resource plus "/pay/", shown in the
                // app's own WebView activity rather than a browser.
                intent.putExtra("url", getResources().getString(R.string.iz_root_addr) + "/pay/");
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the endpoint from the root address resource; for category "5" the URL ends in
     * "/api/price_search/pscat-5", and an empty category leaves the bare "/api/price_search" path.
     */
    private void loadPrices(String category) {
        if (queue == null)
            queue = Volley.newRequestQueue(context);
        String url = getResources().getString(R.string.iz_root_addr) + "/api/price_search";
        if (category.length() > 0)
            url = url + "/pscat-" + category;

        // Spinner shown before the request; the response, the parse error and the network error
        // paths each hide it again.
        progressBar.setVisibility(View.VISIBLE);
        // Cleared before the request, so the parser appends to an empty list and onResume sees size 0
        // until a response adds rows.
        priceItems.clear();
        errorLayout.setVisibility(View.GONE);

        // Raw listener type, so the reply is cast to String; a StringRequest delivers its body as
        // a String.
        Response.Listener resposneListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }
            public void parseResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the exact text "success" in the "response" field counts as success; any
                    // other value goes to the error-name branch.
                    if (jsonObject.getString("response").contentEquals("success")) {
                        parsePriceCategories(jsonObject.getJSONObject("data"));
                        // get throws if the key is absent, landing in the catch below; a JSON null
                        // prints as "null", so only a non-null value opens the purchase dialog.
                        if (!jsonObject.get("alert_purchase").toString().contentEquals("null")) {
                            showPurchaseDialog(jsonObject.getString("alert_purchase_text"));
                        }
                    } else {
                        // "need_purchase" hides the list, spinner and retry panel and shows the
                        // purchase panel with the server's text; every other error name shows the
                        // retry panel.
                        if (jsonObject.getString("error_name").contentEquals("need_purchase")) {
                            listView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            purchaseLayout.setVisibility(View.VISIBLE);
                            purchaseText.setText(jsonObject.getString("error_text"));
                        } else {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks a required key ends here and shows the
                    // retry panel; priceItems stays empty, so the next onResume reloads too.
                    Log.e("TagsListFrag", "onResponse: ", e);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                // Runs after every branch, the catch included, so the spinner never stays on once
                // a reply is handled.
                progressBar.setVisibility(View.GONE);
            }
        };

        // Network failures and HTTP error statuses end here; rows were cleared before the request,
        // so both the retry button and the next onResume will try again.
        Response.ErrorListener errorResponselistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TagsListFrag", "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        };

        // Method 1 is POST in Volley's method constants; the request has no body and carries only
        // the session token header.
        StringRequest request = new StringRequest(1, url, resposneListener, errorResponselistener) {
            @Override
            public Map getHeaders() {
                Map keyHearder = new HashMap();
                // The token is read from the session each time Volley asks for headers, so a retry
                // of this request uses the current value.
                keyHearder.put("iztoken", sessionStore.getToken());
                return keyHearder;
            }
        };

        // The timeout in milliseconds comes from an integer resource; the retry count and backoff
        // multiplier keep Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.volley_socket_timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Flattens the server's categories into rows; a category adds rows only when it has a
     * non-empty "price_tags" array whose first tag has a "prices" object, otherwise it is skipped
     * without error.
     */
    private void parsePriceCategories(JSONObject data) {
        try {
            priceItems.clear();
            JSONArray priceCatsArray = data.getJSONArray("price_cats");
            int catCount = priceCatsArray.length();
            for (int i = 0; i < catCount; i++) {
                // The whole category object is looked up again on each access; the result is the
                // same element each time.
                if (priceCatsArray.getJSONObject(i).has("price_tags")) {
                    if (priceCatsArray.getJSONObject(i).getJSONArray("price_tags").length() > 0) {
                        // Only the first tag is checked for "prices"; a later tag without it makes
                        // getJSONObject throw, and the catch below then discards every row built
                        // so far.
                        if (priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(0).has("prices")) {
                            int catId = Integer.valueOf(priceCatsArray.getJSONObject(i).getString("cat_id"));
                            String catName = priceCatsArray.getJSONObject(i).getString("cat_name");
                            int tagCount = priceCatsArray.getJSONObject(i).getJSONArray("price_tags").length();
                            for (int r = 0; r < tagCount; r++) {
                                int tagId = Integer.valueOf(priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getString("ptag_id"));
                                String tagName = priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getString("ptag_name");
                                String retailPrice = "";
                                String averagePrice = "";
                                String minPrice = "";
                                String maxPrice = "";
                                String wholePrice = "";
                                // Each of the five prices stays an empty string when its JSON
                                // value is null, otherwise becomes the integer as text; getInt
                                // truncates decimals, so 1250.7 becomes "1250".
                                if (!priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").get("max_value").toString().contentEquals("null")) {
                                    maxPrice = "" + priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").getInt("max_value");
                                }
                                if (!priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").get("min_value").toString().contentEquals("null")) {
                                    minPrice = "" + priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").getInt("min_value");
                                }
                                if (!priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").get("average_value").toString().contentEquals("null")) {
                                    averagePrice = "" + priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").getInt("average_value");
                                }
                                if (!priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null")) {
                                    retailPrice = "" + priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").getInt("retail_sale_average");
                                }
                                if (!priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null")) {
                                    wholePrice = "" + priceCatsArray.getJSONObject(i).getJSONArray("price_tags").getJSONObject(r).getJSONObject("prices").getInt("whole_sale_average");
                                }
                                // The constructor takes the prices as max, average, min,
                                // wholesale, retail, an order different from the local
                                // declarations above, so a new price field must be placed by
                                // position.
                                PriceItem2 item = new PriceItem2(catId, catName, false, tagId, tagName, maxPrice, averagePrice, minPrice, wholePrice, retailPrice);
                                priceItems.add(item);
                            }
                        }
                    }
                }
            }
            // The list is made visible again here because the "need_purchase" path hides it, and a
            // later successful load has to undo that.
            listView.setVisibility(View.VISIBLE);
            // A new adapter is built on each successful parse over the same priceItems list, so
            // the adapter and the click listener read the same rows.
            BaseAdapter adapter = new OrderListAdapter(context, listView, priceItems);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            Log.e("TagsListFrag", "manage_search_result_data: ", e);
            priceItems.clear();
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the server's purchase alert in a dialog above the loaded rows; the list itself stays
     * usable behind it.
     */
    private void showPurchaseDialog(String msgText) {
        // The dialog layout reuses the ids of the in-page purchase panel, so they are looked up in
        // dialogView, not rootView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.purchase_dialog, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(dialogView);
        Dialog dialog = builder.create();

        LinearLayout linearLayout = dialogView.findViewById(R.id.user_need_purchase_layout);
        TextView textView = dialogView.findViewById(R.id.user_need_purchase_text);
        Button button = dialogView.findViewById(R.id.pay_button);
        linearLayout.setVisibility(View.VISIBLE);
        textView.setText(msgText);
        // Same pay page as payButton; the dialog is not dismissed here, so it is still open when
        // the user returns from the web view.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebView.class);
                intent.putExtra("url", getResources().getString(R.string.iz_root_addr) + "/pay/");
                startActivity(intent);
            }
        });
        // A new dialog is built and shown for each successful reply that carries an alert,
        // including repeat loads.
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on rootView from onCreateView; the lookups in setupViews would fail if it were
        // null.
        setupViews(rootView);

        // Loads only while priceItems is empty, so coming back after a successful load keeps the
        // rows. After an error the list is still empty, and the next onResume tries again. The category
        // defaults to "3" when the extra is absent.
        if(priceItems.size() == 0) {
            String category = getActivity().getIntent().getExtras().getString("categ_id", "3");
            loadPrices(category);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers and clears the field, so no request is sent through this
        // queue after the fragment is destroyed.
        if (queue != null) {
            queue.stop();
            queue = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onResume rebinds every view from it, not from the view passed to
        // later callbacks.
        rootView = inflater.inflate(R.layout.price_list_result_layout, container, false);
        return rootView;
    }
}
