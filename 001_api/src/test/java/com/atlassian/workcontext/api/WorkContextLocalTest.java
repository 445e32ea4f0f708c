/*
 * Tests WorkContextLocal. Values start from the supplier, and a copy of the context holds the
 * value as it was when copied, keeping its own changes private. A supplier may read another local,
 * and reading without a context or storing null fails.
 */
package com.atlassian.workcontext.api;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class WorkContextLocalTest
{
    private final WorkContextLocal<String> name = new WorkContextLocal<>(() -> "Bob");

    @After
    public void exit()
    {
        WorkContextManager.getManager().exit();
    }

    @Test
    public void aCopyStartsWithTheValueAtCopyTime()
    {
        WorkContextManager.getManager().enterNew();
        assertEquals("Bob", name.get());
        name.set("Hank");
        Function<String, String> copy = WorkContextFunctionWrapper.withContext((String value) -> {
            String seen = name.get();
            name.set(value);
            return seen;
        });
        name.set("Ann");
        // The copy was taken while "Hank" was set, so the later "Ann" is not seen, and the copy's
        // write of "Serge" never reaches the caller.
        assertEquals("Hank", CompletableFuture.supplyAsync(() -> copy.apply("Serge")).join());
        assertEquals("Ann", name.get());
    }

    @Test
    public void aSupplierMayReadAnotherLocal()
    {
        WorkContextManager.getManager().enterNew();
        assertEquals("Hi Bob", new WorkContextLocal<>(() -> "Hi " + name.get()).get());
    }

    @Test
    public void refusesMissingContextAndNullValues()
    {
        assertEquals("No WorkContext set", assertThrows(IllegalStateException.class, name::get).getMessage());
        WorkContextManager.getManager().enterNew();
        assertThrows(NullPointerException.class, () -> name.set(null));
        // A supplier that returns null fails on the first get, not when the local is built.
        assertThrows(NullPointerException.class, new WorkContextLocal<String>(() -> null)::get);
    }
}
