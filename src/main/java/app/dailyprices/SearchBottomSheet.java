/*
 * Builds the search sheet's view, fills its field with the given text and posts to price_search
 * with the session token, keeping the reply's "data" in priceData. The group, tag and province
 * buttons list their choices in choicesLayout, from priceData or from the chosen group, and a pick
 * stores that JSON object and relabels all three buttons. The price button starts DoSearch with
 * the trimmed text and the ids and names of the stored choices. The four other buttons start
 * Search on a tab index. Each of these five dismisses the sheet. Until the price reply arrives,
 * every choice list shows only the "همه" row.
 */
package app.dailyprices;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalromex.DoSearch;
import com.zalromex.R;
import com.zalromex.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import session.SessionManager;

/**
 * Search sheet of the screens' menu buttons. The typed text is looked up in the daily prices
 * (DoSearch), narrowed to a price group, one of its tags and a province when chosen, or in one tab
 * of the Search screen: centres, auctions, sell ads or buy ads.
 */
public class SearchBottomSheet extends BottomSheetDialogFragment {
    /**
     * Put into the field each time bindViews runs; empty when the sheet is built with the
     * no-argument constructor.
     */
    private String searchText = "";
    private EditText searchInput;
    private TextView priceSearchButton;
    private TextView centresButton;
    private TextView auctionsButton;
    private TextView sellButton;
    private TextView buyButton;
    private TextView groupButton;
    private TextView tagButton;
    private TextView stateButton;
    private LinearLayout choicesLayout;
    /** The price groups with their tags, and the provinces, as the bare price search gives them. */
    private JSONObject priceData = new JSONObject();
    /** The chosen price group, tag and province; an empty object is no choice. */
    private JSONObject group = new JSONObject();
    private JSONObject tag = new JSONObject();
    private JSONObject state = new JSONObject();
    /** The queue of the price data request, stopped when the sheet's view goes. */
    private RequestQueue requestQueue;

    /**
     * Leaves searchText empty, so the field starts blank.
     */
    public SearchBottomSheet() {
    }

