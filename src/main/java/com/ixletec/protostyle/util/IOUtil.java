package com.ixletec.protostyle.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** Various utility methods used for stream processing. */
public class IOUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     *
     * @return the text, or null when the stream is null
     */
    public static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            quietClose(in);
        }
    }

    /**
     * Closes the given object, ignoring null and any exception thrown while closing.
     */
    public static void quietClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Nothing to do: the object is released as far as it can be.
            }
        }
    }
}
