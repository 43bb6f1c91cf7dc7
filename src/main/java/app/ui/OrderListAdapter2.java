/*
 * Binds AuctionItem rows into the listitem_order layout for a ListView. A row with a non-empty
 * alternate title shows only that text, in a separate layout. Any other row fills in the title, an
 * optional code and volume, an auction-only bid and amount, the time, a Picasso photo, a validated
 * mark, a status icon chosen from status and type, and a notice count. Child views are found once
 * on inflation and kept in an OrderViewHolder on the row's tag, so each call resets every
 * visibility it depends on.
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

public class OrderListAdapter2 extends BaseAdapter {
    private Context context;
    private ArrayList pendingItems = new ArrayList();
    /**
     * The caller's list, kept by reference. Every element must be an AuctionItem, because
     * getItemId and getView cast to it.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public OrderListAdapter2(Context ctx, ArrayList arrayList) {
        this.context = ctx;
        this.items = arrayList;
        this.inflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the position boxed as an Integer rather than the AuctionItem.
     */
    public Object getItem(int i) {
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        return ((AuctionItem) this.items.get(i)).getId();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        OrderViewHolder orderViewHolder = new OrderViewHolder();
        // The item is read before the recycle check, so an out-of-range position throws
        // IndexOutOfBoundsException before any view work.
        AuctionItem auctionItem = (AuctionItem) this.items.get(i);
        if (view == null) {
            view = this.inflater.inflate(R.layout.listitem_order, null);
            orderViewHolder.mainLayout = view.findViewById(R.id.ll_order);
            orderViewHolder.alternateLayout = view.findViewById(R.id.rl_order);
            orderViewHolder.titleView = view.findViewById(R.id.txt_title_order);
            orderViewHolder.statusIcon = view.findViewById(R.id.img_status_order);
            orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
            orderViewHolder.detailLayout = view.findViewById(R.id.ll_order_code);
            orderViewHolder.detailView = view.findViewById(R.id.txt_order_code);
            orderViewHolder.secondaryLayout = view.findViewById(R.id.ll_order_volume);
            orderViewHolder.secondaryView = view.findViewById(R.id.txt_order_volume);
            orderViewHolder.bidLayout = view.findViewById(R.id.ll_order_bid);
            orderViewHolder.bidView = view.findViewById(R.id.txt_order_bid);
            orderViewHolder.amountLayout = view.findViewById(R.id.ll_order_amount);
            orderViewHolder.amountView = view.findViewById(R.id.txt_order_amount);
            orderViewHolder.badgeLayout = view.findViewById(R.id.rl_action_order);
            orderViewHolder.badgeLabel = view.findViewById(R.id.txt_action_order);
            orderViewHolder.dateView = view.findViewById(R.id.txt_order_date);
            // The badge, pin and lock views are hidden only at inflation and never touched again,
            // so they stay hidden on every recycled row.
            orderViewHolder.badgeLayout.setVisibility(View.GONE);
            orderViewHolder.pinIcon = view.findViewById(R.id.img_is_pined);
            orderViewHolder.pinIcon.setVisibility(View.GONE);
            orderViewHolder.checkIcon = view.findViewById(R.id.img_status_validate);
            orderViewHolder.photoView = view.findViewById(R.id.img_order);
            orderViewHolder.photoView.setVisibility(View.VISIBLE);
            orderViewHolder.lockIcon = view.findViewById(R.id.img_status_secret);
            orderViewHolder.lockIcon.setVisibility(View.GONE);
            orderViewHolder.countLayout = view.findViewById(R.id.ll_order_notice);
            orderViewHolder.countView = view.findViewById(R.id.txt_notice_count);
            orderViewHolder.timeView = view.findViewById(R.id.txt_order_time);
            orderViewHolder.fallbackView = view.findViewById(R.id.txt_alternate_title_order);
            view.setTag(orderViewHolder);
        } else {
            orderViewHolder = (OrderViewHolder) view.getTag();
        }
        // The type is compared with contentEquals below, so getType must not return null.
        String type = auctionItem.getType();
        if (this.items.size() > 0) {
            // An empty alternate title selects the full main layout. Otherwise the else branch
            // shows only the fallback text.
            if (auctionItem.getAlternateTitle().isEmpty()) {
                orderViewHolder.mainLayout.setVisibility(View.VISIBLE);
                orderViewHolder.alternateLayout.setVisibility(View.GONE);
                orderViewHolder.titleView.setText(auctionItem.getTitle());
                // Code and volume each show only when non-empty. Each one hides its layout
                // otherwise, so a recycled row drops stale values.
                if (auctionItem.getCode().length() > 0) {
                    orderViewHolder.detailLayout.setVisibility(View.VISIBLE);
                    orderViewHolder.detailView.setText(auctionItem.getCode());
                } else {
                    orderViewHolder.detailLayout.setVisibility(View.GONE);
                }
                if (auctionItem.getVolume().length() > 0) {
                    orderViewHolder.secondaryLayout.setVisibility(View.VISIBLE);
                    orderViewHolder.secondaryView.setText(auctionItem.getVolume());
                } else {
                    orderViewHolder.secondaryLayout.setVisibility(View.GONE);
                }
                // Auctions show the bid in place of the code and volume
                if (auctionItem.getBid().length() <= 0 || !type.contentEquals("مزایده")) {
                    orderViewHolder.bidLayout.setVisibility(View.GONE);
                } else {
                    orderViewHolder.bidLayout.setVisibility(View.VISIBLE);
                    orderViewHolder.bidView.setText(auctionItem.getBid());
                    orderViewHolder.detailLayout.setVisibility(View.GONE);
                    orderViewHolder.secondaryLayout.setVisibility(View.GONE);
                }
                // The amount uses the same two conditions as the bid, but leaves the code and
                // volume layouts as they are.
                if (auctionItem.getAmount().length() <= 0 || !type.contentEquals("مزایده")) {
                    orderViewHolder.amountLayout.setVisibility(View.GONE);
                } else {
                    orderViewHolder.amountLayout.setVisibility(View.VISIBLE);
                    orderViewHolder.amountView.setText(auctionItem.getAmount());
                }
                orderViewHolder.timeView.setText(auctionItem.getTime());
                // The placeholder shows while Picasso loads the photo into this row's image view.
                Picasso.get().load(auctionItem.getImageUrl()).placeholder(R.drawable.auction_pic_placeholder_70).into(orderViewHolder.photoView);
                if (auctionItem.isValidated()) {
                    orderViewHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    orderViewHolder.checkIcon.setVisibility(View.GONE);
                }
                // Pick the status icon from the order status and type
                if (auctionItem.getStatus().contentEquals("تائید شده")) {
                    if (auctionItem.getOfferCount() > 0) {
                        orderViewHolder.statusIcon.setVisibility(View.GONE);
                    } else {
                        orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                        orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_more_auction));
                    }
                } else if (auctionItem.getStatus().contentEquals("منتظر تائید")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_state_hour_glass));
                } else if (auctionItem.getStatus().contentEquals("اتمام معامله") && auctionItem.getType().contentEquals("خرید")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_auction_status_success));
                } else if (auctionItem.getStatus().contentEquals("اتمام معامله") && auctionItem.getType().contentEquals("فروش")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_order_sell));
                } else if ((auctionItem.getStatus().contentEquals("اتمام معامله") && auctionItem.getType().contentEquals("مزایده")) || auctionItem.getStatus().contentEquals("منقضی شده")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_more_auction));
                } else if (auctionItem.getStatus().contentEquals("نیاز به اصلاح")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_pencil_2));
                } else if (auctionItem.getStatus().contentEquals("عدم تائید")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_minus));
                } else if (auctionItem.getStatus().contentEquals("کنسل شده")) {
                    orderViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    orderViewHolder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_cancelled));
                } else {
                    orderViewHolder.statusIcon.setVisibility(View.GONE);
                }
                // A positive notice count is shown as text, built by concatenating with an empty
                // string, and the method returns at once. A count of 0 or less hides the notice
                // layout. Either way this is the last step of the main branch.
                if (auctionItem.getNoticeCount() > 0) {
                    orderViewHolder.countLayout.setVisibility(View.VISIBLE);
                    orderViewHolder.countView.setText("" + auctionItem.getNoticeCount());
                    return view;
                }
                orderViewHolder.countLayout.setVisibility(View.GONE);
            } else {
                // Only the two visibilities and the fallback text change here. The main layout's
                // children keep whatever a recycled row held, hidden inside the gone layout.
                orderViewHolder.mainLayout.setVisibility(View.GONE);
                orderViewHolder.alternateLayout.setVisibility(View.VISIBLE);
                orderViewHolder.fallbackView.setText(auctionItem.getAlternateTitle());
            }
        }
        return view;
    }

    /**
     * Caches one row's child views, stored on the row with setTag and read back with getTag.
     */
    public static class OrderViewHolder {
        LinearLayout mainLayout;
        RelativeLayout alternateLayout;
        TextView titleView;
        ImageView statusIcon;
        LinearLayout detailLayout;
        TextView detailView;
        LinearLayout secondaryLayout;
        TextView secondaryView;
        LinearLayout bidLayout;
        TextView bidView;
        LinearLayout amountLayout;
        TextView amountView;
        RelativeLayout badgeLayout;
        TextView badgeLabel;
        TextView dateView;
        ImageView pinIcon;
        ImageView photoView;
        ImageView checkIcon;
        ImageView lockIcon;
        TextView timeView;
        LinearLayout countLayout;
        TextView countView;
        TextView fallbackView;
    }
}
