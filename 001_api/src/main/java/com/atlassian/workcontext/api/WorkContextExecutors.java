package com.atlassian.workcontext.api;

import com.atlassian.annotations.PublicApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Provides WorkContext-aware access to {@link Executors}. The resulting {@link ExecutorService}s will always wrap
 * existing contexts in new {@link WorkContext} and always clean up these contexts upon task completion.
 */
@PublicApi
public interface WorkContextExecutors
{
    /**
     * Every factory here wraps the matching Executors pool in WorkContextExecutorService. Sizes
     * and thread factories pass straight through, so nThreads below 1 throws
     * IllegalArgumentException.
     */
    static ExecutorService newFixedThreadPool(int nThreads)
    {
        return new WorkContextExecutorService(Executors.newFixedThreadPool(nThreads));
    }

    static ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory)
    {
        return new WorkContextExecutorService(Executors.newFixedThreadPool(nThreads, threadFactory));
    }

    static ExecutorService newSingleThreadExecutor()
    {
        return new WorkContextExecutorService(Executors.newSingleThreadExecutor());
    }

    static ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory)
    {
        return new WorkContextExecutorService(Executors.newSingleThreadExecutor(threadFactory));
    }

    static ExecutorService newCachedThreadPool()
    {
        return new WorkContextExecutorService(Executors.newCachedThreadPool());
    }

    static ExecutorService newCachedThreadPool(ThreadFactory threadFactory)
    {
        return new WorkContextExecutorService(Executors.newCachedThreadPool(threadFactory));
    }

}
