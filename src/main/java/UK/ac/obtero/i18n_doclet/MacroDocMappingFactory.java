package UK.ac.obtero.i18n_doclet;

import java.net.URI;
import java.util.Properties;

/**
 * Generates rules for locating class and package documentation via a
 * {@link MacroFormat macro} taken from the documentation properties.
 */
public class MacroDocMappingFactory implements DocMappingFactory {
  /**
   * Create a {@link MacroDocMappingFactory mapping factory} including which
   * property to look at.
   * 
   * @param propertyName
   *          which property name in the <code>doc-properties</code> file
   *          holds the scheme
   */
  public MacroDocMappingFactory(String propertyName) {
    // With no default, documentation lacking the property gets no mapping.
    this(propertyName, null);
  }

  /**
   * Create a {@link MacroDocMappingFactory mapping factory} including which
   * property to look at and a default value.
   * 
   * @param propertyName
   *          which property name in the <code>doc-properties</code> file
   *          holds the scheme
   * 
   * @param defaultValue
   *          the scheme to use if there is no property by that name
   */
  public MacroDocMappingFactory(String propertyName, String defaultValue) {
    this.propertyName = propertyName;
    this.defaultValue = defaultValue;
  }

  /** The name of the property containing the documentation scheme */
  public final String propertyName;

  /** The default value of the property */
  public final String defaultValue;

  /**
   * A single format is built and used for every element kind, and links resolve against the
   * documentation location rather than the cache.
   */
  public DocMapping createMapping(URI location, URI cache,
      Properties properties) {
    // A property in the documentation's own settings takes precedence over the default.
    String scheme = properties.getProperty(propertyName, defaultValue);
    /* no scheme means no mapping */
    if (scheme == null)
      return null;
    MacroFormat format = new MacroFormat(scheme);
    return new MacroDocMapping(location, format);
  }
}
