package UK.ac.obtero.i18n_doclet;

import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.AnnotationTypeDoc;
import com.sun.javadoc.AnnotationTypeElementDoc;
import com.sun.javadoc.AnnotationValue;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.LanguageVersion;
import com.sun.javadoc.MemberDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.Tag;
import com.sun.javadoc.ThrowsTag;
import com.sun.javadoc.Type;
import com.sun.javadoc.TypeVariable;
import com.sun.javadoc.WildcardType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.AttributedCharacterIterator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

public class SSDoclet {

  /**
   * Entry point javadoc calls by reflection. The return value reports success, and the work is
   * done by a fresh instance bound to this root.
   */
  public static boolean start(RootDoc root) throws Exception {
    return new SSDoclet(root).start();
  }

  /**
   * Asking for JAVA_1_5 makes javadoc expose generic types, type variables, wildcards, annotations
   * and varargs. Under the default view, the typeParameters and asParameterizedType calls in this
   * class would see only erased types.
   */
  public static LanguageVersion languageVersion() {
    return LanguageVersion.JAVA_1_5;
  }

  private List<Object> groupSequence = new ArrayList<Object>();

  /**
   * Titles of the command-line groups, keyed by the same Integer option index stored in
   * groupSequence and packageGroup.
   */
  private Map<Object, String> globalGroupNames =
    new HashMap<Object, String>();

  private Map<String, Object> packageGroup = new HashMap<String, Object>();

  /**
   * Defaults to the working directory when -d is absent. base(), the page files and the package
   * list all derive from it, so it must be settled before docMapping is built.
   */
  private File outputDirectory = new File(System.getProperty("user.dir"));

  /**
   * An entry here decides a package's links, even for a package documented locally.
   */
  private Map<String, ExternalDocs.Reference> packageLocations =
    new HashMap<String, ExternalDocs.Reference>();

  private final RootDoc root;

  /**
   * Written verbatim into every page's stylesheet link, so a relative value resolves against each
   * page's own location.
   */
  private URI style = null;

  /**
   * When set, every HTML page is piped through this external command; see openHtml.
   */
  private String filterCommand = null;

  /**
   * Prepare the doclet.
   */
  public SSDoclet(RootDoc root) {
    this.root = root;
    // Field initialisers run before the constructor body whatever their textual position, so
    // specifiedPackages already exists here.
    specifiedPackages.addAll(Arrays.asList(root.specifiedPackages()));
  }

  /**
   * Packages named on the command line. Only these count as local for links and page locations.
   */
  private Set<PackageDoc> specifiedPackages = new HashSet<PackageDoc>();

  /**
   * Counts the option itself plus its arguments. Example: -group needs a title and a package list,
   * so it returns 3, and start reads options[i][1] and options[i][2]. Zero tells javadoc the
   * option is not one of ours. Each count must match the argument indices read in start.
   */
  public static int optionLength(String option) {
    if (option.equals("-version") || option.equals("-pkgtable")
        || option.equals("-clstable")) return 1;
    if (option.equals("-link") || option.equals("-filter")
        || option.equals("-docencoding") || option.equals("-windowtitle")
        || option.equals("-d") || option.equals("-stylesheetfile")
        || option.equals("-slice")) return 2;
    if (option.equals("-linkoffline") || option.equals("-group")
        || option.equals("-titledslice")) return 3;
    return 0;
  }

  public PackageDoc[] deprecatedPackages = null;

  public ClassDoc[] deprecatedClasses = null;

  public ClassDoc[] deprecatedExceptions = null;

  public ClassDoc[] deprecatedErrors = null;

  public ClassDoc[] deprecatedInterfaces = null;

  public ConstructorDoc[] deprecatedConstructors = null;

  public MethodDoc[] deprecatedMethods = null;

  public FieldDoc[] deprecatedFields = null;

  /**
   * Fills the deprecated arrays read by every slice's deprecated page, so it must run before any
   * slice is written. Only specified packages are scanned.
   */
  public void findDeprecated() {
    List<PackageDoc> packages = new ArrayList<PackageDoc>();
    List<ClassDoc> classes = new ArrayList<ClassDoc>();
    List<ClassDoc> interfaces = new ArrayList<ClassDoc>();
    List<ClassDoc> exceptions = new ArrayList<ClassDoc>();
    List<ClassDoc> errors = new ArrayList<ClassDoc>();
    List<ConstructorDoc> constructors = new ArrayList<ConstructorDoc>();
    List<MethodDoc> methods = new ArrayList<MethodDoc>();
    List<FieldDoc> fields = new ArrayList<FieldDoc>();

    for (PackageDoc pkg : root.specifiedPackages()) {
      /* Is this package, or is this package's class dep. ? */
      if (Utils.deprecatedTags(pkg).length > 0) {
        /* Is package deprecated */
        packages.add(pkg);
        // A deprecated package is listed alone; none of its classes or members are checked.
        continue; // Skip class stuff
      }

      for (ClassDoc cls : pkg.allClasses()) {
        if (Utils.deprecatedTags(cls).length > 0) {
          /* Is class deprecated */
          if (cls.isError())
            errors.add(cls);
          else if (cls.isException())
            exceptions.add(cls);
          else if (cls.isInterface())
            interfaces.add(cls);
          else
            classes.add(cls);
          /* Members of a deprecated class are not listed separately. */
          continue;
        }

        for (ConstructorDoc ctor : cls.constructors()) {
          if (Utils.deprecatedTags(ctor).length > 0) {
            /* Is constructor deprecated */
            constructors.add(ctor);
          }
        }

        for (MethodDoc method : cls.methods()) {
          if (Utils.deprecatedTags(method).length > 0) {
            /* Is method deprecated */
            methods.add(method);
          }
        }

        for (FieldDoc field : cls.fields()) {
          if (Utils.deprecatedTags(field).length > 0) {
            /* Is field deprecated */
            fields.add(field);
          }
        }
      }
    }

    // Orders by fully qualified name. Example: java.util.List.size sorts before
    // java.util.ListIterator.next, because '.' is below every letter.
    Comparator<ProgramElementDoc> comparator =
      new Comparator<ProgramElementDoc>() {
        @Override
        public int compare(ProgramElementDoc o1, ProgramElementDoc o2) {
          return o1.qualifiedName().compareTo(o2.qualifiedName());
        }

        @Override
        public boolean equals(Object obj) {
          return false;
        }
      };

    deprecatedPackages = packages.toArray(new PackageDoc[0]);
    // Packages use the natural Doc order rather than the comparator.
    Arrays.sort(deprecatedPackages);
    deprecatedClasses = classes.toArray(new ClassDoc[0]);
    Arrays.sort(deprecatedClasses, comparator);
    deprecatedExceptions = exceptions.toArray(new ClassDoc[0]);
    Arrays.sort(deprecatedExceptions, comparator);
    deprecatedErrors = errors.toArray(new ClassDoc[0]);
    Arrays.sort(deprecatedErrors, comparator);
    deprecatedInterfaces = interfaces.toArray(new ClassDoc[0]);
    Arrays.sort(deprecatedInterfaces, comparator);
    deprecatedConstructors = constructors.toArray(new ConstructorDoc[0]);
    Arrays.sort(deprecatedConstructors, comparator);
    deprecatedMethods = methods.toArray(new MethodDoc[0]);
    Arrays.sort(deprecatedMethods, comparator);
    deprecatedFields = fields.toArray(new FieldDoc[0]);
    Arrays.sort(deprecatedFields, comparator);
  }

  /* STYLE OPTIONS */

  private enum StructFlag {
    PKG_TABLE, CLS_TABLE,
  }

  /**
   * PKG_TABLE switches the overview's package list to a table, and CLS_TABLE switches class pages
   * to a member table.
   */
  private EnumSet<StructFlag> bitOpts = EnumSet.noneOf(StructFlag.class);

  /**
   * The value is inserted as is, so it must not contain a double quote.
   */
  private String idTag(String value) {
    return " id=\"" + value + "\"";
  }

  private String nameTag(String value) {
    return "<a name=\"" + value + "\"></a>";
  }

  /* OUTGOING LINKS */

  /**
   * Properties describing the link scheme of this documentation.
   */
  private Properties docProps = new Properties();

  private DocMapping docMapping = null;

  /**
   * Order matters: options first, then the mappings that depend on -d and the link options, then
   * the shared lists, and only then the pages.
   */
  public boolean start() throws Exception {
    Charset encoding = Charset.defaultCharset();

    String title = "untitled";

    /* Recover command line arguments. */
    String[][] options = root.options();
    ClassDoc[] classes = root.classes();
    PackageDoc[] packages = root.specifiedPackages();

    /* Prepare for the command line parameters. */
    List<Slice> slices = new ArrayList<Slice>();
    List<ExternalDocs> extdocs = new ArrayList<ExternalDocs>();

    // The same scheme as the local MacroDocMapping below. This copy is written to
    // doc-properties.xml, while that one produces this run's own links.
    docProps.setProperty("link.scheme", MacroDocMapping.SSDOC_SCHEME);
    // Pages carry both an id and a named anchor per member (see writeMember), and these flags
    // advertise both styles.
    docProps.setProperty("link.anchor.named", "true");
    docProps.setProperty("link.anchor.ident", "true");
    docProps.setProperty("link.class.suffix", ".html");
    docProps.setProperty("link.class.sep", "/");
    docProps.setProperty("link.package.leaf", "package-summary.html");

    /* Read through the command line options. */
    for (int i = 0; i < options.length; i++) {
      // Each row holds the option name followed by as many arguments as optionLength declared, so
      // options[i][2] exists only for the three-part options.
      if (options[i][0].equals("-d"))
        outputDirectory = new File(options[i][1]);

      else if (options[i][0].equals("-docencoding")) {
        // An unknown charset name throws here and ends the run.
        encoding = Charset.forName(options[i][1]);
      }

      else if (options[i][0].equals("-windowtitle")) {
        title = options[i][1];
      }

      else if (options[i][0].equals("-pkgtable"))
        bitOpts.add(StructFlag.PKG_TABLE);

      else if (options[i][0].equals("-clstable"))
        bitOpts.add(StructFlag.CLS_TABLE);

      else if (options[i][0].equals("-filter")) {
        filterCommand = options[i][1];
      }

      else if (options[i][0].equals("-link")) {
        // Inserted at the front, so extdocs ends up in reverse command-line order, with -link and
        // -linkoffline interleaved.
        extdocs.add(0, new ExternalDocs(options[i][1]));
      }

      else if (options[i][0].equals("-stylesheetfile")) {
        style = URI.create(options[i][1]);
      }

      else if (options[i][0].equals("-linkoffline")) {
        extdocs.add(0, new ExternalDocs(options[i][1], options[i][2]));
      }

      else if (options[i][0].equals("-group")) {
        // The group is keyed by this option's index, not by its title. Two -group options with the
        // same title therefore stay separate groups, and groupSequence keeps them in command-line
        // order.
        groupSequence.add(i);

        globalGroupNames.put(i, options[i][1]);

        StringTokenizer toke =
          new StringTokenizer(options[i][2], ":");

        // Package names are colon-separated. A package named by several groups keeps the last
        // assignment.
        while (toke.hasMoreTokens())
          packageGroup.put(toke.nextToken(), i);
      }

      else if (options[i][0].equals("-titledslice")) {
        // -titledslice brings its own title but, like -slice, takes whichever -docencoding
        // appeared before it.
        SliceSpec spec =
          SliceSpec.fromArg(options[i][1], encoding, options[i][2]);

        slices.add(new Slice(spec));
      }

      else if (options[i][0].equals("-slice")) {
        // Uses the title and encoding in effect at this point in the option list, so -windowtitle
        // and -docencoding affect only slices given after them. Example: '-slice A -windowtitle T
        // -slice B' gives A the title 'untitled' and B the title T.
        SliceSpec spec =
          SliceSpec.fromArg(title, encoding, options[i][1]);

        slices.add(new Slice(spec));
      }
    }

    /*
     * Generate a mapping from the documentation. This will be used for
     * any references in the library that either have no prior mapping
     * (missing from package-list) or have not been given a mapping
     * option (missing from command line).
     */
    docMapping = new MacroDocMapping(base(), new MacroFormat(
        MacroDocMapping.SSDOC_SCHEME));

    /*
     * Prepare the package locator. For every package not specified
     * that does not have a link/linkoffline command preceding it, only
     * javadoc's memory will be used.
     */
    MacroDocMappingFactory docMappingFactory =
      new MacroDocMappingFactory(
          "link.scheme", MacroDocMapping.JDK_SCHEME);

    /*
     * Link options given by -linkoffline and -link are added in reverse
     * order, so later overrides earlier.
     */
    for (ExternalDocs extdoc : extdocs)
      extdoc.install(packageLocations, docMappingFactory);

    // Written before any page. It lists only the specified packages, one name per line.
    writePackageList();

    writeProperties();

    /* Check if any slices specified. */
    if (slices.size() == 0) {
      // With no slice options, one default slice is made from the last title and encoding seen.
      SliceSpec spec =
        new SliceSpec(title, null, null, encoding);
      slices.add(new Slice(spec));
    }

    /* Prepare the deprecated lists. */
    findDeprecated();

    /* Gather all the vitals prior to page generation. */
    gatherAuthors();
    // The deprecated arrays, author records and group assignments are shared by all slices and
    // must be complete before the first page is written.
    getPackageGroups();

    /* Generate the wanted pages. */
    for (Slice slice : slices) {
      /* Dump slice details */
      System.out.println("\"" + slice.spec.title + "\" "
          + slice.spec.locale.getDisplayName() + ","
          + slice.spec.suffix + "," + slice.spec.charset);

      /* Write out the navigation bar index. */
      slice.writeNavibar();

      /* Write out the overview. */
      slice.writeOverview();

      /* Write out the deprecated list. */
      slice.writeDeprecated();

      /* Write the packages out. */
      for (PackageDoc pkg : packages)
        slice.writePackage(pkg);

      /* Write the classes out. */
      for (ClassDoc cls : classes)
        slice.writeClass(cls);
    }

    return true;
  }

  /**
   * Holds the user information keyed by their e-mail addresses.
   */
  private Map<String, UserData> authorData =
    new HashMap<String, UserData>();

  /**
   * Holds the users that should be credited in the home page.
   */
  private Set<UserData> listedAuthors = new HashSet<UserData>();

  /**
   * Retrieve an author's details.
   * 
   * @param address the e-mail address of the author for which to
   *          return details.
   * @return the user information for the author with the given e-mail
   *         address.
   */
  private UserData getAuthor(String address) {
    /* Get the user data. */
    UserData user = authorData.get(address);

    /* Create a blank if not given. */
    if (user == null) authorData.put(address, user = new UserData(
        address));

    // Never null. An unknown address gets a blank record registered under it, so a misspelt
    // address becomes a separate author.
    return user;
  }

  private void gatherAuthors() {
    /* Gather presentation names. */
    for (Tag tag : root.tags("@pdesc")) {
      StringTokenizer toke =
        new StringTokenizer(tag.text(), " \t\n\r");

      /* Study every e-mail mentioned. */
      while (toke.hasMoreTokens()) {
        /* Retrieve the user, and list as wanted. */
        final UserData author = getAuthor(toke.nextToken());
        listedAuthors.add(author);
      }
    }

    /* Gather aliases. */
    for (Tag tag : root.tags("@palias")) {
      /* Recover the contact details for the alias group master. */
      final StringBuilder buffer = new StringBuilder();
      // The tag's first word is the master address; the remaining text is the list of alias
      // addresses.
      final Tag[] tags = Utils.spliceWord(tag.inlineTags(), buffer);
      final UserData author = getAuthor(buffer.toString());

      /* Tokenize the e-mail addresses. */
      StringTokenizer toke =
        new StringTokenizer(Utils.flatten(tags));

      /* Register all the e-mails to the user. */
      while (toke.hasMoreTokens()) {
        final String alias = toke.nextToken();
        // The alias shares the master's record object, so later tags under either address update
        // the same entry.
        authorData.put(alias, author);
      }
    }

    /* Gather public names. */
    for (Tag tag : root.tags("@pname")) {
      final StringBuilder buffer = new StringBuilder();
      final Tag[] tags = Utils.spliceWord(tag.inlineTags(), buffer);
      // The name is kept as tags and resolved per slice, so it may carry @lang variants.
      getAuthor(buffer.toString()).name = tags;
    }

    /* Gather addresses. */
    for (Tag tag : root.tags("@paddr")) {
      final StringBuilder buffer = new StringBuilder();
      final Tag[] tags = Utils.spliceWord(tag.inlineTags(), buffer);
      getAuthor(buffer.toString()).address = tags;
    }

    /* Gather links. */
    for (Tag tag : root.tags("@plink")) {
      final StringBuilder buffer = new StringBuilder();
      final Tag[] tags = Utils.spliceWord(tag.inlineTags(), buffer);
      getAuthor(buffer.toString()).link =
        URI.create(Utils.flatten(tags));
    }

    /* Gather e-mail adresses. */
    for (Tag tag : root.tags("@pemail")) {
      final StringBuilder buffer = new StringBuilder();
      final Tag[] tags = Utils.spliceWord(tag.inlineTags(), buffer);
      getAuthor(buffer.toString()).email = Utils.flatten(tags);
    }

    /* Gather telephones. */
    for (Tag tag : root.tags("@ptel")) {
      final StringBuilder buffer = new StringBuilder();
      final Tag[] tags = Utils.spliceWord(tag.inlineTags(), buffer);
      getAuthor(buffer.toString()).telephone =
        Utils.flatten(tags);
    }
  }

  private void getPackageGroups() {
    // @group tags append String keys to groupSequence after the -group options. @package tags then
    // map packages to such a key. Both share the maps filled by start's option loop, so this must
    // run after it.
    for (Tag tag : root.tags("@group")) {
      final StringBuilder buffer = new StringBuilder();
      Utils.spliceWord(tag.inlineTags(), buffer);
      groupSequence.add(buffer.toString());
    }

    for (Tag tag : root.tags("@package")) {
      StringTokenizer toke =
        new StringTokenizer(tag.text(), " \n\t");

      if (!toke.hasMoreTokens()) continue;

      // The first token is the group key; every further token is a package name.
      Object group = toke.nextToken();

      if (group == null) continue;

      while (toke.hasMoreTokens())
        packageGroup.put(toke.nextToken(), group);
    }
  }

  /**
   * Retrieves the names of the classes extending the given one.
   * 
   * @param cls the class for which to recover subclasses.
   * @return the list of classes extending the given one.
   */
  private ClassDoc[] getSubclasses(ClassDoc cls) {
    /* Make a list of the results. */
    List<ClassDoc> result = new ArrayList<ClassDoc>();

    /* Check every class in the API. */
    final ClassDoc[] classes = root.classes();

    /* Remember if we are looking for a class or an interface. */
    final boolean isInterface = cls.isInterface();

    // subclassOf also matches indirect subclasses, so the whole subtree is listed. For an
    // interface it answers true only for java.lang.Object, hence the kind check.
    for (ClassDoc mighty : classes) {
      /* Check if mighty is the cls; funny if so. */
      if (mighty == cls) continue;

      /* Check class/interface agrees with mighty. */
      if (isInterface != mighty.isInterface()) continue;

      /* Check if mighty (sub)extends the given class. */
      if (mighty.subclassOf(cls)) result.add(mighty);
    }

    ClassDoc[] arr = result.toArray(new ClassDoc[result.size()]);
    // Natural Doc order.
    Arrays.sort(arr);
    return arr;
  }

