/*
 * Turns a licence that has been read into a fixed set of typed licence values, which the getters
 * then return. The constructor first rejects any property key that is not a LicenceFeatureKey,
 * then reads each key from the licence in turn, parsing it, defaulting it or failing when it is
 * mandatory and missing. A missing mandatory key throws DiffusionLicenceException with
 * LICENCE_FILE_INVALID. Bad dates, numbers, enum names or patterns surface as DateTimeException or
 * IllegalArgumentException and are rethrown as DiffusionLicenceException with UNKNOWN_ERROR. The
 * visible property map masks credentials, while the usage configuration keeps them as read.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.License3JImpl;
import com.dortaria.diffusion.usage.UsageType;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An object defining all those licence data elements parsed from a licence.
 * 
 */
public final class LicenceImpl implements LicenceSpec {
    /**
     * List Separator.
     * 
     */
    private static final Pattern LIST_SEPARATOR = Pattern.compile(",");
    
    /**
     * Licence class attribute.
     * 
     */
    private final LicenceClass licenceClass;

    /**
     * Licence attribute.
     * 
     */
    private final String uuid;

    /**
     * Licence attribute.
     * 
     */
    private final String licensee;
    
    /**
     * Licence attribute.
     * 
     */
    private final Pattern versionPattern;

    /**
     * Licence attribute.
     * 
     */
    private final Instant expires;

    /**
     * Licence attribute.
     * 
     */
    private final Set<ProductFeature> features;

    /**
     * Licence attribute.
     * 
     */
    private final List<IpAddressRange> ipAddresses;
    
    /**
     * Licence attribute.
     * 
     */
    private final List<String> macAddresses;
    
    /**
     * Licence attribute.
     * 
     */
    private final int cpuCores;
    
    /**
     * Licence attribute.
     * 
     */
    private final int topicLimit;

    /**
     * Licence attribute.
     * 
     */
    private final int hardConnectionLimit;

    /**
     * Licence attribute.
     * 
     */
    private final int softConnectionLimit;

    /**
     * Licence attribute.
     * 
     */
    private final int remoteHardConnectionLimit;

    /**
     * Licence attribute.
     * 
     */
    private final int remoteSoftConnectionLimit;

    /**
     * Licence attribute.
     * 
     */
    private final Map<String, String> properties;

    /**
     * Licence attribute.
     */
    private final UsageType usageType;

    /**
     * Licence attribute.
     */
    private final Map<String, String> usageConfiguration;

