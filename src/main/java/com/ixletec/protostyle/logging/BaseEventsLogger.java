package com.ixletec.protostyle.logging;

import com.ixletec.protostyle.Protostyle;
import com.lorsadex.Dispatcher;
import com.lorsadex.PendingPostData;

import java.util.Locale;

/**
 * Base class for User and System Events loggers.
 * 
 * */
public class BaseEventsLogger {

	/**
	 * Defaults to false, so log() queues events until setSynchronousLogging(true) is called.
	 */
	private static boolean synchronousLogging;

	/**
	 * Created lazily on the first synchronous log and reused for every later one.
	 */
	private static Dispatcher dispatcher;
	private static final int NO_ID = -1;

	/**
	 * Log the event. The logging might be delayed to increase performance.
	 * 
	 * @param event
	 *        Event to log
	 * @throws LoggingException
	 *         if there is a problem with the logger
	 */
	public static void log(LoggingEvent event) throws LoggingException {

		if (!synchronousLogging)
			LogEventsQueue.add(event);
		else
			logNow(event);
	}

	public static void setSynchronousLogging(boolean isSynchronous) {
		synchronousLogging = isSynchronous;
	}

	/**
	 * Log the event immediately.
	 * 
	 * @param event
	 *        Event to log
	 * @throws LoggingException
	 *         if there is a problem with the logger
	 */
	private static void logNow(LoggingEvent event) throws LoggingException {

		if (dispatcher == null)
			dispatcher = new Dispatcher();

		// Without an app context the event is dropped silently; nothing is sent and no exception
		// is thrown.
		if (Protostyle.getAppContext() != null) {

			PendingPostData data = new PendingPostData();
			data.addPostData(NO_ID, event.toJSON());

			Dispatcher.Result result = dispatcher.sendMessage(Protostyle.getAppContext(), data);

			// LoggingException is unchecked, so this reaches callers of log() without a catch.
			if (!result.isOk())
				throw new LoggingException(String.format(Locale.US, "Event logging error. Dispatcher returned '%s'",
						result));
		}

	}
}
