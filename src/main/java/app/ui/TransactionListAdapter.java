/*
 * Binds PriceItem rows into the listitem_transaction layout. Each row shows a title, a subtitle,
 * an optional formatted amount, an alternating background and a date cut from getFirstPriceCode.
 * The currentItem field is shared state: getItemId and getView both overwrite it with the item at
 * the requested position, so it only ever holds the row touched last.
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

import util.PriceFormatter;

import java.util.ArrayList;

public class TransactionListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList items = new ArrayList();
    private ListView listView;
    /**
     * Holds the item for the most recent getItemId or getView call. Each call replaces it before
     * reading from it.
     */
    private PriceItem currentItem;
    private PriceFormatter formatter = new PriceFormatter();

    public TransactionListAdapter(Context ctx, ArrayList arrayList, ListView listView2) {
        this.context = ctx;
        this.items = arrayList;
        this.listView = listView2;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        this.currentItem = (PriceItem) this.items.get(i);
        // The row id comes from the item's getPriceId, not from its position.
        return this.currentItem.getPriceId();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        TransactionViewHolder transactionViewHolder = new TransactionViewHolder();
        this.currentItem = (PriceItem) this.items.get(i);
        if (view == null) {
            view = this.inflater.inflate(R.layout.listitem_transaction, null);
            transactionViewHolder.rowLayout = view.findViewById(R.id.ll_17);
            transactionViewHolder.titleView = view.findViewById(R.id.txt_transaction_name);
            transactionViewHolder.subtitleView = view.findViewById(R.id.txt_transaction_desc);
            transactionViewHolder.amountLayout = view.findViewById(R.id.ll_14);
            transactionViewHolder.amountView = view.findViewById(R.id.txt_amount);
            transactionViewHolder.dateView = view.findViewById(R.id.txt_transaction_date);
            view.setTag(transactionViewHolder);
        } else {
            transactionViewHolder = (TransactionViewHolder) view.getTag();
        }
        if (this.items.size() > 0) {
            transactionViewHolder.titleView.setText(this.currentItem.getTitle());
            transactionViewHolder.subtitleView.setText(this.currentItem.getSubtitle());
            // An empty price text hides the whole amount layout. Otherwise the formatAmount output
            // gets a currency suffix with a trailing space. Both branches set the visibility, so a
            // recycled row never keeps the previous state.
            if (this.currentItem.getPriceText().isEmpty()) {
                transactionViewHolder.amountLayout.setVisibility(View.GONE);
            } else {
                transactionViewHolder.amountLayout.setVisibility(View.VISIBLE);
                transactionViewHolder.amountView.setText(this.formatter.formatAmount(this.currentItem.getPriceText()) + " تومان ");
            }
            // Alternate the row background by row position
            if (i % 2 != 0) {
                // Position 1 gives 1 % 2 != 0 and a white row, while position 0 or 2 gets
                // gray_white.
                transactionViewHolder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.white));
            } else {
                transactionViewHolder.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.gray_white));
            }
            // Drop the first two characters of the date and use slashes as separators
            String date = this.currentItem.getFirstPriceCode().substring(2);
            // For example, "xyab-cd-ef" becomes "ab-cd-ef" and then "ab/cd/ef" before
            // localizeDigits. A value shorter than two characters makes substring(2) throw
            // StringIndexOutOfBoundsException.
            transactionViewHolder.dateView.setText(this.formatter.localizeDigits(date.replace("-", "/")));
        }
        return view;
    }

    /**
     * Caches one row's child views on the row tag, so recycled rows skip findViewById.
     */
    public static class TransactionViewHolder {
        LinearLayout rowLayout;
        TextView titleView;
        TextView subtitleView;
        LinearLayout amountLayout;
        TextView amountView;
        TextView dateView;
    }
}
