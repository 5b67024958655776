/*
 * Turns the properties of a License3J licence into typed final fields once, in the constructor,
 * and exposes them through plain getters. Keys that do not match any LicenceFeatureKey constant
 * are rejected before any parsing. A missing mandatory key fails with LICENCE_FILE_INVALID. Bad
 * dates, enum names, numbers, regexes and digests raise DateTimeException or
 * IllegalArgumentException, and both are wrapped in DiffusionLicenceException. A copy of the raw
 * properties is kept, with selected values masked.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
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
 * Bearer of the licence details.
 *
 */
@SuppressWarnings("unchecked")
public final class LicenceImpl implements b {

  /**
   * Features whose values are masked in {@link #getProperties()}.
   */
  public static final Set OBFUSCATED_FEATURES = Set.of(
    "usage_collector_principal",
    "usage_collector_password",
    "external_licence_verifier_class");

  /**
   * License data
   */
  private final LicenceQuery.LicenceClass licenceClass;
  private final String uuid;
  private final String licensee;
  private final Set<LicenceQuery.ProductFeature> features;
  private final Pattern versionPattern;
  /**
   * This is an exclusive instant: the first moment after the licence stops being valid.
   */
  private final Instant expires;
  private final List ipAddresses;
  private final List macAddresses;
  private final int cpuCores;
  private final int topicLimit;
  private final int hardConnectionLimit;
  /**
   * Derived from the hard limit when the licence does not set it, so it only has meaning after
   * hardConnectionLimit has been assigned.
   */
  private final int softConnectionLimit;
  private final int remoteHardConnectionLimit;
  private final int remoteSoftConnectionLimit;
  private final Map properties;
  private final UsageType usageType;
  /**
   * For a usage type of NONE this is an empty map; otherwise it is keyed by enum constant names
   * such as USAGE_TYPE, not by the lowercase licence keys.
   */
  private final Map usageConfiguration;
  private final String externalVerifierClass;
  private final List externalVerifierSha256s;

