/*
 * Checks that a bootstrap configuration makes its home path normal and absolute, and places etc,
 * ext and the licence file beneath that home. Relative custom ext and licence paths resolve
 * against the home, while an absolute etc is kept as given. The configuration also keeps the port
 * it was built with even when the properties object changes afterwards.
 */
package com.dortaria.diffusion.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The directory layout of {@link BootstrapConfig}.
 */
class BootstrapConfigTest {

    @Test
    void resolvesTheLayoutAgainstTheHomeDirectory() {
        final Properties properties = new Properties();
        properties.setProperty("port", "9091");
        // server/../home normalises to home, so the expected home is Path.of("home") made absolute
        // against the working directory.
        final Path home = Path.of("server", "..", "home");
        final BootstrapConfig standard = new BootstrapConfig(home, properties);
        // Changed after construction, yet the assertion below still expects 9091, so the config
        // must not see later changes to this object.
        properties.setProperty("port", "1");

        final Path absoluteHome = Path.of("home").toAbsolutePath();
        assertEquals(absoluteHome, standard.getDiffusionHome());
        assertEquals(absoluteHome.resolve("etc"), standard.getEtcDirectory());
        assertEquals(absoluteHome.resolve("ext"), standard.getExtDirectory());
        assertEquals(absoluteHome.resolve("etc/licence.lic"), standard.getLicenseFile());
        assertEquals("9091", standard.getProperties().getProperty("port"));

        // An absolute etc is kept as it is, while the relative lib and keys/l.lic paths below
        // resolve against the home.
        final Path otherEtc = Path.of("/opt/etc").toAbsolutePath();
        final BootstrapConfig custom =
            new BootstrapConfig(home, otherEtc, Path.of("lib"), Path.of("keys/l.lic"), properties);
        assertEquals(otherEtc, custom.getEtcDirectory());
        assertEquals(absoluteHome.resolve("lib"), custom.getExtDirectory());
        assertEquals(absoluteHome.resolve("keys/l.lic"), custom.getLicenseFile());
    }
}
