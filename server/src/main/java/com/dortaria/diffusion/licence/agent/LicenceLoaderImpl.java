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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

/**
 * Loads and parses a license POJO from the filesystem.
 * <p>
 * The methods that modify the state are synchronized so that only a single
 * thread can modify it at a time.
 */
public final class LicenceLoaderImpl implements LicenceLoader {
    private static final I18nLogger LOG = I18nLogger.getLogger(LicenceLoaderImpl.class);

    /**
     * Unique identifier for the long header that introduces a licence body.
     */
    public static final String LICENCE_START_TEXT = "---BEGIN LICENCE---";

    /**
     * The public key used to verify the RSA signature on the licence.
     */
    public static final byte[] PUBLIC_KEY = { 0x00 };

    private final ProductManifest manifest;
    private final File licenceFile;
    /**
     * Read without the lock by getLicence and isExpired, and written only from the constructor and
     * the synchronized reload paths. Readers therefore see either the old licence or a fully
     * verified candidate. It is never null once construction succeeds.
     */
    private volatile LicenceData licence;

    /**
     * These two fields are the snapshot reloadIfChanged compares against. They are guarded by the
     * instance lock.
     */
    private FileTime lastModified;
    private byte[] lastBytes;

    /**
     * Constructor.
     * @param bootstrapConfig
     *            the bootstrap configuration
     * @param manifest
     *            the product manifest
     */
    public LicenceLoaderImpl(BootstrapConfig bootstrapConfig, ProductManifest manifest) {
        this.manifest = manifest;
        licenceFile = bootstrapConfig.getLicenseFile().toFile();
        try {
            // The snapshot is taken before installing, so the first poll treats the same file as
            // unchanged. A read failure makes construction fail.
            lastModified = lastModifiedTime();
            lastBytes = readBytes();
        } catch (IOException ex) {
            throw new DiffusionLicenceException(ex);
        }
        // No licence is active yet, so the external-verifier check and the feature-set log are
        // skipped. Any check failure propagates out of the constructor.
        install(lastBytes);
    }

    private FileTime lastModifiedTime() throws IOException {
        return Files.getLastModifiedTime(licenceFile.toPath());
    }

    private byte[] readBytes() throws IOException {
        return Files.readAllBytes(licenceFile.toPath());
    }

    /**
     * The order is parse and signature check, then the environment checks, then activation. The
     * active licence changes only if every step passes.
     */
    private void install(byte[] bytes) {
        // May throw DiffusionLicenceException
        final LicenceImpl candidate = new LicenceImpl(loadAndVerifyLicense(bytes));
        verify(candidate);
        activate(candidate);
    }

    private void verify(LicenceImpl candidate) {
        // may throw DiffusionLicenceException
        LicenceChecks.validateVersion(manifest, candidate);
        LicenceChecks.checkAddresses(candidate);
        LicenceChecks.checkExpiry(candidate);

        // The volatile field is read once, so the null test and the comparison use the same
        // licence.
        final LicenceData current = licence;
        if (current != null) {
            LicenceChecks.checkExternalVerifier(current, candidate);
        }

    }

    private void activate(LicenceImpl candidate) {
        // The old licence is captured before it is overwritten, so the feature-set comparison sees
        // the previous licence.
        final LicenceData oldLicence = licence;

        LicenceChecks.checkCpuLimit(candidate);
        logBanner(candidate);

        if (oldLicence != null) {
            LicenceChecks.logFeatureSetChange(oldLicence, candidate);
        }

        // Publishing is the last step, so readers never see a candidate whose activation logging
        // has not yet run.
        licence = candidate;
    }

    /**
     * Unwrap the supplied data containing a base64 encoded license and its
     * detached RSA signature. The signature is tested against the distributed
     * public key and if this fails, an exception is thrown.
     * @param licenseData
     *            the complete content of the licence file.
     * @return the LicenceFile when OK
     * @throws DiffusionLicenceException
     *             when the loading has failed or the encoding is bad.
     */
    public static License3JImpl loadAndVerifyLicense(byte[] licenseData) {
        return loadAndVerifyLicense(new ByteArrayInputStream(licenseData));
    }

