package com.dortaria.diffusion.server.classloader;

import com.dortaria.diffusion.api.config.UserLibrariesConfig;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads application classes from the jar files of the user library
 * directories and of the ext directory, over a parent class loader.
 */
public final class ApplicationClassLoader extends URLClassLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationClassLoader.class);

    private static final FileFilter JARS = f -> f.isFile() && f.getName().toLowerCase().endsWith(".jar");

    static {
        registerAsParallelCapable();
    }

    /**
     * Constructor.
     *
     * @param parent the parent class loader
     * @param userLibraries the user library directories
     * @param extDirectory the ext directory
     */
    public ApplicationClassLoader(ClassLoader parent, UserLibrariesConfig userLibraries, File extDirectory) {
        super(urls(userLibraries.getDirectories(), extDirectory), parent);
    }

    private static URL[] urls(List<String> directories, File extDirectory) {
        final List<File> all = new ArrayList<>();
        directories.forEach(d -> all.add(new File(d)));
        all.add(extDirectory);
        final List<URL> urls = new ArrayList<>();
        for (File directory : all) {
            final File[] jars = directory.listFiles(JARS);
            if (jars == null) {
                LOG.debug("Library directory {} is not readable", directory);
                continue;
            }
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    urls.add(jar.toURI().toURL());
                }
                catch (MalformedURLException ex) {
                    LOG.warn("Unable to load library {}", jar, ex);
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}
