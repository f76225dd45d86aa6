/*
 * Serves the XML document and image assets of a read-only SQLite file. It opens the database in
 * start() and closes it in end(), so getXML() and getAsset() need a started session. getXML()
 * returns the body of the first row of the xmls table. getAsset() uses the last path segment of
 * the asset URI as the row id and asks getBlobLength() for the size of that row's data column. It
 * then reads the whole blob in one query, or above one megabyte copies it slice by slice with
 * substr() queries into one array, and decodes the result into a bitmap. Setting a host only logs
 * a warning.
 */
package com.ixletec.protostyle.session;

import android.accounts.Account;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.util.Locale;

/**
 * Read-only session backed by a SQLite ".ixletec" file holding the XML and image assets.
 */
public class FileSession extends AbstractSession {

    private static final String TAG = FileSession.class.getSimpleName();

    private static final int ONE_MEGABYTE = 1024 * 1024;

    /**
     * Table names, column names and SQL templates. The format templates take the column and table
     * names, plus the 1-based start and the length for substr.
     */
    private static String // static start
    ACCOUNT_ID = "ixletec@file",

    XMLS_TABLE = "xmls",

    ASSETS_TABLE = "assets",

    ID_WHERE_CLAUSE = "id LIKE ?",

    BODY_COLUMN = "body",

    DATA_COLUMN = "data",

    SELECT_BLOB_LENGTH = "SELECT length(%s) FROM %s WHERE id LIKE ?",

    SELECT_SUBSTR_BLOB = "SELECT substr(%s, %d, %d) FROM %s WHERE id LIKE ?";// static end

    /**
     * Three parts joined by dots, then the ".ixletec" extension, e.g. "a.b.c.ixletec".
     */
    public static String FILE_NAME_FORMAT = "%s.%s.%s.ixletec";

    /**
     * Path handed to SQLiteDatabase.openDatabase; the File constructor passes null for a null
     * file.
     */
    private String filePath;

    /**
     * Opened read-only in start() and closed in end(); it is null before start().
     */
    private SQLiteDatabase database;

    public FileSession(String filePath) {
        this.filePath = filePath;
        setId(ACCOUNT_ID);
    }

    public FileSession(File file) {
        this(file != null ? file.getAbsolutePath() : null);
    }

    @Override
    public void setHost(String host) {
        ProtostyleLog.w(TAG, "A call was made to set a host on a Ixletec file session");
    }

    @Override
    public void start() {
        database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
        super.start();
    }

    @Override
    public void end() {
        // Clears the id before closing, so the session no longer reports the file account id after
        // it ends.
        setId(null);
        IOUtil.quietClose(database);
        super.end();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getURIScheme() {
        return "file";
    }

    @Override
    public Account getAccount() {
        return null;
    }

    @Override
    public boolean canCache() {
        return false;
    }

    @Override
    public String getAvatarURL() {
        return null;
    }

    @Override
    public boolean isSupportingComments() {
        return false;
    }

    /* Data Providers */
    public String getXML() {
        Cursor c = null;
        String xml = null;

        try {
            c = database.query(XMLS_TABLE, new String[] { BODY_COLUMN }, null, null, null, null,
                    null);

            // Only the first row is read. An empty table or any query error yields null, and
            // errors are logged rather than thrown.
            if (c.moveToFirst()) {
                xml = c.getString(0);
            }
        }
        catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error reading the Ixletec file XML");
        }
        finally {
            IOUtil.quietClose(c);
        }

        return xml;
    }

    @Override
    public boolean isPollingEnabled() {
        return false;
    }

    public RequestHandler.Result getAsset(Uri assetUri) {
        RequestHandler.Result asset = null;

        if (assetUri != null) {
            Cursor c = null;
            // The id is compared with LIKE, so % and _ inside it act as wildcards.
            String id = assetUri.getLastPathSegment();

            try {
                // A missing row or a failed length query returns -1, which takes the single-query
                // branch below. That branch finds no row and leaves asset null.
                int blobLength = getBlobLength(id);
                // Large blobs are read in slices so no single column value fetched exceeds
                // ONE_MEGABYTE bytes.
                if (blobLength > ONE_MEGABYTE) {
                    byte[] data = new byte[blobLength];
                    int currentStart = 0;
                    String statement = null;
                    byte[] chunk = null;

                    while (currentStart < blobLength) {
                        // For a 2621440-byte blob, this reads 1048576 bytes from position 1, then
                        // 1048576 from position 1048577, then the remaining 524288 from position
                        // 2097153: three queries in all.
                        int thisChunk = Math.min(ONE_MEGABYTE, blobLength - currentStart);

                        // sqlite indexes are 1-based...
                        statement = String.format(Locale.ENGLISH, SELECT_SUBSTR_BLOB, DATA_COLUMN,
                                currentStart + 1, thisChunk, ASSETS_TABLE);

                        c = database.rawQuery(statement, new String[] { id });
                        if (c.moveToNext()) {
                            chunk = c.getBlob(0);
                            // Copies chunk.length bytes at currentStart; the offset then advances
                            // by thisChunk, the size that was requested.
                            System.arraycopy(chunk, 0, data, currentStart, chunk.length);
                            currentStart += thisChunk;
                        }
                        else {
                            // Thrown so that the catch below logs it and the method returns null
                            // instead of a partly filled image.
                            throw new IllegalStateException(
                                    "Cursor had no records when reading a BLOB chunks");
                        }

                        // Each chunk's cursor is closed before the next query reuses c; the
                        // finally block closes the last cursor when the loop exits early.
                        IOUtil.quietClose(c);
                    }

                    asset = new RequestHandler.Result(BitmapFactory.decodeByteArray(data, 0, data.length),
                            Picasso.LoadedFrom.DISK);
                }
                else {
                    c = database.query(ASSETS_TABLE, new String[] { DATA_COLUMN }, ID_WHERE_CLAUSE,
                            new String[] { id }, null, null, null);

                    if (c.moveToFirst()) {
                        byte[] data = c.getBlob(0);
                        asset = new RequestHandler.Result(BitmapFactory.decodeByteArray(data, 0, data.length),
                                Picasso.LoadedFrom.DISK);
                    }
                }
            }
            catch (Exception e) {
                // Any query or decode failure is logged and leaves asset null.
                ProtostyleLog
                        .e(TAG, e, "Error reading an asset for %s", assetUri.toString());
            }
            finally {
                IOUtil.quietClose(c);
            }
        }

        return asset;
    }

    private int getBlobLength(String id) {
        Cursor c = null;
        try {
            c = database.rawQuery(
                    String.format(Locale.ENGLISH, SELECT_BLOB_LENGTH, DATA_COLUMN, ASSETS_TABLE),
                    new String[] { id });
            if (c.moveToFirst()) {
                // SQLite's length() of a blob is its byte count.
                return c.getInt(0);
            }
        }
        catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error querying for BLOB length");
        }
        finally {
            IOUtil.quietClose(c);
        }

        return -1;
    }
}
