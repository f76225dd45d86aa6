// Stand-in for Google Play services' Wearable API (not served as a jar): the in-process data
// layer that the phone player and the watch screen share.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");

    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
