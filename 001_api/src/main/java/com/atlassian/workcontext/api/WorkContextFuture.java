/*
 * Adapts CompletableFuture to CompletionStage so that each chaining method returns another
 * WorkContextFuture around the delegate's own result. The non-async variants, and the async ones
 * given an explicit executor, forward straight to the delegate. The async variants without an
 * executor run their callback on WorkContextThreadPoolFactory.getExecutor(), which is looked up in
 * the thread that builds the stage; WorkContextManager.exit shuts that factory down. Blocking,
 * completion and status methods forward to the delegate with no context handling.
 */
package com.atlassian.workcontext.api;

import com.atlassian.annotations.PublicApi;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Similar to {@link CompletableFuture} but following work context semantics:
 * <ul>
 *     <li>pass work context to callback</li>
 *     <li>execute asynchronous callbacks in the threadpool that is subsequently halted when the work context exits</li>
 * </ul>
 *
 * Work context will not be transferred through asynchronous boundaries in the following methods:
 * <ul>
 *     <li>{@link #cancel(boolean)}</li>
 *     <li>{@link #isCancelled()}</li>
 *     <li>{@link #isDone()}</li>
 *     <li>{@link #isCompletedExceptionally()}</li>
 *     <li>{@link #toCompletableFuture()}</li>
 * </ul>
 */
@PublicApi
public class WorkContextFuture<T> implements CompletionStage<T>
{
    /**
     * The only state; every method reads or completes this future, and toCompletableFuture hands
     * it out as is.
     */
    private final CompletableFuture<T> delegate;

    /**
     * Private, so instances come only from the static factories and from chaining on an existing
     * instance.
     */
    private WorkContextFuture(CompletableFuture<T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public <U> WorkContextFuture<U> thenApply(Function<? super T, ? extends U> fn)
    {
        // fn runs in the thread that completes the delegate or, if the delegate is already done,
        // in the caller's thread. No context is bound here, so fn sees whatever context that
        // thread has.
        return new WorkContextFuture<>(delegate.thenApply(fn));
    }

    @Override
    public <U> WorkContextFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn)
    {
        // The executor is fetched now, when the stage is built, not when fn later runs. For
        // example, supplyAsync(() -> 1).thenApplyAsync(x -> x + 1) runs each step on an executor
        // taken from the building thread's context and completes with 2.
        return new WorkContextFuture<>(delegate.thenApplyAsync(fn, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public <U> WorkContextFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn, Executor executor)
    {
        // With a caller-supplied executor, fn gets a work context only if that executor provides
        // one.
        return new WorkContextFuture<>(delegate.thenApplyAsync(fn, executor));
    }

    @Override
    public WorkContextFuture<Void> thenAccept(Consumer<? super T> action)
    {
        return new WorkContextFuture<>(delegate.thenAccept(action));
    }

    @Override
    public WorkContextFuture<Void> thenAcceptAsync(Consumer<? super T> action)
    {
        return new WorkContextFuture<>(delegate.thenAcceptAsync(action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public WorkContextFuture<Void> thenAcceptAsync(Consumer<? super T> action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.thenAcceptAsync(action, executor));
    }

    @Override
    public WorkContextFuture<Void> thenRun(Runnable action)
    {
        return new WorkContextFuture<>(delegate.thenRun(action));
    }

    @Override
    public WorkContextFuture<Void> thenRunAsync(Runnable action)
    {
        return new WorkContextFuture<>(delegate.thenRunAsync(action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public WorkContextFuture<Void> thenRunAsync(Runnable action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.thenRunAsync(action, executor));
    }

    @Override
    public <U, V> WorkContextFuture<V> thenCombine(CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn)
    {
        // other may be any CompletionStage, including another WorkContextFuture. fn runs once both
        // have completed normally; if either fails, the result fails too.
        return new WorkContextFuture<>(delegate.thenCombine(other, fn));
    }

    @Override
    public <U, V> WorkContextFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn)
    {
        return new WorkContextFuture<>(delegate.thenCombineAsync(other, fn, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public <U, V> WorkContextFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn, Executor executor)
    {
        return new WorkContextFuture<>(delegate.thenCombineAsync(other, fn, executor));
    }

    @Override
    public <U> WorkContextFuture<Void> thenAcceptBoth(CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> action)
    {
        return new WorkContextFuture<>(delegate.thenAcceptBoth(other, action));
    }

    @Override
    public <U> WorkContextFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> action)
    {
        return new WorkContextFuture<>(delegate.thenAcceptBothAsync(other, action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public <U> WorkContextFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super T, ? super U> action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.thenAcceptBothAsync(other, action, executor));
    }

    @Override
    public WorkContextFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action)
    {
        return new WorkContextFuture<>(delegate.runAfterBoth(other, action));
    }

    @Override
    public WorkContextFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action)
    {
        return new WorkContextFuture<>(delegate.runAfterBothAsync(other, action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public WorkContextFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.runAfterBothAsync(other, action, executor));
    }

    @Override
    public <U> WorkContextFuture<U> applyToEither(CompletionStage<? extends T> other, Function<? super T, U> fn)
    {
        // Uses whichever of this stage or other completes first; if that first one fails, the
        // result fails as well.
        return new WorkContextFuture<>(delegate.applyToEither(other, fn));
    }

    @Override
    public <U> WorkContextFuture<U> applyToEitherAsync(CompletionStage<? extends T> other, Function<? super T, U> fn)
    {
        return new WorkContextFuture<>(delegate.applyToEitherAsync(other, fn, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public <U> WorkContextFuture<U> applyToEitherAsync(CompletionStage<? extends T> other, Function<? super T, U> fn, Executor executor)
    {
        return new WorkContextFuture<>(delegate.applyToEitherAsync(other, fn, executor));
    }

    @Override
    public WorkContextFuture<Void> acceptEither(CompletionStage<? extends T> other, Consumer<? super T> action)
    {
        return new WorkContextFuture<>(delegate.acceptEither(other, action));
    }

    @Override
    public WorkContextFuture<Void> acceptEitherAsync(CompletionStage<? extends T> other, Consumer<? super T> action)
    {
        return new WorkContextFuture<>(delegate.acceptEitherAsync(other, action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public WorkContextFuture<Void> acceptEitherAsync(CompletionStage<? extends T> other, Consumer<? super T> action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.acceptEitherAsync(other, action, executor));
    }

    @Override
    public WorkContextFuture<Void> runAfterEither(CompletionStage<?> other, Runnable action)
    {
        return new WorkContextFuture<>(delegate.runAfterEither(other, action));
    }

    @Override
    public WorkContextFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action)
    {
        return new WorkContextFuture<>(delegate.runAfterEitherAsync(other, action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public WorkContextFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.runAfterEitherAsync(other, action, executor));
    }

    @Override
    public <U> WorkContextFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn)
    {
        // The stage that fn returns is flattened, so the result completes with that stage's
        // outcome rather than with the stage itself.
        return new WorkContextFuture<>(delegate.thenCompose(fn));
    }

    @Override
    public <U> WorkContextFuture<U> thenComposeAsync(Function<? super T, ? extends CompletionStage<U>> fn)
    {
        return new WorkContextFuture<>(delegate.thenComposeAsync(fn, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public <U> WorkContextFuture<U> thenComposeAsync(Function<? super T, ? extends CompletionStage<U>> fn, Executor executor)
    {
        return new WorkContextFuture<>(delegate.thenComposeAsync(fn, executor));
    }

    @Override
    public WorkContextFuture<T> exceptionally(Function<Throwable, ? extends T> fn)
    {
        // fn runs only when the delegate fails and receives the throwable. A failure from an
        // earlier dependent stage arrives wrapped in CompletionException. A normal result passes
        // through unchanged.
        return new WorkContextFuture<>(delegate.exceptionally(fn));
    }

    @Override
    public WorkContextFuture<T> whenComplete(BiConsumer<? super T, ? super Throwable> action)
    {
        // action sees the result or the throwable, and the returned stage keeps this stage's
        // outcome. It fails with action's exception only when this stage succeeded and action
        // throws.
        return new WorkContextFuture<>(delegate.whenComplete(action));
    }

    @Override
    public WorkContextFuture<T> whenCompleteAsync(BiConsumer<? super T, ? super Throwable> action)
    {
        return new WorkContextFuture<>(delegate.whenCompleteAsync(action, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public WorkContextFuture<T> whenCompleteAsync(BiConsumer<? super T, ? super Throwable> action, Executor executor)
    {
        return new WorkContextFuture<>(delegate.whenCompleteAsync(action, executor));
    }

    @Override
    public <U> WorkContextFuture<U> handle(BiFunction<? super T, Throwable, ? extends U> fn)
    {
        // Unlike whenComplete, fn's return value replaces the outcome, so a failure can become a
        // normal result.
        return new WorkContextFuture<>(delegate.handle(fn));
    }

    @Override
    public <U> WorkContextFuture<U> handleAsync(BiFunction<? super T, Throwable, ? extends U> fn)
    {
        return new WorkContextFuture<>(delegate.handleAsync(fn, WorkContextThreadPoolFactory.getExecutor()));
    }

    @Override
    public <U> WorkContextFuture<U> handleAsync(BiFunction<? super T, Throwable, ? extends U> fn, Executor executor)
    {
        return new WorkContextFuture<>(delegate.handleAsync(fn, executor));
    }

    @Override
    public CompletableFuture<T> toCompletableFuture()
    {
        // Returns the delegate itself, so completing, cancelling or chaining on it acts on this
        // future directly and bypasses this class's choice of executor.
        return delegate;
    }

    public T join()
    {
        // Unchecked: a failure surfaces as CompletionException and a cancellation as
        // CancellationException, whereas get reports a failure as ExecutionException.
        return delegate.join();
    }

    public T get() throws ExecutionException, InterruptedException
    {
        return delegate.get();
    }

    public T get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return delegate.get(timeout, timeUnit);
    }

    public T get(Duration timeout) throws InterruptedException, ExecutionException, TimeoutException
    {
        // Converts to nanoseconds, so Duration.ofSeconds(2) becomes 2_000_000_000. A duration
        // longer than about 292 years overflows a long, and toNanos throws ArithmeticException.
        return get(timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    public void cancel(boolean mayInterrupt)
    {
        // The delegate's boolean result is dropped. On CompletableFuture, mayInterrupt has no
        // effect; cancelling completes the future with CancellationException, and dependent stages
        // fail as well.
        delegate.cancel(mayInterrupt);
    }

    public boolean isCancelled()
    {
        return delegate.isCancelled();
    }

    public boolean isDone()
    {
        return delegate.isDone();
    }

    public void complete(T value)
    {
        // Only the first completion counts, whether it comes from a value, an exception, a
        // cancellation or a running task. The delegate's flag is dropped, so a later call changes
        // nothing and reports nothing.
        delegate.complete(value);
    }

    public void completeExceptionally(Throwable throwable)
    {
        delegate.completeExceptionally(throwable);
    }

    public boolean isCompletedExceptionally()
    {
        return delegate.isCompletedExceptionally();
    }

    public T getNow(T valueIfAbsent)
    {
        // Never blocks: returns valueIfAbsent while incomplete and the result otherwise. A failed
        // future throws CompletionException.
        return delegate.getNow(valueIfAbsent);
    }

    /**
     * Returns a new WorkContextFuture that is asynchronously completed by a task running in the
     * work context's thread pool after supplying a result by calling the given supplier.
     *
     * @param supplier a function returning the value to be used to complete the WorkContextFuture
     * @return the new WorkContextFuture
     */
    public static <U> WorkContextFuture<U> supplyAsync(Supplier<U> supplier)
    {
        // The supplier runs on the executor of the calling thread's context, looked up at this
        // call. If the supplier throws, the future fails with that exception.
        return new WorkContextFuture<>(CompletableFuture.supplyAsync(supplier, WorkContextThreadPoolFactory.getExecutor()));
    }

    public static WorkContextFuture<Void> runAsync(Runnable runnable)
    {
        return new WorkContextFuture<>(CompletableFuture.runAsync(runnable, WorkContextThreadPoolFactory.getExecutor()));
    }

    public static <U> WorkContextFuture<U> completedFuture(U value)
    {
        // Already complete, so any non-async callback chained on it runs at once in the caller's
        // thread.
        return new WorkContextFuture<>(CompletableFuture.completedFuture(value));
    }

}
