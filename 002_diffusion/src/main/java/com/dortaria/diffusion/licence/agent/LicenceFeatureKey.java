package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;

import java.util.Optional;

import javax0.license3j.Feature;
import javax0.license3j.License;

/**
 * Feature keys supported
 *
 */
public enum LicenceFeatureKey {
  /** Property LICENSEE - Mandatory */
  LICENSEE,
  /** Property VERSION - Mandatory pattern matching the release version */
  VERSION,
  /** Property CLASS - Must be of valid Licence Class */
  CLASS,
  /** Property EXPIRES - ISO local date. Optional */
  EXPIRES,
  /** Property FEATURES - Comprised of valid Product Features */
  FEATURES,
  /** Property IP_ADDRESS(ES) - Comma-separated IP addresses */
  IP_ADDRESSES,
  /** Property MAC_ADDRESS(ES) - Comma-separated MAC addresses */
  MAC_ADDRESSES,
  /** Property CPU_CORES - Must map to an Integer. Optional (defaulted to 0) */
  CPU_CORES,
  /** Property TOPICS - Must map to an Integer topic limit. Optional (defaulted to 0) */
  TOPICS,
  /** Property CONNECTIONS_HARD - Must map to an Integer referred to as a Client Hard Limit */
  CONNECTIONS_HARD,
  /** Property CONNECTIONS_SOFT - Must map to an Integer referred to as a Client Soft Limit. Optional (defaulted to 80% of hard limit) */
  CONNECTIONS_SOFT,
  /** Property REMOTE_CONNECTIONS_HARD - Must map to an Integer. Optional (defaulted to 0) */
  REMOTE_CONNECTIONS_HARD,
  /** Property REMOTE_CONNECTIONS_SOFT - Must map to an Integer.
   *  Optional (defaulted to 80% of {@code REMOTE_CONNECTIONS_HARD}). */
  REMOTE_CONNECTIONS_SOFT,
  /** Property UUID - Mandatory */
  UUID,
  ORIGIN,
  /** Property USAGE_TYPE - Optional. Default is NONE */
  USAGE_TYPE,
  /** Property USAGE_COLLECTOR_URLS - Mandatory for usage providers */
  USAGE_COLLECTOR_URLS,
  /** Property USAGE_GRACE_PERIOD - Mandatory for usage providers */
  USAGE_GRACE_PERIOD,
  /** Property USAGE_SNAPSHOT_FREQUENCY - Optional. Default is 10m */
  USAGE_SNAPSHOT_FREQUENCY,
  /** Property USAGE_COLLECTOR_PRINCIPAL - Optional. Default is empty */
  USAGE_COLLECTOR_PRINCIPAL,
  /** Property USAGE_COLLECTOR_PASSWORD - Optional. Default is empty */
  USAGE_COLLECTOR_PASSWORD,
  /** Property EXTERNAL_LICENCE_VERIFIER_CLASS - Can be populated, in which case the SHA-256 must be set */
  EXTERNAL_LICENCE_VERIFIER_CLASS,
  /** Property EXTERNAL_LICENCE_VERIFIER_SHA256 - Must be populated if the verifier class is set */
  EXTERNAL_LICENCE_VERIFIER_SHA256,
  LICENSESIGNATURE,
  SIGNATUREDIGEST;

  final Optional<String> of(final License l3j) {
    // The licence key is the lower-case constant name, for example CPU_CORES is read from
    // "cpu_cores". Renaming a constant changes the key it reads. An absent key gives an empty
    // Optional.
    return Optional.ofNullable(l3j.get(name().toLowerCase())).map(Feature::valueString);
  }

  static void checkValidKey(String key) {
    try {
      // The match ignores case, so "Topics" is accepted. Every key in a licence must have a
      // constant here. A single unknown key rejects the whole licence with LICENCE_FILE_INVALID,
      // so a new property needs its constant before licences carrying it can load.
      valueOf(key.toUpperCase());
    } catch (IllegalArgumentException ex) {
      throw new DiffusionLicenceException("Unknown key: " + key, ReplaceLicenceResponse.LICENCE_FILE_INVALID);
    }
  }
}
