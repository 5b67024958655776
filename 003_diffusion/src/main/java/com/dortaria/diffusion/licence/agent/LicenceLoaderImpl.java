/*
 * Keeps the current verified licence in memory and answers every LicenceQuery call by delegating
 * to it. A licence enters either from the licence file (at construction or via reloadIfChanged) or
 * from raw bytes (reload). Either way it is parsed and signature-checked by loadLicense, wrapped
 * in LicenceImpl, run through the LicenceValidator checks, and only then swapped into the volatile
 * licence field. The check must pass before the swap, so a failed load leaves the previous licence
 * in place. lastModified records the file timestamp already installed, so the file is reloaded
 * only when it becomes newer.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.License3JImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.util.encoders.DecoderException;

/**
 * Loads and verifies licences.
 */
public final class LicenceLoaderImpl implements LicenceQuery, LicenceLoader {

  private static final I18nLogger logger = I18nLogger.getLogger(LicenceLoaderImpl.class);
  private static final byte[] emptyBytes = null;

  private final ProductManifest manifest;
  private final File licenceFile;
  /**
   * Swapped as a single reference, so each delegating getter sees either the old or the new
   * licence, never a partial one; it is null only until the constructor's first load succeeds.
   */
  private volatile LicenceSpec licence;
  /**
   * File timestamp last accepted, in milliseconds. reloadIfChanged compares against it, and reload
   * updates it after writing the file.
   */
  private volatile long lastModified;

  /**
   * Constructor.
   *
   * @param config {@link BootstrapConfig}
   * @param manifest {@link ProductManifest}
   */
  public LicenceLoaderImpl(
      BootstrapConfig config,
      ProductManifest manifest) {
    this(config.getLicenseFile(), manifest);
  }

  /**
   * Creates a loader for the licence file at the given path and loads it.
   */
  private LicenceLoaderImpl(
      Path licenceFile,
      ProductManifest manifest) {
    this.manifest = manifest;
    this.licenceFile = licenceFile.toFile();
    // Captured before loading, so the file seen at construction counts as current and
    // reloadIfChanged skips it until it is modified again.
    lastModified = this.licenceFile.lastModified();

    // A DiffusionLicenceException escapes the constructor, so no loader ever exists without a
    // licence that passed the checks.
    loadLicence();
  }

  /**
   * Loads the licence file, checks it against the {@link ProductManifest}, network addresses, CPU
   * cores and expiry, and installs it.
   *
   * @throws DiffusionLicenceException if there is a problem with the licence
   */
  private void loadLicence() {
    // Throws exception if invalid
    final License3JImpl proposed = loadAndVerifyLicense(licenceFile);

    // checkVersion and checkExpiry throw on failure. checkCpuCores only logs a warning, and
    // checkNetworkAddresses throws when an address allow-list is set but no interface matches.
    final LicenceImpl spec = new LicenceImpl(proposed);

    LicenceValidator.checkVersion(manifest, spec);
    LicenceValidator.checkCpuCores(spec);
    LicenceValidator.checkNetworkAddresses(spec);
    LicenceValidator.checkExpiry(spec);

    logBanner(spec);

    // Assigned last, so any earlier exception keeps the old licence.
    licence = spec;
  }

  /**
   * Prepares a licence for replacement by verifying that it meets current product manifest, network
   * addresses, CPU cores and expiry requirements.
   *
   * @throws DiffusionLicenceException if there is a problem with the licence
   */
  private void replaceLicence(byte[] licenceBytes) {
    // Same check sequence as loadLicence, but the source is the supplied bytes rather than the
    // file.
    final License3JImpl proposed = verifyLicenceBytes(licenceBytes);

    final LicenceImpl spec = new LicenceImpl(proposed);

    LicenceValidator.checkVersion(manifest, spec);
    LicenceValidator.checkCpuCores(spec);
    LicenceValidator.checkNetworkAddresses(spec);
    LicenceValidator.checkExpiry(spec);

    logBanner(spec);
    // Only logs a warning when the feature sets differ, so a changed feature set does not stop the
    // replacement.
    LicenceValidator.checkFeatureSetCompatible(licence, spec);

    licence = spec;
  }

