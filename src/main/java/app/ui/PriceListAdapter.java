/*
 * Binds PriceItem rows into a list and, when the flag on a main row is tapped, opens a dialog with
 * day, week and month line charts for that price. getView picks one of three layouts from the
 * item's highlighted and header flags and hides the other two, because recycled views keep their
 * old visibility. showChartDialog inflates the dialog and calls loadChartData. loadChartData posts
 * the session token to the price-row endpoint through a Volley queue created on first use. The
 * reply holds three JSON arrays, and each fill method turns one of them into min, average and max
 * series plus labels for ChartBuilder. The twelve series lists are fields reused by every dialog
 * and are cleared at the start of each load.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import chart.ChartEntry;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.LineChart;
import com.zalromex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;
import util.ChartBuilder;
import util.DateFormatter;
import util.PriceFormatter;

public class PriceListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The adapter casts each element to PriceItem when binding, so the list must hold only
     * PriceItem objects.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private PriceFormatter numberFormatter = new PriceFormatter();
    private DateFormatter dateFormatter = new DateFormatter();
    /**
     * Point and label buffers for the chart dialog, four per period. The fill methods append to
     * them and ChartBuilder receives them, so they must be emptied before each new load.
     */
    private ArrayList dayMinEntries = new ArrayList<>();
    private ArrayList dayAvgEntries = new ArrayList<>();
    private ArrayList dayMaxEntries = new ArrayList<>();
    private ArrayList dayLabels = new ArrayList<>();
    private ArrayList weekMinEntries = new ArrayList<>();
    private ArrayList weekAvgEntries = new ArrayList<>();
    private ArrayList weekMaxEntries = new ArrayList<>();
    private ArrayList weekLabels = new ArrayList<>();
    private ArrayList monthMinEntries = new ArrayList<>();
    private ArrayList monthAvgEntries = new ArrayList<>();
    private ArrayList monthMaxEntries = new ArrayList<>();
    private ArrayList monthLabels = new ArrayList<>();
    /**
     * Supplies the token sent as the iztoken POST parameter.
     */
    private SessionManager tokenStore;
    private RequestQueue networkQueue;

    public PriceListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tokenStore = new SessionManager(this.context);
    }

    /**
     * Empties all twelve buffers. Without this, a second dialog would append its points and labels
     * after those of the previous price.
     */
    private void clearLists() {
        dayMinEntries.clear();
        dayAvgEntries.clear();
        dayMaxEntries.clear();
        dayLabels.clear();
        weekMinEntries.clear();
        weekAvgEntries.clear();
        weekMaxEntries.clear();
        weekLabels.clear();
        monthMinEntries.clear();
        monthAvgEntries.clear();
        monthMaxEntries.clear();
        monthLabels.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Starts the asynchronous request for one price's chart history and wires the result into the
     * three charts and the dialog. Resetting the buffers and showing the spinner happen at once;
     * the listeners run later on the main thread. On success they swap the spinner for the charts.
     * A non-success response, malformed JSON or a network error shows a toast and dismisses the
     * dialog.
     */
    private void loadChartData(String priceId,
                               LineChart dayLine,
                               LineChart weekLine,
                               LineChart monthLine,
                               ProgressBar progressBar,
                               LinearLayout chartLayout,
                               AlertDialog dialog) {
        // One Volley queue is created on first use and shared by every dialog opened.
        if (networkQueue == null) {
            networkQueue = Volley.newRequestQueue(this.context);
        }
        // The URL is the api_url string resource followed by the path and the id, so for id 17 it
        // ends in /api/get_price_row/17.
        String urlString = this.context.getResources().getString(R.string.api_url) + "/api/get_price_row/" + priceId;
        Log.e("Day_com_price_list_adap", "get_chart_data: " + urlString);
        clearLists();
        progressBar.setVisibility(View.VISIBLE);
        chartLayout.setVisibility(View.INVISIBLE);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the user has closed the dialog is dropped, so the
                // views of a dismissed dialog are never touched.
                if (!dialog.isShowing()) {
                    return;
                }
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply is parsed only when its response field equals success; any other
                    // value counts as a failure. The three arrays sit under data.prices.data, and
                    // a missing key throws JSONException, which is handled below like a failure.
                    if (jsonObject.getString("response").contentEquals("success")) {
                        JSONArray days = jsonObject
                                .getJSONObject("data")
                                .getJSONObject("prices")
                                .getJSONObject("data")
                                .getJSONArray("days");

                        JSONArray weeks = jsonObject
                                .getJSONObject("data")
                                .getJSONObject("prices")
                                .getJSONObject("data")
                                .getJSONArray("weeks");

                        JSONArray months = jsonObject
                                .getJSONObject("data")
                                .getJSONObject("prices")
                                .getJSONObject("data")
                                .getJSONArray("months");

                        // Each fill method catches its own JSONException. A bad entry in one
                        // period therefore leaves the other charts drawn, and the chart layout is
                        // still revealed.
                        fillDayChart(days, dayLine);
                        fillWeekChart(weeks, weekLine);
                        fillMonthChart(months, monthLine);

                        progressBar.setVisibility(View.GONE);
                        chartLayout.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    Log.e("Day_com_price_list_adap", "onResponse: ", e);
                    Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Day_com_price_list_adap", "onErrorResponse: ", error);
                Toast.makeText(context, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        };


        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("iztoken", tokenStore.getToken());
                return params;
            }
        };

        // The timeout in milliseconds comes from the time_out integer resource; the retry count
        // and backoff use Volley's defaults.
        int socketTimeout = context.getResources().getInteger(R.integer.time_out);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        networkQueue.add(stringRequest);
    }

    /**
     * Turns the days array into the day series. Every row adds a label, but a row adds points only
     * when max_value is present and not null. Each point's x is the row index i, so x stays
     * aligned with the label list even when rows are skipped: if row 1 is null among rows 0 to 2,
     * labels sit at 0, 1 and 2 and points at x 0 and 2. An empty array leaves the chart untouched.
     */
    private void fillDayChart(JSONArray days, LineChart line1) {
        try {
            if (days.length() > 0) {
                for (int i = 0, s = days.length(); i < s; i++) {
                    // The label is one day (86400 seconds) before the row's max timestamp, so max
                    // 1700086400 gives 1700000000. The value is passed to the formatter as a
                    // decimal string.
                    int timestamp = days.getJSONObject(i).getInt("max") - 86400;
                    String formatted = dateFormatter.formatDay(timestamp + "");
                    dayLabels.add(formatted);
                    if (days.getJSONObject(i).has("max_value")) {
                        if (!days.getJSONObject(i).get("max_value").toString().contentEquals("null")) {
                            dayMaxEntries.add(new ChartEntry(i, days.getJSONObject(i).getInt("max_value")));
                            // average_value and min_value are read with getInt and must be present
                            // whenever max_value is not null. Otherwise JSONException ends the
                            // loop and no chart is built for this period.
                            dayAvgEntries.add(new ChartEntry(i, days.getJSONObject(i).getInt("average_value")));
                            dayMinEntries.add(new ChartEntry(i, days.getJSONObject(i).getInt("min_value")));
                        }
                    }
                }
                // ChartBuilder is constructed for its effect on the given chart; the reference is
                // not kept.
                ChartBuilder dailyChart = new ChartBuilder(context, line1, dayMinEntries, dayAvgEntries, dayMaxEntries, dayLabels);
            }
        } catch (JSONException e) {
            Log.e("Day_com_price_list_adap", "manage_chart_day_data: ", e);
        }
    }

    /**
     * Follows the same pattern as the day chart, except that the label uses the row's min
     * timestamp without a shift and a point needs month_final_max to be non-null.
     */
    private void fillMonthChart(JSONArray months, LineChart line3) {
        try {
            if (months.length() > 0) {
                for (int i = 0, s = months.length(); i < s; i++) {
                    int timestamp = months.getJSONObject(i).getInt("min");
                    String formatted = dateFormatter.formatMonth(timestamp + "");
                    monthLabels.add(formatted);
                    if (months.getJSONObject(i).has("month_final_max")) {
                        if (!months.getJSONObject(i).get("month_final_max").toString().contentEquals("null")) {
                            monthMaxEntries.add(new ChartEntry(i, months.getJSONObject(i).getInt("month_final_max")));
                            monthAvgEntries.add(new ChartEntry(i, months.getJSONObject(i).getInt("month_final_average")));
                            monthMinEntries.add(new ChartEntry(i, months.getJSONObject(i).getInt("month_final_min")));
                        }
                    }
                }
                ChartBuilder monthlyChart = new ChartBuilder(context, line3, monthMinEntries, monthAvgEntries, monthMaxEntries, monthLabels);
            }
        } catch (JSONException e) {
            Log.e("Day_com_price_list_adap", "manage_chart_month_data: ", e);
        }
    }

    /**
     * Labels each week with its formatted min and max days joined by a hyphen, after the first
     * five characters of each are dropped. Points are added only when week_final_average is
     * present and not null, and all three week_final values are then read with getInt.
     */
    private void fillWeekChart(JSONArray weeks, LineChart line2) {
        try {
            if (weeks.length() > 0) {
                for (int i = 0, s = weeks.length(); i < s; i++) {
                    int startTimestamp = weeks.getJSONObject(i).getInt("min");
                    int endTimestamp = weeks.getJSONObject(i).getInt("max");
                    String startDay = dateFormatter.formatDay(startTimestamp + "");
                    String endDay = dateFormatter.formatDay(endTimestamp + "");
                    String formatted = startDay.substring(5) + "-" + endDay.substring(5);
                    weekLabels.add(formatted);
                    if (weeks.getJSONObject(i).has("week_final_average")) {
                        if (!weeks.getJSONObject(i).get("week_final_average").toString().contentEquals("null")) {
                            weekMaxEntries.add(new ChartEntry(i, weeks.getJSONObject(i).getInt("week_final_max")));
                            weekAvgEntries.add(new ChartEntry(i, weeks.getJSONObject(i).getInt("week_final_average")));
                            weekMinEntries.add(new ChartEntry(i, weeks.getJSONObject(i).getInt("week_final_min")));
                        }
                    }
                }
                ChartBuilder weeklyChart = new ChartBuilder(context, line2, weekMinEntries, weekAvgEntries, weekMaxEntries, weekLabels);
            }
        } catch (JSONException e) {
            Log.e("Day_com_price_list_adap", "manage_chart_week_data: ", e);
        }
    }

    /**
     * Builds the chart dialog for one price and starts its data load before showing it. Volley
     * delivers responses on the main thread after this method returns, so alert.show() has already
     * run when onResponse checks isShowing. The three captions put the Persian words for the
     * daily, weekly and monthly chart in front of the item title.
     */
    private void showChartDialog(int priceId, String title) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.chart_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog alert = builder.create();

        ProgressBar progressBar = dialogView.findViewById(R.id.chart_progress);
        LinearLayout layoutCharts = dialogView.findViewById(R.id.layout_charts);
        progressBar.setVisibility(View.VISIBLE);
        layoutCharts.setVisibility(View.INVISIBLE);

        TextView textViewDayChart = dialogView.findViewById(R.id.text_view_day_chart);
        LineChart dailyLine = dialogView.findViewById(R.id.day_line_chart);

        TextView textViewWeekChart = dialogView.findViewById(R.id.text_view_weekl_chart);
        LineChart weeklyLine = dialogView.findViewById(R.id.three_day_line_chart);
        weeklyLine.setVisibility(View.VISIBLE);
        textViewWeekChart.setVisibility(View.VISIBLE);

        TextView textViewMonthChart = dialogView.findViewById(R.id.text_view_month_chart);
        LineChart monthlyLine = dialogView.findViewById(R.id.month_line_chart);

        textViewDayChart.setText("نمودار روزانه " + title);
        textViewWeekChart.setText("نمودار هفتگی " + title);
        textViewMonthChart.setText("نمودار ماهانه " + title);

        loadChartData("" + priceId, dailyLine, weeklyLine, monthlyLine, progressBar, layoutCharts, alert);

        alert.show();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PriceViewHolder holder = new PriceViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_price_item, null);

            holder.highlightLayout = convertView.findViewById(R.id.linear_highlighted_row);
            holder.highlightRow = convertView.findViewById(R.id.table_row_highlighted);
            holder.codeText = convertView.findViewById(R.id.txt_code_highlighted);
            holder.symbolText = convertView.findViewById(R.id.txt_symbol_highlighted);
            holder.firstPriceText = convertView.findViewById(R.id.txt_first_price_code_highlighted);

            holder.normalRow = convertView.findViewById(R.id.table_row_normal);
            holder.flagImage = convertView.findViewById(R.id.price_flag);
            holder.titleText = convertView.findViewById(R.id.table_normal_txt_title);
            holder.priceText = convertView.findViewById(R.id.table_normal_txt_price);
            holder.changeText = convertView.findViewById(R.id.table_normal_txt_change);

            holder.dateLayout = convertView.findViewById(R.id.linear_date);
            holder.dateText = convertView.findViewById(R.id.text_view_date);
            holder.priceValueText = convertView.findViewById(R.id.text_view_price);
            holder.detailLayout = convertView.findViewById(R.id.linear_detall);
            holder.detailText = convertView.findViewById(R.id.text_view_detail);

            convertView.setTag(holder);
        } else {
            holder = (PriceViewHolder) convertView.getTag();
        }

        // With an empty list nothing is bound, and the view is returned just as it was inflated or
        // recycled.
        if(items.size() > 0){
            final PriceItem item = (PriceItem) items.get(position);

            if (item.isHighlighted()) {
                // highlighted row
                holder.highlightLayout.setVisibility(View.VISIBLE);
                holder.highlightRow.setVisibility(View.VISIBLE);
                holder.codeText.setText(numberFormatter.format(item.getCode()));
                holder.symbolText.setText(numberFormatter.format(item.getSymbol()));
                holder.firstPriceText.setText(numberFormatter.format(item.getFirstPriceCode()));

                holder.normalRow.setVisibility(View.GONE);
                holder.dateLayout.setVisibility(View.GONE);
            } else if (item.isHeader()) {
                // header row
                holder.dateLayout.setVisibility(View.VISIBLE);
                holder.dateText.setText(item.getDateLabel());
                holder.priceValueText.setText(numberFormatter.format(item.getPriceValue()));

                int sdk = Build.VERSION.SDK_INT;
                String htmlText = item.getDetail();
                // From API 24 (N) onward, Html.fromHtml takes a mode flag; older versions have
                // only the one-argument form. toString keeps the text without its markup.
                String convertedText = sdk >= Build.VERSION_CODES.N ? Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(htmlText).toString();
                // The detail line is shown only when its plain text has at least seven characters;
                // a three-character detail such as "abc" hides it.
                if (!convertedText.isEmpty() && convertedText.length() >= 7) {
                    holder.detailLayout.setVisibility(View.VISIBLE);
                    holder.detailText.setText(numberFormatter.format(convertedText));
                } else {
                    holder.detailLayout.setVisibility(View.GONE);
                }

                holder.highlightLayout.setVisibility(View.GONE);
                holder.highlightRow.setVisibility(View.GONE);
                holder.normalRow.setVisibility(View.GONE);
            } else {
                // main row
                holder.normalRow.setVisibility(View.VISIBLE);
                holder.titleText.setText(item.getTitle());
                // A one-character price such as "0" is shown as it is; longer prices go through
                // the grouping formatter.
                if(item.getPriceText().length() > 1){
                    holder.priceText.setText(numberFormatter.formatGrouped(item.getPriceText()));
                }else{
                    holder.priceText.setText(item.getPriceText());
                }
                // changeText must parse as an integer, or Integer.valueOf throws
                // NumberFormatException. A positive value gets a plus sign and green, a negative
                // one a minus sign and red, and zero is gray; for example, "250" shows as +
                // followed by the grouped 250, in green.
                if (Integer.valueOf(item.getChangeText()) > 0) {
                    holder.changeText.setText("+" + numberFormatter.formatGrouped(item.getChangeText()));
                    holder.changeText.setTextColor(this.context.getResources().getColor(R.color.greenPriceColor));
                } else if (Integer.valueOf(item.getChangeText()) < 0) {
                    holder.changeText.setText("-" + numberFormatter.formatGrouped(item.getChangeText()));
                    holder.changeText.setTextColor(this.context.getResources().getColor(R.color.redPriceColor));
                } else {
                    holder.changeText.setText(numberFormatter.formatGrouped(item.getChangeText()));
                    holder.changeText.setTextColor(this.context.getResources().getColor(R.color.gray));
                }

                holder.highlightLayout.setVisibility(View.GONE);
                holder.highlightRow.setVisibility(View.GONE);
                holder.dateLayout.setVisibility(View.GONE);

                // The stripe color follows the row position.
                if (position % 2 == 1) {
                    holder.normalRow.setBackgroundColor(this.context.getResources().getColor(R.color.greyItemColor));
                } else {
                    holder.normalRow.setBackgroundColor(this.context.getResources().getColor(R.color.white));
                }

                // A new listener is set on every bind, so a recycled row opens the chart for the
                // item it now shows, not the one it was created for.
                holder.flagImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChartDialog(item.getPriceId(), item.getTitle());
                    }
                });
            }
        }

        return convertView;
    }


    /**
     * Keeps a row's views in the convertView tag so that recycled rows skip findViewById. The
     * fields cover the highlighted, main and header sections of list_price_item.
     */
    public static class PriceViewHolder {
        LinearLayout highlightLayout;
        TableRow highlightRow;
        TextView codeText;
        TextView symbolText;
        TextView firstPriceText;

        TableRow normalRow;
        ImageView flagImage;
        LinearLayout dateLayout;
        TextView titleText;
        TextView priceText;
        TextView changeText;

        TextView dateText;
        LinearLayout detailLayout;
        TextView priceValueText;
        TextView detailText;
    }
}
