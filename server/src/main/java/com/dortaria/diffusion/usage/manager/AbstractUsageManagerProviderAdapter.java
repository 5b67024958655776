package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.identifier.HostDetailsSupplierImpl;
import com.dortaria.diffusion.usage.identifier.LowestConnectorPortResolver;
import com.dortaria.diffusion.usage.identifier.LowestConnectorPortResolverImpl;
import com.dortaria.diffusion.usage.identifier.UsageInstanceIdentifierResolver;
import com.dortaria.diffusion.usage.identifier.UsageInstanceIdentifierResolverImpl;
import com.dortaria.diffusion.usage.properties.PropertiesFileToMapMapper;
import com.dortaria.diffusion.usage.properties.PropertiesFileToMapMapperImpl;
import com.dortaria.diffusion.usage.snapshot.SampleMapper;
import com.dortaria.diffusion.usage.snapshot.SampleMapperType;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotCreator;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotCreatorImpl;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotCreatorImpl;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Usage manager base provider adapter class. Provides functionality to:
 * <ul>
 *     <li>
 *         create a {@link UsageSnapshotCreatorImpl usage snapshot creator}
 *     </li>
 *     <li>
 *         provide a {@link UsageInstanceIdentifierResolver usage instance identifier resolver}
 *     </li>
 *     <li>
 *         provide a {@link PropertiesFileToMapMapper properties file to map mapper}
 *     </li>
 *     <li>
 *         provide a {@link LowestConnectorPortResolver lowest connector port resolver}
 *     </li>
 * </ul>
 */
abstract class AbstractUsageManagerProviderAdapter extends ProviderAdapter {

    private final UsageType usageType;
    private final UsageInstanceIdentifierResolver usageInstanceIdentifierResolver;
    private final PropertiesFileToMapMapper propertiesFileToMapMapper;
    private final LowestConnectorPortResolver lowestConnectorPortResolver;
    private final Map<String, String> sampleNameAliasMappings;

    /**
     * Constructor with mandatory arguments.
     *
     * @param usageType the {@link UsageType usage type}
     */
    protected AbstractUsageManagerProviderAdapter(UsageType usageType) {
        // The usage type is fixed per adapter. It feeds both the identifier resolver and every
        // snapshot creator made here.
        this.usageType = Objects.requireNonNull(usageType);
        // The resolver, properties mapper and port resolver are created once per adapter and
        // shared by everything it provides.
        this.usageInstanceIdentifierResolver = new UsageInstanceIdentifierResolverImpl(
            this.usageType,
            new HostDetailsSupplierImpl()
        );
        this.propertiesFileToMapMapper = new PropertiesFileToMapMapperImpl();
        this.lowestConnectorPortResolver = new LowestConnectorPortResolverImpl();
        // Alias mappings are read once at construction. The same map is passed to every sample
        // snapshot creator this adapter builds.
        this.sampleNameAliasMappings =
            propertiesFileToMapMapper.apply("/usage/common/usage-sample-name-alias-mapping.properties");
    }

    /**
     * Create a {@link UsageSnapshotCreatorImpl usage snapshot creator}.
     *
     * @param registry the {@link PrometheusRegistry registry}
     * @param instanceIdentifier the {@link String instance identifier}
     * @param instanceStartTime the instance start time
     * @param serverName the server name
     * @param licenceQuery the {@link LicenceQuery licence query}
     * @param startupSampleMappingsFilename startup sample mappings filename
     * @param periodicAndShutdownSampleMappingsFilename periodic and shutdown sample mappings filename
     * @return the {@link UsageSnapshotCreatorImpl usage snapshot creator}
     */
    protected UsageSnapshotCreatorImpl createUsageSnapshotCreator(
        PrometheusRegistry registry,
        String instanceIdentifier,
        long instanceStartTime,
        String serverName,
        LicenceQuery licenceQuery,
        String startupSampleMappingsFilename,
        String periodicAndShutdownSampleMappingsFilename
    ) {
        // Both mapping files are read again on every call, so each creator gets its own freshly
        // built maps. The second file serves both periodic and shutdown snapshots.
        Map<String, SampleMapper<?>> startupSampleNameToMapperMappings =
            propertiesToSampleMapperMappings(startupSampleMappingsFilename);
        Map<String, SampleMapper<?>> periodicAndShutdownSampleNameToMapperMappings =
            propertiesToSampleMapperMappings(periodicAndShutdownSampleMappingsFilename);

        SampleSnapshotCreator sampleSnapshotCreator = new SampleSnapshotCreatorImpl(
            registry,
            sampleNameAliasMappings,
            startupSampleNameToMapperMappings,
            periodicAndShutdownSampleNameToMapperMappings
        );

        // licenceQuery comes before serverName in this constructor. Keep that order when changing
        // the arguments.
        return new UsageSnapshotCreatorImpl(
            usageType,
            instanceIdentifier,
            instanceStartTime,
            licenceQuery,
            serverName,
            sampleSnapshotCreator
        );
    }

    /**
     * Provide a {@link UsageInstanceIdentifierResolver usage instance identifier resolver}.
     *
     * @return the {@link UsageInstanceIdentifierResolver usage instance identifier resolver}
     */
    protected UsageInstanceIdentifierResolver getUsageInstanceIdentifierResolver() {
        return usageInstanceIdentifierResolver;
    }

    /**
     * Provide a {@link PropertiesFileToMapMapper properties file to map mapper}.
     *
     * @return the {@link PropertiesFileToMapMapper properties file to map mapper}
     */
    protected PropertiesFileToMapMapper getPropertiesFileToMapMapper() {
        return propertiesFileToMapMapper;
    }

    /**
     * Provide a {@link LowestConnectorPortResolver lowest connector port resolver}.
     *
     * @return the {@link LowestConnectorPortResolver lowest connector port resolver}
     */
    protected LowestConnectorPortResolver getLowestConnectorPortResolver() {
        return lowestConnectorPortResolver;
    }

    /**
     * Convert a properties file into Sample mapper mappings.
     *
     * @param propertiesFilename the properties file
     * @return the Sample mapper mappings
     */
    Map<String, SampleMapper<?>> propertiesToSampleMapperMappings(String propertiesFilename) {
        // Keys come from a map, so they are unique and toMap's duplicate-key failure cannot arise
        // here. Each value is replaced by the sample mapper of the type it names.
        return propertiesFileToMapMapper.apply(propertiesFilename)
            .entrySet()
            .stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    AbstractUsageManagerProviderAdapter::getSampleMapper
                )
            );
    }

    /**
     * Obtain the Sample name alias mappings.
     *
     * @return the Sample name alias mappings
     */
    Map<String, String> getSampleNameAliasMappings() {
        return sampleNameAliasMappings;
    }

    /**
     * The value is resolved through valueOfOrDefault rather than valueOf, so the lookup is not a
     * plain enum-name match.
     */
    private static SampleMapper<?> getSampleMapper(Map.Entry<String, String> entry) {
        return SampleMapperType.valueOfOrDefault(entry.getValue()).getSampleMapper();
    }

}
