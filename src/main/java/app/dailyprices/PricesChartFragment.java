/*
 * Draws daily and monthly line charts of minimum, average and maximum prices for one category and
 * tag, whose ids are read from the hosting activity's intent. onResume binds the views and calls
 * loadChartData while responseData is still empty. loadChartData clears the eight series and label
 * lists, shows the progress bar and posts to price_search with the session token in the iztoken
 * header. The response listener searches data.price_cats for the category id and then its
 * price_tags for the tag id. It sets the titles and passes the tag's day and month arrays to the
 * two render methods, which fill the lists, hand them to ChartBuilder and show the chart
 * container.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import session.SessionManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.zalromex.R;
import util.ChartBuilder;
import util.DateFormatter;
import util.PriceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays two line charts — daily prices and monthly prices —
 * for a specific category and tag combination.
 * Loads data from the price_search API via Volley.
 */
public class PricesChartFragment extends Fragment {

    private Context context;
    private View rootView;

    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button retryButton;
    private LinearLayout chartContainer;
    private TextView dailyTitleText;

    private LineChart dailyChart;
    private TextView dailyTitleLabel;
    private LineChart monthlyChart;
    private TextView monthlyTitleLabel;

    /**
     * Series and x-axis labels, rebuilt on every load. Each Entry uses the array index as x, so a
     * series that skips null values still keeps its points aligned with the labels.
     */
    private ArrayList<Entry> dailyMinEntries = new ArrayList<Entry>();
    private ArrayList<Entry> dailyAverageEntries = new ArrayList<Entry>();
    private ArrayList<Entry> dailyMaxEntries = new ArrayList<Entry>();
    private ArrayList<String> dailyLabels = new ArrayList<String>();

    private ArrayList<Entry> monthlyMinEntries = new ArrayList<Entry>();
    private ArrayList<Entry> monthlyAverageEntries = new ArrayList<Entry>();
    private ArrayList<Entry> monthlyMaxEntries = new ArrayList<Entry>();
    private ArrayList<String> monthlyLabels = new ArrayList<String>();

    private SessionManager sessionManager;
    private PriceFormatter labelFormatter = new PriceFormatter();
    private DateFormatter dateFormatter = new DateFormatter();

    private String categoryId = "";
    /**
     * Both ids are placed directly in the request URL and compared as strings with the response's
     * cat_id and ptag_id.
     */
    private String tagId = "";
    private String tagName = "";

    /**
     * This stays empty until a successful response, and onResume uses it to fetch only once.
     */
    private JSONObject responseData = new JSONObject();

    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prices_category_chart, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are bound again and the retry listener is set again on every resume.
        initViews(rootView);

        Bundle extras = getActivity().getIntent().getExtras();
        categoryId = extras.getString("cat_id");
        tagId = extras.getString("tag_id");

