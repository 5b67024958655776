/*
 * Builds the list of available password schemes and picks the default one from configuration. New
 * passwords are always hashed with the default scheme, while stored hashes under any recognised
 * scheme can still be read. Each stored hash names its identifier, and schemeFor maps that
 * identifier to the first scheme in the list that recognises it.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Set of known password schemes.
 * <p>
 * From V3, identifiers are of the form <code>Vx-<i>iterations</i></code>,
 * where <code>x</code> is the version number and <code><i>iterations</i></code> is the
 * number of PBKDF iterations.
 * <p>
 * The V0, V1 and V2 versions are the exceptions and do not conform to this pattern.
 *
 */
@Immutable
public final class PasswordSchemesImpl implements PasswordSchemes {

    private static final Logger LOG = I18nLogger.getLogger(PasswordSchemesImpl.class);

    private final List<PasswordScheme> theSchemes;
    private final String theDefaultIdentifier;
    private final PasswordScheme theDefaultScheme;


   /**
    * Constructor.
    *
    * @param configuration configuration
    *
    * @throws ConfigException on unrecognised configured hash scheme
    */
    public PasswordSchemesImpl(SystemAuthenticationHandlerConfig configuration) throws ConfigException {

        // Factory order is the lookup order in schemeFor, so the first scheme that recognises an
        // identifier handles it.
        SchemeFactory[] factories = {
            Pbkdf2Sha256V6Scheme::new,
            Pbkdf2Sha1V5Scheme::new,
            Pbkdf2Sha256Scheme::new,
            Pbkdf2Sha1Scheme::new,
            V2PasswordScheme::new,
            V0PasswordScheme::new
        };
        theSchemes = new ArrayList<>(factories.length);
        for (SchemeFactory factory: factories) {
            // A scheme whose algorithm the runtime lacks is skipped and logged at trace.
            // Identifiers for that scheme then fail in schemeFor, so configuring it as the default
            // raises ConfigException.
            try {
                theSchemes.add(factory.create());
            } catch (GeneralSecurityException e) {
                LOG.trace("Scheme unavailable", e);
            }
        }

        final String hashScheme = configuration.getHashScheme();
        try {
            // An unknown external name and an identifier that no available scheme accepts both
            // surface as IllegalArgumentException and become ConfigException. For example,
            // PBKDF-SHA256-abc becomes V6-abc, which passes only if some scheme recognises it.
            theDefaultIdentifier = externalToInternalIdentifier(hashScheme);
            theDefaultScheme = schemeFor(theDefaultIdentifier);
        } catch (IllegalArgumentException e) {
            throw new ConfigException("Unrecognised hash scheme: " + hashScheme);
        }
    }


    /**
     * Maps the configured name to an internal identifier, copying any iteration suffix unchecked:
     * PBKDF-SHA1-10000 becomes V5-10000 and PBKDF-SHA256-10000 becomes V6-10000. Only the V0, V2,
     * V5 and V6 forms can be configured; V1, V3 and V4 hashes can only be parsed.
     */
    private static String externalToInternalIdentifier(String hashScheme) throws ConfigException {
        String sha1Prefix = "PBKDF-SHA1-";
        String sha256Prefix = "PBKDF-SHA256-";

        if ("NONE".equals(hashScheme)) {
            return "V0";
        }
        if ("DESEDE".equals(hashScheme)) {
            return "V2";
        }
        if (hashScheme.startsWith(sha1Prefix)) {
            return "V5-" + hashScheme.substring(sha1Prefix.length());
        }
        if (hashScheme.startsWith(sha256Prefix)) {
            return "V6-" + hashScheme.substring(sha256Prefix.length());
        }
        throw new IllegalArgumentException("Invalid hash scheme " + hashScheme);
    }


    @Override
    public PasswordHash hashPassword(String passwordString) {
        // The default identifier is stored with the hash, so the iteration count can be recovered
        // when the string is parsed later.
        byte[] salt = theDefaultScheme.generateSalt();
        return new PasswordHashImpl(
                theDefaultScheme,
                theDefaultIdentifier,
                salt,
                theDefaultScheme.hashPassword(theDefaultIdentifier, salt, passwordString));
    }


    @Override
    public PasswordHash parsePassword(String passwordString) throws IllegalArgumentException {
        // split drops trailing empty strings, so a string ending in a colon yields fewer than
        // three elements and is rejected.
        String[] elements = passwordString.split(":");
        if (elements.length != 3) {
            throw new IllegalArgumentException("Invalid password format");
        }

        final String identifier = elements[0];
        // parseHexBinary throws IllegalArgumentException on non-hex or odd-length text; an empty
        // salt field gives an empty array.
        final byte[] salt = DatatypeConverter.parseHexBinary(elements[1]);
        final byte[] hashed = DatatypeConverter.parseHexBinary(elements[2]);

        // Hashes stored under deprecated schemes still parse, so they can be checked; isDeprecated
        // on the result tells the caller which ones use such a scheme.
        return new PasswordHashImpl(
                schemeFor(identifier),
                identifier,
                salt,
                hashed);
    }


    private PasswordScheme schemeFor(String identifier) {
        for (PasswordScheme scheme: theSchemes) {
            if (scheme.recognisesIdentifier(identifier)) {
                return scheme;
            }
        }
        throw new IllegalArgumentException("Unrecognised password scheme identifier " + identifier);
    }

    private interface SchemeFactory {
        PasswordScheme create() throws GeneralSecurityException;
    }

}
