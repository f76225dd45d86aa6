/*
 * Hosts the tab pager. onResume builds the adapter if needed, applying any state left in
 * savedState, then attaches it, selects the remembered tab and registers for local item
 * broadcasts. onPause undoes each of these, removes the tab fragments from the fragment manager
 * and stores the current tab index. Tab state is written to the instance bundle on save and read
 * back through RestoreTabsTask, which reaches savedState through the static accessors. Back
 * presses and tab clicks go to the current or clicked fragment when it implements BackHandler or
 * TabFragment.
 */
package com.ixletec.ixletec.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.model.PrototypeItem;
import com.ixletec.ixletec.player.widget.CustomViewPager;
import com.ixletec.ixletec.player.widget.SlidingTabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import android.support.v4.content.LocalBroadcastManager;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * This <code>TabsActivity</code> class represents the tab view of this app.
 */
public class TabsActivity extends BaseActivity implements View.OnClickListener {

    // Constants
    public static boolean isActive;
    private static final String TAG = TabsActivity.class.getSimpleName();
    public static String ACTION_ITEM_UPDATED =
            "com.ixletec.ixletec.player.action.ITEM_UPDATED";
    public static String ACTION_ITEM_DELETED =
            "com.ixletec.ixletec.player.action.ITEM_DELETED";
    public static String ACTION_ITEM_ADDED =
            "com.ixletec.ixletec.player.action.ITEM_ADDED";
    public static String ACTION_REFRESH_ITEMS =
            "com.ixletec.ixletec.player.action.REFRESH_ITEMS";
    /**
     * Key of the PrototypeItem extra that broadcastItemEvent attaches to each item event.
     */
    public static String EXTRA_PROTOTYPE_ITEM =
            "com.ixletec.ixletec.player.extra.PROTOTYPE_ITEM";

    private static String KEY_FRAGMENT_INDEX = "fragment_index_key";
    private static String KEY_TABS_STATE = "tabs_state_key";

    // Fields
    private CustomViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private int currentTab;
    private BroadcastReceiver receiver;
    private TabsPagerAdapter pagerAdapter;
    /**
     * Tabs state waiting to be applied; onResume restores it into a newly created adapter and then
     * clears it.
     */
    private Parcelable savedState;

    // Functions
    public static Parcelable setSavedState(TabsActivity activity, Parcelable parcelable) {
        activity.savedState = parcelable;
        return parcelable;
    }

    public static TabsPagerAdapter getPagerAdapter(TabsActivity activity) {
        return activity.pagerAdapter;
    }

    public static Parcelable getSavedState(TabsActivity activity) {
        return activity.savedState;
    }

    public static String getTag() {
        return TAG;
    }

