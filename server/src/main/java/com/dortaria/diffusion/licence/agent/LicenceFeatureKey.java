package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;

import java.util.Optional;

import javax0.license3j.Feature;
import javax0.license3j.License;

/**
 * Enumeration of keys for licence features that are in licence files. Each key
 * is looked up in the licence by its lower case name.
 */
public enum LicenceFeatureKey {
    /**
     * The licensee.
     */
    LICENSEE,
    
    /**
     * The pattern of the platform versions the licence applies to.
     */
    VERSION,
    
    /**
     * The licence class. EVALUATION, COMMERCIAL, etc.
     */
    CLASS,
    /**
     * The date of the last day on which the licence is valid.
     */
    EXPIRES,
    /**
     * The features enabled on this platform. TOPIC_PERSISTENCE, SESSION_REPLICATION, TOPIC_REPLICATION, etc.
     */
    FEATURES,
    /**
     * The IP addresses which the licence is locked to use.
     */
    IP_ADDRESSES,
    /**
     * The MAC addresses which the licence is locked to use.
     */
    MAC_ADDRESSES,
    /**
     * The number of CPU cores which the licence permits.
     * <p>
     * <code>CPU_CORES=2</code>
     * </p>
     */
    CPU_CORES, 
    /**
     * The number of topics which the licence allows you to have.
     */
    TOPICS,

    /**
     * The hard limit on the number of connections that your licence allows.
     */
    CONNECTIONS_HARD,

    /**
     * The soft limit on the number of connections that your licence allows.
     * If not present, this will default to be 80% of the {@code CONNECTIONS_HARD}.
     */
    CONNECTIONS_SOFT,

    /**
     * The hard limit on the number of remote connections that your licence
     * allows.
     */
    REMOTE_CONNECTIONS_HARD,

    /**
     * The soft limit on the number of remote connections that your licence
     * allows. If not present, this will default to be 80% of the
     * {@code REMOTE_CONNECTIONS_HARD}.
     */
    REMOTE_CONNECTIONS_SOFT,

    /**
     * The unique identifier (uuid) of licence information.
     */
    UUID,
    
    /**
     * From where the licence had originated.
     */
    ORIGIN,

    /**
     * The usage type for the licence, one of the UsageType names. Defaults to NONE.
     */
    USAGE_TYPE,

    /**
     * The class of an external licence verifier. If set, the SHA-256 must be set too.
     */
    EXTERNAL_LICENCE_VERIFIER_CLASS,

    /**
     * The SHA-256 of each jar an external licence verifier may be loaded from.
     */
    EXTERNAL_LICENCE_VERIFIER_SHA256,

    /**
     * One or more comma separated URLs to a usage collector server.
     * Mandatory for the USAGE_PROVIDER USAGE_TYPE.
     */
    USAGE_COLLECTOR_URLS,

    /**
     *  The grace period for usage information.
     *  Mandatory for the USAGE_PROVIDER USAGE_TYPE, e.g.
     *  <code>
     *  USAGE_GRACE_PERIOD=7d
     *  </code>
     */
    USAGE_GRACE_PERIOD,

    /**
     * The frequency of usage snapshots, defaulting to
     *  <code>
     *  USAGE_SNAPSHOT_FREQUENCY=10m
     *  </code>
     */
    USAGE_SNAPSHOT_FREQUENCY,

    /**
     * The principal for communication with the usage collector.
     */
    USAGE_COLLECTOR_PRINCIPAL,

    /**
     * The password for communication with the usage collector.
     */
    USAGE_COLLECTOR_PASSWORD,

    /**
     * The signature, which License3j keeps among the features.
     */
    LICENSESIGNATURE,

    /**
     * The digest algorithm of the signature, which License3j keeps among the features.
     */
    SIGNATUREDIGEST;
    
    
    /**
     * Looks up the lower-cased constant name, e.g. CPU_CORES reads "cpu_cores". A null lookup
     * result becomes an empty Optional.
     */
    Optional<String> of(License license) {
        return Optional.ofNullable(license.get(name().toLowerCase())).map(Feature::valueString);
    }
    
    /**
     * Rejects any licence key that does not name a constant here, ignoring case, so a new key in a
     * licence file needs a new constant. The failure is reported as LICENCE_FILE_INVALID rather
     * than as the IllegalArgumentException from valueOf.
     */
    static void checkValidKey(String key) {
        try {
            valueOf(key.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new DiffusionLicenceException("Unknown key: " + key, ReplaceLicenceResponse.LICENCE_FILE_INVALID);
        }
    }
}
