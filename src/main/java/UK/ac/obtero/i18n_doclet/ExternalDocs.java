package UK.ac.obtero.i18n_doclet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;

/**
 * Describes an external documentation resource. The
 * {@value #packageListName} and {@value #propertiesName} resources are read
 * from the cache location, while links point to the documentation location.
 */
public class ExternalDocs {
  /**
   * Create a new entry for external documentation resource with a single
   * location (as seen in both {@link #location} and {@link #cache}).
   * 
   * @param uri
   *          a reference to the documentation location
   */
  public ExternalDocs(String uri) {
    // The one reference serves as both link base and cache, so the package list and properties are
    // read from the documentation itself.
    this(uri, uri);
  }

  /**
   * Create a new entry for external documentation resource with a separate
   * cache location.
   * 
   * @param uri
   *          a reference to the documentation location
   * 
   * @param cache
   *          a reference to a cache of the <code>package-list</code> file
   */
  public ExternalDocs(String uri, String cache) {
    this(Utils.fileOrURI(uri), Utils.fileOrURI(cache));
  }

  /**
   * Create a new entry for external documentation resource. Here, all
   * resources are found in the same directory.
   * 
   * @param uri
   *          the base {@link URI} from which the cache and properties files are
   *          found
   */
  public ExternalDocs(URI uri) {
    this(uri, uri);
  }

  /**
   * Create a new entry for external documentation resource. Here, the cache and
   * properties files may be found at different absolute locations.
   * 
   * @param location
   *          the base directory of the javadoc link
   * 
   * @param cache
   *          the base directory of the cached <code>package-list</code> file
   */
  public ExternalDocs(URI location, URI cache) {
    // Later resolve() calls append file names to these, so both must act as directories; resolving
    // against a base without a trailing slash would replace its last segment instead.
    this.location = Utils.assumeDirectory(location);
    this.cache = Utils.assumeDirectory(cache);
  }

  /** The base URI of the documentation. */
  public final URI location;

  /** A reference to a cache of the <code>package-list</code> file */
  private final URI cache;

  /** Name of the <code>package-list</code> resource. */
  public static final String packageListName = "package-list";

  /** Name of the properties file. */
  public static final String propertiesName = "doc-properties.xml";

  /**
   * Represents an external documentation location.
   */
  public static class Reference {
    /** The base URI of the documentation bundle. */
    public final URI location;

    /** Properties of this package bundle. */
    public final Properties properties;

    /** to generate doc linking rules */
    public final DocMapping mapping;

    /**
     * Create a package documentation bundle reference.
     * 
     * @param location
     *          the base directory of the javadoc link
     * 
     * @param properties
     *          the properties associated with it
     * 
     * @param mapping
     *          the mapping to use for the package
     */
    public Reference(URI location, Properties properties,
        DocMapping mapping) {
      this.location = location;
      this.properties = properties;
      this.mapping = mapping;
    }
  }

  /**
   * Pick out the type from a <code>Content-Type</code> header value.
   * 
   * @param value
   *          the value to parse
   * 
   * @param parameters
   *          a table to store parameters
   * 
   * @return the type in the form <code>major/minor</code>
   * 
   * @throws IllegalArgumentException
   *           if a parsing error occurs
   */
  private static String parseType(CharSequence value, Properties parameters) {
    HttpSyntax.Tokenizer parser = new HttpSyntax.Tokenizer(value);

    /* Parse major type */
    String major = parser.parseWhitespaceToken(0);
    if (major == null)
      throw new IllegalArgumentException("Token expected for major type");

    /* Parse separator */
    if (!parser.parseWhitespaceCharacter(0, '/'))
      throw new IllegalArgumentException("Major/minor separator missing");

    /* Parse minor type */
    String minor = parser.parseWhitespaceToken(0);
    if (minor == null)
      throw new IllegalArgumentException("Token expected for subtype");

    // Parameters go into the caller's table and are left out of the returned type; for
    // "text/plain; charset=UTF-8" the result is "text/plain", and the charset is available to the
    // caller.
    parser.parseParameters(parameters);

    return major + "/" + minor;
  }

  /**
   * Load the properties file from the cache location. Its content type decides
   * whether it is read as plain or XML properties; for other types, or if the
   * file is not found, the result is empty.
   * 
   * @return the properties found
   * 
   * @throws IOException
   *           if there was an error accessing that resource
   */
  private Properties loadProperties() throws IOException {
    URLConnection conn = cache.resolve(propertiesName).toURL().openConnection();
    Properties params = new Properties();
    // A malformed type makes parseType throw IllegalArgumentException, which is not caught here.
    String type = parseType(conn.getContentType(), params);
    Properties result = new Properties();
    try {
      // Media types are compared case-insensitively. Any other type leaves the result empty, just
      // as a missing file does. loadFromXML closes its stream itself; load does not.
      if (type.equalsIgnoreCase("text/plain"))
        try (InputStream in = conn.getInputStream()) {
          result.load(in);
        }
      else if (type.equalsIgnoreCase("application/xml")
          || type.equalsIgnoreCase("text/xml"))
        result.loadFromXML(conn.getInputStream());
    } catch (FileNotFoundException ex) {
      /* ignore; use defaults */
    }
    return result;
  }

  /**
   * Open a reader on the package list.
   * 
   * @return a reader on the location
   * 
   * @throws IOException
   *           if we cannot create the reader
   */
  private Reader openPackageList() throws IOException {
    URLConnection conn =
        cache.resolve(packageListName).toURL().openConnection();
    Properties params = new Properties();
    parseType(conn.getContentType(), params);
    // With no charset parameter, the reader falls back to the platform default charset.
    String charset = params.getProperty("charset");

    return charset == null ? new InputStreamReader(conn.getInputStream())
        : new InputStreamReader(conn.getInputStream(), charset);
  }

  /**
   * Install the reference rules for doing a documentation link lookup into the
   * referenced java documentation
   * 
   * @param table
   *          the set of packages to install, should be modifiable
   * 
   * @param factory
   *          how to construct link generators
   * 
   * @throws IOException
   *           if we cannot read the references
   */
  public void install(Map<? super String, ? super Reference> table,
      DocMappingFactory factory) throws IOException {
    // Settings are loaded first because the factory needs them to build the mapping.
    Properties settings = loadProperties();
    BufferedReader packageList = new BufferedReader(openPackageList());

    try {
      // The mapping may be null when the factory finds no scheme. The reference is still stored,
      // carrying that null.
      DocMapping mapping = factory.createMapping(location, cache, settings);
      Reference reference = new Reference(location, settings, mapping);

      // Each line is taken as one package name. All packages listed share a single Reference.
      for (String line = packageList.readLine(); line != null; line =
          packageList.readLine()) {
        // Map.put overwrites an existing entry, so a package listed by several installs keeps the
        // reference from the last one.
        table.put(line.trim(), reference);
      }
    } finally {
      packageList.close();
    }
  }
}
