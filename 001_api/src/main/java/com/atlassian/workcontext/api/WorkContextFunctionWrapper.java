/*
 * Wraps a task so that it runs in a copy of the caller's work context. Each withContext overload
 * takes the copy when it is called, in the calling thread, and the returned wrapper binds that
 * copy to whichever thread runs the task and unbinds it afterwards. The copy is registered as a
 * child of the captured context, so it stays usable only until that context exits and severs its
 * children.
 */
package com.atlassian.workcontext.api;

import com.atlassian.annotations.PublicApi;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Provides access to wrap some of the common functional interfaces (runnable, callable, etc.) with code that will cause
 * the return context to be created and torn down  automatically
 */
@PublicApi
public final class WorkContextFunctionWrapper
{
    private WorkContextFunctionWrapper()
    {
    }

    public static Runnable withContext(Runnable original)
    {
        // capture throws IllegalStateException if this thread has no context and lenient mode is
        // off. The copy gets its own value map but shares the immutable map. Every run of the
        // returned wrapper enters this one copy, so a value set in one run is seen by the next.
        PrivateWorkContext capture = WorkContextManager.getManager().capture().copy();
        // Read at wrap time, so the task runs under the wrapping thread's loader rather than the
        // worker's.
        ClassLoader capturedContextClassLoader = Thread.currentThread().getContextClassLoader();
        return () -> {
            Thread callablesThread = Thread.currentThread();
            // Saved at run time so the worker thread gets its own loader back afterwards.
            ClassLoader ambientContextClassLoader = callablesThread.getContextClassLoader();
            try
            {
                callablesThread.setContextClassLoader(capturedContextClassLoader);
                try
                {
                    // Throws IllegalStateException if the running thread already has a context,
                    // for example when the wrapper is called inline in the capturing thread.
                    WorkContextManager.getManager().enterExisting(capture);
                    original.run();
                }
                finally
                {
                    // Only unbinds the copy from this thread; severing happens later, when the
                    // captured context exits.
                    WorkContextManager.getManager().cleanUpExisting();
                }
            }
            finally
            {
                callablesThread.setContextClassLoader(ambientContextClassLoader);
            }
        };
    }

    public static <T> Callable<T> withContext(Callable<T> original)
    {
        PrivateWorkContext capture = WorkContextManager.getManager().capture().copy();
        ClassLoader capturedContextClassLoader = Thread.currentThread().getContextClassLoader();
        return () -> {
            Thread callablesThread = Thread.currentThread();
            ClassLoader ambientContextClassLoader = callablesThread.getContextClassLoader();
            try
            {
                callablesThread.setContextClassLoader(capturedContextClassLoader);
                try
                {
                    WorkContextManager.getManager().enterExisting(capture);
                    return original.call();
                }
                finally
                {
                    WorkContextManager.getManager().cleanUpExisting();
                }
            }
            finally
            {
                callablesThread.setContextClassLoader(ambientContextClassLoader);
            }
        };
    }

    public static <T> List<Callable<T>> wrapCollection(Collection<? extends Callable<T>> tasks)
    {
        // Each task gets its own copy, taken now, and the list keeps the collection's iteration
        // order.
        return tasks.stream().map(WorkContextFunctionWrapper::<T>withContext).collect(Collectors.toList());
    }

    public static <T> Consumer<T> withContext(Consumer<T> consumer)
    {
        // The Consumer, Function and BiFunction wrappers bind the context only and leave the
        // thread's context class loader unchanged.
        PrivateWorkContext capture = WorkContextManager.getManager().capture().copy();
        return arg -> {
            try
            {
                WorkContextManager.getManager().enterExisting(capture);
                consumer.accept(arg);
            }
            finally
            {
                WorkContextManager.getManager().cleanUpExisting();
            }
        };
    }

    public static <T, R> Function<T, R> withContext(Function<T, R> func)
    {
        PrivateWorkContext capture = WorkContextManager.getManager().capture().copy();
        return t -> {
            try
            {
                WorkContextManager.getManager().enterExisting(capture);
                return func.apply(t);
            }
            finally
            {
                WorkContextManager.getManager().cleanUpExisting();
            }
        };
    }

    public static <A, B, R> BiFunction<A, B, R> withContext(BiFunction<A, B, R> biFunc)
    {
        PrivateWorkContext capture = WorkContextManager.getManager().capture().copy();
        return (a, b) -> {
            try
            {
                WorkContextManager.getManager().enterExisting(capture);
                return biFunc.apply(a, b);
            }
            finally
            {
                WorkContextManager.getManager().cleanUpExisting();
            }
        };
    }

}
