package com.ixletec.protostyle.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Collection of static methods for dealing with data encryption. */
public class CryptoUtil {

    // Constants for encryption
    private static String ALGORITHM = new String(new byte[] {
        80, 66, 69, 87, 73, 84, 72, 83, 72, 65, 50, 53, 54, 65, 78, 68,
        49, 50, 56, 66, 73, 84, 65, 69, 83, 45, 67, 66, 67, 45, 66, 67
    });
    private static String CHARSET = "UTF-8";
    private static final int ITERATIONS = 1001;
    // Salt placeholder
    private static String SALT_STRING = new String(new byte[] {
        48, 48, 48, 48, 48, 48, 48, 48
    });

    private static byte[] DEFAULT_SALT;
    static {
        try {
            DEFAULT_SALT = SALT_STRING.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Salt placeholder
            DEFAULT_SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
            ProtostyleLog.e(
                CryptoUtil.class.getSimpleName(),
                e,
                "Error encoding");
        }
    }

    /** Generates a secret key using the specified password and salt */
    public static SecretKey generateSecret(char[] password, byte[] salt)
        throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Derivation function for computing the KEY using the algorithm
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);

        // Encryption parameters
        KeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);

        return factory.generateSecret(spec);
    }

    /**
     * Generates a salt for encryption based on the device's unique ID (if the context is
     * specified) or a constant default if not.
     */
    private static byte[] generateSalt(Context context) {
        // First see if we can get the Android's ID for the device as a unique "salt"
        if (context != null) {
            String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

            if (!StringUtil.isEmpty(id)) {
                try {
                    return id.getBytes(CHARSET);
                } catch (UnsupportedEncodingException e) {
                    // Constant below is used if id.getBytes(String) throws exception
                }
            }
        }

        // Default salt to be used
        return DEFAULT_SALT;

    }

    /**
     * Encrypts the value using a key that is generated based on the salt and password using PBE
     * algorithm and result is encoded in a Base64 string.
     */
    public static String encrypt(Context context, String value, char[] password) {
        String result = null;

        if (value != null) {
            try {
                byte[] input = value.getBytes(CHARSET);
                SecretKey secret = generateSecret(password, generateSalt(context));

                Cipher cipher = Cipher.getInstance(ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, secret);

                // Encrypt the message
                byte[] encrypted = cipher.doFinal(input);

                // Converts binary data to Base64 string
                result = new String(Base64.encode(encrypted, Base64.NO_WRAP), CHARSET);

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return result;
    }

    /**
     * Decrypts the Base64 encoded value using a key that is generated based on the salt and
     * password using PBE algorithm.
     */
    public static String decrypt(Context context, String value, char[] password) {
        String result = null;

        if (value != null) {
            try {
                byte[] input = value.getBytes(CHARSET);
                // Converts Base64 string to binary data.
                input = Base64.decode(input, Base64.DEFAULT);
                SecretKey secret = generateSecret(password, generateSalt(context));

                Cipher cipher = Cipher.getInstance(ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, secret);

                // Decrypt the ciphertext
                byte[] decrypted = cipher.doFinal(input);

                result = new String(decrypted, CHARSET);
            } catch (BadPaddingException ex) {
                // This is acceptable to return null, which is default anyways.
            } catch (Exception e) {
                ProtostyleLog.e(
                    CryptoUtil.class.getSimpleName(),
                    e,
                    "Decryption error");
            }
        }

        return result;
    }

}
