/*
 * Builds the usage provider's settings from licence properties. For the grace period and collector
 * URLs it falls back to system properties when the licence leaves them empty. The constructor
 * parses the snapshot frequency and grace period, and splits the comma-separated URL list into one
 * UsageCollectorDetail per URL, all sharing a single principal and credentials. Diagnostic mode is
 * set when no URLs are configured. Every value is fixed at construction and the getters only
 * return it.
 */
package com.dortaria.diffusion.usage.config;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.licence.agent.LicenceFeatureKey;
import com.dortaria.diffusion.usage.provider.UsageProviderConnectionOptionsImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.TimeUtils;
import com.dortaria.diffusion.utils.string.StringUtils;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Configuration from properties for UsageProviderConfig.
 *
 */
@Immutable
public final class UsageProviderConfig implements UsagePeriodicConfig, UsageProviderLinkConfiguration {

    /**
     * Grace period configuration system property.
     */
    public static final String USAGE_PROVIDER_GRACE_PERIOD = "diffusion.usage.provider.grace.period";
    /**
     * Retry interval configuration system property.
     */
    public static final String USAGE_PROVIDER_RETRY_DELAY = "diffusion.usage.provider.retry.delay";

    /**
     * Retry time in seconds before switching to the next collector URL configuration system property.
     */
    public static final String USAGE_PROVIDER_RETRY_TIME_BEFORE_SWITCH =
        "diffusion.usage.provider.retry.seconds.before.switch";
    /**
     * Collector URLs configuration system property.
     */
    public static final String USAGE_PROVIDER_COLLECTOR_URLS = "diffusion.usage.provider.collector.urls";

    /**
     * One entry per configured URL, in the order written. It is unmodifiable once the constructor
     * finishes.
     */
    private final List<UsageCollectorDetail> collectors;
    private final long periodicInterval;
    private final TimeUnit periodicUnit;
    private final long graceInterval;
    private final TimeUnit graceUnit;
    private final UsageProviderConnectionOptions connectionOptions;
    /**
     * True when neither the licence nor the system property supplied any collector URLs.
     */
    private final boolean isDiagnostic;

    /**
     * Create the configuration.
     * @param properties from license.
     */
    public UsageProviderConfig(Map<String, String> properties) {
        Pair<Long, TimeUnit> periodic = TimeUtils.parseTime(properties.get(LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name()));
        periodicInterval = periodic.getFirst();
        periodicUnit = periodic.getSecond();

        //prefer the licence over the system property set for the Usage provider
        String graceString = properties.getOrDefault(LicenceFeatureKey.USAGE_GRACE_PERIOD.name(), "");
        // getOrDefault returns "" both when the key is missing and when its value is empty, so
        // either case falls through to the system property. If that is unset too, the default is
        // ten hours.
        if (graceString.isEmpty()) {
            graceString = ConfigurationUtils.getSystemProperty(USAGE_PROVIDER_GRACE_PERIOD, "10h");
        }
        Pair<Long, TimeUnit> grace = TimeUtils.parseTime(graceString);
        graceInterval = grace.getFirst();
        graceUnit = grace.getSecond();

        // Connection options are not taken from the properties; a fresh default instance is
        // created for each config.
        connectionOptions = new UsageProviderConnectionOptionsImpl();

        //prefer the licence over the system property set for the Usage provider
        String licenceUrls = properties.get(LicenceFeatureKey.USAGE_COLLECTOR_URLS.name());
        // isEmpty() is called on the licence value directly, so the map must contain the collector
        // URLs key; a missing key throws NullPointerException.
        String collectorUrls = !licenceUrls.isEmpty() ? licenceUrls :
            ConfigurationUtils.getSystemProperty(USAGE_PROVIDER_COLLECTOR_URLS, "");
        isDiagnostic = collectorUrls.isEmpty();
        // Each comma-separated entry is trimmed, so "a, b " becomes ["a", "b"]. Empty input still
        // splits to one empty string, so collectors then holds a single detail with an empty URL
        // while isDiagnostic is true.
        List<String> urls = Arrays.stream(Objects.requireNonNull(collectorUrls.split(",")))
            .map(String::trim)
            .collect(Collectors.toList());
        // A principal is mandatory; without it construction fails with NullPointerException.
        String principal = Objects.requireNonNull(properties.get(LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.name()));
        String password = properties.get(LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.name());
        // A null or empty password means the collector is contacted with no credentials. Otherwise
        // password credentials are built once and shared by every detail.
        Credentials credentials = StringUtils.isNullOrEmpty(password) ?
            CredentialsImpl.NO_CREDENTIALS :
            CredentialsImpl.createPasswordCredentials(password);
        List<UsageCollectorDetail> details = new ArrayList<>(urls.size());
        for (String url : urls) {
            details.add(new UsageCollectorDetail(url, principal, credentials));
        }

        // The wrapped list is local to this constructor, so nothing can modify collectors
        // afterwards.
        collectors = Collections.unmodifiableList(details);
    }

    @Override
    public List<UsageCollectorDetail> getCollectors() {
        return collectors;
    }

    @Override
    public long getPeriodicInterval() {
        return periodicInterval;
    }

    @Override
    public TimeUnit getPeriodicUnit() {
        return periodicUnit;
    }

    @Override
    public UsageProviderConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    @Override
    public boolean isDiagnostic() {
        return isDiagnostic;
    }

    @Override
    public long getGraceInterval() {
        return graceInterval;
    }

    @Override
    public TimeUnit getGraceUnit() {
        return graceUnit;
    }

    @Override
    public String toString() {
        // Collectors print as their URLs only. Connection options and the diagnostic flag are left
        // out.
        return "UsageProviderConfig{"
            + "collectors=" + collectors
            + ", periodicInterval=" + periodicInterval
            + ", periodicUnit=" + periodicUnit
            + ", graceInterval=" + graceInterval
            + ", graceUnit=" + graceUnit
            + '}';
    }
}