  /**
   * Recover the names of the classes implementing the given interface.
   * If interfaces are wanted, the list will hold the directly extending
   * interfaces.
   * 
   * @param cls the class for which to recover the implementations.
   * @param wantInterfaces whether to look for interfaces rather than
   *          classes.
   * @return the names of the classes implementing the given class.
   */
  private ClassDoc[] getImplementations(ClassDoc cls,
      boolean wantInterfaces) {
    /* Make a list of target classes. */
    List<ClassDoc> result = new ArrayList<ClassDoc>();

    /* Recover all the classes in the environment. */
    for (ClassDoc maybe : root.classes()) {
      /* Check whether of the target class kind. */
      if (maybe.isInterface() != wantInterfaces) continue;

      /* Check whether the class implements the cls. */
      for (ClassDoc impl : maybe.interfaces()) {
        // Only directly listed interfaces count, so a class implementing cls through a superclass
        // or a subinterface is not returned. The test compares identity.
        if (impl != cls) continue;

        /* The class maybe implements the cls. */
        result.add(maybe);
        // Stops at the first match, so a class is added at most once.
        break;
      }
    }

    ClassDoc[] arr = result.toArray(new ClassDoc[result.size()]);
    Arrays.sort(arr);
    return arr;
  }

  /* NAMING CODES */

  /**
   * Specify the directory holding the output documents. This URI will
   * be a directory.
   * 
   * @return the URI of the based directory for this job.
   */
  private URI base() {
    /*
     * Turn the label into a URI. Make sure it has a slash at the end.
     */
    return Utils.assumeDirectory(outputDirectory.toURI());
  }

  /** Where to find the doc structure overview ... */
  private static final String overviewCore = "overview-summary";

  /** and the URI for overview page. */
  private URI overviewURI() {
    // Page URIs carry no slice suffix, while each slice writes its files with spec.suffix
    // inserted. Links between pages are computed from these suffix-free names.
    return base().resolve(overviewCore + typeSuffix);
  }

  /** Where to find the navigation bar ... */
  private static final String navibarCore = "sitemap";

  /** and the suffix it should have. */
  private static final String navibarSuffix = ".rdf";

  /** and the URI for the navigation base . */
  private URI navibarURI() {
    return base().resolve(navibarCore + navibarSuffix);
  }

  /** Where to find the full class list ... */
  private static final String classListCore = "class-list";

  /** and the URI for classes listing. */
  private URI classListURI() {
    return base().resolve(classListCore + typeSuffix);
  }

  /** and the core of package list ... */
  private static final String packageListCore = "package-list";

  /** and the URI for packages listing. */
  private URI packageListURI() {
    return base().resolve(packageListCore + typeSuffix);
  }

  /** and the core of deprecated list ... */
  private static final String deprecatedCore = "deprecated-list";

  /** and the URI for deprecated list. */
  private URI deprecatedURI() {
    return base().resolve(deprecatedCore + typeSuffix);
  }

  /** and the core of help short-cut. */
  private static final String helpCore = "help-doc";

  /** and the URI for doc help. */
  private URI helpURI() {
    return base().resolve(helpCore + typeSuffix);
  }

  /** The core of each package summary page. */
  private static final String packageCore = "package-summary";

  /**
   * Only specified packages are local. Classes from other packages have no page of their own here.
   */
  private boolean isLocal(PackageDoc pkg) {
    return specifiedPackages.contains(pkg);
  }

  private boolean isLocal(ProgramElementDoc elem) {
    return isLocal(elem.containingPackage());
  }

  /**
   * Specify how the foreign API's mapped by this doclet management.
   */
  private URI getURI(PackageDoc pkg) {
    // An external mapping wins, even for a local package. Otherwise local packages use docMapping,
    // and anything else yields null, which the link helpers render as plain, package-qualified
    // text.
    ExternalDocs.Reference ref =
      packageLocations.get(pkg.name());

    /* Assume the javadoc mapping for non-specified targets. */
    if (ref == null) return isLocal(pkg) ? docMapping
      .locateDoc(pkg) : null;

    /* Ask the specific mapping for the target. */
    return ref.mapping.locateDoc(pkg);
  }

  /**
   * Same rule as for packages, decided by the element's containing package.
   */
  private URI getURI(ProgramElementDoc elem) {
    ExternalDocs.Reference ref =
      packageLocations.get(elem.containingPackage().name());

    /* Assume the javadoc mapping for non-specified targets. */
    if (ref == null) return isLocal(elem) ? docMapping
      .locateDoc(elem) : null;

    /* Ask the specific mapping for the target. */
    return ref.mapping.locateDoc(elem);
  }

  private URI getURI(TypeVariable var) {
    return null;
  }

  /**
   * Retrieve the properties for reading privileged local information
   * related to the package requested.
   * 
   * @param pkg the package for which to retrieve the properties.
   * @return the properties for the package.
   */
  private Properties getDocumentationProperties(PackageDoc pkg) {
    // Mirrors getURI: externally mapped packages use their own properties, all others use this
    // run's.
    ExternalDocs.Reference ref =
      packageLocations.get(pkg.name());

    /* Assume the javadoc mapping for non-specified targets. */
    if (ref == null) return docProps;

    /* Ask the specific mapping for the target. */
    return ref.properties;
  }

  private Properties getDocumentationProperties(ProgramElementDoc elem) {
    return getDocumentationProperties(elem.containingPackage());
  }

  /* PACKAGE LIST */

  private void writePackageList() throws IOException {
    System.out.println(messages.getString("making-package-list"));

    // Fixed name without slice suffix or extension. FileWriter uses the platform default charset.
    File file = new File(outputDirectory, ExternalDocs.packageListName);
    file.getParentFile().mkdirs();
    PrintWriter writer = new PrintWriter(new FileWriter(file));

    /* Dump all the specified packages contained. */
    for (PackageDoc pdoc : root.specifiedPackages())
      writer.println(pdoc.name());

    writer.close();
  }

  private void writeProperties() throws IOException {
    System.out.println(messages.getString("making-properties"));

    File file =
      new File(outputDirectory, ExternalDocs.propertiesName);
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    // Stores the link scheme and anchor flags as an XML properties file beside the pages.
    docProps.storeToXML(out, "");
    out.close();
  }

  /* Progress messages reported to the user. */
  public final ResourceBundle messages =
    ResourceBundle.getBundle("UK.ac.obtero.i18n_doclet.Messages");

  /* Suffix of the generated pages. */
  private static final String typeSuffix = ".html";

  /* SHOW MULTILINGUAL QUALITY */

  /**
   * Caters for object slice ramifications.
   * 
   */
  private class Slice {
    /**
     * Defines the slice specification of what this slice is semantically
     * worth doing.
     */
    public final SliceSpec spec;

    /**
     * Topic heading translations.
     */
    public final ResourceBundle headings;

    /* SUBDIRECTORY FILING RULES */

    private File getDirectory(ProgramElementDoc elem) {
      return getDirectory(elem.containingPackage());
    }

    /**
     * Maps package a.b.c to outputDirectory/a/b/c. The unnamed package, whose name is empty, maps
     * to outputDirectory itself.
     */
    private File getDirectory(PackageDoc pkg) {
      File file = outputDirectory;

      /* Walk through the package qualifiers. */
      StringTokenizer toke =
        new StringTokenizer(pkg.name(), ".");

      while (toke.hasMoreTokens()) {
        /* Make a tail using the qualifier. */
        String elem = toke.nextToken();

        file = new File(file, elem);
      }

      /* Everything is under the base directory. */
      return file;
    }

    private File getFile(PackageDoc pkg) {
      // Each slice writes its own package page: package-summary, the slice suffix, then .html.
      return new File(getDirectory(pkg), packageCore + spec.suffix
          + typeSuffix);
    }

    /**
     * Locate the page file for a class.
     * 
     * @param cls the class whose page file is wanted.
     * @return the page file for the class in this slice.
     */
    private File getFile(ClassDoc cls) {
      // A nested class's name includes its outer name, so Map.Entry is written as Map.Entry plus
      // suffix and .html in the package directory, not in a subdirectory.
      return new File(getDirectory(cls), cls.name() + spec.suffix
          + typeSuffix);
    }

    private File getFile(ProgramElementDoc elem) {
      return getFile(elem.containingClass());
    }

    /* HTML ESCAPES */

    private String escapeHtml(String string) {
      // Body text needs only '<' escaped; attribute values also need both quote kinds.
      return escapeHtml(EnumSet.of(Utils.Escape.LT), string);
    }

    private String escapeHtmlAttr(String src) {
      return escapeHtml(EnumSet.of(Utils.Escape.SQ,
          Utils.Escape.DQ, Utils.Escape.LT), src);
    }

    private String escapeHtml(EnumSet<Utils.Escape> flags, String src) {
      // Escaping uses this slice's encoder, so the result depends on the slice charset.
      return Utils.escapeHtml(src, encoder, flags);
    }

    public String getTitle(URI base, Doc context) {
      final Tag[] tags = root.tags("@title");

      /* Use the default if no distribution title tag available. */
      if (tags.length == 0) return spec.title;

      /* Else, return the resolution of the first tag. */
      return resolveTags(tags[0].inlineTags(), base, context);
    }

    /**
     * Only the pattern text is escaped before MessageFormat parses it; arguments are inserted as
     * given.
     */
    public MessageFormat getFormat(EnumSet<Utils.Escape> flags,
        String key) {
      /* Find the topic's format repertoire. */
      final String raw = headings.getString(key);

      /* Construct the formatter. */
      return new MessageFormat(escapeHtml(flags, raw),
          spec.locale);
    }

    /**
     * Unescaped pattern; format escapes run by run after substitution.
     */
    public MessageFormat getFormat(String key) {
      /* Find the topic's format repertoire. */
      final String raw = headings.getString(key);

      /* Construct the formatter. */
      return new MessageFormat(raw, spec.locale);
    }

    /**
     * Formats key with args, escaping the pattern's literal text and every ordinary argument per
     * flags while inserting XString arguments unchanged. The pattern is taken unescaped, so
     * escaping happens once per run after substitution. Example: pattern '{0} in {1}' with args
     * "a<b" and X("<code>p</code>") escapes 'a<b' but keeps the code element as markup.
     */
    public String format(EnumSet<Utils.Escape> flags, String key,
        Object... args) {
      /* Find which arguments are strings. */
      final boolean[] isStrings = new boolean[args.length];
      // True means the argument is escaped. Strings, numbers and Docs are all escaped; only
      // XString passes through as markup.
      for (int p = 0; p < args.length; p++)
        isStrings[p] = !(args[p] instanceof XString);

      /* Perform the conversion. */
      final AttributedCharacterIterator it =
        getFormat(key).formatToCharacterIterator(args);

      /* Prepare to hold the constructed body. */
      StringBuilder result = new StringBuilder();

      /* Prepare a workspace to hold the word bits. */
      StringBuilder word = new StringBuilder();

      /* Prepare an iterator for holding the character position. */
      int pos = 0;

      /* Iterate over all formatting chunks. */
      for (char ch = it.first(); it.getIndex() < it.getEndIndex();) {
        // A run ends where the ARGUMENT attribute changes, so each chunk is either one substituted
        // argument or literal text between arguments. Example: 'See {0}.' with argument 'x' gives
        // the runs 'See ' (no attribute), 'x' (argument 0) and '.' (no attribute).
        final int limit = it.getRunLimit(MessageFormat.Field.ARGUMENT);

        /* If no chunk run, none remaining. */
        if (limit == 0) break;

        /* Recover the last limit. */
        int prev = pos;

        /* Replace with the latest limit. */
        pos = limit;

        /* Retrieve the argument number. */
        final Object place =
          it.getAttribute(MessageFormat.Field.ARGUMENT);

        /* Validate the argument status. */
        final boolean accept =
          place == null || isStrings[(Integer) place];

        /* Empty the workspace. */
        word.delete(0, word.length());

        /*
         * Go through the characters and fill in the workspace.
         */
        for (int g = limit - prev; g > 0; g--) {
          // Copies exactly limit minus prev characters. ch already holds the run's first
          // character, from first() or from the previous run's last next().
          word.append(ch);
          ch = it.next();
        }

        /* Add an escaped or buffered form. */
        if (accept)
          result.append(escapeHtml(flags, word.toString()));
        else
          result.append(word.toString());
      }

      /* Express the whole deal. */
      return result.toString();
    }

    /**
     * The default escapes only '<', which suits element content.
     */
    public String format(String key, Object... args) {
      return format(EnumSet.of(Utils.Escape.LT), key, args);
    }

    /* ENCODINGS */

    /**
     * Defines the character encoding for this job.
     */
    public String charset = null;

    /**
     * Defines the character encoder from a site label to a byte
     * representation. This should be able to turn any unicode
     * component into a byte stream.
     */
    private final CharsetEncoder encoder;

    /* FRAGMENT RULES */

    private boolean isCompatible(Locale locale) {
      return Utils.isCompatible(spec.locale, locale);
    }

    /* I/O HELPERS */

    private Output openHtml(File dest) throws IOException {
      /* Recover the stream piper if one specified. */
      FileOutputStream fout = null;
      StreamShifter outShift, errShift;

      OutputStream out;

      StreamShifter[] shifters;

      // With a filter, page bytes go to the command's standard input, its standard output is
      // copied into dest, and its standard error goes to System.err. Runtime.exec(String) splits
      // the command on whitespace and starts no shell, so quoting and pipes are not interpreted.
      if (filterCommand != null) {
        /* Create a filter. */
        fout = new FileOutputStream(dest);

        /* Find the filter. */
        final Process filter;
        try {
          filter = Runtime.getRuntime().exec(filterCommand);
        } catch (IOException ex) {
          fout.close();
          throw ex;
        }

        /* Prepare the shifters */

        outShift = new StreamShifter(filter.getInputStream(), fout, true);
        errShift = new StreamShifter(filter.getErrorStream(), System.err);

        /* Start the shifters. */
        outShift.start();
        errShift.start();

        // The shifters travel with the Output.
        shifters = new StreamShifter[] { outShift, errShift, };

        /* List the output. */
        out = filter.getOutputStream();
      } else {
        /* Hook direct. */
        out = new FileOutputStream(dest);

        // Direct output has no shifters.
        shifters = new StreamShifter[] {};
      }

      /* Create a big stream to the substrate. */
      OutputStreamWriter big =
        spec.charset == null ? new OutputStreamWriter(out)
            : new OutputStreamWriter(out, spec.charset);

      /* Recover the actual encoding. */
      if (charset == null) charset = big.getEncoding();

      /* Add these together and ship it. */
      return new Output(new PrintWriter(big), shifters);
    }

    /* DESCRIPTION EXTRACTION */

    private Tag[] descriptionTags(Doc doc) {
      /* Look for a custom summary tag. */
      Tag[] summary = doc.tags("@summary");

      /* Use the inline representation if no tags. */
      if (summary.length > 0) {
        // When an @summary tag exists, the description is its text, then a pause marker, then the
        // ordinary comment text. Example: summary S and body B render as S, pause, B.
        Tag[] stags = summary[0].inlineTags();
        Tag[] itags = doc.inlineTags();
        Tag[] pause = pause(doc);

        /* Use the concatenation of the two. */
        Tag[] result =
          new Tag[stags.length + pause.length + itags.length];
        System.arraycopy(stags, 0, result, 0, stags.length);
        System.arraycopy(pause, 0, result, stags.length,
            pause.length);
        System.arraycopy(itags, 0, result, stags.length
            + pause.length, itags.length);

        return result;
      }

      return doc.inlineTags();
    }

    private Tag[] rawPause(Doc doc) {
      /* Look for a custom pause tag. */
      Tag[] pause = doc.tags("@pause");

      /* Return first pause if valid. */
      if (pause.length > 0) return pause[0].inlineTags();

      /* Go upwards if not already global. */
      if (doc == root) return pause;

      /* Go to class level and try again. */
      if (doc instanceof ProgramElementDoc) {
        ProgramElementDoc elem = (ProgramElementDoc) doc;

        /*
         * Use only class-level if available and actually majorly
         * surrounding.
         */
        Doc cls = elem.containingClass();
        // A top-level class has no containing class, so the climb moves on to its package. A
        // nested class moves to its enclosing class.
        if (cls == null || cls == doc)
          cls = elem.containingPackage();

        return rawPause(cls);
      }

      /* Give up and go globally. */
      return rawPause(root);
    }

    private Tag[] pause(Doc doc) {
      Tag[] pause = rawPause(doc);

      // With no @pause anywhere, falls back to the slice's translated pause heading, wrapped as a
      // synthetic text tag.
      if (pause.length == 0) {
        /* Find the pause message and show it. */
        String message = format("pause");

        return new Tag[] { new SimpleTextTag(root, message) };
      }

      return pause[0].inlineTags();
    }

    /* CONSTRUCT EXTENT */

    public Slice(SliceSpec spec) {
      // spec and spec.charset must be non-null, since the encoder below is built from the charset.
      this.spec = spec;

      assert spec != null;

      assert spec.charset != null;

      encoder = spec.charset.newEncoder();

      ClassLoader classLoader = getClass().getClassLoader();

      // ResourceBundle falls back toward the base Headings bundle when no exact locale match
      // exists, and throws if the base bundle is missing.
      headings =
        ResourceBundle
            .getBundle("UK.ac.obtero.i18n_doclet.Headings",
                spec.locale, classLoader);
    }

    /* GENERATE INDIVIDUAL SITES */

