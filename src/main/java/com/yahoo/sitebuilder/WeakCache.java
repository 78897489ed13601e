package com.yahoo.sitebuilder;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * WeakCache.java
 * A HashMap-like Cache that uses weak references for its values. When a value is no longer
 * referenced, the entry is removed from the cache.
 */

@SuppressWarnings("unchecked")
public class WeakCache<K, V> {
    /**
     * Each reference keeps its key so that, once it is dequeued after collection, the map entry
     * can be found and removed.
     */
    private static class WeakValue<K, V> extends WeakReference<V> {
        K key;
        long lastReferenced;
        
        WeakValue(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
            lastReferenced = System.currentTimeMillis();
        }
    }
    
    protected Map<K, WeakValue<K, V>> map = new HashMap();
    
    // References that are weakly reachable (ie, they can be GC'd) will appear in this queue
    protected ReferenceQueue<V> queue = new ReferenceQueue();
    
    /**
     * Returns the previous value, or null if there was none or it had already been collected.
     */
    public synchronized V put(K key, V value) {
        WeakValue<K, V> result = map.put(key, new WeakValue<K, V>(key, value, queue));
        return result != null ? result.get() : null;
    }
    
    /** override to create values on demand if they're not in the cache */
    protected V generate(K key) {
        return null;
    }
    
    protected WeakValue<K, V> getWeakValue(K key){
        return map.get(key);
    }
    
    /**
     * Dead entries are purged on every get, so size() can still count collected values between
     * calls.
     */
    public V get(K key) {
        V result;
        synchronized (this) {
            clearDeadRefs();
            WeakValue<K, V> value = getWeakValue(key);
            result = value != null ? value.get() : null;
            if (result != null) {
                value.lastReferenced = System.currentTimeMillis();
                return result;
            }
        }
        
        // we can't hold the sync lock while we're generating this object - or else we risk a
        // deadlock with other getters and setters on this map - generate in isolation and then
        // aquire the lock to put() this object
        result = generate(key);
        
        synchronized (this) {
            if (result != null) {
                put(key, result);
            }
        }
        return result;
    }
    
    // remove any weak references that have been enqueued (ie, they are no longer used in memory)
    protected void clearDeadRefs() {
        WeakValue<K, V> ref;
        while ((ref = (WeakValue<K, V>)queue.poll()) != null) {
            if (map.get(ref.key) == ref) {
                map.remove(ref.key);
            }
        }
    }

    public synchronized void clear() {
        map.clear();
    }
    
    public int size() {
        return map.size();
    }
}
