package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * The values of MBeans, by server: each server's values, encoded, or the reason it failed.
 */
@NotThreadSafe
public final class JmxFetchResponse {

    private final Map<String, IBytes> values = new LinkedHashMap<>();
    private final Map<String, ErrorReason> errors = new LinkedHashMap<>();

    /**
     * Adds a server's values.
     *
     * @param server the server
     * @param serverValues the values, encoded
     */
    public void put(String server, IBytes serverValues) {
        values.put(server, serverValues);
    }

    /**
     * Adds the failure of a server.
     *
     * @param server the server
     * @param reason why it failed
     */
    public void put(String server, ErrorReason reason) {
        errors.put(server, reason);
    }

    /**
     * @return the values, by server
     */
    public Map<String, IBytes> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * @return the failures, by server
     */
    public Map<String, ErrorReason> getErrors() {
        return Collections.unmodifiableMap(errors);
    }

    @Override
    public String toString() {
        return "JmxFetchResponse[" + values.keySet() + ", errors " + errors + ']';
    }
}
