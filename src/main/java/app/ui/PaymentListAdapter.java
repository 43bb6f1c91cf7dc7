/*
 * Binds PaymentItem rows into the listitem_payment layout. Each row shows the name and a formatted
 * amount with a currency suffix, colours its status text, status bar and background from a status
 * code, picks an in or out icon from the type, and shows a reordered date. Child views are cached
 * in a PaymentViewHolder on the row's tag. isEnabled returns false, which keeps every row from
 * being clicked or selected.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalromex.R;

import util.PriceFormatter;

import java.util.ArrayList;

public class PaymentListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list, kept by reference. getItemId and getView cast each element to
     * PaymentItem.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private PriceFormatter formatter = new PriceFormatter();

    public PaymentListAdapter(Context ctx, ArrayList arrayList) {
        this.context = ctx;
        this.items = arrayList;
        this.inflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        return ((PaymentItem) this.items.get(i)).getId();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        String date;
        PaymentViewHolder paymentViewHolder = new PaymentViewHolder();
        // The item is read before the recycle check, so a position outside the list throws
        // IndexOutOfBoundsException.
        PaymentItem paymentItem = (PaymentItem) this.items.get(i);
        if (view == null) {
            view = this.inflater.inflate(R.layout.listitem_payment, null);
            paymentViewHolder.rowLayout = view.findViewById(R.id.ll_5);
            paymentViewHolder.titleView = view.findViewById(R.id.txt_payment_name);
            paymentViewHolder.amountView = view.findViewById(R.id.txt_price_payment);
            paymentViewHolder.statusView = view.findViewById(R.id.txt_payment_stat);
            paymentViewHolder.dateView = view.findViewById(R.id.txt_payment_date);
            paymentViewHolder.typeIcon = view.findViewById(R.id.img_payment_type);
            paymentViewHolder.statusBar = view.findViewById(R.id.bar_1);
            view.setTag(paymentViewHolder);
        } else {
            paymentViewHolder = (PaymentViewHolder) view.getTag();
        }
        if (this.items.size() > 0) {
            // Both texts pass through PriceFormatter. The name goes only through localizeDigits,
            // while the amount goes through formatAmount before the suffix is appended.
            paymentViewHolder.titleView.setText(this.formatter.localizeDigits(paymentItem.getName()));
            paymentViewHolder.amountView.setText(this.formatter.formatAmount(paymentItem.getAmount()) + " تومان");
            // Status "1" means a successful payment, "0" a failed one
            if (paymentItem.getStatus().contentEquals("1")) {
                paymentViewHolder.statusView.setText("موفق");
                paymentViewHolder.statusView.setTextColor(this.context.getResources().getColor(R.color.success));
                paymentViewHolder.statusBar.setBackgroundColor(this.context.getResources().getColor(R.color.success));
                paymentViewHolder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.success_light));
            } else if (paymentItem.getStatus().contentEquals("0")) {
                paymentViewHolder.statusView.setText("ناموفق");
                paymentViewHolder.statusView.setTextColor(this.context.getResources().getColor(R.color.red_state));
                paymentViewHolder.statusBar.setBackgroundColor(this.context.getResources().getColor(R.color.red_state));
                paymentViewHolder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.light_red));
            }
            // The type string selects ic_credit_in or ic_credit_out by exact match.
            if (paymentItem.getType().contentEquals("واریز")) {
                paymentViewHolder.typeIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_credit_in));
            } else if (paymentItem.getType().contentEquals("برداشت")) {
                paymentViewHolder.typeIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_credit_out));
            }
            // Show the part after the sixth character first, then the first five characters
            date = paymentItem.getDate();
            // Characters from index 6 to the end come first, then two spaces, then indexes 0 to 4,
            // so index 5 is dropped. For example, "abcdeXghij" becomes "ghij  abcde" before
            // localizing. A date shorter than six characters makes substring(6) throw
            // StringIndexOutOfBoundsException.
            paymentViewHolder.dateView.setText(this.formatter.localizeDigits(date.substring(6) + "  " + date.substring(0, 5)));
        }
        return view;
    }

    /**
     * Returning false for every position makes ListView treat each row as disabled, so rows are
     * neither clickable nor selectable.
     */
    public boolean isEnabled(int i) {
        return false;
    }

    /**
     * Private holder for one row's child views, kept as the row view's tag.
     */
    private static class PaymentViewHolder {
        LinearLayout rowLayout;
        TextView titleView;
        TextView amountView;
        TextView statusView;
        TextView dateView;
        ImageView typeIcon;
        View statusBar;

        PaymentViewHolder() {
        }
    }
}
