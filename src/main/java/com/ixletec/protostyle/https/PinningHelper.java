package com.ixletec.protostyle.https;

import android.content.Context;

import com.ixletec.protostyle.R;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.HttpParams;

/**
 * A simple class that allows creation of a "pinned" HTTP client that:
 * <ul>
 * <li>Accepts only specified keys for a given server</li>
 * <li>Allows cookie storage</li>
 * </ul>
 */
public class PinningHelper
{
    // //////////////////////////////////////////////////////////////
    // Constants

    private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * 30000, three times the connection timeout; changing CONNECTION_TIMEOUT scales this too.
     */
    private static final int SOCKET_TIMEOUT = CONNECTION_TIMEOUT * 3;

    private static final int HTTP_PORT = 80;

    private static final int HTTPS_PORT = 443;

    private static String STORE_PASS = "KEYSTORE_PASSWORD_PLACEHOLDER";

    /**
     * Derived once at class load; only setKeystorePass changes which password later pinned clients
     * use.
     */
    private static char[] STORE_PASS_CHARS = STORE_PASS.toCharArray();

    // //////////////////////////////////////////////////////////////
    // Static methods

    /**
     * Get a new HttpClient that does basic pinning. Uses the default keystore
     * resource.
     * 
     * @param context
     *            - the current context
     * @param httpParams
     *            - the http connection parameters
     * @return a new HttpClient
     * @throws SecurityException
     * @throws IOException
     */
    public static AbstractHttpClient getPinnedHttpClient(Context context, HttpParams httpParams)
        throws SecurityException, IOException
    {
        return getPinnedHttpClient(context, R.raw.keystore, httpParams);
    }

    /**
     * Get a new HttpClient that does basic pinning. Uses the passed in keystore
     * and the password defined here.
     * 
     * @param context
     *            - the current context
     * @param serverCertsResourceId
     *            - the resource that defines the certs to accept
     * @param httpParams
     *            - the http connection parameters
     * @return a new HttpClient
     * @throws SecurityException
     * @throws IOException
     */
    public static AbstractHttpClient getPinnedHttpClient(Context context, int serverCertsResourceId,
        HttpParams httpParams) throws SecurityException,
        IOException
    {
        try
        {
            // Each call builds a new client with its own empty cookie store, so cookies are never
            // shared between clients.
            HttpClientBuilder clientBuilder = new HttpClientBuilder()
                .setConnectionTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .setHttpPort(HTTP_PORT)
                .setHttpsPort(HTTPS_PORT)
                .setCookieStore(new BasicCookieStore())
                .pinCertificates(context.getResources(), serverCertsResourceId, STORE_PASS_CHARS);
            
            return clientBuilder.build();
        }
        catch (CertificateException e)
        {
            // Keystore and certificate failures are wrapped in the unchecked SecurityException, so
            // only IOException stays declared.
            throw new SecurityException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SecurityException(e);
        }
        catch (KeyStoreException e)
        {
            throw new SecurityException(e);
        }
    }

    /**
     * The array reference is stored as given, so later edits to it by the caller affect every
     * client built afterwards.
     */
    protected static void setKeystorePass(char[] pass)
    {
        STORE_PASS_CHARS = pass;
    }

}
