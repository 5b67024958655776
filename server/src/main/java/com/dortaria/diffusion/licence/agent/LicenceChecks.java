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
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utility class for checking a candidate licence against the environment.
 */
final class LicenceChecks {
    private static final I18nLogger LOG = I18nLogger.getLogger(LicenceChecks.class);

    private LicenceChecks() {
    }

    /**
     * Validate that the licence is suitable for the environment.
     * @param manifest
     *            the product manifest.
     * @param candidate
     *            the candidate licence.
     * @throws DiffusionLicenceException
     *             if the licence is not OK.
     */
    static void validateVersion(ProductManifest manifest, LicenceData candidate) {
        final String releaseString = manifest.getReleaseString();
        // A "?" release string means no version is available, so every licence passes.
        if ("?".equals(releaseString)) {
            // No release version available; the check is skipped.
            return;
        }

        final Pattern versionRegEx = candidate.versionPattern();
        // matches() requires the whole release string to match, not a substring.
        if (!versionRegEx.matcher(releaseString).matches()) {
            throw createException("LICENCE_INVALID_FOR_VERSION", ReplaceLicenceResponse.LICENCE_INVALID_FOR_VERSION,
                    versionRegEx, releaseString);
        }
    }

    /**
     * Check the CPU limits.
     * @param candidate
     *            the candidate licence.
     */
    static void checkCpuLimit(LicenceData candidate) {
        // This only warns. Exceeding the CPU limit never rejects a licence.
        if (candidate.isCPULimitExceeded() && LOG.isWarnEnabled()) {
            final int actualCPUs = Runtime.getRuntime().availableProcessors();
            LOG.warn("LICENCE_CPU_CORES", actualCPUs, candidate.getCpuCores());
        }
    }

    /**
     * Validate that the licence is suitable for the addresses.
     * @param candidate
     *            the candidate licence.
     * @throws DiffusionLicenceException
     *             if the licence is not valid for the environment.
     */
    static void checkAddresses(LicenceData candidate) {
        // Checking the addresses requires a full scan of all the interfaces.
        final List<NetworkInterface> nifs;
        try {
            final Enumeration<NetworkInterface> found = NetworkInterface.getNetworkInterfaces();
            // A null result means no interfaces were found. It is treated as empty, so any IP or
            // MAC rule then fails.
            nifs = found == null ? Collections.<NetworkInterface>emptyList() : Collections.list(found);
        } catch (SocketException e) {
            final DiffusionLicenceException e2 = createException("LICENCE_UNABLE_TO_LOOK_UP_ADDRESS",
                    ReplaceLicenceResponse.LICENCE_UNABLE_TO_LOOK_UP_ADDRESS, e);
            e2.initCause(e);
            throw e2;
        }

        // For each interface, check if the address is either of the required IP
        // address or MAC address.
        final Collection<AddressRule> ipAddressRules = candidate.ipAddressRules();
        // An empty rule set means no IP restriction. Otherwise at least one IPv4 address on any
        // interface must match any rule. IPv6 addresses are ignored.
        if (!ipAddressRules.isEmpty()) {
            final Predicate<InetAddress> allowedAddresses = address -> {
                for (final AddressRule rule : ipAddressRules) {
                    if (rule.matchesAddress(address.getHostAddress())) {
                        return true;
                    }
                }
                return false;
            };

            nifs.stream()//
                    .flatMap(i -> enumerationStream(i.getInetAddresses()))//
                    .filter(i -> i instanceof Inet4Address)//
                    .filter(allowedAddresses)//
                    .findFirst()
                    .orElseThrow(() -> createException("LICENCE_NOT_LICENSED_FOR_IP_ADDRESS",
                            ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_IP_ADDRESS, ipAddressRules));
        }

        final Collection<String> macAddresses = candidate.macAddresses();
        // Entries are compared as strings produced by formatMac, so licence values must be
        // upper-case hex pairs separated by colons. Interfaces without a hardware address are
        // skipped. A lookup failure on one interface is logged and that interface is skipped.
        if (!macAddresses.isEmpty()) {
            final Predicate<String> allowedMacs = macAddresses::contains;

            nifs.stream()//
                    .map(i -> {
                        try {
                            return i.getHardwareAddress();
                        } catch (SocketException e) {
                            LOG.error("LICENCE_UNABLE_TO_LOOK_UP_ADDRESS", e);
                            return null;
                        }
                    })//
                    .filter(i -> i != null)//
                    .map(LicenceChecks::formatMac)//
                    .filter(allowedMacs)//
                    .findFirst()
                    .orElseThrow(() -> createException("LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS",
                            ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS, macAddresses));
        }
    }

