package com.dortaria.diffusion.webserver.services.fileservice;

import com.googlecode.htmlcompressor.compressor.HtmlCompressor;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.DigestAuthentication;
import com.dortaria.diffusion.security.HTTPDigestParameters;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAlias;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAliasProcessor;
import com.dortaria.diffusion.webserver.services.fileservice.cache.Cache;
import com.dortaria.diffusion.webserver.services.fileservice.cache.CacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.HTMLFileCacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.HTMLMappedFileCacheEntry;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Virtual host for the {@link FileService}.
 */
public final class VirtualHost implements VirtualHostMXBean {

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(VirtualHost.class);

    /**
     * MIME type used when the file extension has no configured MIME type.
     */
    private static final String UNKNOWN_MIME_TYPE = "unknown/unknown";

    /**
     * Location header.
     */
    private static final String LOCATION = "Location";

    /**
     * Host header.
     */
    private static final String HOST = "host";

    /** The web server name. */
    private final String theWebServerName;

    /** The file service name. */
    private final String theFileServiceName;

    /** The virtual host configuration. */
    private final VirtualHostConfig virtualHostConfig;

    /** The MIME configurations. */
    private final MimesConfig mimesConfig;

    /** HTTP Alias processor for virtual host. */
    private final HTTPAliasProcessor theAliasProcessor;

    /** The web server cache. */
    private final Cache theCache;

    /**
     * Pattern used to match incoming Host values.
     */
    private final Pattern theHostPattern;

    /** Normalised document root, used to check requested paths stay inside it. */
    private final Path theDocumentRootNormalisedPath;

    /** Web server name, file service name and virtual host name. */
    private final String theManagementName;

    /** the number of requests processed by this virtual host.*/
    private final AtomicInteger theNumberOfRequests = new AtomicInteger();

    /** true while this is running. **/
    private volatile boolean thisIsRunning;

    /** digest authentication configuration. */
    private final DigestAuthentication theDigestAuthentication;

    /**
     * The document root.
     */
    private final File theDocumentRoot;

    /**
     * HTMLCompressor (which is not thread safe) is used for minification.
     */
    private static final FastThreadLocal<HtmlCompressor> MINIFIERS =
        FastThreadLocal.withInitial(() -> {
            // One compressor is built per thread on first use. These settings strip comments,
            // repeated spaces, spaces between tags and attribute quotes.
            HtmlCompressor compressor = new HtmlCompressor();
            compressor.setEnabled(true);
            compressor.setRemoveComments(true);
            compressor.setRemoveMultiSpaces(true);
            compressor.setRemoveIntertagSpaces(true);
            compressor.setRemoveQuotes(true);
            compressor.setYuiJsDisableOptimizations(false);
            return compressor;
        });

    /** Gzip pattern. */
    private static final Pattern GZIP_PATTERN =
        Pattern.compile("(gzip|GZIP)(;q=([01](.\\d+)?))?");

    /** Any pattern. */
    private static final Pattern ANY_PATTERN =
        Pattern.compile("\\*(;q=([01](.\\d+)?))?");

    /**
     * Creates an instance.
     * @param configurationLoader the configuration loader
     * @param webServerName name of web server
     * @param fileServiceName name of file service
     * @param config virtual host configuration
     * @param mimesConfig MIME configuration
     * @param bootstrapConfig bootstrap configuration
     * @param backgroundThreadPool thread pool used for background tasks
     */
    public VirtualHost(XmlConfigurationLoader configurationLoader,
        String webServerName,
        String fileServiceName,
        VirtualHostConfig config,
        MimesConfig mimesConfig,
        BootstrapConfig bootstrapConfig,
        ScheduledExecutorService backgroundThreadPool) {

        theWebServerName = webServerName;
        theFileServiceName = fileServiceName;
        this.mimesConfig = mimesConfig;
        // For example, "ws", "files" and host "main" give "ws-files-main". This name is also the
        // toString value used in log lines.
        theManagementName = webServerName + '-' + fileServiceName +'-' + config.getName();
        virtualHostConfig = config;

        // The document root is resolved against the Diffusion home. An absolute document root
        // replaces the home entirely, as Path.resolve does.
        theDocumentRoot =
            bootstrapConfig.getDiffusionHome()
                           .resolve(config.getDocumentRoot())
                           .toFile();

        theAliasProcessor = new HTTPAliasProcessor(configurationLoader, this);
        theCache = new Cache(this, config.getCache(), backgroundThreadPool);
        theDigestAuthentication = new DigestAuthentication(config, backgroundThreadPool);
        // The host is a regular expression compiled once. An invalid pattern fails construction
        // with PatternSyntaxException.
        theHostPattern = Pattern.compile(config.getHost());
        // The normalised form is kept for the containment check in processRequest.
        theDocumentRootNormalisedPath = theDocumentRoot.toPath().normalize();
        // A host accepts requests as soon as it is constructed.
        thisIsRunning = true;
    }

