/*
 * Binds PriceItem records to item_level_card rows: a truncated title, subtitle, price text with a
 * currency suffix, value text, an avatar loaded by Picasso, a level icon chosen by a level key,
 * and two badge drawables. Row views are looked up once at inflation and reused through a
 * LevelCardHolder kept in the view's tag. getItem returns the boxed position, and getItemId
 * returns 0 for every row.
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

import util.PriceFormatter;

import java.util.ArrayList;

public class LevelCardAdapter extends BaseAdapter {
    private Context context;

    /**
     * Raw list. getView casts each element to PriceItem.
     */
    private ArrayList items;
    private PriceFormatter formatter;
    private LayoutInflater inflater = null;
    private boolean enabled = false;

    public LevelCardAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        // A single formatter serves every row bound by this adapter.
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LevelCardHolder holder = new LevelCardHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_level_card , null);
            holder.cardView = convertView.findViewById(R.id.level_card);
            holder.container = convertView.findViewById(R.id.chance_container);
            holder.titleView = convertView.findViewById(R.id.protected_title2);
            holder.subtitleView = convertView.findViewById(R.id.msg_placeholder);
            holder.badgeLayout = convertView.findViewById(R.id.badge_container2);
            holder.infoView = convertView.findViewById(R.id.title);
            holder.subtitleView = convertView.findViewById(R.id.msg_placeholder);
            holder.avatarView= convertView.findViewById(R.id.chance_avatar);
            holder.verifiedIcon = convertView.findViewById(R.id.blue_tag);
            holder.activeIcon = convertView.findViewById(R.id.online);
            holder.levelIcon = convertView.findViewById(R.id.level_icon);
            holder.amountView = convertView.findViewById(R.id.text_amount);
            holder.extraLayout = convertView.findViewById(R.id.msg_path);
            convertView.setTag(holder);
        } else {
            holder = (LevelCardHolder) convertView.getTag();
        }

        // An empty list binds nothing and returns the inflated or recycled row unchanged.
        if (!items.isEmpty()) {
            PriceItem item = (PriceItem) items.get(position);

            // The card takes neither clicks nor focus, so it does not consume touches meant for
            // the list row.
            holder.cardView.setClickable(false);
            holder.cardView.setFocusable(false);

            // Background and visibilities are set on each bind, so every row looks the same
            // whichever row used the view before.
            holder.container.setBackground(context.getResources().getDrawable(R.color.shape_card_square));
            holder.badgeLayout.setVisibility(View.VISIBLE);
            holder.amountView.setVisibility(View.VISIBLE);

            // Titles longer than 24 characters keep their first 24 plus three dots, so a
            // 30-character title shows as 27 characters.
            if (item.getTitle().length() > 24) {
                String title = item.getTitle().substring(0, 24) + "...";
                holder.titleView.setText(title);
            } else {
                holder.titleView.setText(item.getTitle());
            }
            holder.subtitleView.setText(item.getSubtitle());
            // The price text passes through formatPrice, and the currency word is then appended
            // after a space.
            holder.amountView.setText(formatter.formatPrice(item.getPriceText()) + " تومان");
            holder.infoView.setText(item.getValue());
            // The extra section stays hidden for every row.
            holder.extraLayout.setVisibility(View.GONE);

            // An empty icon URL starts no load; any pending load is cancelled and avatarView is cleared.
            if (!item.getIconUrl().isEmpty()) {
                Picasso.get().load(item.getIconUrl()).into(holder.avatarView);
            } else {
                Picasso.get().cancelRequest(holder.avatarView);
                holder.avatarView.setImageDrawable(null);
            }

            // Only the six listed keys set an icon. Any other key, including an empty string,
            // leaves the level icon as it was, which on a recycled row is the previous item's
            // icon.
            switch (item.getLevel()) {
                case "level_agent":
                    holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_agent_black));
                    break;
                case "level_vip":
                    holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_vip2_black));
                    break;
                case "level_1":
                    holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_level1));
                    break;
                case "level_2":
                    holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_level2));
                    break;
                case "level_3":
                    holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_level3));
                    break;
                case "level_4":
                    holder.levelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_level4));
                    break;
            }

            // hasPicture picks the blue or gray badge for verifiedIcon, and isVerified separately
            // picks the online or offline badge for activeIcon.
            if (item.hasPicture()) {
                holder.verifiedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shape_blue_badge));
            } else {
                holder.verifiedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shape_gray_badge));
            }
            if (item.isVerified()) {
                holder.activeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shape_badge_online));
            } else {
                holder.activeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shape_badge_offline));
            }

        }
        return convertView;
    }

    /**
     * Child views of one card row, filled at inflation and reused through the row's tag.
     */
    public static class LevelCardHolder {
        CardView cardView;
        LinearLayout container;
        CircleImageView avatarView;
        ImageView verifiedIcon,activeIcon,levelIcon;
        TextView infoView, titleView,subtitleView,amountView;
        LinearLayout badgeLayout,extraLayout;
    }
}
