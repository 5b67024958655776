/*
 * Builds an ordered list of alias entries for one virtual host and answers lookups by returning
 * the first entry that matches a request. The constructor does all loading: it reads the host's
 * alias file and then, if the system property is set, a second file, in that order. Each file goes
 * through the configuration loader, and each alias becomes an entry rooted at the host's document
 * root. A bad file or bad entry is logged and skipped. addAlias and removeAlias change the same
 * unsynchronized list that getAlias scans.
 */
package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.aliases.Alias;
import com.dortaria.diffusion.xmlproperties.aliases.Aliases;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Provides a generic alias matcher.
 *
 */
public final class HTTPAliasProcessor {
    private static final Logger LOG = I18nLogger.getLogger(HTTPAliasProcessor.class);
    private final VirtualHost theVirtualHost;
    /**
     * Insertion order decides which entry wins, because getAlias returns the first match.
     */
    private final List<HTTPAlias> theAliasEntries = new ArrayList<>();
    private static final String ECLIPSE_PROPERTY_KEY = "diffusion.aliases";

    /**
     * Constructor.
     *
     * @param loader the configuration loader
     * @param virtualHost virtualHost
     */
    public HTTPAliasProcessor(XmlConfigurationLoader loader, VirtualHost virtualHost) {
        theVirtualHost = virtualHost;
        // theVirtualHost must be assigned first, because load reads the document root and name
        // from it.
        load(loader, virtualHost.getAliasFile());
        // load from a property
        if (System.getProperty(ECLIPSE_PROPERTY_KEY) != null) {
            // Entries from this file are appended after the host file's, so they are consulted
            // only when no host alias matches.
            load(loader, System.getProperty(ECLIPSE_PROPERTY_KEY));
        }
    }

    private void load(XmlConfigurationLoader loader, String fileName) {
        // A null name means no file is configured, which is not an error.
        if (fileName == null) {
            return;
        }
        File aliasesFile = new File(fileName);
        // get the aliases.xml file
        Aliases aliases;
        try {
            aliases = loader.create(Aliases.class, KnownConfigurationTypes.ALIASES, fileName);
        } catch (MissingResourceException e) {
            // A missing file is normal here, so it is logged only at debug level; an unreadable or
            // invalid file is a warning.
            LOG.debug("WEBSERVER_ALIASES_UNABLE_TO_READ", aliasesFile);
            return;
        } catch (ConfigException e) {
            LOG.warn(
                    "WEBSERVER_ALIASES_UNABLE_TO_READ",
                    aliasesFile,
                    e);
            return;
        }
        // Every alias in one file is resolved against the same document root.
        String virtualDirectory = theVirtualHost.getDocumentRoot();
        // figure out the individual aliases
        for (Alias alias : aliases.getAlias()) {
            try {
                final HTTPAlias entry =
                        new HTTPAlias(alias.getSource(), alias.getDestination(), virtualDirectory);
                theAliasEntries.add(entry);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                            "VirtualHost: [{}] Added alias {} : {} to the alias map",
                            theVirtualHost.getName(),
                            alias.getSource(),
                            alias.getDestination());
                }
            } catch (final DiffusionException ex) {
                // A failing entry is dropped while the rest of the file still loads.
                if (LOG.isWarnEnabled()) {
                    LOG.warn("WEBSERVER_ALIASES_UNABLE_TO_PROCESS_ENTRY", aliasesFile, ex.getMessage());
                }
            }
        }
    }

    /**
     * Get an alias entry for this request.
     *
     * @param request The incoming request
     * @return The entry that provides the request's mapping. Returns <code>null</code> if no entry matches the request.
     */
    public HTTPAlias getAlias(String request) {
        // This is a linear scan, so cost grows with the number of aliases. Null means no alias
        // applies.
        for (HTTPAlias entry : theAliasEntries) {
            if (entry.matches(request)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Add an alias.
     *
     * @param alias the alias
     */
    public void addAlias(HTTPAlias alias) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Adding alias {}", alias);
        }
        // Appended aliases rank below every alias loaded from files.
        theAliasEntries.add(alias);
    }

    /**
     * Remove an alias.
     *
     * @param alias the alias
     */
    public void removeAlias(HTTPAlias alias) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Removing alias {}", alias);
        }
        // List.remove uses HTTPAlias equality and removes only the first equal entry; an absent
        // alias leaves the list unchanged.
        theAliasEntries.remove(alias);
    }
}
