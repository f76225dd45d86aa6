package com.ixletec.protostyle;

import android.util.Pair;

import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.IxletecConnectException;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Source of connections carrying the session's authentication. Callers pass only the URL, plus any
 * extra headers. Connection and authentication failures are reported as separate checked
 * exceptions so callers can tell a network problem from a credential problem. The payload pair
 * lets callers add the same credentials as HTTP parameters themselves.
 */
public interface AuthenticatedInputProvider {

    /**
     * Creates and returns an input stream for the specified url by adding to it
     * all the necessary authentication parameters and headers.
     * 
     * @param url
     *            The url to connect.
     * @return The input stream.
     * @throws IOException
     * @throws AuthenticationException
     * @throws IxletecConnectException
     */
    InputStream getInputStream(URL url) throws IOException,
                                                AuthenticationException, IxletecConnectException;


    /**
     * Creates and returns an response for the specified url by adding to it
     * all the necessary authentication parameters and headers.
     * 
     * @param url
     *            The url to connect.
     * @param extraHeaders
     *            Additional name-value pairs for the request.
     * @return The Response object.
     * @throws IOException
     * @throws AuthenticationException
     * @throws IxletecConnectException
     */
    Response getResponse(URL url, List<Pair<String,String>> extraHeaders) throws IOException,
    AuthenticationException, IxletecConnectException;

    /**
     * Pair of name-value to be used for authentication as HTTP parameters.
     * 
     * @return Pair name-value.
     */
    Pair<String, String> getAuthenticationPayload();
}
