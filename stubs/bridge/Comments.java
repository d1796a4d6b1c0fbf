// Stand-in for the old-doclet support that javadoc dropped in JDK 13: doc comments and their tags,
// parsed from the raw comment text as the old API did.
package bridge;

import UK.ac.obtero.i18n_doclet.SimpleTextTag;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.MemberDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Tag;
import com.sun.javadoc.ThrowsTag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;

class Comments {
  private Comments() {
  }

  private static final Pattern BLOCK_TAG = Pattern.compile("(?m)^\\s*(?=@[A-Za-z])");

  private static final Pattern SENTENCE_END = Pattern.compile(
      "\\.(\\s|$)|<(p|pre|h[1-6]|ul|ol|dl|table|hr|blockquote|div)[\\s>/]",
      Pattern.CASE_INSENSITIVE);

  /** A comment: its main text as inline tags, and its block tags. */
  static class Comment {
    final Tag[] inline;

    final List<Tag> blocks = new ArrayList<Tag>();

    /** The main text runs up to the first line that starts with a block tag. */
    Comment(Docs.DocImpl holder, String raw) {
      Matcher m = BLOCK_TAG.matcher(raw);
      int from = m.find() ? m.start() : raw.length();
      inline = parse(holder, raw.substring(0, from).strip());
      while (from < raw.length()) {
        int next = m.find() ? m.start() : raw.length();
        blocks.add(make(holder, raw.substring(from, next).strip()));
        from = next;
      }
    }
  }

  /** Text and {@name text} tags, with nested braces; the text between tags is a Text tag. */
  static Tag[] parse(Docs.DocImpl holder, String text) {
    List<Tag> tags = new ArrayList<Tag>();
    int from = 0;
    for (int start; (start = text.indexOf("{@", from)) >= 0;) {
      int end = start, depth = 0;
      do {
        char c = text.charAt(end);
        depth += c == '{' ? 1 : c == '}' ? -1 : 0;
      } while (depth > 0 && ++end < text.length());
      if (depth > 0)
        break;
      if (start > from)
        tags.add(new SimpleTextTag(holder, text.substring(from, start)));
      tags.add(make(holder, text.substring(start + 1, end)));
      from = end + 1;
    }
    if (from < text.length() || tags.isEmpty())
      tags.add(new SimpleTextTag(holder, text.substring(from)));
    return tags.toArray(new Tag[0]);
  }

  /** A tag from "@name text". */
  private static Tag make(Docs.DocImpl holder, String content) {
    String[] parts = content.split("\\s+", 2);
    String name = parts[0], text = parts.length > 1 ? parts[1] : "";
    switch (name) {
    case "@see":
    case "@link":
    case "@linkplain":
      return new SeeTagImpl(holder, name, text);
    case "@param":
      return new ParamTagImpl(holder, text);
    case "@throws":
    case "@exception":
      return new ThrowsTagImpl(holder, name, text);
    default:
      return new TagImpl(holder, name, name, text);
    }
  }

  /** The tags up to the end of the first sentence: a period and white space, or a block HTML tag. */
  static Tag[] firstSentence(Doc holder, Tag[] tags) {
    List<Tag> out = new ArrayList<Tag>();
    for (Tag tag : tags) {
      if (!tag.kind().equals("Text")) {
        out.add(tag);
        continue;
      }
      Matcher m = SENTENCE_END.matcher(tag.text());
      while (m.find()) {
        int end = m.group().startsWith(".") ? m.start() + 1 : m.start();
        if (!out.isEmpty() || !tag.text().substring(0, end).isBlank()) {
          out.add(new SimpleTextTag(holder, tag.text().substring(0, end)));
          return out.toArray(new Tag[0]);
        }
      }
      out.add(tag);
    }
    return out.toArray(new Tag[0]);
  }

  static class TagImpl implements Tag {
    final Docs.DocImpl holder;

    private final String name, kind, text;

