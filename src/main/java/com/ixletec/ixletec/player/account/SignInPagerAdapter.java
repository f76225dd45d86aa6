/*
 * Supplies the five sign-in fragments to a ViewPager and batches their fragment work:
 * instantiateItem and destroyItem add, attach or detach fragments in one shared transaction, and
 * finishUpdate commits it and runs it at once. Pages are tagged by position, so instances restored
 * with the activity are found again instead of duplicated. It also listens for page changes to
 * hide the keyboard and refresh the cloud page's server.
 */
package com.ixletec.ixletec.player.account;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The five sign-in pages: 0 welcome (desktops found nearby), 1 server choice, 2 cloud sign-in,
 * 3 a desktop's address, 4 waiting for the desktop to accept the device. The pages live as long
 * as the activity, so what was entered stays; pages out of reach are detached.
 */
public class SignInPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private static final String TAG_FORMAT = "sign_in_page_%d";

    /**
     * Public and indexed by page number; SignInHandler casts index 4 to ApprovalFragment, so the
     * order set in the constructor must not change.
     */
    public final Fragment[] fragments = new Fragment[5];

    private final SignInActivity activity;

    private final FragmentManager fragmentManager;

    private FragmentTransaction transaction;

    public SignInPagerAdapter(SignInActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        for (int i = 0; i < fragments.length; i++) {
            // Pages the system restored with the activity are reused
            fragments[i] = fragmentManager.findFragmentByTag(String.format(TAG_FORMAT, i));
        }
        if (fragments[0] == null) fragments[0] = new WelcomeFragment();
        if (fragments[1] == null) fragments[1] = new ServerFragment();
        if (fragments[2] == null) fragments[2] = new CloudSignInFragment();
        if (fragments[3] == null) fragments[3] = new ManualEntryFragment();
        if (fragments[4] == null) fragments[4] = new ApprovalFragment();
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = fragments[position];
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            // Only on first use: the tag, such as sign_in_page_3, is what the constructor looks up
            // after a restore.
            transaction.add(container.getId(), fragment, String.format(TAG_FORMAT, position));
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detaching rather than removing keeps the fragment and what it holds, so instantiateItem
        // can attach it again.
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the commit now so each added fragment has its view before the pager calls
            // isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void onPageSelected(int position) {
        activity.hideKeyboard();
        if (position == 2) {
            // The server may have changed on page 1
            ((CloudSignInFragment) fragments[2]).showServer();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
