package com.dortaria.diffusion.clustering;

/**
 * A server that is a member of the cluster.
 */
public interface ClusterMember {

    /**
     * @return the unique identifier of the member
     */
    String getUuid();

    /**
     * @return the server name of the member
     */
    String getServerName();

    /**
     * @return the release of the member's server
     */
    String getServerRelease();

    /**
     * @return the host on which the member accepts cluster peer connections
     */
    String getHost();

    /**
     * @return the port on which the member accepts cluster peer connections
     */
    int getPort();

    /**
     * @return the soft limit of the member's session connections
     */
    int getSoftConnectionLimit();

    /**
     * @return the hard limit of the member's session connections
     */
    int getHardConnectionLimit();

    /**
     * @return the soft limit of the member's remote server connections
     */
    int getSoftRemoteConnectionLimit();

    /**
     * @return the hard limit of the member's remote server connections
     */
    int getHardRemoteConnectionLimit();
}
