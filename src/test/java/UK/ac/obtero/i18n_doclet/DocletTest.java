/*
 * Runs the system javadoc tool in-process with the doclet named bridge.OldDocletBridge over the
 * sample sources in src/test/sample, then reads the written pages back as text and checks that
 * expected pieces appear, and in what order. Each test calls javadoc with its own options into the
 * temporary directory, then checks pages with read and assertInOrder. Runs given -slice options
 * write suffixed page names such as overview-summary.en.html, while runs without them write
 * unsuffixed names.
 */
package UK.ac.obtero.i18n_doclet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs javadoc through the bridge on the sample sources, and reads the pages. */
class DocletTest {
  /**
   * JUnit injects a fresh directory for each test; read resolves page names against it, so a run
   * written into a subdirectory must be read as "later/..." and so on.
   */
  @TempDir
  Path dir;

  /**
   * Fixed options come first, then the caller's options, then the default package names; the
   * doclet is loaded from the test's own class path.
   */
  private void javadoc(Path out, String... options) {
    List<String> args = new ArrayList<String>(Arrays.asList("-quiet", "-docletpath",
        System.getProperty("java.class.path"), "-doclet", "bridge.OldDocletBridge",
        "-sourcepath", "src/test/sample", "-d", out.toString()));
    args.addAll(Arrays.asList(options));
    // The check is for the exact element "demo.util", so the earlier run in linkToEarlierRun,
    // given just "demo.util", documents only that package.
    if (!Arrays.asList(options).contains("demo.util"))
      args.addAll(Arrays.asList("demo.shapes", "demo.util"));
    // Passing null streams makes the tool use the standard System streams; a non-zero result means
    // javadoc reported errors, and the test fails before any page is read.
    assertEquals(0, ToolProvider.getSystemDocumentationTool().run(null, null, null,
        args.toArray(new String[0])));
  }

  /**
   * Pages are decoded as UTF-8 whatever -docencoding the run used; the US-ASCII run still reads
   * correctly, since ASCII is a subset of UTF-8.
   */
  private String read(String page) throws IOException {
    return new String(Files.readAllBytes(dir.resolve(page)), StandardCharsets.UTF_8);
  }

  /** The pieces appear in this order on the page. */
  private static void assertInOrder(String page, String... pieces) {
    // Each search starts where the previous piece was found, not after it, so one occurrence can
    // satisfy two pieces in a row: pieces "ab" then "b" in "ab" pass, found at 0 and then at 1.
    int at = 0;
    for (String piece : pieces) {
      at = page.indexOf(piece, at);
      // A missing piece makes indexOf return -1, and the piece itself becomes the failure message.
      assertTrue(at >= 0, piece);
    }
  }

  @Test
  void plainRun() throws IOException {
    javadoc(dir);
    // package-list holds one package name per line, in this order.
    assertEquals(Arrays.asList("demo.shapes", "demo.util"),
        Files.readAllLines(dir.resolve("package-list")));
    assertTrue(read("doc-properties.xml").contains("<entry key=\"link.scheme\">"));
    assertTrue(read("sitemap.rdf").contains("rdf:about=\"banana:class:demo.util.Box.Entry\""));
    assertTrue(read("overview-summary.html").contains("href=\"demo/util/package-summary.html\""));
    // The deprecated method box is expected as an anchor starting "box:" on Circle.html.
    assertInOrder(read("deprecated-list.html"), "Deprecated class", "OldThing",
        "Deprecated method", "Circle.html#box:");
    assertInOrder(read("demo/shapes/package-summary.html"), "Interface", "Shape.html",
        "Classes", "Circle.html", "Enumeration", "Color.html", "Exception",
        "ShapeException.html", "Annotation type", "Marker.html");
    String circle = read("demo/shapes/Circle.html");
    // Circle's varargs method scale(double... factors) gets the id "scale:double-1:", with "-1"
    // after a one-dimensional array type and ":" after each parameter, and also a name anchor in
    // the parenthesised form "scale(double[])".
    assertInOrder(circle, "Public field", "href=\"Circle.html#MAX\"", "Public methods",
        "href=\"Circle.html#scale:double-1:\"", "id=\"MAX\"", "id=\"scale:double-1:\"",
        "<a name=\"scale(double[])\"></a>", "<strong class=\"name\">scale</strong>(double... factors)",
        "id=\"units:java.util.List:\"");
    assertTrue(circle.contains("href=\"../util/Box.html\""));
    assertTrue(read("demo/shapes/Circle.Centre.html").contains("href=\"Circle.Centre.html#x\""));
    assertTrue(read("demo/shapes/Color.html").contains("id=\"RED\""));
    assertInOrder(read("demo/shapes/Marker.html"), "Required element", "#name:",
        "Optional elements", "Default value");
    assertInOrder(read("demo/util/Box.html"), "<title>Class demo.util.Box&lt;T> (untitled)</title>",
        "T extends java.\u200blang.\u200bComparable",
        "&lt;V extends java.\u200blang.\u200bComparable\u200b&lt;V&gt;&gt;", "(V... values)",
        "<span class=\"type\">java.\u200butil.\u200bMap.\u200bEntry\u200b&lt;",
        "Box</a>.\u200b<a class=\"class\" title=\"class Box.Entry<E>\" href=\"Box.Entry.html\">Entry</a>");
    // Shape's page is expected to show, after Implementation, a code sample of an implementing
    // class, with "<" written as &lt;.
    assertInOrder(read("demo/shapes/Shape.html"), "Implementation", "Circle.html",
        "import java.util.List;", "class MyNewClass&lt;U>", "implements Shape&lt;U>",
        "public void scale(double... factors)", "throws ShapeException",
        "public List&lt;? extends U> units(List&lt;? super U> given)",
        "public &lt;V extends Comparable&lt;? super V>> V largest(List&lt;V> values)");
  }

