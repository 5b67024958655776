/*
 * Opens a configuration file from the file system. A missing file becomes
 * MissingResourceException, so callers can tell absence from other read failures, and toString
 * names the file in messages.
 */
package com.dortaria.diffusion.xmlproperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import net.jcip.annotations.Immutable;

/**
 * A configuration file in the file system.
 */
@Immutable
final class FileSource implements ConfigurationSource {

    private final File file;

    /**
     * Constructor.
     *
     * @param file the file
     */
    FileSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws MissingResourceException, IOException {
        try {
            return Files.newInputStream(file.toPath());
        }
        catch (NoSuchFileException e) {
            throw new MissingResourceException("Could not find configuration file '" + file + "'");
        }
    }

    @Override
    public String toString() {
        return "file '" + file + "'";
    }
}
