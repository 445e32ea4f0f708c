/*
 * Checks that an executor from WorkContextExecutors.newSingleThreadExecutor runs each task in its
 * own copy of the submitter's context. A task's writes reach neither the submitter nor the next
 * task, and submitting after the submitter has left its context fails.
 */
package com.atlassian.workcontext.api;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class WorkContextExecutorsTest
{
    private final WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");
    private final ExecutorService executor = WorkContextExecutors.newSingleThreadExecutor();

    @After
    public void exit()
    {
        executor.shutdown();
        WorkContextManager.getManager().exit();
    }

    @Test
    public void eachTaskRunsInItsOwnCopyOfTheSubmittersContext() throws Exception
    {
        WorkContextManager.getManager().enterNew();
        name.set("Hank");
        Callable<String> task = () -> {
            String seen = name.get();
            name.set("Serge");
            return seen;
        };
        // Both run on the one pool thread, so the second also shows the first left it unbound.
        for (Future<String> result : executor.invokeAll(Arrays.asList(task, task)))
        {
            assertEquals("Hank", result.get());
        }
        assertEquals("Hank", name.get());
        WorkContextManager.getManager().exit();
        // With no context bound, taking the copy at submission fails, so IllegalStateException
        // comes straight out of submit.
        assertThrows(IllegalStateException.class, () -> executor.submit(task));
    }
}