    public static String getStateKey() {
        return KEY_TABS_STATE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity checks this flag before starting another tabs screen; onDestroy clears it.
        isActive = true;

        setContentView(R.layout.tabs);

        // Init the page view
        viewPager = (CustomViewPager) findViewById(R.id.tabs_pager);

        // Init the view pager tab strip
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSmoothScrollingEnabled(false);
        tabLayout.tabLayoutId = R.layout.custom_tab_view;
        tabLayout.tabTextId = R.id.tab_text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results with data are handled. The scanner result goes to
        // MainActivity.handleScannedLink, and request code 49322 starts an ImportTask on the
        // returned intent.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    MainActivity.handleScannedLink(this, result);
                }
            } else if (requestCode == 49322) {
                new ImportTask(this)
                        .execute(intent);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab index and the adapter's tabs state go under separate keys, and
        // onRestoreInstanceState reads both.
        outState.putInt(KEY_FRAGMENT_INDEX, currentTab);
        outState.putParcelable(KEY_TABS_STATE, pagerAdapter.saveTabsState());

        // A failure in the default state saving is logged rather than thrown.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error saving tabs activity state");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the last selected tab
        currentTab = savedInstanceState.getInt(KEY_FRAGMENT_INDEX);

        // Restore the saved tabs state
        new RestoreTabsTask(this, savedInstanceState)
                .execute();

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Sets the library context only if none is set yet.
        if (Protostyle.getAppContext() == null) {
            Protostyle.setAppContext(this);
        }

        // The adapter survives pauses, so it is built once per instance; saved tabs state is
        // applied only to a new adapter and then dropped.
        if (pagerAdapter == null) {
            pagerAdapter = new TabsPagerAdapter(this);
            if (savedState != null) {
                pagerAdapter.restoreTabsState(savedState, this.getClassLoader());
                savedState = null;
            }
        }

        // Load the view pager
        if (viewPager.getAdapter() == null) {
            // onPause sets the pager's adapter to null, so it is attached again on every resume
            // after the first.
            viewPager.setAdapter(pagerAdapter);
        }
        tabLayout.setViewPager(viewPager);

        // Set the override click listener
        // Added on every resume and removed on every pause, which keeps a single registration.
        tabLayout.clickListeners.add(this);

        // Navigate to the last visited tab
        viewPager.selectItem(currentTab, false);

        // Register for the item update events
        IntentFilter intentFilter = new IntentFilter(ACTION_ITEM_UPDATED);
        intentFilter.addAction(ACTION_ITEM_DELETED);
        intentFilter.addAction(ACTION_ITEM_ADDED);
        intentFilter.addAction(ACTION_REFRESH_ITEMS);
        // Created again when needed because onPause unregisters the receiver and sets it to null.
        if (receiver == null) {
            receiver = new ItemEventReceiver(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Remembers the tab so onResume and onBackPressed can still use it after the pager's
        // adapter is cleared.
        currentTab = viewPager.getCurrentItem();

        FragmentManager fragmentManager = getFragmentManager();
        // Each fragment is removed in its own transaction, so one failure does not stop the
        // others; errors are only logged.
        for (Fragment fragment : pagerAdapter.fragments) {
            try {
                fragmentManager
                        .beginTransaction().remove(fragment).commit();
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e,
                        "Error removing tab fragment from the manager");
            }
        }

        // Clear the override click listener
        tabLayout.clickListeners.remove(this);

        try {
            viewPager.setAdapter(null);
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error resetting the tabs adapter to null");
        }

        // Remove the item update events broadcast receiver
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager
                .getInstance(this);
        if (receiver != null) {
            localBroadcaster.unregisterReceiver(receiver);
            receiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Let the current tab handle the back press first
        boolean handled = false;
        // With no adapter, or when the current fragment is not a BackHandler, the default back
        // action runs; a BackHandler returning false gets the default too.
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getFragment(currentTab);
            if (fragment instanceof BackHandler) {
                if (!((BackHandler) fragment).handleBack()) {
                    super.onBackPressed();
                }
                handled = true;
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        // The tab index is updated first so a later back press or pause sees it.
        currentTab = viewPager.getCurrentItem();

        // Notify the stateful fragments of the current selection
        Integer position = (Integer) view.getTag(R.id.tab_position_tag);
        // Views without a position tag are ignored; onTabClicked is told whether the clicked
        // position equals the pager's previous item.
        if (position != null) {
            Fragment fragment = pagerAdapter != null ? pagerAdapter.getFragment(
                    position) : null;
            if (fragment instanceof TabFragment) {
                ((TabFragment) fragment)
                        .onTabClicked(viewPager.getPreviousItem() == position);
            }
        }
    }

    /**
     * Does nothing for a null activity; otherwise it sends the action and item on the local bus,
     * heard by the receiver registered in onResume.
     */
    public static void broadcastItemEvent(final Activity activity, String action,
            PrototypeItem item) {
        if (activity != null) {
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_PROTOTYPE_ITEM, item);
            LocalBroadcastManager.getInstance(activity)
                    .sendBroadcast(intent);
        }
    }

    /**
     * Uses the pager's current item when the pager exists; before onCreate sets it, compares with
     * the remembered tab.
     */
    public final boolean isCurrentTab(int position) {
        boolean current = true;
        if (viewPager != null) {
            current = viewPager.getCurrentItem() == position;
        } else if (this.currentTab != position) {
            current = false;
        }
        return current;
    }

}
