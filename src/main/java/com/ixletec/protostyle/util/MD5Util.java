package com.ixletec.protostyle.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** MD5 digests of strings. */
public class MD5Util {

    /**
     * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters.
     *
     * @return the digest, or null when s is null or MD5 is not available
     */
    public static String md5Hex(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // The caller logs the failure.
            return null;
        }
    }
}
