package com.atlassian.workcontext.api;

import com.atlassian.annotations.PublicApi;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * A typesafe reference to a value in the current {@link WorkContext} that cannot be overwritten, but will be copied
 * to new threads and new work contexts
 *
 * @param <T> the type of the value kept in the context
 */
@PublicApi
public final class ImmutableWorkContextReference<T>
{
    private final Object key = new Object();

    private final Supplier<T> supplier;

    /**
     * Create a new reference to an item in the context. The supplier will be called the first time {@link #get()}
     * is invoked in a context to instantiate a value for the context. This is useful when an object needs a mutable
     * local reference (e.g. a {@link StringBuilder}), or when an object holds a piece of shared state that should be
     * weakly scoped within the workcontext.
     *
     * @param supplier the factory for creating a value in a context. Must not return null
     */
    public ImmutableWorkContextReference(Supplier<T> supplier)
    {
        this.supplier = Objects.requireNonNull(supplier);
    }

    /**
     * Create a new reference to an item in the context whose value is the result of the given future.
     *
     * For example, use this constructor to create a reference that will be filled with the value
     * of asynchrnous process:
     *
     * <pre><code>
     *     WorkContextFuture&lt;String&gt; future = WorkContextFuture.supplyAsync(() -&gt; "foo");
     *     ImmutableWorkContextReference&lt;String&gt; stringRef = new ImmutableWorkContextReference&lt;&gt;(future);
     *     future.join();
     *     assert "foo".equals(stringRef.get());
     * </code></pre>
     *
     * @param future a future that will populate this reference
     */
    public ImmutableWorkContextReference(WorkContextFuture<T> future)
    {
        this(() -> {
            try
            {
                return future.get();
            }
            catch (ExecutionException | InterruptedException e)
            {
                if (e instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException(e);
            }
        });
        // Checked after delegation because this() must come first. The lambda reads future only
        // when it runs, so without this a null future would fail only on the first get.
        Objects.requireNonNull(future);
    }

    /**
     * Get the current value of this immutable reference in this thread's current context.
     */
    public T get() throws IllegalStateException
    {
        // The immutable map is one instance shared by a context and all its copies, so the first
        // get in any of them creates the value and every one sees it.
        // ConcurrentHashMap.computeIfAbsent runs the supplier at most once per key while it is
        // absent. A null result throws and stores nothing.
        return (T) WorkContextManager.getManager().getPrivateWorkContext().getImmutableContextMap()
                .computeIfAbsent(key, key -> Objects.requireNonNull(supplier.get()));
    }
}
