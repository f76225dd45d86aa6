package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixletec.ixletec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of tabs over a view pager, one tab per page, titled with the adapter's page titles. A tab
 * click first selects its page, then calls every listener in clickListeners with the tab view.
 */
public class SlidingTabLayout extends HorizontalScrollView implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /** Layout of one tab, and the id of its title text inside it (set before setViewPager). */
    public int tabLayoutId;
    public int tabTextId;
    public final List<View.OnClickListener> clickListeners = new ArrayList<View.OnClickListener>();

    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Builds the tabs anew from the pager's adapter. */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        viewPager.setOnPageChangeListener(this);
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tab = inflater.inflate(tabLayoutId, tabStrip, false);
            ((TextView) tab.findViewById(tabTextId)).setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            tab.setTag(R.id.tab_position_tag, Integer.valueOf(i));
            tab.setOnClickListener(this);
            tabStrip.addView(tab);
        }
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onClick(View tab) {
        viewPager.setCurrentItem((Integer) tab.getTag(R.id.tab_position_tag), isSmoothScrollingEnabled());
        for (View.OnClickListener listener : new ArrayList<View.OnClickListener>(clickListeners)) {
            listener.onClick(tab);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
