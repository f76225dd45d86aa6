package com.ixletec.ixletec.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.ixletec.ixletec.player.setting.AccountSettingsActivity;
import com.ixletec.ixletec.player.widget.preferences.SizeUnit;
import com.ixletec.protostyle.AssetsCacheService;
import com.ixletec.protostyle.AuthenticatedInputProvider;
import com.ixletec.protostyle.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The app's asset cache: a folder of files under the cache directory, one per cache key or URL
 * (and size). Downloads go through the session that serves the URL's host, as the markup does;
 * file: URLs and plain paths are read from the app's assets. When the account settings' cache limit
 * is on, each write is followed by removing the oldest files until the folder is within it.
 */
public class AssetsCache implements AssetsCacheService {

    private final Context context;
    private final File dir;

    public AssetsCache(Context context) {
        this.context = context.getApplicationContext();
        this.dir = new File(context.getCacheDir(), "assets");
    }

    @Override
    public void cacheAsset(Bitmap bitmap, String cacheKey, int width, int height) {
        File file = fileFor(cacheKey + "@" + width + "x" + height);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // not cached
        }
        holdToLimit(file);
    }

    @Override
    public void cacheAsset(InputStream is, String url, int width, int height) {
        cacheAsset(is, url + "@" + width + "x" + height);
    }

    @Override
    public void cacheAsset(InputStream is, String cacheKey) {
        try {
            write(is, fileFor(cacheKey));
        } catch (IOException e) {
            // not cached
        }
    }

    @Override
    public File getCachedAssetFile(String cacheKey, int width, int height) {
        return existing(fileFor(cacheKey + "@" + width + "x" + height));
    }

    @Override
    public File getCachedAssetFile(String url) {
        return existing(fileFor(url));
    }

    @Override
    public void cleanCache() {
        File[] files = this.dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Override
    public long getCacheSize(Context context) {
        long size = 0;
        File[] files = this.dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }

    @Override
    public File downloadAssetContent(String url) throws Exception {
        File file = getCachedAssetFile(url);
        if (file != null) {
            return file;
        }
        file = fileFor(url);
        InputStream in = open(url);
        try {
            write(in, file);
        } finally {
            in.close();
        }
        return file;
    }

    private InputStream open(String path) throws Exception {
        URL url;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            return this.context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        if ("file".equals(url.getProtocol())) {
            String file = url.getPath();
            return this.context.getAssets().open(file.startsWith("/") ? file.substring(1) : file);
        }
        AuthenticatedInputProvider provider = SessionManager.getAuthenticatedInputProvider(url.getHost());
        return (provider != null ? provider : SessionManager.getSession()).getInputStream(url);
    }

    private void write(InputStream in, File file) throws IOException {
        File tmp = File.createTempFile("part", null, this.dir);
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            if (!file.exists()) {
                throw new IOException("Cannot write " + file);
            }
        }
        holdToLimit(file);
    }

    /**
     * Removes the oldest files until the cache is within the limit (MB, default 500) while the
     * limit is on (default on). The file just written stays, as its caller reads it next, and so
     * do other writes' part files.
     */
    private void holdToLimit(File written) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (!prefs.getBoolean(AccountSettingsActivity.cacheLimitEnabledKey, true)) {
            return;
        }
        long limit = prefs.getInt(AccountSettingsActivity.cacheSizeLimitKey, 500) * SizeUnit.MB.bytes;
        File[] files = this.dir.listFiles();
        if (files == null) {
            return;
        }
        long size = getCacheSize(this.context);
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (size <= limit) {
                break;
            }
            long length = f.length();
            if (!f.equals(written) && !f.getName().startsWith("part") && f.delete()) {
                size -= length;
            }
        }
    }

    private static File existing(File file) {
        return file.exists() ? file : null;
    }

    private File fileFor(String key) {
        this.dir.mkdirs();
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format(Locale.US, "%02x", b));
            }
            int dot = key.lastIndexOf('.');
            if (dot > key.lastIndexOf('/') && key.length() - dot <= 5) {
                name.append(key.substring(dot));
            }
            return new File(this.dir, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
