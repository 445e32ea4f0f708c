/*
 * Tests WorkContextFuture inside a context entered before each test and left after it. Async
 * stages run on workcontext pool threads and see the caller's values. Failures surface wrapped as
 * ExecutionException from get and as CompletionException from join, and get with a Duration times
 * out. A future can also supply the value of a WorkContextLocal or an
 * ImmutableWorkContextReference.
 */
package com.atlassian.workcontext.api;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WorkContextFutureTest
{
    private final WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");

    @Before
    public void enter()
    {
        WorkContextManager.getManager().enterNew();
    }

    @After
    public void exit()
    {
        WorkContextManager.getManager().exit();
    }

    @Test
    public void asyncStagesRunOnTheContextPoolAndSeeItsValues() throws Exception
    {
        name.set("Hank");
        String result = WorkContextFuture.supplyAsync(() -> name.get() + "@" + Thread.currentThread().getName())
                .thenApplyAsync(value -> value + "," + name.get() + "@" + Thread.currentThread().getName())
                .get();
        // Both stages must see "Hank" and run on threads named workcontext-<n>-<n>, so the second
        // async stage also carries the context.
        assertTrue(result, result.matches("Hank@workcontext-\\d+-\\d+,Hank@workcontext-\\d+-\\d+"));
    }

    @Test
    public void failuresAndTimeouts()
    {
        WorkContextFuture<Object> failed = WorkContextFuture.supplyAsync(() -> { throw new IllegalArgumentException(); });
        assertTrue(assertThrows(ExecutionException.class, failed::get).getCause() instanceof IllegalArgumentException);
        assertTrue(assertThrows(CompletionException.class, failed::join).getCause() instanceof IllegalArgumentException);
        // Combining with a CompletableFuture that is never completed leaves the result pending, so
        // the 10 ms get must time out.
        WorkContextFuture<Integer> incomplete = WorkContextFuture.completedFuture(1)
                .thenCombine(new CompletableFuture<Integer>(), Integer::sum);
        assertThrows(TimeoutException.class, () -> incomplete.get(Duration.ofMillis(10)));
    }

    @Test
    public void referencesFilledByAFuture()
    {
        WorkContextFuture<String> future = WorkContextFuture.supplyAsync(() -> "foo");
        assertEquals("foo", new WorkContextLocal<>(future).get());
        assertEquals("foo", new ImmutableWorkContextReference<>(future).get());
        // A null future is rejected when the local is built, not when it is first read.
        assertThrows(NullPointerException.class, () -> new WorkContextLocal<>((WorkContextFuture<String>) null));
    }
}
