/*
 * Hosts two tabs in a ViewPager, with page 0 a PricesChartFragment and page 1 a
 * PricesCategoryFragment, under right-to-left layout. The tabTitles array sets both the page count
 * and the tab labels. TabLayout takes its tabs from the pager's adapter, and the activity opens on
 * page 1.
 */
package com.zalromex;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dailyprices.PricesCategoryFragment;
import app.dailyprices.PricesChartFragment;

import com.google.android.material.tabs.TabLayout;

public class Daily_prices_each_category extends AppCompatActivity {

    /**
     * Page count and labels come from this array, so each index needs a matching case in getItem
     * or getItem returns null.
     */
    public  String[] tabTitles = {"نمودار قیمت", "مراکز"};

    private CategoryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_prices_each_category);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        setupViews();
    }

    private void setupViews() {
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on page 1 without a scroll animation. This must come after setAdapter, or there
        // would be no pages to select.
        viewPager.setCurrentItem(1, false);
    }

    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        private CategoryPagerAdapter(FragmentManager fm) {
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

        /**
         * Called only when the pager needs a page's fragment that does not exist yet. Each
         * position maps to one fragment class.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new PricesChartFragment();
                    break;

                case 1:
                    fragment = new PricesCategoryFragment();
                    break;
            }

            return fragment;
        }
    }
}
