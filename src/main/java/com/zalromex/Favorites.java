/*
 * Shows the user's favorites in five tabs (auction, sell, buy, companies and daily prices),
 * opening on the daily prices tab. It also has a toolbar with a filter button that opens a search
 * bottom sheet and a chat button. The chat button launches the app's WebView activity on the
 * server's chat page. Tab titles and the adapter's fragment switch share the same positions.
 */
package com.zalromex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dailyprices.FavAuctionListFragment;
import app.dailyprices.FavDailyPricesFragment;
import app.dailyprices.FavSellListFragment2;
import app.dailyprices.FavoriteBuyListFragment;
import app.dailyprices.FavoriteCompaniesFragment;
import app.dailyprices.SearchBottomSheet;

import com.google.android.material.tabs.TabLayout;

public class Favorites extends androidx.appcompat.app.AppCompatActivity {
    private FavoritesPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ImageView chatButton, filterButton;

    /**
     * Each index must match the case of the same number in FavoritesPagerAdapter.getItem.
     */
    public String [] tabTitles = new String[]{ "مزایده", "فروش", "خرید", "مراکز", "قیمت"};
    /**
     * Each callback is empty, so selecting or reselecting a tab adds no behaviour beyond what
     * setupWithViewPager already does.
     */
    private TabLayout.OnTabSelectedListener tabChangeListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    private void initViews() {
        pagerAdapter = new Favorites.FavoritesPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(tabChangeListener);
        // Index 4 is the last title and maps to FavDailyPricesFragment. It is selected without a
        // scroll animation.
        viewPager.setCurrentItem(4, false);

        toolbar = findViewById(R.id.toolbar);
        // An empty title keeps the toolbar from showing any text of its own.
        toolbar.setTitle( "" );

        filterButton = findViewById(R.id.filter_button);
        chatButton = findViewById(R.id.chat_button);

        setListeners();
    }

    private void setListeners()
    {
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new sheet is created for each click, always with an empty string argument, and
                // shown under the tag "BottomSheet".
                new SearchBottomSheet("").show(getSupportFragmentManager(), "BottomSheet");

            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebView here is the app's own activity class in this package, not the Android
                // widget.
                Intent intent= new Intent(Favorites.this, WebView.class);
                // The target page is the Server_Address resource with "/chat/" appended, and the
                // "chat" pageMode travels with it.
                intent.putExtra("url", getResources().getString(R.string.Server_Address)+"/chat/");
                intent.putExtra("pageMode", "chat");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_main);

        initViews();
    }

    public class FavoritesPagerAdapter extends FragmentPagerAdapter {

        private FavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Five titles give five pages, so getItem is asked only for positions 0 through 4.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {

            switch(position){

                case 0:
                    return new FavAuctionListFragment();

                case 1:
                    return new FavSellListFragment2();

                case 2:
                    return new FavoriteBuyListFragment();

                case 3:
                    return new FavoriteCompaniesFragment();

                case 4:
                    return new FavDailyPricesFragment();
            }

            // Unreachable for any position getCount allows.
            return null;
        }
    }


}
