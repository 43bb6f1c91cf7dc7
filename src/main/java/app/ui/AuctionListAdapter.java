/*
 * Binds a list of PriceItem2 rows into the listitem_auction layout for a ListView. Each element is
 * either a header row or a price row. A header row shows a group title and a subtitle from
 * LabelProvider. A price row shows a tag name, three price columns, an alternating background and
 * an image loaded through Picasso. Child views are looked up once when a row is inflated and
 * cached in an AuctionViewHolder stored as the row's tag, and later recycled calls reuse them.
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
import util.PriceFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AuctionListAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private SessionManager sessionManager;
    private LayoutInflater inflater;
    /**
     * Used only by formatPrice, whose last step passes the grouped number text to localizeDigits.
     */
    private PriceFormatter formatter = new PriceFormatter();
    /**
     * The caller's list, kept by reference and not copied, so the caller's later changes appear
     * once the adapter is notified. Every element must be a PriceItem2, since getItemId and
     * getView cast to it.
     */
    private ArrayList items;
    private ArrayList pendingItems = new ArrayList();
    private ArrayList activeItems = new ArrayList();
    private ArrayList endedItems = new ArrayList();
    private ArrayList cachedItems = new ArrayList();
    private ArrayList filteredItems = new ArrayList();
    private ArrayList archivedItems = new ArrayList();
    private ArrayList hiddenItems = new ArrayList();
    private ArrayList selectedItems = new ArrayList();
    private DateFormatter valueHolder = new DateFormatter();
    /**
     * Supplies the subtitle text of header rows.
     */
    private LabelProvider labelProvider;

    public AuctionListAdapter(Context ctx, ListView listView, ArrayList arrayList) {
        this.context = ctx;
        this.listView = listView;
        this.items = arrayList;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sessionManager = new SessionManager(ctx);
        this.labelProvider = new LabelProvider();
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the position itself boxed as an Integer, not the PriceItem2 at that position.
     */
    public Object getItem(int i) {
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        return ((PriceItem2) this.items.get(i)).getId();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        AuctionViewHolder auctionViewHolder = new AuctionViewHolder();
        String imageUrl = "";
        // A new row view is inflated and its children are looked up once. A recycled view instead
        // supplies its cached holder from the tag, which replaces the empty holder made above.
        if (view == null) {
            view = this.inflater.inflate(R.layout.listitem_auction, null);
            auctionViewHolder.activeLayout = view.findViewById(R.id.ll_7);
            auctionViewHolder.titleView = view.findViewById(R.id.txt_auction_name_3);
            auctionViewHolder.subtitleView = view.findViewById(R.id.txt_auction_info_3);
            auctionViewHolder.endedLayout = view.findViewById(R.id.el_3);
            auctionViewHolder.rowLayout = view.findViewById(R.id.ll_9);
            auctionViewHolder.codeView = view.findViewById(R.id.txt_auction_code_3);
            auctionViewHolder.thirdPriceView = view.findViewById(R.id.txt_3);
            auctionViewHolder.firstPriceView = view.findViewById(R.id.txt_5);
            auctionViewHolder.secondPriceView = view.findViewById(R.id.txt_long_3);
            auctionViewHolder.imageView = view.findViewById(R.id.img_auction_3);
            view.setTag(auctionViewHolder);
        } else {
            auctionViewHolder = (AuctionViewHolder) view.getTag();
        }
        // An empty list skips all binding and returns the row view as inflated or recycled.
        if (this.items.size() > 0) {
            PriceItem2 priceItem2 = (PriceItem2) this.items.get(i);
            String minPriceText;
            if (priceItem2.isHeader()) {
                // Header row: show the title section instead of the price row
                auctionViewHolder.rowLayout.setVisibility(View.GONE);
                auctionViewHolder.endedLayout.setVisibility(View.VISIBLE);
                auctionViewHolder.activeLayout.setVisibility(View.VISIBLE);
                auctionViewHolder.titleView.setText(priceItem2.getGroupName());
                auctionViewHolder.subtitleView.setText(this.labelProvider.getHeaderLabel());
            } else {
                TextView textView;
                // Both row kinds set all three layouts, because a recycled view may come from the
                // other kind.
                auctionViewHolder.rowLayout.setVisibility(View.VISIBLE);
                auctionViewHolder.activeLayout.setVisibility(View.GONE);
                auctionViewHolder.endedLayout.setVisibility(View.GONE);
                auctionViewHolder.codeView.setText(priceItem2.getTagName());
                // Each price column sets its colour in both branches. An empty price gets the
                // bid_closed colour and a fixed placeholder label, and any other price gets
                // second_blue and the formatPrice result. Setting the colour every time matters
                // because a recycled view keeps the colour of the row it showed before.
                if (priceItem2.getMaxPrice().isEmpty()) {
                    auctionViewHolder.firstPriceView.setTextColor(this.context.getResources().getColor(R.color.bid_closed));
                    auctionViewHolder.firstPriceView.setText("بدون قیمت");
                } else {
                    auctionViewHolder.firstPriceView.setTextColor(this.context.getResources().getColor(R.color.second_blue));
                    auctionViewHolder.firstPriceView.setText(formatPrice(priceItem2.getMaxPrice()));
                }
                if (priceItem2.getAveragePrice().isEmpty()) {
                    auctionViewHolder.secondPriceView.setTextColor(this.context.getResources().getColor(R.color.bid_closed));
                    auctionViewHolder.secondPriceView.setText("بدون قیمت");
                } else {
                    auctionViewHolder.secondPriceView.setTextColor(this.context.getResources().getColor(R.color.second_blue));
                    auctionViewHolder.secondPriceView.setText(formatPrice(priceItem2.getAveragePrice()));
                }
                // The minimum price follows the same rule, but writes through a local TextView and
                // string that are applied together after the branch.
                if (priceItem2.getMinPrice().isEmpty()) {
                    auctionViewHolder.thirdPriceView.setTextColor(this.context.getResources().getColor(R.color.bid_closed));
                    textView = auctionViewHolder.thirdPriceView;
                    minPriceText = "بدون قیمت";
                } else {
                    auctionViewHolder.thirdPriceView.setTextColor(this.context.getResources().getColor(R.color.second_blue));
                    textView = auctionViewHolder.thirdPriceView;
                    minPriceText = formatPrice(priceItem2.getMinPrice());
                }
                textView.setText(minPriceText);
                // Alternate the row background by row position
                if (i % 2 == 1) {
                    // For example, position 3 gives 3 % 2 == 1 and a white background, while
                    // position 0 or 2 gets gray_white.
                    auctionViewHolder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.white));
                } else {
                    auctionViewHolder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.gray_white));
                }
                // Only price rows load an image, and the URL comes straight from the item.
                imageUrl = priceItem2.getImageUrl();
                Picasso.get().load(imageUrl).into(auctionViewHolder.imageView);
            }
        }
        return view;
    }

    // Groups the digits in threes before localizing them
    private String formatPrice(String original) {
        // English-locale formatting puts a comma every three digits, so "1250000" parses to
        // 1250000.0 and formats as "1,250,000" before localizing. The number instance keeps at
        // most three fraction digits, so "12.3456" becomes "12.346". Non-numeric text makes
        // Double.parseDouble throw NumberFormatException, which is not caught here. If the
        // NumberFormat is not a DecimalFormat, the input comes back unchanged.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        if (numberFormat instanceof DecimalFormat) {
            DecimalFormat nf = (DecimalFormat) numberFormat;
            nf.setGroupingUsed(true);
            nf.setGroupingSize(3);
            String result = nf.format(Double.parseDouble(original));
            return formatter.localizeDigits(result);
        }
        return original;
    }

    /**
     * Caches the child views of one row. It is stored with setTag on inflation and read back with
     * getTag when ListView recycles the row.
     */
    public static class AuctionViewHolder {
        LinearLayout activeLayout;
        TextView titleView;
        TextView subtitleView;
        LinearLayout endedLayout;
        LinearLayout rowLayout;
        TextView codeView;
        /**
         * Shows the minimum price, while firstPriceView shows the maximum and secondPriceView the
         * average.
         */
        TextView thirdPriceView;
        TextView firstPriceView;
        TextView secondPriceView;
        CircleImageView imageView;
    }
}
