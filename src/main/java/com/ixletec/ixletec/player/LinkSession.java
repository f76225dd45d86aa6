package com.ixletec.ixletec.player;

import com.ixletec.protostyle.session.AdHocSession;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The session of a prototype link: an ad hoc session on the link's host, which borrows the
 * signed-in token when the host is the same. Two links are the same session only when their
 * URLs are.
 */
public class LinkSession extends AdHocSession {

    private String url;

    public void setUrl(String url) {
        this.url = url;
        try {
            setHost(new URL(url).getHost());
        } catch (MalformedURLException e) {
            setError(e.getMessage());
        }
    }

    public String getAddress() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        // A link without a URL holds only an error, and equals no other link.
        return (obj == this) || (super.equals(obj) && (url != null) && url.equals(((LinkSession) obj).url));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (url != null ? url.hashCode() : 0);
    }
}
