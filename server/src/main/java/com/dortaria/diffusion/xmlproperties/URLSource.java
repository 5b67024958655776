package com.dortaria.diffusion.xmlproperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.jcip.annotations.Immutable;

/**
 * A configuration file read from a URL, such as a resource of a class loader.
 */
@Immutable
class URLSource implements ConfigurationSource {

    private final URL url;

    /**
     * Constructor.
     *
     * @param url the URL
     */
    URLSource(URL url) {
        this.url = url;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }

    @Override
    public String toString() {
        return "resource '" + url + "'";
    }
}
