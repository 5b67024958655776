/*
 * Reads product metadata from a JAR manifest once, at construction, and holds it in final fields
 * returned by the getters. It first tries the manifest of the JAR containing this class. Failing
 * that, it scans the META-INF/MANIFEST.MF resources of the given class loader for one whose Title
 * is "Diffusion". If neither is found, it uses an empty manifest, so every value falls back to
 * "?". Implementation-Version is split at its last dash into a release string and a changelist.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.manifest.ProductManifest;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ProductManifest}
 *
 */
@Immutable
@SuppressWarnings("PMD")
final class ProductManifestImpl implements ProductManifest {

    private static final Logger LOG = LoggerFactory.getLogger(ProductManifestImpl.class);

    private final String buildDate;

    private final String productName;

    private final String releaseString;

    private final String codeName;

    private final String changelist;

    ProductManifestImpl() {
        // Uses the loader that loaded this class for the fallback scan.
        this(ProductManifestImpl.class.getClassLoader());
    }

    ProductManifestImpl(final ClassLoader classLoader) {
        // orElse evaluates its argument before the call, so the class-loader scan always runs,
        // even when the first lookup succeeds; its result is then discarded.
        final Manifest manifest = manifestFromClass(getClass()).orElse(manifestFromClassLoader(classLoader,
                c -> "Diffusion".equals(c.getMainAttributes().getValue("Title"))).orElse(new Manifest()));
        final Attributes mainAttributes = manifest.getMainAttributes();
        buildDate = attributeOrDefault(mainAttributes, "Built-On", "?");
        productName = attributeOrDefault(mainAttributes, "Title", "?");
        codeName = attributeOrDefault(mainAttributes, "Codename", "?");
        final String version = attributeOrDefault(mainAttributes, "Implementation-Version", "?-?");
        // Example: "6.10.2-12345" gives release "6.10.2" and changelist "12345", "1.0-beta-7"
        // gives "1.0-beta" and "7", and the default "?-?" gives "?" and "?". A version with no
        // dash becomes the whole release, and the changelist becomes "?".
        final int lastDash = version.lastIndexOf('-');
        if (lastDash >= 0) {
            releaseString = version.substring(0, lastDash);
            changelist = version.substring(lastDash + 1);
        }
        else {
            releaseString = version;
            changelist = "?";
        }
    }

    /**
     * @param attributes attribute source
     * @param key attribute key
     * @param defaultValue default value
     * @return either the attribute value or the default
     */
    private static String attributeOrDefault(Attributes attributes, String key, String defaultValue) {
        // Attributes.getValue returns null for an absent key, which turns into the default.
        return Optional.ofNullable(attributes.getValue(key)).orElse(defaultValue);
    }

    /**
     * Get manifest from a class
     *
     * @param clazz class to find the jar manifest for
     * @return the manifest
     */
    private static Optional<Manifest> manifestFromClass(final Class<?> clazz) {
        // The code source location is wrapped as a jar: URL ending in "!/" to reach the archive
        // root. When the class is not loaded from a JAR, opening it or reading its manifest throws
        // IOException, and this returns empty.
        final URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
        try {
            final var url = new URL("jar:" + location.toExternalForm() + "!/");
            final var jarConnection = (JarURLConnection) url.openConnection();
            return Optional.ofNullable(jarConnection.getManifest());
        }
        catch (final IOException e) {
            return Optional.empty();
        }
    }

    private static Optional<Manifest> manifestFromClassLoader(
            final ClassLoader classLoader,
            final Predicate<Manifest> wanted) {

        final URLClassLoader urlClassLoader;
        try {
            // A null loader casts without error, hence the null check below; a loader that is not
            // a URLClassLoader yields empty. On Java 9 and later the built-in application class
            // loader is not a URLClassLoader.
            urlClassLoader = (URLClassLoader) classLoader;

        }
        catch (final ClassCastException e) {
            LOG.debug("Classloader {} is not a URLClassLoader", classLoader);
            return Optional.empty();
        }

        if (urlClassLoader != null) {
            final Enumeration<URL> urls;

            try {
                // findResources searches only this loader's own URLs, not its parents'.
                urls = urlClassLoader.findResources("META-INF/MANIFEST.MF");

            }
            catch (final IOException e) {
                LOG.debug("Classloader {} failed to load manifests", classLoader, e);
                // A failure to list resources throws AssertionError instead of returning empty as
                // the other failures do.
                throw new AssertionError(e);
            }

            while (urls.hasMoreElements()) {
                final var url = urls.nextElement();
                try {
                    final var urlConn = url.openConnection();
                    // Caching is turned off so each read opens the resource anew instead of
                    // reusing a shared cached connection.
                    urlConn.setUseCaches(false);
                    try (InputStream in = urlConn.getInputStream()) {
                        final var manifest = new Manifest(in);
                        // The first manifest that passes, in the order findResources returns them,
                        // is used.
                        if (wanted.test(manifest)) {
                            return Optional.of(manifest);
                        }
                    }
                }
                catch (final IOException e) {
                    // An unreadable manifest is logged and skipped, and the scan continues with
                    // the next URL.
                    LOG.debug("Bad manifest at {}", url, e);
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public String getBuildDate() {
        return buildDate;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getReleaseString() {
        return releaseString;
    }

    @Override
    public String getCodeName() {
        return codeName;
    }

    @Override
    public String getChangeList() {
        return changelist;
    }

}
