/*
 * Fetches a bitmap from a URI at a requested size, reporting through a callback.
 */
package com.ixletec.protostyle.util;

import android.graphics.Bitmap;
import android.net.Uri;

public interface PXBitmapDownloader
{

	void downloadBitmap(Uri url, int w, int h, LoadingCallback<Bitmap> callback, boolean async);

}
