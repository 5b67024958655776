/*
 * Builds a bootstrap config over a temporary home. It checks that the licence loader refuses to
 * load, first when no licence file exists, then when the file holds an unsigned license3j licence
 * after the start marker text.
 */
package com.dortaria.diffusion.licence.agent;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence loader refuses every licence: none verifies, and a missing licence file is refused
 * too.
 */
class LicenceLoaderImplTest {

    @TempDir
    Path home;

    @Test
    void missingAndUnsignedLicencesAreRefused() throws Exception {
        final BootstrapConfig bootstrap = new BootstrapConfig(home, new Properties());
        assertThrows(DiffusionLicenceException.class, () -> new LicenceLoaderImpl(bootstrap, null));

        // A licence with one string feature and no signature, written out as Base64 by license3j.
        final License licence = new License();
        licence.add(Feature.Create.stringFeature("licensee", "Test"));
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (LicenseWriter writer = new LicenseWriter(body)) {
            writer.write(licence, IOFormat.BASE64);
        }
        // The licence file sits under etc, which a fresh temporary home lacks, so the directory is
        // created first.
        Files.createDirectories(bootstrap.getLicenseFile().getParent());
        // The file holds the start marker line followed by the encoded licence body.
        Files.writeString(bootstrap.getLicenseFile(), LicenceLoaderImpl.LICENCE_START_TEXT + "\n" + body + "\n");

        assertThrows(DiffusionLicenceException.class, () -> new LicenceLoaderImpl(bootstrap, null));
    }
}