  private static License3JImpl verifyLicenceBytes(byte[] licenceBytes) {
    final License3JImpl proposed;
    try (InputStream is = new ByteArrayInputStream(licenceBytes)) {
      proposed = loadLicense(is);
    } catch (IOException e) {
      throw new DiffusionLicenceException(e);
    }

    // loadLicense can return a licence whose signature did not check out, so verification must be
    // tested separately here.
    if (!proposed.isVerified()) {
      throw new DiffusionLicenceException("Verification failed", ReplaceLicenceResponse.LICENCE_FILE_INVALID);
    }

    return proposed;
  }

  public static License3JImpl loadAndVerifyLicense(File licenceFile) {
    // Throws exception if invalid
    final License3JImpl proposed;
    try (InputStream is = Files.newInputStream(licenceFile.toPath())) {
      proposed = loadLicense(is);
    } catch (IOException e) {
      throw new DiffusionLicenceException(e);
    }

    if (!proposed.isVerified()) {
      throw new DiffusionLicenceException("Verification failed", ReplaceLicenceResponse.LICENCE_FILE_INVALID);
    }

    return proposed;
  }

  /**
   * Loads the public key ring from the classpath before decoding, since setLicenseEncoded needs it
   * to check the signature. I/O, PGP and decoding failures are all rethrown as
   * DiffusionLicenceException.
   */
  public static License3JImpl loadLicense(InputStream inputStream) {
    License3JImpl license = new License3JImpl();
    try {
      license.loadKeyRingFromResource("publicence.gpg", null);
      license.setLicenseEncoded(inputStream);
    } catch (IOException | PGPException | DecoderException e) {
      throw new DiffusionLicenceException(e);
    }
    return license;
  }

  private static String readResource(String resource) {
    final String text;
    try (final InputStream banner = LicenceLoaderImpl.class.getResourceAsStream(resource)) {
      text = CharsetUtils.bytesUTF8ToString(IOUtils.toByteArray(banner));
    } catch (IOException e) {
      // Thrown as AssertionError, not DiffusionLicenceException, so the reload methods' catch
      // blocks do not turn it into a response code.
      throw new AssertionError("Failed to load " + resource, e);
    }
    return text;
  }

  /**
   * Banner text is formatted with MessageFormat: licensee is argument 0 and uuid is argument 1.
   */
  private static void logBanner(LicenceQuery licence) {
    final LicenceClass licenceClass = licence.getLicenceClass();
    final String licensee = licence.getLicensee();
    final String uuid = licence.getUuid();

    // Usage type is tested first, so a usage-collector licence gets its own banner whatever its
    // licence class.
    if (licence.getUsageType() == UsageType.USAGE_COLLECTOR) {
      if (logger.isInfoEnabled()) {
        logger.info(
            "LICENCE_BANNER",
            MessageFormat.format(
                readResource("usage-collector-licence-banner.txt"),
                licensee,
                uuid));
      }
      return;
    }

    switch (licenceClass) {
      case COMMERCIAL:
        logger.info(
            "LICENCE_CLASS_IS_COMMERCIAL",
            licensee,
            uuid);
        break;
      case COMMUNITY:
        if (logger.isInfoEnabled()) {
          logger.info(
              "LICENCE_BANNER",
              MessageFormat.format(
                  readResource("community-licence-banner.txt"),
                  licensee,
                  uuid));
        }
        break;
      case EVALUATION:
        if (logger.isInfoEnabled()) {
          logger.info(
              "LICENCE_BANNER",
              MessageFormat.format(
                  readResource("evaluation-licence-banner.txt"),
                  licensee,
                  uuid));
        }
        break;
      // Unrecognised classes log at warn level, and their banner receives only the licensee.
      default:
        if (logger.isWarnEnabled()) {
          logger.warn(
              "LICENCE_BANNER",
              MessageFormat.format(
                  readResource("default-licence-banner.txt"),
                  licensee));
        }
    }
  }

  @Override
  public ReplaceLicenceResponse reloadIfChanged() {
    long fileModified = licenceFile.lastModified();
    // File.lastModified returns 0 when the file is absent or unreadable, which is reported as a
    // missing file.
    if (fileModified == 0) {
      logger.error("LICENCE_MISSING", licenceFile);
      return ReplaceLicenceResponse.LICENCE_FILE_MISSING;
    }
    // The timestamp must be strictly newer. An unchanged or older file falls through to
    // FILE_DATE_INVALID.
    if (fileModified > lastModified) {
      // Recorded before loading, so a file that fails validation is not retried until its
      // timestamp changes again.
      lastModified = fileModified;

      if (logger.isInfoEnabled()) {
        logger.info("LICENCE_INSTALLING", licence.getUuid(), licenceFile);
      }

      try {
        loadLicence();
        return ReplaceLicenceResponse.LICENCE_REPLACEMEMT_SUCCESS;
      } catch (final DiffusionLicenceException e) {
        return e.getType();
      }
    }
    return ReplaceLicenceResponse.FILE_DATE_INVALID;
  }

