/*
 * Hands out a shared eight-worker ForkJoinPool, in asynchronous mode, whose
 * WorkContextThreadFactory workers each carry a copied work context.
 */
package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * Holds the shared asynchronous-mode {@link ForkJoinPool} whose workers are
 * {@link WorkContextThread}s.
 */
@Internal
class WorkContextThreadPoolFactory
{
    private static final int PARALLELISM = 8;

   /**
    * Null leaves uncaught task exceptions to default handling; true means FIFO order for queued
    * tasks.
    */
   @SuppressWarnings({"NullableProblems"})
   private final static ImmutableWorkContextReference<ForkJoinPool> pool = new ImmutableWorkContextReference<>(
      () -> new ForkJoinPool(PARALLELISM, new WorkContextThreadFactory(), null, true)
   );

   static Executor getExecutor() { return pool.get(); }

   static void shutdown() { pool.get().shutdownNow(); }
}
