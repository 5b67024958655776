package com.dortaria.diffusion;

import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.agent.ExternalLicenceVerifier;
import com.dortaria.diffusion.licence.agent.ExternalLicenceVerifierAdapter;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads an {@link ExternalLicenceVerifier} jar with a {@link ClassLoader} that defines the jar's
 * classes itself rather than delegating to the server's classloader.
 * <p>
 * The licence lists the SHA-256 of each permitted jar, and this classloader reads and verifies
 * the jar's bytes in a single pass, defining classes only from those verified bytes.
 * <p>
 * {@link ExternalLicenceVerifier} and {@link DiffusionLicenceException} resolve to the server's
 * own classes, and other classes are delegated to the platform classloader; everything else is
 * defined here from the verified jar.
 */
final class ExternalLicenceVerifierLoader extends ClassLoader {

  /**
   * Classes the {@link ExternalLicenceVerifier} contract shares with the server, so that the cast
   * to {@link ExternalLicenceVerifier} and the {@link DiffusionLicenceException} thrown through it
   * use the server's copy.
   */
  private static final Map<String, Class<?>> SERVER_TYPES = Map.of(
      ExternalLicenceVerifier.class.getName(), ExternalLicenceVerifier.class,
      DiffusionLicenceException.class.getName(), DiffusionLicenceException.class
  );

  private final String className;
  private final URL jarUrl;

  /** Entry name to its verified bytes; absence is an absent entry. */
  private final Map<String, byte[]> entries;

  private final ProtectionDomain protectionDomain;
  private final URLStreamHandler entryHandler = new EntryHandler();

  static {
    // This must run in the subclass's static initialiser, before any instance exists. It lets
    // class loading lock per class name rather than on the whole loader.
    registerAsParallelCapable();
  }

  private ExternalLicenceVerifierLoader(String className, URL jarUrl, Map<String, byte[]> entries) {
    // The parent is the platform loader, not the server loader, so server classes are visible only
    // through SERVER_TYPES.
    super(ClassLoader.getPlatformClassLoader());
    this.className = className;
    this.jarUrl = jarUrl;
    this.entries = entries;

    // All classes are from the same code source.
    protectionDomain = new ProtectionDomain(new CodeSource(jarUrl, (CodeSigner[]) null), null);
  }

  /**
   * Locates, verifies, and indexes the jar holding {@code className} before any of its code is
   * defined. The class is located with the server classloader, but only the file it resolved to
   * is read; classes are defined only from the verified bytes.
   * <p>
   * The digest is computed over the raw bytes of the jar, and the entries are parsed from those
   * same bytes, so the loader defines exactly what it hashed.
   *
   * @param className the verifier implementation named in the licence file
   * @param sha256s the hex SHA-256 digests of the permitted jar, from the licence file
   * @param serverLoader the server classloader, used only to locate the jar holding the verifier
   * @return the loader ready to define {@code className} from the same bytes that were hashed
   *
   * @throws DiffusionLicenceException if the verifier cannot be located or read from a plain jar,
   *     or the jar is not listed in {@code sha256s}
   */
  static ExternalLicenceVerifierLoader open(String className, List<String> sha256s, ClassLoader serverLoader) {
    // The verifier class is located without being initialised, so none of its code runs before the
    // digest check below.
    Path jar = jarHolding(className, serverLoader);
    byte[] bytes = read(jar);
    byte[] digest = sha256(bytes);

    // An empty list permits nothing. A listed value that is not valid hex makes parseHex throw
    // IllegalArgumentException. A listed digest of the wrong length never matches.
    boolean permitted = sha256s.stream()
                               .map(HexFormat.of()::parseHex)
                               .anyMatch(listed -> MessageDigest.isEqual(listed, digest));
    if (!permitted) {
      throw new DiffusionLicenceException(
          "Class " + className + " is in " + jar + ", whose SHA-256 digest the licence does not list"
      );
    }

    // Entries are parsed from the same byte array that was hashed, not by reading the file again.
    Map<String, byte[]> entries = entries(jar, bytes);

    // The verifier class must be an entry of the jar as parsed here, since only these bytes are defined.
    if (!entries.containsKey(className.replace('.', '/') + ".class")) {
      // Only parsed entries can be defined, so a verifier class the zip parse does not see could
      // never be loaded.
      throw new DiffusionLicenceException(
          "Class " + className + " is not an entry of " + jar + " when read as a plain zip"
      );
    }

    try {
      return new ExternalLicenceVerifierLoader(className, jar.toUri().toURL(), entries);
    } catch (MalformedURLException e) {
      throw new DiffusionLicenceException("Failed to load licence verifier: " + className, e);
    }
  }

  /**
   * Creates the verifier with this loader as its thread context classloader.
   *
   * @throws DiffusionLicenceException if the jar cannot be defined or its verifier cannot be created
   */
  ExternalLicenceVerifier newVerifier() {
    AtomicReference<ExternalLicenceVerifier> verifier = new AtomicReference<>();
    // The runner takes a callback, so the created verifier is passed out through the reference.
    ExternalLicenceVerifierAdapter.runWithContextClassLoader(this, () -> verifier.set(createVerifier()));
    return verifier.get();
  }

