/*
 * Supplies the base class's limit checks with this server's own counts. All connected sessions are
 * checked against the licence's connection limits. Connected remote server sessions are checked
 * against the remote limits, but only for remote server connections.
 */
package com.dortaria.diffusion.clients.license;

import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.licence.LicenceQuery;

import net.jcip.annotations.Immutable;

/**
 * Checks connections against the licence limits of this server alone.
 */
@Immutable
public final class ConnectionLicenseChecksImpl extends AbstractConnectionLicenseChecks {

    private final ClientSessions clientSessions;

    /**
     * Constructor.
     *
     * @param licence the licence
     * @param clientSessions the sessions of this server
     */
    public ConnectionLicenseChecksImpl(LicenceQuery licence, ClientSessions clientSessions) {
        // These strings open the refusal and warning log lines, for example "Connection refused:
        // ..." and "Inbound remote connection accepted: ...".
        super("Connection", "Inbound remote connection", licence);
        this.clientSessions = clientSessions;
    }

    @Override
    protected int getSessionCount() {
        // The count is read at each check, so it reflects the sessions connected when the request
        // arrives.
        return clientSessions.getNumberOfConnectedSessions();
    }

    @Override
    protected int getSoftLimit(LicenceQuery licence) {
        return licence.getSoftConnectionLimit();
    }

    @Override
    protected int getHardLimit(LicenceQuery licence) {
        return licence.getHardConnectionLimit();
    }

    @Override
    protected int getRemoteSessionCount() {
        return clientSessions.getNumberOfConnectedRemoteServerSessions();
    }

    @Override
    protected int getRemoteSoftLimit(LicenceQuery licence) {
        return licence.getRemoteSoftConnectionLimit();
    }

    @Override
    protected int getRemoteHardLimit(LicenceQuery licence) {
        return licence.getRemoteHardConnectionLimit();
    }

    @Override
    protected String getAdditionalInformation() {
        // Nothing is appended, so each log line ends with the limit value.
        return "";
    }
}
