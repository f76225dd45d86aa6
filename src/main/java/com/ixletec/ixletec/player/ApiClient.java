package com.ixletec.ixletec.player;

import android.content.Context;

import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;

/**
 * Fetches a shared link ahead of the player, in the background, so that a link that does not
 * answer is logged early. On the signed-in server the session token goes along as its cookie, as
 * ProtostyleServerUtil sends it. close cancels what is still running.
 */
public class ApiClient implements Closeable {

    private static final String TAG = ApiClient.class.getSimpleName();
    private static final String COOKIE_HEADER = "Cookie";

    private final Object tag = new Object();
    private final OkHttpClient client = new OkHttpClient();

    public ApiClient(Context context) {
    }

    public void fetch(final String url) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        Session session = SessionManager.getAuthenticatedSession();
        try {
            if ((session != null) && ObjectUtil.areEqual(session.getHost(), new URL(url).getAuthority())
                    && (session.getAuthToken() != null)) {
                builder.addHeader(COOKIE_HEADER, session.getAuthToken());
            }
        } catch (IOException e) {
            ProtostyleLog.e(TAG, e, "Bad link %s", url);
            return;
        }

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ProtostyleLog.e(TAG, e, "Failed to fetch %s", url);
            }

            @Override
            public void onResponse(Response response) {
                if (!response.isSuccessful()) {
                    ProtostyleLog.e(TAG, "Error %d fetching %s", response.code(), url);
                }
                IOUtil.quietClose(response.body());
            }
        });
    }

    @Override
    public void close() {
        client.cancel(tag);
    }
}
