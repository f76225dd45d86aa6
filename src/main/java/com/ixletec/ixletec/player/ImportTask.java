package com.ixletec.ixletec.player;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixletec.ixletec.player.model.PrototypeItem;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.SavedPrototypeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a picked prototype file into the app's storage and announces it as an added item. A
 * file whose name is not a saved-prototype name gets one, with the source "local".
 */
public class ImportTask extends AsyncTask<Intent, Void, PrototypeItem> {

    private static final String TAG = ImportTask.class.getSimpleName();

    private final TabsActivity activity;

    public ImportTask(TabsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected PrototypeItem doInBackground(Intent... intents) {
        Uri uri = intents[0].getData();
        if (uri == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        if (SavedPrototypeUtil.getPrototypeID(name) == null) {
            name = String.format(Locale.ENGLISH, FileSession.FILE_NAME_FORMAT, "local",
                    Long.toString(System.currentTimeMillis(), 36), Uri.encode(name));
        }
        File file = new File(IxletecApplication.getInstance().getStorageDir(), name);
        InputStream in = null;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            in = activity.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error importing " + uri);
            return null;
        } finally {
            IOUtil.quietClose(in);
            IOUtil.quietClose(out);
        }
        return PrototypeItem.fromFile(file);
    }

    @Override
    protected void onPostExecute(PrototypeItem item) {
        if (item != null) {
            TabsActivity.broadcastItemEvent(activity, TabsActivity.ACTION_ITEM_ADDED, item);
        }
    }
}
