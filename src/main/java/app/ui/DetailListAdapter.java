/*
 * Binds a list of AuctionItem records to item_auction_list rows for a list view. getView inflates
 * a row once, caches its child views in a DetailListHolder stored as the row's tag, and reuses
 * that holder on later calls. Each bind then shows either the normal content or the empty layout,
 * depending on whether the item's message is empty. In the normal branch every optional section is
 * shown or hidden on each bind, so a recycled row does not keep a previous item's visibility.
 * getItemId returns the record's id, while getItem returns the boxed position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalromex.R;

import java.util.ArrayList;

public class DetailListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list. getItemId and getView cast each element to AuctionItem, so any other element type
     * throws ClassCastException.
     */
    private ArrayList items;
    private LayoutInflater inflater = null;

    public DetailListAdapter(Context context, ArrayList items) {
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
        return item.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This new holder is kept only when a row is inflated. A recycled row replaces it with the
        // holder saved in its tag.
        DetailListHolder holder = new DetailListHolder();
        AuctionItem item = (AuctionItem) items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_auction_list, null);
            holder.rootLayout = convertView.findViewById(R.id.layout0);
            holder.priceRow = convertView.findViewById(R.id.layout00);
            holder.emptyLayout = convertView.findViewById(R.id.layout_empty);
            holder.titleView = convertView.findViewById(R.id.trade_title);
            holder.subtitleLayout = convertView.findViewById(R.id.layout1);
            holder.subtitleView = convertView.findViewById(R.id.trade_subtitle);
            holder.countLayout = convertView.findViewById(R.id.layout2);
            holder.countView = convertView.findViewById(R.id.trade_count);
            holder.tagLayout = convertView.findViewById(R.id.layout21);
            holder.tagView = convertView.findViewById(R.id.trade_price_tag);
            holder.typeLayout = convertView.findViewById(R.id.layout22);
            holder.typeView = convertView.findViewById(R.id.trade_price);
            holder.rangeLayout = convertView.findViewById(R.id.layout3);
            holder.fromView = convertView.findViewById(R.id.trade_city_from);
            holder.toView = convertView.findViewById(R.id.trade_city_to);
            holder.imageView = convertView.findViewById(R.id.trade_image);
            holder.arrowIcon = convertView.findViewById(R.id.trade_arrow);
            holder.dateView = convertView.findViewById(R.id.trade_date);
            holder.statusView = convertView.findViewById(R.id.status);
            holder.statusIcon = convertView.findViewById(R.id.status_icon);
            // Every new row starts with the status icon visible. The status check below sets its
            // final visibility on each bind.
            holder.statusIcon.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (DetailListHolder) convertView.getTag();
        }

        if (items.size() > 0) {
            final String tradeTitle = item.getType();

            // A non-empty message turns the whole row into the empty-state layout and skips every
            // binding below.
            if (item.getMessage().isEmpty()) {
                holder.rootLayout.setVisibility(View.VISIBLE);
                holder.emptyLayout.setVisibility(View.GONE);

                holder.titleView.setText(item.getTitle());

                // The subtitle shows only when it is non-empty and is neither a lone dash nor the
                // literal text null.
                if (item.getSubtitle().length() > 0 && !item.getSubtitle().contentEquals("-") && !item.getSubtitle().contentEquals("null")) {
                    holder.subtitleLayout.setVisibility(View.VISIBLE);
                    holder.subtitleView.setText(item.getSubtitle());
                } else {
                    holder.subtitleLayout.setVisibility(View.GONE);
                }
                if (item.getCount().length() > 0 && !item.getCount().contentEquals("-") && !item.getCount().contentEquals("null")) {
                    holder.countLayout.setVisibility(View.VISIBLE);
                    String count = item.getCount();

                    // Counts longer than 25 characters are cut to their first 25 plus three dots,
                    // so a 30-character count shows as 28 characters.
                    if (count.length() > 25) {
                        count = item.getCount().substring(0, 25) + "...";
                        holder.countView.setText(count);
                    } else {
                        holder.countView.setText(item.getCount());
                    }
                } else {
                    holder.countLayout.setVisibility(View.GONE);
                }

                // This block runs after the subtitle block. For the auction type literal, a shown
                // bid price therefore hides the subtitle again, even when the subtitle was made
                // visible above.
                if (item.getBidPrice().length() > 0 && tradeTitle.contentEquals("مزایده")) {
                    holder.tagLayout.setVisibility(View.VISIBLE);
                    holder.tagView.setText(item.getBidPrice());
                    holder.subtitleLayout.setVisibility(View.GONE);
                } else {
                    holder.tagLayout.setVisibility(View.GONE);
                }
                if (item.getPrice().length() > 0 && tradeTitle.contentEquals("مزایده")) {
                    holder.typeLayout.setVisibility(View.VISIBLE);
                    holder.typeView.setText(item.getPrice());
                } else {
                    holder.typeLayout.setVisibility(View.GONE);
                }

                // The range row shows if either city is set. The from-city always gets the ' - '
                // separator, so an item with only a destination shows a leading dash.
                if (item.getFromCity().length() > 0 || item.getToCity().length() > 0) {
                    holder.rangeLayout.setVisibility(View.VISIBLE);
                    holder.fromView.setText(item.getFromCity() + " - ");
                    holder.toView.setText(item.getToCity());
                } else {
                    holder.rangeLayout.setVisibility(View.GONE);
                }


                holder.dateView.setText(item.getDate());
                // The placeholder drawable shows in the row's image view until Picasso delivers
                // the image for this item's URL.
                Picasso.get().load(item.getImageUrl()).placeholder(R.drawable.ic_broken_image).into(holder.imageView);

                // Highlighted items get the arrow and a light blue price row. Others get the arrow
                // hidden and a white row, which resets any colour left from a previous bind.
                if(item.isHighlighted()){
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                    holder.priceRow.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
                }else {
                    holder.arrowIcon.setVisibility(View.GONE);
                    holder.priceRow.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
                }

                // The status icon shows only for the one status literal checked here, with a
                // different drawable for each of the two type literals. Every other status or type
                // hides it.
                if (item.getStatus().contentEquals("اتمام معامله") && item.getType().contentEquals("خرید")){
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_layers));
                }else if (item.getStatus().contentEquals("اتمام معامله") && item.getType().contentEquals("فروش")){
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_layer_icon));
                }else {
                    holder.statusIcon.setVisibility(View.GONE);
                }
            } else {
                holder.rootLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }

    /**
     * Cached child views of one row, filled once at inflation and reused through the row tag
     * instead of repeated findViewById lookups.
     */
    public static class DetailListHolder {
        TextView titleView,subtitleView,countView,tagView, fromView, toView, dateView,typeView,statusView;
        LinearLayout rootLayout, subtitleLayout, countLayout, tagLayout,typeLayout;
        RelativeLayout rangeLayout,emptyLayout,priceRow;
        ImageView imageView,arrowIcon,statusIcon;
    }

}
