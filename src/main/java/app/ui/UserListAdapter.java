/*
 * Binds PriceItem objects built with the user-row constructor into cards of user_item_layout. Each
 * card shows a title, a subtitle, a value text, a remote avatar and three status icons. getView
 * inflates a layout only when no view is recycled and keeps its views in a UserViewHolder tag. It
 * then resets every visible part for the current item, because a recycled card still carries the
 * images and visibility of its previous row. Picasso's shared instance loads the avatar, the only
 * part fetched over the network.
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

import androidx.cardview.widget.CardView;

import com.zalromex.R;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import util.PriceFormatter;

public class UserListAdapter extends BaseAdapter {

    private PriceFormatter formatter;
    private Context context;
    /**
     * Read on each bind. Every element is cast to PriceItem, and its title, iconUrl and level are
     * dereferenced, so they must be non-null.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public UserListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        formatter = new PriceFormatter();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder = new UserViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_item_layout, null);
            holder.cardView = convertView.findViewById(R.id.card_view);
            holder.rootLayout = convertView.findViewById(R.id.layout_root);
            holder.titleText = convertView.findViewById(R.id.text_view_price_value_title);
            holder.subtitleText = convertView.findViewById(R.id.text_view_price_value_subtitle);
            holder.hiddenLayout = convertView.findViewById(R.id.layout_hidden);
            holder.extraText = convertView.findViewById(R.id.text_extra);
            holder.subtitleText = convertView.findViewById(R.id.text_view_price_value_subtitle);
            holder.avatarImage = convertView.findViewById(R.id.avatar_image);
            holder.pictureImage = convertView.findViewById(R.id.picture_image);
            holder.verifiedImage = convertView.findViewById(R.id.verified_image);
            holder.levelImage = convertView.findViewById(R.id.level_image);
            holder.valueText = convertView.findViewById(R.id.user_value_text);
            holder.detailLayout = convertView.findViewById(R.id.layout_detail);

            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        if (items.size() > 0) {
            final PriceItem item = (PriceItem) items.get(position);
            holder.cardView.setClickable(false);
            holder.cardView.setFocusable(false);
            holder.rootLayout.setBackground(this.context.getResources().getDrawable(R.color.user_item_background));
            holder.hiddenLayout.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.VISIBLE);
            // Titles longer than 24 characters are cut to their first 24 characters plus three
            // dots, so a 30-character title shows as 27 characters. A title of exactly 24
            // characters is kept whole.
            if(item.getTitle().length() > 24){
                String tittle = item.getTitle().substring(0, 24) + "...";
                holder.titleText.setText(tittle);
            }else{
                holder.titleText.setText(item.getTitle());
            }
            holder.subtitleText.setText(item.getSubtitle());
            holder.valueText.setText(item.getValue());
            holder.detailLayout.setVisibility(View.GONE);
            // Picasso is called only for a non-empty URL. With an empty URL, any pending load is
            // cancelled and the avatar is cleared.
            if(!item.getIconUrl().isEmpty()){
                Picasso.get().load(item.getIconUrl()).into(holder.avatarImage);
            }else{
                Picasso.get().cancelRequest(holder.avatarImage);
                holder.avatarImage.setImageDrawable(null);
            }
            // Six level strings map to badge drawables. Any other value sets nothing, so the image
            // keeps what the recycled view last showed.
            switch (item.getLevel()){
                case "level_agent": holder.levelImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_arrow_39)); break;
                case "level_1": holder.levelImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_arrow_35)); break;
                case "level_2": holder.levelImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_arrow_36)); break;
                case "level_3": holder.levelImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_arrow_37)); break;
                case "level_4": holder.levelImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_arrow_38)); break;
                case "level_vip": holder.levelImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_arrow_40)); break;
            }
            // The picture and verified icons each have a coloured and a plain drawable, chosen by
            // the item's flag, so both icons are set on every bind.
            if(item.hasPicture()){
                holder.pictureImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.picture_color_icon));
            }else{
                holder.pictureImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.picture_icon));
            }
            if(item.isVerified()){
                holder.verifiedImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.green_check_icon));
            }else{
                holder.verifiedImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.check_icon));
            }
        }
        return convertView;
    }

    /**
     * Holds the card's views so that lookups happen only when a new layout is inflated.
     */
    public static class UserViewHolder {
        CardView         cardView;
        LinearLayout    rootLayout;
        LinearLayout    hiddenLayout;
        TextView         titleText;
        TextView         subtitleText;
        TextView         extraText;
        TextView         valueText;
        ImageView        pictureImage;
        ImageView        verifiedImage;
        CircleImageView  avatarImage;
        ImageView        levelImage;
        LinearLayout     detailLayout;
    }
}
