package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.manifest.ProductManifest;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Validation functions that are used by {@link LicenceLoaderImpl}.
 */
final class LicenceValidator {
  /**
   * Logger.
   */
  private static final I18nLogger logger = I18nLogger.getLogger(LicenceValidator.class);

  /**
   * Prevent instantiation.
   */
  private LicenceValidator() { }

  /**
   * Checks that the installed licence was actually issued for this kit.
   *
   * @param manifest {@link ProductManifest}
   * @param spec {@link LicenceSpec} for check
   */
  static void checkVersion(ProductManifest manifest, LicenceSpec spec) {
    final String kitVersion = manifest.getReleaseString();
    // A release string of "?" skips the version check.
    if (!"?".equals(kitVersion)) {
      final Pattern pattern = spec.getVersionPattern();
      // matches() requires the pattern to cover the whole release string, not just part of it.
      if (!pattern.matcher(kitVersion).matches()) {
        throw licenceError(
            "LICENCE_INVALID_FOR_VERSION",
            ReplaceLicenceResponse.LICENCE_INVALID_FOR_VERSION,
            pattern,
            kitVersion);
      }
    }
  }

  /**
   * Checks that the installed licence meets the CPU core constraints.
   *
   * @param spec {@link LicenceSpec} for check
   */
  static void checkCpuCores(LicenceSpec spec) {
    // Exceeding the CPU limit only logs a warning; it never rejects the licence.
    if (spec.isCPULimitExceeded() && logger.isWarnEnabled()) {
      final int actualCores = Runtime.getRuntime().availableProcessors();
      logger.warn(
          "LICENCE_CPU_CORES",
          actualCores,
          spec.getCpuCores());
    }
  }

  /**
   * Checks that the installed licence meets the whitelisted IP address or MAC address constraints.
   *
   * @param spec {@link LicenceSpec} for check
   */
  static void checkNetworkAddresses(LicenceSpec spec) {
    // enumerator of all interfaces
    final Enumeration<NetworkInterface> interfaces;
    try {
      // May return null when the host has no interfaces; that is treated as an empty list below.
      interfaces = NetworkInterface.getNetworkInterfaces();
    } catch (final SocketException e) {
      final DiffusionLicenceException error = licenceError(
          "LICENCE_UNABLE_TO_LOOK_UP_ADDRESS",
          ReplaceLicenceResponse.LICENCE_UNABLE_TO_LOOK_UP_ADDRESS,
          e);
      // licenceError does not set a cause, so the SocketException is attached here.
      error.initCause(e);
      throw error;
    }

    // Both checks below walk the interfaces, so read them only once
    final List<NetworkInterface> interfaceList =
        interfaces == null ? Collections.emptyList() : Collections.list(interfaces);

    /*
     * Addresses
     */
    final Collection<IpAddressRange> allowedAddresses = spec.getAllowedAddresses();
    // An empty allow list means the licence is not bound to any IP address.
    if (!allowedAddresses.isEmpty()) {

      // Predicate used to check addresses
      final Predicate<InetAddress> checkAddress =
          inetAddress -> {
            for (final IpAddressRange ipAddr : allowedAddresses) {
              if (ipAddr.matchesAddress(inetAddress.getHostAddress())) {
                return true;
              }
            }
            return false;
          };

      // create a stream, look for interface addresses that are IPv4 (i.e. not V6)
      // and are in the allowed range as defined in the predicate above and grab the first one
      // found
      interfaceList.stream()
        .flatMap(networkInterface -> enumerationStream(networkInterface.getInetAddresses()))
        .filter(address -> address instanceof Inet4Address)
        .filter(checkAddress)
        .findFirst()
        // or throw an exception if none exist
        .orElseThrow(() -> licenceError(
            "LICENCE_NOT_LICENSED_FOR_IP_ADDRESS",
            ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_IP_ADDRESS,
            allowedAddresses));
    }

    /*
    * MAC Addresses
    */
    final Collection<String> allowedMacAddresses = spec.getAllowedMacAddresses();
    // An empty allow list means the licence is not bound to any MAC address.
    if (!allowedMacAddresses.isEmpty()) {
      // check for allowed mac addresses
      // here the predicate for checking addresses is that the
      // mac address string is contained in the Set of allowed addresses
      final Predicate<String> checkAddress = allowedMacAddresses::contains;

      // enumerate and filter out addresses not in the set of allowed mac addresses
      interfaceList.stream()
        .map(networkInterface -> {
          try {
            return networkInterface.getHardwareAddress();
          } catch (SocketException e) {
            logger.error("LICENCE_UNABLE_TO_LOOK_UP_ADDRESS", e);
            // A lookup failure on one interface is logged and skipped rather than failing the
            // whole check.
            return null;
          }
        })
        .filter(mac -> mac != null)
        // convert address byte array to string representation
        .map(LicenceValidator::formatMacAddress)
        // check if string address value is contained in allowed set
        .filter(checkAddress)
        // take the first allowed address
        .findFirst()
        // failure if none exist
        .orElseThrow(() -> licenceError(
            "LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS",
            ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS,
            allowedMacAddresses));
    }
  }

