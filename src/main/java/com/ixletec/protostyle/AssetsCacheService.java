/*
 * Defines the operations an asset cache offers: storing bitmaps or streams under a key, optionally
 * with a width and height, finding the cached file again, clearing the cache, reporting its size
 * and downloading a URL's content.
 */
package com.ixletec.protostyle;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;

public interface AssetsCacheService {
    void cacheAsset(Bitmap bitmap, String cacheKey, int width, int height);

    void cacheAsset(InputStream is, String url, int width, int height);

    void cacheAsset(InputStream is, String cacheKey);

    File getCachedAssetFile(String cacheKey, int width, int height);

    File getCachedAssetFile(String url);

    void cleanCache();

    long getCacheSize(Context context);

    File downloadAssetContent(String url) throws Exception;
}
