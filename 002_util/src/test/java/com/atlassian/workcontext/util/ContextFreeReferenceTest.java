/*
 * Checks that a ContextFreeReference runs its supplier only on the first get and then returns that
 * same object. After reset it builds a new object with a second supplier call, all without
 * entering any context.
 */
package com.atlassian.workcontext.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ContextFreeReferenceTest {

    @Test
    public void createsOnceUntilReset() {
        AtomicInteger calls = new AtomicInteger();
        ContextFreeReference<Object> reference = new ContextFreeReference<>(() -> {
            calls.incrementAndGet();
            return new Object();
        });
        Object first = reference.get();
        assertSame(first, reference.get());
        assertEquals(1, calls.get());
        reference.reset();
        assertNotSame(first, reference.get());
        assertEquals(2, calls.get());
    }
}