    /**
     * Validate the licence expiry date.
     * @param candidate
     *            the candidate licence.
     * @throws DiffusionLicenceException
     *             if the licence is not valid for the environment.
     */
    static void checkExpiry(LicenceData candidate) {
        final Instant expires = candidate.getExpires();
        final Instant now = Instant.now();

        // isAfter is strict, so a licence whose expiry instant equals now is not yet expired.
        if (now.isAfter(expires)) {
            throw createException("LICENCE_EXPIRED", ReplaceLicenceResponse.LICENCE_EXPIRED);
        }

        // Under 7 whole days left logs a warning. Otherwise remaining days are logged at info,
        // unless the expiry is at or after END_OF_DAYS.
        final long daysLeft = now.until(expires, ChronoUnit.DAYS);
        if (isWarningPeriod(daysLeft)) {
            LOG.warn("LICENCE_DAYS_REMAINING", daysLeft);
        } else if (expires.isBefore(LicenceImpl.END_OF_DAYS)) {
            LOG.info("LICENCE_DAYS_REMAINING", daysLeft);
        }
    }

    /**
     * Check that the new external verifier is identical to the existing.
     * @param previous
     *            the previous licence
     * @param candidate
     *            the new licence
     * @throws DiffusionLicenceException
     *             if there is a new external verifier or its SHA-256 has
     *             changed.
     */
    static void checkExternalVerifier(LicenceData previous, LicenceData candidate) {
        final boolean sameClassName = previous.getExternalVerifierClass().equals(candidate.getExternalVerifierClass());

        // Ensure that all the old keys are present. Allows the introduction of
        // new ones.
        final boolean keysOK = candidate.getExternalVerifierSha256s().containsAll(previous.getExternalVerifierSha256s());

        if (sameClassName && keysOK) {
            return;
        }
        throw createException("LICENCE_EXTERNAL_VERIFIER_CHANGED",
                ReplaceLicenceResponse.EXTERNAL_LICENCE_VERIFIER_CHANGED);
    }

    /**
     * Warn the system operator that the new set of features may cause different
     * behaviours.
     * <p>
     * Does nothing if the feature sets are equal.
     * @param previous
     *            the previous licence
     * @param candidate
     *            the new licence
     */
    static void logFeatureSetChange(LicenceData previous, LicenceData candidate) {
        // This only warns. A change in features never blocks activation.
        if (LOG.isWarnEnabled() && !previous.features().equals(candidate.features())) {
            LOG.warn("LICENCE_INCOMPATIBLE_FEATURE_SET", previous.features(), candidate.features());
        }
    }

    /*
     * Shortcut to create and log an exception.
     */
    private static DiffusionLicenceException createException(String tag, ReplaceLicenceResponse type,
            Object... parameters) {

        // Every exception built here is logged at error level when it is created, whether or not
        // the caller logs it again.
        final I18nLogger.Translation msg = I18nUtils.formatMessage(tag, parameters);
        LOG.error(msg);
        return new DiffusionLicenceException(msg.getText(), type);
    }

    /*
     * Format a MAC address as colon separated upper case hex pairs.
     */
    private static String formatMac(byte[] mac) {
        // For example, bytes 0x00, 0x1A, 0xFF give "00:1A:FF". An empty array gives "".
        final StringBuilder sb = new StringBuilder(50);
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X", mac[i]));
            if (i < mac.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /*
     * Turn an enumeration into a stream.
     */
    private static <T> Stream<T> enumerationStream(Enumeration<T> enumeration) {
        // The stream has an unknown size and is sequential. It is single-use because it consumes
        // the enumeration.
        return StreamSupport.stream(new Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, Spliterator.ORDERED) {

            @Override
            public boolean tryAdvance(Consumer<? super T> action) {
                if (enumeration.hasMoreElements()) {
                    action.accept(enumeration.nextElement());
                    return true;
                }
                return false;
            }

            @Override
            public void forEachRemaining(Consumer<? super T> action) {
                while (enumeration.hasMoreElements()) {
                    action.accept(enumeration.nextElement());
                }
            }
        }, false);
    }

    /*
     * True when the licence expires in fewer than seven days.
     */
    static boolean isWarningPeriod(long daysLeft) {
        // For example, 6 days left warns and 7 days does not.
        return daysLeft < 7L;
    }
}
