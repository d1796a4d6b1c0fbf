/*
 * Checks Utils: its command-line relative-URI tool with System.out captured, the relativize rules,
 * and the locale parsing, compatibility and HTTP language-tag helpers.
 */
package UK.ac.obtero.i18n_doclet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class UtilsTest {
  @Test
  void relativeUriTool() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush sends each println to the buffer at once, and the finally block restores
    // System.out even if main throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      Utils.main(new String[] { "http://h/a/b/", "http://h/a/c/d.html" });
    } finally {
      System.setOut(out);
    }
    assertTrue(buffer.toString().contains("Relative:\t../c/d.html"));
    assertTrue(buffer.toString().endsWith("PASS" + System.lineSeparator()));
  }

  private static String rel(String base, String target) {
    // String.valueOf turns a null result into "null" rather than throwing.
    return String.valueOf(Utils.relativize(URI.create(base), URI.create(target)));
  }

  @Test
  void relativizeRules() {
    assertEquals("./", rel("http://h/a/", "http://h/a/"));
    // From /a/b/c/ the path climbs two levels to /a/, keeping the fragment.
    assertEquals("../../x.html#f", rel("http://h/a/b/c/", "http://h/a/x.html#f"));
    // A partly matching segment name is not shared.
    assertEquals("../ac/x.html", rel("http://h/ab/", "http://h/ac/x.html"));
    // A different scheme, a different host or an opaque URI is returned whole.
    assertEquals("https://h/a/x", rel("http://h/a/", "https://h/a/x"));
    assertEquals("http://g/a/x", rel("http://h/a/", "http://g/a/x"));
    assertEquals("mailto:a@b", rel("http://h/a/", "mailto:a@b"));
  }

  @Test
  void locales() {
    // The part before "-" is the language, the part before "." the country, and the rest the
    // variant.
    assertEquals(new Locale("en", "GB", "x"), Utils.getLocale("en-GB.x"));
    assertTrue(Utils.isCompatible(new Locale("en", "GB"), new Locale("en")));
    // Compatibility is one-way: en-GB is compatible with en, but en is not compatible with en-GB.
    assertFalse(Utils.isCompatible(new Locale("en"), new Locale("en", "GB")));
    assertEquals("en-GB", Utils.toHttpLanguageTag(new Locale("en", "GB")));
  }
}
