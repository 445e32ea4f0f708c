/*
 * Lazily builds and caches a value from the given supplier, having the work-context executor
 * factory run the supplier without a work context.
 */
package com.atlassian.workcontext.util;

import com.atlassian.annotations.PublicApi;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.atlassian.workcontext.api.WorkContextExecutorFactory;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

@PublicApi
public class ContextFreeReference<T> extends ResettableLazyReference<T> {

    private final Supplier<T> supplier;

    public ContextFreeReference(Supplier<T> supplier) {
        // A null supplier fails here, at construction, not later on first access.
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    @Nullable
    protected final T create() {
        // The lazy reference calls this on first access and again after a reset.
        return WorkContextExecutorFactory.supplyWithoutContext(this.supplier);
    }
}
