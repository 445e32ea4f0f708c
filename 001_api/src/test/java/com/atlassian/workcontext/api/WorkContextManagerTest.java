/*
 * Checks that leaving a context cuts off every copy made from it, including a copy made inside a
 * copy on another thread, and shuts down the context's thread pool. Afterwards, calling any of the
 * copies fails with a message ending in "WorkContext has been severed".
 */
package com.atlassian.workcontext.api;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

import org.junit.Test;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WorkContextManagerTest
{
    @Test
    public void exitSeversTheContextItsCopiesAndTheirCopies() throws Exception
    {
        WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");
        ImmutableWorkContextReference<Object> shared = new ImmutableWorkContextReference<>(Object::new);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try
        {
            WorkContextManager.getManager().enterNew();
            ForkJoinPool pool = (ForkJoinPool) WorkContextThreadPoolFactory.getExecutor();
            Callable<String> copy = WorkContextFunctionWrapper.withContext(name::get);
            Callable<Object> sharedCopy = WorkContextFunctionWrapper.withContext(shared::get);
            // The outer wrapper carries the context to the helper thread, where the inner wrapper
            // copies that copy and is returned for later use.
            Callable<String> copyOfCopy = thread.submit(
                    WorkContextFunctionWrapper.withContext(() -> WorkContextFunctionWrapper.withContext(name::get))).get();
            WorkContextManager.getManager().exit();
            // The second exit runs with no context left and must not throw.
            WorkContextManager.getManager().exit();

            assertTrue(pool.isShutdown());
            for (Callable<?> severed : Arrays.asList(copy, sharedCopy, copyOfCopy))
            {
                // Each copy is called on the helper thread, so its failure arrives wrapped in
                // ExecutionException.
                Throwable cause = assertThrows(ExecutionException.class, () -> thread.submit(severed).get()).getCause();
                assertTrue(cause.getMessage().endsWith("WorkContext has been severed"));
            }
        }
        finally
        {
            thread.shutdown();
        }
    }
}
