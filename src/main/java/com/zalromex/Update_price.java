/*
 * Loads the signed-in user's price page from the server and shows it on one screen: profile
 * details, support messages, user comments, and one editable page for each price table. onCreate
 * binds the views and wires listeners through initialize_views, then calls load_edit_profile,
 * whose response fills the profile, builds the comment cards and adds the table pages. Shared
 * fields connect these steps. price_user_id from the load response goes into every comment post,
 * request_id feeds the payment link, and currentPageNumber decides which page is shown and which
 * table's row lists the update button reads. Every server call is a Volley POST that carries the
 * session token in an "iztoken" header.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.textfield.TextInputLayout;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import app.ui.ListItem;
import session.SessionManager;
import util.DateFormatter;
import util.PriceFormatter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update_price extends AppCompatActivity {

    //Define Views
    private CoordinatorLayout rootView;
    /**
     * Loading, error and main views are mutually exclusive: each show* method hides the other two
     * and any table pages before showing its own.
     */
    private ProgressBar loadingBar;
    private LinearLayout errorLayout;
    private Button refresh;
    /**
     * Main page, shown as page number 1. Table pages are separate ScrollViews held in page_box.
     */
    private ScrollView mainPage;
    private TextView price_title_name,price_page_link,price_type,price_location
            ,price_mobile_a,price_mobile_b,price_phone_a,price_phone_b,price_info,price_page_address;
    private LinearLayout price_phone_a_layout,price_phone_b_layout,price_info_layout;

    /**
     * profile_comments receives the user comment cards built by add_comment_views; important_notes
     * starts hidden and is hidden again when the support panel opens.
     */
    private LinearLayout mobile_b_layout,profile_comments,important_notes;
    /**
     * addTableButton opens the first table page; profile_comment toggles the support panel;
     * user_comments opens the comments web page; send_comment posts a support request;
     * comment_send starts hidden.
     */
    private Button addTableButton,profile_comment,user_comments,send_comment,comment_send;

    /**
     * Shown when there are no tables, or with the admin's reason text when the page is disabled.
     */
    private TextView empty_msg;
    /**
     * The "data" object from the last successful load. fill_view_profile_data reads it, so it must
     * be set first.
     */
    private JSONObject data;

    /**
     * Support panel, hidden until profile_comment is tapped.
     */
    private LinearLayout commentLayout;
    private RelativeLayout comment_box,comment_box_box,comment_box_buttons;

    private EditText comment_input_text,comment_text;

    private TextInputLayout comment_input_layout;

    private LinearLayout comment_box_views;

    private SessionManager session_manager;

    /**
     * Set from price_user.pu_id on a successful load and sent as comment_id with every comment or
     * reply. It stays empty until then.
     */
    private String price_user_id = "";

    /**
     * Raw list of the table-page ScrollViews in the order the tables arrived. Page number n shows
     * entry n - 2, so page 2 is the first table.
     */
    private ArrayList page_box = new ArrayList();

    private PriceFormatter price_formatter = new PriceFormatter();

    /**
     * Three lists kept in step with page_box, one inner list per table. They hold the row ids
     * (ptr_id), the price inputs, and each row's error label. Within a table the same index refers
     * to the same row in all three.
     */
    private ArrayList<ArrayList<String>> add_row_view_fields = new ArrayList<>();
    private ArrayList<ArrayList<EditText>> add_row_view_inputs = new ArrayList<>();
    private ArrayList<ArrayList<TextView>> add_row_view_errors = new ArrayList<>();

    private DateFormatter date_formatter = new DateFormatter();

    /**
     * Support messages and their replies, flattened in display order. A reply follows its parent,
     * and the active flag marks it as a reply.
     */
    private ArrayList<ListItem> page_comments_list = new ArrayList<>();

    /**
     * Set from a pending table's request_id or from a successful update response. The payment
     * button reads it at click time, so it holds whichever of these came last.
     */
    private String request_id = "";

    private PersianDatePickerDialog picker;
    /**
     * Starts empty and is replaced by price_page_users_comments when the profile is filled.
     */
    private JSONArray profile_comments_data_array;

    /**
     * Binds every view field and sets the starting visibility: the support panel, notes, inline
     * comment box, send button and empty message are hidden. It must run before load_edit_profile,
     * because the response handler writes into these views.
     */
    private void initialize_views() {
        // Needs the activity context. Its token is read into the request headers later, at send
        // time.
        session_manager = new SessionManager(this);
        //Setup the view
        rootView            = findViewById(R.id.price_edit_view);
        loadingBar          = findViewById(R.id.price_edit_loading);
        errorLayout         = findViewById(R.id.price_edit_error);
        refresh             = findViewById(R.id.price_edit_refresh);

        mainPage = findViewById(R.id.price_edit_view_main_box);

        //Fill Profile views
        price_title_name            = findViewById(R.id.price_title_name);
        price_page_link             = findViewById(R.id.price_page_link);
        price_type                  = findViewById(R.id.price_type);
        price_location              = findViewById(R.id.price_location);
        price_mobile_a              = findViewById(R.id.price_mobile_a);
        mobile_b_layout             = findViewById(R.id.price_mobile_b_layout);
        price_mobile_b              = findViewById(R.id.price_mobile_b);
        price_phone_a_layout        = findViewById(R.id.price_phone_a_layout);
        price_phone_a               = findViewById(R.id.price_phone_a);
        price_phone_b_layout        = findViewById(R.id.price_phone_b_layout);
        price_phone_b               = findViewById(R.id.price_phone_b);
        price_info_layout           = findViewById(R.id.price_info_layout);
        price_info                  = findViewById(R.id.price_info);
        price_page_address          = findViewById(R.id.price_page_address);

        commentLayout = findViewById(R.id.price_comment_main);
        commentLayout.setVisibility(View.GONE);

        comment_box                 = findViewById(R.id.price_comment_layout);
        comment_input_layout        = findViewById(R.id.price_comment_view_layout);
        comment_input_text          = findViewById(R.id.price_comment_text_view);
        send_comment                = findViewById(R.id.comment_button);

        comment_box_views           = findViewById(R.id.price_comments);

        important_notes = findViewById(R.id.important_notes_view_comment_id);
        important_notes.setVisibility(View.GONE);

        profile_comments            = findViewById(R.id.price_comment_parent);

        comment_box_box             = findViewById(R.id.price_comment_box);
        comment_box_box.setVisibility(View.GONE);
        comment_box_buttons         = findViewById(R.id.price_comment_button_box);
        comment_box_buttons.setVisibility(View.VISIBLE);

        comment_text                = findViewById(R.id.comment_text);
        comment_send                = findViewById(R.id.comment_send);
        comment_send.setVisibility(View.GONE);

        empty_msg                   = findViewById(R.id.price_table_empty_message);
        empty_msg.setVisibility(View.GONE);

        addTableButton              = findViewById(R.id.price_table_adder);
        profile_comment             = findViewById(R.id.user_profile_comment_id);
        user_comments               = findViewById(R.id.user_comment_profile_id);

        // A non-null starting value, so the field holds an array even before a load succeeds.
        profile_comments_data_array = new JSONArray();

        //Setup Listeners
        enable_listeners();
    }

    /**
     * Fetches the price page and routes the result. On "success" it fills the profile, shows the
     * main page and adds one table page per entry. On error "no_pricing_page" it swaps this screen
     * for Request4_add_price. On any other reply, bad JSON or a network failure it shows the error
     * layout, whose refresh button calls this method again.
     */
    private void load_edit_profile() {
        RequestQueue volleyQueue = get_volley_queue();
        String url = getResources().getString(R.string.SERVER_URL)+"/api/get_profile_price/";

        // The loading spinner stays visible until one of the listeners below switches to the main
        // or error view.
        showLoadingPage();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("response").contentEquals("success")) {
                        data = jsonObject.getJSONObject("data");
                        // Read before filling the profile, so that comment posts made afterwards
                        // carry the page id.
                        price_user_id = data.getJSONObject("price_user").getString("pu_id");
                        //filling profile data
                        fill_view_profile_data();

                        // Shown before the tables are built. Table pages are added hidden, so the
                        // main page stays in front.
                        showMainPageView();

                        //adding tables
                        if(data.getJSONArray("tables").length() > 0){
                            int len = data.getJSONArray("tables").length();
                            for(int i = 0 ; i < len ; i++){
                                if(i == data.getJSONArray("tables").length() - 1){
                                    add_price_table(data.getJSONArray("tables").getJSONObject(i),true);

                                }
                                else {
                                    add_price_table(data.getJSONArray("tables").getJSONObject(i),false);
                                }
                            }

                        }
                        else {
                            // No tables, so there is nothing for the add button to open. It is
                            // hidden and the empty message is shown instead.
                            empty_msg.setVisibility(View.VISIBLE);
                            addTableButton.setVisibility(View.GONE);
                        }

                        // Status "0" overrides the display even when tables exist: the add button
                        // is hidden and the empty message shows the admin's text. The table pages
                        // are still built.
                        if(data.getJSONObject("price_user").getString("pu_status").contentEquals("0")) {
                            empty_msg.setVisibility(View.VISIBLE);
                            addTableButton.setVisibility(View.GONE);
                            empty_msg.setText(data.getJSONObject("price_user").getJSONObject("disable_price_reason").getString("msg_admin_text"));
                        }
                    } else if (jsonObject.getString("response").contentEquals("error")
                            && jsonObject.getString("error_name").contentEquals("no_pricing_page")) {
                        //Redirect to add price
                        Intent intent = new Intent(Update_price.this,Request4_add_price.class);
                        // The error name tells the screen that no pricing page exists yet, so the
                        // user is sent to Request4_add_price and this screen closes.
                        finish();
                        startActivity(intent);
                    } else {
                        //Error
                        Log.e("Update_price", "onResponse: else error "+response );
                        // Covers a "success"-less reply, or an "error" with any other error name.
                        showError();
                    }
                } catch (JSONException e) {
                    Log.e("Update_price", "onResponse: ",e );
                    showError();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Update_price", "onErrorResponse: ",error );
                showError();
            }
        };

        // The request body is empty. The server identifies the page only from the token header.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read when Volley builds the request, not when this method runs.
                params.put("iztoken",session_manager.getToken());
                return params;
            }
        };

        //retry when timeout
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout_ms),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        volleyQueue.add(stringRequest);
    }

    /**
     * Copies the fields of price_user into the profile views and then builds both comment lists.
     * Every value is read with getString or getJSONObject, so one missing key throws. The catch
     * then skips everything after that point, including the comment lists.
     */
    private void fill_view_profile_data() {
        //add data with response
        try {
            JSONObject price_user = data.getJSONObject("price_user");
            String price_name = price_user.getString("pu_title");
            price_title_name.setText(price_name);
            // The shareable link is the server URL, then /user/, then the page's encrypt_id,
            // ending with a slash.
            String price_add_url = getResources().getString(R.string.SERVER_URL)+"/user/"+price_user.getString("encrypt_id")+"/";
            price_page_link.setText(price_add_url);
            String price_type_name = price_user.getString("pu_type");
            price_type.setText(price_type_name);
            String state = price_user.getJSONObject("pu_state_info").getString("state_name");
            String city = price_user.getJSONObject("pu_city_info").getString("city_name");
            // The location text joins the state name and city name with " / ".
            price_location.setText(state+" / "+city);
            // A JSON null from get() stringifies as "null", so this skips both null and empty
            // values. Unlike the fields below, mobile A keeps its row visible when the value is
            // missing.
            if(!price_user.get("pu_mobile_a").toString().contentEquals("null") && !price_user.getString("pu_mobile_a").isEmpty()){
                String p_mobile = price_user.getString("pu_mobile_a");
                price_mobile_a.setText(price_formatter.format(p_mobile));
            }
            // The optional numbers hide their whole row when the value is null or empty, instead
            // of showing a blank.
            if(!price_user.isNull("pu_mobile_b") && !price_user.getString("pu_mobile_b").isEmpty()){
                String p_mobile = price_user.getString("pu_mobile_b");
                price_mobile_b.setText(price_formatter.format(p_mobile));
            }
            else {
                mobile_b_layout.setVisibility(View.GONE);
            }

            if(!price_user.isNull("pu_phone_a") && !price_user.getString("pu_phone_a").isEmpty()){
                String p_phone = price_user.getString("pu_phone_a");
                price_phone_a.setText(price_formatter.format(p_phone));
            }
            else {
                price_phone_a_layout.setVisibility(View.GONE);
            }
            if(!price_user.isNull("pu_phone_b") && !price_user.getString("pu_phone_b").isEmpty()){
                String p_phone = price_user.getString("pu_phone_b");
                price_phone_b.setText(price_formatter.format(p_phone));
            }
            else {
                price_phone_b_layout.setVisibility(View.GONE);
            }

            String p_address = price_user.getString("pu_address");
            price_page_address.setText(p_address);


            // Support messages and their replies go to comment_box_views. The user comments below
            // go to profile_comments, which has reply buttons.
            load_comments_2_array(data.getJSONArray("price_page_comments"),data.getJSONArray("price_page_comments_reply"));
            profile_comments_data_array = data.getJSONArray("price_page_users_comments");
            JSONArray p_comments_rpl = data.getJSONArray("price_page_users_comments_reply");
            manage_comments_data(profile_comments_data_array,p_comments_rpl);


        } catch (JSONException e) {
            Log.e("Update_price", "manage_first_page_data: ",e );
        }
    }

    /**
     * Wires the screen-level buttons. Table-specific buttons are wired per table in
     * add_price_table.
     */
    private void enable_listeners() {
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the page from the error layout.
                load_edit_profile();
            }
        });

        profile_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the support panel. Opening it also hides the notes and resets both
                // button labels. Closing it only resets the support button's label.
                if(commentLayout.getVisibility() == View.GONE){
                    commentLayout.setVisibility(View.VISIBLE);
                    important_notes.setVisibility(View.GONE);
                    user_comments.setText("نظرات کاربران");
                    profile_comment.setText("بستن پشتیبانی");
                }
                else {
                    commentLayout.setVisibility(View.GONE);
                    profile_comment.setText("پشتیبانی");
                }

            }
        });

        comment_input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clears a previous validation error as soon as the user returns to the field.
                    comment_input_layout.setError(null);
                }
            }
        });

        send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation is by character count. Empty text gets one message, and one to nine
                // characters get the minimum-length message; for example, "hello" has 5 characters
                // and is rejected. Ten or more characters are posted.
                if(comment_input_text.getText().toString().length() == 0){
                    comment_input_layout.setError("متن درخواست شما خالی است.");
                }
                else {
                    if(comment_input_text.getText().toString().length() < 10){
                        comment_input_layout.setError("متن درخواست نمیتواند کمتر از ده حرف باشد.");
                    }
                    else {
                        send_comment_2_server(comment_input_text.getText().toString());
                    }
                }

            }
        });

        addTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens page 2, which is the first table page, page_box index 0.
                showPage(2);
            }
        });

        user_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open Web View
                Intent intent = new Intent(Update_price.this,WebView.class);
                // The comments page is opened in the app's WebView activity with pageMode
                // "comments".
                intent.putExtra("url",getResources().getString(R.string.SERVER_URL)+"/profile/comments/");
                intent.putExtra("pageMode","comments");
                startActivity(intent);
            }
        });

        // Tapping the link shares the page title and URL as plain text through the system chooser.
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the chooser's target as a separate task entry.
        price_page_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sendIntent.putExtra(Intent.EXTRA_TEXT," مشاهده قیمت های روز "+price_title_name.getText().toString()+" \n "+price_page_link.getText().toString());
                startActivity(Intent.createChooser(sendIntent,"اشتراک گذاری آدرس با"));
            }
        });

    }

    /**
     * Turns the support messages and their replies into a flat ListItem list and then renders it.
     * Each reply is found by matching its comment_parent against the parent's comment_id as text.
     * For every parent the whole reply array is scanned, so replies come out in array order under
     * their parent. With 3 parents and 5 replies that is 15 comparisons.
     */
    private void load_comments_2_array(JSONArray proComList,JSONArray proComReList) {
        JSONArray comment = proComList;
        JSONArray rply_comment = proComReList;
        try {
            for (int i = 0; i < comment.length(); i++) {
                // The comment box is made visible only when at least one message exists.
                if (i == 0) {
                    comment_box.setVisibility(View.VISIBLE);
                }
                JSONObject jsonObject = comment.getJSONObject(i);
                // comment_id must be a numeric string. A non-numeric id throws
                // NumberFormatException, which this catch does not handle.
                int id = Integer.parseInt(jsonObject.getString("comment_id")) ;
                String name = jsonObject.getString("comment_author");
                String status = jsonObject.getString("comment_content");
                String image_url = jsonObject.getString("comment_author_email");
                String category = jsonObject.getString("comment_mobile");
                String user_id = date_formatter.format(jsonObject.getString("comment_date"));
                // The ListItem slots carry comment fields under other names. Status holds the
                // content, the image URL holds the author email, the category holds the mobile,
                // the user id holds the formatted comment date, and the last flag marks a reply.
                page_comments_list.add(new ListItem(id,name,status,image_url,category,user_id,false));
                if(rply_comment.length() > 0) {
                    for(int j = 0 ; j < rply_comment.length() ; j++) {
                        JSONObject r = rply_comment.getJSONObject(j);
                        // The id is compared as a string: parent id 42 matches comment_parent "42"
                        // but not "042".
                        if(r.getString("comment_parent").contentEquals(""+id)) {

                            int rpId =  Integer.parseInt(jsonObject.getString("comment_id")) ;
                            String rpName = r.getString("comment_author");
                            String rpStatus = r.getString("comment_content");
                            String rpImage_url = r.getString("comment_author_email");
                            String rpCategory = r.getString("comment_mobile");
                            String rpUser_id = date_formatter.format(r.getString("comment_date"));
                            page_comments_list.add(new ListItem(rpId,rpName,rpStatus,rpImage_url,rpCategory,rpUser_id,true));
                        }
                    }
                }
            }
            // Rendering waits until the whole list is built, so a JSON error part-way through the
            // list renders nothing.
            manage_tickets_data_2(page_comments_list);
        } catch (JSONException e) {
            Log.e("Update_price", "manage_tickets_data: ",e );
        }

    }

    /**
     * Inflates one card per item into comment_box_views. Parents use list_calls with the reply
     * button hidden, and replies use list_calls_reply. The literal string "null" or an empty value
     * hides the optional date and mobile boxes.
     */
    private void manage_tickets_data_2(ArrayList<ListItem> list) {
        for(int i = 0 ; i < list.size() ; i++) {
            ListItem l = list.get(i);
            if(!l.isActive()) {
                View v = LayoutInflater.from(Update_price.this).inflate(R.layout.list_calls,null);
                LinearLayout cardLayout = v.findViewById(R.id.list_calls_card);
                TextView branch_name = v.findViewById(R.id.list_calls_branch_name);
                TextView date = v.findViewById(R.id.call_date);
                TextView ticket_title = v.findViewById(R.id.ticket_title);
                TextView category = v.findViewById(R.id.list_calls_category);
                LinearLayout category_box = v.findViewById(R.id.list_calls_category_box);
                LinearLayout user_id_box  = v.findViewById(R.id.list_calls_user_id_box);
                TextView user_code = v.findViewById(R.id.list_calls_user_id);
                Button reply = v.findViewById(R.id.list_calls_reply);
                reply.setVisibility(View.GONE);
                branch_name.setText(price_formatter.format(l.getName()));
                // The content (held in status) goes into the view named date, following the
                // ListItem mapping above.
                date.setText(price_formatter.format(l.getStatus()));
                ticket_title.setText(price_formatter.format(l.getImageUrl()));
                if(!l.getUserId().contentEquals("null") && l.getUserId().length() > 0){
                    user_code.setText(l.getUserId());
                }
                else {
                    user_id_box.setVisibility(View.GONE);
                }
                if(!l.getCategory().contentEquals("null") && l.getCategory().length() > 0 ){
                    category.setText(price_formatter.format(l.getCategory()));
                }
                else {
                    category_box.setVisibility(View.GONE);
                }

                comment_box_views.addView(v);
            }
            else {
                // Reply cards show the author email (held in imageUrl) in their date view and the
                // mobile in their category view.
                View v = LayoutInflater.from(Update_price.this).inflate(R.layout.list_calls_reply,null);
                TextView branch_name = v.findViewById(R.id.list_calls_reply_name);
                TextView date = v.findViewById(R.id.list_calls_reply_date);
                TextView ticket_title = v.findViewById(R.id.list_calls_reply_category);
                LinearLayout category_box = v.findViewById(R.id.list_calls_reply_category_box);
                TextView user_code = v.findViewById(R.id.list_calls_reply_user_id);
                LinearLayout user_id_box  = v.findViewById(R.id.list_calls_reply_user_id_box);
                branch_name.setText(price_formatter.format(l.getName()));
                date.setText(price_formatter.format(l.getImageUrl()));
                String p_user_id = l.getUserId();
                if(!p_user_id.contentEquals("null") && p_user_id.length() > 0){
                    user_code.setText(p_user_id);
                }
                else {
                    user_id_box.setVisibility(View.GONE);
                }
                String p_category = l.getCategory();
                if(!p_category.contentEquals("null") && p_category.length() > 0 ){
                    ticket_title.setText(price_formatter.format(p_category));
                }
                else {
                    category_box.setVisibility(View.GONE);
                }
                comment_box_views.addView(v);
            }
        }
    }

    /**
     * Builds the user comments list with the same parent and reply pairing as
     * load_comments_2_array, but into a local list, and renders it with add_comment_views. That
     * variant adds reply buttons.
     */
    private void manage_comments_data(JSONArray proComList,JSONArray proComReList) {
        final ArrayList<ListItem> commentList = new ArrayList<>();
        JSONArray comment = proComList;
        JSONArray rply_comment = proComReList;

        try {
            for(int i = 0 ; i < comment.length() ; i++) {
                JSONObject jsonObject = comment.getJSONObject(i);
                int id = Integer.parseInt(jsonObject.getString("comment_id")) ;
                String name = jsonObject.getString("comment_author");
                String status = jsonObject.getString("comment_content");
                String image_url = jsonObject.getString("comment_author_email");
                String category = jsonObject.getString("comment_mobile");
                String user_id = date_formatter.format(jsonObject.getString("comment_date"));
                commentList.add(new ListItem(id,name,status,image_url,category,user_id,false));
                if(rply_comment.length() > 0) {
                    for(int j = 0 ; j < rply_comment.length() ; j++) {
                        JSONObject r = rply_comment.getJSONObject(j);
                        if(r.getString("comment_parent").contentEquals(""+id)) {

                            int rpId =  Integer.parseInt(jsonObject.getString("comment_id")) ;
                            String rpName = r.getString("comment_author");
                            String rpStatus = r.getString("comment_content");
                            String rpImage_url = r.getString("comment_author_email");
                            String rpCategory = r.getString("comment_mobile");
                            String rpUser_id = date_formatter.format(r.getString("comment_date"));
                            commentList.add(new ListItem(rpId,rpName,rpStatus,rpImage_url,rpCategory,rpUser_id,true));
                        }
                    }
                }
            }
            // Called only when every item parsed. A JSON error leaves profile_comments untouched.
            add_comment_views(commentList);
        } catch (JSONException e) {
            Log.e("Update_price", "manage_comments_data: ",e );
        }
    }

    /**
     * Inflates cards for the user comments into profile_comments. Each parent card gets a reply
     * button that opens an inline reply box inside the card. Reply cards are passive.
     */
    private void add_comment_views(ArrayList<ListItem> list) {
        for(int i = 0 ; i < list.size() ; i++) {
            final ListItem l = list.get(i);
            if(!l.isActive()) {
                View v = LayoutInflater.from(Update_price.this).inflate(R.layout.list_calls,null);
                final LinearLayout cardLayout = v.findViewById(R.id.list_calls_card);
                TextView branch_name = v.findViewById(R.id.list_calls_branch_name);
                TextView date = v.findViewById(R.id.call_date);
                TextView ticket_title = v.findViewById(R.id.ticket_title);
                TextView category = v.findViewById(R.id.list_calls_category);
                LinearLayout category_box = v.findViewById(R.id.list_calls_category_box);
                LinearLayout user_id_box  = v.findViewById(R.id.list_calls_user_id_box);
                TextView user_code = v.findViewById(R.id.list_calls_user_id);
                final Button reply = v.findViewById(R.id.list_calls_reply);
                // The layout's visibility is reset here, because the reply button is shown for
                // user comments but hidden in manage_tickets_data_2.
                reply.setVisibility(View.VISIBLE);
                category_box.setVisibility(View.VISIBLE);
                user_id_box.setVisibility(View.VISIBLE);
                branch_name.setText(l.getName());
                // Dashes in the content are replaced with slashes before formatting; for example,
                // "a-b" becomes "a/b".
                date.setText(price_formatter.format(l.getStatus().replace("-","/")));
                ticket_title.setText(price_formatter.format(l.getImageUrl()));
                // Each tap inflates a fresh comment_box layout into this card and hides the reply
                // button. That way at most one inline box per card is open. Cancel and send both
                // remove the box and show the button again.
                reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //inline reply box under the comment
                        final View reply_box = LayoutInflater.from(Update_price.this).inflate(R.layout.comment_box,null);
                        ((RelativeLayout) reply_box.findViewById(R.id.price_comment_box)).setVisibility(View.GONE);
                        Button cancel = reply_box.findViewById(R.id.comment_clear);
                        cancel.setVisibility(View.VISIBLE);
                        final EditText reply_text = reply_box.findViewById(R.id.comment_text);
                        reply_text.setVisibility(View.VISIBLE);
                        reply_text.setHint("پاسخ خود را وارد کنید.");
                        reply_text.requestFocus();
                        Button send = reply_box.findViewById(R.id.comment_send);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cardLayout.removeView(reply_box);
                                reply.setVisibility(View.VISIBLE);
                            }
                        });
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty reply shows a toast and keeps the box open. Any
                                // non-empty text is sent with this card's comment id as the
                                // parent.
                                if(reply_text.getText().toString().length() > 0) {
                                    send_reply_2_server(reply_text.getText().toString(),""+l.getId());
                                    // The box is removed right after the request is queued, not
                                    // when it succeeds. A failure is reported only by toast.
                                    cardLayout.removeView(reply_box);
                                    reply.setVisibility(View.VISIBLE);
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                                else {
                                    Toast.makeText(Update_price.this, "متن پاسخ شما خالی است!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        cardLayout.addView(reply_box);
                        reply.setVisibility(View.GONE);
                    }
                });
                // Here only an empty date hides its box. Unlike the support list, the string
                // "null" is not filtered out for the date.
                if(l.getUserId().length() > 0){
                    user_code.setText(l.getUserId());
                }
                else {
                    user_id_box.setVisibility(View.GONE);
                }
                if(!l.getCategory().contentEquals("null") && l.getCategory().length() > 0){
                    category.setText(price_formatter.format(l.getCategory()));
                }
                else {
                    category_box.setVisibility(View.GONE);
                }
                profile_comments.addView(v);
            }
            else {
                View v = LayoutInflater.from(Update_price.this).inflate(R.layout.list_calls_reply,null);
                TextView branch_name = v.findViewById(R.id.list_calls_reply_name);
                TextView date = v.findViewById(R.id.list_calls_reply_date);
                TextView ticket_title = v.findViewById(R.id.list_calls_reply_category);
                LinearLayout category_box = v.findViewById(R.id.list_calls_reply_category_box);
                TextView user_code = v.findViewById(R.id.list_calls_reply_user_id);
                LinearLayout user_id_box  = v.findViewById(R.id.list_calls_reply_user_id_box);
                branch_name.setText(l.getName());
                date.setText(price_formatter.format(l.getImageUrl()));
                String p_user_id = l.getUserId();
                if(p_user_id.length() > 0){
                    user_code.setText(p_user_id);
                }
                else {
                    user_id_box.setVisibility(View.GONE);
                }
                String p_category = l.getCategory();
                // Reply cards hide the mobile box only when it is empty.
                if(p_category.length() > 0){
                    ticket_title.setText(price_formatter.format(p_category));
                }
                else {
                    category_box.setVisibility(View.GONE);
                }
                profile_comments.addView(v);
            }
        }
    }

    /**
     * Posts a reply as comment_type "price" under the given parent, using price_user_id as
     * comment_id. A progress dialog stays up until either listener dismisses it. The request needs
     * a completed load, or comment_id is sent empty.
     */
    private void send_reply_2_server(String message, String parent) {
        RequestQueue volleyQueue = get_volley_queue();
        String url = getResources().getString(R.string.SERVER_URL)+"/api/send_comment/";

        //loading
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("در حال ثبت نظر شما ...");
        progress.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Update_price", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("response").contentEquals("success")) {
                        Toast.makeText(Update_price.this, "نظر شما ثبت شد و پس از تایید منتشر می شود.", Toast.LENGTH_SHORT).show();
                        // This clears comment_text, the activity-level field, not the inline reply
                        // box, which was already removed when sending.
                        comment_text.setText("");
                    }
                    else {
                        //Error
                        Toast.makeText(Update_price.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(Update_price.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    Log.e("Update_price", "onResponse: ",e );
                }
                // Dismissed after both the success and parse-error paths, so the dialog never
                // stays open after a response.
                progress.dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Update_price", "onErrorResponse: ", error);
                Toast.makeText(Update_price.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken",session_manager.getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("comment_type","price");
                params.put("comment_id",price_user_id);
                params.put("comment_parent",parent);
                params.put("comment_content",message);
                return params;
            }
        };

        //retry when timeout
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout_ms),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        volleyQueue.add(stringRequest);
    }

    /**
     * Sends a support request with comment_type "price_page" and no parent. On a network error the
     * dialog closes and a toast is shown.
     */
    private void send_comment_2_server(String message) {
        // Same flow as send_reply_2_server, with a different progress message and success text.
        RequestQueue volleyQueue = get_volley_queue();
        String url = getResources().getString(R.string.SERVER_URL)+"/api/send_comment/";

        //loading
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("در حال ارسال درخواست شما ...");
        progress.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Update_price", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("response").contentEquals("success")) {
                        Toast.makeText(Update_price.this, "درخواست شما ثبت شد، منتظر پاسخ کارشناسان ما باشید.", Toast.LENGTH_SHORT).show();
                        // Only a successful reply clears the support text. On failure the user's
                        // text stays in place so it can be sent again.
                        comment_input_text.setText("");
                    }
                    else {
                        //Error
                        Toast.makeText(Update_price.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("Update_price", "onResponse: ",e );
                    Toast.makeText(Update_price.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                progress.dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Update_price", "onErrorResponse: ", error);
                Toast.makeText(Update_price.this, "مشکلی رخ داده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken",session_manager.getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("comment_type","price_page");
                params.put("comment_id",price_user_id);
                // The parent is sent as an empty string, which separates a new support request
                // from a reply.
                params.put("comment_parent","");
                params.put("comment_content",message);
                return params;
            }
        };

        //retry when timeout
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout_ms),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        volleyQueue.add(stringRequest);
    }

    /**
     * Shows table page page_num by making page_box index page_num - 2 visible and scrolled to the
     * top, and hides all the others. For example, showPage(3) reveals index 1. A number with no
     * matching index, such as 1 or a value past the last table, leaves only hidden views.
     */
    private void showPage(int page_num) {
        //first hide all pages
        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        mainPage.setVisibility(View.GONE);

        if(page_box.size() > 0) {
            //show only the requested table page
            for(int i = 0 ; i < page_box.size() ; i++) {
                if(i == page_num - 2 ){
                    ((ScrollView) page_box.get(i)).setVisibility(View.VISIBLE);
                    ((ScrollView) page_box.get(i)).setScrollY(0);
                }
                else {
                    ((ScrollView) page_box.get(i)).setVisibility(View.GONE);
                }
            }
        }
        // Every navigation step (next, back, update) reads this number to find the visible table.
        currentPageNumber = page_num;
    }

    /**
     * Hides every table page and the main page, and shows the error layout with its refresh
     * button.
     */
    private void showError() {
        if(page_box.size() > 0) {
            //hide all views
            for(int i = 0 ; i < page_box.size() ; i++) {
                ((ScrollView) page_box.get(i)).setVisibility(View.GONE);
            }
        }

        loadingBar.setVisibility(View.GONE);
        mainPage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showMainPageView() {
        if(page_box.size() > 0) {
            //hide all views
            for(int i = 0 ; i < page_box.size() ; i++) {
                ((ScrollView) page_box.get(i)).setVisibility(View.GONE);
            }
        }

        loadingBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        mainPage.setVisibility(View.VISIBLE);
        // Scrolls back to the top each time the main page is shown, then marks page 1 as current.
        mainPage.setScrollY(0);
        currentPageNumber = 1 ;
    }

    /**
     * Leaves currentPageNumber unchanged. Back presses during loading still act on the previous
     * page number.
     */
    private void showLoadingPage() {
        if(page_box.size() > 0) {
            //hide all views
            for(int i = 0 ; i < page_box.size() ; i++) {
                ((ScrollView) page_box.get(i)).setVisibility(View.GONE);
            }
        }

        errorLayout.setVisibility(View.GONE);
        mainPage.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one table page from its JSON: the title, editable price rows, unit, terms,
     * description, last update date, and the next, update, payment and date-picker buttons. The
     * page starts hidden. Its ScrollView and row lists are appended at the position that matches
     * its page number, and the finished view is added to rootView. A pending table starts in the
     * locked, already-updated state.
     */
    private void add_price_table(JSONObject table_date,boolean is_last) {
        try {
            Log.e("Update_price", "add_price_tables: "+table_date.toString());
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<EditText> price_rows = new ArrayList<EditText>();
            ArrayList<TextView> error_p_inputs = new ArrayList<TextView>();
            View tableView = LayoutInflater.from(Update_price.this).inflate(R.layout.price_page_table,null);

            ScrollView price_box = tableView.findViewById(R.id.price_page_table);
            LinearLayout t_error = tableView.findViewById(R.id.price_table_error);
            LinearLayout t_updated = tableView.findViewById(R.id.price_table_updated);
            Button price_page = tableView.findViewById(R.id.price_show_page);

            // Added hidden, so the main page stays visible until the user opens a table.
            price_box.setVisibility(View.GONE);

            // Appended before the rows are parsed. Its index, counted from page 2, is this table's
            // page number.
            page_box.add(price_box);

            String table_id = table_date.getString("pt_id");
            String price_unit = table_date.getString("pt_price_unit_id");

            TextView table_name_view = tableView.findViewById(R.id.price_table_name);
            table_name_view.setText(table_date.getString("pt_title"));
            TextInputLayout table_date_view_box = tableView.findViewById(R.id.price_table_date_view);
            EditText table_date_view = tableView.findViewById(R.id.price_page_table_date);
            final TableLayout group_table = tableView.findViewById(R.id.price_table);

            int rows_count = table_date.getJSONArray("rows").length();
            for (int i = 0; i < rows_count; i++) {
                JSONObject row = table_date.getJSONArray("rows").getJSONObject(i);
                // Each row appends to ids, price_rows and error_p_inputs together, so index i is
                // the same row in all three lists.
                add_price_rows_2_table(row,group_table,ids,price_rows,error_p_inputs);
            }

            // Final copies so the click handlers below can capture them.
            final TextInputLayout date_box = table_date_view_box;
            final TextView date_view_t = table_date_view;

            // Appended after all rows, at the same position this table took in page_box. The
            // update handler indexes all four lists with currentPageNumber - 2.
            add_row_view_fields.add(ids);
            add_row_view_inputs.add(price_rows);
            add_row_view_errors.add(error_p_inputs);

            TextView price_unit_view = tableView.findViewById(R.id.price_unit_view);
            JSONObject p_unit = table_date.getJSONObject("pt_price_unit");
            price_unit_view.setText(p_unit.getString("unit_name"));

            TextInputLayout terms_box = tableView.findViewById(R.id.price_table_term_view);
            final EditText terms = tableView.findViewById(R.id.price_page_table_term);
            terms.setText(price_formatter.format(table_date.getString("pt_terms")));
            final TextInputLayout terms_layout = terms_box;

            terms.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        terms_layout.setError(null);
                    }
                }
            });

            EditText desc = tableView.findViewById(R.id.price_page_table_description);
            // From Android 7.0 the flag form of Html.fromHtml is used. Either way the markup is
            // parsed and only its plain text goes into the editable description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                desc.setText(Html.fromHtml(table_date.getString("pt_desc"), Html.FROM_HTML_MODE_LEGACY).toString());
            } else {
                // pre Android 7.0
                //noinspection deprecation
                desc.setText(Html.fromHtml(table_date.getString("pt_desc")).toString());
            }

            TextView last_up = tableView.findViewById(R.id.user_calls_last_update_date);
            last_up.setText(table_date.getString("pt_date_update"));

            Button next = tableView.findViewById(R.id.price_next_table);

            // The last table has no page after it. INVISIBLE keeps the button's space in the
            // layout, while the pending branch below uses GONE.
            if(is_last) {
                next.setVisibility(View.INVISIBLE);
            }
            final Button next_btn = next;

            Button update = tableView.findViewById(R.id.price_table_update);

            // The table's date field is filled only through the Persian date picker, limited to a
            // fixed year range. Choosing a date also clears any error on the date box.
            date_view_t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    picker = new PersianDatePickerDialog(Update_price.this)
                            .setPositiveButtonString("باشه")
                            .setNegativeButton("بیخیال")
                            .setMaxYear(1405)
                            .setMinYear(1400)
                            .setTitleType(2)
                            .setActionTextColor(getResources().getColor(R.color.error_color))
                            .setPickerBackgroundColor(getResources().getColor(R.color.main_color))
                            .setListener(new PersianPickerListener() {
                                @Override
                                public void onDismissed() {
                                }

                                @Override
                                public void onDateSelected(PersianPickerDate pDate) {
                                    String monthSt = "";
                                    // Month and day are padded to two digits, so month 3 and day 9
                                    // become "03" and "09". The result reads year/month/day.
                                    if (pDate.getPersianMonth() < 10)
                                        monthSt = "0" + pDate.getPersianMonth();
                                    else
                                        monthSt = pDate.getPersianMonth() + "";
                                    String dayOfMonthSt = "";
                                    if (pDate.getPersianDay() < 10)
                                        dayOfMonthSt = "0" + pDate.getPersianDay();
                                    else
                                        dayOfMonthSt = pDate.getPersianDay() + "";
                                    date_view_t.setText(pDate.getPersianYear() + "/" + monthSt + "/" + dayOfMonthSt);
                                    date_box.setError(null);
                                }
                            });

                    picker.show();
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //warn when this table has not been updated yet
                    if(update.getVisibility() == View.VISIBLE) {
                        View alert_box = LayoutInflater.from(Update_price.this).inflate(R.layout.alert_box,null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Update_price.this);
                        builder.setView(alert_box);
                        AlertDialog dialog = builder.create();
                        TextView title = alert_box.findViewById(R.id.alert_title);
                        TextView text = alert_box.findViewById(R.id.alert_msg);
                        title.setText("توجه !");
                        text.setText("شما قیمت های جدول کنونی را آپدیت نکرده اید. آیا مطمئن هستید؟");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "بله برو جدول بعدی", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                                // Moves forward one page from the current number. For example,
                                // from page 2 this shows page 3, index 1 in page_box.
                                showPage(currentPageNumber + 1);
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    else {
                        showPage(currentPageNumber + 1);
                    }
                }
            });

            price_page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Open Web View
                    Intent intent = new Intent(Update_price.this,WebView.class);
                    // The payment URL uses request_id as it is at click time, which may have been
                    // set by a different table.
                    intent.putExtra("url",getResources().getString(R.string.SERVER_URL)+"/pay/price/"+request_id+"/");
                    intent.putExtra("pageMode","pay_price");
                    startActivity(intent);
                }
            });

            // Checks every row of the table on screen, found by currentPageNumber - 2 in the row
            // lists, and then checks the terms. An empty row shows its error label and scrolls to
            // it. A filled row puts its ptr_id as the key and the typed text as the value into
            // new_row_data. For example, rows 11 and 12 with inputs "500" and "" give
            // {"11":"500"}, flag row 12, and send nothing.
            View.OnClickListener update_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check the fields
                    boolean errors = false;
                    JSONObject new_row_data = new JSONObject();
                    for(int i = 0; i < add_row_view_inputs.get(currentPageNumber - 2).size() ; i++){
                        if (((EditText) add_row_view_inputs.get(currentPageNumber - 2).get(i)).getText().toString().length() == 0) {
                            ((TextView) add_row_view_errors.get(currentPageNumber - 2).get(i)).setVisibility(View.VISIBLE);
                            // When several rows are empty, the scroll lands on the last empty one,
                            // since each hit scrolls again.
                            price_box.scrollTo(0, ((TextView) add_row_view_errors.get(currentPageNumber - 2).get(i)).getTop());
                            errors = true;
                        } else {
                            ((TextView) add_row_view_errors.get(currentPageNumber - 2).get(i)).setVisibility(View.GONE);
                            try {
                                new_row_data.put(((String)(add_row_view_fields.get(currentPageNumber - 2).get(i))),((EditText)add_row_view_inputs.get(currentPageNumber - 2).get(i)).getText().toString());
                            } catch (JSONException e) {
                                Log.e("Update_price", "onClick: Making jsonObject: ", e);
                            }
                        }
                    }

                    // Terms are required. An empty terms field sets the error on its layout and
                    // scrolls to it.
                    if(terms.getText().toString().length() == 0){
                        terms_layout.setError("شرایط تسویه را مشخص نمائید.");
                        price_box.scrollTo(0,terms.getTop());
                        errors = true;
                    }

                    //if there is no error then send to server
                    if(!errors) {
                        String description = "" ;
                        // A blank description is sent as an empty string.
                        if(desc.getText().toString().length() > 0 ) {
                            description = desc.getText().toString();
                        }
                        // The row values go as one JSON string. The date is the picker text, which
                        // may be empty. The views are passed so the response can lock this page.
                        update_price_table(table_id,date_view_t.getText().toString(),price_unit,terms.getText().toString(),description,new_row_data.toString(),t_updated,date_view_t,
                                date_box,price_box,update,terms,desc);
                    }
                }
            };

            update.setOnClickListener(update_listener);

            // A pending table (pendding 1) already has an update request waiting. It records that
            // request_id, shows the updated banner, disables date, terms and description, and
            // hides the update button, so the next button will not warn.
            if(table_date.getInt("pendding") == 1) {
                request_id = table_date.getString("request_id");
                t_updated.setVisibility(View.VISIBLE);
                date_view_t.setFocusable(false);
                date_view_t.setClickable(false);
                date_view_t.setEnabled(false);
                terms.setFocusable(false);
                terms.setClickable(false);
                terms.setEnabled(false);
                desc.setFocusable(false);
                desc.setClickable(false);
                desc.setEnabled(false);
                // On the last table the next button was already invisible. Here it is removed from
                // the layout completely.
                if(is_last) {
                    next_btn.setVisibility(View.GONE);
                }
                update.setVisibility(View.GONE);
            }


            // The table page is added to rootView, beside the main page, not inside it.
            rootView.addView(tableView);
        } catch (JSONException e) {
            Log.e("Update_price", "add_price_tables: ",e);
        }
    }

    /**
     * Inflates one editable row: the tag name as its label, a price input, a hidden error label,
     * and the latest price shown as read-only text. It appends to the three caller lists in the
     * same order. The input's focus listener hides that row's error again.
     */
    private void add_price_rows_2_table(JSONObject table_row,TableLayout table,ArrayList<String> ids
            ,ArrayList<EditText> inputs,ArrayList<TextView> p_inputs) {
        try {
            View row = LayoutInflater.from(Update_price.this).inflate(R.layout.price_page_table_row,null);
            TextView row_name = row.findViewById(R.id.price_page_table_row_type);
            String name = table_row.getJSONObject("ptr_tag").getString("ptag_name");
            // The row id is appended before the view lookups, so this list can grow before the
            // inputs and errors do.
            ids.add(table_row.getString("ptr_id"));
            row_name.setText(price_formatter.format(name));
            final EditText input = row.findViewById(R.id.price_page_table_row_edit);
            inputs.add(input);
            TextView error = row.findViewById(R.id.price_page_table_error);
            final TextView error_view = error;
            p_inputs.add(error);

            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        error_view.setVisibility(View.GONE);
                    }
                }
            });

            TextView row_price = row.findViewById(R.id.price_page_table_row_price);
            // The latest price is shown beside the input and never copied into it, so the user
            // must type every value.
            String price = table_row.getJSONObject("latest_price").getString("prv_price");


            row_price.setText(price_formatter.format(price));

            table.addView(row);

        } catch (JSONException e) {
            Log.e("Update_price", "add_price_rows_2_table: ",e );

        }
    }

    /**
     * 0 before any page is shown, 1 for the main page, and 2 or more for table pages (page_box
     * index plus 2).
     */
    private int currentPageNumber = 0;

    @Override
    public void onBackPressed() {
        // Back steps through the pages in reverse. From a table page above 2 it goes to the
        // previous table, from page 2 to the main page. From the main page or before any page is
        // shown, the normal back behavior closes the activity.
        if (currentPageNumber > 2) {
            showPage(currentPageNumber-1);
        }
        else {
            if(currentPageNumber == 2) {
                showMainPageView();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Posts one table's new prices and settings. On "success" it locks the page: banner shown,
     * update hidden, date, terms and description disabled, request_id stored. Error
     * "date_from_short" puts the server text on the date box. Other errors and network failures
     * show a toast. The progress dialog cannot be cancelled, so the user waits for one of the
     * listeners.
     */
    private void update_price_table(String table_id, String table_date, String price_unit, String p_terms, String desc, String new_rows, LinearLayout updated,TextView date_view,TextInputLayout date_view_box,ScrollView scrollView,Button btn,EditText terms,EditText des) {

        RequestQueue volleyQueue = get_volley_queue();
        String url = getResources().getString(R.string.SERVER_URL)+"/api/update_price_table/";

        //loading
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("در حال ثبت اطلاعات ...");
        progress.setCancelable(false);
        progress.show();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Update_price", "onResponse: "+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("response").contentEquals("success")) {
                        updated.setVisibility(View.VISIBLE);
                        btn.setVisibility(View.GONE);
                        date_view.setFocusable(false);
                        date_view.setClickable(false);
                        date_view.setEnabled(false);

                        terms.setFocusable(false);
                        terms.setClickable(false);
                        terms.setEnabled(false);

                        des.setFocusable(false);
                        des.setClickable(false);
                        des.setEnabled(false);

                        // After success the request_id feeds the payment button of every table.
                        request_id = jsonObject.getString("request_id");
                        Log.e("Update_price", "onResponse: Request Id :"+request_id);
                    }
                    else {
                        // A date_from_short error is shown on the date box; other error names
                        // show the generic toast. A response that is neither success nor error
                        // just closes the dialog.
                        if (jsonObject.getString("response").contentEquals("error")) {
                           if(jsonObject.getString("error_name").contentEquals("date_from_short")) {
                               date_view_box.setError(jsonObject.getString("error_text"));
                           }
                           else {
                               Toast.makeText(Update_price.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                           }
                            Log.e("Update_price", "onResponse: "+jsonObject.getString("error_name"));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Update_price", "onResponse: ",e );
                    Toast.makeText(Update_price.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                progress.dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The server's error body, when present, is decoded as UTF-8 for the log. A
                // timeout has no network response, so it only gets the toast.
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data!= null) {
                    try {
                        String res = new String(error.networkResponse.data, "UTF-8");
                        Log.e("Update_price", "onErrorResponse: "+res);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("Update_price", "onErrorResponse: ",e );
                    }
                }
                Log.e("Update_price", "onErrorResponse: ",error );
                Toast.makeText(Update_price.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken",session_manager.getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("table_id",table_id);
                params.put("table_date_from",table_date);
                params.put("table_unit",price_unit);
                params.put("table_terms",p_terms);
                params.put("table_desc",desc);
                params.put("new_rows",new_rows);
                return params;
            }
        };

        //retry when timeout
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.timeout_ms),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.e("Update_price", "update_table_prices: "+table_date);
        volleyQueue.add(stringRequest);
    }

    private RequestQueue request_queue;

    /**
     * Creates one Volley queue per activity on first use and reuses it for every request.
     * onDestroy stops it.
     */
    private RequestQueue get_volley_queue() {
        if (request_queue == null) {
            request_queue = Volley.newRequestQueue(this);
        }
        return request_queue;
    }

    /**
     * Stops the queue so no response handler runs against a destroyed activity. The check covers a
     * screen that never sent a request.
     */
    @Override
    protected void onDestroy() {
        if (request_queue != null) {
            request_queue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_price);
        // Forces right-to-left layout for the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        initialize_views();
        // The load runs after the views are bound, because its handlers write into them.
        load_edit_profile();

    }
}
