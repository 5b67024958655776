package com.dortaria.diffusion.cache;

import com.dortaria.diffusion.time.SystemTime;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * A cache that holds each value strongly for a retention period after it was last returned, and
 * weakly after that, so a value no longer used elsewhere can be collected.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@ThreadSafe
public final class WeakValueCache<K, V> implements Cache<K, V> {

    private final long theRetentionMillis;
    private final Map<K, Entry<V>> theEntries = new ConcurrentHashMap<>();
    private volatile long theNextPurge;

    /**
     * Constructor.
     *
     * @param retentionMillis how long a value is held strongly after it was last returned
     */
    public WeakValueCache(long retentionMillis) {
        theRetentionMillis = retentionMillis;
        theNextPurge = SystemTime.currentTimeMillis() + retentionMillis;
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
        final long now = SystemTime.currentTimeMillis();
        if (now >= theNextPurge) {
            purge(now);
        }
        final Entry<V> entry = theEntries.get(key);
        V value = entry == null ? null : entry.get(now + theRetentionMillis);
        if (value == null) {
            value = function.apply(key);
            theEntries.put(key, new Entry<>(value, now + theRetentionMillis));
        }
        return value;
    }

    private void purge(long now) {
        theNextPurge = now + theRetentionMillis;
        final Iterator<Entry<V>> it = theEntries.values().iterator();
        while (it.hasNext()) {
            if (it.next().expire(now)) {
                it.remove();
            }
        }
    }

    private static final class Entry<V> {
        private final WeakReference<V> theWeak;
        private volatile V theStrong;
        private volatile long theExpiry;

        Entry(V value, long expiry) {
            theWeak = new WeakReference<>(value);
            theStrong = value;
            theExpiry = expiry;
        }

        V get(long expiry) {
            final V value = theWeak.get();
            if (value != null) {
                theStrong = value;
                theExpiry = expiry;
            }
            return value;
        }

        /** Drops the strong reference if expired; returns true if the value has been collected. */
        boolean expire(long now) {
            if (theExpiry <= now) {
                theStrong = null;
            }
            return theWeak.get() == null;
        }
    }
}
