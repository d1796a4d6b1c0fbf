package UK.ac.obtero.i18n_doclet;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Says what one slice of the documentation is: its title, language, the
 * suffix its page files carry and their character encoding.
 */
public class SliceSpec {
  /** The distribution title shown on the slice's pages. */
  public final String title;

  /** The language of the slice. */
  public final Locale locale;

  /** Inserted before ".html" in the slice's file names. */
  public final String suffix;

  /** The encoding of the slice's pages. */
  public final Charset charset;

  /**
   * @param locale the language, or null for the default locale
   * @param suffix the file name suffix, or null for none
   */
  public SliceSpec(String title, Locale locale, String suffix,
      Charset charset) {
    this.title = title;
    this.locale = locale == null ? Locale.getDefault() : locale;
    this.suffix = suffix == null ? "" : suffix;
    this.charset = charset;
  }

  /**
   * Make the specification for a <code>-slice ARG</code> or
   * <code>-titledslice TITLE ARG</code> option, where ARG is a language
   * code such as <code>en</code>, <code>en-GB</code> or
   * <code>en-GB.variant</code>; <code>-slice fr</code> writes
   * <code>overview-summary.fr.html</code>.
   */
  public static SliceSpec fromArg(String title, Charset charset, String arg) {
    return new SliceSpec(title, Utils.getLocale(arg), "." + arg, charset);
  }
}
