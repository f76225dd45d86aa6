package com.ixletec.ixletec.player;

import com.ixletec.ixletec.player.model.PrototypeItem;

/**
 * A page of TabsActivity that hears about clicks on its tab and about item events.
 */
public interface TabFragment {

    /** Called after a click on this page's tab; reselected is true when it was the current tab. */
    void onTabClicked(boolean reselected);

    /** One of the TabsActivity.ACTION_* broadcasts, with its item (null for a refresh). */
    void onItemEvent(String action, PrototypeItem item);
}
