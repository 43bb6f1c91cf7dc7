/*
 * Binds a caller-owned list of AgentItem records to card rows: each row shows an image loaded
 * through Picasso, a shortened title, a status, a "city, province" line and a date. getView
 * inflates the row layout only when no recycled view is passed in, and caches the child views in a
 * ViewHolder kept as the view's tag. Tapping a card opens the WebView activity on a per-user page
 * built from the server address string resource.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zalromex.R;
import com.zalromex.WebView;

import java.util.ArrayList;

/**
 * Elements of items must be AgentItem, or getView throws ClassCastException. The list
 * reference is kept as passed, so the caller's changes show up here.
 */
public class CompanyAdapter extends BaseAdapter
{
    private ArrayList searchArrayList = new ArrayList();
    private LayoutInflater inflater;
    private AgentItem selectedItem;
    private ArrayList items;
    private Context context;


    public CompanyAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public static class ViewHolder
    {
        ImageView image;
        TextView title,status,location,date;
        CardView card;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the element; code that needs the AgentItem reads it
        // from the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh holder is made on every call but is replaced by the cached tag whenever a
        // recycled view comes in.
        holder = new ViewHolder();

        // selectedItem is a shared field overwritten on every bind, so it only describes the row
        // being bound right now.
        selectedItem=(AgentItem)items.get(position);

        if(convertView == null){
            convertView = inflater.inflate(R.layout.list_item_company,null);

            holder.card =convertView.findViewById(R.id.card_view);
            holder.image = convertView.findViewById(R.id.item_image);
            holder.title = convertView.findViewById(R.id.item_title);
            holder.location = convertView.findViewById(R.id.item_location);
            holder.status = convertView.findViewById(R.id.item_status);
            holder.date = convertView.findViewById(R.id.item_date);
            convertView.setTag(holder);

        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        if(items.size()>0) {
            com.squareup.picasso.Picasso.get().load(selectedItem.getImageUrl()).into(holder.image);
            // A 40-character title shows its first 35 characters plus "...", 38 in all; a title of
            // 35 characters or fewer is shown unchanged.
            holder.title.setText(selectedItem.getTitle().length()>35?selectedItem.getTitle().substring(0, 35)+"...":selectedItem.getTitle());
            holder.status.setText(selectedItem.getStatus());
            holder.location.setText(selectedItem.getCity()+", "+selectedItem.getProvince());
            holder.date.setText(selectedItem.getDate());

            holder.card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebView.class);
                    // The item is looked up again by position at click time instead of using
                    // selectedItem, which by then holds the row bound last. With a userId of 42
                    // the extra is the server address followed by /user/42/.
                    intent.putExtra("url",context.getResources().getString(R.string.server_address)+"/user/"+((AgentItem)items.get(position)).getUserId()+"/");
                    intent.putExtra("pageMode","company");
                    context.startActivity(intent);
                }
            });
        }

        return convertView;

    }

}
