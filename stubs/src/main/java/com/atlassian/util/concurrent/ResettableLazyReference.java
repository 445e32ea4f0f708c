package com.atlassian.util.concurrent;

/**
 * Stand-in for the outside lazy reference of this name, written from how this project uses it: the value comes
 * from {@link #create()} on the first {@link #get()}, once even when several threads ask at once, null included,
 * and again after {@link #reset()}.
 *
 * @param <T> the type of the value
 */
public abstract class ResettableLazyReference<T>
{
    private boolean created;
    private T value;

    protected abstract T create();

    public synchronized T get()
    {
        if (!created)
        {
            value = create();
            created = true;
        }
        return value;
    }

    public synchronized void reset()
    {
        created = false;
        value = null;
    }
}