  /**
   * Parses and validates the licence properties.
   */
  public LicenceImpl(final License3JImpl l3j) {
    // The check uppercases each key, so lowercase "licensee" passes. Any unknown key fails the
    // whole licence, even when all mandatory keys are present.
    l3j.getProperties()
      .stringPropertyNames()
      .forEach(LicenceFeatureKey::checkValidKey);
    try {
      // The value is uppercased before valueOf. A value that names no LicenceClass constant throws
      // IllegalArgumentException, which the catch below wraps.
      licenceClass =
          LicenceFeatureKey.CLASS.of(l3j)
                                 .map(String::toUpperCase)
                                 .map(LicenceQuery.LicenceClass::valueOf)
                                 .orElseThrow(missingLicenseProperty(LicenceFeatureKey.CLASS));
      uuid =
          LicenceFeatureKey.UUID.of(l3j)
                                .orElseThrow(missingLicenseProperty(LicenceFeatureKey.UUID));
      licensee =
          LicenceFeatureKey.LICENSEE.of(l3j)
                                    .orElseThrow(missingLicenseProperty(LicenceFeatureKey.LICENSEE));
      // VERSION is compiled as a regular expression. PatternSyntaxException is an
      // IllegalArgumentException, so a malformed pattern is wrapped as well.
      versionPattern =
          LicenceFeatureKey.VERSION.of(l3j)
                                   .map(Pattern::compile)
                                   .orElseThrow(missingLicenseProperty(LicenceFeatureKey.VERSION));
      // A date D becomes midnight UTC at the start of D+1, so the licence stays valid through all
      // of D in UTC. A missing EXPIRES falls back to END_OF_DAYS, converted with Instant.from.
      expires =
          LicenceFeatureKey.EXPIRES.of(l3j)
                                   .map(expires -> LocalDate.parse(expires, DateTimeFormatter.ISO_LOCAL_DATE)
                                                            .plus(1L, ChronoUnit.DAYS)
                                                            .atStartOfDay()
                                                            .atZone(ZoneOffset.UTC)
                                                            .toInstant())
                                   .orElse(Instant.from(END_OF_DAYS));
      // A missing or empty value gives an empty set. Otherwise the value is split on commas and
      // uppercased, but not trimmed, so a value like "A, B" makes valueOf see " B" and fail.
      // Repeated names collapse in the EnumSet.
      features =
          LicenceFeatureKey.FEATURES.of(l3j)
                                    .orElse("")
                                    .isEmpty()
        ? EnumSet.noneOf(LicenceQuery.ProductFeature.class)
        : splitValues(LicenceFeatureKey.FEATURES.of(l3j).orElse("")).map(String::toUpperCase)
                                                               .map(LicenceQuery.ProductFeature::valueOf)
                                                               .collect(Collectors.toCollection(() -> EnumSet.noneOf(LicenceQuery.ProductFeature.class)));
      // A missing or empty value yields an empty list, because splitValues returns no elements.
      ipAddresses =
          splitValues(LicenceFeatureKey.IP_ADDRESSES.of(l3j).orElse(""))
                                                .map(a::a)
                                                .toList();
      // Each MAC entry is uppercased and trimmed, so spaces after commas are tolerated here,
      // unlike for FEATURES.
      macAddresses =
          splitValues(LicenceFeatureKey.MAC_ADDRESSES.of(l3j).orElse(""))
                                                .map(String::toUpperCase)
                                                .map(String::trim)
                                                .toList();
      // Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException, so
      // non-numeric limits are wrapped by the catch.
      cpuCores =
          LicenceFeatureKey.CPU_CORES.of(l3j)
                                     .map(Integer::parseInt)
                                     .orElse(0);
      topicLimit =
          LicenceFeatureKey.TOPICS.of(l3j)
                                  .map(Integer::parseInt)
                                  .orElse(0);

      hardConnectionLimit =
          LicenceFeatureKey.CONNECTIONS_HARD.of(l3j)
                                            .map(Integer::parseInt)
                                            .orElse(0);

      // The default truncates 80% of the hard limit: a hard limit of 1000 gives 800, 7 gives 5
      // (5.6 truncated), and 0 gives 0.
      softConnectionLimit =
          LicenceFeatureKey.CONNECTIONS_SOFT.of(l3j)
                                            .map(Integer::parseInt)
                                            .orElse((int) (hardConnectionLimit * 0.8));

      remoteHardConnectionLimit =
          LicenceFeatureKey.REMOTE_CONNECTIONS_HARD.of(l3j)
                                                   .map(Integer::parseInt)
                                                   .orElse(0);
      // Uses the same truncated 80% default, based on the remote hard limit.
      remoteSoftConnectionLimit =
          LicenceFeatureKey.REMOTE_CONNECTIONS_SOFT.of(l3j)
                                                   .map(Integer::parseInt)
                                                   .orElse((int) (remoteHardConnectionLimit * 0.8));

      usageType =
          LicenceFeatureKey.USAGE_TYPE
              .of(l3j)
              .map(String::toUpperCase)
              .map(UsageType::valueOf)
              .orElse(UsageType.NONE);

      // With NONE, none of the usage collector keys are read, so their values are neither
      // defaulted nor required.
      if (usageType == UsageType.NONE) {
        this.usageConfiguration = Collections.emptyMap();
      } else {
        this.usageConfiguration = new HashMap<>();
        usageConfiguration.put(LicenceFeatureKey.USAGE_TYPE.name(), usageType.name());
        usageConfiguration
          .put(
            LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.name(),
            LicenceFeatureKey.USAGE_COLLECTOR_PRINCIPAL.of(l3j).orElse(""));

        usageConfiguration
          .put(
            LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.name(),
            LicenceFeatureKey.USAGE_COLLECTOR_PASSWORD.of(l3j).orElse(""));

        usageConfiguration
          .put(
            LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.name(),
            LicenceFeatureKey.USAGE_SNAPSHOT_FREQUENCY.of(l3j).orElse("10m"));

        // Only USAGE_PROVIDER requires collector URLs and a grace period; other non-NONE types get
        // just the type, the principal, the password and the snapshot frequency.
        if (usageType == UsageType.USAGE_PROVIDER) {
          usageConfiguration
            .put(
              LicenceFeatureKey.USAGE_COLLECTOR_URLS.name(),
              LicenceFeatureKey.USAGE_COLLECTOR_URLS
                .of(l3j)
                .orElseThrow(missingLicenseProperty(LicenceFeatureKey.USAGE_COLLECTOR_URLS)));

          usageConfiguration
            .put(
              LicenceFeatureKey.USAGE_GRACE_PERIOD.name(),
              LicenceFeatureKey.USAGE_GRACE_PERIOD
                .of(l3j)
                .orElseThrow(missingLicenseProperty(LicenceFeatureKey.USAGE_GRACE_PERIOD)));
        }
      }

      externalVerifierClass = LicenceFeatureKey.EXTERNAL_LICENCE_VERIFIER_CLASS.of(l3j).orElse("");
      // Each comma-separated digest is trimmed and must be exactly 64 lowercase hex characters;
      // uppercase hex throws IllegalArgumentException.
      externalVerifierSha256s =
          splitValues(LicenceFeatureKey.EXTERNAL_LICENCE_VERIFIER_SHA256.of(l3j).orElse(""))
              .map(String::trim)
              .map(LicenceImpl::validateSha256)
              .toList();

      // The verifier class and the digests must be given together or not at all; either one alone
      // fails with the other reported as missing.
      if (externalVerifierSha256s.isEmpty() && !externalVerifierClass.isEmpty()) {
        throw missingLicenseProperty(LicenceFeatureKey.EXTERNAL_LICENCE_VERIFIER_SHA256).get();
      }
      if (!externalVerifierSha256s.isEmpty() && externalVerifierClass.isEmpty()) {
        throw missingLicenseProperty(LicenceFeatureKey.EXTERNAL_LICENCE_VERIFIER_CLASS).get();
      }
    } catch (final DateTimeException | IllegalArgumentException ex) {
      throw new DiffusionLicenceException(ex);
    }
    properties =
        l3j.getProperties()
           .entrySet()
           .stream()
           .collect(
               Collectors.toMap(
                   entry -> String.valueOf(entry.getKey()),
                   entry -> {
                     String k = String.valueOf(entry.getKey());
                     String v = String.valueOf(entry.getValue());
                     if (OBFUSCATED_FEATURES.contains(k)) {
                       return "****";
                     } else {
                       return v;
                     }
                   }));
  }

