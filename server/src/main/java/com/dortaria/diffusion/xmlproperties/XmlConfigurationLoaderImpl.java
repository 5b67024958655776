/*
 * Turns a named or given configuration file into a JAXB object tree validated against the known
 * schemas. createSource resolves a name by trying the etc directory, the system class path, the
 * supplied class loader, then the name as a plain path. The private create reads the source fully
 * into memory, parses it through a namespace filter and turns JAXB failures into ConfigException.
 * The constructor uses this same path to load Env.xml and install a data type converter. It
 * installs a default converter when the file is absent, so the converter is set before any load
 * made through this instance.
 */
package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.jaxb.FallbackNamespaceFilterFactory;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.xmlproperties.builtinschemas.ConfigurationType;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownSchemas;
import com.dortaria.diffusion.xmlproperties.datatypes.DataTypeConverterSingleton;
import com.dortaria.diffusion.xmlproperties.env.Env;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.transform.sax.SAXSource;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Implementation of {@link XmlConfigurationLoader} which reads the configuration from supplied files and maps them to
 * generated classes describing the entirety of possible configuration namespaces.
 *
 */
@ThreadSafe
public final class XmlConfigurationLoaderImpl implements XmlConfigurationLoader {

    private static final Logger LOG = I18nLogger.getLogger(XmlConfigurationLoaderImpl.class);

    /**
     * Validation event handler that logs.
     */
    private static final class ValidationHandler implements ValidationEventHandler {

        /**
         * Used only to name the offending file in the warning.
         */
        private final ConfigurationSource source;

        /**
         * Constructor.
         *
         * @param source {@link ConfigurationSource}
         */
        ValidationHandler(ConfigurationSource source) {
            this.source = source;
        }

        @Override
        public boolean handleEvent(ValidationEvent validationEvent) {
            final ValidationEventLocator vel = validationEvent.getLocator();
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    "XMLPROPERTIES_HANDLE_EVENT",
                    source,
                    vel.getLineNumber(),
                    vel.getColumnNumber(),
                    validationEvent.getMessage());
            }
            // Returning false makes JAXB stop at the first validation problem; create reports it
            // as a ConfigException.
            return false;
        }
    }

    private final ClassLoader classLoader;
    private final JAXBContext jaxbContext;
    private final Path propertiesDirectory;

    /**
     * Construct a {@link XmlConfigurationLoaderImpl}.
     *
     * @param bootstrapConfig the bootstrap config
     * @param classLoader the ClassLoader to use for file loading
     * @throws ConfigException if problem with configurations found
     */
    public XmlConfigurationLoaderImpl(
        BootstrapConfig bootstrapConfig,
        ClassLoader classLoader) throws ConfigException {
        this.classLoader = classLoader;
        propertiesDirectory = bootstrapConfig.getEtcDirectory();
        // The context must exist before the Env.xml load below, because create unmarshals through
        // it.
        jaxbContext = KnownConfigurationTypes.createJAXBContext();
        // now we have our config loader, load the environment settings
        try {
            // Only a missing Env.xml falls back to defaults; a malformed one throws
            // ConfigException out of the constructor.
            final Env env = create(Env.class, KnownConfigurationTypes.ENV, "Env.xml");
            DataTypeConverterSingleton.set(new DataTypeConverterImpl(env));
        } catch (MissingResourceException e) {
            DataTypeConverterSingleton.set(new DataTypeConverterImpl());
        }
    }

    private ConfigurationSource createSource(String name) throws MissingResourceException {
        // The etc directory is searched first, so a file there overrides a same-named resource on
        // the class path.
        final File file = propertiesDirectory.resolve(name).toFile();
        if (file.isFile()) {
            return new FileSource(file);
        }

        final URL systemResource = ClassLoader.getSystemResource(name);
        if (systemResource != null) {
            return new URLSource(systemResource);
        }

        // The name gets a leading slash, so "Env.xml" is looked up as "/Env.xml".
        final ConfigurationSource resource = ClassLoaderSource.maybeCreate(classLoader, '/' + name);
        if (resource != null) {
            return resource;
        }

        // As a last resort the name is used as a path, either absolute or relative to the working
        // directory.
        final File direct = new File(name);
        if (direct.isFile()) {
            return new FileSource(direct);
        }

        // Reached only when all four lookups fail; callers such as the Env.xml load treat this as
        // absent rather than broken.
        throw new MissingResourceException("Could not find configuration file '" + name + "'");
    }

    @Override
    public <T> T create(Class<T> rootType, ConfigurationType configurationType, String name)
        throws MissingResourceException, ConfigException {
        return create(rootType, configurationType, createSource(name));
    }

    @Override
    public <T> T create(Class<T> rootType, ConfigurationType configurationType, File file)
        throws MissingResourceException, ConfigException {
        return create(rootType, configurationType, new FileSource(file));
    }

    private <T> T create(
        Class<T> rootType,
        ConfigurationType type,
        ConfigurationSource source) throws MissingResourceException, ConfigException {
        final byte[] bytes;
        // The file is read completely before parsing, so I/O errors become "Failed to read" and
        // are kept apart from parse errors; the stream is always closed.
        try (InputStream in = source.getInputStream()) {
            bytes = IOUtils.toByteArray(in);
        } catch (final IOException ex) {
            throw new ConfigException("Failed to read " + source, ex);
        }

        final InputStream input = new ByteArrayInputStream(bytes);
        final T result;
        try {
            // A JAXB context may be shared across threads but an unmarshaller may not, so each
            // call builds its own.
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setSchema(KnownSchemas.KNOWN_SCHEMAS.getKnownSchemas());
            unmarshaller.setEventHandler(new ValidationHandler(source));
            // The filter is built from the namespace associated with rootType.
            XMLFilterImpl filter = FallbackNamespaceFilterFactory
                .createFallbackNamespaceFilter(FallbackNamespaceFilterFactory.getNamespace(rootType));
            // The cast is unchecked, so nothing is verified here against rootType at runtime.
            @SuppressWarnings("unchecked")
            final T unmarshalled = (T) unmarshaller.unmarshal(new SAXSource(filter, new InputSource(input)));
            result = unmarshalled;
        } catch (final JAXBException ex) {
            // The parser's or the schema's reason, which names the element, is the linked exception.
            final Throwable reason = ex.getLinkedException() == null ? ex : ex.getLinkedException();
            throw new ConfigException("Failed to parse " + source + ": " + reason.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(input);
        }

        // Logged only after a successful parse, naming the configuration type and where it came
        // from.
        if (LOG.isDebugEnabled()) {
            LOG.debug("XMLPROPERTIES_LOADED_FROM", type.getName(), source);
        }

        return result;
    }
}
