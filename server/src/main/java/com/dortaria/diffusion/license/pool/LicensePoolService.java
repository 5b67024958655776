package com.dortaria.diffusion.license.pool;

/**
 * A {@link LicensePoolService} service that tracks cluster connection limits and connections.
 *
 */
public interface LicensePoolService {

    /**
     * @return the number of sessions in the cluster.
     */
    int getSessionsTotal();

    /**
     * @return the number of sessions that can be supported on a server in the cluster before requests to
     * create new sessions are refused.  This number is dependent on the Edition and License mode of the Server.
     */
    int getClusterHardLimit();

    /**
     * @return the number of sessions that can be supported on a server in the cluster before a warning is issued.
     * This number is dependent on the Edition and License mode of the Server.  If no soft limit for this server exists
     * this value is the same as the hard limit.
     */
    int getClusterSoftLimit();

    /**
     * @return the total number of {@link RemoteServerSession}s in the cluster.
     */
    int getRemoteSessionsTotal();

    /**
     * @return the number of {@link RemoteServerSession}s that can be supported on a server in the cluster before
     * requests to create new ones are refused.  This number is dependent on the Edition and License mode of the Server.
     */
    int getClusterRemoteHardLimit();

    /**
     * @return the number of {@link RemoteServerSession}s that can be supported on a server in the cluster before a warning is issued.
     * This number is dependent on the Edition and License mode of the Server.  If no soft limit for this server exists
     * this value is the same as the hard limit.
     */
    int getClusterRemoteSoftLimit();

}
