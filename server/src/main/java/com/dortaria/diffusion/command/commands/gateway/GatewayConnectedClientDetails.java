package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The sessions of a gateway client.
 */
@Immutable
public final class GatewayConnectedClientDetails {

    private final String activeSessionId;
    private final Set<String> passiveSessionIds;
    private final Gateway.ConfigurationMode configurationMode;

    /**
     * Constructor.
     *
     * @param activeSessionId the active session id
     * @param passiveSessionIds the passive session ids
     * @param configurationMode the configuration mode
     */
    public GatewayConnectedClientDetails(String activeSessionId, Set<String> passiveSessionIds, Gateway.ConfigurationMode configurationMode) {
        this.activeSessionId = activeSessionId;
        this.passiveSessionIds = passiveSessionIds;
        this.configurationMode = configurationMode;
    }

    /**
     * @return the active session id
     */
    public String getActiveSessionId() {
        return activeSessionId;
    }

    /**
     * @return the passive session ids
     */
    public Set<String> getPassiveSessionIds() {
        return passiveSessionIds;
    }

    /**
     * @return the configuration mode
     */
    public Gateway.ConfigurationMode getConfigurationMode() {
        return configurationMode;
    }

    @Override
    public String toString() {
        return "GatewayConnectedClientDetails[" + "activeSessionId=" + activeSessionId + ", " + "passiveSessionIds=" + passiveSessionIds + ", " + "configurationMode=" + configurationMode + ']';
    }
}
