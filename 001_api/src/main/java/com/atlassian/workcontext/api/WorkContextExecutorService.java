package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs every task of the wrapped pool in a copy of the submitting thread's context, taken at submission, and
 * unbinds it when the task completes. submit, invokeAll and invokeAny all come through execute.
 */
@Internal
class WorkContextExecutorService extends AbstractExecutorService
{
    private final ExecutorService delegate;

    WorkContextExecutorService(ExecutorService delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command)
    {
        delegate.execute(WorkContextFunctionWrapper.withContext(command));
    }

    @Override
    public void shutdown()
    {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow()
    {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown()
    {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated()
    {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
    {
        return delegate.awaitTermination(timeout, unit);
    }
}