    /**
     * searchText is put in the field when the sheet opens.
     */
    public SearchBottomSheet(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Called from onCreateView. It starts the price data request before wiring the buttons. The
     * listeners read priceData and the choices only when clicked, so a reply that arrives later is
     * still used.
     */
    private void bindViews(View rootView) {
        searchInput = rootView.findViewById(R.id.search_et);
        priceSearchButton = rootView.findViewById(R.id.search_prices);
        centresButton = rootView.findViewById(R.id.search_centres);
        auctionsButton = rootView.findViewById(R.id.search_auctions);
        sellButton = rootView.findViewById(R.id.search_sell);
        buyButton = rootView.findViewById(R.id.search_buy);
        groupButton = rootView.findViewById(R.id.search_group);
        tagButton = rootView.findViewById(R.id.search_tag);
        stateButton = rootView.findViewById(R.id.search_state);
        choicesLayout = rootView.findViewById(R.id.search_choices);
        searchInput.setText(searchText);
        loadPriceData();

        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Groups come from priceData's "price_cats"; before the reply optJSONArray gives
                // null and showChoices lists just "همه".
                showChoices(groupButton, priceData.optJSONArray("price_cats"), "cat_name");
            }
        });
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags come from the chosen group, so while group is the empty object only "همه"
                // is listed.
                showChoices(tagButton, group.optJSONArray("price_tags"), "ptag_name");
            }
        });
        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoices(stateButton, priceData.optJSONArray("states"), "state_name");
            }
        });

        priceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing chosen, optInt gives 0 and optString gives "" for each id and name
                // extra; for example an untouched sheet sends dGroup_id 0, dGroup "", dGroup2_id 0
                // and so on.
                Intent intent = new Intent(getContext(), DoSearch.class);
                intent.putExtra("search_et_text", searchInput.getText().toString().trim());
                intent.putExtra("dGroup_id", group.optInt("cat_id"));
                intent.putExtra("dGroup", group.optString("cat_name"));
                intent.putExtra("dGroup2_id", tag.optInt("ptag_id"));
                intent.putExtra("dGroup2", tag.optString("ptag_name"));
                intent.putExtra("dState_id", state.optInt("state_id"));
                intent.putExtra("dState", state.optString("state_name"));
                startActivity(intent);
                dismiss();
            }
        });
        // Tab indices of the Search screen: 0 centres, 1 auction, 2 sell, 3 buy.
        setSearchTab(centresButton, 0);
        setSearchTab(auctionsButton, 1);
        setSearchTab(sellButton, 2);
        setSearchTab(buyButton, 3);
    }

    /**
     * The price groups, their tags and the provinces come from the bare price search, the request
     * the daily prices tab makes for its groups.
     */
    private void loadPriceData() {
        // The token is read once here; getHeaders sends this captured value with the request.
        final String token = new SessionManager(getContext()).getToken();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // On a parse failure priceData keeps its earlier value, the empty object on
                    // first load.
                    priceData = new JSONObject(response).getJSONObject("data");
                } catch (JSONException e) {
                    Log.e("SearchBottomSheet", "loadPriceData: ", e);
                }
            }
        };
        String url = getResources().getString(R.string.BASE_URL) + "/api/price_search";
        // Only the success listener writes priceData, so a failed request leaves the choice lists
        // with just "همه".
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, null) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("iztoken", token);
                return headers;
            }
        };
        // Held in the field so onDestroyView can stop it; each new view builds a new queue here.
        requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.add(request);
    }

    /**
     * Lists the items under the choice's button, "همه" first, which clears the choice. A new group
     * clears the tag.
     */
    private void showChoices(final TextView button, JSONArray items, final String nameKey) {
        // Clears any earlier list, so only one choice list shows at a time.
        choicesLayout.removeAllViews();
        // Starts at -1 to add the "همه" row first: for i = -1 the item is an empty object, so its
        // label falls back to "همه" and picking it stores an empty object, meaning no choice.
        // Three groups give four rows, i = -1 to 2.
        for (int i = -1; i < (items == null ? 0 : items.length()); i++) {
            final JSONObject item = i < 0 ? new JSONObject() : items.optJSONObject(i);
            View row = getLayoutInflater().inflate(R.layout.w_state_item_layout, choicesLayout, false);
            ((TextView) row.findViewById(R.id.state_name)).setText(item.optString(nameKey, "همه"));
            row.findViewById(R.id.state_icon).setVisibility(View.INVISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button passed in is compared by identity to decide which choice the row
                    // sets; anything other than the group or tag button sets the province.
                    if (button == groupButton) {
                        group = item;
                        // Tags belong to a group, so a tag kept from the old group would not be in
                        // the new group's list.
                        tag = new JSONObject();
                    } else if (button == tagButton) {
                        tag = item;
                    } else {
                        state = item;
                    }
                    // All three labels are rebuilt from the stored objects, so a cleared tag's
                    // label also falls back to "همه".
                    groupButton.setText("گروه قیمت: " + group.optString("cat_name", "همه"));
                    tagButton.setText("نوع: " + tag.optString("ptag_name", "همه"));
                    stateButton.setText("استان: " + state.optString("state_name", "همه"));
                    choicesLayout.removeAllViews();
                }
            });
            choicesLayout.addView(row);
        }
    }

    /**
     * Search gets the trimmed text under "text", the extra AuctionListFragment2 reads for its
     * search path, and the tab index under "position".
     */
    private void setSearchTab(TextView button, final int position) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), Search.class);
                intent.putExtra("text", searchInput.getText().toString().trim());
                intent.putExtra("position", position);
                startActivity(intent);
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_bottom_sheet, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stopped before the view goes, so a late price reply cannot arrive once the view is gone.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroyView();
    }
}
