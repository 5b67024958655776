/*
 * Feeds cluster-wide figures into the connection licence checks of
 * AbstractConnectionLicenseChecks. Every session count and every soft and hard limit comes from
 * LicensePoolService, not from the licence passed in. The constructor hands the base class two
 * descriptive labels for local and inbound remote connections. getAdditionalInformation adds the
 * current cluster membership to the base class's output.
 */
package com.dortaria.diffusion.license.pool;

import com.dortaria.diffusion.clients.license.AbstractConnectionLicenseChecks;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.replication.ClusterService;

import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Cluster-wide session license checks.
 *
 */
@Immutable
public final class ClusterLicenceChecksImpl extends AbstractConnectionLicenseChecks {

    private final LicensePoolService licensePoolService;

    private final ClusterService clusterService;

    public ClusterLicenceChecksImpl(
            LicensePoolService licencePoolService,
            LicenceQuery licence,
            ClusterService clusterService) {
        super(
                "Cluster-wide connection",
                "Cluster-wide inbound remote connection",
                licence);

        this.licensePoolService = licencePoolService;
        this.clusterService = clusterService;
    }

    @Override
    protected int getSessionCount() {
        return licensePoolService.getSessionsTotal();
    }

    @Override
    protected int getSoftLimit(LicenceQuery licence) {
        // The licence argument is ignored; the limit is the per-member sum kept by the pool
        // service, so it grows and shrinks as members join and leave.
        return licensePoolService.getClusterSoftLimit();
    }

    @Override
    protected int getHardLimit(LicenceQuery licence) {
        return licensePoolService.getClusterHardLimit();
    }

    @Override
    protected int getRemoteSessionCount() {
        return licensePoolService.getRemoteSessionsTotal();
    }

    @Override
    protected int getRemoteSoftLimit(LicenceQuery licence) {
        return licensePoolService.getClusterRemoteSoftLimit();
    }

    @Override
    protected int getRemoteHardLimit(LicenceQuery licence) {
        return licensePoolService.getClusterRemoteHardLimit();
    }

    @Override
    protected String getAdditionalInformation() {
        // For two members the result reads ". Cluster members: [m1, m2]", using each member's
        // toString inside List's bracketed form.
        return ". Cluster members: " + clusterService
                .getMembers()
                .stream()
                .map(Object::toString)
                .collect(Collectors.toList());
    }
}