    /**
     * Returns the management name.
     * @return the management name
     */
    public String getManagementName() {
        return theManagementName;
    }

    @Override
    public String getWebServerName() {
        return theWebServerName;
    }

    @Override
    public String getFileServiceName() {
        return theFileServiceName;
    }

    @Override
    public String getName() {
        return virtualHostConfig.getName();
    }

    @Override
    public boolean isStatic() {
        return virtualHostConfig.isStatic();
    }

    @Override
    public String getAliasFile() {
        return virtualHostConfig.getAliasFile();
    }

    /**
     * Returns the alias processor.
     * @return the alias processor
     */
    public HTTPAliasProcessor getAliasProcessor() {
        return theAliasProcessor;
    }

    @Override
    public String getDocumentRoot() {
        return theDocumentRoot.getPath();
    }

    @Override
    public String getHost() {
        return virtualHostConfig.getHost();
    }

    @Override
    public String getHomePage() {
        return virtualHostConfig.getHomePage();
    }

    @Override
    public String getErrorPage() {
        return virtualHostConfig.getErrorPage();
    }

    @Override
    public boolean isDebug() {
        return virtualHostConfig.isDebug();
    }

    @Override
    public boolean isMinify() {
        return virtualHostConfig.isMinify();
    }

    @Override
    public int getCompressionThreshold() {
        return virtualHostConfig.getCompressionThreshold();
    }

