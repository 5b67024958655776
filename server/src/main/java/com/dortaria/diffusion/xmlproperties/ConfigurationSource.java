package com.dortaria.diffusion.xmlproperties;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a configuration file is read from. {@link Object#toString()} describes it for messages.
 */
interface ConfigurationSource {

    /**
     * Opens the file.
     *
     * @return a new stream of its content, which the caller closes
     * @throws MissingResourceException if the file no longer exists
     * @throws IOException if the file cannot be opened
     */
    InputStream getInputStream() throws MissingResourceException, IOException;
}
