/*
 * Checks HttpSyntax.Tokenizer on Content-Type style strings: reading a media type and its
 * parameters, keeping the position when a piece is absent, and throwing IllegalArgumentException
 * for malformed parameter lists.
 */
package UK.ac.obtero.i18n_doclet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class HttpSyntaxTest {
  @Test
  void mediaTypeWithParameters() {
    // Spaces around "/", ";" and "=" are skipped, "Charset" is stored as "charset", and the quoted
    // value's escapes give a "b\ with the backslashes removed.
    HttpSyntax.Tokenizer t =
        new HttpSyntax.Tokenizer(" text / plain ; Charset = UTF-8;format=\"a \\\"b\\\\\" ");
    assertEquals("text", t.parseWhitespaceToken(0));
    assertTrue(t.parseWhitespaceCharacter(0, '/'));
    assertEquals("plain", t.parseWhitespaceToken(0));
    Properties p = new Properties();
    t.parseParameters(p);
    assertEquals("UTF-8", p.getProperty("charset"));
    assertEquals("a \"b\\", p.getProperty("format"));
  }

  @Test
  void missingPiecesConsumeNothing() {
    HttpSyntax.Tokenizer t = new HttpSyntax.Tokenizer(" /x");
    // The failed read leaves the position at 0, so the leading space is still there for the calls
    // that follow.
    assertNull(t.parseWhitespaceToken(0));
    assertFalse(t.parseWhitespaceCharacter(0, ';'));
    // The white space before the slash is still there to be skipped, but not required twice.
    assertFalse(t.parseWhitespaceCharacter(2, '/'));
    assertTrue(t.parseWhitespaceCharacter(1, '/'));
    assertNull(new HttpSyntax.Tokenizer("x").parseWhitespaceToken(1));
    Properties p = new Properties();
    new HttpSyntax.Tokenizer("").parseParameters(p);
    assertTrue(p.isEmpty());
  }

  @Test
  void malformedParameters() {
    // ";" lacks a name, "; =x" too, "; a" lacks "=", "; a=" a value, an unclosed quote yields no
    // value, "; a=b c" leaves "c" unread, and "x" never starts the loop, leaving "x" unread.
    for (String bad : new String[] { ";", "; =x", "; a", "; a=", "; a=\"open", "; a=b c", "x" })
      assertThrows(IllegalArgumentException.class,
          () -> new HttpSyntax.Tokenizer(bad).parseParameters(new Properties()), bad);
  }
}
