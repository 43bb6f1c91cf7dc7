/*
 * Pages a list of fragments, added in order through addFragment, with a FragmentPagerAdapter, and
 * keeps a weak reference to each fragment the pager actually instantiates. instantiateItem records
 * the fragment the superclass returns, which may be one the FragmentManager restored rather than
 * the instance in the list. destroyItem removes that entry.
 */
package app.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    // Fragments currently instantiated, keyed by position
    private final SparseArray weakFragments = new SparseArray();
    private final List fragments = new ArrayList();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        weakFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets the same fixed title.
        return "title";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        weakFragments.put(position, new WeakReference<Fragment>(f));
        return f;
    }

}
