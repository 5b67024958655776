package com.dortaria.diffusion;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.usage.UsageType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A licence loader for tests alone, which stands in for the licence loader through the overrides
 * of {@link DiffusionController}. It reads no file and refuses every replacement. Its licence
 * licenses no optional feature (a subclass for a test may name some), its limits leave room for a
 * test's sessions and topics, and it expires a day after it is created.
 */
public class TestLicenceLoader implements LicenceLoader {

    private final TestLicence licence;

    /**
     * A loader whose licence licenses no optional feature.
     */
    public TestLicenceLoader() {
        this(Set.of());
    }

    /**
     * @param features the optional features that its licence licenses
     */
    protected TestLicenceLoader(Set<LicenceQuery.ProductFeature> features) {
        licence = new TestLicence(features, UsageType.NONE, Map.of());
    }

    /**
     * @param usageType the usage type of its licence
     * @param usageConfiguration the usage configuration of its licence
     */
    protected TestLicenceLoader(UsageType usageType, Map<String, String> usageConfiguration) {
        licence = new TestLicence(Set.of(), usageType, usageConfiguration);
    }

    /**
     * @return the licence; a separate object, so that the container finds one licence loader
     */
    public LicenceQuery getLicence() {
        return licence;
    }

    @Override
    public ReplaceLicenceResponse reloadIfChanged() {
        return ReplaceLicenceResponse.FILE_DATE_INVALID;
    }

    @Override
    public ReplaceLicenceResponse reload(byte[] licenceBytes) {
        return ReplaceLicenceResponse.LICENCE_FILE_INVALID;
    }

    @Override
    public boolean isExpired() {
        return Instant.now().isAfter(licence.getExpires());
    }

    /**
     * The licence of the tests.
     */
    private static final class TestLicence implements LicenceQuery {

        private final Instant expires = Instant.now().plus(1, ChronoUnit.DAYS);
        private final Set<ProductFeature> features;
        private final UsageType usageType;
        private final Map<String, String> usageConfiguration;

        private TestLicence(Set<ProductFeature> features, UsageType usageType, Map<String, String> usageConfiguration) {
            this.features = features;
            this.usageType = usageType;
            this.usageConfiguration = usageConfiguration;
        }

        @Override
        public String getUuid() {
            return "test-licence";
        }

        @Override
        public LicenceClass getLicenceClass() {
            return LicenceClass.EVALUATION;
        }

        @Override
        public String getLicensee() {
            return "Tests";
        }

        @Override
        public boolean isLicensed(ProductFeature feature) {
            return features.contains(feature);
        }

        @Override
        public int getHardConnectionLimit() {
            return 100;
        }

        @Override
        public int getSoftConnectionLimit() {
            return 80;
        }

        @Override
        public int getRemoteHardConnectionLimit() {
            return 10;
        }

        @Override
        public int getRemoteSoftConnectionLimit() {
            return 8;
        }

        @Override
        public int getTopicLimit() {
            return 1000;
        }

        @Override
        public Instant getExpires() {
            return expires;
        }

        @Override
        public Map<String, String> getProperties() {
            return Map.of();
        }

        @Override
        public boolean isCPULimitExceeded() {
            return false;
        }

        @Override
        public int getCpuCores() {
            return Runtime.getRuntime().availableProcessors();
        }

        @Override
        public UsageType getUsageType() {
            return usageType;
        }

        @Override
        public Map<String, String> getUsageConfiguration() {
            return usageConfiguration;
        }

        @Override
        public String getExternalVerifierClass() {
            return "";
        }

        @Override
        public List<String> getExternalVerifierSha256s() {
            return List.of();
        }
    }
}
