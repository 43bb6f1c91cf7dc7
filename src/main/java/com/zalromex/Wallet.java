/*
 * Shows the signed-in user's wallet transactions, fetched from the server, as a list. It switches
 * between a progress bar, the list, an error panel with a retry button, and an empty-state panel.
 * onCreate builds the views and starts loadTransactions, which POSTs to the wallet endpoint with
 * the session token in a header. The response listener parses the JSON and hands the transactions
 * array to showTransactions, which appends rows to the shared transactions list and binds it
 * through a new adapter. The retry button reruns loadTransactions, and onDestroy stops the request
 * queue.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.PaymentItem;
import app.ui.PaymentListAdapter;

import session.SessionManager;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display a list of user transactions
 */
public class Wallet extends AppCompatActivity {
    private SessionManager sessionManager;
    private ListView transactionList;
    /**
     * Parsed rows shared between loads. showTransactions only appends to it, and each new adapter
     * is built over this same list.
     */
    private ArrayList<PaymentItem> transactions = new ArrayList<>();
    private PaymentListAdapter transactionAdapter;
    private ProgressBar progressBar;
    private LinearLayout errorLayout, emptyLayout;
    private Button retryButton, registerButton;
    private TextView errorText;
    /**
     * Created lazily by the first load, reused by every retry and stopped in onDestroy.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        // Forces a right-to-left layout for the whole window, to match the right-to-left text set
        // on the views.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        initViews();
        // Must run after initViews, because it changes the visibility of views that initViews
        // looks up; called earlier, those fields would still be null.
        loadTransactions();

    }

    @Override
    protected void onDestroy() {
        // The queue exists only once loadTransactions has run, so it may still be null here.
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    private void initViews() {
        sessionManager = new SessionManager(this);
        transactionList = findViewById(R.id.lv_wallet_transactions);
        // Without dividers, click handling or focus, the rows are display-only.
        transactionList.setDivider(null);
        transactionList.setClickable(false);
        transactionList.setFocusable(false);

        progressBar = findViewById(R.id.pb_wallet_transactions);

        // ---- error layout -----------
        errorLayout = findViewById(R.id.ll_wallet_transactions_error);
        retryButton = findViewById(R.id.btn_wallet_transactions_retry);
        // The error panel stays hidden until a load fails.
        errorLayout.setVisibility(View.GONE);
        // ----------------------------

        // ----- empty layout ---------
        emptyLayout = findViewById(R.id.l_wallet_display_empty);
        errorText = findViewById(R.id.tv_wallet_display_empty_error);
        registerButton = findViewById(R.id.btn_wallet_display_empty_register);
        // Fixed empty-state message and button label. The button itself is hidden, so only the
        // message shows when there are no transactions.
        errorText.setText("شما تاکنون تراکنشی در بازار نمونه انجام نداده اید.");
        registerButton.setText("ثبت رایگان آگهی");
        registerButton.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        // ----------------------------

        setupRetryButton();
    }

    /**
     * Load user's wallet transactions
     */
    private void loadTransactions() {
        // One queue is kept across retries instead of a new one per click.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        final String url = getResources().getString(R.string.server_address) + "/api/wallet/";
        // Resets to the loading state: every content panel is hidden and only the progress bar
        // shows until one of the listeners below decides what to reveal.
        errorLayout.setVisibility(View.GONE);
        transactionList.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Request a string response from the provided URL.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden for any delivered response, whether or not parsing
                // succeeds.
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Only a top-level "response" equal to "success" counts, e.g.
                    // {"response":"success","data":{"transactions":[...]}} reaches
                    // showTransactions. Any other value shows the error panel, and a missing key
                    // throws JSONException into the catch below.
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        JSONArray jsonSubscription = jsonData.getJSONArray("transactions");
                        showTransactions(jsonSubscription);

                    } else {
                        Log.e("Wallet", "onResponse: " + response);
                        errorLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // Malformed JSON gets the same treatment as a network failure: only the error
                    // panel, with its retry button, is visible.
                    Log.e("Wallet", "onErrorResponse: ", e);
                    errorLayout.setVisibility(View.VISIBLE);
                    transactionList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        };
        // Volley delivers network failures, timeouts and non-2xx statuses here instead of to
        // onResponse.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Wallet", "onErrorResponse: ", error);
                errorLayout.setVisibility(View.VISIBLE);
                transactionList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        };
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                responseListener,
                errorListener) {
            // Sends the user's token with the request
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read from the session each time Volley asks for the headers, not
                // captured when the request is built.
                params.put("iztoken", sessionManager.getApiToken());
                return params;
            }
        };
        // Allows 10 seconds per attempt, with Volley's default retry count and backoff multiplier,
        // so each retry waits longer than the one before.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    private void setupRetryButton() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry repeats the whole load, including the reset of the panels to the loading
                // state.
                loadTransactions();
            }
        });
    }

    /**
     * Display transactions to user
     * @param transactionArray all transactions
     */
    private void showTransactions(JSONArray transactionArray) {
        try {
            // For an empty array only the empty panel is shown; the adapter below is still rebuilt
            // over the unchanged list.
            if (transactionArray.length() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                transactionList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            } else if (transactionArray.length() > 0) {
                int subLength = transactionArray.length();

                for (int j = 0; j < subLength; j++) {
                    JSONObject jsonObject = transactionArray.getJSONObject(j);

                    // The id and price arrive as JSON strings and are converted with
                    // Integer.valueOf.
                    int id = Integer.valueOf(jsonObject.getString("pt_id"));
                    String title = jsonObject.getString("pt_action_name");
                    int price = Integer.valueOf(jsonObject.getString("pt_price"));
                    // Integer division drops the last digit: a "pt_price" of "25005" becomes 2500,
                    // which is stored as the string "2500".
                    price /= 10;
                    String status = jsonObject.getString("pt_status_id");
                    String transaction_type = jsonObject.getString("pt_type_transaction");
                    String date = jsonObject.getString("pt_date_action");
                    jsonObject.getString("pt_date_action_id");

                    transactions.add(new PaymentItem(id, price + "", status, transaction_type, date, title));
                }
            }

        } catch (JSONException e) {
            // A row that fails to parse ends the loop, but the rows already appended stay and are
            // still bound below.
            Log.e("Wallet", "manage_data: ", e);
        }

        // The list is revealed whenever the array is non-empty, even if parsing stopped partway
        // through.
        if (transactionArray.length() > 0) {
            transactionList.setVisibility(View.VISIBLE);
        }

        // Each call sets a fresh adapter on the ListView over the shared list.
        transactionAdapter = new PaymentListAdapter(this, transactions);
        transactionAdapter.notifyDataSetChanged();
        transactionList.setAdapter(transactionAdapter);
    }
}
