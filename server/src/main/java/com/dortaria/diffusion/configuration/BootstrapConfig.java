package com.dortaria.diffusion.configuration;

import java.nio.file.Path;
import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * What a server needs to know before it reads its configuration: its home directory, the
 * directory of its configuration files, the directory of extension libraries, the licence file
 * and the bootstrap properties.
 */
@Immutable
public final class BootstrapConfig {

    /**
     * The name of the licence file in the configuration directory.
     */
    public static final String LICENCE_FILE_NAME = "licence.lic";

    private final Path diffusionHome;

    private final Path etcDirectory;

    private final Path extDirectory;

    private final Path licenseFile;

    private final Properties properties;

    /**
     * Constructor.
     *
     * @param diffusionHome the server's home directory
     * @param etcDirectory the directory of configuration files
     * @param extDirectory the directory of extension libraries
     * @param licenseFile the licence file
     * @param properties the bootstrap properties; copied
     */
    public BootstrapConfig(
        Path diffusionHome,
        Path etcDirectory,
        Path extDirectory,
        Path licenseFile,
        Properties properties) {
        this.diffusionHome = diffusionHome.toAbsolutePath().normalize();
        this.etcDirectory = this.diffusionHome.resolve(etcDirectory).normalize();
        this.extDirectory = this.diffusionHome.resolve(extDirectory).normalize();
        this.licenseFile = this.diffusionHome.resolve(licenseFile).normalize();
        this.properties = new Properties();
        this.properties.putAll(properties);
    }

    /**
     * Constructor for the standard layout of a home directory: configuration files in
     * {@code etc}, the licence file {@value #LICENCE_FILE_NAME} among them, and extension
     * libraries in {@code ext}.
     *
     * @param diffusionHome the server's home directory
     * @param properties the bootstrap properties; copied
     */
    public BootstrapConfig(Path diffusionHome, Properties properties) {
        this(
            diffusionHome,
            Path.of("etc"),
            Path.of("ext"),
            Path.of("etc", LICENCE_FILE_NAME),
            properties);
    }

    /**
     * Returns the server's home directory, against which relative paths of the configuration
     * are resolved.
     *
     * @return the absolute home directory
     */
    public Path getDiffusionHome() {
        return diffusionHome;
    }

    /**
     * Returns the directory of configuration files.
     *
     * @return the absolute directory
     */
    public Path getEtcDirectory() {
        return etcDirectory;
    }

    /**
     * Returns the directory of extension libraries.
     *
     * @return the absolute directory
     */
    public Path getExtDirectory() {
        return extDirectory;
    }

    /**
     * Returns the licence file.
     *
     * @return the absolute path of the licence file
     */
    public Path getLicenseFile() {
        return licenseFile;
    }

    /**
     * Returns the bootstrap properties. The same object is returned by every call.
     *
     * @return the properties
     */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "BootstrapConfig[home=" + diffusionHome + ", etc=" + etcDirectory + ", ext=" + extDirectory +
            ", licence=" + licenseFile + "]";
    }
}
