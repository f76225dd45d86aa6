package com.ixletec.freestyle.cg.paint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;

import com.ixletec.protostyle.AssetsCacheService;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * A paint that fills with the image at a URL.
 */
public class PXImagePaint implements PXPaint {

    private static final String TAG = PXImagePaint.class.getSimpleName();

    private final Uri imageUrl;

    public PXImagePaint(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean isAsynchronous() {
        String scheme = imageUrl.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Raster images decode to bitmaps; vector images (SVG) are drawn as pictures. */
    public boolean canLoadAsBitmap() {
        return !imageUrl.toString().toLowerCase(Locale.US).endsWith(".svg");
    }

    /** The image scaled to the bounds, or at its own size when the bounds are empty. */
    public Bitmap bitmapForBounds(Rect bounds) {
        Bitmap bitmap = decode();
        if (bitmap != null && bounds != null && bounds.width() > 0 && bounds.height() > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bounds.width(), bounds.height(), true);
        }
        return bitmap;
    }

    /** A picture of the image within the bounds; empty when the image cannot be decoded. */
    public Picture imageForBounds(Rect bounds) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(Math.max(1, bounds.width()), Math.max(1, bounds.height()));
        Bitmap bitmap = decode();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, null);
        }
        picture.endRecording();
        return picture;
    }

    private Bitmap decode() {
        String url = imageUrl.toString();
        try {
            // A saved file's images are in the file.
            if (SessionManager.getSession() instanceof FileSession) {
                RequestHandler.Result asset = ((FileSession) SessionManager.getSession()).getAsset(imageUrl);
                return asset != null ? asset.getBitmap() : null;
            }
            AssetsCacheService cacheService = Protostyle.getInstance().getAssetsCacheService();
            if (cacheService != null) {
                File file = cacheService.downloadAssetContent(url);
                if (file != null) {
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
            if (imageUrl.getScheme() == null) {
                return BitmapFactory.decodeFile(url);
            }
            InputStream stream = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Cannot load image '%s'", url);
            return null;
        }
    }
}
