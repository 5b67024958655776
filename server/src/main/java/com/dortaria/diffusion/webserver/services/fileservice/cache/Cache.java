package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * The files a virtual host holds, by canonical path. Entries stay until the cache is cleared.
 */
@ThreadSafe
public final class Cache {

    private final Map<String, CacheEntry> theEntries = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param virtualHost the virtual host
     * @param config the cache configuration
     * @param backgroundThreadPool the background thread pool
     */
    public Cache(VirtualHost virtualHost, VirtualHostConfig.CacheConfig config,
        ScheduledExecutorService backgroundThreadPool) {
        // Entries are only replaced or cleared; nothing expires in the background.
    }

    /**
     * @param key a canonical path
     * @return the entry, or null
     */
    public CacheEntry getEntry(String key) {
        return theEntries.get(key);
    }

    /**
     * @param key a canonical path
     * @param entry the entry
     */
    public void putEntry(String key, CacheEntry entry) {
        theEntries.put(key, entry);
    }

    /**
     * Removes every entry.
     */
    public void clear() {
        theEntries.clear();
    }

    /**
     * @return the number of entries
     */
    public int getNumberOfEntries() {
        return theEntries.size();
    }

    /**
     * @return the bytes the entries hold in memory
     */
    public int getSize() {
        return theEntries.values().stream().mapToInt(CacheEntry::size).sum();
    }
}
