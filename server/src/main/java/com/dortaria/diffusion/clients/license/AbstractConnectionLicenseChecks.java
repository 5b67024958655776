package com.dortaria.diffusion.clients.license;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.licence.LicenceQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refuses a connection when the sessions counted reach the hard limit of the
 * licence, and warns when they reach the soft limit. Connections from remote
 * servers are also checked against the remote connection limits.
 */
public abstract class AbstractConnectionLicenseChecks implements ConnectionLicenseChecks {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionLicenseChecks.class);

    private final String description;
    private final String remoteDescription;
    private final LicenceQuery licence;

    /**
     * Constructor.
     *
     * @param description describes the connections counted, for the log
     * @param remoteDescription describes the remote connections counted
     * @param licence the licence
     */
    protected AbstractConnectionLicenseChecks(
        String description,
        String remoteDescription,
        LicenceQuery licence) {
        this.description = description;
        this.remoteDescription = remoteDescription;
        this.licence = licence;
    }

    @Override
    public final boolean verifyConnectionPermitted(InternalConnectionType connectionType) {
        if (!withinLimits(description, getSessionCount(), getSoftLimit(licence), getHardLimit(licence))) {
            return false;
        }
        return !isRemote(connectionType) ||
            withinLimits(
                remoteDescription,
                getRemoteSessionCount(),
                getRemoteSoftLimit(licence),
                getRemoteHardLimit(licence));
    }

    private boolean withinLimits(String what, int count, int softLimit, int hardLimit) {
        if (count >= hardLimit) {
            LOG.warn(
                "{} refused: {} sessions reach the licence limit of {}{}",
                what, count, hardLimit, getAdditionalInformation());
            return false;
        }
        if (count >= softLimit) {
            LOG.warn(
                "{} accepted: {} sessions exceed the licence soft limit of {}{}",
                what, count, softLimit, getAdditionalInformation());
        }
        return true;
    }

    private static boolean isRemote(InternalConnectionType connectionType) {
        return connectionType.isRemoteServer();
    }

    /**
     * @return the number of sessions counted against the limits
     */
    protected abstract int getSessionCount();

    /**
     * @param licence the licence
     * @return the soft limit on sessions
     */
    protected abstract int getSoftLimit(LicenceQuery licence);

    /**
     * @param licence the licence
     * @return the hard limit on sessions
     */
    protected abstract int getHardLimit(LicenceQuery licence);

    /**
     * @return the number of remote server sessions counted against the
     * remote limits
     */
    protected abstract int getRemoteSessionCount();

    /**
     * @param licence the licence
     * @return the soft limit on remote server sessions
     */
    protected abstract int getRemoteSoftLimit(LicenceQuery licence);

    /**
     * @param licence the licence
     * @return the hard limit on remote server sessions
     */
    protected abstract int getRemoteHardLimit(LicenceQuery licence);

    /**
     * @return text appended to the log messages
     */
    protected abstract String getAdditionalInformation();
}
