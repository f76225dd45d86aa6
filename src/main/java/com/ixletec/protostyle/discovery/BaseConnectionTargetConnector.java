/*
 * Runs at most one connection attempt at a time for a target, tracked by the isConnecting flag.
 * connect claims the flag and hands a task to a one-thread executor; that task runs the subclass's
 * callable on its own thread and waits up to the timeout. A non-empty token means success, an
 * empty one means rejection, a timeout or any other exception means failure, and each outcome goes
 * to the callback. cancel clears the flag and stops the executor, and since every callback
 * forwarder checks the flag, a cancelled attempt reports nothing. The interval and timeout can
 * only be changed while idle.
 */
package com.ixletec.protostyle.discovery;

import android.content.Context;

import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Common methods and data for a {@code ConnectionTargetConnector}
 */
public abstract class BaseConnectionTargetConnector implements ConnectionTargetConnector {

    private static final String TAG = BaseConnectionTargetConnector.class.getSimpleName();

    protected static String KEY_TOKEN = "token";
    protected static String APPROVAL_END_PORT = "http://%s:%d/api/devices";
    protected static String APPROVAL_JSON_REQ = "{\"name\":\"%s:%s\", \"type\":\"android\"}";

    /**
     * Defaults in milliseconds, 30 s and 3 s, used by the setters when given zero or a negative
     * value.
     */
    protected static final long DEFAULT_TIMEOUT = 30 * 1000;
    protected static final long DEFAULT_INTERVAL = 3 * 1000;

    protected ExecutorService executorService;
    protected ConnectionTarget connectionTarget;
    protected long attemptsInterval;
    protected long timeout;
    /**
     * Set while an attempt is in flight; it gates connect, the setters and every callback
     * forwarder.
     */
    protected AtomicBoolean isConnecting;

    public BaseConnectionTargetConnector(ConnectionTarget target, long interval, long timeout) {
        if (target == null) {
            throw new IllegalArgumentException("Connection target cannot be null");
        }

        // The constructor rejects non-positive values outright, whereas the setters replace them
        // with defaults.
        if (interval <=0 || timeout <= 0) {
            throw new IllegalArgumentException("Time interval and timeout should be greater than zero");
        }

        connectionTarget = target;
        attemptsInterval = interval;
        this.timeout = timeout;
        isConnecting = new AtomicBoolean();
    }

    @Override
    public ConnectionTarget getConnectionTarget() {
        return connectionTarget;
    }

    @Override
    public void setAttemptsInterval(long milliseconds) throws IllegalStateException {
        // Settings cannot change mid-attempt, because the running task reads the timeout when it
        // starts waiting.
        if (isConnecting.get()) {
            throw new IllegalStateException("Target connector is already connecting");
        }

        if (milliseconds <= 0) {
            milliseconds = DEFAULT_INTERVAL;
        }
        attemptsInterval = milliseconds;
    }

    @Override
    public long getAttemptsInterval() {
        return attemptsInterval;
    }

    @Override
    public void setTimeout(long milliSeconds) throws IllegalStateException {
        if (isConnecting.get()) {
            throw new IllegalStateException("Target connector is already connecting");
        }

        timeout = milliSeconds <= 0 ? DEFAULT_TIMEOUT : milliSeconds;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void cancel() {
        // getAndSet lets only one caller see the flag as set and shut the executor down.
        // shutdownNow interrupts the pool thread waiting on the future; that interruption lands in
        // the generic catch and the finally, but the flag is already false, so no callback fires.
        boolean wasConnecting = isConnecting.getAndSet(false);
        if (wasConnecting) {
            // check if an executor is still around
            if (executorService != null) {
                // cancel the execution by shutting down the thread
                executorService.shutdownNow();
                executorService = null;
            }
        }
    }

    @Override
    public void connect(final Context context, final ConnectionTargetCallback callback) {
        // set the isConnecting flag
        boolean wasConnecting = isConnecting.getAndSet(true);

        // only start when no connection attempt is active,
        // to avoid duplicated active requests
        if (!wasConnecting) {
            // create executor service for connection
            executorService = Executors.newFixedThreadPool(1);

            // submit any necessary connection handling tasks
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Running the callable on its own thread leaves the pool thread free to
                    // enforce the timeout by waiting on the future.
                    FutureTask<String> connectionTask = new FutureTask<String>(
                            createConnectionCallable(callback));
                    Thread connectionThread = new Thread(connectionTask);
                    connectionThread.start();

                    try {
                        // Blocks for at most timeout ms: with 30000, a callable that returns a
                        // token after 2 s leads to success, one still running after 30 s leads to
                        // a timeout, and one that throws reaches the error branch wrapped in an
                        // ExecutionException.
                        String token = connectionTask.get(timeout, TimeUnit.MILLISECONDS);
                        // A token that StringUtil.isEmpty reports as empty counts as a rejection.
                        if (!StringUtil.isEmpty(token)) {
                            onConnectionSuccessful(callback, token);
                        }
                        else {
                            onConnectionRejected(callback);
                        }
                    } catch (TimeoutException e) {
                        onConnectionTimeout(callback);
                    } catch (Exception e) {
                        onConnectionError(callback, "Connection error", e);
                    } finally {
                        // Interrupts the connection thread if it is still running, as after a
                        // timeout; it does nothing once the task has completed.
                        connectionTask.cancel(true);
                        // Cleared only after the callback has run, so a connect call made from
                        // inside the callback is refused as a duplicate.
                        isConnecting.set(false);
                    }
                }
            });
            // The pool's thread ends once this attempt has run
            executorService.shutdown();
        }
        else {
            // A second connect while one is active is only logged and gets no callback.
            ProtostyleLog.e(TAG, "A connect was called when one is already active");
        }
    }

    /**
     * Each forwarder drops the result once cancel has cleared the flag, so a cancelled attempt
     * reports nothing.
     */
    protected void onConnectionSuccessful(ConnectionTargetCallback callback, String token) {
        if (isConnecting.get()) {
            callback.onConnectionSuccessful(connectionTarget, token);
        }
    }
    protected void onConnectionRejected(ConnectionTargetCallback callback) {
        if (isConnecting.get()) {
            callback.onConnectionRejected(connectionTarget);
        }
    }

    protected void onConnectionTimeout(ConnectionTargetCallback callback) {
        if (isConnecting.get()) {
            callback.onConnectionTimeout(connectionTarget);
        }
    }

    protected void onConnectionError(ConnectionTargetCallback callback, String message, Exception e) {
        if (isConnecting.get()) {
            callback.onConnectionError(connectionTarget, message, e);
        }
    }

    /**
     * Return the callable to be executed/submitted for creating a
     * connection
     * @param callback {@code ConnectionTargetCallback} to be passed to the connection
     * @return connection {@code Callable}
     */
    protected abstract Callable<String> createConnectionCallable(ConnectionTargetCallback callback);
}