  /**
   * Checks that the installed licence has not expired. Outputs a warning when fewer than seven
   * days remain.
   *
   * @param spec {@link LicenceSpec} for check
   * @throws DiffusionLicenceException if the licence has expired
   */
  static void checkExpiry(LicenceSpec spec) {
    final Instant now = Instant.now();
    final Instant expires = spec.getExpires();
    // Expiry is at the exact instant: a licence is still valid when now equals expires.
    final boolean expired = now.isAfter(expires);
    if (expired) {
      throw licenceError(
          "LICENCE_EXPIRED",
          ReplaceLicenceResponse.LICENCE_EXPIRED);
    } else {
      final long daysLeft = now.until(expires, ChronoUnit.DAYS);
      if (isNearExpiry(daysLeft)) {
        logger.warn(
            "LICENCE_DAYS_REMAINING",
            daysLeft);
      } else if (expires.isBefore(LicenceImpl.END_OF_DAYS)) {
        logger.info(
            "LICENCE_DAYS_REMAINING",
            daysLeft);
      }
    }
  }

  /**
   * Checks that the feature set has not changed.
   *
   * @param oldLicence Old {@link LicenceSpec} for check
   * @param newLicence New {@link LicenceSpec} for check
   */
  static void checkFeatureSetCompatible(LicenceSpec oldLicence, LicenceSpec newLicence) {
    // A change of feature set only logs a warning; the new licence is still installed.
    if (logger.isWarnEnabled() && !oldLicence.getFeatureSet().equals(newLicence.getFeatureSet())) {
      logger.warn("LICENCE_INCOMPATIBLE_FEATURE_SET", oldLicence.getFeatureSet(), newLicence.getFeatureSet());
    }
  }

  /**
   * Creates a licence error and a new exception. Includes logging the error message.
   *
   * @param message Error message
   * @param replaceLicenceResponse Replace licence error code
   * @param args Message format arguments
   * @return {@link DiffusionLicenceException}
   */
  private static DiffusionLicenceException licenceError(
      String message,
      ReplaceLicenceResponse replaceLicenceResponse,
      Object... args) {

    final I18nLogger.Translation formatted = I18nUtils.formatMessage(message, args);
    // Every exception built here is logged once, when it is built, so callers must not log it
    // again.
    logger.error(formatted);
    return new DiffusionLicenceException(formatted.getText(), replaceLicenceResponse);
  }

  /**
   * Searches the IPv4 addresses of the interfaces for one that matches the predicate.
   *
   * @param interfaces Interface enumeration
   * @param addressPredicate Predicate for address found
   * @return {@link Optional} of the first matching address
   */
  private static Optional<InetAddress> findInterfaceAddress(
      Enumeration<NetworkInterface> interfaces,
      Predicate<InetAddress> addressPredicate) {

    // Consumes the enumeration, so it cannot be searched again afterwards.
    return enumerationStream(interfaces)
        // all addresses on interface
        .flatMap(nif -> enumerationStream(nif.getInetAddresses()))
        // take only IPV4 (not V6)
        .filter(ipAddress -> ipAddress instanceof Inet4Address)
        // take address that match
        .filter(addressPredicate)
        // first IP address on interfaces in no specific order
        .findFirst();
  }

  /**
   * Searches the hardware addresses of the interfaces for one that matches the predicate.
   *
   * @param interfaces Interface enumeration
   * @param addressPredicate Predicate for address found
   * @return {@link Optional} of the first matching address
   */
  private static Optional<String> findHardwareAddress(
      Enumeration<NetworkInterface> interfaces,
      Predicate<String> addressPredicate) {

    // Consumes the enumeration, so it cannot be searched again afterwards.
    return enumerationStream(interfaces)
        .map(nif -> {
          try {
            return nif.getHardwareAddress();
          } catch (SocketException e) {
            logger.error("LICENCE_UNABLE_TO_LOOK_UP_ADDRESS", e);
            return null;
          }
        })
        .filter(mac -> mac != null)
        .map(LicenceValidator::formatMacAddress)
        .filter(addressPredicate)
        .findFirst();
  }

  /**
   * Formatting a MAC address as a {@link String} in hexadecimal form.
   *
   * @param mac MAC address as a {@code byte[]}
   * @return MAC address as a {@link String}
   */
  private static String formatMacAddress(byte[] mac) {
    final StringBuilder sb = new StringBuilder(50);
    for (int i = 0; i < mac.length; i++) {
      // Negative bytes print as two unsigned hex digits, so 0xAB gives "AB"; a six-byte address
      // gives "00:1A:2B:3C:4D:5E".
      sb.append(String.format("%02X", mac[i])); //$NON-NLS-1$
      if (i < mac.length - 1) {
        sb.append(':');
      }
    }
    return sb.toString();
  }

  /**
   * Creates a {@link Stream} from an {@link Enumeration}.
   *
   * @param <T> Type
   * @param enumeration {@link Enumeration}
   * @return {@link Stream}
   */
  private static <T> Stream<T> enumerationStream(Enumeration<T> enumeration) {
    // Long.MAX_VALUE as the size means the size is unknown; the stream is sequential and can be
    // used once, because it drains the enumeration.
    return StreamSupport.stream(
        new Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, Spliterator.ORDERED) {

          @Override
          public boolean tryAdvance(Consumer<? super T> action) {
            if (enumeration.hasMoreElements()) {
              action.accept(enumeration.nextElement());
              return true;
            } else {
              return false;
            }
          }

          @Override
          public void forEachRemaining(Consumer<? super T> action) {
            while (enumeration.hasMoreElements()) {
              action.accept(enumeration.nextElement());
            }
          }
        },
        false);
  }

  /**
   * Returns true if there are less than 7 days before licence expiry.
   *
   * @param daysLeft Number of days to expiry
   * @return {@code true} if there are fewer than 7 days to expiry otherwise false
   */
  static boolean isNearExpiry(long daysLeft) {
    // Compared in whole days, so six days and any number of hours counts as near expiry.
    return daysLeft < 7;
  }
}
