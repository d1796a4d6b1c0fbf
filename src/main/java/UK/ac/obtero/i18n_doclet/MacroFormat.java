package UK.ac.obtero.i18n_doclet;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A pattern in the link-scheme macro language, expanded against a table of
 * properties:
 * <ul>
 * <li>text is copied, and a backslash takes the next character literally;
 * <li><code>{NAME}</code> is the value of property NAME, or nothing;
 * <li><code>{?NAME:THEN:ELSE}</code> gives THEN when NAME is set, else ELSE;
 * <li><code>{$TEXT:FROM:TO}</code> gives TEXT with every FROM replaced by TO;
 * <li><code>{@PREFIX:VAR:BODY:SEP}</code> repeats BODY, with VAR bound to i,
 * for i = 0, 1, ... while PREFIX.i is set, the repeats joined by SEP;
 * <li><code>{.TEXT:COUNT}</code> gives TEXT COUNT times.
 * </ul>
 * Every part may itself hold macros; the colons that split a macro are those
 * outside nested braces and not escaped.
 */
public class MacroFormat {
  private final String pattern;

  public MacroFormat(String pattern) {
    this.pattern = pattern;
    // Check the braces once, so that a malformed pattern fails here.
    expand(pattern, new Properties());
  }

  /**
   * Expand the pattern.
   * 
   * @throws IllegalArgumentException if a macro is not closed
   */
  public String format(Properties properties) {
    return expand(pattern, properties);
  }

  private static String expand(String text, Properties props) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length())
        out.append(text.charAt(++i));
      else if (c == '{') {
        int end = closing(text, i);
        out.append(macro(text.substring(i + 1, end), props));
        i = end;
      } else
        out.append(c);
    }
    return out.toString();
  }

  /** The index of the brace that closes the one at start. */
  private static int closing(String text, int start) {
    int depth = 0;
    for (int i = start; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\')
        i++;
      else if (c == '{')
        depth++;
      else if (c == '}' && --depth == 0)
        return i;
    }
    throw new IllegalArgumentException("Unclosed macro in " + text);
  }

  /** Split at the colons outside nested braces and not escaped, keeping escapes. */
  private static List<String> split(String body) {
    List<String> parts = new ArrayList<String>();
    int depth = 0, from = 0;
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (c == '\\')
        i++;
      else if (c == '{')
        depth++;
      else if (c == '}')
        depth--;
      else if (c == ':' && depth == 0) {
        parts.add(body.substring(from, i));
        from = i + 1;
      }
    }
    parts.add(body.substring(from));
    return parts;
  }

  private static String part(List<String> parts, int index, Properties props) {
    return index < parts.size() ? expand(parts.get(index), props) : "";
  }

  private static String macro(String body, Properties props) {
    char kind = body.isEmpty() ? ' ' : body.charAt(0);
    List<String> parts = split(body.substring(1));
    switch (kind) {
    case '?':
      return props.getProperty(part(parts, 0, props)) != null ? part(parts, 1,
          props) : part(parts, 2, props);
    case '$':
      return part(parts, 0, props).replace(part(parts, 1, props),
          part(parts, 2, props));
    case '@': {
      String prefix = part(parts, 0, props), var = part(parts, 1, props);
      String sep = part(parts, 3, props);
      StringBuilder out = new StringBuilder();
      for (int i = 0; props.getProperty(prefix + "." + i) != null; i++) {
        Properties bound = new Properties();
        bound.putAll(props);
        bound.setProperty(var, "" + i);
        out.append(i > 0 ? sep : "").append(part(parts, 2, bound));
      }
      return out.toString();
    }
    case '.': {
      String text = part(parts, 0, props), count = part(parts, 1, props);
      return text.repeat(count.isEmpty() ? 0 : Integer.parseInt(count.trim()));
    }
    default:
      return props.getProperty(expand(body, props), "");
    }
  }
}
