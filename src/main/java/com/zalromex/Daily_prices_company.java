/*
 * Shows one company's price tables, details and comments, and lets the user post comments and
 * replies. onCreate takes the company id from the intent extras or, for a view intent, a slug from
 * the link path; loadCompanyData then POSTs to the site API. On success the response's data object
 * goes to parseCompanyData, parsePriceTables and parseComments in that order. The order matters
 * because parseCompanyData sets user_role, which addComments reads while building comment rows.
 * Price rows fill the items list behind the ListView adapter, and comment views are added to
 * comments_ll inside the list footer. One lazily created RequestQueue serves both the load and
 * postComment, and onDestroy stops it.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.ListItem;
import app.ui.PriceItem;
import app.ui.PriceListAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dailyprices.PostDetailCallFragment;
import util.DateFormatter;
import util.PriceFormatter;
import session.SessionManager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Daily_prices_company extends AppCompatActivity {

    private static final String TAG = "Daily_prices_company";

    /**
     * Raw list shared with PriceListAdapter. For each table it holds, in order, a header item, the
     * row items and a footer item. Only the retry button clears it, so a reload without clearing
     * would append to it.
     */
    private ArrayList items = new ArrayList();
    private PriceListAdapter adapter;
    /**
     * Empty means loadCompanyData looks the company up by slug. After a successful load it is
     * replaced by the response's pu_id, which postComment sends as comment_id.
     */
    private String company_id = "";
    /**
     * Starts as the path taken from a deep link. parseCompanyData overwrites it with pu_title, and
     * the social bottom sheet receives it.
     */
    private String slug = "";

    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    private ProgressBar progress_bar;
    private LinearLayout error_layout;
    private Button retry_btn;
    private LinearLayout no_credit_id;
    private TextView text_txt;

    private TextView title_txt, location_txt, address_txt;
    /**
     * Lives in the list footer. postComment clears it after a successful send.
     */
    private EditText comment_edt;

    private DateFormatter dateFormatter = new DateFormatter();
    private PriceFormatter priceFormatter = new PriceFormatter();

    private ListView listview;
    private LinearLayout info_ll, contact_ll, comments_ll;
    private Button payment_btn, info_btn, contact_btn, new_comment_btn;
    private LinearLayout call_btn, social_btn;
    private String company_url = "";
    /**
     * mobile and phone stay empty until parseCompanyData fills them, so the call sheet gets empty
     * strings if it is opened before a load succeeds.
     */
    private String mobile = "";
    private String phone = "";
    /**
     * Set to true when the company's pu_user_id equals the session user id. That shows reply
     * buttons and the author mobile and category rows. Nothing here resets it to false.
     */
    private boolean user_role = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_prices_company);
        // Forces right-to-left layout whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "" default keeps company_id non-null, so the isEmpty check in loadCompanyData
            // never sees null.
            company_id = extras.getString("company_id", "");
        }

        // Must run before loadCompanyData, because the request callbacks touch listview,
        // progress_bar and the other views found there.
        initViews();

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // The slug is only used when company_id is empty. If both are present, loadCompanyData
        // prefers the id.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String recipeId = data.getPath();
            // the slug follows a fixed-length path prefix in the deep link
            if(recipeId.length()>0){
                recipeId = recipeId.substring(13);
            }
            // An empty path leaves slug empty.
            slug = recipeId;
        }

        loadCompanyData();
    }

    /**
     * Inflates the header and footer with no parent and attaches them to the ListView. Nearly
     * every company detail, button and comment view lives in the footer, not in the activity
     * layout.
     */
    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.daily_prices_company_head, null);
        View view_footer = layoutInflater.inflate(R.layout.daily_prices_company_footer, null);

        title_txt = view.findViewById(R.id.title_txt);
        location_txt = view_footer.findViewById(R.id.location_txt);
        address_txt = view_footer.findViewById(R.id.address_txt);
        comment_edt = view_footer.findViewById(R.id.comment_edt);

        listview = findViewById(R.id.price_company_listview);
        // A null divider removes the lines between price rows.
        listview.setDivider(null);

        info_ll = view_footer.findViewById(R.id.info_ll);
        // The info and contact sections start expanded. Their buttons toggle them later.
        info_ll.setVisibility(View.VISIBLE);
        comments_ll = view_footer.findViewById(R.id.comments_ll);
        contact_ll = view_footer.findViewById(R.id.contact_ll);
        contact_ll.setVisibility(View.VISIBLE);

        info_btn = view_footer.findViewById(R.id.info_btn);
        contact_btn = view_footer.findViewById(R.id.contact_btn);
        new_comment_btn = view_footer.findViewById(R.id.continue_btn);
        call_btn = view_footer.findViewById(R.id.call_btn);
        social_btn = view_footer.findViewById(R.id.social_btn);

        // The header is added with isSelectable false, so taps on it do nothing. Both views are
        // attached before parsePriceTables sets the adapter.
        listview.addHeaderView(view, null, false);
        listview.addFooterView(view_footer);

        sessionManager = new SessionManager(this);

        progress_bar = findViewById(R.id.progress_bar);
        // Kept hidden until loadCompanyData shows it.
        progress_bar.setVisibility(View.GONE);
        error_layout = findViewById(R.id.error_layout);
        retry_btn = findViewById(R.id.retry_btn);

        no_credit_id = findViewById(R.id.no_credit_id);
        text_txt = findViewById(R.id.text_txt);
        payment_btn = findViewById(R.id.payment_btn);
        // The purchase panel is shown only when the server answers with need_purchase.
        no_credit_id.setVisibility(View.GONE);

        // The listeners need every view found above, so this runs last.
        setListeners();
    }

    /**
     * Creates one queue on first use with the application context and then reuses it for loading
     * and for comment posts.
     */
    private RequestQueue getQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Stops the queue's dispatchers so no more queued requests are processed once the
            // activity is gone.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Each call, including every retry, uses the shared RequestQueue and POSTs with no body. Only
     * the iztoken header identifies the user.
     */
    private void loadCompanyData() {
        RequestQueue queue = getQueue();

        // For example, company_id "42" gives siteUrl + "/api/get_price_user/42". An empty id gives
        // siteUrl + "/api/get_price_user/slug/" + slug.
        String url = "";
        if (!company_id.isEmpty()) {
            url = getResources().getString(R.string.siteUrl) + "/api/get_price_user/" + company_id;
        } else {
            url = getResources().getString(R.string.siteUrl) + "/api/get_price_user/slug/" + slug;
        }

        // While waiting, the list and error panel are hidden and only the spinner shows.
        listview.setVisibility(View.GONE);
        error_layout.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    String response_str = response;
                    JSONObject obj = new JSONObject(response_str);

                    // A "response" of "success" selects parsing. Any other value is handled by
                    // error_name: need_purchase shows the purchase panel, and anything else shows
                    // the generic error panel.
                    if (obj.getString("response").contentEquals("success")) {

                        // Company data must be parsed first so user_role is set before comment
                        // rows are built. A missing data, pu_tables, comments or comments_reply
                        // key throws JSONException, which the catch below handles.
                        parseCompanyData(obj.getJSONObject("data"));
                        parsePriceTables(obj.getJSONObject("data").getJSONArray("pu_tables"));
                        parseComments(obj.getJSONObject("data").getJSONArray("comments"), obj.getJSONObject("data").getJSONArray("comments_reply"));
                    } else {

                        if(obj.getString("error_name").contentEquals("need_purchase")){
                            listview.setVisibility(View.GONE);
                            progress_bar.setVisibility(View.GONE);
                            error_layout.setVisibility(View.GONE);
                            // This shows the server's error_text next to payment_btn, which opens
                            // the payment page.
                            no_credit_id.setVisibility(View.VISIBLE);

                            text_txt.setText(obj.getString("error_text"));

                        }else{
                            listview.setVisibility(View.GONE);
                            progress_bar.setVisibility(View.GONE);
                            error_layout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ",e );
                    // The response was not valid JSON or lacked an expected key. A toast and the
                    // error panel replace the list.
                    Toast.makeText(Daily_prices_company.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();

                    listview.setVisibility(View.GONE);
                    error_layout.setVisibility(View.VISIBLE);
                }

                // Runs on every path through onResponse, including after the catch.
                progress_bar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures, error status codes and timeouts once retries are used
                // up.
                Log.e(TAG, "onErrorResponse: ", error);
                progress_bar.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                error_layout.setVisibility(View.VISIBLE);
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                // The token is read from the session each time Volley builds the request, not when
                // the request is created.
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };
        // The initial timeout in milliseconds comes from the volley_time integer resource. The
        // retry count and backoff multiplier use Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volley_time),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Runs asynchronously. Volley delivers both listeners on the main thread, which lets them
        // touch views directly.
        queue.add(stringRequest);
    }

    private void setListeners() {
        info_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the section between VISIBLE and GONE.
                if (info_ll.getVisibility() == View.VISIBLE) {
                    info_ll.setVisibility(View.GONE);
                } else {
                    info_ll.setVisibility(View.VISIBLE);
                }
            }
        });

        contact_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact_ll.getVisibility() == View.VISIBLE) {
                    contact_ll.setVisibility(View.GONE);
                } else {
                    contact_ll.setVisibility(View.VISIBLE);
                }
            }
        });

        new_comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentDialog();
            }
        });

        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mobile and phone from parseCompanyData, plus two empty strings for the
                // remaining arguments.
                PostDetailCallFragment bottomSheetDialogFragment = new PostDetailCallFragment(mobile, phone, "", "");
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "bottomSheet");
            }
        });

        social_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the company's pu_url and the slug, which after a load holds the company
                // title.
                PostDetailCallFragment bottomSheetDialogFragment = new PostDetailCallFragment(company_url, slug);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "bottomSheet");
            }
        });

        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears items and comments_ll first, so a reload doesn't add rows twice.
                items.clear();
                // The adapter is null until the first successful parsePriceTables.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                comments_ll.removeAllViews();
                loadCompanyData();
            }
        });

        payment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebView here resolves to an activity class in this package, because
                // android.webkit.WebView is not imported. It opens siteUrl + "/pay/".
                Intent webView_payment = new Intent(Daily_prices_company.this, WebView.class);
                webView_payment.putExtra("url", getResources().getString(R.string.siteUrl)+"/pay/");
                startActivity(webView_payment);
            }
        });

    }

    /**
     * Builds a flat list where each top-level comment is directly followed by its replies. For
     * every comment, the loop scans all of comments_reply for entries whose comment_parent
     * matches. For example, comment 7 is followed by every reply with comment_parent "7". A reply
     * whose parent is not in comments is never added. The final constructor argument is false for
     * comments and true for replies.
     */
    private void parseComments(JSONArray comments, JSONArray comments_reply) {
        ArrayList list = new ArrayList<>();

        try {
            int size = comments.length();
            for (int i = 0; i < size; i++) {
                JSONObject comment = comments.getJSONObject(i);

                int comment_id = Integer.parseInt(comment.getString("comment_id"));
                String comment_author = comment.getString("comment_author");
                String comment_content = comment.getString("comment_content");
                String comment_author_email = comment.getString("comment_author_email");
                String comment_mobile = comment.getString("comment_mobile");
                String comment_date = dateFormatter.formatDate(comment.getString("comment_date"));

                list.add(new ListItem(comment_id, comment_author, comment_content, comment_author_email, comment_mobile, comment_date, false));

                if (comments_reply.length() > 0) {
                    int comments_reply_size = comments_reply.length();
                    for (int j = 0; j < comments_reply_size; j++) {
                        JSONObject curent_reply = comments_reply.getJSONObject(j);
                        // comment_parent must equal the decimal text of the parsed id exactly, so
                        // "07" would not match 7.
                        if (curent_reply.getString("comment_parent").contentEquals(comment_id + "")) {
                            int reply_id = Integer.parseInt(curent_reply.getString("comment_id"));
                            String reply_author = curent_reply.getString("comment_author");
                            String reply_content = curent_reply.getString("comment_content");
                            String reply_author_email = curent_reply.getString("comment_author_email");
                            String reply_date = dateFormatter.formatDate(curent_reply.getString("comment_date"));
                            String reply_mobile = curent_reply.getString("comment_mobile");

                            list.add(new ListItem(reply_id, reply_author, reply_content, reply_author_email, reply_mobile, reply_date, true));
                        }
                    }
                }
            }

            // Rows are added only if the whole loop finishes. A JSONException partway through logs
            // the error and adds no comments at all.
            addComments(list);

        } catch (JSONException e) {
            Log.e("manage_comments", e.getMessage());
        }
    }

    /**
     * Inflates one view per item into comments_ll, in list order, so replies appear under their
     * parent. Items whose isActive() is false get the full comment layout with a reply button; the
     * others get the replied layout.
     */
    private void addComments(ArrayList list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ListItem item = (ListItem) list.get(i);
            if (!item.isActive()) {

                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View view = layoutInflater.inflate(R.layout.post_comment_layout, null);

                LinearLayout container = view.findViewById(R.id.container);

                TextView author_name = view.findViewById(R.id.author_name);
                TextView author_date = view.findViewById(R.id.author_date);
                TextView author_email = view.findViewById(R.id.author_email);
                TextView author_category = view.findViewById(R.id.author_category);
                LinearLayout author_category_ll = view.findViewById(R.id.author_category_ll);
                LinearLayout author_mobile_ll = view.findViewById(R.id.author_mobile_ll);
                TextView author_mobile = view.findViewById(R.id.author_mobile);
                Button reply_btn = view.findViewById(R.id.reply_btn);

                // user_role must already be set by parseCompanyData. Only the company's owner sees
                // reply buttons and the author mobile and category rows.
                if (user_role) {
                    reply_btn.setVisibility(View.VISIBLE);
                    author_category_ll.setVisibility(View.VISIBLE);
                    author_mobile_ll.setVisibility(View.VISIBLE);
                } else {
                    reply_btn.setVisibility(View.GONE);
                    author_category_ll.setVisibility(View.GONE);
                    author_mobile_ll.setVisibility(View.GONE);
                }

                author_name.setText(item.getName());
                // Hyphens become slashes before formatting, so "a-b-c" becomes "a/b/c".
                author_date.setText(priceFormatter.format(item.getStatus().replace("-","/")));
                author_email.setText(priceFormatter.format(item.getImageUrl()));

                // Tapping reply inserts an inline reply editor into this comment's container and
                // hides the reply button, so each comment has at most one open editor. Cancel or a
                // successful send removes the editor and shows the button again.
                reply_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater layoutInflater = LayoutInflater.from(Daily_prices_company.this);
                        View view_reply = layoutInflater.inflate(R.layout.post_comment_add_4_user_layout, null);

                        RelativeLayout reply_container = view_reply.findViewById(R.id.reply_container);
                        // Only the edit field, cancel and continue buttons of the reused layout
                        // are used here.
                        reply_container.setVisibility(View.GONE);

                        Button cancel_btn = view_reply.findViewById(R.id.cancel_btn);
                        cancel_btn.setVisibility(View.VISIBLE);

                        EditText comment_replied_edt = view_reply.findViewById(R.id.comment_edt);
                        comment_replied_edt.setVisibility(View.VISIBLE);
                        comment_replied_edt.setHint("پاسخ خود را وارد کنید.");
                        comment_replied_edt.requestFocus();

                        Button continue_btn = view_reply.findViewById(R.id.continue_btn);

                        cancel_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                container.removeView(view_reply);
                                reply_btn.setVisibility(View.VISIBLE);
                            }
                        });

                        continue_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (comment_replied_edt.getText().toString().length() > 0) {
                                    // This comment's id becomes comment_parent, so the server
                                    // links the reply to it.
                                    postComment(comment_replied_edt.getText().toString(), item.getId()+"");

                                    container.removeView(view_reply);
                                    reply_btn.setVisibility(View.VISIBLE);

                                    // Hides the keyboard using the tapped button's window token.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                } else {
                                    Toast.makeText(Daily_prices_company.this, "متن پاسخ شما خالی است!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        container.addView(view_reply);
                        reply_btn.setVisibility(View.GONE);
                    }
                });

                // These checks run after the role check, so they can hide a row the owner would
                // see, but never show one to others.
                if (item.getUserId().length() > 0) {
                    author_mobile.setText(item.getUserId());
                }else{
                    author_mobile_ll.setVisibility(View.GONE);
                }
                if (item.getCategory().length() > 0) {
                    author_category.setText(priceFormatter.format(item.getCategory()));
                }else{
                    author_category_ll.setVisibility(View.GONE);
                }

                comments_ll.addView(view);
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View view = layoutInflater.inflate(R.layout.post_comment_replied_layout, null);

                TextView author_name = view.findViewById(R.id.replied_author_name);
                TextView author_date = view.findViewById(R.id.replied_author_date);
                TextView author_category = view.findViewById(R.id.replied_author_category);
                LinearLayout author_category_ll = view.findViewById(R.id.replied_author_category_ll);
                TextView author_email = view.findViewById(R.id.replied_author_email);
                LinearLayout author_email_ll = view.findViewById(R.id.replied_author_email_ll);

                author_name.setText(item.getName());
                author_date.setText(priceFormatter.format(item.getImageUrl()));

                // This local variable hides the field of the same name. The call sheet still uses
                // the field.
                String mobile = item.getUserId();
                if (mobile.length() > 0) {
                    author_email.setText(mobile);
                } else {
                    author_email_ll.setVisibility(View.GONE);
                }

                String category = item.getCategory();
                if (category.length() > 0) {
                    author_category.setText(priceFormatter.format(category));
                } else {
                    author_category_ll.setVisibility(View.GONE);
                }

                comments_ll.addView(view);
            }
        }
    }

    /**
     * Turns each table into a header item (id, title, from-date, update-date), one item per row,
     * and a footer item (unit name, terms, description). A table with 3 rows adds 5 items. The
     * list appears only after every table is parsed.
     */
    private void parsePriceTables(JSONArray price_tables) {
        try {
            int price_tables_size = price_tables.length();
            for (int i = 0; i < price_tables_size; i++) {
                JSONObject curent_table = price_tables.getJSONObject(i);

                int pt_id = Integer.valueOf(curent_table.getString("pt_id"));
                String pt_title = curent_table.getString("pt_title");
                String pt_date_update = curent_table.getString("pt_date_update");
                String pt_date_from = curent_table.getString("pt_date_from");

                // substring(2) drops the first two characters of each date before formatting.
                String persianPdate = priceFormatter.format(pt_date_update.substring(2));
                String persianPdateFrom =  priceFormatter.format(pt_date_from.substring(2));

                items.add(new PriceItem(pt_id, true, pt_title, persianPdateFrom, persianPdate));

                // The rows array is looked up again for every row.
                int rows = curent_table.getJSONArray("rows").length();
                for (int j = 0; j < rows; j++) {

                    JSONObject current_row = curent_table.getJSONArray("rows").getJSONObject(j);

                    int ptr_id = Integer.valueOf(current_row.getString("ptr_id"));
                    String ptr_name = current_row.getJSONObject("ptr_tag").getString("ptag_name");
                    String price = current_row.getJSONObject("latest_price").getString("prv_price");
                    // latest_change is read as an int and turned into text, so -3 becomes "-3".
                    String change = "" + current_row.getInt("latest_change");
                    String category = current_row.getJSONObject("ptr_tag").getString("ptag_cat");
                    String price_tag_id = current_row.getJSONObject("ptr_tag").getString("ptag_id");

                    items.add(new PriceItem(ptr_id, ptr_name, price, change, category, price_tag_id));
                }

                String pt_price_unit_name = curent_table.getJSONObject("pt_price_unit").getString("unit_name");
                String pt_terms = curent_table.getString("pt_terms");
                String pt_desc = curent_table.getString("pt_desc");

                items.add(new PriceItem(0, true, pt_price_unit_name, pt_terms, pt_desc, false));
            }

            listview.setVisibility(View.VISIBLE);

            // A new adapter is built on each successful load over the same items list.
            adapter = new PriceListAdapter(this, items);
            adapter.notifyDataSetChanged();
            listview.setAdapter(adapter);
        } catch (JSONException e) {
            Log.e(TAG, "manage_list_data: ", e);
            // The list stays hidden. Items appended before the failure remain in items.
            error_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the header, location and address, and stores mobile, phone, company_url, slug,
     * company_id and user_role for later use. An exception midway leaves the fields after it
     * unchanged.
     */
    private void parseCompanyData(JSONObject company_row) {

        try {
            String title = company_row.getString("pu_title");
            title_txt.setText(title);
            slug = title;
            company_url = company_row.getString("pu_url");
            company_id = company_row.getString("pu_id");

            // pu_mobile_b is read first and pu_mobile_a overwrites it, so a wins when both are
            // longer than one character. For a = "x1" and b = "y2", mobile becomes "x1". Values of
            // length 0 or 1 are ignored.
            if (company_row.getString("pu_mobile_b").length() > 1) {
                mobile = company_row.getString("pu_mobile_b");
            }
            if (company_row.getString("pu_mobile_a").length() > 1) {
                mobile = company_row.getString("pu_mobile_a");
            }
            // Unlike mobile, phone takes pu_phone_a when usable and falls back to pu_phone_b only
            // otherwise.
            if (company_row.getString("pu_phone_a").length() > 1) {
                phone = company_row.getString("pu_phone_a");
            } else if (company_row.getString("pu_phone_b").length() > 1) {
                phone = company_row.getString("pu_phone_b");
            }

            // A missing state or city object throws JSONException, which skips the address and the
            // role check.
            String province_name = company_row.getJSONObject("pu_state_info").getString("state_name");
            String city_name = company_row.getJSONObject("pu_city_info").getString("city_name");
            location_txt.setText(province_name + " - " + city_name);

            if (company_row.getString("pu_address").length() > 1) {
                address_txt.setText(priceFormatter.format(company_row.getString("pu_address")));
            }
            // A non-numeric pu_user_id throws NumberFormatException, which the catch below
            // handles.
            int user_company_id = Integer.parseInt(company_row.getString("pu_user_id"));
            // Compared with the logged-in user's id. A match grants user_role, and it stays true
            // for later reloads.
            if (user_company_id == sessionManager.getUserId()) {
                user_role = true;
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "manage_user_data: ", e);
        }
    }

    /**
     * Opens a dialog for a new top-level comment. Sending empty text shows an error on the input
     * layout instead of posting.
     */
    private void showCommentDialog() {
        // add new comment

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.post_comment_alert_add_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();

        TextInputLayout comment_content_til = view.findViewById(R.id.comment_content_til);
        EditText comment_content_edt = view.findViewById(R.id.comment_content_edt);
        Button send_comment_btn = view.findViewById(R.id.send_comment_btn);

        comment_content_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The error clears when the text length reaches exactly one, such as when typing
                // the first character after an error.
                if (editable.toString().length() == 1) {
                    comment_content_til.setError(null);
                }
            }
        });

        send_comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment_text = comment_content_edt.getText().toString();

                if (comment_text.isEmpty()) {
                    comment_content_til.setError("متن نظر شما خالی است.");
                } else {
                    // An empty comment_parent marks a top-level comment. The dialog closes at once
                    // without waiting for the server's answer.
                    postComment(comment_text, "");

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Sends a comment or, with a non-empty parent id, a reply for this company as form fields. A
     * progress dialog stays up until either listener dismisses it.
     */
    private void postComment(final String comment_text, final String comment_parent) {
        RequestQueue queue = getQueue();

        String url = getResources().getString(R.string.siteUrl) + "/api/send_comment/";

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("در حال ثبت نظر شما ...");
        progress.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String response_str = response;
                Log.e(TAG, "onResponse: "+response_str );
                try {
                    JSONObject object = new JSONObject(response_str);
                    if (object.getString("response").contentEquals("success")) {
                        Toast.makeText(Daily_prices_company.this, "نظر شما ثبت شد و پس از تایید منتشر می شود.", Toast.LENGTH_SHORT).show();
                        // Clears the footer's comment_edt, not the dialog or reply field the text
                        // came from.
                        comment_edt.setText("");
                    } else {
                        Toast.makeText(Daily_prices_company.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Daily_prices_company.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "onResponse: ", e);
                }
                progress.dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ",error );
                Toast.makeText(Daily_prices_company.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        };
        // The POST carries the getParams map as a form-encoded body, plus the iztoken header.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }

            @Override
            protected Map getParams() {
                Map parameters = new HashMap();
                parameters.put("comment_type", "price");
                // This is the pu_id stored by parseCompanyData once a load has succeeded.
                parameters.put("comment_id", company_id);
                parameters.put("comment_parent", comment_parent);
                parameters.put("comment_content", comment_text);
                return parameters;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volley_time),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

}
