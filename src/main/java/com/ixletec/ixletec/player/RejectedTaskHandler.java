package com.ixletec.ixletec.player;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs a task that the full AsyncTask pool rejects on the application's shared executor instead.
 */
public class RejectedTaskHandler implements RejectedExecutionHandler {

    public RejectedTaskHandler(IxletecApplication application) {
    }

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        IxletecApplication.getExecutor().execute(task);
    }
}
