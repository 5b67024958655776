/*
 * Holds a server's fan-out connections, keyed by name and kept in the order they were added. Each
 * connection is built with the server's timeouts, so a connection that sets no timeout of its own
 * falls back to the server's. addConnection rejects a second connection with a name already held.
 * setLocked passes the lock on to every connection held at the time.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link FanOutConfig}.
 */
public final class FanOutConfigImpl extends ConfigImpl implements FanOutConfig {

    private final ServerConfig server;

    /**
     * A LinkedHashMap, so getConnections lists connections in the order they were added. Keys are
     * the names the connections store, not the raw arguments to addConnection.
     */
    private final Map<String, FanOutConnectionConfigImpl> connections = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param server the server configuration, whose timeouts apply to connections that set none
     */
    FanOutConfigImpl(ServerConfig server) {
        this.server = server;
    }

    @Override
    public List<FanOutConnectionConfig> getConnections() {
        // Returns a fresh list on each call, so callers can change it without touching the map.
        return new ArrayList<>(connections.values());
    }

    @Override
    public FanOutConnectionConfig addConnection(String name, String url) throws ConfigException {
        failIfLocked();
        final FanOutConnectionConfigImpl connection = new FanOutConnectionConfigImpl(name, url, server.getTimeouts());
        // putIfAbsent leaves the existing entry in place and returns it, so a duplicate name
        // throws and the first definition is kept.
        if (connections.putIfAbsent(connection.getName(), connection) != null) {
            throw new ConfigException("Fan-out connection " + name + " is already defined");
        }
        return connection;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        connections.values().forEach(connection -> connection.setLocked(locked));
    }
}
