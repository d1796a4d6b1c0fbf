package UK.ac.obtero.i18n_doclet;

import com.sun.javadoc.Tag;

import java.net.URI;

/**
 * One contributor's record, gathered from the overview's <code>@p...</code>
 * tags.
 */
public class UserData {
  private static int count = 0;

  /** The name to show; the address as text until a @pname tag gives one. */
  public Tag[] name;

  /** The postal address, or null. */
  public Tag[] address;

  /** A page about the contributor, or null. */
  public URI link;

  public String email;

  public String telephone;

  /** Unique per contributor, and safe as an HTML id and a URI fragment. */
  public final String ident;

  public UserData(String address) {
    this.name = new Tag[] { new SimpleTextTag(null, address) };
    this.ident = "contributor-" + ++count;
  }
}
