package UK.ac.obtero.i18n_doclet;

import com.sun.javadoc.Doc;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Tag;

/**
 * A plain text tag made by the doclet itself, such as the remainder of a
 * spliced word or a translated pause.
 */
public class SimpleTextTag implements Tag {
  private final Doc holder;

  private final String text;

  /**
   * Create a text tag.
   * 
   * @param holder the doc the text belongs to, or null
   * @param text the text
   */
  public SimpleTextTag(Doc holder, String text) {
    this.holder = holder;
    this.text = text;
  }

  public String name() {
    return "Text";
  }

  public String kind() {
    return "Text";
  }

  public String text() {
    return text;
  }

  public Doc holder() {
    return holder;
  }

  /** A text tag is its own single inline tag. */
  public Tag[] inlineTags() {
    return new Tag[] { this };
  }

  public Tag[] firstSentenceTags() {
    return inlineTags();
  }

  public SourcePosition position() {
    return holder == null ? null : holder.position();
  }
}