    /**
     * @param request
     *            request
     * @return true if this virtual host should service the given request.
     */
    boolean isRequestForHost(InternalHTTPRequest request) {

        String host = request.getHeader(HOST);

        if (host == null)
        {
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                    "{}: file request for {} but no host header specified.",
                    this,
                    request.getURI().getSchemeAuthorityPath());
            }
            // Without a Host header only a host configured as the literal string ".*" serves the
            // request. Other patterns that would match anything do not count.
            return ".*".equals(virtualHostConfig.getHost());
        }

        // matches() requires the whole header to match, including any port. A pattern "localhost"
        // does not match "localhost:8080".
        return theHostPattern.matcher(host).matches();
    }

    /**
     * Process an request.
     * @param request the request
     * @param apiRequest the API request
     * @throws IOException if an IO exception occurs processing the request
     */
    void processRequest(InternalHTTPRequest request, HTTPRequest apiRequest) throws IOException {
        // A stopped host writes nothing and does not count the request.
        if (!thisIsRunning) {
            return;
        }
        theNumberOfRequests.incrementAndGet();
        String requestPath = request.getURI().getSchemeAuthorityPath();
        if (isDebug()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: file request from {}: {}", this, request.getRemoteAddress(), request);
            }
            request.setDebugging(true);
        }

        // Digest authentication applies only when it is configured. A failed check answers 401
        // with the challenge and serves no file.
        if (!theDigestAuthentication.isEmpty()) {
            HTTPDigestParameters theDigestParameters = new HTTPDigestParameters(request);
            if (!theDigestAuthentication.isAccessAllow(theDigestParameters)) {
                HTTPResponse response = new HTTPResponse();
                response.setResponseCode(401);
                response.setHeader(
                    "WWW-Authenticate",
                    theDigestAuthentication.getUnauthorisedHeaders(requestPath));
                request.writeResponse(response.generateResponseBuffer());
                return;
            }
        }

        Path normalisedRoot;
        Path htmlPath;

        HTTPAlias alias = theAliasProcessor.getAlias(requestPath);

        if (alias != null) {
            normalisedRoot = alias.getRootPath();

            // The alias result is URL-decoded as UTF-8 before it becomes a path, so "%20" names a
            // file with a space. An alias that returns null fails here with a NullPointerException
            // instead of resolving a bogus path.
            String fileRequest = URLDecoder.decode(
                Objects.requireNonNull(alias.process(requestPath), "processing returned null"),
                CharsetUtils.UTF8.name());
            LOG.debug("{}: Alias processing maps '{}' to alias '{}' resulting with '{}'",
                        this, requestPath, alias, fileRequest);
            htmlPath = Paths.get(fileRequest);
        } else {
            normalisedRoot = theDocumentRootNormalisedPath;
            // requestPath is still URL-encoded here and is joined under the document root as is.
            htmlPath = Paths.get(getDocumentRoot(), requestPath);
        }

        Path fullPath = htmlPath.normalize();
        // Path.startsWith compares whole name elements, so after normalize removes "." and ".."
        // segments a request such as "/../conf/x" resolves outside the root and gets the default
        // error response. A sibling like "/www-old" does not pass for a root of "/www".
        if(!fullPath.startsWith(normalisedRoot)) {
            FileService.sendDefaultErrorResponse(request);
            LOG.warn("WEBSERVER_VIRTUALHOST_INVALID_REQUEST", fullPath);
            return;
        }

        File htmlFile = htmlPath.toFile();
        if(htmlFile.isDirectory()) {
            // Redirect "/docs" to "/docs/" so relative links in the home page resolve against the
            // directory rather than its parent.
            if (!requestPath.endsWith("/")) {
                // Path maps to a directory but has no trailing slash:
                // redirect permanently to the path with the slash
                HTTPResponse response = new HTTPResponse();
                response.setResponseCode(301);
                response.setHeader(LOCATION, requestPath +"/");
                request.writeResponse(response.generateResponseBuffer());
                return;
            }
            serveFile(request, apiRequest, new File(htmlFile, getHomePage()));
        } else {
            serveFile(request, apiRequest, htmlFile);
        }
    }

    /**
     * Serve a file.
     * @param request the request
     * @param apiRequest the API request
     * @param htmlFile the file to serve
     * @throws IOException If an error occurs
     */
    private void serveFile(
        InternalHTTPRequest request,
        HTTPRequest apiRequest,
        File htmlFile) throws IOException {

        boolean acceptGzip = acceptCompressEncoding(request);
        // The cache is keyed by canonical path, so different spellings of one file share a single
        // entry.
        String key = toCanon(htmlFile);
        CacheEntry cachedEntry = theCache.getEntry(key);
        if (cachedEntry != null) {
            cachedEntry.processRequest(request, apiRequest, acceptGzip);
        } else {
            if (htmlFile.exists() && htmlFile.canRead()) {
                String mimeType = getMimeType(htmlFile);
                // Files larger than the configured cache file size limit are served through a
                // mapped entry. Smaller files are read fully into memory.
                if(htmlFile.length() > virtualHostConfig.getCache().getFileSizeLimit()) {
                    // File exceeds cache size limit: use mapped file cache entry
                    HTMLMappedFileCacheEntry mappedEntry =
                        HTMLMappedFileCacheEntry.create(htmlFile, mimeType, this);
                    mappedEntry.processRequest(request, apiRequest, acceptGzip);
                    theCache.putEntry(key, mappedEntry);
                } else {
                    byte[] fileBytes;
                    try {
                        // Only text/html is minified, and only when minify is enabled. The bytes
                        // are assumed to be UTF-8.
                        fileBytes =
                            isMinify() && isMimeTypeMinifyable(mimeType) ?
                                minify(Files.readAllBytes(htmlFile.toPath())) :
                                Files.readAllBytes(htmlFile.toPath());
                    } catch (IOException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                "WEBSERVER_VIRTUALHOST_UNABLE_TO_READ_FILE",
                                htmlFile,
                                ex.getMessage());
                        }
                        // A read failure becomes the configured error page response, not an
                        // exception to the caller.
                        writeErrorResponse(request);
                        return;
                    }

                    CacheEntry entry = new HTMLFileCacheEntry(htmlFile, fileBytes, mimeType, this);
                    entry.processRequest(request, apiRequest, acceptGzip);
                    theCache.putEntry(key, entry);
                }
            } else {
                writeErrorResponse(request);
            }
        }
    }

    /**
     * The accept encoding headers to indicate if the accept compression or
     * not.
     *
     * @param request The http request
     * @return True if gzip or any encoding was accepted with a qualifier greater than 0.
     */
    private static boolean acceptCompressEncoding(InternalHTTPRequest request) {
        String encoding = request.getHeader("accept-encoding");
        if (encoding == null || encoding.isEmpty()) {
            return false;
        }

        // A gzip token takes precedence over "*". With "gzip;q=0, *", compression is refused even
        // though "*" alone would allow it.
        Matcher gzipMatcher = GZIP_PATTERN.matcher(encoding);
        if (gzipMatcher.find()) {
            String gzipQualifier = gzipMatcher.group(3);
            // With no q value the coding is acceptable, as in "deflate, gzip". Only q=0 turns it
            // off: "gzip;q=0.5" gives true and "gzip;q=0" gives false.
            if (gzipQualifier == null || gzipQualifier.isEmpty()) {
                return true;
            }
            double qualifier = Double.parseDouble(gzipQualifier);
            return qualifier > 0d;
        } else {
            // "*" is consulted only when no gzip token is present. For example, "br, *;q=0.1"
            // gives true.
            Matcher anyMatcher = ANY_PATTERN.matcher(encoding);
            if (anyMatcher.find()) {
                String anyQualifier = anyMatcher.group(2);
                if (anyQualifier == null || anyQualifier.isEmpty()) {
                    return true;
                }
                double qualifier = Double.parseDouble(anyQualifier);
                return qualifier > 0d;
            }
        }
        return false;
    }

    /**
     * @param file file or directory
     * @return canonical {@code String} representation of file or directory
     * @throws IOException if error resolving canonical path
     */
    private static String toCanon(File file) throws IOException
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException ex)
        {
            throw new IOException(
                String.format("Cannot resolve \"%s\" to canonical path", file),
                ex);
        }
    }

    /**
     * Write an error response.
     * @param request request
     * @throws IOException if an error occurs generating response.
     */
    private void writeErrorResponse(InternalHTTPRequest request) throws IOException {

        String errorFile = getErrorPage();
        if(errorFile == null) {
            // No error file configured: send inbuilt
            FileService.sendDefaultErrorResponse(request);
            return;
        }

        File htmlFile;
        File possibleErrorFile;

        // Look for the error page first in the directory of the requested path, then at the
        // document root. For "/docs/a.html" and error page "404.html", this tries
        // <root>/docs/404.html, then <root>/404.html. Both use the document root even when an
        // alias served the request.
        htmlFile = new File(getDocumentRoot(), request.getURI().getSchemeAuthorityPath());
        possibleErrorFile = new File(htmlFile.getParent(), errorFile);

        if(possibleErrorFile.exists() && possibleErrorFile.canRead()) {
            sendErrorResponse(possibleErrorFile.toPath(), request);
        } else {
            htmlFile = new File(getDocumentRoot(), errorFile);
            possibleErrorFile = htmlFile;
            if(possibleErrorFile.exists() && possibleErrorFile.canRead()) {
                sendErrorResponse(possibleErrorFile.toPath(), request);
            } else {
                // Specified error file not found: send inbuilt
                FileService.sendDefaultErrorResponse(request);
            }
        }
    }

    /**
     * Writes the error response for the input path based on if gzip is supported.
     * @param path - Path of the error file
     * @param request - request
     * @throws IOException - If an error occurs generating response
     */
    private static void sendErrorResponse(Path path, InternalHTTPRequest request) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        HTTPResponse response = new HTTPResponse();
        // do not enable compression with files of 1KB or less
        response.setCompressionEnabled(bytes.length > 1024 && acceptCompressEncoding(request));
        // The error page is always sent with status 404, whichever failure led here.
        response.setResponseCode(404);
        response.setBody(bytes);
        request.writeResponse(response.generateResponseBuffer());
    }

    /**
     * Minifies the input byte sequence representing a UTF-8 string.
     *
     * @param sequence UTF8 character sequence
     * @return minified UTF8 character sequence
     */
    public static byte[] minify(byte[] sequence) {
        // Decode from UTF-8, compress with this thread's compressor, then re-encode as UTF-8.
        return CharsetUtils.stringToBytesUTF8(MINIFIERS.get().compress(CharsetUtils.bytesUTF8ToString(sequence)));
    }

    @Override
    public void stopService() {
        // Stopping only rejects new requests. Cached entries and the request count are kept.
        thisIsRunning = false;
    }

    /**
     * We only minify html files.
     *
     * @param mimeType mime type
     * @return whether the MIME type is minifiable.
     */
    public static boolean isMimeTypeMinifyable(String mimeType) {
        // This is an exact comparison, so a type with parameters such as "text/html;
        // charset=UTF-8" is not minified.
        return "text/html".equals(mimeType);
    }

    /**
     * @param file the file
     * @return the MIME type for the file.
     */
    public String getMimeType(File file) {

        // Without a dot, lastIndexOf gives -1 and the whole name is looked up, so "README" is
        // looked up as "README". For "a.tar.gz" only "gz" is used.
        int ind = file.getName().lastIndexOf('.');
        MimeConfig mime = mimesConfig.getMime(file.getName().substring(ind + 1));

        if (mime == null) {
            // Extensions with no configured MIME type get "unknown/unknown" rather than null.
            return UNKNOWN_MIME_TYPE;
        }
        return mime.getType();
    }

    @Override
    public void startService() {
        thisIsRunning = true;
    }

    @Override
    public int getNumberOfRequests() {
        return theNumberOfRequests.get();
    }

    @Override
    public int getCacheSizeBytes() {
        return theCache.getSize();
    }

    @Override
    public int getCacheSizeEntries() {
        return theCache.getNumberOfEntries();
    }

    /**
     * Clearing the cache forces later requests to reread and re-minify files from disk.
     */
    @Override
    public void clearCache() {
        theCache.clear();
    }

    @Override
    public String toString() {
        return theManagementName;
    }
}
