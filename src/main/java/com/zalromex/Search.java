/*
 * Shows five search tabs in a ViewPager backed by a FragmentPagerAdapter. The tab titles come from
 * tabTitles in the same order as the fragments in getItem. The tab opened first comes from the
 * "position" extra, defaults to 4 (the daily prices fragment) and is selected without animation
 * once the TabLayout is linked. The toolbar is installed with an empty title, and the logo is
 * hidden.
 */
package com.zalromex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dailyprices.AuctionListFragment2;
import app.dailyprices.BuyListFragment;
import app.dailyprices.FavSellListFragment;
import app.dailyprices.SearchCompaniesFragment;
import app.dailyprices.SearchDailyPricesFragment;

import com.google.android.material.tabs.TabLayout;

public class Search extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index 4 is the last tab; onCreate replaces it with the intent extra when extras exist.
     */
    private int startPosition =4;
    private Toolbar toolbar;
    private SectionsPagerAdapter pagerAdapter;

    public String[] tabTitles = {"مراکز", "مزایده", "فروش", "خرید", "قیمت"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startPosition = bundle.getInt("position", 4);
        }
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pagerSearch);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabLayoutSearch);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Selected after setupWithViewPager so the tab strip follows the pager; false skips the
        // scroll animation.
        viewPager.setCurrentItem(startPosition, false);

        toolbar = findViewById(R.id.toolbarSearch);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ImageView logo = findViewById(R.id.logo);
        logo.setVisibility(View.INVISIBLE);
    }

    //tab change action if needs
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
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


    /**
     * getCount ties the page count to tabTitles, so adding a tab needs both a title and a matching
     * case in getItem.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return new SearchCompaniesFragment();
                case 1:
                    return new AuctionListFragment2();
                case 2:
                    return new FavSellListFragment();
                case 3:
                    return new BuyListFragment();
                case 4:
                    return new SearchDailyPricesFragment();
            }
            // Not reached for positions below getCount, since each of 0 to 4 has a case.
            return null;
        }
    }

}
