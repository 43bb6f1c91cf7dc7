/*
 * Supplies a two-page intro for a ViewPager. Each page inflates the same carousel layout and shows
 * one of its two inner sections. instantiateItem adds the inflated root to the pager and returns
 * it as the page key, isViewFromObject matches pages by identity, and destroyItem removes that
 * same root.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zalromex.R;

public class IntroPagerAdapter extends PagerAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Only index 0 of this array and of pageTexts is read, because getCount limits the pager to
     * positions 0 and 1 and position 1 sets no image or text.
     */
    private int[] iconResIds = {R.drawable.bg_cinema, R.drawable.intro_3, R.drawable.app_logo_cover_2, R.drawable.app_logo_cover_1, R.drawable.bg_3, R.drawable.bg_final, R.drawable.ic_login_img5};
    private String[] pageTexts = {"به بازار نمونه مرکز تجارت ضایعات و بازیافت کشور خوش آمدید", "ثبت رایگان آگهی خرید ، فروش و مزایده", "دسترسی به جدیدترین قیمت های روز کشور", "اطلاع رسانی هوشمند", "صفحه اختصاصی برای هر شرکت و بنگاه"};

    public IntroPagerAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        // The cast needs the carousel layout's root to be a RelativeLayout, otherwise it throws
        // ClassCastException.
        viewGroup.removeView((RelativeLayout) obj);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        View view;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching, so the page can be added explicitly below and
        // later removed by destroyItem.
        View inflate = this.inflater.inflate(R.layout.home_carousel_layout, viewGroup, false);
        LinearLayout linearLayout = inflate.findViewById(R.id.start_layout);
        LinearLayout linearLayout2 = inflate.findViewById(R.id.ll_16);
        ImageView imageView = inflate.findViewById(R.id.img_1);
        TextView textView = inflate.findViewById(R.id.txt);
        // Only the first page shows the intro image and text
        if (i == 0) {
            linearLayout.setVisibility(View.VISIBLE);
            view = linearLayout2;
            view.setVisibility(View.GONE);
            imageView.setImageResource(this.iconResIds[i]);
            textView.setText(this.pageTexts[i]);
        } else {
            linearLayout.setVisibility(View.GONE);
            view = linearLayout2;
            view.setVisibility(View.VISIBLE);
        }
        viewGroup.addView(inflate);
        return inflate;
    }
}
