/*
 * Tests the static helpers of WorkContextExecutorFactory against one WorkContextLocal whose
 * supplier gives "Bob". executeWithNewContext runs a task in a fresh context on a thread named
 * after the caller, waits for it, and rethrows its failure wrapped in CompletionException.
 * supplyWithoutContext returns a value read where none of the caller's values are visible. execute
 * hands tasks to pooled workers, and each sees a copy of the submitter's context. Each test enters
 * a new context, and the @After method leaves it.
 */
package com.atlassian.workcontext.api;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WorkContextExecutorFactoryTest
{
    private final WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");

    @After
    public void exit()
    {
        WorkContextManager.getManager().exit();
    }

    @Test
    public void executeWithNewContextRunsOnANewThreadInAFreshContext()
    {
        WorkContextManager.getManager().enterNew();
        name.set("Hank");
        AtomicReference<String> seen = new AtomicReference<>();
        WorkContextExecutorFactory.executeWithNewContext(() -> seen.set(Thread.currentThread().getName() + ":" + name.get()));
        // The task has finished by the time the call returns. It sees the default "Bob" rather
        // than "Hank" because its context is new.
        assertEquals(Thread.currentThread().getName() + "-new-context-executor:Bob", seen.get());

        CompletionException e = assertThrows(CompletionException.class,
                () -> WorkContextExecutorFactory.executeWithNewContext(() -> { throw new IllegalArgumentException(); }));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void supplyWithoutContextSeesNoneOfTheCallersValues()
    {
        WorkContextManager.getManager().enterNew();
        name.set("Hank");
        assertEquals("Bob", WorkContextExecutorFactory.supplyWithoutContext(name::get));
    }

    @Test
    public void executeRunsOnNamedWorkersInACopyOfTheContext() throws Exception
    {
        WorkContextManager.getManager().enterNew();
        name.set("Hank");
        // The barrier makes each task wait for the other, so both must run on two workers at once;
        // with one worker the wait would time out and the exception text would be recorded
        // instead.
        CyclicBarrier barrier = new CyclicBarrier(2);
        CountDownLatch done = new CountDownLatch(2);
        List<String> seen = new CopyOnWriteArrayList<>();
        Runnable task = () -> {
            try
            {
                barrier.await(5, TimeUnit.SECONDS);
                seen.add(Thread.currentThread().getName() + ":" + name.get());
            }
            catch (Exception e)
            {
                seen.add(e.toString());
            }
            done.countDown();
        };
        WorkContextExecutorFactory.execute(task);
        WorkContextExecutorFactory.execute(task);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotEquals(seen.get(0), seen.get(1));
        for (String each : seen)
        {
            assertTrue(each, each.matches("workcontext-\\d+-\\d+:Hank"));
        }
    }
}
