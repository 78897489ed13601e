package com.yahoo.sitebuilder;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>A simple caching map. If the map has stored values that have not been
 * used in 5 seconds, the values are replaced with softreferences (which
 * allow the JVM to free memory at any time. A value is kept in the map
 * for up to 5 minutes before it has been elimininated.
 */
public class SoftCache<K,V> 
{
  /** The duration (in milliseconds) that a value that has not been
   * accessed is kept in the cache using a strong reference before it is
   * replaced with a soft reference */
  public static final int STRONG_REF_DURATION = 5000;

  /** The duration (in milliseconds) between checks to see if we should
   * manage the cache (clear timed out entries, or replace strong refs with
   * soft refs) */
  public static final int CHECK_INTERVAL = 5000;

  /**
   * Once the map holds max entries, put stores nothing and returns null, even for a key already
   * present.
   */
  public static final int DEFAULT_MAX = 100;

  /** The maximum age (in milliseconds) that a soft value can live inside
   * the cache */
  public static final int MAX_AGE = 1000 * 60 * 5; // 5 minutes

  protected Map<K,SoftValue<K,V>> map = new HashMap<K,SoftValue<K,V>>();
  protected int max;

  protected ReferenceQueue<V> queue = new ReferenceQueue<V>();
  protected boolean enabled = true;
  protected long lastCheckTime;

  /**
   * Holds the value both softly and strongly. While strongRef is set, the value cannot be
   * collected. Once it is cleared, the collector may free the value, and the reference is queued
   * so clearDeadRefs can drop its key.
   */
  private static class SoftValue<K,V> extends
    SoftReference<V>
  {
    K key;
    Object strongRef;
    long lastReferenced;

    SoftValue(K key, V value, ReferenceQueue<V> queue)
    {
      super(value, queue);

      this.key = key;
      strongRef = value;
      lastReferenced = System.currentTimeMillis();
    }
  }

  public SoftCache()
  {
    this(DEFAULT_MAX);
  }

  public SoftCache(int max)
  {
    this.max = max;
  }

  public synchronized V put(K key, V value)
  {
    if( enabled == true && map.size() < max )
    {
      SoftValue<K,V> result = map.put(key, new SoftValue<K,V>(key, value, queue));

      // Returns the value being replaced, or null if the collector already freed it.
      return (result != null) ? result.get() : null;
    }

    return null;
  }

  /**
   * This gets called to generate the value if get(key) does not have
   * the value in the cache.  The default implementation doesn't generate
   * anything.
   */
  protected V generate(K key)
  {
    return null;
  }

  /**
   * This gets the soft value for the key from the map.  It is protected so
   * that a subclass can change how the value is looked up (which is why key
   * is passed in).
   */
  protected SoftValue<K,V> getSoftValue(K key)
  {
    return (SoftValue<K,V>)map.get(key);
  }

  public V get(K key)
  {
    V result;

    synchronized (this)
    {
      clearDeadRefs();

      SoftValue<K,V> value = getSoftValue(key);
      result = (value != null) ? value.get() : null;

      // A hit refreshes the timestamp and restores the strong reference, so a value in use stays
      // strongly held.
      if (result != null)
      {
        value.lastReferenced = System.currentTimeMillis();
        value.strongRef = result;
        return result;
      }
    }

    // generate runs outside the lock so slow generation does not block other callers. Two threads
    // may generate the same key, and the last put wins.
    result = generate(key);

    synchronized (this)
    {
      if( result != null )
      {
        // If the cache is disabled or full, the generated value is still returned but not stored.
        put(key, result);
      }
    }

    return result;
  }

  // can only be called from a synchronized block
  protected void clearDeadRefs()
  {
    SoftValue ref;

    while ((ref = (SoftValue)queue.poll()) != null)
    {
      if (map.get(ref.key) == ref)
      {
        map.remove(ref.key);
      }
    }

    long current = System.currentTimeMillis();
    // The sweep runs at most once every 5000 ms. For example, an entry last used at t=0 loses its
    // strong reference at the first sweep after 5000 ms, and it is removed at the first sweep
    // after 300000 ms.
    if( (current - lastCheckTime) > CHECK_INTERVAL )
    {
      lastCheckTime = current;

      Iterator<Map.Entry<K,SoftValue<K,V>>> i = map.entrySet().iterator();

      while( i.hasNext() == true )
      {
        Map.Entry<K,SoftValue<K,V>> e = i.next();
        ref = e.getValue();

        // Age is counted from the last put or successful get.
        long age = current - ref.lastReferenced;

        if( ref.strongRef != null )
        {
          if( age > STRONG_REF_DURATION )
          {
            ref.strongRef = null;
          }
        }

        if( age > MAX_AGE )
        {
          i.remove();
        }
      }
    }
  }

  public synchronized void clear()
  {
    map.clear();
  }

  public int size()
  {
    return map.size();
  }

  public Set<K> keySet()
  {
    return map.keySet();
  }

  // can only be called from a synchronized block
  public void remove(K key)
  {
    map.remove(key);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public synchronized void setEnabled(boolean enabled)
  {
    // Enabling or disabling always empties the cache. While disabled, get still calls generate but
    // stores nothing.
    clear();
    this.enabled = enabled;
  }

}
