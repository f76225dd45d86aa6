/*
 * Carries an integer error code alongside the message and cause of a connection failure.
 */
package com.ixletec.protostyle.session;

public class IxletecConnectException extends Exception {

    private static final long serialVersionUID = -2321965166039917916L;
    /**
     * Stays 0 when built with the no-argument constructor; the other three constructors set it.
     */
    private int errorCode;

    public IxletecConnectException() {
        super();
    }

    public IxletecConnectException(String detailMessage, int errorCode,
            Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    public IxletecConnectException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public IxletecConnectException(Throwable throwable, int errorCode) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
