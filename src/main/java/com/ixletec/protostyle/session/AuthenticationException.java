package com.ixletec.protostyle.session;

/**
 * Raised when the server refuses the session's credentials (or has no account for them), so that
 * callers can tell it apart from a network failure. It is not an IOException on purpose.
 */
public class AuthenticationException extends Exception {

    /**
     * Fixed so the serialized form stays stable across builds.
     */
    private static final long serialVersionUID = 4718925026355308472L;
    private int errorCode = -1;
    private String reason;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * @param errorCode the HTTP status code
     * @param reason    the server's reason, e.g. its WWW-Authenticate header or response body
     */
    public AuthenticationException(String detailMessage, int errorCode, String reason) {
        super(detailMessage);
        this.errorCode = errorCode;
        this.reason = reason;
    }

    /**
     * @return the HTTP status code, or -1 when none was given
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }
}
