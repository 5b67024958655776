/*
 * Holds the management settings: an on/off flag, a host, two ports, and a nested key store
 * configuration. The ports are checked with checkPort. setLocked locks this object first and then
 * its key store, so one call covers both.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;

/**
 * Implementation of {@link ManagementConfig}.
 */
public final class ManagementConfigImpl extends ConfigImpl implements ManagementConfig {

    private boolean enabled = false;

    /**
     * Empty by default; setHost stores any value unchecked, null included.
     */
    private String host = "";

    /**
     * The defaults are 1099 and 1100; each setter checks its value with checkPort before storing
     * it.
     */
    private int registryPort = 1099;

    private int connectionPort = 1100;

    /**
     * Final and always a KeyStoreConfigImpl, which is what makes the cast in setLocked hold. The
     * same instance is returned to every caller, so changes made through the getter land here.
     */
    private final KeyStoreConfig keystoreConfig = new KeyStoreConfigImpl();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        failIfLocked();
        this.enabled = enabled;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) throws ConfigException {
        failIfLocked();
        this.host = host;
    }

    @Override
    public int getRegistryPort() {
        return registryPort;
    }

    @Override
    public void setRegistryPort(int registryPort) throws ConfigException {
        failIfLocked();
        this.registryPort = checkPort("Management registry port", registryPort);
    }

    @Override
    public int getConnectionPort() {
        return connectionPort;
    }

    @Override
    public void setConnectionPort(int connectionPort) throws ConfigException {
        failIfLocked();
        this.connectionPort = checkPort("Management connection port", connectionPort);
    }

    @Override
    public KeyStoreConfig getKeystoreConfig() {
        return keystoreConfig;
    }

    @Override
    public void setLocked(boolean locked) {
        // Without the key store call below, locking this configuration would leave the key store
        // open to change.
        super.setLocked(locked);
        ((KeyStoreConfigImpl) keystoreConfig).setLocked(locked);
    }
}