    /**
     * Write the summary page of the package provided.
     * 
     * @param pkg the package to document.
     */
    public void writePackage(PackageDoc pkg) throws IOException,
        InterruptedException {
      /* Let the user know at which place we are. */
      System.out.println(MessageFormat.format(messages
          .getString("making-package"), pkg.name()));

      /* Predict where the page would be. */
      final URI base = getURI(pkg);

      // Any @deprecated tag switches the body class and adds a deprecation entry; only the first
      // tag's text is shown.
      final Tag[] depTags = Utils.deprecatedTags(pkg);

      /* Recover the file to write to. */
      File pageFile = getFile(pkg);
      pageFile.getParentFile().mkdirs();

      final Output output = openHtml(pageFile);
      PrintWriter writer = output.writer;

      // Receives the outcome of writePage's copying thread.
      IOExceptionResult exwrap = new IOExceptionResult();

      /*
       * Write preamble while reserving the final page body.
       */
      PrintWriter[] writers =
        writePage(writer, base, exwrap, "package-page"
            + (depTags.length > 0 ? " deprecated" : ""),
            "packageTitle", pkg.name());

      String title = getTitle(base, pkg);

      /* Finish off the header and start producing the charge. */
      writer = writers[0];
      // The head pipe must be closed before body output starts. The copying thread drains the head
      // to its end first, and until then body text piles up in the body pipe.
      writer.close();
      writer = writers[1];

      /* The header area for page title summary. */
      writer.println("<div id=\"doc-header\">");
      writer.println("<h1>"
          + escapeHtml(getTitle(base, root)) + "</h1>");
      writer.println("<h2>"
          + format("packageHeading", X("<code>"
              + Utils.breakPackage(pkg.name()) + "</code>"))
          + "</h2>");
      writer.println("</div>");

      /* Summarize the attributes. */
      writer.println("<div id=\"doc-summary\">\n"
          + "<dl class=attrs>");

      writer.println("<dt>" + format("packageSummary")
          + "</dt>");
      writer.println("<dd><p>" + firstSentence(pkg, base)
          + "</dd>");

      /* Describe any deprecation notice. */
      if (depTags.length > 0) {
        writer.println("<dt class=\"deprecated-reason\">" + format("deprecation") + "</dt>");
        writer
            .print("<dd class=\"deprecated-reason\"><p>");
        writer.print(resolveTags(depTags[0].inlineTags(),
            base));
        writer.println("</dd>");
      }

      /* List the distribution. */
      writer.println("<dt>"
          + format("containingDistribution") + "</dt>");

      /* Association with owning API. */
      final URI overviewlink =
        Utils.relativize(base, base().resolve(
            overviewCore + typeSuffix));

      /* Show the overview link. */
      writer.println("<dd><a href=\"" + overviewlink
          + "\" title=\"" + escapeHtml(EnumSet.of(Utils.Escape.DQ), title) + "\">"
          + escapeHtml(title) + "</a></dd>");

      describeLastEdit(writer, base, pkg);
      listAuthors(writer, base, pkg);
      listSinces(writer, base, pkg);

      /* Recover the package's classes. */
      ClassDoc[] interfaces = pkg.interfaces();
      ClassDoc[] ordinaries = pkg.ordinaryClasses();
      ClassDoc[] exceptions = pkg.exceptions();
      ClassDoc[] errors = pkg.errors();
      ClassDoc[] enums = pkg.enums();
      AnnotationTypeDoc[] notes = pkg.annotationTypes();

      /* Sort the classes by name. */
      Arrays.sort(interfaces, Utils.DOCSORTER);
      Arrays.sort(ordinaries, Utils.DOCSORTER);
      Arrays.sort(exceptions, Utils.DOCSORTER);
      Arrays.sort(errors, Utils.DOCSORTER);

      /* Show the interfaces. */
      if (interfaces.length > 0) {
        writer.println("<dt>"
            + format("interfaces", interfaces.length)
            + "</dt>");
        writer.println("<dd>");
        writeClassIndex(writer, interfaces, base);
        writer.println("</dd>");
      }

      /* Show the classes. */
      if (ordinaries.length > 0) {
        writer.println("<dt>"
            + format("classes", ordinaries.length) + "</dt>");
        writer.println("<dd>");
        writeClassIndex(writer, ordinaries, base);
        writer.println("</dd>");
      }

      /* Show the enumerations. */
      if (enums.length > 0) {
        writer.println("<dt>"
            + format("enumerations", enums.length) + "</dt>");
        writer.println("<dd>");
        writeClassIndex(writer, enums, base);
        writer.println("</dd>");
      }

      /* Show the exceptions. */
      if (exceptions.length > 0) {
        writer.println("<dt>"
            + format("exceptions", exceptions.length)
            + "</dt>");
        writer.println("<dd>");
        writeClassIndex(writer, exceptions, base);
        writer.println("</dd>");
      }

      /* Show the errors. */
      if (errors.length > 0) {
        writer.println("<dt>"
            + format("errors", errors.length) + "</dt>");
        writer.println("<dd>");
        writeClassIndex(writer, errors, base);
        writer.println("</dd>");
      }

      /* Show the annotations. */
      if (notes.length > 0) {
        writer.println("<dt>"
            + format("annotations", notes.length) + "</dt>");
        writer.println("<dd>");
        writeClassIndex(writer, notes, base);
        writer.println("</dd>");
      }

      writer.println("</dl>\n" + "</div>");

      /* Write out the package description. */
      writer.println("<div id=\"doc-description\">");
      writer.println("<h3>" + format("description")
          + "</h3>");
      writer.println("<p>" + mainText(pkg, base));

      /* Find the see tags that might be pertinent. */
      SeeTag[] sees = pkg.seeTags();

      if (sees.length > 0) {
        writer.println("<h3>" + format("sees", sees.length)
            + "</h3>");
        writer.print(seeList(pkg, base, sees));
      }

      writer.println("</div>");

      writer.close();
      // Closing the body pipe lets the copying thread finish the page and record its outcome,
      // which is checked next.
      exwrap.test();

      output.await();
    }

    /** Expose the class kind link. */
    private void writeClassIndex(PrintWriter writer,
        ClassDoc[] classes, URI base) {
      // Rows alternate starting with even. Each row also gets its list-item kind and, when tagged,
      // a deprecated marker.
      boolean odd = false;

      writer.println("<ul class=\"classes\">");

      for (ClassDoc cls : classes) {
        final Tag[] tags = Utils.deprecatedTags(cls);
        String dep = tags.length > 0 ? " deprecated" : "";

        writer.println("<li class=\""
            + Utils.listItemClass(cls) + " "
            + (odd ? "odd" : "even") + dep + "\">");

        /* Toggle parity. */
        odd = !odd;

        /* Describe in code format the class form. */
        writer.println("<div class=\"col access\"><code>"
            + Utils.listItemModifiers(cls)
            + "</code></div>");

        /* Show a link. */
        writer.println("<div class=\"col name\"><code>"
            + linkType(base, cls, null,
                ContextLevel.OUTERCLASS)
            + typeParams(base, cls, false, true) + "</code></div>");

        writer.print("<div class=\"col desc\"><p>");

        /* Make the reason, if wanted. */
        if (tags.length > 0) {
          writer.print("<span class=\"deprecated-reason\">");
          String label =
            "<strong class=\"deprecated-label\">"
                + format("deprecatedLabel") + "</strong>";
          String desc =
            resolveTags(tags[0].firstSentenceTags(), base);
          writer
              .print(format("deprecatedFormat", X(label),
                  X(desc)));
          writer.println("</span>");
          writer.println("<p><span class=\"deprecated\">");
        }

        writer.print(firstSentence(cls, base));

        if (tags.length > 0) writer.println("</span>");

        writer.println("</div>");
        writer.println("</li>");
      }

      writer.println("</ul>");
    }

    private void writePackageTable(PrintWriter writer, URI base,
        String group, List<? extends PackageDoc> packages) {
      if (packages.isEmpty()) return;

      /*
       * Now list the packages in the specified repertoire. It will
       * also indicate where they live in block.
       */
      writer.println("<tbody>");
      int seq = 0;

      for (PackageDoc pkg : packages) {
        writer.println("<tr class=\""
            + (seq % 2 == 0 ? "odd" : "even") + "\">");
        // Only the first row carries the group header, spanning packages.size() rows. Example:
        // three packages give rowspan 3 and rows labelled odd, even, odd.
        if (seq == 0) {
          writer.print("<th rowspan='" + packages.size()
              + "' valign='top' align='left'>");
          writer.print(escapeHtml(group));
          writer.println("</th>");
        }
        writer.println("<td valign='top' align='right'><code>"
            + linkPackage(base, pkg, null) + "</code></td>");
        writer.println("<td valign='top' align='left'>"
            + firstSentence(pkg, base) + "</td>");
        writer.println("</tr>");
        seq++;
      }

      writer.println("</tbody>");
    }

    private void writePackageIndex(PrintWriter writer, URI base,
        String group, List<? extends PackageDoc> packages) {
      if (packages.isEmpty()) return;

      /* Create a packages header. */
      writer.print("<dt>");
      // A null group means the ungrouped list, titled from the headings bundle.
      if (group != null)
        writer.print(escapeHtml(group));
      else
        writer.print(format("packagesSection"));
      writer.println("</dt>");
      writer.println("<dd>");
      writer.println("<ul class=\"packages\">");

      /*
       * Now list the packages in the specified repertoire. It will
       * also indicate where they live in block.
       */
      boolean odd = false;

      for (PackageDoc pkg : packages) {
        writer.println("<li class=\"" + (odd ? "odd" : "even")
            + "\">");

        /* Show a link. */
        writer.println("<div class=\"name\"><code>"
            + linkPackage(base, pkg, null) + "</code></div>");

        /* Append the description. */
        writer.println("<div class=\"desc\">"
            + firstSentence(pkg, base) + "</div>");

        writer.println("</li>");

        odd = !odd;
      }

      writer.println("</ul>");

      writer.println("</dd>");
    }

    /* COMMON HEADER */

    private PrintWriter[] writePage(PrintWriter out, URI base,
        IOExceptionResult exwrap, String bodyClass,
        String formulaName, Object... formulaArgs) throws IOException {
      /* Recover a tentative title. */
      String title = getTitle(base, root);

      /* Augment the format arguments with the title. */
      if (formulaArgs != null) {
        // The distribution title becomes argument {0} and the caller's arguments shift up by one.
        // Example: writePackage passes 'packageTitle' and the package name, so the pattern sees
        // the title as {0} and the package name as {1}.
        Object[] anotherFormulaArgs =
          new Object[formulaArgs.length + 1];
        System.arraycopy(formulaArgs, 0, anotherFormulaArgs, 1,
            formulaArgs.length);
        anotherFormulaArgs[0] = title;
        formulaArgs = anotherFormulaArgs;
      }

      /* Show the HTML 4.01 preamble header code. */
      out.println("<!DOCTYPE HTML PUBLIC "
          + "\t\"-//W3C//DTD HTML 4.01 Transitional//EN\"\n"
          + "\t\"http://www.w3.org/TR/html4/loose.dtd\">");

      /* Start the HTML element with the slice's language. */
      out.println("<html lang=\""
          + Utils.toHttpLanguageTag(spec.locale) + "\">");

      /* Start the header. */
      out.println("<head>");

      /* Add an indicator of the character encoding. */
      out.println("<meta name=\"HTTP-EQUIV\"\n"
          + "\tcontent=\"Content-type: text/html; charset=" + charset
          + "\">");

      /* Present the page contents. */
      out.print("<title>");
      // When a caller passes no extra arguments, formulaArgs is an empty array rather than null,
      // so a named formula is always used. Only a null formula name falls back to the plain
      // escaped title.
      if (formulaName != null && formulaArgs != null)
        out.print(format(formulaName, formulaArgs));
      else
        out.print(escapeHtml(title));
      out.println("</title>");

      /* Include a link to the navigation information. */
      out.println("<meta name=\"navibar-sitemap-url\"");
      out.println("  content=\""
          + Utils.relativize(base, navibarURI()) + "\">");

      /* Link to the common pages. */
      if (!base.equals(overviewURI())) out.println("<link rel=\"START\" href=\""
          + Utils.relativize(base, overviewURI())
          + "\" title=\""
          + escapeHtml(EnumSet.of(Utils.Escape.DQ), title)
          + "\">");

      // Like START, the BOOKMARK and HELP links are left out of the page they point to.
      if (!base.equals(deprecatedURI())) out
          .println("<link rel=\"BOOKMARK\" href=\""
              + Utils.relativize(base, deprecatedURI())
              + "\" title=\""
              + format(EnumSet.of(Utils.Escape.DQ),
                  "deprecatedLink") + "\">");

      if (!base.equals(helpURI())) out.println("<link rel=\""
          + "HELP\" href=\""
          + Utils.relativize(base, helpURI())
          + "\" title=\""
          + format(EnumSet.of(Utils.Escape.DQ),
              "helpLink") + "\">");

      if (style != null) out
          .println("<link type='text/css' rel=stylesheet href=\"" + style
              + "\">");

      /* Prepare a pair of pipes for communication. */
      PipedReader headPipe = new PipedReader();
      PipedReader bodyPipe = new PipedReader();

      PrintWriter[] writers = new PrintWriter[2];

      // Writer [0] feeds extra head elements and writer [1] feeds the page body. The thread below
      // emits the head, then '</head><body ...>', then the body. Each writer's text therefore
      // stays in its own section, provided [0] is closed before [1] is written to.
      writers[0] = new PrintWriter(new PipedWriter(headPipe));
      writers[1] = new PrintWriter(new PipedWriter(bodyPipe));

      final BufferedReader head =
        new BufferedReader(headPipe);
      final BufferedReader body =
        new BufferedReader(bodyPipe);

      // Runs alongside the caller and owns out, closing it after '</html>'. It reads the head pipe
      // to its end before touching the body pipe. A pipe holds only a small buffer, 1024
      // characters by default, so a caller that writes body text while the head is still open
      // blocks once that buffer fills.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            /* Print the bottled header body. */
            String line;

            while ((line = head.readLine()) != null)
              out.println(line);

            head.close();

            out.println("</head>");

            /* Start the body header. */
            out.println("<body"
                + (bodyClass != null ? " class=\"" + bodyClass
                    + "\"" : "") + ">");

            /* Print the bottled cargo body. */
            while ((line = body.readLine()) != null)
              out.println(line);

            body.close();

            out.println("</body>");

            /* Close off the download. */
            out.println("</html>");
            out.close();
            // Records success. On an IOException, abort records the exception instead.
            exwrap.clear();
          }

