/*
 * Shows a price table in a list view. Each PriceItem2 is either a group header or a content row. A
 * header shows the group name, a caption built from it and a label from LabelProvider. A content
 * row shows a product name, an icon and two prices. getView inflates the shared layout only when
 * no recycled view is passed in and toggles which sections are visible for each row. Prices go
 * through formatPrice, which groups digits in threes with English separators, and an empty price
 * shows as "-" in the hint color.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalromex.R;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import session.SessionManager;
import util.DateFormatter;
import util.LabelProvider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every row is a PriceItem2. Header and content rows share one layout and differ only in which
 * sections are visible.
 */
public class OrderListAdapter extends BaseAdapter
{

    private ArrayList items;
    private ArrayList pendingOrders = new ArrayList();
    private ArrayList shippedOrders = new ArrayList();
    private ArrayList deliveredOrders = new ArrayList();
    private ArrayList returnedOrders = new ArrayList();
    private ArrayList canceledOrders = new ArrayList();
    private ArrayList draftOrders = new ArrayList();
    private ArrayList archivedOrders = new ArrayList();
    private ArrayList searchResults = new ArrayList();
    private DateFormatter dateFormatter = new DateFormatter();

    private Context context;
    private LabelProvider labels;
    private LayoutInflater inflater;
    private ListView listView;
    private SessionManager sessionManager;

    public OrderListAdapter(Context context, ListView listView, ArrayList items) {
        this.context = context;
        this.listView = listView;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sessionManager = new SessionManager(context);
        labels = new LabelProvider();

    }

    public static class ViewHolder {
        CircleImageView avatarView;
        LinearLayout headerLayout,footerLayout,contentLayout;
        TextView titleView,labelView,valueView,priceDetailView,priceView,statusView;
    }

    // Formats a number with thousands separators
    private String formatPrice(String priceValue){
        // If the formatter is not a DecimalFormat, the raw string is returned unchanged.
        String price = priceValue;
        // Locale.ENGLISH fixes comma grouping and a period decimal point whatever the device
        // locale is.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
        if (formatter instanceof DecimalFormat) {
            ((DecimalFormat)formatter).setGroupingUsed(true);
            ((DecimalFormat)formatter).setGroupingSize(3);
            // priceValue must parse as a double, or NumberFormatException is thrown. "1234567"
            // becomes "1,234,567"; with the number instance's default of at most three fraction
            // digits, "1234.56789" becomes "1,234.568".
            price = ((DecimalFormat)formatter).format(Double.parseDouble(priceValue));
        }
        return price;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the element, unlike getItemId below.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from PriceItem2.getId, not from the position.
        PriceItem2 item=(PriceItem2) items.get(position);
        return item.getId();
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        holder = new ViewHolder();

        if(contentView == null){
            contentView = inflater.inflate(R.layout.list_item_total,null);

            holder.headerLayout =contentView.findViewById(R.id.price_header);
            holder.footerLayout =contentView.findViewById(R.id.price_footer);
            holder.titleView = contentView.findViewById(R.id.price_title);
            holder.priceView = contentView.findViewById(R.id.price_total);
            holder.priceDetailView = contentView.findViewById(R.id.price_detail);
            holder.contentLayout =contentView.findViewById(R.id.price_content_layout);
            holder.labelView = contentView.findViewById(R.id.pc_text);
            holder.valueView = contentView.findViewById(R.id.pc_price);
            holder.statusView = contentView.findViewById(R.id.pc_badge);
            holder.avatarView = contentView.findViewById(R.id.price_icon);

            contentView.setTag(holder);

        }else{
            holder = (ViewHolder)contentView.getTag();
        }
        if(items.size()>0) {

            PriceItem2 item = (PriceItem2) items.get(position);
            // Header rows hide the content section and show the header and footer; content rows do
            // the reverse. Both branches set all three visibilities, since a recycled view may
            // have been either kind.
            boolean total = item.isHeader();
            String type;

            if(total){

                holder.contentLayout.setVisibility(View.GONE);
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.VISIBLE);

                holder.titleView.setText(item.getGroupName());
                // getGroupName must be non-null. Whether it contains a fixed substring decides
                // which of two fixed words goes into the caption below.
                if(item.getGroupName().contains("محصولات")){
                    type = "فروش";
                }else{
                    type = "خرید";
                }

                holder.priceView.setText("میانگین قیمت " + type + " خرده بار و عمده بار (تحویل مقصد)");

                holder.priceDetailView.setText(labels.getLabel());

            }else{

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.headerLayout.setVisibility(View.GONE);
                holder.footerLayout.setVisibility(View.GONE);
                // The background is set on contentLayout, which header rows hide, so it shows only
                // on content rows.
                holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.overlay_light_30));

                holder.labelView.setText(item.getName());

                String imageUrl = item.getImageUrl();
                // The icon is loaded anew on each bind; Picasso replaces any earlier request aimed
                // at the same target view.
                Picasso.get().load(imageUrl).into(holder.avatarView);

                // getRetailPrice and getWholesalePrice must be non-null. Text color is set in both
                // branches so a recycled row that showed "-" in the hint color does not keep that
                // color for a real price, and the reverse.
                if(!item.getRetailPrice().isEmpty()) {
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.accent_text));
                    holder.valueView.setText(formatPrice(item.getRetailPrice()));
                }else{
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.hint_text));
                    holder.valueView.setText("-");
                }

                if(!item.getWholesalePrice().isEmpty()) {
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.accent_text));
                    holder.statusView.setText(formatPrice(item.getWholesalePrice()));
                }else{
                    holder.statusView.setTextColor(context.getResources().getColor(R.color.hint_text));
                    holder.statusView.setText("-");
                }

            }

        }

        return contentView;

    }
}
