package UK.ac.obtero.i18n_doclet;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ProgramElementDoc;

import java.net.URI;
import java.util.Properties;

/**
 * Maps packages and program elements to external documentation URIs via
 * {@link MacroFormat macros}.
 * 
 * <p>
 * See also {@link MacroDocMappingFactory}.
 */
public class MacroDocMapping implements DocMapping {
  private final URI base;

  private final MacroFormat execFormat;

  private final MacroFormat fieldFormat;

  private final MacroFormat classFormat;

  private final MacroFormat packageFormat;

  /**
   * The documentation scheme used by standard JDK javadoc output.
   */
  public static final String JDK_SCHEME =
      "{${PACKAGE}:\\.:/}{?CLASS:/{CLASS}.html{?FIELD:#{FIELD}}{?EXEC:#{EXEC}({@PARAMETER:I:{PARAMETER.{I}}{?PARAMETER.{I}.DIMS:{.[]:{PARAMETER.{I}.DIMS}}}:,%20})}:/package-summary.html}";

  /**
   * An alternative documentation scheme. It is the same as {@link #JDK_SCHEME}
   * except that method parameters are separated by colons, and array dimensions
   * are given as a count after a hyphen.
   */
  public static final String SSDOC_SCHEME =
      "{${PACKAGE}:\\.:/}{?CLASS:/{CLASS}.html{?FIELD:#{FIELD}}{?EXEC:#{EXEC}\\:{@PARAMETER:I:{PARAMETER.{I}}{?PARAMETER.{I}.DIMS:-{PARAMETER.{I}.DIMS}}\\::}}:/package-summary.html}";

  /** Create a mapping with a separate format for each kind of element. */
  public MacroDocMapping(URI base, MacroFormat execFormat,
      MacroFormat fieldFormat, MacroFormat classFormat,
      MacroFormat packageFormat) {
    this.base = base;
    this.execFormat = execFormat;
    this.fieldFormat = fieldFormat;
    this.classFormat = classFormat;
    this.packageFormat = packageFormat;
  }

  /** Create a mapping that uses the same class pattern for packages. */
  public MacroDocMapping(URI base, MacroFormat execFormat,
      MacroFormat fieldFormat, MacroFormat classFormat) {
    // Packages are formatted with the class pattern, so that pattern must handle an absent CLASS.
    this(base, execFormat, fieldFormat, classFormat, classFormat);
  }

  /** Create a mapping for all cases. */
  public MacroDocMapping(URI base, MacroFormat format) {
    this(base, format, format, format);
  }

  /**
   * Generate a URI which points to referenced documentation for the given
   * package.
   * 
   * @param doc
   *          the package documentation
   */
  public URI locateDoc(PackageDoc doc) {
    Properties p = new Properties();
    p.setProperty("PACKAGE", doc.name());
    // Formats yield relative paths, which are resolved against the documentation base.
    return base.resolve(packageFormat.format(p));
  }

  /**
   * Generate a URI which points to referenced documentation for the given
   * program element.
   * 
   * @param doc
   *          the program element documentation
   */
  public URI locateDoc(ProgramElementDoc doc) {
    Properties p = new Properties();
    p.setProperty("PACKAGE", doc.containingPackage().name());
    // A class supplies its own name, while a member supplies the name of its containing class.
    p.setProperty("CLASS",
        doc instanceof ClassDoc ? doc.name() : doc.containingClass().name());
    // Fields and executables return early with their own format. Any other element, including a
    // class, falls through to the class format.
    if (doc instanceof FieldDoc) {
      p.setProperty("FIELD", doc.name());
      return base.resolve(fieldFormat.format(p));
    }
    if (doc instanceof ExecutableMemberDoc) {
      p.setProperty("EXEC", doc.name());
      Parameter[] params = ((ExecutableMemberDoc) doc).parameters();
      for (int i = 0; i < params.length; i++) {
        // qualifiedTypeName excludes array dimensions, so they are recorded separately as DIMS.
        p.setProperty("PARAMETER." + i, params[i].type().qualifiedTypeName());
        /* dimension() yields "[]" per array level */
        int dims = params[i].type().dimension().length() / 2;
        // DIMS is set only for arrays, so a scheme's {?...DIMS:...} branch is skipped for
        // non-array parameters.
        if (dims > 0)
          p.setProperty("PARAMETER." + i + ".DIMS", "" + dims);
      }
      return base.resolve(execFormat.format(p));
    }
    return base.resolve(classFormat.format(p));
  }
}