  private ExternalLicenceVerifier createVerifier() {
    try {
      // The class is not initialised here. Its static initialiser runs on newInstance, inside the
      // try, so its failures are caught.
      Class<?> clazz = Class.forName(className, false, this);
      if (ExternalLicenceVerifier.class.isAssignableFrom(clazz)) {
        return (ExternalLicenceVerifier) clazz.getDeclaredConstructor().newInstance();
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      // A DiffusionLicenceException thrown by the verifier's static initialiser (inside
      // ExceptionInInitializerError) or constructor (inside InvocationTargetException) is rethrown
      // unwrapped.
      if (e.getCause() instanceof DiffusionLicenceException refusal) {
        throw refusal;
      }
      throw new DiffusionLicenceException("Failed to load licence verifier: " + className, e);
    }
    throw new DiffusionLicenceException(
        "Class " + className + " does not implement " + ExternalLicenceVerifier.class.getName()
    );
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // These names bypass parent delegation and findClass, so the cast and the exception type
    // always match the server's classes.
    Class<?> serverType = SERVER_TYPES.get(name);
    return serverType != null ? serverType : super.loadClass(name, resolve);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    byte[] bytes = entries.get(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    // Every defined class gets the same protection domain: the jar's URL, no signers.
    return defineClass(name, bytes, 0, bytes.length, protectionDomain);
  }

  @Override
  protected Enumeration<URL> findResources(String name) {
    // There is at most one resource URL for a name.
    URL url = findResource(name);
    return url == null ? Collections.emptyEnumeration() : Collections.enumeration(List.of(url));
  }

  @Override
  protected URL findResource(String name) {
    if (!entries.containsKey(name)) {
      return null;
    }
    try {
      // The URL is given entryHandler so opening it serves the stored bytes. For example, jarUrl
      // file:/v.jar and name a/b.txt give jar:file:/v.jar!/a/b.txt.
      return new URL("jar", "", -1, jarUrl + "!/" + name, entryHandler);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Invalid resource name " + name, e);
    }
  }

  /**
   * Serves the verified entries from memory, each as its own "jar:" URL under this loader, so
   * {@link URL#openStream()} returns exactly the bytes that were hashed rather than re-reading
   * the file they came from.
   */
  private final class EntryHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) {
      String prefix = "jar:" + jarUrl + "!/";
      String spec = url.toExternalForm();
      // A URL outside this jar maps to no entry.
      String name = spec.startsWith(prefix) ? spec.substring(prefix.length()) : "";
      return new URLConnection(url) {
        @Override
        public void connect() {
          // There is nothing to open; the bytes are already in memory.
          connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
          // Each call returns a new stream over the same stored array.
          byte[] bytes = entries.get(name);
          if (bytes == null) {
            throw new FileNotFoundException(this.url.toString());
          }
          return new ByteArrayInputStream(bytes);
        }
      };
    }
  }

  /**
   * Where the server classloader found {@code className}: the only jar this class will read.
   */
  private static Path jarHolding(String className, ClassLoader serverLoader) {
    CodeSource codeSource;
    try {
      // Initialisation is off so locating the jar runs none of the verifier's code.
      codeSource = Class.forName(className, false, serverLoader).getProtectionDomain().getCodeSource();
    } catch (ClassNotFoundException | LinkageError | SecurityException e) {
      throw new DiffusionLicenceException("Failed to load licence verifier: " + className, e);
    }
    URL location = codeSource == null ? null : codeSource.getLocation();
    // Only a file: location is accepted. A directory fails isRegularFile below, so classes not
    // packed in a jar are refused.
    if (location != null && "file".equals(location.getProtocol())) {
      try {
        Path path = Path.of(location.toURI());
        if (Files.isRegularFile(path)) {
          return path;
        }
      } catch (URISyntaxException | IllegalArgumentException e) {
        throw new DiffusionLicenceException("Class " + className + " has an invalid location " + location, e);
      }
    }
    throw new DiffusionLicenceException("Class " + className + " is not in a jar file: " + location);
  }

  private static byte[] read(Path jar) {
    try {
      return Files.readAllBytes(jar);
    } catch (IOException e) {
      throw new DiffusionLicenceException("Failed to read licence verifier jar " + jar, e);
    }
  }

  private static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must support SHA-256, so this is not expected.
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, byte[]> entries(Path jar, byte[] bytes) {
    Map<String, byte[]> entries = new HashMap<>();
    // Entries are read in order. If a name occurs twice, the later entry's bytes replace the
    // earlier.
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        // Directories are not stored, so findResource returns null for a directory name.
        if (!entry.isDirectory()) {
          entries.put(entry.getName(), in.readAllBytes());
        }
      }
    } catch (IOException e) {
      throw new DiffusionLicenceException("Failed to read licence verifier jar " + jar, e);
    }
    // The copy is immutable, so the map the loader reads cannot change after verification.
    return Map.copyOf(entries);
  }
}