    /**
     * Unwrap the supplied file containing a base64 encoded license and its
     * detached RSA signature. The signature is tested against the distributed
     * public key and if this fails, an exception is thrown.
     * @param filename
     *            the licence file.
     * @return the LicenceFile when OK
     * @throws DiffusionLicenceException
     *             when the loading has failed or the encoding is bad.
     */
    public static License3JImpl loadAndVerifyLicense(File filename) {
        try {
            return loadAndVerifyLicense(Files.newInputStream(filename.toPath()));
        } catch (IOException ex) {
            throw new DiffusionLicenceException(ex);
        }
    }

    /**
     * Unwrap the supplied stream containing a base64 encoded license and its
     * detached RSA signature. The signature is tested against the distributed
     * public key and if this fails, an exception is thrown.
     * @param stream
     *            the stream containing the license.
     * @return the LicenceFile when OK
     * @throws DiffusionLicenceException
     *             when the loading has failed or the encoding is bad.
     */
    public static License3JImpl loadAndVerifyLicense(InputStream stream) {
        final License3JImpl candidate = loadLicense(stream);
        // Parsing alone accepts unsigned content. Only this check ties the licence to PUBLIC_KEY.
        if (!candidate.isOK(PUBLIC_KEY)) {
            throw new DiffusionLicenceException("Verification failed", ReplaceLicenceResponse.LICENCE_FILE_INVALID);
        }
        return candidate;
    }

    /**
     * Loads the supplied file containing a base64 encoded license but does not
     * check the signature.
     * @param stream
     *            the stream containing the license.
     * @return the LicenceFile when OK
     * @throws DiffusionLicenceException
     *             when the loading has failed or the encoding is bad.
     */
    public static License3JImpl loadLicense(InputStream stream) {
        // Only the text after the LICENCE_START_TEXT line is decoded. A file without that line
        // gives the reader an empty body.
        try (LicenseReader lr = new LicenseReader(extractLicenceBody(stream))) {
            return new License3JImpl(lr.read(IOFormat.BASE64));
        } catch (IOException | RuntimeException ex) {
            // The message is compared exactly. Any other wording takes the generic path.
            if ("serialized license is too short".equals(ex.getMessage())) {
                throw new DiffusionLicenceException(
                        "Incompatible licence format. Diffusion licence is not compatible with the current version.");
            }
            throw new DiffusionLicenceException(ex);
        }
    }

    private static String loadResourceText(String name) {
        // The name is resolved relative to this class's package. A read failure is treated as a
        // packaging error.
        try (InputStream stream = LicenceLoaderImpl.class.getResourceAsStream(name)) {
            return CharsetUtils.bytesUTF8ToString(IOUtils.toByteArray(stream));
        } catch (IOException ex) {
            throw new AssertionError("Failed to load " + name, ex);
        }
    }

    private static void logBanner(LicenceData licence) {
        final LicenceQuery.LicenceClass licenceClass = licence.getLicenceClass();
        final String licensee = licence.getLicensee();
        final String id = licence.getUuid();

        // The usage-collector banner takes precedence over the licence class.
        if (licence.getUsageType() == UsageType.USAGE_COLLECTOR) {
            // The level guards avoid loading and formatting the banner resource when the message
            // would be dropped.
            if (LOG.isInfoEnabled()) {
                LOG.info("LICENCE_BANNER",//
                        MessageFormat.format(
                                loadResourceText("usage-collector-licence-banner.txt"),//
                                licensee,//
                                id));
            }
            return;
        }

        switch (licenceClass) {
        case COMMUNITY:
            if (LOG.isInfoEnabled()) {
                LOG.info("LICENCE_BANNER", //
                        MessageFormat.format(loadResourceText("community-licence-banner.txt"),//
                                licensee,//
                                id));
            }
            break;
        case EVALUATION:
            if (LOG.isInfoEnabled()) {
                LOG.info("LICENCE_BANNER", //
                        MessageFormat.format(loadResourceText("evaluation-licence-banner.txt"),//
                                licensee,//
                                id));
            }
            break;
        case COMMERCIAL:
            LOG.info("LICENCE_CLASS_IS_COMMERCIAL", licensee, id);
            break;
        // Any other class logs a warning, and its banner receives only the licensee.
        default:
            if (LOG.isWarnEnabled()) {
                LOG.warn("LICENCE_BANNER", //
                        MessageFormat.format(loadResourceText("default-licence-banner.txt"),//
                                licensee));
            }
            break;
        }
    }