  @Test
  void commentTags() throws IOException {
    // The overview file supplies the overview tags, and the two slices give every page an .en and
    // a .fr copy.
    javadoc(dir, "-overview", "src/test/sample/overview.html", "-slice", "en", "-slice", "fr");
    String overview = read("overview-summary.en.html");
    // Contributor list items carry ids starting "contributor-", the form UserData.ident takes.
    assertInOrder(overview, "<h1>Demo  API</h1>",
        "some English text on <code><a class=\"package\" title=\"package demo.util\" href=\"demo/util/package-summary.html\">", "Core packages",
        "demo/shapes/package-summary.html", "Other package", "demo/util/package-summary.html",
        "Last edited", "2026-12-16", "href=\"demo/shapes/Circle.html\"",
        "href=\"demo/shapes/Shape.html\"", "<li id='contributor-",
        "<a href='http://example.org/ann'>Ann Author</a>", "<address>1 Main Street</address>",
        "<address>+44 1 2345</address>");
    assertInOrder(read("overview-summary.fr.html"), "<h1>Demo Docs API</h1>",
        "du texte en fran&ccedil;ais");
    assertTrue(read("demo/util/Box.fr.html").contains("Une bo&icirc;te."));
    assertFalse(read("demo/util/Box.en.html").contains("box."));
    // Traced from the sample Circle: @summary gives "A circle.", @lastedit "yesterday", the first
    // @author a link into the overview's contributor list and the second the bare address, @pause
    // the text between the summary and the body, {@value #MAX} a span holding 100, and {@docRoot}
    // the relative root "../../.".
    String circle = read("demo/shapes/Circle.en.html");
    assertInOrder(circle, "<dd><p>A circle.</dd>", "Last edited", "yesterday", "Authors",
        "<a href='../../overview-summary.html#contributor-", "Ann Author</a>, bob@example.org",
        "Since", "1.1", "A circle.(pause text)A round shape with a radius.",
        "href=\"Shape.html#area:\"", "the area", "href=\"../util/Box.html\"",
        "<cite>\"The Circle Book\"</cite>",
        "href=\"../util/Box.html#entry:T-2:demo.util.Box.Entry:\"",
        "<span class='desc'>the entry</span>",
        "<code><a class=\"package\" title=\"package demo.util\" href=\"../util/package-summary.html\">", "<span title=\"Value of demo.shapes.Circle.MAX\">100</span>",
        "<a class=\"member\" href=\"Circle.html#MAX\" title=\"field MAX\">the maximum</a>",
        "Computed from <code>radius</code>, at ../../.", "Returns", "a box");
    assertFalse(circle.contains("Entry)</span>"));
    // The {@keyword $Name: x-1 $} tag on Centre is expected to render as just "x-1".
    assertTrue(read("demo/shapes/Circle.Centre.en.html").contains("version x-1."));
    assertInOrder(read("demo/shapes/package-summary.en.html"), "Ann Author</a>",
        "A shape that has an area of at most <span title=\"Value of demo.shapes.Circle.MAX\">100</span>.</div>",
        "Colours to fill with, see <code>Nowhere<!-- Error --></code>.</div>", "Marks a shape</div>");
    // substring(1) drops the leading "a", so the search is for "ll the units, in &lt;order>".
    assertInOrder(read("demo/shapes/Shape.en.html"), "Type parameter", "param-U",
        "the unit of <code>measure</code>", "all the units, in &lt;order>".substring(1), "Parameter",
        "factors", "the factors", "Throws", "ShapeException.html", "if a factor is negative");
    // {@link Box#of(Comparable[])} in the @deprecated text resolves to the anchor "of:V-1:", which
    // names the parameter by its type variable V.
    assertInOrder(read("deprecated-list.en.html"), "replaced by", "Box.html", "use",
        "Box.html#of:V-1:", "instead");
  }

