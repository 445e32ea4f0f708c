/*
 * Tests WorkContextFunctionWrapper.withContext. A wrapped Runnable run on another thread reads the
 * wrapping thread's context values and sees the wrapping thread's context class loader, and the
 * running thread gets its own loader back afterwards. Running a wrapped task on a thread that
 * already has a context is refused.
 */
package com.atlassian.workcontext.api;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class WorkContextFunctionWrapperTest
{
    private final WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");

    @After
    public void exit()
    {
        WorkContextManager.getManager().exit();
    }

    @Test
    public void runsInTheWrappingContextWithItsClassLoader() throws Exception
    {
        WorkContextManager.getManager().enterNew();
        name.set("Hank");
        AtomicReference<String> seen = new AtomicReference<>();
        AtomicReference<ClassLoader> during = new AtomicReference<>();
        AtomicReference<ClassLoader> after = new AtomicReference<>();
        Runnable wrapped = WorkContextFunctionWrapper.withContext(() -> {
            seen.set(name.get());
            during.set(Thread.currentThread().getContextClassLoader());
        });
        Thread thread = new Thread(() -> {
            wrapped.run();
            after.set(Thread.currentThread().getContextClassLoader());
        });
        // Giving the worker a loader of its own makes it possible to tell the wrapper's loader
        // apart from the worker's and to confirm the worker's loader is restored.
        ClassLoader own = new URLClassLoader(new URL[0]);
        thread.setContextClassLoader(own);
        thread.start();
        thread.join();
        assertEquals("Hank", seen.get());
        assertSame(Thread.currentThread().getContextClassLoader(), during.get());
        assertSame(own, after.get());
    }

    @Test
    public void refusesAThreadThatHasAContext()
    {
        WorkContextManager.getManager().enterNew();
        Runnable wrapped = WorkContextFunctionWrapper.withContext(() -> { });
        // The current thread has itself entered a context, so running the wrapped task here throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, wrapped::run);
    }
}
