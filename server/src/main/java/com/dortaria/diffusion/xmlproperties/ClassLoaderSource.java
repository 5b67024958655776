package com.dortaria.diffusion.xmlproperties;

import java.net.URL;

import net.jcip.annotations.Immutable;

/**
 * A configuration file that is a resource of a class loader.
 */
@Immutable
final class ClassLoaderSource extends URLSource {

    private ClassLoaderSource(URL url) {
        super(url);
    }

    /**
     * Returns the source of a resource, if the class loader has it.
     *
     * @param classLoader the class loader, may be null
     * @param name the resource name; a leading '/' is ignored
     * @return the source, or null if there is no class loader or it has no such resource
     */
    static ConfigurationSource maybeCreate(ClassLoader classLoader, String name) {
        if (classLoader == null) {
            return null;
        }
        final URL url = classLoader.getResource(name.startsWith("/") ? name.substring(1) : name);
        return url == null ? null : new ClassLoaderSource(url);
    }
}
