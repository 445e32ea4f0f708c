package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction of a work context that provides access to one or more resources that must operate in a
 * child thread context.
 */
@Internal
class PrivateWorkContext
{

    private static final Logger log = LoggerFactory.getLogger(PrivateWorkContext.class);
    /**
     * Shared by all contexts. Ids start at 1 and are used only in toString.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private final int id;
    private List<PrivateWorkContext> children = new ArrayList<>();

    /*package*/ PrivateWorkContext()
    {
        this.id = counter.incrementAndGet();
    }

    /**
     * Severing swaps these to empty, so any later access throws instead of touching a cleared map.
     */
    private volatile Optional<Map<Object, Object>> contextMap = Optional.of(new HashMap<>());
    private volatile Optional<ConcurrentMap<Object, Object>> immutableContextMap
            = Optional.of(new ConcurrentHashMap<>());

    /**
     * Logs before throwing, so access after severing leaves a trace even if the caller swallows
     * the exception.
     */
    private Map<Object, Object> getContextMap() throws IllegalStateException
    {
        return contextMap.orElseThrow(() -> {
            log.error("Attempt to access {} after it has been severed", this);
            return new IllegalStateException(Thread.currentThread().getName() + " WorkContext has been severed");
        });
    }

    /**
     * Get the value associated with <code>key</code> in the current context.
     *
     * @param key the key identifying the value
     * @return null if no value could be located for this key
     */
    @Nullable
    Object get(Object key)
    {
        return getContextMap().get(key);
    }

    Object computeIfAbsent(Object key, Function<Object, Object> func)
    {
        // func runs outside the map, as HashMap.computeIfAbsent throws if func reads another absent key.
        Map<Object, Object> map = getContextMap();
        Object value = map.get(key);
        if (value == null && (value = func.apply(key)) != null)
        {
            map.put(key, value);
        }
        return value;
    }

    /**
     * The immutable map is shared with every copy, so clearing it here empties it for all of them.
     */
    void sever()
    {
        contextMap.ifPresent(Map::clear);
        contextMap = Optional.empty();
        immutableContextMap.ifPresent(Map::clear);
        immutableContextMap = Optional.empty();
    }

    @Override
    public String toString()
    {
        return "WorkContext{" +
                "instanceId=" + id +
                '}';
    }

    /**
     * Sets the value associated with <code>key</code> in the current context
     */
    /*package*/
    void set(Object key, Object value)
    {
        getContextMap().put(key, value);
    }

    PrivateWorkContext copy()
    {
        PrivateWorkContext newContext = new PrivateWorkContext();
        //copy context map
        newContext.contextMap = Optional.of(new HashMap<>(getContextMap()));
        children.add(newContext);
        //give the new map access to immutable refs in the old map
        newContext.immutableContextMap = immutableContextMap;
        return newContext;
    }

    /**
     * Depth first, so grandchildren are severed before children. This context itself is not
     * severed here.
     */
    void severChildren()
    {
        children.forEach(child -> {
            child.severChildren();
            child.sever();
        });
    }

    public ConcurrentMap<Object, Object> getImmutableContextMap()
    {
        return immutableContextMap.orElseThrow(() -> new IllegalStateException(
                Thread.currentThread().getName() + " WorkContext has been severed"));
    }
}
