package com.atlassian.workcontext.api;

import com.atlassian.annotations.PublicApi;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * A typesafe reference to a value in the current {@link WorkContext}. This is similar to a
 * {@link ThreadLocal}, except that these values will be copied to new threads and new work
 * contexts:
 *
 * <pre><code>
 *     WorkContextLocal&lt;String&gt; name = new WorkContextLocal&lt;&gt;(() -&gt; "Bob");
 *
 *     // Print 'Bob'
 *     System.out.println("Initial value: " + name.get());
 *
 *     WorkContextExecutors.newSingleThreadExecutor()
 *         .execute(() -&gt; {
 *             // Print 'Bob' (the value propagates to our new thread)
 *             System.out.println("Value in thread: " + name.get());
 *
 *             name.set("Hank");
 *
 *             // Print 'Hank' (the new value is reflected in the current thread)
 *             System.out.println("Modified value: " + name.get());
 * 
 *             WorkContextExecutors.newSingleThreadExecutor()
 *                 .execute(() -&gt; {
 *                     // Print 'Hank' (the modified value propagates to both new threads)
 *                     System.out.println("Value in second thread: " + name.get());
 * 
 *                     name.set("Serge");
 *                 });
 *         });
 *
 *     // Print 'Bob' (modifications to name do not leak out of the working context)
 *     System.out.println("Final value: " + name.get());
 * </code></pre>
 *
 * @param <T> the type of the value stored in the reference
 */
@PublicApi
public final class WorkContextLocal<T>
{
    /**
     * Identity key, so each local has its own entry even when two locals share a supplier or type.
     */
    private final Object key = new Object();

    private final Supplier<T> supplier;

    /**
     * Create a new reference to an item in the context. The supplier will be called the first time {@link #get()}
     * is invoked in a context without a value to instantiate a value for the context. This is useful when an object
     * needs a mutable local reference (e.g. a {@link StringBuilder}), or when an object holds a piece of shared state
     * that should be weakly scoped within the workcontext.
     *
     * @param supplier the factory for creating a value in a context. Must not return null
     */
    public WorkContextLocal(Supplier<T> supplier)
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
     *     WorkContextLocal&lt;String&gt; stringRef = new WorkContextLocal&lt;&gt;(future);
     *
     *     future.join();
     *
     *     assert "foo".equals(stringRef.get());
     * </code></pre>
     *
     * @param future a future that will populate this reference
     */
    public WorkContextLocal(WorkContextFuture<T> future)
    {
        // future.get blocks the first get in each context until the future completes. A failed or
        // interrupted wait surfaces as RuntimeException with the cause attached, and an interrupt
        // stays set on the thread.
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
        // when called, so without this a null would fail only on the first get.
        Objects.requireNonNull(future);
    }

    /**
     * Get the current value of this reference in the current context. If a value is not available, the supplier
     * given to {@link #WorkContextLocal(Supplier)} will be used to generate the value.
     */
    public T get() throws IllegalStateException
    {
        PrivateWorkContext ctx = WorkContextManager.getManager().getPrivateWorkContext();
        // Reads this context's own map, which copy() filled from the parent's snapshot. A value
        // computed here is not seen by the parent or by copies made earlier. A null from the
        // supplier throws and stores nothing.
        return (T) ctx.computeIfAbsent(key, k -> Objects.requireNonNull(supplier.get()));
    }

    /**
     * Set the value of this reference in the current context. This will overwrite any existing value. Contexts copied
     * from this one afterwards will start with the same value.
     */
    public void set(T value) throws IllegalStateException
    {
        PrivateWorkContext ctx = WorkContextManager.getManager().getPrivateWorkContext();
        // Null is refused, so a stored value is never null and get does not call the supplier
        // again once set.
        ctx.set(key, Objects.requireNonNull(value));
    }
}
