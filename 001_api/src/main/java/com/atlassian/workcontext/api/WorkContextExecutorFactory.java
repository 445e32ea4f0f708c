package com.atlassian.workcontext.api;

import com.atlassian.annotations.PublicApi;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Provides WorkContext-Aware access to execution services
 */
@PublicApi
public class WorkContextExecutorFactory
{
    /**
     * Executes a runnable in the current WorkContext. If an executor has already been established for this WorkContext
     * the existing one is used. If not, a new one will be created and tied to the lifecycle of this WorkContext.
     */
    public static void execute(Runnable command)
    {
        WorkContextThreadPoolFactory.getExecutor().execute(command);
    }

    /**
     * Executes a runnable in a WorkContext that is new and has no connection to the caller WorkContext. This executor
     * occurs synchronously but creates a new thread to execute the runnable.
     */
    public static void executeWithNewContext(Runnable command)
    {
        // One single-thread pool per call. Its thread is created on submission from this thread,
        // so a caller named "main" gets "main-new-context-executor".
        ExecutorService executor = Executors.newFixedThreadPool(1, r -> new Thread(r, Thread.currentThread().getName() + "-new-context-executor"));
        try
        {
            // join blocks the caller. An exception from command comes back wrapped in
            // CompletionException.
            CompletableFuture.runAsync(() -> {
                try
                {
                    WorkContextManager.getManager().enterNew();
                    command.run();
                }
                finally
                {
                    // Runs even if command throws, so the pool thread never keeps a bound context.
                    WorkContextManager.getManager().exit();
                }
            }, executor).join();
        }
        finally
        {
            executor.shutdown();
        }
    }

    /**
     * Like {@link #executeWithNewContext(Runnable)}, but returns what the supplier returned, null included.
     */
    public static <T> T supplyWithoutContext(Supplier<T> supplier)
    {
        AtomicReference<T> result = new AtomicReference<>();
        executeWithNewContext(() -> result.set(supplier.get()));
        return result.get();
    }
}
