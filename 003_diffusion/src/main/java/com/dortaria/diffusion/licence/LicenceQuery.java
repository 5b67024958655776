package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.usage.UsageType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneOffset;
import java.util.Map;

/**
 * <p>
 * A query interface for checking the current licence information.
 * </p>
 * 
 */
public interface LicenceQuery {
   
    /**
     * An enum list of Licence classes.
     */
    public enum LicenceClass {
        
        /**
         * Default licence.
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
     * An enum list of Licensed features that can be used.
     */
    public enum ProductFeature {
        /** topic persistence */
        TOPIC_PERSISTENCE,

        /** topic data replication */
        TOPIC_REPLICATION,
        
        /** session replication */
        SESSION_REPLICATION,
        
        /** remote connections */
        REMOTE_CONNECTIONS,
        
        /**
         * <p>
         * Running on the kubernetes platform.
         * </p>
         */
        KUBERNETES,

        /**
         * <p>
         * Prometheus support.
         * </p>
         */
        PROMETHEUS
    }
 
    /**
     * The latest possible expiry, 9999-12-31 at the start of the day in UTC.
     * <p>
     * Used when a licence does not stipulate an expiry date.
     * </p>
     */
    public static final Instant END_OF_DAYS = LocalDate.of(9999, Month.DECEMBER, 31).atStartOfDay() //
        .atZone(ZoneOffset.UTC).toInstant();

    /**
     * Get the UUID of the licence information.
     *
     * @return the licence's uuid
     */
    public String getUuid();

    /**
     * Get the class of licence.
     * 
     * @return the class of the licence
     */
    public LicenceClass getLicenceClass();

    /**
     * Get the name of the owner of the licence.
     * 
     * @return the name of the owner of the licence
     */
    public String getLicensee();

    /**
     * Can this feature be used via this licence?
     * 
     * @param productFeature feature to check for
     * @return 'true' if this product feature is licensed
     */
    public boolean isLicensed(ProductFeature productFeature);

    /**
     * Get the {@code int} connection limit permitted by this licence.
     * 
     * @return the hard connection limit
     */
    public int getHardConnectionLimit();
    
    /**
     * Get the {@code int} value for the soft connection limit.
     * Typically 80% of the hard limit, if not set.
     * 
     * @return the soft limit value.
     */
    public int getSoftConnectionLimit();

    /**
     * Get the {@code int} remote connection limit permitted by this licence.
     * 
     * @return the hard remote connection limit
     */
    public int getRemoteHardConnectionLimit();

    /**
     * Get the {@code int} value for the soft remote connection limit.
     * Typically 80% of the hard limit, if not set.
     * 
     * @return the soft limit value.
     */
    public int getRemoteSoftConnectionLimit();

    /**
     * Get the {@code int} value of the maximum number of permitted topics 
     * allowed by this licence.
     * 
     * @return a topic limit
     */
    public int getTopicLimit();
    
    /**
     * The expiry date of the licence. The "End Of Days" time
     * will be used if no expiry is stipulated.
     * 
     * @return licence expiry date
     */
    public Instant getExpires();

    /**
     * Get licence properties.
     * 
     * @return the map view of all processed properties on this licence.
     */
    public Map getProperties();

    /**
     * Is the running licence CPU limit exceeded? 
     * @return whether the CPU limit is exceeded
     */
    public boolean isCPULimitExceeded();

    /**
     * Get the value for CPU capacity.
     * This read from the CPU_CORES licence field.
     * Returns zero if no value provided in the licence
     * 
     * @return the number of permitted CPU cores
     */
    public int getCpuCores();
        
    /**
     * Returns the configured usage type for this licence.
     * 
     * @return the usage type
     * 
     * @see UsageType
     */
    public UsageType getUsageType();

    /**
     * Returns the configured usage type and values for this licence.
     * 
     * @return a map of configuration values keyed by the configuration key
     *         names.
     *         For USAGE_TYPE, the values match the names defined in
     *         {@link UsageType} e.g. USAGE_PROVIDER.
     */
    public Map getUsageConfiguration();
}
