package com.ixletec.protostyle.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

public abstract class PermissionUtil {

  /**
   * Check that all given permissions have been granted by verifying that each entry in the given array is of the value
   * {@link PackageManager#PERMISSION_GRANTED}.
   */
  public static boolean verifyPermissions(int[] grantResults) {
    boolean verified = false;

    // An empty results array yields false, not true.
    if (grantResults.length >= 1) {
      verified = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          verified = false;
          break;
        }
      }
    }

    return verified;
  }

  public static boolean isGranted(Context context, String permission) {
    return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Does nothing when permissions is null or empty. The snackbar stays until dismissed, and the
   * request is sent only when the user taps OK.
   */
  public static void requestPermissions(final Activity activity, View layout, String rationale, final int requestCode,
      final String[] permissions) {
    if (permissions != null && permissions.length > 0) {
      // Only the first permission decides whether the rationale is shown.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
        // Show the rationale first and request the permissions once the user confirms.
        Snackbar
            .make(layout, rationale, Snackbar.LENGTH_INDEFINITE)
            .setAction(android.R.string.ok,
                new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                  }
                })
            .show();
      } else {
        // Otherwise, immediately request the permission.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
      }
    }
  }



}
