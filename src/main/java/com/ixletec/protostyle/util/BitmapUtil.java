package com.ixletec.protostyle.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.wearable.Asset;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.ixletec.freestyle.cg.paint.PXImagePaint;
import com.ixletec.freestyle.cg.paint.PXPaint;
import com.ixletec.freestyle.styling.parsing.PXStylesheetLexeme;
import com.ixletec.freestyle.styling.parsing.PXValueParser;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.view.ProtostyleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Utilities for dealing with bitmaps. */
public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();

    // Extra capacity reserved beyond the path length when building a cache key
    private static final int KEY_PADDING = 50;
    // Thread safe StringBuilder used to create cache keys
    private static final StringBuilder KEY_BUILDER = new StringBuilder();

    public static final double SCREEN_PIXEL_COUNT;
    static {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        SCREEN_PIXEL_COUNT = displayMetrics.heightPixels * displayMetrics.widthPixels;
    }

    private static final Set<String> SUPPORTED_REMOTE_PROTOCOLS;
    static {
        SUPPORTED_REMOTE_PROTOCOLS = new HashSet<String>(
            Arrays.asList(new String[]{"http", "https"}));
    }

    /**
     * Generate a cache key for the resource located by the specified URI and bound to the
     * specified size
     */
    public static String createCacheKey(Uri uri, int width, int height) {
        if (uri != null) {
            return createCacheKey(uri.toString(), width, height);
        }

        return "";
    }

    /**
     * Generate a cache key for the resource located by the specified path and bound to the
     * specified size
     */
    public static String createCacheKey(String path, int width, int height) {
        // Normalize if needed.
        if (path.startsWith("url")) {
            int startTag = path.indexOf("'");
            int lastTag = path.lastIndexOf("'");

            if (startTag > -1 && lastTag != startTag) {
                // Remove "url('').
                path = path.substring(startTag + 1, lastTag).trim();
            }
        }

        synchronized (KEY_BUILDER) {
            if (path != null) {
                KEY_BUILDER.ensureCapacity(path.length() + KEY_PADDING);
                KEY_BUILDER.append(path).append('\n');

                if (width > 0 && height > 0) {
                    KEY_BUILDER.append("resize:").append(width).append('x').append(height)
                        .append('\n');
                }
            }

            // Capture the path/size information
            String key = KEY_BUILDER.toString();
            // Clear for next use
            KEY_BUILDER.setLength(0);
            return key;
        }
    }

    /**
     * Loads the bitmap found at the specified path asynchronously and constrains the result to fit
     * within the specified size
     *
     * @param size The size of the view that will display the bitmap
     * @param imageURL The location of the bitmap
     * @param callback The callback invoked when the bitmap is loaded
     */
    public static void getBitmap(Size size, String imageURL, LoadingCallback<Bitmap> callback) {
        getBitmap(size, imageURL, callback, false);
    }

    /**
     * Loads the bitmap found at the specified path and constrains the result to fit within the
     * specified size
     *
     * @param size The size of the view that will display the bitmap
     * @param imageURL The location of the bitmap
     * @param callback The callback invoked when the bitmap is loaded
     * @param loadSynchronously True if the bitmap should be loaded synchronously
     */
    public static void getBitmap(Size size, String imageURL, LoadingCallback<Bitmap> callback,
        boolean loadSynchronously) {
        Uri uri = Uri.parse(imageURL);
        String protocol = uri.getScheme();

        if (protocol != null && SUPPORTED_REMOTE_PROTOCOLS.contains(protocol.toLowerCase(Locale.US))) {
            PXURLBitmapLoader.loadBitmap(
                uri, (int) size.width, (int) size.height, callback, loadSynchronously);
        } else {
            callback.onError(new IllegalArgumentException("Not a remote image: " + imageURL));
        }
    }

    /**
     * Sets the value of the view's background to the image specified by the given URL
     *
     * @param view The view to set the background on
     * @param imagePath The view's background
     * @param filterId The view's filter
     */
    public static void setBackground(View view, String imagePath, String filterId) {
        // We use the background image view rather than the actual view itself if we're dealing with
        // a ProtostyleImageView, to ensure the image is always on the bottom.
        if (view instanceof ProtostyleImageView) {
            view = ((ProtostyleImageView) view).getBackgroundImageView();
        }

        // Clear the background
        if (StringUtil.isEmpty(imagePath)) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else {
                Drawable background = view.getBackground();

                if (background instanceof LayerDrawable) {
                    PXDrawableUtil.setBackgroundDrawable(
                        view, ((LayerDrawable) background).getDrawable(0));
                } else {
                    PXDrawableUtil.setBackgroundDrawable(view, null);
                }
            }
        } else {
            final Uri uri = Uri.parse(imagePath);
            String protocol = uri.getScheme();
            final Rect rect = new Rect(0, 0, 0, 0);
            int viewSize = view.getWidth();

            // Only constrain the image to the view's size when down-sampling a FIT_XY image view
            if (Protostyle.getInstance().isDownsamplingEnabled() && view instanceof ImageView) {
                if (((ImageView)view).getScaleType() == ImageView.ScaleType.FIT_XY) {
                    rect.right = viewSize > 0 ? viewSize : ViewUtil.getWidth(view);
                    viewSize = view.getHeight();
                    rect.bottom = viewSize > 0 ? viewSize : ViewUtil.getHeight(view);
                }
            }

            // Check for remote URI.
            if (protocol != null && SUPPORTED_REMOTE_PROTOCOLS.contains(protocol.toLowerCase(Locale.US))) {
                // Check for GIFs to load as special case
                final View imageView = view;

                if (loadAsGif(imageView, imagePath)) {
                    // Load the GIF directly
                    loadGif(null, imagePath, rect, (ImageView)imageView, true);
                } else {
                    // Load the remote bitmap asynchronously.
                    PXURLBitmapLoader.loadBitmap(uri, rect.width(), rect.height(),
                        new LoadingCallback<Bitmap>() {
                        @Override
                        public void onError(Throwable error) {
                            ProtostyleLog.e(TAG, error, "Error while setting a remote image");
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            Bitmap finalBitmap = applyFilter(imageView, bitmap, filterId);
                            PXDrawableUtil.setBackground(imageView, finalBitmap, true);
                        }
                    });
                }
            } else {
                if (!imagePath.startsWith("url(")) {
                    // Auto-wrap
                    imagePath = String.format("url('%s')", imagePath);
                }

                setBackground(imagePath, rect, view, filterId);
            }
        }
    }

    private static Bitmap applyFilter(View view, Bitmap srcBitmap, String filterId) {
        Bitmap finalBitmap = srcBitmap;

        if (filterId != null && view != null && srcBitmap != null) {
            FilterElement filter =
                AnimationManager.getInstance().getFilter(filterId);

            if (filter != null) {
                filter.setFilterItem(view, srcBitmap);
                finalBitmap = filter.applyToBitmap(view, srcBitmap);
            }
        }

        return finalBitmap;
    }

    /** Sets the view's background to the image from the string */
    public static void setBackground(String imagePath, Rect rect, View view, String filterId) {
        List<PXStylesheetLexeme> lexemes = PXValueParser.lexemesForSource(imagePath);

        // Do nothing if we don't have a valid path.
        if (CollectionUtil.isEmpty(lexemes)) {
            return;
        }

        PXValueParser parser = new PXValueParser();
        PXPaint paint = parser.parsePaint(lexemes);
        // Only image paints are handled.
        if (paint instanceof PXImagePaint) {
            final String resolvedPath = ((PXImagePaint)paint).getImageUrl().toString();

            if (paint.isAsynchronous()) {
                // Add download item to notifier.
                Protostyle.getDownloadNotifier().addDownloadItem(
                    imagePath, ResourceDownloadNotifier.DownloadType.IMAGE);

                if (loadAsGif(view, resolvedPath)) {
                    loadGif(imagePath, resolvedPath, rect, (ImageView)view, true);
                } else {
                    // Load image asynchronously.
                    AsyncBackgroundTask bitmapTask = new AsyncBackgroundTask(
                        (PXImagePaint)paint, rect, new WeakReference<View>(view), imagePath,
                        filterId);
                    bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            } else {
                if (loadAsGif(view, resolvedPath)) {
                    loadGif(imagePath, resolvedPath, rect, (ImageView)view, false);
                } else {
                    // Synchronously load the bitmap and apply the updated image
                    Bitmap bitmap = getBitmap(view, rect, (PXImagePaint)paint, filterId);
                    PXDrawableUtil.setBackground(view, bitmap, true);
                }
            }
        }
    }

    /** Calls to update a view's background image to be the bitmap specified. */
    public static void setBackground(View view, Bitmap bitmap, String filterId) {
        // We use the background image view rather than the actual view itself if we're dealing with
        // a ProtostyleImageView, to ensure the image is always on the bottom.
        if (view instanceof ProtostyleImageView) {
            view = ((ProtostyleImageView) view).getBackgroundImageView();
        }

        Bitmap finalBitmap = applyFilter(view, bitmap, filterId);
        PXDrawableUtil.setBackground(view, finalBitmap, true);
    }

    // Returns if this imageView has a bitmap intended to be a GIF
    private static boolean loadAsGif(View view, String imagePath) {

        // Check if this is a GIF.
        boolean loadAsGif = false;

        if (view instanceof ImageView) {
            loadAsGif = imagePath.toLowerCase(Locale.US).endsWith(".gif");
        }

        return loadAsGif;
    }

    // Loads and assigns the GIF to the provided ImageView using given parameters.
    private static void loadGif(final String originalPath, final String resolvedPath, Rect rect,
        ImageView imageView, boolean asynchronous) {
        GifImageViewLoader.load(imageView, resolvedPath, rect, asynchronous,
            new LoadingCallback<GifAnimationDrawable>() {
            @Override
            public void onLoaded(GifAnimationDrawable data) {
                Protostyle.getDownloadNotifier().removeDownloadItem(
                    originalPath, ResourceDownloadNotifier.DownloadType.IMAGE);
            }

            @Override
            public void onError(Throwable error) {
                ProtostyleLog.e(TAG, error, "Error loading GIF asset '%s'.", resolvedPath);
                Protostyle.getDownloadNotifier().removeDownloadItem(
                    originalPath, ResourceDownloadNotifier.DownloadType.IMAGE);
            }
        });
    }

    /** Returns a bitmap from the asset defined by the URL and size. */
    private static Bitmap getBitmap(
        View view, final Rect bounds, final PXImagePaint paint, String filterId) {

        Bitmap bmap;
        Rect scaledBounds = scaleBoundsIfNeeded(bounds);

        if (paint.canLoadAsBitmap()) {
            bmap = paint.bitmapForBounds(scaledBounds);
        } else {
            Picture picture = paint.imageForBounds(scaledBounds);
            bmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmap);
            canvas.translate(-scaledBounds.left, -scaledBounds.top);
            picture.draw(canvas);
        }

        return applyFilter(view, bmap, filterId);
    }

    /**
     * Scales down bounds where the image's pixel count is larger than the pixel count of the screen
     */
    public static Rect scaleBoundsIfNeeded(Rect bounds) {
        double scale = 1.0d;

        if (bounds.width() != 0 && bounds.height() != 0) {
            scale = Math.sqrt(SCREEN_PIXEL_COUNT /
                (bounds.width() * bounds.height()));
        }

        if (scale < 1.0d) {
            ProtostyleLog.i(TAG, "Bitmap too large. Scaling by %f", scale);
            bounds = new Rect(bounds.left, bounds.top,
                (int)(bounds.right * scale),
                (int)(bounds.bottom * scale));
        }

        return bounds;
    }

    /**
     * Creates a background load task that will load an image at the given path, apply the given
     * bounds, then set that as the background of the given view. It will also notify the download
     * notifier when complete.
     */
    private static class AsyncBackgroundTask extends AsyncTask<Void, Void, Bitmap> {

        private PXImagePaint paint;
        private Rect bounds;
        private WeakReference<View> viewRef;
        private String imagePath;
        private String filterId;

        public AsyncBackgroundTask(PXImagePaint paint, Rect bounds, WeakReference<View> viewRef,
            String imagePath, String filterId) {
            this.paint = paint;
            this.bounds = bounds;
            this.viewRef = viewRef;
            this.imagePath = imagePath;
            this.filterId = filterId;
        }

        /** Load the bitmap specified by the URL */
        @Override
        protected Bitmap doInBackground(Void... params) {
            return getBitmap(viewRef.get(), bounds, paint, filterId);
        }

        /** Update the view's background image */
        @Override
        protected void onPostExecute(Bitmap result) {
            View view = viewRef.get();

            if (view != null) {
                PXDrawableUtil.setBackground(view, result, true);
            }

            // Notify we're done downloading this image.
            Protostyle.getDownloadNotifier().removeDownloadItem(
                imagePath, ResourceDownloadNotifier.DownloadType.IMAGE);
        }
    }

    public static Asset createAssetFromBitmap(Bitmap bitmap) {
        Asset asset = null;
        if (bitmap != null) {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                asset = Asset.createFromBytes(stream.toByteArray());
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Failed to save image");
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return asset;
    }

}
