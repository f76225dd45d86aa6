package com.ixletec.ixletec.player;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletec.ixletec.player.model.PrototypeItem;

/**
 * Hands the item broadcasts of TabsActivity on to each of its tab pages.
 */
public class ItemEventReceiver extends BroadcastReceiver {

    private final TabsActivity activity;

    public ItemEventReceiver(TabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TabsPagerAdapter adapter = TabsActivity.getPagerAdapter(activity);
        if (adapter != null) {
            PrototypeItem item = intent.getParcelableExtra(TabsActivity.EXTRA_PROTOTYPE_ITEM);
            for (Fragment fragment : adapter.fragments) {
                if (fragment instanceof TabFragment) {
                    ((TabFragment) fragment).onItemEvent(intent.getAction(), item);
                }
            }
        }
    }
}
