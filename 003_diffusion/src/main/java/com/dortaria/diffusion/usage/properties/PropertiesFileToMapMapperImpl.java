/*
 * Loads a properties file into a String-to-String map. It first looks on the filesystem at the
 * given path and, if no file exists there, falls back to a classpath resource of the same name,
 * resolved relative to this class's package unless the name starts with a slash. Any I/O failure,
 * including a missing resource, is logged and yields an empty map rather than an exception.
 */
package com.dortaria.diffusion.usage.properties;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * {@link PropertiesFileToMapMapper} implementation.
 *
 */
public class PropertiesFileToMapMapperImpl implements PropertiesFileToMapMapper {

    private static final Logger LOG = I18nLogger.getLogger(PropertiesFileToMapMapperImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> apply(final String propertiesFilename) {
        final Path path = Paths.get(propertiesFilename);
        // Existence is checked once up front, so if the file exists but cannot be read, the
        // IOException goes straight to the catch and the classpath is not tried.
        final boolean exists = Files.exists(path);
        try {
            if (exists) {
                try (InputStream inputStream = Files.newInputStream(path)) {
                    final Properties properties = new Properties();
                    properties.load(inputStream);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                            "Properties file: '{}' found and loaded from filesystem: {} entries",
                            propertiesFilename,
                            properties.size());
                    }
                    return getPropertiesAsMap(properties);
                }
            }
            // Reached only when no file exists at the path.
            try (InputStream is = PropertiesFileToMapMapperImpl.class.getResourceAsStream(propertiesFilename)) {
                if (is == null) {
                    // getResourceAsStream returns null instead of throwing for an absent resource;
                    // raising an IOException sends that case through the same error log and empty
                    // result.
                    throw new IOException("Cannot load: " + propertiesFilename);
                }
                final Properties properties = new Properties();
                properties.load(is);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "Properties file: '{}' found and loaded from classpath: {} entries",
                        propertiesFilename,
                        properties.size());
                }
                return getPropertiesAsMap(properties);
            }
        }
        catch (final IOException ex) {
            LOG.error("Properties file: '{}' not found", propertiesFilename);
            // The empty map returned here is immutable, whereas the success path returns a mutable
            // HashMap.
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> getPropertiesAsMap(
        final Properties properties) {

        final Map<String, String> map = new HashMap<>();
        // stringPropertyNames covers only entries whose key and value are both Strings, so every
        // getProperty here returns non-null.
        for (final String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
