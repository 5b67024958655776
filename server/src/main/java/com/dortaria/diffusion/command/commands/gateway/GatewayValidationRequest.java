package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * A request to check a gateway client's configuration against the one the server holds.
 */
@Immutable
public final class GatewayValidationRequest {

    private final GatewayClientKey clientKey;
    private final Gateway.ConfigurationMode configurationMode;
    private final byte[] hash;

    /**
     * Constructor.
     *
     * @param clientKey the client key
     * @param configurationMode the configuration mode
     * @param hash the hash
     */
    public GatewayValidationRequest(GatewayClientKey clientKey, Gateway.ConfigurationMode configurationMode, byte[] hash) {
        this.clientKey = clientKey;
        this.configurationMode = configurationMode;
        this.hash = hash;
    }

    /**
     * @return the client key
     */
    public GatewayClientKey getClientKey() {
        return clientKey;
    }

    /**
     * @return the configuration mode
     */
    public Gateway.ConfigurationMode getConfigurationMode() {
        return configurationMode;
    }

    /**
     * @return the hash
     */
    public byte[] getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return "GatewayValidationRequest[" + "clientKey=" + clientKey + ", " + "configurationMode=" + configurationMode + ", " + "hash=" + java.util.Arrays.toString(hash) + ']';
    }
}