  /**
   * Returning a Supplier lets orElseThrow build the exception only when it is needed; the direct
   * throws above call get() themselves.
   */
  private static Supplier<DiffusionLicenceException> missingLicenseProperty(LicenceFeatureKey key) {
    return () -> new DiffusionLicenceException(
        "Missing mandatory licence property " + key,
        ReplaceLicenceResponse.LICENCE_FILE_INVALID);
  }

  private static Stream<String> splitValues(String value) {
    // The empty check is needed because splitAsStream on an empty string yields one empty element,
    // which would then be parsed as a value.
    if (value.isEmpty()) {
      return Stream.empty();
    } else {
      return COMMA_PATTERN.splitAsStream(value);
    }
  }

  private static String validateSha256(String sha256) {
    // matches() requires the whole string to fit, so a longer string with a valid 64-character
    // prefix is still rejected.
    if (SHA256_PATTERN.matcher(sha256).matches()) {
      return sha256;
    } else {
      throw new IllegalArgumentException("Invalid SHA-256 digest: " + sha256);
    }
  }

  /**
   * Details of A Valid License
   */

  @Override
  public final LicenceQuery.LicenceClass getLicenceClass() {
    return licenceClass;
  }

  @Override
  public final String getUuid() {
    return uuid;
  }

  @Override
  public final String getLicensee() {
    return licensee;
  }

  @Override
  public final Collection b() {
    return features;
  }

  @Override
  public final Pattern a() {
    return versionPattern;
  }

  @Override
  public final Instant getExpires() {
    return expires;
  }

  @Override
  public final boolean isLicensed(final LicenceQuery.ProductFeature feature) {
    // EnumSet lookup, so only features that were listed in the licence and parsed successfully
    // count as licensed.
    return features.contains(feature);
  }

  @Override
  public final Collection c() {
    return ipAddresses;
  }

  @Override
  public final Collection d() {
    return macAddresses;
  }

  @Override
  public final int getCpuCores() {
    return cpuCores;
  }

  @Override
  public final int getTopicLimit() {
    return topicLimit;
  }

  @Override
  public final int getHardConnectionLimit() {
    return hardConnectionLimit;
  }

  @Override
  public final int getSoftConnectionLimit() {
    return softConnectionLimit;
  }

  @Override
  public final int getRemoteHardConnectionLimit() {
    return remoteHardConnectionLimit;
  }

  @Override
  public final int getRemoteSoftConnectionLimit() {
    return remoteSoftConnectionLimit;
  }

  @Override
  public final Map getProperties() {
    return properties;
  }

  @Override
  public final boolean isCPULimitExceeded() {
    // A cpuCores of 0 means no limit. For example, 4 licensed cores on a JVM reporting 8
    // processors gives true, while 8 on 8 gives false.
    if (cpuCores > 0 && cpuCores < Runtime.getRuntime().availableProcessors()) {
      return true;
    }
    return false;
  }

  @Override
  public final UsageType getUsageType() {
    return usageType;
  }

  @Override
  public final Map getUsageConfiguration() {
    return usageConfiguration;
  }

  @Override
  public final String getExternalVerifierClass() {
    return externalVerifierClass;
  }

  @Override
  public final List getExternalVerifierSha256s() {
    return externalVerifierSha256s;
  }

  /**
   * Static initialisation runs before any constructor, so these patterns are ready for splitValues
   * and validateSha256 despite being declared last.
   */
  private static final Pattern COMMA_PATTERN = Pattern.compile(",");
  private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
}
