package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides {@link WorkContext WorkContexts} according to the following model:
 * <ul>
 * <li>If there is currently no context set, a new context is created only in lenient mode; otherwise access fails
 * <li>On thread pool execution, the new thread will execute on a copy of the context present during initialization
 * with some exceptions:
 * <ul>
 * <li>The copy operation will only be performed on creation. Changes to the original context are not reflected in the
 * threadpool
 * <li>Data already present in the new context will be unchanged (parent context will not override changes)
 * </ul>
 * <li>If an existing context is already set, it will be reused
 * </ul>
 */
@Internal
class WorkContextManager
{

    private static final Logger log = LoggerFactory.getLogger(WorkContextManager.class);
    /**
     * One instance for all threads. Contexts live per thread in ref, while lenientMode is one flag
     * shared by every thread.
     */
    private static final WorkContextManager provider = new WorkContextManager();

    private final ThreadLocal<PrivateWorkContext> ref = new ThreadLocal<>();
    private boolean lenientMode;

    static WorkContextManager getManager()
    {
        return provider;
    }

    /**
     * Enter a new context. This implicitly assumes that there is not an existing context present. This is because this
     * method should only be called when we are absolutely sure that we are at the start of a request.
     */
    PrivateWorkContext enterNew() throws IllegalStateException
    {
        // No nesting: a thread holds at most one context, so a leftover one must be exited first.
        PrivateWorkContext context = ref.get();
        if (null != context)
        {
            log.error("Attempt to enter WorkContext when {} already existed", context);
            throw new IllegalStateException("Attempt to enter a WorkContext when one already existed");
        }
        context = new PrivateWorkContext();
        ref.set(context);
        log.debug("Enter WorkContext context {}", context);
        return context;
    }

    /*package*/ void exit()
    {
        PrivateWorkContext context = ref.get();
        if (null == context)
        {
            // Exiting twice, or without entering, only logs and throws nothing.
            log.error("Attempt to exit context when none existed");
        } else
        {
            // WorkContextThreadPoolFactory is shut down before the context's copies, then the
            // context itself, are severed and the thread unbound.
            WorkContextThreadPoolFactory.shutdown();
            context.severChildren();
            context.sever();
            ref.set(null);
            log.debug("Exit WorkContext context {}", context);
        }
    }

    /*package*/ PrivateWorkContext capture()
    {
        // Same as getPrivateWorkContext, so in lenient mode capturing can create and bind a
        // context on this thread.
        return getPrivateWorkContext();
    }

    /*package*/ void enterExisting(PrivateWorkContext incoming)
    {
        PrivateWorkContext existing = ref.get();
        if (null != existing)
        {
            log.error("Attempt to enter existing {} when {} already existed", incoming, existing);
            throw new IllegalStateException("Attempt to enter a WorkContext when one already existed");
        } else
        {
            // The incoming object itself is bound, not a copy. The wrappers pass a copy so the
            // captured original stays separate.
            ref.set(incoming);
            log.debug("Enter existing WorkContext context {}", incoming);
        }
    }

    /*package*/ void cleanUpExisting()
    {
        // Unlike exit, this only unbinds. It neither severs the context nor shuts down the thread
        // pool.
        ref.remove();
    }

    PrivateWorkContext getPrivateWorkContext()
    {
        PrivateWorkContext context = ref.get();
        if (null != context)
        {
            return context;
        }
        if (!lenientMode)
        {
            throw new IllegalStateException("No WorkContext set");
        }
        // The exception only carries the stack trace of the lenient entry point and is never
        // thrown.
        log.debug("Created WorkContext leniently (see: docs.example/work-context-lenient-mode-errors) thread: ",
                new LenientWorkContextException());
        // Binds the new context to this thread until exit is called, so later calls on this thread
        // reuse it.
        enterNew();
        return ref.get();
    }

    void setLenientMode(boolean lenientMode)
    {
        this.lenientMode = lenientMode;
    }
}
