/*
 * Shows a list of agents fetched from the server, with an optional filter by state chosen from a
 * bottom sheet. onCreate builds the views, then fires two requests on one shared Volley queue: a
 * POST to /api/states/ fills the parallel stateNames/stateIds lists and reveals the filter card,
 * and a GET to /api/agents/ fills the agents list through populateAgents. Tapping a state row
 * stores its id and reloads agents for that id, where 0 means all states. The four show* methods
 * switch among the list, spinner, no-results and error views, so each response path ends in
 * exactly one of them.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.AgentItem;
import app.ui.CompanyAdapter;
import app.ui.RealmBackedModel;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dailyprices.SearchBottomSheet;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

public class Agents extends AppCompatActivity {
    private SessionManager tokenStore;
    private Realm realm;

    /**
     * Supplies the hash header and device id form field sent with the states request.
     */
    private Enter_phone_number deviceInfo = new Enter_phone_number();

    // View
    private AppBarLayout appBar;
    private ImageView infoButton;
    private SwipeRefreshLayout swipeRefresh;
    private ListView agentsList;
    private ProgressBar progressBar;
    private FloatingActionButton fab;

    private LinearLayout errorLayout;
    private android.widget.Button retryButton;

    private LinearLayout noResultsLayout;
    private android.widget.Button showAllButton;

    private LinearLayout messageLayout;
    private android.widget.TextView messageText;
    private android.widget.Button messageButton;

    private View headerView;
    private CardView titleCard;
    private CardView stateFilterCard;
    private TextView selectedStateText;
    private ImageView selectedStateIcon;
    private android.widget.TextView titleText;

    private View bottomSheetView;
    private boolean isLoading = false;
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Raw list read by the back button: more than one entry lets back pop an entry instead of
     * collapsing the sheet; showStateFilter clears it each time the sheet opens.
     */
    private ArrayList categoryStack = new ArrayList();
    private JSONArray cachedAgentsJson = new JSONArray();

    private JSONArray stateJsonArray = new JSONArray();
    /**
     * Kept in step with stateIds: index i of both lists describes the same row, and index 0 is the
     * all-states entry with id 0.
     */
    private ArrayList<String> stateNames = new ArrayList<String>();
    private ArrayList<Integer> stateIds = new ArrayList<Integer>();
    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout stateContainer;
    private TextView stateListTitle;
    private ImageView backButton;
    /**
     * Holds the server state id of the last tapped row (not a list position), with 0 meaning all
     * states; it is also the argument passed to loadAgents.
     */
    private int selectedStateIndex = 0;


    /**
     * Reused across loads: each successful agents response clears it before refilling, and the
     * adapter is built over this same list.
     */
    private ArrayList<AgentItem> agents = new ArrayList<AgentItem>();
    private CompanyAdapter adapter;
    /**
     * Created lazily by whichever of loadStates or loadAgents runs first, then shared so that
     * cancelAll and stop reach every request of this screen.
     */
    private RequestQueue agentsQueue;

    @Override
    public void onBackPressed() {
        // An open state sheet takes the first back press and only collapses; the activity finishes
        // on the next one.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agents_activity);
        // Forces right-to-left layout for the whole window regardless of device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Views and listeners must exist before either request is sent, because both response
        // handlers touch views such as stateFilterCard and agentsList.
        initViews();
        loadStates();
        loadAgents(0);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so pending responses are not delivered into a
        // destroyed activity's views.
        if (agentsQueue != null) {
            agentsQueue.stop();
        }
        super.onDestroy();
    }

    private void initViews() {
        tokenStore = new SessionManager(this);

        appBar = findViewById(R.id.app_bar);
        appBar.setVisibility(View.VISIBLE);
        infoButton = findViewById(R.id.info_button);

        swipeRefresh = findViewById(R.id.swiperefresh);
        // Pull-to-refresh is off; reloads come from the retry button, the show-all button and the
        // state rows.
        swipeRefresh.setEnabled(false);

        agentsList = findViewById(R.id.agents_list);
        agentsList.setDivider(null);

        progressBar = findViewById(R.id.progressbar);
        fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        errorLayout = findViewById(R.id.error_layout);
        retryButton = findViewById(R.id.retry);
        errorLayout.setVisibility(View.GONE);

        noResultsLayout = findViewById(R.id.no_results_layout);
        showAllButton = findViewById(R.id.show_all_button);
        noResultsLayout.setVisibility(View.GONE);

        messageLayout = findViewById(R.id.message_layout);
        messageText = findViewById(R.id.message_text);
        messageButton = findViewById(R.id.message_button);
        messageLayout.setVisibility(View.GONE);

        bottomSheetView = findViewById(R.id.bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        stateContainer = findViewById(R.id.state_container);
        stateListTitle = findViewById(R.id.state_list_title);
        backButton = findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the ListView adopts it as a header below.
        headerView = inflater.inflate(R.layout.w_categories_header, null);

        stateFilterCard = headerView.findViewById(R.id.state_filter_card);
        selectedStateText = headerView.findViewById(R.id.selected_state_text);
        selectedStateIcon = headerView.findViewById(R.id.selected_state_icon);
        titleCard = headerView.findViewById(R.id.title_card);
        titleText = headerView.findViewById(R.id.title_text);
        LinearLayout topFiltersSeparator = headerView.findViewById(R.id.top_filters_separator);
        TextView headerTitle = headerView.findViewById(R.id.header_title);

        topFiltersSeparator.setVisibility(View.GONE);
        headerTitle.setText("نمایندگان شرکت نمونه");
        RelativeLayout mainCategoryCard = headerView.findViewById(R.id.main_category_card);
        mainCategoryCard.setVisibility(View.GONE);
        CardView topicCard = headerView.findViewById(R.id.topic_card);
        topicCard.setVisibility(View.GONE);
        // Hidden until the states response succeeds, so the filter cannot be opened with an empty
        // state list.
        stateFilterCard.setVisibility(View.GONE);

        // The guard keeps a second call from stacking another header; passing false makes the
        // header row not selectable.
        if (agentsList.getHeaderViewsCount() == 0) {
            agentsList.addHeaderView(headerView, null, false);
        }

        setClickListeners();


    }

    private void setClickListeners() {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchBottomSheet bottomSheetFragment = new SearchBottomSheet("");
                bottomSheetFragment.show(getSupportFragmentManager(), "BottomSheet");
            }
        });
        stateFilterCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The rows are rebuilt from the current lists on every open, so states that
                // arrived after an earlier open appear.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                showStateFilter(selectedStateIndex);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Retry repeats both startup requests, since a failure may have hit either one.
                loadStates();
                loadAgents(0);
            }
        });
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the unfiltered list and puts the filter chip back to its default orange
                // label.
                loadAgents(0);
                selectedStateText.setTextColor(getResources().getColor(R.color.orangeColor));
                selectedStateIcon.setImageResource(R.drawable.icon_marker_orange);
                selectedStateText.setText("استان\u200c");
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the sheet unless the stack holds two or more entries and the title
                // equals one exact text; only then is the top entry popped and the sheet left
                // open.
                if (categoryStack.size() <= 1 || !stateListTitle.getText().toString().contentEquals("لیست دسته بندی ها")) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    categoryStack.remove(categoryStack.size() - 1);
                }
            }
        });
    }

    /**
     * Sends the package name and device id as form fields and a device hash header; the response
     * must be an object whose data array holds state_name and state_id strings. This request has
     * no tag, so cancelAll in loadAgents leaves it running.
     */
    private void loadStates() {
        RequestQueue queue;
        Response.Listener<String> responseListener;
        Response.ErrorListener errorListener;
        Request stringRequest;
        String url;
        if (agentsQueue == null) {
            agentsQueue = Volley.newRequestQueue(this);
        }
        queue = agentsQueue;
        url = getResources().getString(R.string.post_url) + "/api/states/";
        responseListener = new Response.Listener<String>() {

            public void onResponse(String result) {

                try {
                    JSONObject response = null;
                    JSONArray stateListArray = null;

                    response = new JSONObject(result);

                    stateListArray = response.getJSONArray("data");
                    saveStates(stateListArray);
                    // saveStates runs first and may append to these lists, so clearing here
                    // decides their final content: the all-states entry followed by the server's
                    // states in response order.
                    stateIds.clear();
                    stateNames.clear();

                    stateNames.add("همه استان ها");
                    stateIds.add(0);

                    int length = stateListArray.length();
                    for (int i = 0; i < length; i++) {
                        stateNames.add(stateListArray.getJSONObject(i).getString("state_name"));
                        // state_id arrives as a string and is parsed to an int for the id list.
                        stateIds.add(Integer.valueOf(stateListArray.getJSONObject(i).getString("state_id")));
                    }
                    // Shown only after the lists are complete; a JSON error leaves the card hidden
                    // and the failure is only logged.
                    stateFilterCard.setVisibility(View.VISIBLE);


                } catch (JSONException jSONException) {
                    Log.e("Agents", "onResponseState: ", jSONException);
                }
            }

        };
        errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                Log.e("Agents", "onErrorResponse: " + error.toString());
            }

        };
        // Overriding getParams sends the fields form-encoded in the POST body.
        stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("hash", deviceInfo.getHash(Agents.this));
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("package_name", getPackageName());
                params.put("device_id", deviceInfo.getDeviceId(Agents.this));
                return params;
            }

        };
        // Timeout comes from a resource integer; retries and backoff use Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.request_timeout_ms), DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Requests agents for one state, where 0 means all states. The spinner shows immediately, and
     * the response ends in the list, no-results or error view.
     */
    private void loadAgents(int state) {
        RequestQueue queue;
        Response.Listener<String> responseListener;
        Response.ErrorListener errorListener;
        Request stringRequest;
        String url;
        if (agentsQueue == null) {
            agentsQueue = Volley.newRequestQueue(this);
        }
        queue = agentsQueue;
        // A newer state choice drops the agents request still pending for the old one.
        queue.cancelAll(this);
        url = getResources().getString(R.string.post_url) + "/api/agents/";

        // For example state 12 turns the URL into post_url + "/api/agents/agstateid-12/"; state 0
        // keeps the bare "/api/agents/".
        if (state != 0) {
            url = url + "agstateid-" + state + "/";
        }

        showLoading();
        responseListener = new Response.Listener<String>() {

            public void onResponse(String result) {

                try {
                    JSONObject response = null;
                    JSONArray manage_agents_list = null;
                    response = new JSONObject(result);
                    String response_status = response.getString("response");

                    // Anything other than response "success" counts as failure, even if a data
                    // array is present.
                    if (response_status.contentEquals("success")) {
                        manage_agents_list = response.getJSONArray("data");
                        // Cleared only on success, so a failed reload leaves the previous agents
                        // in memory behind the error view.
                        agents.clear();
                        populateAgents(manage_agents_list);

                    } else {
                        showError();
                    }
                } catch (JSONException jSONException) {
                    Log.e("Agents", "onResponseState: ", jSONException);
                    showError();
                }
            }

        };
        errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                Log.e("Agents", "onErrorResponse: " + error.toString());
                showError();
            }

        };
        // Authenticated by the stored session token in the iztoken header rather than by the
        // device hash used for states.
        stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("iztoken", tokenStore.getToken());
                return headers;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.request_timeout_ms), DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is the activity itself, matching the cancelAll call above.
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Turns each array element into an AgentItem and shows the list. An empty array shows the
     * no-results view instead. A JSONException from any element switches to the error view, but
     * items built before it stay in agents.
     */
    private void populateAgents(JSONArray manage_agents_list) {
        String username;
        String encrypt_user_id;
        String username_title_txt;
        String agent_user_city;
        String agent_user_state;
        String user_info_avatar_img;
        String agent_rate_percent;
        int length = manage_agents_list.length();

        if (length > 0) {
            try {
                int i = 0;
                while (i < length) {
                    JSONObject manage_agents_data = manage_agents_list.getJSONObject(i);
                    encrypt_user_id = manage_agents_data.getString("encrypt_user_id");
                    username = manage_agents_data.getString("af_user_name");
                    agent_user_state = manage_agents_data.getString("state_name");
                    agent_user_city = manage_agents_data.getString("city_name");
                    username_title_txt = manage_agents_data.getString("user_alias");
                    user_info_avatar_img = manage_agents_data.getString("info_avatar_img");

                    // rate_percent sits one level down, inside the nested user_infos object, not
                    // on the agent object itself.
                    JSONObject user_info_obj = manage_agents_data.getJSONObject("user_infos");
                    agent_rate_percent = user_info_obj.getString("rate_percent");

                    AgentItem agent = new AgentItem(encrypt_user_id, username, agent_user_state, agent_user_city, username_title_txt, user_info_avatar_img, agent_rate_percent);
                    agents.add(agent);
                    Log.e("Agents", "manage_agents_data: " + "agent id:: " + encrypt_user_id);
                    i++;
                }
                // The visibility switch comes before the adapter swap; a new CompanyAdapter is
                // built for every load over the shared agents list.
                showAgentList();
                adapter = new CompanyAdapter(this, agents);
                adapter.notifyDataSetChanged();
                agentsList.setAdapter(adapter);

            } catch (JSONException jSONException) {
                Log.e("Agents", "manage_agents_data: ", jSONException);
                showError();
            }
        } else {
            showNoResults();
        }
    }

    /**
     * Opens the default Realm only to count RealmBackedModel rows; when there are none, it appends
     * the given states to stateNames and stateIds. It then records through tokenStore that states
     * were saved.
     */
    private void saveStates(JSONArray states) {
        int length;

        try {
            realm = Realm.getDefaultInstance();
            final RealmResults<RealmBackedModel> results = realm.where(RealmBackedModel.class).findAll();
            int count = results.size();
            // When Realm already has rows, the lists are left untouched and only the saved flag is
            // set.
            if (count == 0) {

                length = states.length();
                for (int i = 0; i < length; i++) {
                    stateNames.add(states.getJSONObject(i).getString("state_name"));
                    stateIds.add(Integer.valueOf(states.getJSONObject(i).getString("state_id")));
                }
            }
            // Set only when every element parsed; a JSONException skips it.
            tokenStore.setStatesSaved(1);
        } catch (JSONException jSONException) {
            Log.e("Agents", "save_states_data: ", jSONException);
        } finally {
            // Runs on success and on JSON errors, so the instance opened above is always closed
            // and the field reset to null.
            if (realm != null) {
                realm.close();
                realm = null;
            }
        }
    }

    /**
     * Adds one tappable row to the sheet; the click handler captures this row's id and name, so
     * each row reloads its own state.
     */
    private void addStateRow(String stateName, int stateId) {
        LayoutInflater inflater2 = LayoutInflater.from(this);
        View stateView = inflater2.inflate(R.layout.w_state_item_layout, null);

        RelativeLayout stateRow = stateView.findViewById(R.id.state_row);
        TextView stateNameText = stateView.findViewById(R.id.state_name);
        ImageView stateIcon = stateView.findViewById(R.id.state_icon);
        String stateData = stateName;

        stateNameText.setText(stateName);
        // The row's check icon stays invisible, so no row is marked as selected.
        stateIcon.setVisibility(View.INVISIBLE);
        stateContainer.addView(stateView);

        stateRow.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                // Stores the id, not the row position, so a later reload and any chip styling use
                // the server's state id.
                selectedStateIndex = stateId;
                // Id 0 is the all-states row, so the chip goes back to its default orange label;
                // any other id turns it red and shows the state name.
                if (stateId == 0) {
                    selectedStateText.setTextColor(getResources().getColor(R.color.orangeColor));
                    selectedStateIcon.setImageResource(R.drawable.icon_marker_orange);
                    selectedStateText.setText("استان\u200c");
                } else {
                    selectedStateText.setTextColor(getResources().getColor(R.color.rejectRed));
                    selectedStateIcon.setImageResource(R.drawable.icon_marker_red);
                    selectedStateText.setText(stateData);

                }

                // The sheet collapses before the reload starts, so the spinner is visible beneath
                // it.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                loadAgents(selectedStateIndex);
            }
        });
    }

    /**
     * Rebuilds every state row from stateNames and stateIds, one row per list index, and resets
     * the title and scroll position.
     */
    private void showStateFilter(int checkStateId) {
        categoryStack.clear();
        stateContainer.removeAllViews();

        // Resets scroll so a reopened sheet starts at the top, not where the last visit left it.
        bottomSheetView.setScrollY(0);

        stateListTitle.setText("لیست استان ها");

        int stateCount = stateIds.size();
        for (int i = 0; i < stateCount; i++) {
            addStateRow(stateNames.get(i), stateIds.get(i));
        }
    }

    /**
     * Also shows the show-all button with its label, the only way back to the full list from an
     * empty filter result.
     */
    private void showNoResults() {
        agentsList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        showAllButton.setVisibility(View.VISIBLE);
        showAllButton.setText("مشاهده همه نمایندگان");
    }

    /**
     * Clears the spinner, empty and error views so that only the list remains.
     */
    private void showAgentList() {
        agentsList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the list while a request is pending, so stale rows are not shown under the spinner.
     */
    private void showLoading() {
        agentsList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        noResultsLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * The error view holds the retry button, which repeats both requests.
     */
    private void showError() {
        agentsList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }


}
