/*
 * Binds a caller-owned list of CompanyItem records to favorite cards showing a name, an avatar, an
 * optional info line and an optional level icon. Row views are inflated only when no recycled view
 * is passed in, and their children are cached in a ViewHolder kept as the view's tag. A recycled
 * view keeps whatever the previous row left in it, which is why the branches below set both the
 * shown and the hidden state. getItemId, unlike getItem, reads the element and returns the
 * element's own id.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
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

import java.util.ArrayList;

public class FavoriteSearchAdapter extends BaseAdapter
{
    private ArrayList searchArrayList = new ArrayList();
    private LayoutInflater inflater;
    /**
     * Shared scratch reference written by both getItemId and getView, so it holds whichever
     * element was read last.
     */
    private CompanyItem selectedItem;
    private ArrayList items;
    private Context context;


    public FavoriteSearchAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public static class ViewHolder
    {
        TextView nameView,countView,detailView;
        CardView card;
        ImageView  levelIcon;
        CircleImageView avatar;
        LinearLayout  infoLayout, badgeLayout;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the element.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Elements must be CompanyItem or the cast throws ClassCastException; the returned id is
        // the item's own, not its position.
        selectedItem=(CompanyItem)items.get(position);
        return selectedItem.getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        holder = new ViewHolder();

        selectedItem=(CompanyItem)items.get(position);

        if(convertView == null){
            convertView = inflater.inflate(R.layout.list_item_favorite,null);

            holder.card =convertView.findViewById(R.id.fav_card);
            holder.nameView = convertView.findViewById(R.id.fav_title);
            holder.countView = convertView.findViewById(R.id.badger_count);
            holder.avatar = convertView.findViewById(R.id.fav_avatar);
            holder.levelIcon = convertView.findViewById(R.id.level_image);
            holder.badgeLayout =convertView.findViewById(R.id.badger_layout);
            holder.infoLayout =convertView.findViewById(R.id.badger_info);
            holder.detailView = convertView.findViewById(R.id.fav_info_text);
            convertView.setTag(holder);

        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        if(items.size()>0) {


            // The badge section is hidden on every bind, and countView is never filled here.
            holder.badgeLayout.setVisibility(View.GONE);

            holder.nameView.setText(selectedItem.getName());


            // getImageUrl must not return null, since isEmpty is called on it directly.
            if(!selectedItem.getImageUrl().isEmpty()) {
                com.squareup.picasso.Picasso.get().load(selectedItem.getImageUrl()).into(holder.avatar);
                Log.e("CoFavSearchAdapt", "getView: "+selectedItem.getImageUrl());
            } else {
                // With no URL, any pending Picasso load for this recycled avatar is cancelled and
                // the image cleared. This keeps a row from showing the previous row's avatar or
                // one that arrives late.
                com.squareup.picasso.Picasso.get().cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

            // Visibility is set in both branches because the view may come back from a row whose
            // info section was in the other state.
            if(selectedItem.getInfo() == null || selectedItem.getInfo().isEmpty()){
                holder.infoLayout.setVisibility(View.GONE);
            }else{
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.detailView.setText(selectedItem.getInfo());
            }

            if(selectedItem.getLevel() != null && ! selectedItem.getLevel().isEmpty()){

                holder.levelIcon.setVisibility(View.VISIBLE);
                String levelId = selectedItem.getLevel();
                // Only level_1 to level_4 and level_vip pick a drawable. Any other non-empty level
                // leaves the icon visible with whatever drawable it already holds, such as one
                // from a recycled row.
                switch (levelId){
                    case "level_1":
                        holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.level_1));
                        break;
                    case "level_2":
                        holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.level_2));
                        break;
                    case "level_3":
                        holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.level_3));
                        break;
                    case "level_4":
                        holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.level_4));
                        break;
                    case "level_vip":
                        holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.vip_seller_level));
                        break;

                }

            }else{

                holder.levelIcon.setVisibility(View.GONE);

            }


        }

        return convertView;

    }

}
