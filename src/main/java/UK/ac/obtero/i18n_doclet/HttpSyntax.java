package UK.ac.obtero.i18n_doclet;

import java.util.Locale;
import java.util.Properties;

/**
 * Pieces of HTTP's grammar, as used to read a <code>Content-Type</code> value.
 */
public class HttpSyntax {
  private HttpSyntax() {
  }

  /**
   * Reads tokens, separators and parameters from a header value. A parse
   * method consumes nothing when what it looks for is not there.
   */
  public static class Tokenizer {
    private final CharSequence text;

    private int pos = 0;

    public Tokenizer(CharSequence text) {
      this.text = text;
    }

    /** Skip white space, returning false, having skipped nothing, if there is less than min. */
    private boolean skipWhitespace(int min) {
      int start = pos;
      while (pos < text.length()
          && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t'))
        pos++;
      if (pos - start >= min)
        return true;
      pos = start;
      return false;
    }

    private static boolean isTokenChar(char c) {
      return c > 32 && c < 127 && "()<>@,;:\\\"/[]?={}".indexOf(c) < 0;
    }

    /**
     * Skip at least min white space characters, then read a token.
     * 
     * @return the token, or null if there is none
     */
    public String parseWhitespaceToken(int min) {
      int start = pos;
      if (skipWhitespace(min)) {
        int from = pos;
        while (pos < text.length() && isTokenChar(text.charAt(pos)))
          pos++;
        if (pos > from)
          return text.subSequence(from, pos).toString();
      }
      pos = start;
      return null;
    }

    /**
     * Skip at least min white space characters, then read the given character.
     * 
     * @return whether the character was there
     */
    public boolean parseWhitespaceCharacter(int min, char c) {
      int start = pos;
      if (skipWhitespace(min) && pos < text.length() && text.charAt(pos) == c) {
        pos++;
        return true;
      }
      pos = start;
      return false;
    }

    /** Read a quoted string with backslash escapes, or return null. */
    private String parseQuotedString() {
      if (pos >= text.length() || text.charAt(pos) != '"')
        return null;
      StringBuilder value = new StringBuilder();
      for (int i = pos + 1; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '"') {
          pos = i + 1;
          return value.toString();
        }
        if (c == '\\' && ++i == text.length())
          break;
        value.append(text.charAt(i));
      }
      return null;
    }

    /**
     * Read the <code>; name=value</code> parameters up to the end of the text,
     * putting each into the table with its name in lower case.
     * 
     * @throws IllegalArgumentException if a parameter is malformed
     */
    public void parseParameters(Properties parameters) {
      while (parseWhitespaceCharacter(0, ';')) {
        String name = parseWhitespaceToken(0);
        if (name == null)
          throw new IllegalArgumentException("Parameter name expected at " + pos);
        if (!parseWhitespaceCharacter(0, '='))
          throw new IllegalArgumentException("'=' expected at " + pos);
        skipWhitespace(0);
        String value = parseWhitespaceToken(0);
        if (value == null)
          value = parseQuotedString();
        if (value == null)
          throw new IllegalArgumentException("Parameter value expected at " + pos);
        parameters.setProperty(name.toLowerCase(Locale.ROOT), value);
      }
      skipWhitespace(0);
      if (pos < text.length())
        throw new IllegalArgumentException("Unexpected '" + text.charAt(pos)
            + "' at " + pos);
    }
  }
}
