/*
 * Demonstrates how a WorkContextLocal value travels between threads. A task run in a new context
 * reads the default, a pooled task sees and changes its own copy, and a nested pool copies that
 * copy. The outer context keeps its value, a future sees it too, and a ContextFreeReference
 * computes a value outside any context. Each step prints the thread name, a label and the value.
 */
package proofsandalgorithms.workcontext.example;

import com.atlassian.workcontext.api.WorkContextExecutorFactory;
import com.atlassian.workcontext.api.WorkContextExecutors;
import com.atlassian.workcontext.api.WorkContextFuture;
import com.atlassian.workcontext.api.WorkContextLocal;
import com.atlassian.workcontext.util.ContextFreeReference;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example in the class comment of {@link WorkContextLocal}, then reads a future and a context-free value.
 */
public class Example
{
    public static void main(String[] args)
    {
        WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");
        WorkContextExecutorFactory.executeWithNewContext(() -> {
            print("Initial value", name.get());
            ExecutorService executor = WorkContextExecutors.newSingleThreadExecutor();
            executor.execute(() -> {
                print("Value in thread", name.get());
                name.set("Hank");
                print("Modified value", name.get());
                ExecutorService nested = WorkContextExecutors.newSingleThreadExecutor();
                nested.execute(() -> {
                    print("Value in second thread", name.get());
                    name.set("Serge");
                });
                awaitTermination(nested);
            });
            awaitTermination(executor);
            // Both executors have been shut down and awaited, and the nested tasks changed only
            // their copies, so this still prints "Bob".
            print("Final value", name.get());
            print("Future value", WorkContextFuture.supplyAsync(() -> name.get() + " in the future").join());
        });
        // The main thread never entered a context, yet the reference's supplier can still read
        // name here.
        ContextFreeReference<String> reference = new ContextFreeReference<>(() -> name.get() + " without context");
        print("Context-free value", reference.get());
    }

    private static void awaitTermination(ExecutorService executor)
    {
        executor.shutdown();
        try
        {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String label, String value)
    {
        System.out.println(Thread.currentThread().getName() + ": " + label + ": " + value);
    }
}
