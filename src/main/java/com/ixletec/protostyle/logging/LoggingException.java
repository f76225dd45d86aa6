package com.ixletec.protostyle.logging;

/**
 * Exception thrown when failing to log an event.
 * 
 * @see LoggingEvent
 * */
public class LoggingException extends RuntimeException {

	/**
	 * Unchecked, so the throws clauses on the loggers are informational only.
	 */
	private static final long serialVersionUID = 5392738340021716379L;

	public LoggingException(String message) {
		super(message);
	}

	public LoggingException(Throwable t) {
		super(t);
	}

	public LoggingException(String message, Throwable cause) {
		super(message, cause);
	}
}
