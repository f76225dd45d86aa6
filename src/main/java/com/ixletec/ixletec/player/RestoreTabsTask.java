package com.ixletec.ixletec.player;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Reads the saved tabs state off the main thread. If the pager adapter exists by then it gets the
 * state at once; otherwise TabsActivity applies it when it creates the adapter.
 */
public class RestoreTabsTask extends AsyncTask<Void, Void, Parcelable> {

    private final TabsActivity activity;
    private final Bundle bundle;

    public RestoreTabsTask(TabsActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    protected Parcelable doInBackground(Void... params) {
        return bundle.getParcelable(TabsActivity.getStateKey());
    }

    @Override
    protected void onPostExecute(Parcelable state) {
        TabsActivity.setSavedState(activity, state);
        TabsPagerAdapter adapter = TabsActivity.getPagerAdapter(activity);
        if (adapter != null && state != null) {
            adapter.restoreTabsState(state, activity.getClassLoader());
            TabsActivity.setSavedState(activity, null);
        }
    }
}
