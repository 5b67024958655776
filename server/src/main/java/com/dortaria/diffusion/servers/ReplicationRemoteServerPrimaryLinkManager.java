package com.dortaria.diffusion.servers;

/**
 * The primary link manager of a clustered server, which connects the
 * primary initiators only while it owns partition 0.
 */
public interface ReplicationRemoteServerPrimaryLinkManager extends RemoteServerPrimaryLinkManager {

    /** @return whether this server makes the connections */
    boolean isMaster();
}
