package com.ixletec.protostyle.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ixletec.protostyle.AuthenticatedInputProvider;
import com.ixletec.protostyle.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads remote (http, https) images as bitmaps. A host that has a signed-in session is read
 * through that session, so that its credentials go along. Width and height above 0 let the image
 * be decoded downsampled, no smaller than that size; 0 keeps its own size.
 */
public class PXURLBitmapLoader {

    private static final PXBitmapDownloader DOWNLOADER = new SessionBitmapDownloader();

    /**
     * Loads the bitmap on a pool thread and reports it on the UI thread.
     */
    public static void loadBitmap(Uri uri, int width, int height, LoadingCallback<Bitmap> callback) {
        loadBitmap(uri, width, height, callback, false);
    }

    /**
     * @param loadSynchronously true to load on the calling thread (not the UI thread) and report
     *                          before returning
     */
    public static void loadBitmap(Uri uri, int width, int height, LoadingCallback<Bitmap> callback,
            boolean loadSynchronously) {
        DOWNLOADER.downloadBitmap(uri, width, height, callback, !loadSynchronously);
    }

    private static class SessionBitmapDownloader implements PXBitmapDownloader {

        @Override
        public void downloadBitmap(final Uri url, final int w, final int h, final LoadingCallback<Bitmap> callback,
                boolean async) {
            if (!async) {
                deliver(url, w, h, callback);
                return;
            }
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    Throwable error = null;
                    try {
                        bitmap = download(url, w, h);
                    } catch (Exception e) {
                        error = e;
                    }
                    final Bitmap result = bitmap;
                    final Throwable failure = error;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure != null) {
                                callback.onError(failure);
                            } else {
                                callback.onLoaded(result);
                            }
                        }
                    });
                }
            });
        }

        private static void deliver(Uri url, int w, int h, LoadingCallback<Bitmap> callback) {
            Bitmap bitmap;
            try {
                bitmap = download(url, w, h);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onLoaded(bitmap);
        }

        private static Bitmap download(Uri uri, int w, int h) throws Exception {
            URL url = new URL(uri.toString());
            AuthenticatedInputProvider provider = SessionManager.getAuthenticatedInputProvider(url.getHost());
            InputStream in = (provider != null) ? provider.getInputStream(url) : url.openStream();
            byte[] data;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                data = out.toByteArray();
            } finally {
                IOUtil.quietClose(in);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (w > 0 && h > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, w, h);
                options.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                throw new IOException("Not an image: " + uri);
            }
            return bitmap;
        }

        /**
         * The largest power of two that keeps the image at least w by h, e.g. 1000x800 for 200x200
         * gives 4 (250x200).
         */
        private static int getSampleSize(int width, int height, int w, int h) {
            int sampleSize = 1;
            while (width / (sampleSize * 2) >= w && height / (sampleSize * 2) >= h) {
                sampleSize *= 2;
            }
            return sampleSize;
        }
    }
}
