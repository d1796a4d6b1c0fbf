/*
 * Expands MacroFormat patterns against tables built from name and value pairs, covering each macro
 * kind, escaping and nesting, then checks two MacroDocMapping link schemes against doc objects
 * faked by dynamic proxies.
 */
package UK.ac.obtero.i18n_doclet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.Type;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MacroFormatTest {
  /**
   * Arguments alternate name and value, so an odd count fails on the last name.
   */
  private static String format(String pattern, String... pairs) {
    Properties p = new Properties();
    for (int i = 0; i < pairs.length; i += 2)
      p.setProperty(pairs[i], pairs[i + 1]);
    return new MacroFormat(pattern).format(p);
  }

  @Test
  void macroForms() {
    assertEquals("a-x-b", format("a-{N}-b", "N", "x"));
    assertEquals("a--b", format("a-{N}-b"));
    // The inner {I} expands first, to 1, so the outer macro looks up "P.1".
    assertEquals("y", format("{P.{I}}", "I", "1", "P.1", "y"));
    // An empty value still counts as set, since only a missing property picks ELSE.
    assertEquals("then", format("{?N:then:else}", "N", ""));
    assertEquals("else", format("{?N:then:else}"));
    // A missing ELSE part expands to nothing.
    assertEquals("", format("{?N:then}"));
    // {P} gives "a.b.c", and the escaped FROM part expands to ".", so every "." becomes "/".
    assertEquals("a/b/c", format("{${P}:\\.:/}", "P", "a.b.c"));
    assertEquals("[][]-[]", format("{.[]:2}-{.[]:{D}}", "D", "1"));
    assertEquals("", format("{.x:0}"));
  }

  @Test
  void loops() {
    assertEquals("0=a,1=b", format("{@P:I:{I}={P.{I}}:,}", "P.0", "a", "P.1", "b"));
    assertEquals("<>", format("<{@P:I:{P.{I}}:,}>"));
    // The loop stops at the first index that is not set.
    assertEquals("a", format("{@P:I:{P.{I}}:,}", "P.0", "a", "P.2", "c"));
    // The separator part is empty; each pass gives P.i, then P.i.D if set, then the escaped ":",
    // so i = 0 gives "a1:" and i = 1 gives "b:".
    assertEquals("a1:b:", format("{@P:I:{P.{I}}{?P.{I}.D:{P.{I}.D}}\\::}", "P.0", "a",
        "P.0.D", "1", "P.1", "b"));
  }

  @Test
  void escapesAndNesting() {
    // Outside macros each backslash makes the next character literal, so the Java text \{x\}\:\\
    // expands to {x}:\.
    assertEquals("{x}:\\", format("\\{x\\}\\:\\\\"));
    assertEquals("a:b", format("{?N:a\\:b:c}", "N", "1"));
    assertEquals("q", format("{?N:{?M:p:q}:r}", "N", "1"));
    assertEquals("x:y", format("{$x.y:\\.:\\:}"));
    // The constructor expands the pattern once, so an unclosed brace fails on construction rather
    // than in format.
    assertThrows(IllegalArgumentException.class, () -> new MacroFormat("{?N:a"));
  }

  /** A doc whose methods answer from the table, and false or null otherwise. */
  private static <T> T doc(Class<T> type, Map<String, Object> answers) {
    // Answers are keyed by method name only, so overloaded methods share one answer.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
        (proxy, method, args) -> answers.containsKey(method.getName())
            ? answers.get(method.getName())
            : method.getReturnType() == boolean.class ? false : null));
  }

  private static Parameter param(String type, String dims) {
    // A dimension of "[]" marks a one-dimensional array, and an empty one a plain type.
    Type t = doc(Type.class, Map.of("qualifiedTypeName", type, "dimension", dims));
    return doc(Parameter.class, Map.of("type", t));
  }

  private final PackageDoc pkg = doc(PackageDoc.class, Map.of("name", "p.q"));

  private final ClassDoc cls =
      doc(ClassDoc.class, Map.of("name", "C", "containingPackage", pkg, "isClass", true));

  /**
   * Stands for m(String[], int) in class C of package p.q.
   */
  private final MethodDoc method = doc(MethodDoc.class, Map.of("name", "m", "containingPackage",
      pkg, "containingClass", cls, "isMethod", true, "parameters",
      new Parameter[] { param("java.lang.String", "[]"), param("int", "") }));

  private final FieldDoc field = doc(FieldDoc.class,
      Map.of("name", "f", "containingPackage", pkg, "containingClass", cls, "isField", true));

  @Test
  void ssdocScheme() {
    DocMapping mapping = new MacroDocMapping(URI.create("file:/d/"),
        new MacroFormat(MacroDocMapping.SSDOC_SCHEME));
    assertEquals("file:/d/p/q/C.html", mapping.locateDoc(cls).toString());
    assertEquals("file:/d/p/q/C.html#f", mapping.locateDoc(field).toString());
    // The fragment is m, then java.lang.String with "-1" for its one array dimension, then int,
    // with ":" after each parameter.
    assertEquals("file:/d/p/q/C.html#m:java.lang.String-1:int:",
        mapping.locateDoc(method).toString());
    assertEquals(Utils.getPortableFragment(method), mapping.locateDoc(method).getFragment());
    assertEquals("file:/d/p/q/package-summary.html", mapping.locateDoc(pkg).toString());
  }

  @Test
  void jdkScheme() {
    DocMapping mapping = new MacroDocMappingFactory("link.scheme",
        MacroDocMapping.JDK_SCHEME).createMapping(URI.create("file:/d/"), null, new Properties());
    // The JDK scheme gives the name with parenthesised, comma-separated type names, array types
    // written with "[]", and the space encoded as %20.
    assertEquals("file:/d/p/q/C.html#m(java.lang.String[],%20int)",
        mapping.locateDoc(method).toString());
    assertEquals("file:/d/p/q/C.html#f", mapping.locateDoc(field).toString());
  }
}
