/*
 * Checks that an ImmutableWorkContextReference creates its value once per context. A copy of the
 * context, made by wrapping a function and run on another thread, sees the very object the
 * original context sees, and the supplier runs a single time.
 */
package com.atlassian.workcontext.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ImmutableWorkContextReferenceTest
{
    @After
    public void exit()
    {
        WorkContextManager.getManager().exit();
    }

    @Test
    public void oneValueForAContextAndItsCopies()
    {
        AtomicInteger calls = new AtomicInteger();
        ImmutableWorkContextReference<Object> shared = new ImmutableWorkContextReference<>(() -> {
            calls.incrementAndGet();
            return new Object();
        });
        WorkContextManager.getManager().enterNew();
        Function<Object, Object> copy = WorkContextFunctionWrapper.withContext((Object ignored) -> shared.get());
        Object inCopy = CompletableFuture.supplyAsync(() -> copy.apply(null)).join();
        assertSame(inCopy, shared.get());
        // One call shows the copy reused the original context's value instead of building its own.
        assertEquals(1, calls.get());
    }
}
