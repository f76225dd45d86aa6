package com.ixletec.protostyle.util;

import android.util.Pair;

import com.ixletec.protostyle.AuthenticatedInputProvider;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.FileSession;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Routines for loading Protostyle content. */
public class ContentLoader {

    private static final String TAG = ContentLoader.class.getSimpleName();

    /** The HTTP request header used to specify a conditional request using etag. */
    public static String IF_NONE_MATCH_HEADER = "If-None-Match";

    /**
     * Returns the content for the specified url. The session will be used for downloading the
     * content if it is not a file session. If it is a file session, the content is read from it.
     *
     * @param session - the provider used to load the content.
     * @param url - the URL pointing to the specified content within the environment.
     * @param currentETag - identifier for the current version of content (if provided this will
     *                      trigger the use of If-None-Match HTTP header).
     *
     * @return the content, authentication exception, response code, or new etag.
     */
    public static LoadingResult<String> getContent(final AuthenticatedInputProvider session,
        URL url, String currentETag) throws IOException {

        if (session == null) {
            throw new IllegalArgumentException("Authentication provider cannot be null");
        }

        if (url == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }

        LoadingResult<String> result = null;

        if (session instanceof FileSession) {
            result = getContent((FileSession)session, url, currentETag);
        } else {
            result = new LoadingResult<String>();
            result.setETag(currentETag);

            try {
                Response response = currentETag != null ?
                    session.getResponse(url, getIfNoneMatchHeader(currentETag)) :
                    session.getResponse(url, null);
                loadResult(url, result, response);
            } catch (Exception e) {
                result.setError(e);
            }
        }

        return result;
    }

    /** Returns content from a file based session. */
    private static LoadingResult<String> getContent(
        final FileSession fileSession, URL url, String currentETag) {
        if (fileSession == null) {
            throw new IllegalArgumentException("File session was null");
        }

        LoadingResult<String> result = new LoadingResult<String>();
        result.setETag(currentETag != null ? currentETag : String.valueOf(System.currentTimeMillis()));

        try {
            result.setContent(fileSession.getXML());
        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * Returns the content retrieved using standard HTTP networking by downloading it from the URL.
     *
     * @param url - the URL to download the content.
     * @param currentETag - identifier for the current version of content (if provided this will
     *                      trigger the use of If-None-Match HTTP header).
     *
     * @return the content, authentication exception, response code, or new etag.
     */
    public static LoadingResult<String> getContent(URL url, String currentETag) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }

        LoadingResult<String> result = new LoadingResult<String>();
        result.setETag(currentETag);

        Response response = currentETag != null ?
            ProtostyleServerUtil.getAuthenticatedResponse(
                null, url.toString(), getIfNoneMatchHeader(currentETag)) :
            ProtostyleServerUtil.getAuthenticatedResponse(null, url.toString(), null);
        loadResult(url, result, response);

        return result;
    }

    /** Parses out the results from a response and puts them into a LoadingResult. */
    private static void loadResult(URL url, LoadingResult<String> result, Response response)
            throws IOException {
        if (response != null) {
            try {
                int statusCode = response.code();

                switch (statusCode) {
                case 200:
                    String etag = response.header("ETag");

                    // Handle even if etag is null
                    if (etag != null) {
                        result.setETag(etag);
                    } else {
                        ProtostyleLog.e(TAG, "Expected an ETag in the response header for %s",
                            url.toString());
                    }

                    result.setContent(response.body().string());
                    break;

                case 401:
                case 403:
                    result.setError(
                        new AuthenticationException("Authentication error", statusCode,
                        ProtostyleServerUtil.get401Reason(response)), statusCode);
                    break;

                default:
                    if (statusCode >= 400) {
                        result.setError(
                            new Exception("Error loading content. Status code " + statusCode),
                            statusCode);
                    }
                    break;
                }
            } finally {
                IOUtil.quietClose(response.body());
            }
        }
    }

    /** Returns the header containing an If-None-Match request header using the given etag. */
    private static List<Pair<String, String>> getIfNoneMatchHeader(String etag) {
        List<Pair<String, String>> headers = null;

        if (etag != null) {
            headers = new ArrayList<Pair<String, String>>(1);
            headers.add(new Pair<String, String>(IF_NONE_MATCH_HEADER, etag));
        }

        return headers;
    }

}
