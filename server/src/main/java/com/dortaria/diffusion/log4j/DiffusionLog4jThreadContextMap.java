/*
 * Supplies Log4j2's per-thread context data from two sources: a session value held in a thread
 * local, and the principal read from CurrentPrincipal each time it is needed. Writes through put,
 * putAll and their value variants keep only the "session" key and silently drop every other key,
 * including "principal". The remove and clear methods likewise touch only the session thread
 * local, so the principal can be neither set nor removed through this map. getReadOnlyContextData
 * builds a frozen sorted map of whichever of the two values are present, and the copy methods are
 * derived from that map.
 */
package com.dortaria.diffusion.log4j;

import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.spi.CopyOnWrite;
import org.apache.logging.log4j.spi.ObjectThreadContextMap;
import org.apache.logging.log4j.spi.ReadOnlyThreadContextMap;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.apache.logging.log4j.util.StringMap;

/**
 * Thread context implementation for integration between Log4j2 and Diffusion OS.
 *
 */
@ThreadSafe
public final class DiffusionLog4jThreadContextMap
    implements ReadOnlyThreadContextMap, ObjectThreadContextMap, CopyOnWrite {
    /**
     * The context key for session ID.
     */
    public static final String SESSION_ID_LOG_CONTEXT_KEY = "session";

    /**
     * The context key for authenticated principal.
     */
    public static final String PRINCIPAL_LOG_CONTEXT_KEY = "principal";

    /**
     * Holds the session ID for the current thread.
     */
    private static final FastThreadLocal<Object> SESSION_ID_THREAD_LOCAL = new FastThreadLocal<>();

    /**
     * Returned whenever neither value is present, so every empty lookup shares this one instance.
     */
    private static final StringMap EMPTY_STRING_MAP = new SortedArrayStringMap();

    static {
        // Freezing makes the shared instance reject later writes, so one caller cannot change what
        // other threads see.
        EMPTY_STRING_MAP.freeze();
    }

    @Override
    public void put(String key, String value) {
        putValue(key, value);
    }

    @Override
    public void putValue(String key, Object value) {
        // Only the session key is stored. A null value is stored as it is, and then getValue
        // returns null and containsKey reports false.
        if (SESSION_ID_LOG_CONTEXT_KEY.equals(key)) {
            SESSION_ID_THREAD_LOCAL.set(value);
        }
    }

    @Override
    public void putAll(Map<String, String> values) {
        putAllValues(values);
    }

    @Override
    public <V> void putAllValues(Map<String, V> values) {
        if (values == null) {
            return;
        }

        // Each entry goes through putValue, so only a "session" entry has any effect.
        values.forEach(this::putValue);
    }

    @Override
    public String get(String key) {
        return getValue(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V getValue(String key) {
        // A switch on a String throws NullPointerException for a null key, and so does
        // containsKey(null), which calls this method.
        switch (key) {
            case SESSION_ID_LOG_CONTEXT_KEY:
                return (V) SESSION_ID_THREAD_LOCAL.get();

            case PRINCIPAL_LOG_CONTEXT_KEY:
                return (V) getPrincipalValue();

            default:
                return null;
        }
    }

    private static String getPrincipalValue() {
        AuthenticatedPrincipal principal = CurrentPrincipal.currentPrincipal();

        // The sentinel is compared by identity and mapped to null, so an unauthenticated thread
        // shows no principal key.
        if (principal == AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL) {
            return null;
        }

        return principal.getPrincipal();
    }

    @Override
    public void remove(String key) {
        if (SESSION_ID_LOG_CONTEXT_KEY.equals(key)) {
            SESSION_ID_THREAD_LOCAL.remove();
        }
    }

    @Override
    public void removeAll(Iterable<String> keys) {
        // Each key goes through remove, so only "session" is affected.
        keys.forEach(this::remove);
    }

    @Override
    public void clear() {
        // The principal is untouched because it is not stored here, so it still appears after
        // clear if CurrentPrincipal reports one.
        SESSION_ID_THREAD_LOCAL.remove();
    }

    @Override
    public boolean containsKey(String key) {
        // A key counts as present only when its value is non-null.
        return getValue(key) != null;
    }

    @Override
    public Map<String, String> getCopy() {
        // The copy comes from a snapshot of the session and the principal taken at call time.
        return getReadOnlyContextData().toMap();
    }

    @Override
    public Map<String, String> getImmutableMapOrNull() {
        return Collections.unmodifiableMap(getCopy());
    }

    @Override
    public StringMap getReadOnlyContextData() {
        // Each source is read once, so the emptiness check and the map contents agree within this
        // call.
        Object sessionId = SESSION_ID_THREAD_LOCAL.get();
        String principal = getPrincipalValue();

        if (sessionId == null && principal == null) {
            return EMPTY_STRING_MAP;
        }

        StringMap stringMap = new SortedArrayStringMap();
        if (sessionId != null) {
            stringMap.putValue(SESSION_ID_LOG_CONTEXT_KEY, sessionId);
        }
        if (principal != null) {
            stringMap.putValue(PRINCIPAL_LOG_CONTEXT_KEY, principal);
        }
        // Frozen, so consumers of the returned map cannot modify it.
        stringMap.freeze();
        return stringMap;
    }

    @Override
    public boolean isEmpty() {
        // The same test as in getReadOnlyContextData, but it builds no map.
        return getPrincipalValue() == null && SESSION_ID_THREAD_LOCAL.get() == null;
    }
}