  @Test
  void slicesGroupsAndStyle() throws IOException {
    // Three slices, with the French one titled by -titledslice, all written in US-ASCII.
    javadoc(dir, "-group", "Shape packages", "demo.shapes", "-windowtitle", "My Docs",
        "-stylesheetfile", "style.css", "-docencoding", "US-ASCII", "-slice", "en",
        "-titledslice", "TITLE", "fr", "-slice", "de");
    for (String slice : new String[] { "en", "fr", "de" }) {
      String overview = read("overview-summary." + slice + ".html");
      // The lang attribute matches each slice's code, and the charset is given as "ASCII".
      assertInOrder(overview, "<html lang=\"" + slice + "\">", "charset=ASCII",
          "<link type='text/css' rel=stylesheet href=\"style.css\">", "Shape packages",
          "demo/shapes/package-summary.html", "Other package", "demo/util/package-summary.html");
      // "Other package" appearing only once means demo.util, outside the named group, gets a
      // single heading.
      assertEquals(overview.indexOf("Other package"), overview.lastIndexOf("Other package"));
      for (String page : new String[] { "deprecated-list.", "sitemap.", "demo/shapes/Circle.",
          "demo/util/package-summary." })
        assertTrue(Files.exists(dir.resolve(page + slice
            + (page.startsWith("sitemap") ? ".rdf" : ".html"))), page + slice);
    }
    assertTrue(read("overview-summary.en.html").contains("<title>My Docs</title>"));
    // Under -titledslice the title TITLE replaces the "(untitled)" shown by plain runs.
    assertTrue(read("demo/shapes/Circle.fr.html").contains("<title>Class demo.shapes.Circle (TITLE)</title>"));
  }

  @Test
  void filter() throws IOException {
    // Each page's output is piped through sed, so the file holds the filtered text.
    javadoc(dir, "-filter", "sed s/Circle/Disc/g");
    String page = read("demo/shapes/Circle.html");
    assertFalse(page.contains("Circle"));
    // The closing "</html>" shows that the filtered page was complete in its file by the time
    // javadoc returned.
    assertInOrder(page, "<title>Class demo.shapes.Disc (untitled)</title>", "</html>");
  }

  @Test
  void tables() throws IOException {
    javadoc(dir, "-pkgtable", "-clstable", "-overview", "src/test/sample/overview.html");
    // Package groups from the overview become row headings, each spanning its own rows.
    assertInOrder(read("overview-summary.html"), "<table class='index classes'>",
        "<th rowspan='1' valign='top' align='left'>Core packages</th>", "demo/shapes/package-summary.html",
        "<th rowspan='1' valign='top' align='left'>Other package</th>", "demo/util/package-summary.html",
        "</table>");
    String circle = read("demo/shapes/Circle.html");
    // "Public methods" spans 4 rows, one each for area, scale, units and box, the four public
    // methods of the sample Circle.
    assertInOrder(circle, "<table class='index members'>", "rowspan='1'>Public nested class</th>",
        "Centre", "rowspan='1'>Public field</th>", "MAX", "rowspan='1'>Public constructor</th>",
        "rowspan='4'>Public methods</th>", "area", "</tr>", "<tr class='public'>", "box",
        "rowspan='1'>Protected field</th>", "radius", "</table>");
    // Splitting on "<th " yields one more piece than there are matches, so 5 means five heading
    // cells: nested class, field, constructor, methods and protected field.
    assertEquals(5, circle.split("<th ").length - 1);
  }

  @Test
  void linkToEarlierRun() throws IOException {
    Path earlier = dir.resolve("earlier");
    // The earlier run documents only demo.util, so that the later run can link to it through
    // -link.
    javadoc(earlier, "demo.util");
    javadoc(dir.resolve("later"), "-link", earlier.toString(), "demo.shapes");
    // The later run's deprecated list links into the earlier run by relative paths: one "../"
    // climbs from later to the shared temporary directory.
    assertInOrder(read("later/deprecated-list.html"),
        "href=\"../earlier/demo/util/package-summary.html\"",
        "href=\"../earlier/demo/util/Box.html#of:V-1:\"");
    // Circle.html sits two levels below later's root, so three "../" are needed to reach the
    // temporary directory.
    assertTrue(read("later/demo/shapes/Circle.html").contains("href=\"../../../earlier/demo/util/Box.html\""));
  }
}