          catch (IOException caught) {
            exwrap.abort(caught);
          }

        }
      }).start();

      return writers;
    }

    /* WRITE DEPRECATED LIST */

    private void writeDeprecated(URI base, PrintWriter writer,
        String head, Doc[] docs) {
      // Empty categories produce no heading at all.
      if (docs.length <= 0) return;

      writer.println("\n<h1>"
          + format(head, docs.length) + "</h1>");
      writer.println("<dl class=\"deprecated-list\">");
      // ClassDoc is itself a Type, so classes take the first branch; only packages reach the
      // PackageDoc branch.
      for (Doc doc : docs) {
        writer.println("<dt><code>");

        if (doc instanceof Type)
          writer.println(linkType(base, (Type) doc, null,
              ContextLevel.PACKAGE));

        else if (doc instanceof MemberDoc)
          writer.println(linkMember(base, (MemberDoc) doc, null,
              ContextLevel.PACKAGE, EnumSet.of(HtmlLinkFlag.PARAMS)));

        else if (doc instanceof PackageDoc)
          writer.println(linkPackage(base, (PackageDoc) doc,
              null));

        else
          writer.println("Erk!");

        writer.println("</code></dt>");
        writer.println("<dd class=\"simple-deprecated-reason\"><p>");
        // Every entry came from findDeprecated, which collects only docs with at least one
        // deprecation tag, so index 0 exists.
        Tag tag = Utils.deprecatedTags(doc)[0];
        writer.print(resolveTags(tag.inlineTags(), base));
        writer.println("</dd>");
      }
      writer.println("</dl>");
    }

    private void writeDeprecated() throws IOException,
        InterruptedException {
      /* Announce to user. */
      System.out.println(messages.getString
          ("making-deprecated"));

      /* Predict where the page would be. */
      final URI base = deprecatedURI();

      /* Recover the package title tag. */
      String title = getTitle(base, root);

      /* Open the page file. */
      File pageFile = new File(outputDirectory,
          deprecatedCore + spec.suffix + typeSuffix);

      /* Ensure the output directory is created. */
      outputDirectory.mkdirs();

      final Output output = openHtml(pageFile);
      PrintWriter writer = output.writer;

      IOExceptionResult exwrap = new IOExceptionResult();

      /*
       * Write preamble while reserving the final page body.
       */
      PrintWriter[] writers =
        writePage(writer, base, exwrap, "deprecated-page", "deprecatedTitle");

      /* Finish off the header and start producing the charge. */
      writer = writers[0];
      writer.close();
      writer = writers[1];

      /* The header area. */
      writer.println("<div id=\"doc-header\">");
      writer.println("<h1>"
          + escapeHtml(getTitle(base, root)) + "</h1>");
      writer.println("<h2>" + format("deprecatedHeading")
          + "</h2>");
      writer.println("</div>");

      /* Summarize the attributes. */
      writer.println("<div id=\"doc-summary\">");
      writer.println("<dl class=attrs>");

      /* List the distribution. */
      writer.println("<dt>"
          + format("containingDistribution") + "</dt>");

      /* Association with owning API. */
      writer.println("<dd><a href=\""
          + Utils.relativize(base, base().resolve(
              overviewCore + typeSuffix)) + "\" title=\""
          + escapeHtml(EnumSet.of(Utils.Escape.DQ), title) + "\">"
          + escapeHtml(title) + "</a></dd>");

      writer.println("</dl>");
      writer.println("</div>");

      /* List the deprecations. */
      writer.println("<div id=\"doc-description\">");

      /* Show packages deprecated. */
      writeDeprecated(base, writer, "deprecatedPackages",
          deprecatedPackages);

      /* Show classes deprecated. */
      writeDeprecated(base, writer, "deprecatedClasses",
          deprecatedClasses);

      /* Show interfaces deprecated. */
      writeDeprecated(base, writer, "deprecatedInterfaces",
          deprecatedInterfaces);

      /* Show exceptions deprecated. */
      writeDeprecated(base, writer, "deprecatedExceptions",
          deprecatedExceptions);

      /* Show errors deprecated. */
      writeDeprecated(base, writer, "deprecatedErrors",
          deprecatedErrors);

      /* Show constructors deprecated. */
      writeDeprecated(base, writer, "deprecatedConstructors",
          deprecatedConstructors);

      /* Show methods deprecated. */
      writeDeprecated(base, writer, "deprecatedMethods",
          deprecatedMethods);

      /* Show fields deprecated. */
      writeDeprecated(base, writer, "deprecatedFields",
          deprecatedFields);

      writer.println("</div>");

      /* Clean-up and exit. */
      writer.close();
      exwrap.test();

      output.await();
    }

    /* SITEMAP AND NAVIGATION */

    private void writeNavibarEntry(PrintWriter writer, String id,
        String title, String about, String desc, URI loc) {
      writeNavibarEntry(writer, id, title, about, desc, loc, null, null);
    }

    /**
     * Writes one rdf:Description. A null id marks the sitemap root. dc:identifier appears when
     * there is a location or a title, with a placeholder when only the title exists. inner lists
     * children under map:container, and outer lists them under map:embedded.
     */
    private void writeNavibarEntry(PrintWriter writer, String id,
        String title, String about, String desc, URI loc,
        Iterable<String> inner, Iterable<String> outer) {
      /* Prepare for the pointing. */
      final String pointer =
        id == null ? "urn:sitemap:root" : "banana:" + id;

      /* Start the context. */
      writer.println("  <rdf:Description rdf:about=\"" + pointer
          + "\">");

      /* Name the entity. */
      if (title != null) writer
          .println("    <dc:title>"
              + Utils.escapeHtml(title, null,
                  EnumSet.of(Utils.Escape.LT)) + "</dc:title>");

      /* Describe the entity. */
      if (desc != null) writer
          .println("    <dc:description>"
              + Utils.escapeHtml(desc, null,
                  EnumSet.of(Utils.Escape.LT)) + "</dc:description>");

      /* Qualify the entity. */
      if (about != null) writer
          .println("    <dc:subject>"
              + Utils.escapeHtml(about, null,
                  EnumSet.of(Utils.Escape.LT)) + "</dc:subject>");

      /* Show the location. */
      if (loc != null || title != null)
        writer.println("    <dc:identifier>"
            + (loc == null ? "null:" : Utils.relativize(navibarURI(),
                loc)) + "</dc:identifier>");

      /* Show containers, if any. */
      if (inner != null) {
        writer.println("    <map:container>");
        writer.println("      <rdf:Seq>");
        for (String ident : inner)
          writer.println("        <rdf:li rdf:resource=\"banana:"
              + ident + "\"/>");
        writer.println("      </rdf:Seq>");
        writer.println("    </map:container>");
      }

      /* Show embeds, if any. */
      if (outer != null) {
        writer.println("    <map:embedded>");
        writer.println("      <rdf:Seq>");
        for (String ident : outer)
          writer.println("        <rdf:li rdf:resource=\"banana:"
              + ident + "\"/>");
        writer.println("      </rdf:Seq>");
        writer.println("    </map:embedded>");
      }

      /* End the context. */
      writer.println("  </rdf:Description>");
      writer.println("");
    }

    /* CONSTRUCT NAVIGATION IDENTIFIERS */

    private String navibarKey(PackageDoc pkg) {
      return "package:" + pkg.name();
    }

    private String navibarKey(ClassDoc cls) {
      return "class:" + cls.qualifiedName();
    }

    private String navibarKey(MemberDoc memb) {
      // Key shape is member:<class>:<name>, and executables add one '<type>-<depth>:' per
      // parameter. Example: put(String, int[][]) in a.Map gives
      // 'member:a.Map:put:java.lang.String-0:int-2:'.
      String ident =
        "member:" + memb.containingClass().qualifiedName();

      ident += ':' + memb.name();

      if (memb instanceof ExecutableMemberDoc) {
        ExecutableMemberDoc emb = (ExecutableMemberDoc) memb;

        ident += ':';
        for (Parameter p : emb.parameters()) {
          ident += p.type().qualifiedTypeName();
          // dimension() is '[]' repeated, two characters per array level, so halving its length
          // gives the depth.
          ident += "-" + p.type().dimension().length() / 2;
          ident += ':';
        }
      }

      return ident;
    }

    private List<String> navibarPackageKeys(RootDoc root) {
      final PackageDoc[] packages = root.specifiedPackages();

      List<String> result = new ArrayList<String>(
          packages.length);

      for (PackageDoc pkg : packages)
        result.add(navibarKey(pkg));

      Collections.sort(result);

      return result;
    }

    private List<String> navibarClassKeys(RootDoc root) {
      final ClassDoc[] classes = root.classes();

      List<String> result = new ArrayList<String>(
          classes.length);

      for (ClassDoc cls : classes)
        result.add(navibarKey(cls));

      Collections.sort(result);

      return result;
    }

    /**
     * Order is inner classes, fields, constructors, then methods, each in javadoc's order; unlike
     * the class lists, this one is not sorted.
     */
    private List<String> navibarMemberKeys(ClassDoc cls) {
      ConstructorDoc[] ctors = cls.constructors();
      ClassDoc[] classes = cls.innerClasses();
      FieldDoc[] fields = cls.fields();
      MethodDoc[] methods = cls.methods();

      List<String> result = new ArrayList<String>(
          ctors.length + classes.length + fields.length
              + methods.length);

      for (ClassDoc inner : classes)
        result.add(navibarKey(inner));

      for (FieldDoc field : fields)
        result.add(navibarKey(field));

      for (ConstructorDoc ctor : ctors)
        result.add(navibarKey(ctor));

      for (MethodDoc method : methods)
        result.add(navibarKey(method));

      return result;
    }

    private List<String> navibarClassKeys(PackageDoc pkg) {
      ClassDoc[] classes = pkg.allClasses();

      List<ClassDoc> carry =
        new ArrayList<ClassDoc>(classes.length);

      carry.addAll(Arrays.asList(classes));

      Collections.sort(carry, new Comparator<ClassDoc>() {
        @Override
        public int compare(ClassDoc o1, ClassDoc o2) {
          return o1.name().compareToIgnoreCase(o2.name());
        }

        @Override
        public boolean equals(Object obj) {
          return false;
        }
      });

      List<String> result = new ArrayList<String>(carry.size());

      for (ClassDoc cls : carry)
        result.add(navibarKey(cls));

      Collections.sort(result);

      return result;
    }

    private List<String> navibarRootKeys(RootDoc root) {
      // Each id here is written as its own entry in writeNavibar, so the names must match those
      // calls.
      String[] extras =
          { "overview", "package-list", "class-list",
              "deprecated-list", };

      List<String> result = new ArrayList<String>();

      result.addAll(Arrays.asList(extras));

      return result;
    }

    /**
     * Create and write the navigation index for the records provided.
     * 
     * @throws InterruptedException
     */
    public void writeNavibar() throws IOException, InterruptedException {
      /* Announce to user. */
      System.out.println(messages.getString("making-navibar"));

      /* Predict where the page would be. */
      final URI base = navibarURI();

      /* Open the site file. */
      File siteFile = new File(outputDirectory,
          navibarCore + spec.suffix + navibarSuffix);
      outputDirectory.mkdirs();

      // Always UTF-8, matching the XML declaration, whatever the slice charset.
      final PrintWriter directWriter =
        new PrintWriter(new OutputStreamWriter(
            new FileOutputStream(siteFile), "UTF-8"));

      /* Add the XML header. */
      directWriter.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

      /* Add the standard namespaces. */
      directWriter.println("<rdf:RDF xmlns=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"");
      directWriter.println("     xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"");
      directWriter.println("     xmlns:map=\"http://www.oaklett.org/map/1.0#\"");
      directWriter.println("      xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");

      /* Determine the aggregates. */
      ClassDoc[] classes = root.classes();
      PackageDoc[] packages = root.specifiedPackages();

      /* Show the root entry. */
      writeNavibarEntry(directWriter, null, null, null, null, null,
          navibarRootKeys(root), null);

      /* Show the overview. */
      writeNavibarEntry(directWriter, "overview",
          format("overviewLink"), null, null,
          overviewURI());

      /* Show the deprecated list. */
      writeNavibarEntry(directWriter, "deprecated-list",
          format("deprecatedLink"), null, null, deprecatedURI());

      /* Show the class index. */
      writeNavibarEntry(directWriter, "class-list",
          format("classListLink"), null, null, classListURI(),
          navibarClassKeys(root), null);

      /* Show the package name index. */
      writeNavibarEntry(directWriter, "package-list",
          format("packageListLink"), null, null, null,
          navibarPackageKeys(root), null);

      /* Put together the appelations for output. */
      for (PackageDoc pkg : packages) {
        URI pkgloc = getURI(pkg);

        pkgloc = Utils.relativize(base, pkgloc);

        writeNavibarEntry(directWriter, navibarKey(pkg),
            pkg.name(), null, null, pkgloc, navibarClassKeys(pkg),
            null);
      }

      for (ClassDoc cls : classes) {
        /* Find the location, relative. */
        URI loc = getURI(cls);
        loc = Utils.relativize(base, loc);

        /* Attribute any generic parameters, without bounds, e.g. Map<K,V>. */
        /* Make up the explanation. */
        writeNavibarEntry(directWriter, navibarKey(cls),
            cls.name() + Utils.getTypeParamsString(cls),
            format("packageLink", cls.containingPackage()
                .name()), null, loc, null, navibarMemberKeys(cls));

        // Member entries pass absolute locations; writeNavibarEntry makes them relative to the
        // sitemap.
        for (MethodDoc method : cls.methods()) {
          writeNavibarEntry(directWriter, navibarKey(method),
              method.name() + method.flatSignature(), null, null,
              getURI(method));
        }

        for (FieldDoc field : cls.fields()) {
          writeNavibarEntry(directWriter, navibarKey(field),
              field.name(), null, null, getURI(field));
        }

        for (ConstructorDoc ctor : cls.constructors()) {
          writeNavibarEntry(directWriter, navibarKey(ctor),
              ctor.name() + ctor.flatSignature(), null, null,
              getURI(ctor));
        }
      }

      directWriter.println("</rdf:RDF>");

      directWriter.close();
    }

    /* WRITE OVERVIEW SUMMARY */

    public void writeOverview() throws IOException, InterruptedException {
      /* Announce to user. */
      System.out.println(messages.getString
          ("making-overview"));

      /* Predict where the page would be. */
      final URI base = overviewURI();

      /* Open the page file. */
      File pageFile = new File(outputDirectory,
          overviewCore + spec.suffix + typeSuffix);
      outputDirectory.mkdirs();

      final Output output = openHtml(pageFile);
      PrintWriter writer = output.writer;

      IOExceptionResult exwrap = new IOExceptionResult();

      /*
       * Write preamble while reserving the final page body.
       */
      PrintWriter[] writers =
        writePage(writer, base, exwrap, "overview-page", null);

      /* Finish off the header and start producing the charge. */
      writer = writers[0];
      writer.close();
      writer = writers[1];

      /* The header area. */
      writer.println("<div id=\"doc-header\">");
      writer.println("<h1>"
          + escapeHtml(getTitle(base, root)) + "</h1>");
      writer.println("</div>");

      /* Summarize the attributes. */
      writer.println("<div id=\"doc-summary\">");
      writer.println("<dl class=\"attrs\">");

      /* Write the summary header and description. */
      writer.println("<dt>" + format("overviewSummary")
          + "</dt>");
      writer.println("<dd>" + firstSentence(root, base)
          + "</dd>");

      // Works on a copy, so @group titles resolved for this slice's language never reach
      // globalGroupNames or later slices.
      Map<Object, String> groupNames =
        new HashMap<Object, String>(globalGroupNames);

      // @group titles are resolved per slice and may hold @lang variants. The key is the tag's
      // first word, which @package tags must repeat to join the group.
      for (Tag gtag : root.tags("@group")) {
        StringBuilder word = new StringBuilder();
        Tag[] desc = Utils.spliceWord(gtag.inlineTags(), word);

        /* Resolve the group title. */
        groupNames.put(word.toString(), resolveTags(desc, base,
            null));
      }

      /* Prepare the package name table. */
      PackageDoc[] packages = root.specifiedPackages();

      /* The miscellaneous packages. */
      List<PackageDoc> misc = new ArrayList<PackageDoc>();

      /*
       * Find the packages matching the criteria, to classify.
       */
      Map<Object, List<PackageDoc>> headers =
        new HashMap<Object, List<PackageDoc>>();

      /* Create a header for every known group name. */
      boolean groups = false;
      // Only declared groups get a list here. Every group a package is mapped to must be declared
      // by -group or by an @group tag.
      for (Object group : groupNames.keySet())
        headers.put(group, new ArrayList<PackageDoc>());

      /* Assign the packages to either a header or misc. */
      for (PackageDoc pkg : packages) {
        Object group = packageGroup.get(pkg.name());
        if (group != null) {
          groups = true;
          headers.get(group).add(pkg);
        }

        else
          misc.add(pkg);
      }

      /* Title the remaining packages according to whether groups exist. */
      String miscTitle =
        format(groups ? "miscDistPackages" : "allDistPackages",
            misc.size());
      // A fresh key for each call, so the misc group can never collide with a declared group name
      // or option index.
      Object miscGroup = new Object();
      groupNames.put(miscGroup, miscTitle);
      headers.put(miscGroup, misc);

      // Appended last, so ungrouped packages are listed after every declared group.
      groupSequence.add(miscGroup);

      /* Show the package table if wanted. */
      if (bitOpts.contains(StructFlag.PKG_TABLE)) {
        writer.println("<dt>" + format("index") + "</dt>");
        writer.println("<dd>");
        writer.println("<table class='index classes'>");
        writer.println("<col class='heading'>");
        writer.println("<col class='name'>");
        writer.println("<col class='description'>");

        for (Object group : groupSequence) {
          String name = groupNames.get(group);
          List<PackageDoc> entries = headers.get(group);

          /* Sort the packages. */
          Collections.sort(entries, Utils.DOCSORTER);

          // Declared groups holding no specified package produce no section.
          if (!entries.isEmpty())
            writePackageTable(writer, base, name, entries);
        }

        writer.println("</table>");
        writer.println("</dd>");
      }

      else {
        for (Object group : groupSequence) {
          String name = groupNames.get(group);
          List<PackageDoc> entries = headers.get(group);

          /* Sort the packages. */
          Collections.sort(entries, Utils.DOCSORTER);

          if (!entries.isEmpty())
            writePackageIndex(writer, base, name, entries);
        }
      }

      // Each slice appends its own misc group, so it is taken out again for the next slice.
      groupSequence.remove(miscGroup);

      describeLastEdit(writer, base, root);

      writer.println("</dl>");
      writer.println("</div>");

      /* Write out the overview description. */
      writer.println("<div id=\"doc-description\">");
      writer.println("<h3>" + format("description")
          + "</h3>");

      writer.println("<p>" + mainText(root, base));

      /* Find the see tags that might be pertinent. */
      SeeTag[] sees = root.seeTags();

      if (sees.length > 0) {
        writer.println("<h3>" + format("sees", sees.length)
            + "</h3>");
        writer.print(seeList(root, base, sees));
      }

      writer.println("</div>");

      /*
       * Show the contributors, if any such explicitly asked.
       */
      if (!listedAuthors.isEmpty()) {
        /* Show the contributor header. */
        writer.println("<div id='doc-contributors'>");
        writer.println("<h3>"
            + format("contributors", listedAuthors.size()) + "</h3>");

        /* Start the list of contributors. */
        writer.println("<ul>");

        /* List all the contributors. */
        for (UserData auth : listedAuthors) {
          /* Make the name marker reference. */
          writer.print("<li id='" + auth.ident + "'>");

          /* Write out a user link if given. */
          if (auth.link != null) writer.print("<a href='"
              + escapeHtmlAttr(auth.link.toString()) + "'>");

          /* Name is mandatory. */
          writer.print(resolveTags(auth.name, base));

          /* Finish off the user link. */
          if (auth.link != null) writer.print("</a>");

          writer.println();

          /* Show the address if given. */
          if (auth.address != null) {
            writer.print("<address>");
            writer.print(resolveTags(auth.address, base));
            writer.println("</address>");
          }

          /* Write out the telephone if given. */
          if (auth.telephone != null) {
            writer.print("<address>");
            writer.print(escapeHtml(auth.telephone));
            writer.println("</address>");
          }

          writer.println("</li>");
        }

        writer.println("</ul>");

        /* Finish off the rest. */
        writer.println("</div>");
      }

      writer.println("");

      /* Clean-up and exit. */
      writer.close();
      exwrap.test();

      output.await();
    }

    /* SHOW A LIST OF SEE ITEMS */

    private String seeList(URI base, SeeTag[] sees) {
      return seeList(null, base, sees);
    }

    private String seeList(Doc holder, URI base, SeeTag[] sees) {
      StringBuilder buffer = new StringBuilder();

      buffer.append("<ul class=\"seealso\">\n");

      for (SeeTag see : sees) {
        // desc stays true only for class, member and package references. Quoted titles and raw
        // HTML links have no description part.
        boolean desc = true;

        /* null check is probably not needed. */
        if (see == null) {
          System.err.println(see.position().toString());
          System.err.println("Error: null see in " + holder);

          buffer
              .append("<li title=\""
                  + escapeHtml(EnumSet.of(Utils.Escape.DQ),
                      see.toString()) + "\">Error</li>\n");
          continue;
        }

        buffer.append("<li><p>");

        buffer.append("<span class='link'>");

        MemberDoc memberRef;
        ClassDoc classRef;
        PackageDoc packageRef;
        String text;

        if ((memberRef = see.referencedMember()) != null) {
          buffer.append("<code>");
          buffer.append(linkMember(base, memberRef, null,
              Utils.getContext(holder, memberRef),
              EnumSet.of(HtmlLinkFlag.PARAMS)));

          buffer.append("</code>");
        }

        else if ((classRef = see.referencedClass()) != null) {
          buffer.append("<code>");
          buffer.append(linkType(base, classRef, null,
              Utils.getContext(holder, classRef)));
          buffer.append("</code>");
        }

        else if ((packageRef = see.referencedPackage()) != null) {
          buffer.append("<code>");
          buffer.append(linkPackage(base, packageRef, null));
          buffer.append("</code>");
        }

        else if ((text = see.text()) != null
            && text.startsWith("\"")) {
          // A quoted string is a document title and is printed as is, quotes included.
          buffer.append("<cite>" + text + "</cite>");
          desc = false;
        }

        else if (text.startsWith("<")) {
          // A see text starting with '<' is an HTML link and is copied unescaped.
          buffer.append(text);
          desc = false;
        }

        else {
          System.err.println("Error: no reference to " + see
              + " in " + holder + "\n" + see.position());
          buffer.append(escapeHtml(see.toString()) + "<!-- Error -->");
          desc = false;
        }

        buffer.append("</span>");

        if (see.inlineTags().length < 1) continue;

        /* Show the description if any given. */
        if (desc) {
          buffer.append("<span class='sep'>");
          buffer.append("&#32;&mdash;&#32;");
          buffer.append("</span>");
          buffer.append("<span class='desc'>");
          buffer.append(seeInlineTags(see, base, holder));
          buffer.append("</span>");
        }

        /* Finish off the item entry. */
        buffer.append("</li>\n");
      }

      buffer.append("</ul>\n");

      return buffer.toString();
    }

    /**
     * A see tag's inline text starts with the reference itself, so the first word is dropped.
     * Example: 'Foo#bar(int) the bar method' yields 'the bar method'. A reference with no
     * description yields an empty string.
     */
    private String seeInlineTags(SeeTag see, URI base, Doc holder) {
      /* Find the resolved description. */
      String text = resolveTags(see.inlineTags(), base, holder);

      /* The description should be two words at least. */
      int brk = text.indexOf(' ');
      // A parameter list may hold spaces, so the reference then ends at the space after its ')'.
      int open = text.indexOf('(');
      if (open >= 0 && open < brk) brk = text.indexOf(' ', text.indexOf(')', open));
      if (brk < 0) return "";

      /* Break after first word. */
      return text.substring(brk + 1);
    }

    /* TAG RESOLUTION */

    private String resolveTags(Tag[] tags, URI base) {
      return resolveTags(tags, base, null);
    }

    private String resolveTags(Tag[] tags, URI base, Doc holder) {
      StringBuilder result = new StringBuilder();

      for (Tag tag : tags) {
        String chunk = resolveTag(tag, base, holder);

        if (chunk != null) result.append(chunk);
      }

      return result.toString();
    }

    private String resolveTag(Tag tag, URI base) {
      return resolveTag(tag, base, null);
    }

    private String resolveTag(Tag tag, URI base, Doc holder) {
      // Without an explicit context, references resolve relative to the doc holding the tag. Plain
      // text chunks are returned unescaped, so HTML in comments passes straight through.
      if (holder == null) holder = tag.holder();

      /* Try matches for plain text. */
      if (tag.kind().equals("Text")) return tag.text();

      /* Try matches for literal or code text. */
      if (tag.kind().equals("@literal")
          || tag.kind().equals("@code")) {
        // Both tags escape '<' so the text shows literally; only @code adds the code element.
        String out = escapeHtml(EnumSet.of(Utils.Escape.LT),
            tag.text());

        if (tag.kind().equals("@code")) out = "<code>" + out
            + "</code>";

        return out;
      }

      /* Try matches for see tags. */
      if (tag.kind().equals("@see")) {
        SeeTag see = (SeeTag) tag;

        final MemberDoc dest = see.referencedMember();
        final ClassDoc classDest = see.referencedClass();
        final PackageDoc packDest = see.referencedPackage();

        // The context level is taken from the most specific target: member, else class, else
        // package.
        final ContextLevel ctx =
          Utils.getContext(holder, dest == null ? (classDest == null ? packDest
              : classDest) : dest);

        String label = see.label();

        // A blank label counts as none, so the link helpers print the default qualified name.
        if (label.trim().equals("")) label = null;

        String out;

        if (dest != null)
          /* Resolve member link. */
          out =
            linkMember(base, dest, label, ctx, EnumSet
                .noneOf(HtmlLinkFlag.class));

        else if (classDest != null)
          /* Resolve class link. */
          out = linkType(base, classDest, label, ctx);

        else if (packDest != null)
          /* Resolve package link. */
          out = linkPackage(base, packDest, label);

        else {
          System.err.println("No reference for " + see + "\n"
              + see.position());

          out =
            escapeHtml(see.text()) + "<!-- Error -->";
        }

        /* Dispose as appropriate. */
        if (tag.name().equals("@link")) out =
          "<code>" + out + "</code>";

        // Only {@link} gets code styling. {@linkplain} and block @see labels stay in the
        // surrounding font.
        return out;

      }

      /* Try matches for doc root. */
      if (tag.kind().equals("@docRoot"))
        return ""
            + Utils.relativize(base, base());

      /* Try matches on @lang tag. */
      if (tag.kind().equals("@lang")) {
        StringBuilder buffer = new StringBuilder();
        // The first word is a locale code and the rest is the text. Text for a locale incompatible
        // with this slice resolves to null and is dropped.
        Tag[] body = Utils.spliceWord(tag.inlineTags(), buffer);

        Locale hoped = Utils.getLocale(buffer.toString());

        if (!isCompatible(hoped)) return null;

        return resolveTags(body, base, holder);
      }

      /* Try matches for keyword tabs. */
      if (tag.kind().equals("@keyword")) {
        // Extracts the value from a '$Name: value $' keyword. Example: '$Name: x-1 $' gives 'x-1'.
        // Text with no '$', or with no ':' between the dollars, gives an empty string. A missing
        // closing '$' makes the rest of the text count as the keyword.
        String key = tag.text();

        int brk = key.indexOf('$');
        if (brk < 0) return "";
        int start = brk + 1;

        brk = key.indexOf('$', start);
        if (brk < 0) brk = key.length();

        /* Now, map to the keyword value. */
        key = key.substring(start, brk);

        brk = key.indexOf(':');
        if (brk < 0) return "";

        key = key.substring(brk + 1);

        /* Resolve the key. */
        return key.trim();
      }

      /* Try matches for else tags. */
      if (tag.kind().equals("@else"))
        return resolveTags(tag.inlineTags(), base, holder);

      /* Try matches for the select tag. */
      if (tag.kind().equals("@select")) {
        // Picks the first @lang child that matches this slice, or else the first @else. Text and
        // other children are ignored. @else always resolves and stops the search, so it must come
        // last. Example: {@select {@lang fr ...}{@lang en ...}{@else ...}} shows the en text in an
        // English slice.
        Tag[] inlines = tag.inlineTags();

        /* Prepare to hold the composited value. */
        String out = "";

        for (Tag subtag : inlines) {

          /* Resolve the triplet resolve. */
          String res = resolveTag(subtag, base, holder);

          /* If write wanted, update text with value. */
          if (res != null &&
          /* Pick and choose tags of selection push. */
          (subtag.kind().equals("@lang")
          /* Could replicate the @keyword tag here. */|| subtag.kind().equals("@else"))) {
            // trim drops the whitespace that sits between the child tags.
            out += res.trim();
            break;
          }
        }

        return out;
      }

      /* Try matches for field name. */
      if (tag.kind().equals("@value")) {
        /* Find the annotated field. */
        FieldDoc field = Utils.findField(holder, tag.text());

        String result;

        if (field == null) {
          System.err.println(tag.position().toString());

          System.err.println("No field " + tag.text()
              + " in " + holder);

          result =
              "<span title=\"Error " + tag.text() + "\">"
                  + "&lt;error&gt;" + "</span>";
        }

        /* Check is constant. */

        else {
          // Only compile-time constants have a value. A variable field is reported as an error.
          Object val = field.constantValue();

          if (val == null) {
            System.err.println(tag.position().toString());

            System.err.println("Variable field " + tag.text()
                + " in " + holder);

            result =
                "<span title=\"Error " + tag.text() + "\">"
                    + "&lt;error&gt;" + "</span>";
          }

          else {
            String value = val.toString();

            /* Get the field's value as a string. */
            result =
                "<span title=\""
                    + format(EnumSet.of(Utils.Escape.DQ), "valueOf",
                        field) + "\">" + value + "</span>";
          }
        }

        return result;
      }

      /* Generate spoonerism. */
      String result = " &lt;error " + tag.kind() + "/" + tag.name();

      // Any unrecognised tag is shown as visible '<error kind/name ...>' text with its body still
      // resolved, so unsupported tags appear on the page rather than vanish.
      result += " " + resolveTags(tag.inlineTags(), base, holder);

      result += "&gt; ";

      return result;
    }

    /* DESCRIPTION EXTRACTION */

    private String firstSentence(Doc doc, URI base) {
      List<? extends Doc> docList = Utils.findOriginal(doc);

      return firstSentence(docList, base);
    }

    private String firstSentence(List<? extends Doc> docList, URI base) {
      // Tries the doc itself, then the docs it inherits from, and takes the first non-blank
      // summary. If all are blank, the translated 'unspecified' is used.
      for (Doc doc : docList) {
        /* Resolve the first sentence tags. */
        Tag[] tags = Utils.summaryOrFirstSentenceTags(doc);
        String desc = resolveTags(tags, base);

        if (!desc.trim().equals("")) return desc;
      }

      /* Use the placeholder value. */
      return format("unspecified");
    }

    private String mainText(Doc doc, URI base) {
      List<? extends Doc> docList = Utils.findOriginal(doc);

      return mainText(docList, base);
    }

    private String mainText(List<? extends Doc> docList, URI base) {
      // Same fallback as firstSentence, using the full description tags.
      for (Doc doc : docList) {
        /* Resolve the provided tags. */
        String desc = resolveTags(descriptionTags(doc), base);

        if (!desc.trim().equals("")) return desc;
      }

      /* Use the placeholder value. */
      return format("unspecified");
    }

    /* SHOW DATABITS */

    private boolean writeAnnDesc(PrintWriter writer, URI base,
        AnnotationDesc desc) {
      /* Only show documented annotations. */

      AnnotationTypeDoc kind = desc.annotationType();
      AnnotationDesc[] notes = kind.annotations();

      /* Check for the meta annotation annotation. */
      boolean show = false;

      // Only annotation types meta-annotated with java.lang.annotation.Documented are shown. A
      // false return tells callers to skip the separator.
      for (AnnotationDesc note : notes)
        if (note.annotationType().qualifiedName().equals(
            "java.lang.annotation.Documented")) {
          show = true;
          break;
        }

      if (!show) return false;

      /* Mark the notation. */
      writer.print("@");

      /* Describe the type. */
      writer.print(linkType(base, kind, null,
          ContextLevel.OUTERCLASS));

      /* Describe any parameters associated. */
      AnnotationDesc.ElementValuePair[] args = desc.elementValues();

      if (args.length > 0) {
        writer.print("(");

        /* List all the pairs. */
        String brk = "";

        // Elements print as name=value, comma-separated with no space.
        for (AnnotationDesc.ElementValuePair arg : args) {
          writer.print(brk);
          brk = ",";

          writer.print(linkMember(base, arg.element(), null,
              ContextLevel.MEMBER, EnumSet.noneOf(HtmlLinkFlag.class)));
          writer.print("=");

          writeAnnValue(writer, base, arg.value());
        }

        writer.print(")");
      }

      return true;
    }

    private void writeAnnValue(PrintWriter writer, URI base,
        AnnotationValue val) {
      Object value = val.value();

      // Array values recurse inside braces and strings are quoted. Enum constants link to their
      // field, and nested annotations recurse. Anything else, such as numbers or class literals,
      // prints through toString.
      if (value instanceof AnnotationValue[]) {
        writer.print("{");
        AnnotationValue[] array = (AnnotationValue[]) value;

        /* List all the values. */
        String brk = "";

        for (AnnotationValue atom : array) {
          writer.print(brk);
          brk = ",";

          writeAnnValue(writer, base, atom);
        }

        writer.print("}");
        return;
      }

      if (value instanceof String) {
        writer.print("\"" + value + "\"");
        return;
      }

      if (value instanceof FieldDoc) {
        FieldDoc field = (FieldDoc) value;

        writer.print(linkMember(base, field, null,
            ContextLevel.MEMBER, EnumSet.noneOf(HtmlLinkFlag.class)));
        return;
      }

      if (value instanceof AnnotationDesc) {
        AnnotationDesc desc = (AnnotationDesc) value;

        writeAnnDesc(writer, base, desc);

        return;
      }

      /* It's likely a regurgitated reference. */
      writer.print(value.toString());
    }

    /**
     * Write out the full description of a member.
     */
    private void writeMember(PrintWriter writer, MemberDoc memb,
        URI base) {
      // membList starts with memb. Any further entries are the members it overrides; they feed
      // both the description fallback and the override list.
      List<? extends MemberDoc> membList = Utils.findOriginal(memb);

      /* Target the member. */
      ConstructorDoc ctor = (memb.isConstructor() ? (ConstructorDoc) memb : null);
      // An annotation type element is a MethodDoc, so it is handled as a method, with a return
      // type and a return section.
      MethodDoc method = (memb.isMethod() ? (MethodDoc) memb
          : (memb.isAnnotationTypeElement() ? (AnnotationTypeElementDoc) memb
              : null));
      FieldDoc field = (memb.isField() ? (FieldDoc) memb
          : (memb.isEnumConstant() ? (FieldDoc) memb : null));
      // Every non-field member passed here is a constructor, method or annotation element, all of
      // them executable. Any other kind would fail this cast.
      ExecutableMemberDoc emb =
        (field == null ? (ExecutableMemberDoc) memb : null);
      AnnotationTypeElementDoc elem = (memb
          .isAnnotationTypeElement() ? (AnnotationTypeElementDoc) memb
          : null);

      String neutralIdent = Utils.getPortableFragment(memb);
      String fragment = Utils.getFragment(memb);

      // Links inside this entry are made relative to the member's own fragment. A link back to
      // this member then resolves to the same URI and is written as plain text.
      URI location = base.resolve('#' + neutralIdent);

      writer.println("<li" + idTag(neutralIdent)
          + " class=\"" + Utils.listItemClass(memb) + "\">");

      // The id uses the portable fragment. When the classic fragment differs, an extra named
      // anchor is written so links built with either scheme land here.
      if (!neutralIdent.equals(fragment)) {
        writer.println(nameTag(fragment));
      }

      writer.print("<h4 class=\"heading\"><code>"
          + Utils.breakName(memb.name()));

      // A zero-width space before '(' gives the browser a place to wrap long signatures without
      // showing a character.
      if (emb != null) {
        /* Help with the breaking, for wide parameters. */
        writer.print('\u200b');

        writer.print("(");

        String brk = "";

        Parameter[] args = emb.parameters();

        for (Parameter arg : args) {
          Type argType = arg.type();

          writer.print(brk
              + Utils.breakPackage(Utils.breakName(argType
                  .typeName())));

          brk = ", ";

          // For varargs the last '[]' is replaced by '...'. Example: a String[]... parameter has
          // dimension '[][]' and prints as '[]...'.
          if (arg == args[args.length - 1] && emb.isVarArgs())
            /* Last var-arg is variable. */
            writer.print(argType.dimension().substring(2)
                + "...");
          else
            writer.print(argType.dimension());
        }

        writer.print(")");
      }

      writer.println("</code></h4>");

      /* Set up a definition list. */
      writer.println("<dl class=\"aspects\">");

      /* Describe the pops. */
      String padding = "";

      if (emb != null) {
        /* Find the length of the name. */
        char[] pchars = new char[memb.name().length() + 1];
        Arrays.fill(pchars, ' ');
        padding = new String(pchars);
      }

      /* Write the declaration and description. */
      writer.println("<dt>" + format("declaration") + "</dt>");
      writer.print("<dd><pre>");
      for (AnnotationDesc note : memb.annotations())
        if (writeAnnDesc(writer, location, note))
          writer.print("\n");

      writer.print("<span class=\"mods\"><!-- -->"
          + Utils.listItemModifiers(memb) + "</span>");

      /* Drop in the print parameters. */
      if (emb != null) {
        TypeVariable[] parms = emb.typeParameters();

        // Prints bounded type parameters such as '<T extends Comparable<T>>'. Multiple bounds are
        // comma-separated here.
        if (parms.length > 0) {
          writer.print("<span class=\"generics\">");

          writer.print("&lt;");
          String brk = "";

          for (TypeVariable par : parms) {
            writer.print(brk);
            brk = ", ";

            writer.print(par.typeName());

            Type[] bounds = par.bounds();

            if (bounds.length > 0) {
              writer.print(" extends");
              String boundSep = " ";

              for (Type bound : bounds) {
                writer.print(boundSep);
                boundSep = ", ";
                writer.print(linkType(location, bound, null,
                    ContextLevel.OUTERCLASS));
              }
            }
          }

          writer.print("&gt;");

          writer.print("</span> ");
        }
      }

      // Constructors have neither a return type nor a field type, so nothing is printed before the
      // name.
      if (method != null || field != null)
        writer
            .print("<span class=\"type\">"
                + linkType(location, method != null ? method
                    .returnType() : field.type(), null,
                    ContextLevel.OUTERCLASS)
                + "</span>");
      writer
          .print("\n<strong class=\"name\">"
              + linkMember(location, memb, null,
                  ContextLevel.MEMBER, EnumSet
                      .noneOf(HtmlLinkFlag.class))
              + "</strong>");

      if (emb != null) {

        String brk = "(";
        Parameter[] args = emb.parameters();

        for (Parameter arg : args) {
          writer.print(brk);
          brk = ",\n";
          writer.print(linkType(location, arg.type(),
              null, ContextLevel.OUTERCLASS, arg == args[args.length - 1]
                  && emb.isVarArgs())
              + " " + arg.name());
        }

        writer.print(args.length == 0 ? "()" : ")");
      }

      /* Finish off the pre-formatted listing. */
      writer.println("</pre></dd>");

      /* Write the precise description. */
      writer.println("<dt>" + format("description") + "</dt>");
      writer.println("<dd><p>"
          + mainText(membList, location) + "</dd>");

      /* Write the parameter list. */
      if (emb != null) {
        ParamTag[] tags = emb.paramTags();
        if (tags.length > 0) {
          writer
              .println("<dt>"
                  + format("parameters", tags.length) + "</dt>");
          writer.println("<dd><dl class=\"paramlist\">");
          for (ParamTag tag : tags) {
            writer.println("<dt><code>" + tag.parameterName()
                + "</code></dt>");
            writer.println("<dd><p>"
                + resolveTags(tag.inlineTags(), location) + "</dd>");
          }
          writer.println("</dl></dd>");
        }
      }

      /* Write out the return value. */
      if (method != null) {
        /* Write out the return information. */
        Tag[] returns = memb.tags("@return");
        if (returns.length > 0) {
          writer.println("<dt>" + format("returnValue") + "</dt>");
          writer.println("<dd><p>"
              + resolveTags(returns[0].inlineTags(), location)
              + "</dd>");
        }
      }

      /* Write out the default value if applicable. */
      if (elem != null && elem.defaultValue() != null) {
        AnnotationValue dval = elem.defaultValue();

        writer.println("<dt>" + format("defaultValue")
            + "</dt>");
        writer.println("<dd><pre>");
        writeAnnValue(writer, base, dval);
        writer.println("</pre></dd>");
      }

      /* Write out the throws list. */
      if (emb != null) {
        ThrowsTag[] thrown = emb.throwsTags();
        if (thrown.length > 0) {
          writer.println("<dt>"
              + format("throws", thrown.length) + "</dt>");
          writer.println("<dd><dl class=\"throwslist\">");
          for (ThrowsTag tag : thrown) {
            writer.print("<dt class=throws><code>");

            if (tag.exception() == null) {
              writer.print(escapeHtml(tag.exceptionName()));
              writer.print("<!-- Error -->");

              System.err.println("Exception "
                  + tag.exceptionName() + "not found at:\n"
                  + tag.position());
            } else
              writer.print(linkType(location, tag.exception(),
                  null, ContextLevel.OUTERCLASS));

            writer.println("</code></dt>");

            writer.println("<dd class=throws><p>"
                + resolveTags(tag.inlineTags(), location) + "</dd>");

          }

          writer.println("</dl></dd>");
        }
      }

      /* Write out the override list. */
      if (method != null && membList.size() > 1) {
        writer.println("<dt>"
            + format("overrides", membList.size()) + "</dt>");
        writer.print("<dd><ul>");

        // Skips memb itself; only the remaining entries are overridden members.
        Iterator<? extends MemberDoc> iter = membList.iterator();

        /* Skip primordial entry. */
        iter.next();

        while (iter.hasNext()) {
          MemberDoc parent = iter.next();

          writer.println("<li><code>"
              + linkMember(location, parent, null, ContextLevel.OUTERCLASS,
                  EnumSet.noneOf(HtmlLinkFlag.class))
              + "</code></li>");

        }

        writer.print("</ul></dd>");
      }

      /* Write out the since list. */
      Tag[] sinces = memb.tags("@since");
      if (sinces.length > 0) {
        writer.println("<dt>"
            + format("sinces", sinces.length) + "</dt>");
        writer.println("<dd><ul>");
        for (Tag tag : sinces) {
          writer.println("<li>"
              + resolveTags(tag.inlineTags(), location)
              + "</li>");
        }
        writer.println("</ul></dd>");
      }

      /* Write out the see list. */
      SeeTag[] sees = memb.seeTags();
      if (sees.length > 0) {
        writer.println("<dt>"
            + format("sees", sees.length) + "</dt>");
        writer.println("<dd>" + seeList(memb, location, sees)
            + "</dd>");
      }

      writer.println("</dl>");

      writer.println("</li>");
    }

    private String typeParams(URI base, ProgramElementDoc elem,
        boolean lineBreaks) {
      return typeParams(base, elem, lineBreaks, false);
    }

    /**
     * Compact mode prints the names only, separated by a comma and a zero-width space. lineBreaks
     * mode puts each parameter on its own line, with bounds joined by ' &amp; '. elem must be a
     * ClassDoc or an ExecutableMemberDoc.
     */
    private String typeParams(URI base, ProgramElementDoc elem,
        boolean lineBreaks, boolean allowBreak) {
      TypeVariable[] parms =
        elem instanceof ClassDoc ? ((ClassDoc) elem).typeParameters()
            : ((ExecutableMemberDoc) elem).typeParameters();

      /* Check for parameters to write. */
      if (parms.length == 0) return "";

      StringBuilder out = new StringBuilder();

      /* Offer a break for very wide parameters. */
      if (allowBreak) out.append('\u200b');

      out.append("&lt;");
      String brk = "";
      for (TypeVariable par : parms) {
        out.append(brk);
        brk = lineBreaks ? ",\n " : ",\u200b";

        out.append(par.typeName());

        /* Write out the type variable details. */
        if (lineBreaks) {
          String boundSep = " extends ";
          for (Type bound : par.bounds()) {
            out.append(boundSep);
            boundSep = " &amp; ";
            out.append(linkType(base, bound, null,
                ContextLevel.OUTERCLASS));
          }
        }
      }
      out.append("&gt;");

      return out.toString();
    }

    private ParamTag getTag(ParamTag[] tags, TypeVariable var) {
      String name = var.typeName();

      for (ParamTag tag : tags)
        if (tag.parameterName().equals(name)) return tag;

      return null;
    }

    /* WRITE INTERNAL AREAS */

    private void listAncestry(PrintWriter writer, URI base,
        ClassDoc cls) {
      /* List the superclass linked list. */
      writer.println("<dt>" + format("ancestry") + "</dt>");
      writer.println("<dd><ul class=\"classes\">");

      Type superType = cls.superclassType();

      // Follows superclass types up to java.lang.Object, whose superclass is null. Only classes
      // reach this method.
      while (superType != null) {
        writer.println("<li><code>"
            + linkType(base, superType, null, Utils.getContext(cls, superType
                .asClassDoc())) + "</code></li>");
        superType = superType.asClassDoc().superclassType();
      }

      writer.println("</ul></dd>");
    }

    private void listSubclasses(PrintWriter writer, URI base,
        ClassDoc cls) {
      ClassDoc[] subs = getSubclasses(cls);

      if (subs.length > 0) {
        writer.println("<dt>" + format("subclasses", subs.length)
            + "</dt>");
        writer.print("<dd>");
        String brk = "";

        for (ClassDoc sub : subs) {
          writer.print(brk + "<code>"
              + linkType(base, sub, null, ContextLevel.OUTERCLASS)
              + "</code>");
          brk = ",\n";
        }

        writer.println("</dd>");
      }
    }

    private void describeLastEdit(PrintWriter writer, URI base,
        Doc doc) {
      /* Recover the last edit tags. */
      Tag[] tags = doc.tags("@lastedit");

      /* Do nothing if user has not registered any. */
      if (tags.length <= 0) return;

      /* Make the markup. */
      writer.println("<dt>" + format("lastedit") + "</dt>");
      writer.print("<dd>");

      /* Show all the edits. */
      String sep = "";

      for (Tag tag : tags) {
        writer.println("<p>"
            + resolveTags(tag.inlineTags(), base));

        @SuppressWarnings("unused")
        String brk = sep;
        brk = "\n<hr>\n";
      }

      writer.println("</dd>");
    }

    private void listAuthors(PrintWriter writer, URI base,
        Doc doc) {
      listAuthors("@author", "authors", writer, base, doc);
    }

    private void listAuthors(String tag, String title,
        PrintWriter writer, URI base, Doc doc) {
      Tag[] tags = doc.tags(tag);

      if (tags.length <= 0) return;

      /* Express internal links as being on-page. */
      final URI authref =
        Utils.relativize(base, base().resolve(
            overviewCore + typeSuffix));

      /* Enumerate all contributors. */
      writer.println("<dt>" + format(title, tags.length)
          + "</dt>");
      writer.print("<dd>");

      /* Show all the authors. */
      String sep = "";
      // The separator comes from the headings bundle and is printed before every author but the
      // first.
      for (Tag auth : tags) {
        writer.print(sep);
        sep = format("authorSep");

        /* Find the author in the repository. */
        String alias = resolveTags(auth.inlineTags(), base);
        // Authors are looked up by the resolved tag text. An @author entry therefore gets a name
        // and link only if it equals an address or alias from the @p tags exactly.
        UserData data = authorData.get(alias);

        if (data == null) {
          writer.print(alias);
          continue;
        }

        /* Get the link, possibly in-site. */
        URI link = data.link;
        // A credited author links to their entry in the overview's contributor list, which takes
        // the place of any @plink address.
        if (listedAuthors.contains(data)) link =
          authref.resolve("#" + data.ident);

        if (link != null) writer.print("<a href='"
            + escapeHtmlAttr(link.toString()) + "'>");

        /* Find the writable author name. */
        writer.print(resolveTags(data.name, base));

        if (link != null) writer.print("</a>");
      }

      writer.println("</dd>");
    }

    private void listSubinterfaces(PrintWriter writer, URI base,
        ClassDoc cls) {
      ClassDoc[] subs = getImplementations(cls, true);

      if (subs.length > 0) {
        writer.println("<dt>"
            + format("subinterfaces", subs.length) + "</dt>");
        writer.print("<dd>");
        String brk = "";

        for (ClassDoc sub : subs) {
          writer.print(brk + "<code>"
              + linkType(base, sub, null, ContextLevel.OUTERCLASS)
              + "</code>");
          brk = ",\n";
        }

        writer.println("</dd>");
      }
    }

    private void
        listImplementations(PrintWriter writer, URI base,
            ClassDoc cls) {
      ClassDoc[] impls = getImplementations(cls, false);

      if (impls.length > 0) {
        writer.println("<dt>"
            + format("impls", impls.length) + "</dt>");
        writer.print("<dd>");
        String brk = "";

        for (ClassDoc sub : impls) {
          writer.print(brk + "<code>"
              + linkType(base, sub, null, ContextLevel.OUTERCLASS)
              + "</code>");
          brk = ",\n";
        }

        writer.println("</dd>");
      }
    }

    private void listSuperinterfaces(PrintWriter writer, URI base,
        ClassDoc cls) {
      Type[] intfs = cls.interfaceTypes();

      if (intfs.length > 0) {
        /* List as implemented or extended. */
        if (cls.isClass())
          writer.println("<dt>"
              + format("impleds", intfs.length) + "</dt>");
        else
          writer.println("<dt>"
              + format("inheriteds", intfs.length) + "</dt>");

        writer.println("<dd><ul class=\"classlist\">");
        for (Type intf : intfs)
          writer.println("<li><code>"
              + linkType(base, intf, null, ContextLevel.OUTERCLASS)
              + "</code></li>");
        writer.println("</ul></dd>");
      }
    }

    private void listTypeParameters(PrintWriter writer, URI base,
        ClassDoc cls) {
      TypeVariable[] parms = cls.typeParameters();

      ParamTag[] tags = cls.typeParamTags();

      if (parms.length > 0) {
        writer.println("<dt>"
            + format("typeParams", parms.length) + "</dt>");
        writer.print("<dd>");
        writer.print("<dl class=\"typeParams\">");
        for (TypeVariable par : parms) {
          // 'param-T' ids give each type parameter an anchor that links can target.
          writer.print("<dt id=\"param-" + par.typeName()
              + "\"><code>");
          writer.print(par.typeName());

          Type[] bounds = par.bounds();

          /* Show the bounds, if any such. */
          String boundSep = " extends ";
          for (Type bound : bounds) {
            writer.print(boundSep);
            boundSep = " &amp; ";
            writer.print(linkType(base, bound, null,
                ContextLevel.OUTERCLASS));
          }

          writer.println("</code></dt>");
          ParamTag tag = getTag(tags, par);

          writer.print("<dd>");
          if (tag != null)
            writer.print(resolveTags(tag.inlineTags(), base,
                cls));
          else
            writer.print(headings.getString("unspecified"));

          writer.println("</dd>");
        }
        writer.println("</dl></dd>");
      }
    }

    private void listMemberIndex(PrintWriter writer, URI base,
        ClassDoc cls) {
      /* A collection of all the inherited members. */
      List<MemberDoc> members = new ArrayList<MemberDoc>();

      // Methods come from the whole inheritance chain of the class kind; fields are added in both
      // cases.
      if (cls.isInterface())
        Utils.addAllInterfaceMethods(cls, members);
      else
        Utils.addAllClassMethods(cls, members);

      /* Include all the fields too. */
      Utils.addAllFields(cls, members);

      /* Sort them for readability. */
      Collections.sort(members);

      /* There's something to show if there's anything to show. */
      if (members.size() > 0) {
        writer.println("<h3 id=\"member-index\">"
            + format("memberIndex") + "</h3>");
        writer.println("<ul class=\"memberlist\">");

        for (MemberDoc member : members) {
          /* Start the header. */
          writer.print("<li class=\"");

          if (member.isMethod())
            writer.print("method");
          else if (member.isEnum())
            writer.print("enum");
          else if (member.isClass())
            writer.print("class");
          else if (member.isInterface())
            writer.print("interface");
          else if (member.isField())
            writer.print("field");
          else if (member.isEnumConstant())
            writer.print("const");

          writer.print("\">");

          /* Write the reference link. */
          XString memberLink =
            X("<code>"
                + linkMember(base, member, null,
                    ContextLevel.MEMBER, EnumSet
                        .noneOf(HtmlLinkFlag.class))
                + "</code>");
          XString ownerLink = null;

          /*
           * If referencing from another class, write owner. The
           * difference varies according to engagement.
           */
          String keySuffix = "";
          // Members inherited from another class use the 'From' variant of the key, e.g.
          // indexMethodFrom, whose pattern receives the owner as {1}. Otherwise {1} is null.
          if (!member.containingClass().equals(cls)) {
            ownerLink = X("<code>"
                    + linkType(base, member
                    .containingClass(), null, ContextLevel.OUTERCLASS)
                    + "</code>");
            keySuffix = "From";
          }

          if (member.isMethod())
            writer.print(format("indexMethod" + keySuffix, memberLink, ownerLink));
          else if (member.isEnum())
            writer.print(format("indexEnum" + keySuffix, memberLink, ownerLink));
          else if (member.isClass())
            writer.print(format("indexClass" + keySuffix, memberLink, ownerLink));
          else if (member.isInterface())
            writer.print(format("indexInterface" + keySuffix, memberLink, ownerLink));
          else if (member.isField())
            writer.print(format("indexField" + keySuffix, memberLink, ownerLink));
          else if (member.isEnumConstant())
            writer.print(format("indexConst" + keySuffix, memberLink, ownerLink));

          /* Finish off the list. */
          writer.println("</li>");
        }

        writer.println("</ul>");
      }
    }

    private void showTemplate(PrintWriter writer, URI base,
        ClassDoc cls) {
      /* The operation list. */
      List<MethodDoc> oplist = new ArrayList<MethodDoc>();

      /* Add all the class methods. */
      Utils.addInheritedInterfaceMethods(cls, oplist);

      MethodDoc[] ops =
        oplist.toArray(new MethodDoc[0]);

      /* Rebuild the import table. */
      HashMap<ClassDoc, Set<ClassDoc>> imports =
        new HashMap<ClassDoc, Set<ClassDoc>>();
      Utils.makeImport(imports, cls);
      Utils.makeImports(imports, ops);

      /* Eliminate imports from the list. */
      Set<ClassDoc> shortNames =
        Utils.eliminateImports(imports);

      writer.println("<h3 id=\"template-impl\">"
          + format("template") + "</h3>");
      writer.println("<pre>");
      List<ClassDoc> imps = new ArrayList<ClassDoc>(shortNames);
      Collections.sort(imps);
      // java.lang types need no import and are skipped.
      for (ClassDoc imp : imps) {
        /*
         * Don't show import for package qualifier for compact
         * interface.
         */
        if (imp.containingPackage().name()
            .equals("java.lang")) continue;

        writer.println("import " + imp.qualifiedName() + ";");
      }

      writer.println();
      // Builds a skeleton class named MyNewClass that implements the interface, with every method
      // throwing UnsupportedOperationException.
      writer.println("class MyNewClass"
          + escapeHtml(Utils.shortTypeParameters(shortNames, cls)));
      writer.println("    implements "
          + escapeHtml(Utils.shortPName(shortNames, cls)
              + Utils.shortTypeParameters(shortNames, cls))
          + " {");

      String methodSep = "";

      for (MethodDoc op : ops) {
        writer.print(methodSep);
        methodSep = "\n";

        String head =
          "  public "
              + escapeHtml(Utils.shortTypeParameters(shortNames, op))
              + escapeHtml(Utils.shortPName(shortNames, op.returnType())) + " "
              + op.name() + "(";
        writer.print(head);

        // Continuation lines line up under the first parameter. Example: head '  public void run('
        // is 18 characters, so later parameters are indented 18 spaces.
        char[] fill = new char[head.length()];
        Arrays.fill(fill, ' ');
        String indent = new String(fill);

        String brk = "";

        Parameter[] args = op.parameters();
        for (Parameter arg : args) {
          writer.print(brk);
          brk = ",\n" + indent;
          writer.print(escapeHtml(Utils.shortPName(shortNames, arg
              .type())));
          if (arg == args[args.length - 1] && op.isVarArgs()) {
            /* Write out the real type. */
            writer.print(arg.type().dimension().substring(2));
            /* Announce that this is a varargs entry. */
            writer.print("...");
          } else
            writer.print(arg.type().dimension());
          writer.print(" " + arg.name());
        }

        writer.print(")");

        ClassDoc[] thrs = op.thrownExceptions();
        if (thrs.length > 0) {
          writer.print("\n    throws ");
          brk = "";
          for (ClassDoc thr : thrs) {
            writer.print(brk);
            brk = ",\n           ";
            writer.print(escapeHtml(Utils.shortPName(
                shortNames, thr)));
          }
        }

        /* Finish off the signature with terminal code. */
        writer.println(" {");
        writer
            .println("    throw new UnsupportedOperationException();");
        writer.println("  }");
      }

      writer.println("}");
      writer.println("</pre>");
    }

    private void listSinces(PrintWriter writer, URI base,
        Doc doc) {
      Tag[] sinces = doc.tags("@since");
      if (sinces.length > 0) {
        writer.println("<dt>"
            + format("sinces", sinces.length) + "</dt>");
        writer.println("<dd><ul>");
        for (Tag tag : sinces)
          writer.println("<li>"
              + resolveTags(tag.inlineTags(), base) + "</li>");
        writer.println("</ul></dd>");
      }
    }

    private void
        listEnumConstants(PrintWriter writer, URI base,
            ClassDoc cls) {
      if (!cls.isEnum()) return;

      FieldDoc[] consts = cls.enumConstants();

      writer.println("<dt>"
          + format("enumConsts", consts.length) + "</dt>");
      writer.println("<dd><ul class=\"fields consts decls public\">");

      for (FieldDoc constant : consts)
        describeFieldList(writer, base, constant);

      writer.println("</ul></dd>");
    }

    private void listAnnElements(PrintWriter writer, URI base,
        ClassDoc cls) {
      /* Filter out other non-interesting classes. */
      if (!(cls instanceof AnnotationTypeDoc)) return;

      AnnotationTypeDoc noted = (AnnotationTypeDoc) cls;

      /* Be paranoid. */
      if (noted == null) {
        if (cls.isAnnotationType()) System.err.println("Error *****"
            + cls.getClass());
        return;
      }

      /* Prepare the elements. */
      AnnotationTypeElementDoc[] elems = noted.elements();

      /* Segment the elements into the required and optional. */
      int req = 0;

      // Elements without a default are required and the rest are optional. This count sizes both
      // arrays, so the two fill tests must stay exact complements.
      for (AnnotationTypeElementDoc elem : elems)
        if (elem.defaultValue() == null) req++;

      if (req > 0) {
        AnnotationTypeElementDoc[] required =
          new AnnotationTypeElementDoc[req];

        /* Copy the required elements. */
        req = 0;
        for (AnnotationTypeElementDoc elem : elems)
          if (elem.defaultValue() == null) required[req++] = elem;

        /* Sort the required elements. */
        Arrays.sort(required);

        /* List the required elements. */
        writer.println("<dt>"
            + format("requiredElements", required.length) + "</dt>");
        writer.println("<dd><ul class=\"elements required decls public\">");
        for (AnnotationTypeElementDoc elem : required)
          describeAnnElement(writer, base, elem);
        writer.println("</ul></dd>");
      }

      if (elems.length - req > 0) {
        AnnotationTypeElementDoc[] optional =
          new AnnotationTypeElementDoc[elems.length - req];

        /* Copy the optional elements. */
        req = 0;
        for (AnnotationTypeElementDoc elem : elems)
          if (elem.defaultValue() != null) optional[req++] = elem;

        /* Sort the optional elements. */
        Arrays.sort(optional);

        /* List the optional elements. */
        writer.println("<dt>"
            + format("optionalElements", optional.length) + "</dt>");
        writer.println("<dd><ul class=\"elements optional decls public\">");
        for (AnnotationTypeElementDoc elem : optional)
          describeAnnElement(writer, base, elem);
        writer.println("</ul></dd>");
      }
    }

    private void describeAnnElement(PrintWriter writer, URI base,
        AnnotationTypeElementDoc elem) {
      writer.print("<li class=\"public\">"
          + "<div class=\"decl\"><pre>");

      if (!elem.isEnumConstant()) writer.print("<span class=\"type\">"
          + linkType(base, elem.returnType(), null, ContextLevel.CLASS)
          + "</span> ");

      writer
          .print("<span class=\"sig\"><strong class=\"name\">"
              + linkMember(base, elem, null, ContextLevel.MEMBER,
                  EnumSet.of(HtmlLinkFlag.PARAMS)));
      writer.println("</strong></span></pre></div>");

      /* Show the description, if any. */
      writer.println("<div class=\"desc\"><p>"
          + firstSentence(elem, base) + "</div></li>");
    }

    /* SHOW UML CONTENTS */

    private void writeClass(ClassDoc cls) throws IOException,
        InterruptedException {
      /* Let the user know at which place we are. */
      System.out.println(MessageFormat.format(messages
          .getString("making-class"), cls
          .qualifiedName()));

      /* Predict where the page would be. */
      final URI base = getURI(cls);

      /* Find relation leaders. */
      final Tag[] depTags = Utils.deprecatedTags(cls);
      final PackageDoc pkg = cls.containingPackage();
      final ClassDoc outer = cls.containingClass();

      /* Calculate the local name of the class. */
      int lastDot = cls.name().lastIndexOf('.');
      String local =
        lastDot < 0 ? cls.name() : cls.name().substring(
            lastDot + 1);

      String title = getTitle(base, root);

      /* Recover the file to write to. */
      File pageFile = getFile(cls);

      pageFile.getParentFile().mkdirs();

      final Output output = openHtml(pageFile);
      PrintWriter writer = output.writer;

      IOExceptionResult exwrap = new IOExceptionResult();

      /*
       * Write preamble while reserving the final page body.
       */
      PrintWriter[] writers =
        writePage(writer, base, exwrap, "class-page"
            + (depTags.length > 0 ? " deprecated" : ""),
            Utils.classLabel("Title", cls),
            cls.qualifiedName() + Utils.getTypeParamsString(cls));

      /* Finish off the header and start producing the charge. */
      writer = writers[0];

      // Still the head writer: these link elements end up inside <head>, after the common links
      // that writePage wrote.
      writer.println("<link rel=\"UP\" href=\""
          + Utils.relativize(base, getURI(pkg))
          + "\" title=\""
          + format(EnumSet.of(Utils.Escape.DQ),
              "packageLink", pkg.name()) + "\">");

      /* Add a bookmark for the containing class. */
      if (outer != null) writer
          .println("<link rel=\"BOOKMARK\" href=\""
              + Utils.relativize(base, getURI(outer))
              + "\" title=\""
              + format(EnumSet.of(Utils.Escape.DQ),
                  Utils.classLabel("Link", cls), outer
                      .qualifiedName()
                      + Utils.getTypeParamsString(outer)) + "\">");

      /* Add a bookmark for the description. */
      writer
          .println("<link rel=\"SECTION\" href=\"#doc-desc\" title=\""
              + format(EnumSet.of(Utils.Escape.DQ),
                  "description") + "\">");

      /* Add a bookmark for the member list. */
      writer
          .println("<link rel=\"SECTION\" href=\"#member-index\""
              + " title=\""
              + format(EnumSet.of(Utils.Escape.DQ),
                  "memberIndex") + "\">");

      /* Offer an interface template section. */
      if (cls.isInterface()) writer.println("<link rel=\"SECTION\""
          + " href=\"#template-impl\" title=\""
          + format(EnumSet.of(Utils.Escape.DQ),
              "template") + "\">");

      /* Finish the meta-data. */
      writer.close();

      // The head writer was closed just above, before any body output, so the copying thread can
      // move on to the body.
      writer = writers[1];
      writer.println("<div id=\"doc-header\">");
      writer.println("<h1>" + escapeHtml(title) + "</h1>");
      writer.println("<h2>"
          + format(Utils.classLabel("Heading", cls), X("<code>"
              + Utils.breakName(Utils.breakPackage(cls
                  .typeName())) + typeParams(base, cls, false, true)
              + "</code>")) + "</h2>");
      writer.println("</div>");

      writer.println("<div id=\"doc-summary\">");
      writer.println("<dl class=\"attrs\">");
      writer.println("<dt>" + format("classSummary") + "</dt>");
      writer.println("<dd><p>" + firstSentence(cls, base)
          + "</dd>");

      /* Write out any deprecation notes. */
      if (depTags.length > 0) {
        writer
            .println("<dt class=\"deprecated-reason\">"
                + format("deprecation") + "</dt>");
        writer
            .print("<dd class=\"deprecated-reason\"><p>");
        writer.print(resolveTags(depTags[0].inlineTags(), base));
        writer.println("</dd>");
      }

      /* List the distribution. */
      writer.println("<dt>"
          + format("containingDistribution") + "</dt>");

      writer.println("<dd><a href=\""
          + Utils.relativize(base, base().resolve(
              overviewCore + typeSuffix)) + "\" title=\""
          + escapeHtml(EnumSet.of(Utils.Escape.DQ), title) + "\">"
          + escapeHtml(title) + "</a></dd>");

      writer.println("<dt>"
          + format("containingPackage") + "</dt>");

      writer.print("<dd><div class=\"decl\"><code>"
          + linkPackage(base, pkg, null) + "</code></div>");

      Tag[] pkgTags = Utils.deprecatedTags(pkg);
      if (pkgTags.length > 0) {
        writer
            .println("<div class=\"desc deprecated-reason\">"
                + resolveTags(pkgTags[0].inlineTags(), base) + "</div>");
      }

      writer.println(" <div class=\"desc"
          + (pkgTags.length > 0 ? " deprecated" : "") + "\">"
          + firstSentence(pkg, base) + "</div></dd>");

      if (outer != null) {
        writer.println("<dt>"
            + format("containingClass") + "</dt>");
        writer.println("<dd>");

        // Builds keys such as 'protectedStaticMember' from the access level, an optional 'Static'
        // and 'Member'.
        String kind =
          cls.isPrivate() ? "private" : (cls.isPackagePrivate() ? "packagePrivate"
              : (cls.isProtected() ? "protected" : "public"));

        if (cls.isStatic()) kind += "Static";

        writer.print(format(kind + "Member", X("<code>"
                + linkType(base, outer, null,
                    ContextLevel.OUTERCLASS) + "</code>")));

        writer.println("</dd>");
      }

      describeLastEdit(writer, base, cls);
      listAuthors(writer, base, cls);

      AnnotationDesc[] descs = cls.annotations();
      if (descs.length > 0) {
        writer.println("<dt>"
            + format("classAnnotations") + "</dt>");
        writer.println("<dd><pre>");
        for (AnnotationDesc desc : descs)
          if (writeAnnDesc(writer, base, desc))
            writer.print("\n");
        writer.println("</pre></dd>");
      }

      /* Write out the parameters, if any. */
      listTypeParameters(writer, base, cls);

      /* List the hierarchy, as applicable. */
      if (cls.isClass()) {
        listAncestry(writer, base, cls);
        listSubclasses(writer, base, cls);
      }

      /*
       * List the implementing classes, or the inheriting interfaces.
       */
      if (cls.isInterface()) {
        listSubinterfaces(writer, base, cls);
        listImplementations(writer, base, cls);
      }

      /*
       * List the inherited interfaces, on plain or sub-interface.
       */
      listSuperinterfaces(writer, base, cls);

      /* Write out the non-class features of enums */
      listEnumConstants(writer, base, cls);

      /* Work on separating the members. */
      ClassDoc[] innerAll = cls.innerClasses();
      int publicInner = 0;
      int protectedInner = 0;
      int packageInner = 0;

      // These counts size the arrays filled below. Each fill loop must use the same access test as
      // its count, or slots stay null or the index overruns.
      for (ClassDoc inner : innerAll)
        if (inner.isPublic()) publicInner++;
        else if (inner.isProtected()) protectedInner++;
        else if (inner.isPackagePrivate()) packageInner++;

      int privateInner =
        innerAll.length - publicInner - protectedInner
            - packageInner;

      FieldDoc[] fieldAll = cls.fields();
      int publicField = 0;
      int protectedField = 0;
      int packageField = 0;

      for (FieldDoc field : fieldAll)
        if (field.isPublic()) publicField++;
        else if (field.isProtected()) protectedField++;
        else if (field.isPackagePrivate()) packageField++;

      int privateField =
        fieldAll.length - publicField - protectedField
            - packageField;

      ConstructorDoc[] ctorAll = cls.constructors();
      int publicCtor = 0;
      int protectedCtor = 0;
      int packageCtor = 0;

      for (ConstructorDoc ctor : ctorAll)
        if (ctor.isPublic()) publicCtor++;
        else if (ctor.isProtected()) protectedCtor++;
        else if (ctor.isPackagePrivate()) packageCtor++;

      int privateCtor =
        ctorAll.length - publicCtor - protectedCtor
            - packageCtor;

      MethodDoc[] methodAll = cls.methods();
      int publicMethod = 0;
      int protectedMethod = 0;
      int packageMethod = 0;

      for (MethodDoc method : methodAll)
        if (method.isPublic()) publicMethod++;
        else if (method.isProtected()) protectedMethod++;
        else if (method.isPackagePrivate()) packageMethod++;

      int privateMethod =
        methodAll.length - publicMethod - protectedMethod
            - packageMethod;

      /* Prepare to hold the content wrapper. */
      ContentsWrapper wrapper;

      /* Check if tabular contents wanted. */
      if (bitOpts.contains(StructFlag.CLS_TABLE)) {
        writer.println("<dt>" + format("index") + "</dt>");
        writer.println("<dd>");
        writer.println("<table class='index members'>");
        writer.println("<col class='heading'>");
        writer.println("<col class='access'>");
        writer.println("<col class='modifiers'>");
        writer.println("<col class='type'>");
        writer.println("<col class='name'>");
        writer.println("<col class='params'>");
        writer.println("<col class='description'>");

        /* Construct a wrapper class. */
        class TableContentsWrapper implements ContentsWrapper {
          /**
           * The internal titles.
           */
          private String title;

          /**
           * The internal output.
           */
          private final PrintWriter out;

          /**
           * Size of last section.
           */
          private int size;

          public TableContentsWrapper(PrintWriter out) {
            this.out = out;
          }

          @Override
          public void open(String head, String desc, int size) {
            this.size = size;
            title = format(head, size);

            out.println("<tbody class=\"" + desc + "\">");
          }

          @Override
          public void describeInner(ClassDoc item) {
            // Only a section's first row gets the heading cell, which spans size rows. Clearing
            // title makes the later rows of the section omit it.
            describeInnerTable(title, size, out, base, item);
            title = null;
          }

          @Override
          public void describeField(FieldDoc item) {
            describeFieldTable(title, size, out, base, item);
            title = null;
          }

          @Override
          public void describeConstructor(ConstructorDoc item) {
            describeConstructorTable(title, size, out, base, item);
            title = null;
          }

          @Override
          public void describeMethod(MethodDoc item) {
            describeMethodTable(title, size, out, base, item);
            title = null;
          }

          @Override
          public void close() {
            out.println("</tbody>");
          }
        }

        wrapper = new TableContentsWrapper(writer);
      }

      else {
        /* Construct a wrapper class. */
        class DLContentsWrapper implements ContentsWrapper {
          private final PrintWriter out;

          public DLContentsWrapper(PrintWriter out) {
            this.out = out;
          }

          @Override
          public void open(String head, String desc, int size) {
            out.println("<dt>" + format(head, size) + "</dt>");

            out.println("<dd><ul class=\"" + desc + "\">");
          }

          @Override
          public void describeInner(ClassDoc item) {
            describeInnerList(out, base, item);
          }

          @Override
          public void describeField(FieldDoc item) {
            describeFieldList(out, base, item);
          }

          @Override
          public void describeConstructor(ConstructorDoc item) {
            describeConstructorList(out, base, item);
          }

          @Override
          public void describeMethod(MethodDoc item) {
            describeMethodList(out, base, item);
          }

          @Override
          public void close() {
            out.println("</ul></dd>");
          }
        }

        wrapper = new DLContentsWrapper(writer);
      }

      /* Writer inner classes. */
      if (publicInner > 0) {
        ClassDoc[] inners = new ClassDoc[publicInner];

        int next = 0;
        for (ClassDoc inner : innerAll)
          if (inner.isPublic()) inners[next++] = inner;

        Arrays.sort(inners);

        wrapper.open("publicInners", "inners decls public", inners.length);

        for (ClassDoc item : inners)
          wrapper.describeInner(item);

        wrapper.close();
      }

      /* Write public fields. */
      if (publicField > 0) {
        FieldDoc[] fields = new FieldDoc[publicField];

        int next = 0;
        for (FieldDoc field : fieldAll)
          if (field.isPublic()) fields[next++] = field;

        Arrays.sort(fields);

        wrapper.open("publicFields", "fields decls public", fields.length);

        for (FieldDoc field : fields)
          wrapper.describeField(field);

        wrapper.close();
      }

      /* Write public constructors. */
      if (publicCtor > 0) {
        ConstructorDoc[] ctors = new ConstructorDoc[publicCtor];

        int next = 0;
        for (ConstructorDoc ctor : ctorAll)
          if (ctor.isPublic()) ctors[next++] = ctor;

        Arrays.sort(ctors);

        wrapper.open("publicConstrs", "constructors decls public", ctors.length);

        for (ConstructorDoc ctor : ctors)
          wrapper.describeConstructor(ctor);

        wrapper.close();
      }

      /* Write public methods. */
      if (publicMethod > 0) {
        MethodDoc[] methods = new MethodDoc[publicMethod];

        int next = 0;
        for (MethodDoc method : methodAll)
          if (method.isPublic()) methods[next++] = method;

        Arrays.sort(methods);

        wrapper.open("publicMethods", "methods decls public", methods.length);

        for (MethodDoc method : methods)
          wrapper.describeMethod(method);

        wrapper.close();
      }

      /* Write protected inner classes. */
      if (protectedInner > 0) {
        ClassDoc[] inners = new ClassDoc[protectedInner];

        int next = 0;
        for (ClassDoc inner : innerAll)
          if (inner.isProtected()) inners[next++] = inner;

        Arrays.sort(inners);

        wrapper.open("protectedInners", "inners decls protected", inners.length);

        for (ClassDoc item : inners)
          wrapper.describeInner(item);

        wrapper.close();
      }

      /* Write protected fields. */
      if (protectedField > 0) {
        FieldDoc[] fields = new FieldDoc[protectedField];

        int next = 0;
        for (FieldDoc field : fieldAll)
          if (field.isProtected()) fields[next++] = field;

        Arrays.sort(fields);

        wrapper.open("protectedFields", "fields decls protected", fields.length);

        for (FieldDoc field : fields)
          wrapper.describeField(field);

        wrapper.close();
      }

      /* Write protected constructors. */
      if (protectedCtor > 0) {
        ConstructorDoc[] ctors = new ConstructorDoc[protectedCtor];

        int next = 0;
        for (ConstructorDoc ctor : ctorAll)
          if (ctor.isProtected()) ctors[next++] = ctor;

        Arrays.sort(ctors);

        wrapper.open("protectedConstrs", "constructors decls protected",
            ctors.length);

        for (ConstructorDoc ctor : ctors)
          wrapper.describeConstructor(ctor);

        wrapper.close();
      }

      /* Write protected methods. */
      if (protectedMethod > 0) {
        MethodDoc[] methods = new MethodDoc[protectedMethod];

        int next = 0;
        for (MethodDoc method : methodAll)
          if (method.isProtected()) methods[next++] = method;

        Arrays.sort(methods);

        wrapper.open("protectedMethods", "methods decls protected",
            methods.length);

        for (MethodDoc method : methods)
          wrapper.describeMethod(method);

        wrapper.close();
      }

      // Closes the table opened for CLS_TABLE before the remaining definition list entries.
      if (bitOpts.contains(StructFlag.CLS_TABLE)) {
        writer.println("</table>");
        writer.println("</dd>");
      }

      /* Describe any annotation elements available. */
      listAnnElements(writer, base, cls);

      /* Finish off the descripter block sublist. */
      listSinces(writer, base, cls);
      writer.println("</dl>");
      writer.println("</div>");

      /* Describe the uml details. */
      writer.println("<div id=\"doc-detail\">");

      /* Write the class description. */
      writer.println("<h3 id=\"doc-desc\">"
          + format("description") + "</h3>");

      writer.println("<p>" + mainText(cls, base));

      /* List the sees, if any such. */
      SeeTag[] sees = cls.seeTags();
      if (sees.length > 0) {
        writer.println("<h3>"
            + format("sees", sees.length)
            + "</h3>");

        writer.println("<p>" + seeList(cls, base, sees));
      }

      if (cls.isEnum()) {
        FieldDoc[] econs = cls.enumConstants();

        if (econs.length > 0) {
          writer.println("<ul class=\"memberdefs consts\">");

          for (FieldDoc econ : econs)
            writeMember(writer, econ, base);

          writer.println("</ul>");
        }
      }

      /* Display elements if class is an annotation type. */
      if (cls instanceof AnnotationTypeDoc) {
        /* List the documented elements. */
        AnnotationTypeDoc anno = (AnnotationTypeDoc) cls;
        AnnotationTypeElementDoc[] elems = anno.elements();

        if (elems.length > 0) {
          writer.println("<ul class=\"memberdefs elements\">");

          for (AnnotationTypeElementDoc elem : elems)
            writeMember(writer, elem, base);

          writer.println("</ul>");
        }
      }

      if (fieldAll.length > 0) {
        writer.println("<ul class=\"memberdefs fields\">");

        for (FieldDoc field : fieldAll)
          writeMember(writer, field, base);

        writer.println("</ul>");
      }

      /* List constructors if wanted. */
      if (ctorAll.length > 0) {
        writer.println("<ul class=\"memberdefs constructors\">");

        for (ConstructorDoc ctor : ctorAll)
          writeMember(writer, ctor, base);

        writer.println("</ul>");
      }

      /* List method definitions if wanted. */
      if (methodAll.length > 0) {
        writer.println("<ul class=\"memberdefs methods\">");

        for (MethodDoc method : methodAll)
          writeMember(writer, method, base);

        writer.println("</ul>");
      }

      writer.println("</div>");

      writer.println("<div id=\"doc-footer\">");

      /* List all the members of this class. */
      listMemberIndex(writer, base, cls);

      /*
       * Show a template is wanted. Write a template that implements
       * an interface.
       */
      if (cls.isInterface()) showTemplate(writer, base, cls);

      writer.println("</div>");

      /* Finish off the document. */
      writer.close();
      exwrap.test();

      output.await();
    }

    /** Describe a field in a HTML table. */
    private void describeFieldTable(String segment, int size,
        PrintWriter writer, URI base, FieldDoc field) {
      writer.print("<tr class='"
          + Utils.listItemClass(field)
          + "'>");

      /*
       * Add a segment header, if any. These should appear with
       * default order.
       */
      if (segment != null) {
        writer.print("<th valign=top align=left rowspan='"
            + size + "'>");
        writer.print(escapeHtml(segment));
        writer.println("</th>");
      }

      /* Write the leading modifiers. */
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(field, EnumSet
              .of(Utils.ModFlag.ACCESS)) + "</code></td>");
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(field, EnumSet
              .of(Utils.ModFlag.NATURE)) + "</code></td>");

      /* Write the type information. */
      writer.print("<td align=left valign=top>");
      if (!field.isEnumConstant()) writer.print("<code>"
          + linkType(base, field.type(), null, ContextLevel.CLASS)
          + "</code>");
      writer.println("</td>");

      /* Show the field name and parameters. */
      writer
          .print("<td align=left valign=top><code><strong class='name'>"
              + linkMember(base, field, null, ContextLevel.MEMBER,
                  EnumSet.of(HtmlLinkFlag.PARAMS)) + "</strong></code></td>");

      /* Show explanation for empty parameter list. */
      writer.print("<td><!-- No parameters --></td>");

      /* Finish off with the short description. */
      writer
          .print("<td align=left valign=top>"
              + firstSentence(field, base) + "</td>");

      writer.println("</tr>");
    }

    /** Describe a method in a HTML table. */
    private void describeMethodTable(String segment, int size,
        PrintWriter writer, URI base, MethodDoc method) {
      writer.print("<tr class='"
          + Utils.listItemClass(method)
          + "'>");

      /*
       * Add a segment header, if any. These should appear with
       * default order.
       */
      if (segment != null) {
        writer.print("<th valign=top align=left rowspan='"
            + size + "'>");
        writer.print(escapeHtml(segment));
        writer.println("</th>");
      }

      /* Write the leading modifiers. */
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(method, EnumSet
              .of(Utils.ModFlag.ACCESS)) + "</code></td>");
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(method, EnumSet
              .of(Utils.ModFlag.NATURE)) + "</code></td>");

      /* Write the return information. */
      writer.println("<td align=left valign=top><code>"
          + linkType(base, method.returnType(), null, ContextLevel.OUTERCLASS)
          + "</code></td>");

      /* Show the method name and type parameters, if any. */
      writer.print("<td align=left valign=top><code>");
      writer.print("<strong class='name'>"
          + linkMember(base, method, null, ContextLevel.MEMBER, EnumSet
              .noneOf(HtmlLinkFlag.class)) + "</strong>");

      /* Write out the type params. */
      final String par = typeParams(base, method, false);

      if (par.length() > 0) writer.print("<span class=\"generics\">"
          + "<!-- -->" + par + "</span>");

      writer.println("</code></td>");

      /* Show the method parameters. */
      writer.print("<td align=left valign=top><pre>(");
      String brk = "";

      Parameter[] params = method.parameters();

      for (Parameter param : params) {
        writer.print(brk);
        brk = ",\n ";

        writer.print(linkType(base, param.type(), null, ContextLevel.OUTERCLASS,
            param == params[params.length - 1] && method.isVarArgs())
            + ' ' + param.name());
      }

      writer.println(")</pre></td>");

      /* Finish off with the short description. */
      writer.print("<td align=left valign=top>"
          + firstSentence(method, base) + "</td>");

      writer.println("</tr>");
    }

    /** Describe an inner class in a HTML table. */
    private void describeInnerTable(String segment, int size,
        PrintWriter writer, URI base, ClassDoc cls) {
      writer.print("<tr class='" + Utils.listItemClass(cls)
          + "'>");

      /*
       * Add a segment header, if any. These should appear with
       * default order.
       */
      if (segment != null) {
        writer.print("<th valign=top align=left rowspan='"
            + size + "'>");
        writer.print(escapeHtml(segment));
        writer.println("</th>");
      }

      /* Write the leading modifiers. */
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(cls, EnumSet
              .of(Utils.ModFlag.ACCESS)) + "</code></td>");
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(cls, EnumSet
              .of(Utils.ModFlag.NATURE)) + "</code></td>");

      /* Write the name information. */
      writer.print("<td align=left valign=top><code>");
      writer.print("<strong class='name'>"
          + linkType(base, cls, null, ContextLevel.MEMBER));
      writer.print("</strong>");

      /* Append the shared parameters information. */
      final String par = typeParams(base, cls, false);

      if (par.length() > 0)
        writer.println("<span class=\"generics\">"
            + "<!-- -->" + par + "</span>");

      writer.println("</code></td>");

      /* Show explanation for empty parameter list. */
      writer.print("<td><!-- No parameters --></td>");

      /* Finish off with the short description. */
      writer.print("<td align=left valign=top>"
          + firstSentence(cls, base) + "</td>");

      writer.println("</tr>");
    }

    /** Describe a constructor in a HTML table. */
    private void describeConstructorTable(String segment, int size,
        PrintWriter writer, URI base, ConstructorDoc ctor) {
      writer.print("<tr class='"
          + Utils.listItemClass(ctor)
          + "'>");

      /*
       * Add a segment header, if any. These should appear with
       * default order.
       */
      if (segment != null) {
        writer.print("<th valign=top align=left rowspan='"
            + size + "'>");
        writer.print(escapeHtml(segment));
        writer.println("</th>");
      }

      /* Write the leading modifiers. */
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(ctor, EnumSet
              .of(Utils.ModFlag.ACCESS)) + "</code></td>");
      writer.println("<td align=left valign=top><code>"
          + Utils.listItemModifiers(ctor, EnumSet
              .of(Utils.ModFlag.NATURE)) + "</code></td>");

      /* Show explanation for empty return type. */
      writer.println("<td><!-- No return type --></td>");

      /* Show the constructor name and type parameters, if any. */
      writer.print("<td align=left valign=top>");
      writer.print("<code><strong class='name'>"
          + linkMember(base, ctor, null, ContextLevel.MEMBER, EnumSet
              .of(HtmlLinkFlag.TYPE)) + "</strong>");

      /* Write out the type params. */
      final String par = typeParams(base, ctor, false);

      if (par.length() > 0) writer.print("<span class=\"generics\">"
          + "<!-- -->" + par + "</span>");

      writer.println("</code></td>");

      /* Show the constructor parameters. */
      writer.print("<td align=left valign=top><pre>(");
      String brk = "";

      Parameter[] params = ctor.parameters();

      for (Parameter param : params) {
        writer.print(brk);
        brk = ",\n ";

        writer.print(linkType(base, param.type(), null, ContextLevel.OUTERCLASS,
            param == params[params.length - 1] && ctor.isVarArgs())
            + ' ' + param.name());
      }

      writer.println(")</pre></td>");

      /* Finish off with the short description. */
      writer.print("<td align=left valign=top>"
          + firstSentence(ctor, base) + "</td>");

      writer.println("</tr>");
    }

    /** Describe a field in a bullet-point list. */
    private void describeFieldList(PrintWriter writer, URI base,
        FieldDoc field) {
      writer.print("<li class=\""
          + Utils.listItemClass(field)
              + "\">"
              + "<div class=\"decl\"><pre>"
              + "<span class=\"mods\">"
              + "<!-- -->" + Utils.listItemModifiers(field) + "</span>");
      // Enum constants show no type, since the type is the enum itself.
      if (!field.isEnumConstant()) writer.print("<span class=\"type\">"
          + linkType(base, field.type(), null, ContextLevel.CLASS)
          + "</span> ");
      writer
          .print("<span class=\"sig\"><strong class=\"name\">"
              + linkMember(base, field, null, ContextLevel.MEMBER, EnumSet
                  .of(HtmlLinkFlag.PARAMS)));
      writer.println("</strong></span></pre></div>");

      /* Show the description, if any. */
      writer.println("<div class=\"desc\"><p>"
          + firstSentence(field, base) + "</div></li>");
    }

    /** Describe a method in a bullet-point list. */
    private void describeMethodList(PrintWriter writer, URI base,
        MethodDoc method) {
      // The name starts its own line after the return type. Continuation lines are indented by the
      // length of 'name(', e.g. four spaces for put(.
      char[] padder =
        new char[(method.name() + "(").length()];
      Arrays.fill(padder, ' ');
      String padding = new String(padder);

      writer.print("<li class=\""
          + Utils.listItemClass(method)
              + "\">"
              + "<div class=\"decl\"><pre>"
              + "<span class=\"mods\">"
              + "<!-- -->" + Utils.listItemModifiers(method) + "</span>");

      final String par = typeParams(base, method, true);

      if (par.length() > 0) writer.println("<span class=\"generics\">"
          + "<!-- -->" + par + "</span>");

      writer
          .println("<span class=\"type\">"
              + linkType(base, method.returnType(), null,
                  ContextLevel.OUTERCLASS) + "</span>");

      writer.print("<span class=\"sig\"><strong class=name>"
          + linkMember(base, method, null, ContextLevel.MEMBER,
              EnumSet.noneOf(HtmlLinkFlag.class)) + "</strong>");
      writer.print("(");
      String brk = "";

      Parameter[] params = method.parameters();

      for (Parameter param : params) {
        writer.print(brk);
        brk = ",\n" + padding;

        writer.print(linkType(base, param.type(), null, ContextLevel.OUTERCLASS,
            param == params[params.length - 1] && method.isVarArgs())
            + ' ' + param.name());
      }

      writer.println(")</span></pre></div>");

      /* Show the description, if any. */
      writer.println("<div class=\"desc\"><p>"
          + firstSentence(method, base) + "</div></li>");
    }

    /** Describe an inner class in a bullet-point list. */
    private void describeInnerList(PrintWriter writer, URI base,
        ClassDoc cls) {
      writer.print("<li class=\"" + Utils.listItemClass(cls)
          + "\">" + "<div class=\"decl\"><pre>"
          + "<span class=\"mods\">" + "<!-- -->"
          + Utils.listItemModifiers(cls) + "</span>");
      // Enums, exceptions and errors count as classes and print 'class'. Annotation types print no
      // keyword.
      if (cls.isClass())
        writer.print("class");
      else if (cls.isInterface()) writer.print("interface");
      writer.print("<span class=\"type\">" + "<!-- --></span>");
      writer.print(" <span class=\"sig\"><strong class=\"name\">"
          + linkType(base, cls, null, ContextLevel.MEMBER));
      writer.print("</strong></span>");

      final String par = typeParams(base, cls, false);

      if (par.length() > 0) writer.println("<span class=\"generics\">"
          + "<!-- -->" + par + "</span>");

      writer.println("</pre></div>");

      /* Show the description, if any. */
      writer.println("<div class=\"desc\"><p>"
          + firstSentence(cls, base) + "</div></li>");
    }

    /** Describe a constructor in a bullet-point list. */
    private void describeConstructorList(PrintWriter writer, URI base,
        ConstructorDoc ctor) {
      char[] padder =
        new char[(ctor.name() + "(").length()];
      Arrays.fill(padder, ' ');
      String padding = new String(padder);

      final String par = typeParams(base, ctor, true);

      writer
          .print("<li class=\""
              + Utils.listItemClass(ctor)
              + "\">"
              + "<div class=\"decl\"><pre>"
              + "<span class=\"mods\">"
              + "<!-- -->" + Utils.listItemModifiers(ctor) + "\n"
              + "</span>"
              + "<span class=\"generics\">"
              + "<!-- -->"
              + par
              + "</span>"
              + "<span class=\"type\">"
              + "<!-- -->"
              + "</span>"
              + "<span class=\"sig\"><strong class=\"name\">"
              + linkMember(base, ctor, null, ContextLevel.MEMBER, EnumSet
                  .of(HtmlLinkFlag.TYPE)));

      writer.print("</strong>(");
      String brk = "";

      Parameter[] params = ctor.parameters();

      for (Parameter param : params) {
        writer.print(brk);
        brk = ",\n" + padding;

        writer.print(linkType(base, param.type(), null, ContextLevel.OUTERCLASS,
            param == params[params.length - 1] && ctor.isVarArgs())
            + ' ' + param.name());
      }

      writer.println(")</span></pre></div>");

      /* Show the description, if any. */
      writer.println("<div class=\"desc\"><p>"
          + firstSentence(ctor, base) + "</div></li>");
    }

    /**
     * Recover the link for the package given.
     * 
     * @param base the URI location of the containing entity.
     * @param pkg the package to find.
     * @param label the explicit label to determine.
     * @return the clicking code for finding the package given.
     */
    private String linkPackage(URI base, PackageDoc pkg,
        String label) {
      /* Check if the target is local. */
      URI target = getURI(pkg);

      /* Allow link tag if non-self. */
      boolean link = target != null && !target.equals(base);

      /* Start the link if the target is referable. */
      String chunk = "";

      // No anchor is written for an unmapped package or for a link to the page being written; the
      // name is still shown.
      if (link) {
        /* Add the anchor class. */
        chunk += "<a class=\"package\"";

        /* Add a title. */
        chunk +=
          " title=\""
              + format(EnumSet.of(Utils.Escape.DQ),
                  "packageLink", pkg.name())
              + "\" ";

        /* Prepare the reference. */
        chunk += "href=\"" + Utils.relativize(base, target) + "\"";

        chunk += ">";
      }

      /* Use the simple name. */
      chunk +=
        (label == null ? Utils.breakPackage(pkg.name()) : label);

      /*
       * Finish off the link. Don't do this for local containment.
       */
      if (link) chunk += "</a>";

      return chunk;
    }

    /**
     * Recover the link for the type class given. This will determine
     * the reference information about the class.
     * 
     * @param base the URI location of the containing entity.
     * @param type the type of class to find.
     * @param label the explicit label to determine.
     * @param level the parameters for the presentation.
     * @return the clicking code for finding the class given.
     */
    private String linkType(URI base, Type type, String label,
        ContextLevel level) {
      return linkType(base, type, label, level, false);
    }

    private String linkTypeVariable(URI base, TypeVariable var,
        ContextLevel context) {
      // Type variables are never linked. Example: T[] prints as 'T[]'.
      return var.simpleTypeName() + var.dimension();
    }

    private String linkWildcardType(URI base, WildcardType var,
        ContextLevel context) {
      // Upper bounds take precedence. With none, lower bounds are shown with 'super', and a bare
      // wildcard prints '?'. Example: '? super Integer'.
      String sep = "extends";
      Type[] bounds = var.extendsBounds();
      if (bounds == null || bounds.length == 0) {
        bounds = var.superBounds();
        sep = "super";
      }

      StringBuilder word = new StringBuilder();
      word.append("?");

      if (bounds != null && bounds.length > 0) {
        for (Type bound : bounds) {
          word.append(" ");
          word.append(sep);
          word.append(" ");
          sep = "&amp;";
          word.append(linkType(base, bound, null, context));
        }
      }

      return word.toString();
    }

    /**
     * Recover the link for the type class given. This will determine
     * the reference information about the class.
     * 
     * @param base the URI location of the containing entity.
     * @param orig the type of class to find.
     * @param label the explicit label to determine.
     * @param callerLevel the parameters for the presentation.
     * @param threeDot the hint that says if the class reference
     *          supports a threeDot.
     * @return the clicking code for finding the class given.
     */
    private String linkType(URI base, Type orig, String label,
        ContextLevel callerLevel, boolean threeDot) {
      // level may be widened below, but type arguments are linked with callerLevel, the caller's
      // original level.
      ContextLevel level = callerLevel;

      /* Start the job with a clean param state. */
      String chunk = "";

      TypeVariable tvar = orig.asTypeVariable();
      WildcardType wvar = orig.asWildcardType();

      if (tvar != null)
        /* Present the variable itself. */
        chunk += linkTypeVariable(base, tvar, level);

      else if (wvar != null)
        chunk += linkWildcardType(base, wvar, level);

      else if (orig.isPrimitive())
        /* A primitive is fine with the raw format. */
        chunk += orig.typeName();

      else {
        /* Perform the link. */
        ClassDoc type = orig.asClassDoc();

        /* Check if the member's type is local. */
        URI target = getURI(type);

        /* Allow link tag if non-self. */
        boolean link =
          target == null ? false : !target.equals(base);

        // A type with no known page is shown with its package, so the reader can still identify
        // it.
        if (target == null) level = ContextLevel.PACKAGE;

        /* Ensure that the context is sufficient. */
        boolean showPackage =
          level.ordinal() <= ContextLevel.PACKAGE.ordinal();
        // These tests rely on the declaration order of ContextLevel. A lower ordinal means less
        // surrounding context, so more qualification is printed.
        boolean showClass =
          level.ordinal() <= ContextLevel.OUTERCLASS.ordinal();

        if (type == null)
          /*
           * Don't translate arrays or class types not created yet.
           */
          return label != null ? label : orig.toString();

        ClassDoc parent = type.containingClass();
        if (showPackage && label == null && parent == null)
          /* Prepend the root package. */
          chunk += linkPackage(base, type.containingPackage(), null)
              + '.' + '\u200b';

        // Enclosing classes are prefixed recursively, each linked separately, with a zero-width
        // space after each dot. The outermost one prints the package, if it is to be shown.
        if (showClass && label == null && parent != null)
          /* Prepend the containing class. */
          chunk += linkType(base, parent, null,
              showPackage ? ContextLevel.PACKAGE : ContextLevel.OUTERCLASS, false)
              + '.' + '\u200b';

        /* Start the link if the target is referable. */
        if (link) {
          /* Add the anchor class. */
          chunk += "<a class=\"class\" ";

          /* Add a title. */
          chunk +=
            "title=\""
                + format(EnumSet.of(Utils.Escape.DQ),
                    Utils.classLabel("Link", type), type.typeName()
                        + Utils.getTypeParamsString(type)) + "\" ";

          /* Prepare the reference. */
          chunk += "href=\"" + Utils.relativize(base, target)
              + "\"";

          chunk += ">";
        }

        /* Use the simple name. */
        if (label == null) chunk += Utils.breakName(Utils
            .tail(type.name()));
        else
          chunk += label;

        /*
         * Finish off the link. Don't do this for local containment.
         */
        if (link) chunk += "</a>";

        // Type arguments are linked one by one at the caller's level. Example: List<String> links
        // both List and String.
        ParameterizedType param = orig.asParameterizedType();

        /* Write the type arguments, if any. */
        if (param != null && param.typeArguments().length > 0) {
          /* Allow break for very wide package. */
          chunk += "\u200b&lt;";

          Type[] paramTypes = param.typeArguments();
          String brk = "";
          for (Type paramType : paramTypes) {
            chunk += brk;
            brk = ",\u200b";
            chunk += linkType(base, paramType, null, callerLevel);
          }
          chunk += "&gt;";
        }
      }

      /* Add a VARARGS indicator. */
      if (threeDot)
        /* Write out the real type. */
        chunk += orig.dimension().substring(2) + "...";
      else
        chunk += orig.dimension();

      return chunk;
    }

    /**
     * Recover the link for the member given. This have to write the
     * container too if the depth indicates such a precedence.
     * 
     * @param context the URI location of the containing entity.
     * @param memb the member to find.
     * @param label the explicit label to determine.
     * @param level the parameters for the presentation.
     * @param flags the flags for the presentation.
     * @return the clicking code for finding the member given.
     */
    private String linkMember(URI context, MemberDoc memb,
        String label, ContextLevel level,
        EnumSet<HtmlLinkFlag> flags) {
      /* Prepare to hold the result. */
      String text = "";

      /* Check if the target is local. */
      URI target = getURI(memb);

      /* Allow link tag if non-self. */
      boolean link =
        target == null ? false : !target.equals(context);

      // An unmapped member gets full qualification, as in linkType.
      if (target == null) level = ContextLevel.PACKAGE;

      /* Write the type link if wanted. */
      if (flags.contains(HtmlLinkFlag.TYPE) && label == null) {
        Type type = null;

        if (memb.isField() || memb.isEnumConstant())
          /* For field, show the type. */
          type = ((FieldDoc) memb).type();

        else if (memb.isMethod())
          /* For methods, show the return type. */
          type = ((MethodDoc) memb).returnType();

        if (type != null) text +=
          linkType(context, type, null, ContextLevel.CLASS) + ' ';
      }

      // At CLASS level or below, the owning class is prefixed before the member name.
      if (level.ordinal() <= ContextLevel.CLASS.ordinal() && label == null) {
        /* Prepend the containing class. */
        text +=
          linkType(context, memb.containingClass(), null, level)
              + '.' + '\u200b';
      }

      if (link) {
        /* Add the anchor class. */
        text += "<a class=\"member\" ";

        /* Prepare the reference. */
        text += "href=\"" + Utils.relativize(context, target) + "\"";

        /* Provide a title for the reference. */
        text +=
          " title=\""
              + format(EnumSet.of(Utils.Escape.DQ),
                  memb.isConstructor() ? "constructorLink"
                      : (memb.isMethod() ? "methodLink"
                          : (memb.isField() ? "fieldLink" : "constLink")),
                  memb.name()
                      + (!memb.isMethod() && !memb.isConstructor() ? ""
                          : ((ExecutableMemberDoc) memb).flatSignature()))
              + "\"";

        text += ">";
      }

      text +=
        escapeHtml(label == null ? Utils.breakName(memb.name())
            : label);

      if (link) text += "</a>";

      // Parameter types use CLASS context. A no-break space keeps each type next to its parameter
      // name.
      if (flags.contains(HtmlLinkFlag.PARAMS)
          && label == null
          && (memb.isConstructor() || memb.isMethod())) {
        ExecutableMemberDoc method = (ExecutableMemberDoc) memb;

        text += "(";
        String brk = "";
        Parameter[] args = method.parameters();
        for (Parameter param : args) {
          text += brk;
          brk = ", ";
          text +=
            linkType(context, param.type(), null, ContextLevel.CLASS, param == args[args.length - 1]
                && method.isVarArgs())
                + "\u00a0" + param.name();
        }

        text += ")";
      }

      return text;
    }
  }

  /* LINK AND CONTENTS HELPERS */

  private enum HtmlLinkFlag {
    /** Show parameters. */
    PARAMS,
    /** Show type link. */
    TYPE,
    /** Allow breaks. */
    BREAK
  }

  /**
   * Marks a string as ready-made markup. Slice.format inserts XString arguments without escaping,
   * while plain strings are escaped.
   */
  private static class XString {
    private final String x;

    public XString(String x) {
      this.x = x;
    }

    @Override
    public String toString() {
      return x;
    }
  }

  private static XString X(String x) {
    return new XString(x);
  }

  /**
   * One section per open and close pair. open's size is the item count, which the table variant
   * uses as the heading's rowspan.
   */
  private interface ContentsWrapper {
    public void open(String head, String desc, int size);

    public void describeInner(ClassDoc item);

    public void describeField(FieldDoc item);

    public void describeConstructor(ConstructorDoc item);

    public void describeMethod(MethodDoc item);

    public void close();
  }
}
