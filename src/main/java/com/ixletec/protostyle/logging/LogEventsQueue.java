/*
 * Sends logging events to a diagnostics endpoint without blocking the caller. When the class first
 * loads, it configures the diagnostics service. After that, add hands each event to a thread pool.
 * Each task wraps the event's string form as a single "log" post field and tags it USER or SYSTEM.
 * A failure inside a task is written to the Android log and never reaches the caller.
 */
package com.ixletec.protostyle.logging;

import android.util.Log;

import com.ixletec.protostyle.Protostyle;
import com.lorsadex.Message;
import com.lorsadex.PostData;
import com.lorsadex.services.DiagnosticsService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Place to enqueue log events to be sent to diagnosis server.
 * 
 * */
public class LogEventsQueue {

	public static String LOGGING_SERVER_URL = "https://diagnostics.example/api/addEvents";

	static {
		DiagnosticsService.setWiFiOnly(Protostyle.getAppContext(), true);
		DiagnosticsService.setLogLevel(Log.ERROR);
	}

	/**
	 * Tasks wait in an unbounded queue, and because there are no core threads, idle workers end
	 * after 30 seconds.
	 */
	final static ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 30L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public static void add(final LoggingEvent event) {

		executor.submit(new Runnable() {

			@Override
			public void run() {

				try {

					// An event that implements UserEvent is tagged USER, and every other event is
					// tagged SYSTEM.
					LoggingEvent.EventType type = (event instanceof UserEvent) ?
							LoggingEvent.EventType.USER : LoggingEvent.EventType.SYSTEM;

					Message diagnosisMessage = new Message(LOGGING_SERVER_URL, null, null,
							new PostData[] { new PostData("log", event.toString()) }, type);
					DiagnosticsService.sendDiagnostics(Protostyle.getAppContext(), diagnosisMessage);
				}
				catch (Exception e) {
					Log.e(LogEventsQueue.class.getSimpleName(), "Error sending a logging event", e);
				}
			}
		});

	}

}
