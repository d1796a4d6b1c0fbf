package UK.ac.obtero.i18n_doclet;

import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ProgramElementDoc;

import java.net.URI;

/**
 * Maps classes and packages to URIs in external documentation.
 */
public interface DocMapping {
  /**
   * Generate a URI which points to referenced documentation for the given
   * package.
   * 
   * @param doc the package documentation
   */
  URI locateDoc(PackageDoc doc);

  /**
   * Generate a URI which points to referenced documentation for the given
   * program element.
   * 
   * @param doc the program element documentation
   */
  URI locateDoc(ProgramElementDoc doc);
}
