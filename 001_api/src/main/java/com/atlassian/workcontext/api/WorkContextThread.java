package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fork-join worker thread that runs inside a copy of the private work context
 * of the thread that created it.
 */
@Internal
class WorkContextThread extends ForkJoinWorkerThread
{
    private static final Logger log = LoggerFactory.getLogger(WorkContextThread.class);

    @SuppressWarnings("NullableProblems")
    private final PrivateWorkContext ctx;
    private final int poolNumber;

    WorkContextThread(@SuppressWarnings("NullableProblems") final ForkJoinPool pool, final int poolNumber)
    {
        super(Objects.requireNonNull(pool));
        this.poolNumber = poolNumber;
        // Copied here, on the thread that creates the worker, so the worker runs in its creator's
        // context rather than in one of its own.
        this.ctx = WorkContextManager.getManager().getPrivateWorkContext().copy();
    }

    @Override
    protected void onStart()
    {
        // enter the context copied at construction on this worker thread
        super.onStart();
        // Gives names such as "workcontext-0-3": the factory number, then this worker's index in
        // its pool, which the pool assigns only once the worker runs.
        setName("workcontext-" + poolNumber + "-" + getPoolIndex());
        log.debug("'{}' has started", Thread.currentThread().getName());
        WorkContextManager.getManager().enterExisting(ctx);
    }

    @Override
    protected void onTermination(final Throwable exception)
    {
        super.onTermination(exception);
        // Leaves the context entered in onStart; this runs both on normal exit and when the worker
        // dies by an exception.
        WorkContextManager.getManager().cleanUpExisting();
        log.debug("'{}' has exited", Thread.currentThread().getName());
    }
}
