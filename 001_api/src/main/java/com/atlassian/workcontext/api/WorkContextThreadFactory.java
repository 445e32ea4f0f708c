package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates {@link WorkContextThread} workers; each factory instance gets its own number,
 * which is used in the names of its threads.
 */
@Internal
public class WorkContextThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory
{
    private static final AtomicInteger poolNumber = new AtomicInteger(0);
    /**
     * Taken once per factory, counting from 0 across all factories, so every worker made by one
     * factory carries the same number in its name.
     */
    private final int id = poolNumber.getAndIncrement();

   WorkContextThreadFactory() {}

   @Override
   public ForkJoinWorkerThread newThread(@SuppressWarnings({"NullableProblems"}) final ForkJoinPool pool)
   {
       return new WorkContextThread(pool, id);
   }
}
