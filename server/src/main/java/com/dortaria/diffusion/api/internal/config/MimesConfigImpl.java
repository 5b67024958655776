/*
 * Maps file extensions to content types. The constructor fills the map once from a fixed table of
 * common types. getMime lower-cases the extension before the lookup, so case doesn't matter. An
 * extension not in the table returns null.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link MimesConfig}.
 */
public final class MimesConfigImpl extends ConfigImpl implements MimesConfig {

    /**
     * Each row is {extension, content type}. Extensions are lower case to match getMime's lookup,
     * and "jpg" and "jpeg" share a type.
     */
    private static final String[][] DEFAULTS = {
        {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"}, {"txt", "text/plain"},
        {"xml", "text/xml"}, {"js", "text/javascript"}, {"json", "application/json"},
        {"png", "image/png"}, {"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
        {"svg", "image/svg+xml"}, {"ico", "image/x-icon"}, {"pdf", "application/pdf"},
        {"zip", "application/zip"}, {"wasm", "application/wasm"},
    };

    private final Map<String, MimeConfig> mimes = new ConcurrentHashMap<>();

    /**
     * Constructor for the common content types.
     */
    MimesConfigImpl() {
        try {
            for (String[] mime : DEFAULTS) {
                mimes.put(mime[0], new MimeConfigImpl(mime[1]));
            }
        }
        catch (ConfigException e) {
            // A row that MimeConfigImpl rejects stops construction with an unchecked exception
            // rather than a ConfigException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MimeConfig getMime(String extension) {
        // Example: "PNG" becomes "png" and finds "image/png". A null extension throws
        // NullPointerException.
        return mimes.get(extension.toLowerCase(Locale.ROOT));
    }
}
