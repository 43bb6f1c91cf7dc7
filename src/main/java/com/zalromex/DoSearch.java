/*
 * Runs a price search against the server and shows the result either as a list of categories and
 * tags or as a paged list of companies. onCreate reads the search text and the category, tag and
 * state ids from the intent, builds the views in setup_list, then calls sendSearchRequest. That
 * method posts to the search endpoint, and its listener passes the reply's data object to
 * parseSearchResult. parseSearchResult fills mCatList or mPriceList and chooses which adapter the
 * ListView shows. The flags isResultCats, isResultPriceUsers and isResultSuggests record which
 * list is on screen, and the click and scroll listeners read them. Paging starts in onScroll and
 * is gated by hasMoreItem, currentPage and numberOfPages.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.AuctionListAdapter;
import app.ui.PriceItem;
import app.ui.PriceItem2;
import app.ui.TransactionListAdapter;

import session.SessionManager;
import util.DateFormatter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoSearch extends AppCompatActivity {
    private LinearLayout purchaseLayoutGroup;
    private TextView purchaseText;
    private Button purchaseButton;
    private Toolbar mToolbar;
    private SessionManager session;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView mTextView;
    private FloatingActionButton fab;
    private View headerView;
    private LinearLayout headerLayoutGroup;
    private LinearLayout footerLayoutGroup;
    private FloatingActionButton headerLayout;
    /**
     * Company rows (PriceItem), appended page by page. The list is raw, so the click listener
     * casts each element back to PriceItem.
     */
    private ArrayList mPriceList = new ArrayList();
    /**
     * Category rows (PriceItem2). A title row built with the true flag comes before the tag rows
     * of each category; tapping a title does nothing.
     */
    private ArrayList mCatList = new ArrayList();
    private ArrayList mSuggestsList = new ArrayList();

    /**
     * Becomes true only when a page of price_users arrives. It is cleared before each page
     * request, so onScroll sends at most one page request at a time.
     */
    private boolean hasMoreItem = false;
    /**
     * Set by a page request and cleared only by a new search. While it is true, parseSearchResult
     * adds no category rows and no users taken from price_cats.
     */
    private boolean isLoading = false;
    /**
     * Copied from the server's current_page_list and number_of_pages. A new search resets both to
     * 0, and while they are equal onScroll shows the end-of-list text instead of the loading
     * footer.
     */
    private int currentPage = 0;
    private int numberOfPages = 0;
    private String mSearchText = "";
    private int mCatId = 0;
    private int mTagId = 0;
    private int mStateId = 0;
    private String mCatName = "";
    private String mTagName = "";
    private String mStateName = "";
    private TransactionListAdapter mPriceListAdapter;
    private AuctionListAdapter mCatListAdapter;
    private DateFormatter dateFormatter = new DateFormatter();

    private boolean isResultPriceUsers = false;
    private boolean isResultSuggests = false;
    private boolean isResultCats = false;
    private LinearLayout mErrorView;
    private TextView errorTextView;
    private Button retryButton;
    /**
     * Holds the last reply whose response field was not success, so its error_name and error_text
     * can be read.
     */
    private JSONObject jsonResponse;
    /**
     * Created on the first request and reused by every later one; onDestroy stops it.
     */
    private RequestQueue mQueue;

    /**
     * Must run after setContentView, because every view here comes from findViewById on that
     * layout. It hides the list, FAB, spinner, error panel and purchase panel, and the request and
     * reply handlers decide later which of them to show.
     */
    private void setup_list() {
        mToolbar = findViewById(R.id.toolbar);
        session = new SessionManager(this);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh is turned off; a new search happens only through the retry button or by
        // starting the activity again.
        mSwipeRefreshLayout.setEnabled(false);
        listView = findViewById(R.id.auctions_list);
        listView.setVisibility(View.GONE);
        fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        mErrorView = findViewById(R.id.er_group);
        errorTextView = findViewById(R.id.er_txt);
        retryButton = findViewById(R.id.er_btn);
        mErrorView.setVisibility(View.GONE);

        purchaseLayoutGroup = findViewById(R.id.purchase_group);
        purchaseText = findViewById(R.id.purchase_txt);
        purchaseButton = findViewById(R.id.purchase_btn);
        purchaseLayoutGroup.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.dsearch_list_header, null);
        View footerView = inflater.inflate(R.layout.footer_list, null);
        headerLayoutGroup = headerView.findViewById(R.id.filter_textview_group);
        headerLayout = headerView.findViewById(R.id.filter_textview_fab);
        footerLayoutGroup = footerView.findViewById(R.id.footer_loading_textview_group);
        footerLayoutGroup.setVisibility(View.GONE);
        mTextView = footerView.findViewById(R.id.footer_textview);
        mTextView.setVisibility(View.GONE);
        // The guard keeps the footer from being added twice if setup runs again.
        if (listView.getFooterViewsCount() == 0) {
            // The footer is not selectable, so taps on it never reach the item click listener. It
            // still counts in onScroll's totalItems.
            listView.addFooterView(footerView, null, false);
        }
        setListeners();
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                Intent intent;
                // Each branch reads the row from the list that is currently bound, so the flags
                // must match the adapter that was last set.
                if (isResultSuggests) {
                    return;
                } else if (isResultCats) {
                    // The position indexes mCatList directly, with no offset for a header view.
                    PriceItem2 pi = (PriceItem2) mCatList.get(position);
                    if (pi.isHeader()) return;
                    String catID = String.valueOf(pi.getGroupId());
                    String tagID = String.valueOf(pi.getTagId());
                    String tagName = String.valueOf(pi.getTagName());

                    intent = new Intent(DoSearch.this, Daily_prices_each_category.class);
                    intent.putExtra("cat_id", catID);
                    intent.putExtra("tag_id", tagID);
                    intent.putExtra("tag_name", tagName);
                } else if (isResultPriceUsers) {

                    // ListView positions include header views, so one header shifts every row down
                    // by one. For example, with a header present, a tap at position 3 reads
                    // mPriceList.get(2).
                    int i = 0;
                    if (listView.getHeaderViewsCount() > 0)
                        i = -1;
                    PriceItem priceItem = (PriceItem) mPriceList.get(position + i);

                    String cId = String.valueOf(priceItem.getPriceId());
                    intent = new Intent(DoSearch.this, Daily_prices_company.class);
                    intent.putExtra("company_id",cId);
                } else {
                    return;
                }
                DoSearch.this.startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int pageVisibleItems, int totalItems) {
                // This is one past the index of the last visible row. For example, first row 10
                // with 7 rows visible gives 17.
                int lastVisibleItem  = firstVisibleItem+pageVisibleItems;

                // The check fires once the visible window ends eight rows before the end or
                // further down.
                if (lastVisibleItem >= (totalItems - 8)){
                    // Requests more only in company mode and only while the server reports pages
                    // left. For example, with totalItems 50 the request fires once lastVisibleItem
                    // reaches 42.
                    if (isResultPriceUsers && hasMoreItem && currentPage < numberOfPages) {
                        // Cleared here, before the reply arrives, so the many onScroll calls
                        // during one fling send a single request. The paged section of
                        // parseSearchResult sets it true again.
                        hasMoreItem = false;
                        footerLayoutGroup.setVisibility(View.VISIBLE);
                        mTextView.setVisibility(View.GONE);
                        // newSearch is false, so both lists and the counters are kept.
                        // sendshopsuggest true appends the next page number to the URL.
                        DoSearch.this.sendSearchRequest(mSearchText, false, true, mCatId, mTagId, mStateId);
                    }
                }

                // At the last page the spinner footer gives way to the end text. This also holds
                // right after a new search, while both counters are 0.
                if (currentPage == numberOfPages) {
                    footerLayoutGroup.setVisibility(View.GONE);
                    mTextView.setVisibility(View.VISIBLE);
                }


                // The scroll-to-top button is hidden at the very bottom and near the top. For
                // example, lastVisibleItem 25 of 60 shows it, 25 of 25 hides it, and 15 of 60
                // hides it.
                if (lastVisibleItem == totalItems) {
                    fab.setVisibility(View.GONE);
                } else if (lastVisibleItem > 20){
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is compared with the one showError sets. On that label the search is
                // repeated as a new search; on the label emptyResult sets, the activity closes.
                if (retryButton.getText().toString().contentEquals("تلاش مجدد")) {
                    sendSearchRequest(mSearchText, true, false, mCatId, mTagId,mStateId);
                }
                else {
                    finish();
                }
            }
        });
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the list back to its first row.
                listView.setSelection(0);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DoSearch.this, WebView.class);
                // Starts the app's WebView activity with the base URL plus /pay/ in the url extra.
                intent.putExtra("url", getResources().getString(R.string.BASE_URL) + "/pay/");
                startActivity(intent);
            }
        });

    }

    /**
     * Reads up to four sections of the data object in this order: ptag_stext, price_cats filtered
     * by the chosen category or tag, price_users nested inside price_cats, and the top-level paged
     * price_users. Later sections can replace the adapter chosen by earlier ones. Any missing key
     * or wrong type throws JSONException, which ends in the empty view.
     */
    private void parseSearchResult(JSONObject response) {
        try {
            String extractedTxt;
            String sudgestTags_name;
            Integer sudgesttags_id;
            String min_Amount;
            String max_Amount;
            String averageSellP;
            String averageWholeSellP;
            String averageForSellP;
            Integer company_id;
            String company_name;
            String city_name;
            String state_name;
            String update_date;
            String amountString;
            // set when nothing could be shown, so the empty view appears at the end
            boolean noResult;

            // get array in json object >> ptag_stext
            if (response.has("ptag_stext")) {
                // An empty ptag_stext array is treated as if the key were absent.
                if (response.getJSONArray("ptag_stext").length() > 0) {
                    Log.e("DoSearch", "manage_search_result_data: 1st if");
                   JSONArray orders = response.getJSONArray("ptag_stext");
                    int orderLength = orders.length();
                    for (int i = 0; i < orderLength; i++) {
                        JSONObject order = orders.getJSONObject(i);
                        // The tag's ptag_cat is looked up in price_cats to get the category name
                        // for the row. With no match, new_cat_name stays the empty string.
                        int new_cat_id = Integer.valueOf(order.getString("ptag_cat"));
                        int pCatId = response.getJSONArray("price_cats").length();
                        String new_cat_name = ("");
                        for (int x = 0; x < pCatId; x++) {
                            int old_cat_id = Integer.valueOf(response.getJSONArray("price_cats").getJSONObject(x).getString("cat_id"));
                            if (old_cat_id == new_cat_id) {
                                new_cat_name =
                                        response.getJSONArray("price_cats").getJSONObject(x).getString("cat_name");
                                break;
                            }
                        }
                        // sub category id

                        extractedTxt = orders.getJSONObject(i).getString("ptag_id");
                        sudgesttags_id = Integer.valueOf(extractedTxt);
                        sudgestTags_name = orders.getJSONObject(i).getString("ptag_name");


                        // get returns JSONObject.NULL for a JSON null, and its toString is "null".
                        // So both a JSON null and the literal string "null" become an empty price.
                        // Values here stay as the server's strings.
                        if (orders.getJSONObject(i).getJSONObject("prices").get("max_value").toString().contentEquals("null"))
                            max_Amount = "";
                        else
                            max_Amount = orders.getJSONObject(i).getJSONObject("prices").getString("max_value");

                        if (orders.getJSONObject(i).getJSONObject("prices").get("min_value").toString().contentEquals("null"))
                            min_Amount = "";
                        else
                            min_Amount = orders.getJSONObject(i).getJSONObject("prices").getString("min_value");

                        if (orders.getJSONObject(i).getJSONObject("prices").get("average_value").toString().contentEquals("null"))
                            averageSellP = "";
                        else
                            averageSellP = orders.getJSONObject(i).getJSONObject("prices").getString("average_value");

                        if (orders.getJSONObject(i).getJSONObject("prices").get("whole_sale_average").toString().contentEquals("null"))
                            averageWholeSellP = "";
                        else
                            averageWholeSellP = orders.getJSONObject(i).getJSONObject("prices").getString("whole_sale_average");

                        if (orders.getJSONObject(i).getJSONObject("prices").get("retail_sale_average").toString().contentEquals("null"))
                            averageForSellP = "";
                        else
                            averageForSellP = orders.getJSONObject(i).getJSONObject("prices").getString("retail_sale_average");

                        // add category listing to list
                        if (!isLoading) {
                            mCatList.add(new PriceItem2(new_cat_id, new_cat_name,
                                    false, sudgesttags_id, sudgestTags_name, max_Amount, averageSellP, min_Amount, averageWholeSellP, averageForSellP));
                        }
                    }
                    // Binds a fresh adapter over mCatList and switches click handling to category
                    // rows.
                    if (!isLoading) {
                        listView.setVisibility(View.VISIBLE);
                        mCatListAdapter = new AuctionListAdapter(this, listView, mCatList);
                        mCatListAdapter.notifyDataSetChanged();
                        listView.setAdapter(mCatListAdapter);
                        isResultCats = true;
                        isResultPriceUsers = false;
                        isResultSuggests = false;
                    }
                }
            }

            // get array in json object >> price_cats
            if (mCatId > 0 || mTagId > 0) {
                JSONArray cats = response.getJSONArray("price_cats");
                Log.e("DoSearch", "manage_search_result_data: 2nd if");
                int catsLength = cats.length();
                for (int k = 0; k < catsLength; k++) {
                    // A category contributes only if it has tags and its first tag carries prices;
                    // later tags may still lack prices.
                    if (cats.getJSONObject(k).has("price_tags")
                            && cats.getJSONObject(k).getJSONArray("price_tags").length() > 0
                            && cats.getJSONObject(k).getJSONArray("price_tags").getJSONObject(0).has("prices")) {
                        int cat_id = Integer.valueOf(cats.getJSONObject(k).getString("cat_id"));
                        String cat_name = cats.getJSONObject(k).getString("cat_name");
                        JSONArray tags = cats.getJSONObject(k).getJSONArray("price_tags");
                        int tagsLength = tags.length();
                        for (int j = 0; j < tagsLength; j++) {
                            // The ptag_id may be a string or a number, because getString returns
                            // either as text before Integer.valueOf parses it.
                            sudgesttags_id = Integer.valueOf(tags.getJSONObject(j).getString("ptag_id"));
                            sudgestTags_name = tags.getJSONObject(j).getString("ptag_name");

                            if (tags.getJSONObject(j).has("prices")) {
                                JSONObject prices = tags.getJSONObject(j).getJSONObject("prices");

                                // Unlike the ptag_stext section, prices here go through getInt,
                                // which truncates decimals. For example, 1250.75 becomes "1250",
                                // and a non-numeric string throws.
                                if (prices.get("max_value").toString().contentEquals("null"))
                                    max_Amount = "";
                                else
                                    max_Amount = "" + prices.getInt("max_value");

                                if (prices.get("min_value").toString().contentEquals("null"))
                                    min_Amount = "";
                                else
                                    min_Amount = "" + prices.getInt("min_value");

                                if (prices.get("average_value").toString().contentEquals("null"))
                                    averageSellP = "";
                                else
                                    averageSellP = "" + prices.getInt("average_value");

                                if (prices.get("whole_sale_average").toString().contentEquals("null"))
                                    averageWholeSellP = "";
                                else
                                    averageWholeSellP = "" + prices.getInt("whole_sale_average");

                                if (prices.get("retail_sale_average").toString().contentEquals("null"))
                                    averageForSellP = "";
                                else
                                    averageForSellP = "" + prices.getInt("retail_sale_average");
                            } else {
                                max_Amount = "";
                                averageSellP = "";
                                min_Amount = "";
                                averageWholeSellP = "";
                                averageForSellP = "";
                            }

                            // the selected tag alone ends this category
                            if (mTagId > 0 && sudgesttags_id == mTagId) {
                                // This branch adds the title row and the matching tag even during
                                // a page request, then leaves the tag loop for this category.
                                mCatList.add(new PriceItem2(cat_id, cat_name, true, ""));
                                mCatList.add(new PriceItem2(cat_id, cat_name,
                                        false, sudgesttags_id, sudgestTags_name, max_Amount, averageSellP, min_Amount, averageWholeSellP, averageForSellP));
                                break;
                            }
                            // With no tag chosen, every tag of the category is added, and the
                            // title row goes in before tag index 0. For example, category 5 with
                            // tags 11 and 12 and mTagId 0 gives title, 11, 12. With mTagId 12, the
                            // branch above gives title, 12.
                            if ((mTagId <= 0 || sudgesttags_id == mTagId) && !isLoading) {
                                if (j == 0) {
                                    mCatList.add(new PriceItem2(cat_id, cat_name, true, ""));
                                }
                                mCatList.add(new PriceItem2(cat_id, cat_name,
                                        false, sudgesttags_id, sudgestTags_name, max_Amount, averageSellP, min_Amount, averageWholeSellP, averageForSellP));
                            }
                        }
                    }
                }
                // A page request counts as no result for this section, so noResult stays true
                // unless the paged section below clears it.
                if (mCatList.size() <= 0 || isLoading) {
                    Log.e("DoSearch", "manage_search_result_data: new else in 2nd if");
                    noResult = true;
                } else {
                    listView.setVisibility(View.VISIBLE);
                    mCatListAdapter = new AuctionListAdapter(this, listView, mCatList);
                    mCatListAdapter.notifyDataSetChanged();
                    listView.setAdapter(mCatListAdapter);
                    isResultPriceUsers = false;
                    isResultCats = true;
                    isResultSuggests = false;
                    noResult = false;
                }
            } else {
                noResult = mCatList.size() == 0 && mPriceList.size() == 0;
            }

            // Only the first category is checked for price_users, but the loop then reads
            // price_users from every category, so any later category without it throws. The whole
            // method also expects price_cats to be present and non-empty, because this line reads
            // index 0 with no check.
            if (response.getJSONArray("price_cats").getJSONObject(0).has("price_users")) {
                Log.e("DoSearch", "manage_search_result_data: 3rd if");

                int len1 = response.getJSONArray("price_cats").length();
                for (int k = 0; k < len1; k++) {
                    JSONArray interiorArray = response.getJSONArray("price_cats").getJSONObject(k).getJSONArray("price_users");
                    int len2 = interiorArray.length();

                    for (int j = 0; j < len2; j++) {
                        amountString = interiorArray.getJSONObject(j).getString("pu_id");
                        company_id = Integer.valueOf(amountString);
                        company_name = interiorArray.getJSONObject(j).getString("pu_name");
                        state_name = interiorArray.getJSONObject(j).getJSONObject("pu_state").getString("state_name");
                        city_name  = interiorArray.getJSONObject(j).getJSONObject("pu_city").getString("city_name");
                        update_date = interiorArray.getJSONObject(j).getString("pu_update_date");
                        // The server's update date is turned into the display text by
                        // DateFormatter.
                        String smalName = dateFormatter.formatDate(update_date);
                        // add company item to list
                        if (!isLoading) {
                            mPriceList.add(new PriceItem(company_id, company_name, "", state_name, city_name, "", smalName));
                        }


                    }
                }

                // Company rows are shown only when no category rows exist. If currentPage is above
                // 1, the adapter bound by an earlier page is only notified; otherwise a new
                // adapter is bound.
                if (!isLoading && mCatList.size() == 0 && mPriceList.size() > 0) {
                    if (currentPage > 1) {
                        mPriceListAdapter.notifyDataSetChanged();
                        isResultPriceUsers = true;
                        isResultCats = false;
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        mPriceListAdapter = new TransactionListAdapter(this, mPriceList, listView);
                        mPriceListAdapter.notifyDataSetChanged();
                        listView.setAdapter(mPriceListAdapter);
                        isResultPriceUsers = true;
                        isResultCats = false;
                    }
                    isResultSuggests = false;
                    noResult = false;
                }
            }


            if (response.has("price_users")) {
                if (response.getJSONObject("price_users").getJSONArray("data").length() > 0) {
                    // Page numbers come from the server. Setting hasMoreItem lets onScroll ask for
                    // the next page.
                    currentPage = response.getJSONObject("price_users").getInt("current_page_list");
                    numberOfPages = response.getJSONObject("price_users").getInt("number_of_pages");
                    hasMoreItem = true;
                    Log.e("DoSearch", "manage_search_result_data: 4th if");
                    JSONArray interiorArray = response.getJSONObject("price_users").getJSONArray("data");
                    int len2 = interiorArray.length();

                    for (int j = 0; j < len2; j++) {
                        amountString = interiorArray.getJSONObject(j).getString("pu_id");
                        company_id = Integer.valueOf(amountString);
                        company_name = interiorArray.getJSONObject(j).getString("pu_name");
                        state_name = interiorArray.getJSONObject(j).getJSONObject("pu_state").getString("state_name");
                        city_name  = interiorArray.getJSONObject(j).getJSONObject("pu_city").getString("city_name");
                        update_date = interiorArray.getJSONObject(j).getString("pu_update_date");
                        String smalName = dateFormatter.formatDate(update_date);
                        // add company item to list
                            mPriceList.add(new PriceItem(company_id, company_name, "", state_name, city_name, "", smalName));


                    }

                    if (!isLoading) {
                            // Category results take precedence: company rows are collected but not
                            // shown while mCatList has rows.
                            if (mCatList.size() != 0 || mPriceList.size() <= 0) {
                                isResultPriceUsers = false;
                            } else {
                                if (currentPage > 1) {
                                    mPriceListAdapter.notifyDataSetChanged();
                                    isResultPriceUsers = true;
                                    isResultSuggests = false;
                                } else {
                                    listView.setVisibility(View.VISIBLE);
                                    mPriceListAdapter = new TransactionListAdapter(this, mPriceList, listView);
                                    mPriceListAdapter.notifyDataSetChanged();
                                    listView.setAdapter(mPriceListAdapter);
                                    isResultPriceUsers = true;
                                    isResultSuggests = false;
                                }
                                isResultCats = false;
                                noResult = false;
                            }
                    } else{
                        // A page request relies on the adapter bound when the first page was
                        // shown. Notifying it makes the appended rows appear under the current
                        // scroll position.
                        mPriceListAdapter.notifyDataSetChanged();
                        if (mCatList.size() > 0) {
                            Log.e("DoSearch", "manage_search_result_data: In an empty if !!!");
                        }
                        isResultPriceUsers = true;
                        isResultSuggests = false;
                        isResultCats = false;
                        noResult = false;
                    }
                }
            }

            // noResult is assigned on both sides of the category/tag branch, so it is always set
            // here. The three later sections only clear it.
            if (noResult)
                emptyResult();



        } catch (JSONException e) {
            Log.e("DoSearch", "manage_search_result_data: ", e);
            emptyResult();
        }

    }

    /**
     * Builds a path-segment URL in a fixed order: text, category, tag, state, page. newSearch
     * clears lists and counters. sendshopsuggest asks for the next page. All calls share one
     * RequestQueue.
     */
    private void sendSearchRequest(final String mSearchText, final boolean newSearch, final boolean sendshopsuggest, final int catID, final int tagID, final int searchState){
        // Created lazily on first use, so every request, retries and page requests included, goes
        // through the same queue.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this);
        }
        RequestQueue queue = mQueue;
        // Request a string response from the provided URL.
        String SEARCH_URL = getResources().getString(R.string.BASE_URL) + "/api/price_search";
        // Text shorter than two characters is left out of the URL. For example, with "a" no pstext
        // segment is sent.
        if (mSearchText.length() > 1) {
            try {
                // URLEncoder uses form encoding, so a space becomes "+".
                SEARCH_URL = SEARCH_URL + "/pstext-" + java.net.URLEncoder.encode(mSearchText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Ids of 0 or below are left out. For example, category 4 and state 2 with no text give
        // BASE_URL + /api/price_search/pscat-4/psstate-2.
        if (catID > 0) {
            SEARCH_URL = SEARCH_URL + "/pscat-" + catID;
        }
        if (tagID > 0) {
            SEARCH_URL = SEARCH_URL + "/pstag-" + tagID;
        }
        if (searchState > 0) {
            SEARCH_URL = SEARCH_URL + "/psstate-" + searchState;
        }
        if (sendshopsuggest) {
            hasMoreItem = false;
            // The page number is one past the last page the server reported. For example, after
            // page 2 the segment is pspage-3.
            SEARCH_URL = SEARCH_URL + "/pspage-" + (currentPage + 1);
            isResultPriceUsers = true;
            isLoading = true;
        }
        // A new search empties both lists and resets paging before the reply arrives, and shows
        // only the spinner.
        if (newSearch) {
            mPriceList.clear();
            mCatList.clear();
            currentPage = 0;
            numberOfPages = 0;
            isResultPriceUsers = false;
            isLoading = false;
            showLoading();
        }


        // Any earlier error panel is hidden as each request starts.
        mErrorView.setVisibility(View.GONE);

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    // Only a response field equal to success is parsed. For other replies,
                    // error_name need_purchase shows the purchase panel with the server's
                    // error_text, and anything else shows the retry screen.
                    if (json.getString("response").contentEquals("success")) {
                        parseSearchResult(json.getJSONObject("data"));
                    } else {
                        jsonResponse = json;
                        String errorName = jsonResponse.getString("error_name");
                        if (errorName.contentEquals("need_purchase")) {
                            listView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            mErrorView.setVisibility(View.GONE);
                            purchaseLayoutGroup.setVisibility(View.VISIBLE);
                            purchaseText.setText(jsonResponse.getString("error_text"));
                        } else {
                            showError();
                        }
                    }
                    // Reached after both the success and the error branch, so the spinner is
                    // hidden either way.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e("DoSearch", "onResponse: ", e);
                    // For page requests, failures are only logged, so the rows already loaded stay
                    // on screen. Since hasMoreItem stays false after a failed page, paging stops
                    // until a new search.
                    if (!sendshopsuggest)
                        showError();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DoSearch", "onErrorResponse: ", error);
                if (!sendshopsuggest){
                    showError();
                }
            }
        };

        // Sent as POST, with the session token as the form field iztoken. The search inputs travel
        // only in the URL path.
        Request request = new StringRequest(Request.Method.POST, SEARCH_URL, responseListener, errorListener) {
            //post parameters
            @Override
            public Map getParams() {
                Map params = new HashMap();
                //Adding parameters
                params.put("iztoken", session.getToken());

                return params;
            }
        };
        // The timeout comes from a resource value; the retry count and backoff are Volley's
        // defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volley_timeout_server), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.e("DoSearch", "search: " + SEARCH_URL);
        // Add the request to the RequestQueue.
        queue.add(request);
    }

    /**
     * Sets the label that makes the retry button close the activity instead of searching again.
     */
    private void emptyResult() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        errorTextView.setText("نتیجه ای یافت نشد.");
        retryButton.setText("بازگشت");
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * Sets the exact label the retry listener compares against, so the next tap repeats the
     * search.
     */
    private void showError() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        errorTextView.setText("خطایی رخ داده است، دوباره امتحان کنید.");
        retryButton.setText("تلاش مجدد");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_search);
        // Forces right-to-left layout for the whole window, whatever the device locale is.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Bundle bundle = getIntent().getExtras();
        // Without extras, the text stays empty and all ids stay 0, so the request goes to the bare
        // search endpoint.
        if (bundle != null) {
            mSearchText = bundle.getString("search_et_text", "");
            mCatId = bundle.getInt("dGroup_id", 0);
            mCatName = bundle.getString("dGroup", "");
            mTagId= bundle.getInt("dGroup2_id", 0);
            mTagName = bundle.getString("dGroup2", "");
            mStateId= bundle.getInt("dState_id", 0);
            mStateName = bundle.getString("dState", "");
        }
        setup_list();
        // The first request is always a new search, so the lists start empty and the spinner is
        // shown.
        sendSearchRequest(mSearchText, true, false, mCatId, mTagId,mStateId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mQueue != null) {
            // Stops the queue's dispatchers when the activity is destroyed.
            mQueue.stop();
        }
    }
}
