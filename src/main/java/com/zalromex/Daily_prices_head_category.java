/*
 * Hosts two swipeable tabs, a companies list and a price search, in a right-to-left activity.
 * onCreate reads an optional category id from the launching intent and then builds the pager. The
 * tab count and titles come from tabTitles, and the inner adapter maps each position to a
 * fragment.
 */
package com.zalromex;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dailyprices.CompaniesFragment;
import app.dailyprices.PriceSearchFragment;

import com.google.android.material.tabs.TabLayout;

public class Daily_prices_head_category extends androidx.appcompat.app.AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Starts as an empty string but becomes null if the intent has extras without a "categ_id"
     * entry, because getString returns null for a missing key.
     */
    private String categoryId = "";
    /**
     * Index order must match the switch in TabPagerAdapter.getItem, since titles and fragments are
     * looked up by the same position.
     */
    public String [] tabTitles = new String[]{ "لیست مراکز", "لیست دسته ها"};

    private void setupTabs() {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.head_category_viewpager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on index 1, the PriceSearchFragment tab, with no scroll animation because
        // smoothScroll is false.
        viewPager.setCurrentItem(1, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_prices_head_category_main);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            this.categoryId = extras.getString("categ_id");
        }
        setupTabs();
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        private TabPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public int getCount() {
            // Two titles give two pages, so getItem is only asked for positions 0 and 1.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle( int position ) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem( int position ) {
            switch( position ) {
                case 0:
                    return new CompaniesFragment();
                case 1:
                    Fragment fragment = new PriceSearchFragment();
                    return fragment;
            }

            // Only reached for a position outside 0 to 1, which getCount never allows.
            return null;
        }
    }
}
