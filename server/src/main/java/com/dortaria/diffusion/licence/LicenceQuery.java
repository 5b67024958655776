package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.usage.UsageType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

/**
 * Make queries about various aspects of the current licence.
 */
@SuppressWarnings("WeakerAccess")
public interface LicenceQuery {

    /**
     * Licence features.
     */
    enum ProductFeature {
        /**
         * Values passed to isLicensed. END_OF_DAYS below is midnight UTC at the start of 31
         * December 9999, not the end of that day, so a never-expiring licence must match that
         * exact instant.
         */
        TOPIC_PERSISTENCE,
        TOPIC_REPLICATION,
        SESSION_REPLICATION,
        REMOTE_CONNECTIONS,
        KUBERNETES,
        PROMETHEUS
    }

    /**
     * Licence classes.
     */
    enum LicenceClass {
        /**
         * Default class.
         */
        DEFAULT,

        /**
         * Community licence.
         */
        COMMUNITY,

        /**
         * Evaluation licence.
         */
        EVALUATION,

        /**
         * Commercial licence.
         */
        COMMERCIAL
    }

    /**
     * Licence expiry timestamp denoting that a licence will never expire.
     */
    Instant END_OF_DAYS = LocalDate.of(9999, Month.DECEMBER, 31)
        .atStartOfDay()
        .atZone(ZoneOffset.UTC)
        .toInstant();

    /**
     * @return the UUID of the licence
     */
    String getUuid();

    /**
     * @return the licence class
     */
    LicenceClass getLicenceClass();

    /**
     * @return the licensee to whom the licence has been awarded
     */
    String getLicensee();

    /**
     * @return whether a feature is licensed
     */
    boolean isLicensed(ProductFeature feature);

    /**
     * @return the hard limit of the total number of connections
     */
    int getHardConnectionLimit();

    /**
     * @return the soft limit of the total number of connections
     */
    int getSoftConnectionLimit();

    /**
     * @return the hard limit of the number of remote connections
     */
    int getRemoteHardConnectionLimit();

    /**
     * @return the soft limit of the number of remote connections
     */
    int getRemoteSoftConnectionLimit();


    /**
     * @return the topic limit
     */
    int getTopicLimit();

    /**
     * @return the expiry for the current licence
     */
    Instant getExpires();

    /**
     * Additional custom meta-data.
     *
     * @return the extra meta-data properties of the licence
     */
    Map<String, String> getProperties();

    /**
     * @return {@code true} iff the CPU count exceeds the applicable limit
     */
    boolean isCPULimitExceeded();

    /**
     * @return CPU count
     */
    int getCpuCores();

    /**
     * @return usage type
     */
    UsageType getUsageType();

    /**
     * @return usage configuration
     */
    Map<String, String> getUsageConfiguration();

    /**
     * @return external verifier class
     */
    String getExternalVerifierClass();

    /**
     * @return external verifier code signature SHA256s
     */
    List<String> getExternalVerifierSha256s();
}
