/*
 * Loads a properties file into a mutable String-to-String map, first looking on the filesystem and
 * then falling back to the classpath. When Files.exists is false for the path, the same name is
 * looked up as a resource relative to this class's package, unless it begins with '/'. Any
 * IOException, including a missing resource, is logged and yields an empty immutable map instead
 * of an exception.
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
 * Implementation of a simple method to return a map of the properties file's
 * name/value pairs.
 *
 */
public class PropertiesFileToMapMapperImpl implements PropertiesFileToMapMapper {

    private static final Logger LOG = I18nLogger.getLogger(PropertiesFileToMapMapperImpl.class);

    @Override
    public Map<String, String> apply(String propertiesFilename) {

        // A relative name resolves against the process working directory.
        final Path path = Paths.get(propertiesFilename);
        final boolean fileExists = Files.exists(path);

        try {
            // Looking in current directory for properties file
            if (fileExists) {
                // Try-with-resources closes the stream even when loading fails.
                try (InputStream inputStream = Files.newInputStream(path)) {
                    final Properties properties = new Properties();
                    properties.load(inputStream);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Properties file: '{}' found and loaded from filesystem: {} entries", propertiesFilename, properties.size());
                    }
                    return getPropertiesAsMap(properties);
                }
            }
            else {
                // Looking in classpath for properties file
                try (InputStream inputStream = PropertiesFileToMapMapperImpl.class.getResourceAsStream(propertiesFilename)) {
                    // A missing resource gives a null stream, which is turned into an IOException
                    // so the shared catch returns an empty map.
                    if (inputStream == null) {
                        throw new IOException("Cannot load: " + propertiesFilename);
                    }
                    final Properties properties = new Properties();
                    properties.load(inputStream);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Properties file: '{}' found and loaded from classpath: {} entries", propertiesFilename, properties.size());
                    }
                    return getPropertiesAsMap(properties);
                }
            }
        }
        catch (IOException e) {
            LOG.error("UNEXPECTED_ERROR", "Properties file: '" + propertiesFilename + "' not found", e);
            // Callers cannot tell a missing file from an empty one, and unlike the success result
            // this map cannot be modified.
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> getPropertiesAsMap(Properties properties) {
        Map<String, String> map = new HashMap<>();
        // Only entries whose key and value are both Strings are copied; a key repeated in the file
        // keeps its last value, because load overwrites earlier ones.
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
