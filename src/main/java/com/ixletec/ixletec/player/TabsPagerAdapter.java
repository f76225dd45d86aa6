/*
 * Backs the tab pager with one ItemListFragment per title, all created up front and kept in a
 * public list that outlives their views. The pager's instantiateItem and destroyItem add or remove
 * those same instances in the activity's fragment manager. Pending transactions are flushed before
 * each add or remove and again in finishUpdate, so isAdded and getView reflect the latest commit.
 * saveTabsState and restoreTabsState carry each page's own state in a bundle keyed by its index.
 */
package com.ixletec.ixletec.player;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixletec.ixletec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of TabsActivity: projects, prototypes and shared items. The fragments live as long as
 * the adapter; the activity removes them from the fragment manager on pause, and they are added
 * again when the pager asks for them.
 */
public class TabsPagerAdapter extends PagerAdapter {

    /**
     * The index in this array is both the page position and the kind passed to
     * ItemListFragment.newInstance, so the order here decides which list each tab shows.
     */
    private static final int[] TITLES = {R.string.tab_projects, R.string.tab_prototypes, R.string.tab_shared};

    public final List<Fragment> fragments = new ArrayList<Fragment>();
    private final TabsActivity activity;

    public TabsPagerAdapter(TabsActivity activity) {
        this.activity = activity;
        // One fragment per title keeps getCount and getPageTitle in step: three pages, with kinds
        // 0, 1 and 2.
        for (int kind = 0; kind < TITLES.length; kind++) {
            fragments.add(ItemListFragment.newInstance(kind));
        }
    }

    /** Returns the page's fragment, or null when there is no such page. */
    public Fragment getFragment(int position) {
        // Out-of-range positions such as -1 or 3 give null instead of throwing.
        return position >= 0 && position < fragments.size() ? fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(TITLES[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        FragmentManager manager = activity.getFragmentManager();
        // Earlier commits run first, so isAdded sees any add or remove still queued from a
        // previous call; otherwise the same fragment could be added twice.
        manager.executePendingTransactions();
        if (!fragment.isAdded()) {
            // The fragment is added into the pager's own container id. The commit is asynchronous
            // and is carried out in finishUpdate.
            manager.beginTransaction().add(container.getId(), fragment).commit();
        }
        // The fragment is the page's key object, which isViewFromObject matches to its view.
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentManager manager = activity.getFragmentManager();
        manager.executePendingTransactions();
        if (((Fragment) object).isAdded()) {
            manager.beginTransaction().remove((Fragment) object).commit();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Runs the adds and removes committed during this update, so fragment views exist before
        // the pager matches them to pages.
        activity.getFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Until its add has run, a fragment has no view, so no view matches it.
        return ((Fragment) object).getView() == view;
    }

    /** The state of every page, as a bundle of bundles. */
    public Parcelable saveTabsState() {
        Bundle state = new Bundle();
        for (int i = 0; i < fragments.size(); i++) {
            // The key is the page index as text, for example "0" for the first page. The cast
            // relies on every page being an ItemListFragment, as the constructor makes them.
            state.putBundle(String.valueOf(i), ((ItemListFragment) fragments.get(i)).saveState());
        }
        return state;
    }

    public void restoreTabsState(Parcelable state, ClassLoader loader) {
        Bundle bundle = (Bundle) state;
        // The class loader is set on the outer bundle and on each inner one, so their parcelled
        // contents unmarshal with the app's classes.
        bundle.setClassLoader(loader);
        for (int i = 0; i < fragments.size(); i++) {
            Bundle page = bundle.getBundle(String.valueOf(i));
            // A page with no saved entry keeps its current state.
            if (page != null) {
                page.setClassLoader(loader);
                ((ItemListFragment) fragments.get(i)).restoreState(page);
            }
        }
    }
}
