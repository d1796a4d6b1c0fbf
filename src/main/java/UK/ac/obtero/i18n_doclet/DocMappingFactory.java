package UK.ac.obtero.i18n_doclet;

import java.net.URI;
import java.util.Properties;

/**
 * Generates rules for locating class and package documentation.
 */
public interface DocMappingFactory {
  /**
   * Create a {@link DocMapping} from the external documentation location, its
   * cache location, and its properties.
   * 
   * @param location the location of the documentation
   * 
   * @param cache the URI of cached documentation, or equal to
   *          <code>location</code> if there is none
   * 
   * @param properties the configuration properties
   * 
   * @return the mapping to use for this documentation, or null
   */
  DocMapping createMapping(URI location, URI cache, Properties properties);
}
