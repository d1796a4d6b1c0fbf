// Stand-in for the old-doclet support that javadoc dropped in JDK 13: a doclet of the new API
// that builds the com.sun.javadoc objects over javax.lang.model and hands them to SSDoclet.
package bridge;

import UK.ac.obtero.i18n_doclet.SSDoclet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Run with <code>javadoc -docletpath JAR -doclet bridge.OldDocletBridge ...</code>.
 */
public class OldDocletBridge implements Doclet {
  private static final String[] OPTIONS = { "-d", "-docencoding",
      "-windowtitle", "-filter", "-link", "-linkoffline", "-stylesheetfile",
      "-group", "-slice", "-titledslice", "-version", "-pkgtable",
      "-clstable", "-overview" };

  /** The options in command-line order, each as {name, args...}. */
  private final List<String[]> options = new ArrayList<String[]>();

  private Reporter reporter;

  public void init(Locale locale, Reporter reporter) {
    this.reporter = reporter;
  }

  public String getName() {
    return "SSDoclet";
  }

  public Set<? extends Option> getSupportedOptions() {
    Set<Option> set = new HashSet<Option>();
    for (String name : OPTIONS)
      set.add(new OptionImpl(name));
    return set;
  }

  public SourceVersion getSupportedSourceVersion() {
    return SourceVersion.latest();
  }

  public boolean run(DocletEnvironment env) {
    try {
      if (SSDoclet.start(new Docs.RootImpl(new Model(env),
          options.toArray(new String[0][]))))
        return true;
      reporter.print(Diagnostic.Kind.ERROR, "SSDoclet failed");
    } catch (Exception ex) {
      ex.printStackTrace();
      reporter.print(Diagnostic.Kind.ERROR, "SSDoclet failed: " + ex);
    }
    return false;
  }

  private class OptionImpl implements Option {
    private final String name;

    OptionImpl(String name) {
      this.name = name;
    }

    public int getArgumentCount() {
      // javadoc 17 leaves -overview to the doclet, which SSDoclet does not know.
      return name.equals("-overview") ? 1 : SSDoclet.optionLength(name) - 1;
    }

    public String getDescription() {
      return "SSDoclet option " + name;
    }

    public Kind getKind() {
      return Kind.STANDARD;
    }

    public List<String> getNames() {
      return Collections.singletonList(name);
    }

    public String getParameters() {
      return "<arg>".repeat(getArgumentCount());
    }

    public boolean process(String option, List<String> arguments) {
      List<String> row = new ArrayList<String>(arguments);
      row.add(0, name);
      options.add(row.toArray(new String[0]));
      return true;
    }
  }
}
