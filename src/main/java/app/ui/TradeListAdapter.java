/*
 * Binds AuctionItem records to compact item_trade_list rows that show a title, bid price, price,
 * city range and date, each value except the cities passed through PriceFormatter.format. A
 * TradeListHolder caching the row's views is built at inflation and stored in the tag for reuse.
 * Rows whose item carries a message are shown blank, with every section hidden. getItemId reports
 * each record's id, while getItem returns the boxed position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalromex.R;

import util.PriceFormatter;

import java.util.ArrayList;

public class TradeListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList items;
    private PriceFormatter formatter;
    private LayoutInflater inflater = null;

    public TradeListAdapter(Context context, ArrayList items) {
        formatter = new PriceFormatter();
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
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
        AuctionItem item = (AuctionItem) items.get(position);
        // The list element is cast to AuctionItem, so the raw list must hold only that type.
        return item.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This holder is replaced by the tagged holder when convertView is recycled. It is used
        // as-is only for a freshly inflated row.
        TradeListHolder holder = new TradeListHolder();
        AuctionItem item = (AuctionItem) items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_trade_list, null);
            holder.titleView = convertView.findViewById(R.id.config_value);
            holder.bidLayout = convertView.findViewById(R.id.config_type_layout);
            holder.bidView = convertView.findViewById(R.id.config_type);
            holder.priceLayout = convertView.findViewById(R.id.config_price_layout);
            holder.priceView = convertView.findViewById(R.id.config_price);
            holder.rangeLayout = convertView.findViewById(R.id.config_city_layout);
            holder.fromView = convertView.findViewById(R.id.config_city_from);
            holder.toView = convertView.findViewById(R.id.config_city_to);
            holder.dateView = convertView.findViewById(R.id.config_date);
            convertView.setTag(holder);
        } else {
            holder = (TradeListHolder) convertView.getTag();
        }

        if (items.size() > 0) {
            final String tradeTitle = item.getType();

            // Rows with a non-empty message clear every view, so a recycled view does not keep
            // its previous contents.
            if (item.getMessage().isEmpty()) {
                holder.titleView.setText(formatter.format(item.getTitle()));
                // Bid price and price appear only for the auction type literal with non-empty
                // text. Otherwise each layout is hidden, so a recycled row drops them.
                if (item.getBidPrice().length() > 0 && tradeTitle.contentEquals("مزایده")) {
                    holder.bidLayout.setVisibility(View.VISIBLE);
                    holder.bidView.setText(formatter.format(item.getBidPrice()));
                } else {
                    holder.bidLayout.setVisibility(View.GONE);
                }
                if (item.getPrice().length() > 0 && tradeTitle.contentEquals("مزایده")) {
                    holder.priceLayout.setVisibility(View.VISIBLE);
                    holder.priceView.setText(formatter.format(item.getPrice()));
                } else {
                    holder.priceLayout.setVisibility(View.GONE);
                }

                // The range shows if either city is set. An empty city simply shows as empty text.
                if (item.getFromCity().length() > 0 || item.getToCity().length() > 0) {
                    holder.rangeLayout.setVisibility(View.VISIBLE);

                    String from = item.getFromCity();
                    String to = item.getToCity();

                    // Names longer than 14 characters keep 13 characters plus ' ...', so a
                    // 20-character city shows as 17 characters, while a 14-character one stays
                    // whole.
                    if (from.length() > 14) {
                        from = from.substring(0, 13) + " ...";
                    }
                    if (to.length() > 14) {
                        to = to.substring(0, 13) + " ...";
                    }

                    holder.fromView.setText(from);
                    holder.toView.setText(to);
                } else {
                    holder.rangeLayout.setVisibility(View.GONE);
                }

                // The date is passed through the same formatter as the prices.
                holder.dateView.setText(formatter.format(item.getDate()));

            } else {
                holder.titleView.setText("");
                holder.bidLayout.setVisibility(View.GONE);
                holder.priceLayout.setVisibility(View.GONE);
                holder.rangeLayout.setVisibility(View.GONE);
                holder.dateView.setText("");
            }

        }
        return convertView;
    }

    /**
     * Holds the row's text views and the three layouts whose visibility changes per item.
     */
    public static class TradeListHolder {
        TextView titleView, bidView, priceView, fromView, toView, dateView;
        LinearLayout bidLayout, priceLayout, rangeLayout;
    }

}
