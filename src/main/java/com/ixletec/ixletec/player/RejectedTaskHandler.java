package com.ixletec.ixletec.player;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A task that the AsyncTask pool refuses runs on the app's single-thread executor instead.
 */
public class RejectedTaskHandler implements RejectedExecutionHandler {

    private final IxletecApplication application;

    public RejectedTaskHandler(IxletecApplication application) {
        this.application = application;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        IxletecApplication.getExecutor().execute(r);
    }
}