    @Override
    public synchronized ReplaceLicenceResponse reloadIfChanged() {
        final FileTime fileTime;
        final byte[] fileBytes;
        try {
            fileTime = lastModifiedTime();
            fileBytes = readBytes();
        } catch (NoSuchFileException e) {
            LOG.error("LICENCE_MISSING", licenceFile);
            return ReplaceLicenceResponse.LICENCE_FILE_MISSING;
        } catch (IOException e) {
            logInvalid(e.getMessage());
            return ReplaceLicenceResponse.UNKNOWN_ERROR;
        }
        // Both the timestamp and the content must match to skip, so a touched but identical file
        // is still skipped only if its time is unchanged. FILE_DATE_INVALID here means nothing to
        // do.
        if (fileTime.equals(lastModified) && Arrays.equals(fileBytes, lastBytes)) {
            return ReplaceLicenceResponse.FILE_DATE_INVALID;
        }
        // The snapshot is updated before installing, so a file that fails verification is not
        // retried every minute until it changes again.
        lastModified = fileTime;
        lastBytes = fileBytes;
        return installBytes(fileBytes);
    }

    private ReplaceLicenceResponse installBytes(byte[] bytes) {
        if (LOG.isInfoEnabled()) {
            // The licence is non-null here because the constructor either installed one or threw.
            LOG.info("LICENCE_INSTALLING", licence.getUuid(), licenceFile);
        }

        try {
            install(bytes);
            return ReplaceLicenceResponse.LICENCE_REPLACEMENT_SUCCESS;
        } catch (DiffusionLicenceException e) {
            // Every response type is returned to the caller. Only the external-verifier change
            // skips this extra log line.
            if (e.getType() != ReplaceLicenceResponse.EXTERNAL_LICENCE_VERIFIER_CHANGED) {
                logInvalid(e.getMessage());
            }
            return e.getType();
        }
    }

    private void logInvalid(String reason) {
        if (LOG.isErrorEnabled()) {
            LOG.error("LICENCE_REPLACEMENT_LICENCE_INVALID", licenceFile, reason);
        }
    }

    @Override
    public synchronized ReplaceLicenceResponse reload(byte[] bytes) {
        // Empty input is rejected before parsing and reported as a missing file.
        if (bytes.length == 0) {
            LOG.error("EMPTY_LICENCE_PROVIDED", licenceFile);
            return ReplaceLicenceResponse.LICENCE_FILE_MISSING;
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("LICENCE_INSTALLING_BYTES", licence.getUuid());
        }

        // The candidate is verified before the file is written, so a rejected licence never
        // overwrites the one on disk.
        final LicenceImpl candidate;
        try {
            candidate = new LicenceImpl(loadAndVerifyLicense(bytes));
            verify(candidate);
        } catch (DiffusionLicenceException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("LICENCE_VERIFY_FAILED", licenceFile, e.getMessage());
            }
            return e.getType();
        }

        try {
            // The modification time is re-read after writing, so the next poll sees the written
            // file as unchanged and does not install it twice.
            Files.write(licenceFile.toPath(), bytes);
            lastModified = lastModifiedTime();
        } catch (IOException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("LICENCE_UNKNOWN_ERROR", licenceFile, e.getMessage());
            }
            return ReplaceLicenceResponse.UNKNOWN_ERROR;
        }

        // A copy is kept, so later changes to the caller's array cannot alter the snapshot.
        lastBytes = bytes.clone();

        activate(candidate);
        return ReplaceLicenceResponse.LICENCE_REPLACEMENT_SUCCESS;
    }

    @Override
    public boolean isExpired() {
        final LicenceData data = licence;

        final Instant now = Instant.now();
        final Instant expiryDate = data.getExpires();
        final boolean expired = now.isAfter(expiryDate);

        if (!expired) {
            // DAYS truncates. For example, 6 days 23 hours left gives 6.
            final long daysLeft = now.until(expiryDate, ChronoUnit.DAYS);
            if (LicenceChecks.isWarningPeriod(daysLeft)) {
                LOG.warn("LICENCE_DAYS_REMAINING", daysLeft);
            }
        }

        return expired;
    }

    public LicenceQuery getLicence() {
        return licence;
    }

    /**
     * Skips the lines up to and including the licence start marker and returns
     * the remaining lines joined together.
     */
    private static InputStream extractLicenceBody(InputStream fileIs) {
        final ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        boolean bodyKeyFound = false;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(fileIs, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!bodyKeyFound) {
                    if (LICENCE_START_TEXT.equals(line)) {
                        bodyKeyFound = true;
                    }
                } else {
                    baOs.write(line.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

        return new ByteArrayInputStream(baOs.toByteArray());
    }
}
