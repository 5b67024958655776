package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;

/**
 * An alias of a virtual host: request paths matching the source pattern are served from the
 * destination, in which {@code $1}, {@code $2}... stand for the groups of the match. A relative
 * destination is resolved against the document root.
 */
@Immutable
public final class HTTPAlias {

    private final String theSource;
    private final String theDestination;
    private final Pattern thePattern;
    private final Path theRootPath;
    private final Path theDocumentRoot;

    /**
     * Constructor.
     *
     * @param source the pattern of the request paths
     * @param destination the path they are served from
     * @param documentRoot the document root of the virtual host
     * @throws DiffusionException if the source is not a valid pattern
     */
    public HTTPAlias(String source, String destination, String documentRoot) throws DiffusionException {
        theSource = source;
        theDestination = destination;
        try {
            thePattern = Pattern.compile(source);
        }
        catch (PatternSyntaxException e) {
            throw new DiffusionException("Invalid alias source " + source, e);
        }
        theDocumentRoot = Paths.get(documentRoot);
        final int group = destination.indexOf('$');
        final Path fixedPart = Paths.get(group < 0 ? destination : destination.substring(0, group));
        theRootPath = (fixedPart.isAbsolute() ? fixedPart : theDocumentRoot.resolve(fixedPart)).normalize();
    }

    /**
     * @param requestPath a request path
     * @return true if the alias applies to it
     */
    public boolean matches(String requestPath) {
        return thePattern.matcher(requestPath).matches();
    }

    /**
     * @param requestPath a request path the alias applies to
     * @return the path of the file to serve, or null if the alias does not apply
     */
    public String process(String requestPath) {
        final Matcher matcher = thePattern.matcher(requestPath);
        if (!matcher.matches()) {
            return null;
        }
        final Path path = Paths.get(matcher.replaceFirst(theDestination));
        return (path.isAbsolute() ? path : theDocumentRoot.resolve(path)).normalize().toString();
    }

    /**
     * @return the directory files served through the alias must be in
     */
    public Path getRootPath() {
        return theRootPath;
    }

    @Override
    public String toString() {
        return theSource + " -> " + theDestination;
    }
}