    TagImpl(Docs.DocImpl holder, String name, String kind, String text) {
      this.holder = holder;
      this.name = name;
      this.kind = kind;
      this.text = text;
    }

    public String name() {
      return name;
    }

    public String kind() {
      return kind;
    }

    public String text() {
      return text;
    }

    public Doc holder() {
      return holder;
    }

    public Tag[] inlineTags() {
      return parse(holder, text);
    }

    public Tag[] firstSentenceTags() {
      return firstSentence(holder, inlineTags());
    }

    public SourcePosition position() {
      return holder.position();
    }

    @Override
    public String toString() {
      return name + " " + text;
    }

    /** The first word of the text, and the rest. */
    String[] split() {
      String[] parts = text.split("\\s+", 2);
      return parts.length > 1 ? parts : new String[] { parts[0], "" };
    }
  }

  /** A @see, {@link} or {@linkplain} tag: a reference, then a label. */
  static class SeeTagImpl extends TagImpl implements SeeTag {
    private final String reference, label;

    private Doc[] found;

    SeeTagImpl(Docs.DocImpl holder, String name, String text) {
      super(holder, name, "@see", text);
      // A member's parameter list may hold spaces, so the reference runs to its closing parenthesis.
      Matcher m = Pattern.compile("^[^\\s(]*(\\([^)]*\\))?").matcher(text);
      m.find();
      reference = text.startsWith("\"") || text.startsWith("<") ? "" : m.group();
      label = text.substring(reference.length()).strip();
    }

    public String label() {
      return label;
    }

    public PackageDoc referencedPackage() {
      return (PackageDoc) resolve()[0];
    }

    public ClassDoc referencedClass() {
      return (ClassDoc) resolve()[1];
    }

    public MemberDoc referencedMember() {
      return (MemberDoc) resolve()[2];
    }

    /** The package, class and member named, all null if the reference does not resolve. */
    private Doc[] resolve() {
      if (found != null)
        return found;
      found = new Doc[3];
      if (reference.isEmpty())
        return found;
      Model model = holder.model;
      int hash = reference.indexOf('#');
      String className = hash < 0 ? reference : reference.substring(0, hash);
      TypeElement type = null;
      if (!className.isEmpty())
        type = model.resolveClass(holder.element, className);
      else
        for (Element e = holder.element; e != null && type == null; e = e.getEnclosingElement())
          if (e instanceof TypeElement)
            type = (TypeElement) e;
      if (type == null) {
        PackageElement pkg = hash < 0 ? model.elements.getPackageElement(className) : null;
        if (pkg != null)
          found[0] = model.doc(pkg);
        return found;
      }
      if (hash >= 0) {
        Element member = model.resolveMember(type, reference.substring(hash + 1));
        if (member == null)
          return found;
        found[2] = model.doc(member);
        type = (TypeElement) member.getEnclosingElement();
      }
      found[1] = model.doc(type);
      found[0] = model.doc(model.elements.getPackageOf(type));
      return found;
    }
  }

  /** A @param tag; "@param &lt;T&gt;" documents a type parameter. */
  static class ParamTagImpl extends TagImpl implements ParamTag {
    final boolean typeParameter;

    ParamTagImpl(Docs.DocImpl holder, String text) {
      super(holder, "@param", "@param", text);
      typeParameter = text.startsWith("<");
    }

    public String parameterName() {
      return split()[0].replaceAll("[<>]", "");
    }

    /** The description after the name. */
    @Override
    public Tag[] inlineTags() {
      return parse(holder, split()[1]);
    }
  }

  static class ThrowsTagImpl extends TagImpl implements ThrowsTag {
    ThrowsTagImpl(Docs.DocImpl holder, String name, String text) {
      super(holder, name, "@throws", text);
    }

    public String exceptionName() {
      return split()[0];
    }

    public ClassDoc exception() {
      return holder.model.cls(holder.model.resolveClass(holder.element, exceptionName()));
    }

    /** The description after the name. */
    @Override
    public Tag[] inlineTags() {
      return parse(holder, split()[1]);
    }
  }
}