  @Override
  public ReplaceLicenceResponse reload(byte[] licenceBytes) {
    // A zero-length array is reported the same way as a missing file.
    if (licenceBytes.length == 0) {
      logger.error("EMPTY_LICENCE_PROVIDED", licenceFile);
      return ReplaceLicenceResponse.LICENCE_FILE_MISSING;
    }

    if (logger.isInfoEnabled()) {
      logger.info("LICENCE_INSTALLING_BYTES", licence.getUuid());
    }

    // Validation and the in-memory swap happen before anything is written, so bytes that fail
    // never reach the licence file.
    try {
      replaceLicence(licenceBytes);
    } catch (final DiffusionLicenceException e) {
      if (logger.isErrorEnabled()) {
        logger.error("LICENCE_VERIFY_FAILED", licenceFile, e.getMessage());
      }
      return e.getType();
    }

    // By this point the in-memory licence has already been replaced; the write only persists the
    // bytes.
    try {
      Files.write(licenceFile.toPath(), licenceBytes);
      // Taking the timestamp of the file just written stops the next reloadIfChanged from loading
      // the same licence again.
      lastModified = licenceFile.lastModified();
      return ReplaceLicenceResponse.LICENCE_REPLACEMEMT_SUCCESS;
    } catch (IOException e) {
      if (logger.isErrorEnabled()) {
        logger.error("LICENCE_UNKNOWN_ERROR", licenceFile, e.getMessage());
      }
      return ReplaceLicenceResponse.UNKNOWN_ERROR;
    }
  }

  @Override
  public boolean isExpired() {
    // Unlike LicenceValidator.checkExpiry, this reports expiry instead of throwing, so an
    // installed licence that later lapses stays in place.
    return checkExpiry(licence);
  }

  @Override
  public LicenceClass getLicenceClass() {
    return licence.getLicenceClass();
  }

  @Override
  public String getUuid() {
    return licence.getUuid();
  }

  @Override
  public String getLicensee() {
    return licence.getLicensee();
  }

  @Override
  public int getHardConnectionLimit() {
    return licence.getHardConnectionLimit();
  }

  @Override
  public int getSoftConnectionLimit() {
    return licence.getSoftConnectionLimit();
  }

  @Override
  public int getRemoteHardConnectionLimit() {
    return licence.getRemoteHardConnectionLimit();
  }

  @Override
  public int getRemoteSoftConnectionLimit() {
    return licence.getRemoteSoftConnectionLimit();
  }

  @Override
  public boolean isLicensed(ProductFeature feature) {
    return licence.isLicensed(feature);
  }

  @Override
  public int getTopicLimit() {
    return licence.getTopicLimit();
  }

  @Override
  public Instant getExpires() {
    return licence.getExpires();
  }

  @Override
  public Map<String, String> getProperties() {
    return licence.getProperties();
  }

  @Override
  public boolean isCPULimitExceeded() {
    return licence.isCPULimitExceeded();
  }

  @Override
  public int getCpuCores() {
    return licence.getCpuCores();
  }

  @Override
  public UsageType getUsageType() {
    return licence.getUsageType();
  }

  @Override
  public Map<String, String> getUsageConfiguration() {
    return licence.getUsageConfiguration();
  }

  private static boolean checkExpiry(LicenceQuery licence) {
    final Instant now = Instant.now();
    final Instant expires = licence.getExpires();
    final boolean expired = now.isAfter(expires);
    if (!expired) {
      // ChronoUnit.DAYS truncates partial days. An expiry 3.5 days away gives 3, which is below 7
      // and logs a warning. An expiry less than a day away gives 0.
      final long daysLeft = now.until(expires, ChronoUnit.DAYS);
      if (LicenceValidator.isNearExpiry(daysLeft)) {
        logger.warn("LICENCE_DAYS_REMAINING", daysLeft);
      }
    }
    return expired;
  }
}
