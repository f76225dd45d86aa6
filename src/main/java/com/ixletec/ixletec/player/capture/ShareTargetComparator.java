package com.ixletec.ixletec.player.capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

/**
 * Orders share targets by their label, ignoring case; apps with the same label stay apart by their
 * package and activity names.
 */
public class ShareTargetComparator implements Comparator<ResolveInfo> {

    private final PackageManager packageManager;

    public ShareTargetComparator(Context context) {
        this.packageManager = context.getPackageManager();
    }

    @Override
    public int compare(ResolveInfo a, ResolveInfo b) {
        int result = String.valueOf(a.loadLabel(this.packageManager))
                .compareToIgnoreCase(String.valueOf(b.loadLabel(this.packageManager)));
        if (result == 0) {
            result = a.activityInfo.packageName.compareTo(b.activityInfo.packageName);
        }
        if (result == 0) {
            result = a.activityInfo.name.compareTo(b.activityInfo.name);
        }
        return result;
    }
}