        if (responseData.length() == 0) {
            loadChartData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stops the dispatch of pending requests when the fragment is destroyed.
            requestQueue.stop();
        }
    }

    private void initViews(View view) {
        context = getContext();
        sessionManager = new SessionManager(context);

        progressBar = view.findViewById(R.id.chartProgressBar);
        errorLayout = view.findViewById(R.id.errorLayout);
        retryButton = view.findViewById(R.id.chartRetryButton);
        errorLayout.setVisibility(View.GONE);

        chartContainer = view.findViewById(R.id.chartContainer);
        dailyTitleText = view.findViewById(R.id.dailyTitleText);
        // This extra title view stays hidden, and setTitles writes the titles into the two chart
        // labels instead.
        dailyTitleText.setVisibility(View.GONE);

        dailyTitleLabel = view.findViewById(R.id.dailyTitleLabel);
        dailyChart = view.findViewById(R.id.dailyChart);
        monthlyTitleLabel = view.findViewById(R.id.monthlyTitleLabel);
        monthlyChart = view.findViewById(R.id.monthlyChart);

        setListeners();
    }

    private void setListeners() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChartData();
            }
        });
    }

    private void loadChartData() {
        if (requestQueue == null) {
            // The queue is created on the first request and reused by retries.
            requestQueue = Volley.newRequestQueue(context);
        }
        RequestQueue queue = requestQueue;

        String apiUrl = getResources().getString(R.string.site_address) + "/api/price_search";
        // Example: cat_id 5 and tag_id 12 give .../api/price_search/pscat-5/pstag-12.
        apiUrl += "/pscat-" + categoryId + "/pstag-" + tagId;

        // Clearing before every request matters because both render methods only append, so a
        // retry would otherwise stack onto the old series.
        clearLists();
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        chartContainer.setVisibility(View.GONE);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("response");

                    if (status.contentEquals("success")) {
                        // This is stored before the lookup. If no category or tag matches, it is
                        // cleared again and the error layout is shown, so later visits refetch.
                        responseData = responseJson.getJSONObject("data");
                        boolean found = false;

                        int catCount = responseJson.getJSONObject("data")
                                .getJSONArray("price_cats").length();

                        // Every category whose cat_id matches is searched. The break exits only
                        // the tag loop, and found turns true on the first matching tag.
                        for (int i = 0; i < catCount; i++) {
                            JSONObject catObj = responseJson.getJSONObject("data")
                                    .getJSONArray("price_cats").getJSONObject(i);

                            if (catObj.getString("cat_id").contentEquals(categoryId)) {
                                int tagCount = catObj.getJSONArray("price_tags").length();

                                for (int j = 0; j < tagCount; j++) {
                                    JSONObject tagObj = catObj
                                            .getJSONArray("price_tags").getJSONObject(j);

                                    if (tagObj.getString("ptag_id").contentEquals(tagId)) {
                                        tagName = tagObj.getString("ptag_name");
                                        found = true;

                                        // Both the day and month arrays must exist on the matching
                                        // tag; if one is missing, a JSONException is thrown and
                                        // handled by the catch below.
                                        JSONArray dailyData = tagObj.getJSONObject("prices")
                                                .getJSONArray("day");
                                        JSONArray monthlyData = tagObj.getJSONObject("prices")
                                                .getJSONArray("month");

                                        setTitles(tagName);
                                        renderDailyChart(dailyData, dailyChart);
                                        renderMonthlyChart(monthlyData, monthlyChart);
                                        break;
                                    }
                                }
                            }
                        }
                        if (!found) {
                            responseData = new JSONObject();
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A non-success status leaves responseData empty, so the retry button and
                        // later resumes fetch again.
                        errorLayout.setVisibility(View.VISIBLE);
                        chartContainer.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.GONE);

                } catch (JSONException e) {
                    Log.e("PricesCategoryChartFrag", "onResponse: ", e);
                    // Parse failures and network errors both show a short toast along with the
                    // error layout that holds the retry button.
                    Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    chartContainer.setVisibility(View.GONE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PricesCategoryChartFrag", "onErrorResponse: ", error);
                Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                chartContainer.setVisibility(View.GONE);
            }
        };

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, apiUrl, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", sessionManager.getToken());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.volley_timout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    private void renderDailyChart(JSONArray dailyData, LineChart chart) {
        try {
            // An empty array draws nothing and leaves the container as it is, so the other chart
            // can still show it.
            if (dailyData.length() > 0) {
                int count = dailyData.length();

                for (int i = 0; i < count; i++) {
                    // Each label is built from the bucket's max timestamp in seconds minus one day
                    // (86400 s). substring(5) then drops the first five characters of the
                    // formatted date, so a yyyy/mm/dd string would keep mm/dd.
                    String dateStr = dateFormatter.timestampToDate(
                            (dailyData.getJSONObject(i).getInt("max") - 86400) + "");
                    dateStr = dateStr.substring(5);
                    dailyLabels.add(labelFormatter.format(dateStr));

                    // A JSON null prints as "null", so this check skips missing prices while x
                    // stays i. getInt drops any fractional part of a price.
                    if (!dailyData.getJSONObject(i).get("max_value").toString().contentEquals("null")) {
                        dailyMaxEntries.add(new Entry(i, dailyData.getJSONObject(i).getInt("max_value")));
                    }
                    if (!dailyData.getJSONObject(i).get("average_value").toString().contentEquals("null")) {
                        dailyAverageEntries.add(new Entry(i, dailyData.getJSONObject(i).getInt("average_value")));
                    }
                    if (!dailyData.getJSONObject(i).get("min_value").toString().contentEquals("null")) {
                        dailyMinEntries.add(new Entry(i, dailyData.getJSONObject(i).getInt("min_value")));
                    }
                }

                // The three series and the labels are handed to ChartBuilder together with the
                // chart they are drawn on.
                new ChartBuilder(
                        context, chart,
                        dailyMinEntries, dailyAverageEntries, dailyMaxEntries,
                        dailyLabels);

                chartContainer.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e("PricesCategoryChartFrag", "manage_chart_day_data: ", e);
        }
    }

    private void renderMonthlyChart(JSONArray monthlyData, LineChart chart) {
        try {
            if (monthlyData.length() > 0) {
                int count = monthlyData.length();

                for (int i = 0; i < count; i++) {
                    // Monthly labels use the bucket's min timestamp with no one-day shift and no
                    // trimming.
                    String labelStr = dateFormatter.timestampToMonth(
                            monthlyData.getJSONObject(i).getInt("min") + "");
                    monthlyLabels.add(labelStr);

                    // Monthly points use the month_final_* keys, with the same null check and
                    // index-as-x rule as the daily points.
                    if (!monthlyData.getJSONObject(i).get("month_final_max").toString().contentEquals("null")) {
                        monthlyMaxEntries.add(new Entry(i, monthlyData.getJSONObject(i).getInt("month_final_max")));
                    }
                    if (!monthlyData.getJSONObject(i).get("month_final_average").toString().contentEquals("null")) {
                        monthlyAverageEntries.add(new Entry(i, monthlyData.getJSONObject(i).getInt("month_final_average")));
                    }
                    if (!monthlyData.getJSONObject(i).get("month_final_min").toString().contentEquals("null")) {
                        monthlyMinEntries.add(new Entry(i, monthlyData.getJSONObject(i).getInt("month_final_min")));
                    }
                }

                new ChartBuilder(
                        context, chart,
                        monthlyMinEntries, monthlyAverageEntries, monthlyMaxEntries,
                        monthlyLabels);

                chartContainer.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e("PricesCategoryChartFrag", "manage_chart_month_data: ", e);
        }
    }

    /**
     * Empties all eight lists that the render methods append to, which readies them for the next
     * response.
     */
    private void clearLists() {
        dailyMinEntries.clear();
        dailyAverageEntries.clear();
        dailyMaxEntries.clear();
        dailyLabels.clear();

        monthlyMinEntries.clear();
        monthlyAverageEntries.clear();
        monthlyMaxEntries.clear();
        monthlyLabels.clear();
    }

    /**
     * Writes the tag name after the fixed daily and monthly title prefixes.
     */
    private void setTitles(String title) {
        dailyTitleLabel.setText("نمودار روزانه قیمت " + title);
        monthlyTitleLabel.setText("نمودار ماهانه قیمت " + title);
    }
}
