/*
 * Hosts the main screen: a five-tab pager whose titles and pages come from tabTitles and
 * HomePagerAdapter, plus a toolbar with a menu button and a chat button. onCreateView builds the
 * adapter on the child fragment manager, links the tab strip to the pager and opens on the last
 * tab, index 4. The menu button shows a SearchBottomSheet, and the chat button opens the WebView
 * activity on the site's chat path.
 */
package app.dailyprices;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalromex.R;
import com.zalromex.WebView;

public class HomeFragment extends Fragment {
    private HomePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private Toolbar toolbar;
    private ImageView menuButton;
    private ImageView chatButton;
    /**
     * Index order matches the positions in getItem. getCount returns this array's length, so a
     * title without a matching case would make getItem return null for it.
     */
    public String[] tabTitles = {"مزایده", "فروش", "خرید", "قیمت\u200cروز", "خانه"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        Log.e("HomeFragment", "onCreateView: ");
        // Using the child fragment manager keeps the tab pages owned by this fragment rather than
        // by the activity.
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager = rootView.findViewById(R.id.main_view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = rootView.findViewById(R.id.main_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(tabListener);
        // Passing false jumps straight to index 4 without the scroll animation.
        viewPager.setCurrentItem(4, false);

        toolbar = rootView.findViewById(R.id.tool_bar_all);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        menuButton = rootView.findViewById(R.id.ivTbAllMenuBtn);
        chatButton = rootView.findViewById(R.id.ivTbAllPmBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SearchBottomSheet("").show(getParentFragmentManager(), "BottomSheet");
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebView.class);
                // The chat page URL is built from the base_url string resource.
                intent.putExtra("url", getResources().getString(R.string.base_url) + "/chat/");
                intent.putExtra("pageMode", "chat");
                startActivity(intent);
            }
        });


        return rootView;
    }

    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };

    /**
     * An inner, non-static class, so it reads the enclosing fragment's tabTitles.
     * FragmentPagerAdapter calls getItem only when no fragment for that position is already in the
     * manager.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        private HomePagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public int getCount(){
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position){
            switch (position){
                case 0:
                    return new AuctionListFragment();
                case 1:
                    return new SellListFragment();
                case 2:
                    return new BuyListFragment2();
                case 3:
                    return new DailyPricesFragment2();
                case 4:
                    return new DailyPricesFragment();
            }
            return null;
        }
    }
}