    /**
     * Creates the licence data object from licence content data.
     * 
     * @param license license content data providing information details of the 
     *                licensing from parsed content
     */
    public LicenceImpl(License3JImpl license) {
        // Let's check the property keys for any problems
        checkPropertyKeys(license);
        // And let's continue processing licences
        try {
            // The class text is upper-cased before valueOf, so "evaluation" gives EVALUATION; an
            // unknown name throws IllegalArgumentException, which the catch below wraps.
            this.licenceClass = LicenceFeatureKey.CLASS.of(license)
                .map(String::toUpperCase)
                .map(LicenceClass::valueOf)
                .orElseThrow(missingPropertySupplier(LicenceFeatureKey.CLASS));
            
            this.uuid = LicenceFeatureKey.UUID.of(license)
                .orElseThrow(missingPropertySupplier(LicenceFeatureKey.UUID));

            this.licensee = LicenceFeatureKey.LICENSEE.of(license)
                .orElseThrow(missingPropertySupplier(LicenceFeatureKey.LICENSEE));

            // VERSION is compiled as a regular expression; invalid syntax throws
            // PatternSyntaxException, an IllegalArgumentException, so it is wrapped like other
            // parse errors.
            this.versionPattern = LicenceFeatureKey.VERSION.of(license)
                .map(Pattern::compile)
                .orElseThrow(missingPropertySupplier(LicenceFeatureKey.VERSION));

            // EXPIRES names the last valid day, so one day is added and the start of that next day
            // in UTC is stored, e.g. "2030-06-14" becomes 2030-06-15T00:00:00Z; with no EXPIRES
            // the END_OF_DAYS instant is used.
            this.expires = LicenceFeatureKey.EXPIRES.of(license)
                .map(
                    (date) ->
                        LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE)
                                .plus(1, ChronoUnit.DAYS)
                                .atStartOfDay()
                                .atZone(ZoneOffset.UTC)
                                .toInstant())
                .orElse(Instant.from(END_OF_DAYS));

            // Names are upper-cased before lookup, so "topic_persistence,kubernetes" gives
            // {TOPIC_PERSISTENCE, KUBERNETES}; duplicates collapse in the EnumSet and an absent
            // key gives an empty set.
            this.features = splitList(LicenceFeatureKey.FEATURES.of(license).orElse(""))
                .map(String::toUpperCase)
                .map(ProductFeature::valueOf)
                .collect(Collectors.toCollection(() ->
                    EnumSet.<ProductFeature>noneOf(ProductFeature.class)));
                
            // Each comma-separated entry goes through IpAddressRange.parse, and the licence order
            // is kept.
            this.ipAddresses = splitList(LicenceFeatureKey.IP_ADDRESSES.of(license).orElse(""))
                .map(IpAddressRange::parse)
                .collect(Collectors.<IpAddressRange>toList());
            // Entries are upper-cased and trimmed, so " aa-bb " is stored as "AA-BB"; duplicates
            // are kept.
            this.macAddresses = splitList(LicenceFeatureKey.MAC_ADDRESSES.of(license).orElse(""))
                .map(String::toUpperCase)
                .map(String::trim).collect(Collectors.<String>toList());

            // Zero means no CPU limit; isCPULimitExceeded only checks when the value is positive.
            this.cpuCores = LicenceFeatureKey.CPU_CORES.of(license)
                .map(Integer::parseInt)
                .orElse(0);
            this.topicLimit = LicenceFeatureKey.TOPICS.of(license)
                .map(Integer::parseInt)
                .orElse(0);
            this.hardConnectionLimit = LicenceFeatureKey.CONNECTIONS_HARD.of(license)
                .map(Integer::parseInt)
                .orElse(0);
            // Must follow the hard limit assignment, since the default is derived from it: a hard
            // limit of 1000 gives 800, and an absent hard limit gives 0.
            this.softConnectionLimit = LicenceFeatureKey.CONNECTIONS_SOFT.of(license)
                .map(Integer::parseInt)
                .orElse(softLimit(this.hardConnectionLimit));
            this.remoteHardConnectionLimit = LicenceFeatureKey.REMOTE_CONNECTIONS_HARD.of(license)
                    .map(Integer::parseInt)
                    .orElse(0);
            this.remoteSoftConnectionLimit = LicenceFeatureKey.REMOTE_CONNECTIONS_SOFT.of(license)
                .map(Integer::parseInt)
                .orElse(softLimit(this.remoteHardConnectionLimit));

            // Defaults to NONE when not present in the licence.
            this.usageType = LicenceFeatureKey.USAGE_TYPE.of(license)
                    .map(String::toUpperCase)
                    .map(UsageType::valueOf)
                    .orElse(UsageType.NONE);

            // Only when a USAGE_TYPE has been configured should this configuration be captured, otherwise an empty map
            // is used.
            if (this.usageType != UsageType.NONE) {
                // The map must exist before putUsageConfiguration, which writes into this field.
                this.usageConfiguration = new HashMap<>();
                putUsageConfiguration(license);
            } else {
                // This empty map cannot be modified, unlike the HashMap above.
                this.usageConfiguration = Collections.emptyMap();
            }

        } catch (DateTimeException | IllegalArgumentException e) {
            // Uses the cause constructor, so the exception type is UNKNOWN_ERROR; missing
            // mandatory keys pass through with LICENCE_FILE_INVALID because they are not caught
            // here.
            throw new DiffusionLicenceException(e);
        }
        // Every licence property is copied; any value whose key contains "password" or "principal"
        // (a case-sensitive match) is replaced with "****".
        this.properties = new HashMap<>();
        license.getProperties().forEach(
                (k, v) ->
                        this.properties.put(
                                (String) k,
                                k.toString().contains("password") || k.toString().contains("principal") ? "****"
                                        : (String) v));
    }

    /**
     * The cast truncates toward zero, so a hard limit of 7 gives 5.6, stored as 5.
     */
    private static int softLimit(int hardLimit) {
        return (int) (hardLimit * 0.8);
    }

    /**
     * Splitting an empty string would yield one empty element, which ProductFeature.valueOf would
     * reject; the empty stream keeps an absent key from failing.
     */
    private static Stream<String> splitList(String value) {
        return value.isEmpty() ? Stream.of() : LIST_SEPARATOR.splitAsStream(value);
    }

    /**
     * Keys are the enum names in upper case. Principal and password default to "", and the
     * snapshot frequency defaults to "10m".
     */
    private void putUsageConfiguration(final License3JImpl license) {
        usageConfiguration.put(LicenceFeatureKey.USAGE_TYPE.name(), this.usageType.name());
        usageConfiguration.put(LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.name(),
                LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.of(license).orElse(""));
        usageConfiguration.put(LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.name(),
                LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.of(license).orElse(""));
        usageConfiguration.put(LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name(),
                LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.of(license).orElse("10m"));

        // A USAGE_PROVIDER also requires the collector URLs and the grace period.
        if (usageType == UsageType.USAGE_PROVIDER) {
            // For USAGE_PROVIDER, a missing collector URL or grace period throws
            // LICENCE_FILE_INVALID out of the constructor.
            usageConfiguration.put(LicenceFeatureKey.USAGE_COLLECTOR_URLS.name(),
                    LicenceFeatureKey.USAGE_COLLECTOR_URLS.of(license)
                            .orElseThrow(missingPropertySupplier(LicenceFeatureKey.USAGE_COLLECTOR_URLS)));
            usageConfiguration.put(LicenceFeatureKey.USAGE_GRACE_PERIOD.name(),
                    LicenceFeatureKey.USAGE_GRACE_PERIOD.of(license)
                            .orElseThrow(missingPropertySupplier(LicenceFeatureKey.USAGE_GRACE_PERIOD)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenceClass getLicenceClass() {
        return this.licenceClass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUuid() {
        return this.uuid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicensee() {
        return this.licensee;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ProductFeature> getFeatures() {
        return this.features;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pattern getVersionPattern() {
        return this.versionPattern;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Instant getExpires() {
        return this.expires;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLicensed(ProductFeature productFeature) {
        // A feature is licensed only if it appeared in FEATURES.
        return this.features.contains(productFeature);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<IpAddressRange> getIpAddresses() {
        return this.ipAddresses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getMacAddresses() {
        return this.macAddresses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCpuCores() {
        return this.cpuCores;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopicLimit() {
        return this.topicLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHardConnectionLimit() {
        return this.hardConnectionLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSoftConnectionLimit() {
        return this.softConnectionLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRemoteHardConnectionLimit() {
        return remoteHardConnectionLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRemoteSoftConnectionLimit() {
        return remoteSoftConnectionLimit;
    }

    /**
     * The message names the key, e.g. "Missing mandatory licence property UUID".
     */
    private static Supplier<DiffusionLicenceException> missingPropertySupplier(LicenceFeatureKey key) {
        return () -> new DiffusionLicenceException(
            "Missing mandatory licence property " + key,
            ReplaceLicenceResponse.LICENCE_FILE_INVALID);
    }
    
    private static void checkPropertyKeys(License3JImpl license) {
        // Each key is upper-cased and matched against LicenceFeatureKey; the first unknown key
        // throws LICENCE_FILE_INVALID before any value is parsed, outside the constructor's catch.
        license.getProperties().stringPropertyNames().forEach(LicenceFeatureKey::checkValidKey);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getProperties() {
        // Values here are already masked as set up in the constructor.
        return this.properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCPULimitExceeded() {
        // True only for a positive limit below the host's processor count: 2 cores on an
        // 8-processor host is exceeded, while 8 cores on a 4-processor host is not.
        if (this.cpuCores > 0 && this.cpuCores < Runtime.getRuntime().availableProcessors()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UsageType getUsageType() {
        return this.usageType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getUsageConfiguration() {
        // Empty when the usage type is NONE; otherwise the principal and password are held as read
        // from the licence, not masked.
        return usageConfiguration;
    }
}
