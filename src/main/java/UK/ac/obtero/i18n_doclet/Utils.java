package UK.ac.obtero.i18n_doclet;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.Tag;
import com.sun.javadoc.Type;
import com.sun.javadoc.TypeVariable;
import com.sun.javadoc.WildcardType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Utils {
	private Utils() {
	}

	/**
	 * Find a URI, possibly with a filename.
	 */
	public static URI fileOrURI(String filenameOrURI) {
		// A leading "/" is taken as a local file path. Anything else, including relative paths, is
		// parsed as a URI, and bad syntax throws IllegalArgumentException.
		if (filenameOrURI.startsWith("/"))
			return new File(filenameOrURI).toURI();
		else
			return URI.create(filenameOrURI);
	}

	public static URI assumeDirectory(URI mostlyDir) {
		// Without a trailing slash, the last segment counts as a file when resolving or
		// relativizing.
		if (mostlyDir.toString().endsWith("/"))
			return mostlyDir;
		return URI.create(mostlyDir.toString() + "/");
	}

	/**
	 * Find a -- hopefully stable -- relative URI that will work no matter
	 * what the absolute base URI is.
	 * 
	 * @param currentDirectory
	 *            the current directory
	 * 
	 * @param targetFile
	 *            the file to be linked
	 * 
	 * @return the best relative URI
	 */
	public static URI relativize(URI currentDirectory, URI targetFile) {
		currentDirectory = currentDirectory.normalize();
		targetFile = targetFile.normalize();

		/*
		 * To avoid complications, if either URI is opaque, fall back on using
		 * the original target as the relativized target. An opaque URI only
		 * contains the scheme and scheme-specific part.
		 */

		if (targetFile.isOpaque() || currentDirectory.isOpaque())
			return targetFile;

		/*
		 * If one has a scheme (the protocol) and the other doesn't, return the
		 * target.
		 */

		if ((targetFile.getScheme() == null)
				^ (currentDirectory.getScheme() == null))
			return targetFile;

		/*
		 * If one has an authority and the other doesn't, return the target.
		 */

		if ((targetFile.getAuthority() == null)
				^ (currentDirectory.getAuthority() == null))
			return targetFile;

		/*
		 * If the protocols are different, return the target.
		 */

		if ((targetFile.getScheme() != null)
				&& (!targetFile.getScheme().equalsIgnoreCase(currentDirectory
						.getScheme())))
			return targetFile;

		/*
		 * If the machines are different, return the target.
		 */

		if ((targetFile.getAuthority() != null)
				&& (!targetFile.getAuthority().equals(
						currentDirectory.getAuthority())))
			return targetFile;

		/*
		 * The URI path contains, for example, "/index.html". There is an
		 * assumption here that the forward slash is used as path separator.
		 */

		String currentPath = currentDirectory.getPath();
		StringBuilder targetPath = new StringBuilder(targetFile.getPath());
		int minLength = Math.min(currentPath.length(), targetPath.length());

		// lastCommonSlashIndex points just past the last slash both paths share, so a partly
		// matching segment name ("/ab/" against "/ac/") is not kept as common.
		int i, lastCommonSlashIndex = 0;
		for (i = 0; i < minLength; ++i) {
			char currentChar = currentPath.charAt(i);
			if (currentChar != targetPath.charAt(i))
				break;
			if (currentChar == '/')
				lastCommonSlashIndex = i + 1;
		}
		targetPath.delete(0, lastCommonSlashIndex);
		// Each slash left in the current path after the shared prefix is one directory to climb.
		// For example, current "/a/b/" and target "/a/c/d.html" share "/a/" (index 3). That leaves
		// "c/d.html", and the single slash in "b/" adds one "../", giving "../c/d.html". A last
		// segment with no trailing slash is not counted, so the current URI must end in "/" (see
		// assumeDirectory).
		i = currentPath.indexOf('/', lastCommonSlashIndex);
		while (i > -1) {
			targetPath.insert(0, "../");
			i = currentPath.indexOf('/', i + 1);
		}
		// Identical directories leave an empty path, which would lose the link, so "./" stands in
		// for "same directory".
		if (targetPath.length() == 0)
			targetPath.append("./");
		// Scheme and authority are null so the result is relative, while the target's query and
		// fragment are kept. If the path cannot form a URI, null is returned instead of the
		// target.
		try {
			URI ret = new URI(null, null, targetPath.toString(),
					targetFile.getQuery(), targetFile.getFragment());
			return ret;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Remove the first word from a phrase.
	 * 
	 * @param phrase
	 *            the phrase to cut
	 * @param rest
	 *            where to place the remainder of the phrase
	 * @return the first word of the phrase
	 */
	public static String firstWord(String phrase, StringBuilder rest) {
		/*
		 * Extract the first word.
		 */
		char[] chars = phrase.toCharArray();
		// Leading whitespace is skipped. An empty or all-blank phrase returns "" and appends
		// nothing to rest.
		int i = 0;
		while (i < chars.length && Character.isWhitespace(chars[i]))
			++i;
		int j = i;
		while (j < chars.length && !Character.isWhitespace(chars[j]))
			++j;

		/*
		 * And the remainder.
		 */
		int k = j;
		while (k < chars.length && Character.isWhitespace(chars[k]))
			++k;
		rest.append(chars, k, chars.length - k);
		return new String(chars, i, j - i);
	}

	/**
	 * Take the <em>first word</em> from the text at the start of an inline
	 * tag array.
	 * 
	 * @param original
	 *            the original tag array
	 * @param rest
	 *            where to place the first word
	 * 
	 * @return a copy of the array with the first word removed, or the original
	 *         array if it does not start with text
	 */
	public static Tag[] spliceWord(Tag[] original, StringBuilder rest) {
		/*
		 * The buck stops if there are no elements in the tag array.
		 */
		if (original.length < 1)
			return original;

		/*
		 * Extract the first word if available.
		 */
		if (!original[0].kind().equals("Text"))
			return original;
		// rest receives the first word. The returned copy has the first Text tag replaced by the
		// remainder, and the original array is left unchanged.
		StringBuilder b = new StringBuilder();
		rest.append(firstWord(original[0].text(), b));
		Tag[] ret = new Tag[original.length];
		System.arraycopy(original, 0, ret, 0, ret.length);
		ret[0] = new SimpleTextTag(original[0].holder(), b.toString());
		return ret;
	}

	/**
	 * Obtain the first sentence tags or summary tags from a Doc.
	 * 
	 * @param doc
	 *            the Doc
	 * 
	 * @return the summary or first sentence
	 */
	public static Tag[] summaryOrFirstSentenceTags(Doc doc) {
		// Only the first @summary tag is used. Without one, the first sentence is returned.
		Tag[] summaryTags = doc.tags("@summary");
		if (summaryTags.length > 0)
			return summaryTags[0].inlineTags();
		return doc.firstSentenceTags();
	}

	/**
	 * Log some tags to standard error.
	 * 
	 * @param tags
	 *            the tags to log
	 * @param firstWithSep
	 *            whether to put a separator before the first text tag
	 */
	public static void logTags(Tag[] tags, boolean firstWithSep) {
		for (int i = 0; i < tags.length; ++i) {
			Tag tag = tags[i];
			// Text tags are separated by "|", except before the first unless firstWithSep is set.
			// Other tags print as " {kind ...} " around their nested inline tags.
			if (tag.kind().equals("Text")) {
				if (firstWithSep || i > 0)
					System.err.print("|");
				System.err.print(tag.text());
			} else {
				System.err.print(" {" + tag.kind());
				logTags(tag.inlineTags(), false);
				System.err.print("} ");
			}
		}
	}

	/**
	 * Log some tags to standard error.
	 * 
	 * @param header
	 *            some text to put before the tags
	 * @param tags
	 *            the tags to log
	 */
	public static void logTags(String header, Tag[] tags) {
		System.err.print(header + ": ");
		logTags(tags, false);
		System.err.println();
	}

	/**
	 * Get a field by name within a class.
	 * 
	 * @param klass
	 *            the class to search
	 * @param name
	 *            the field to get
	 * @return the field JavaDoc, or <code>null</code> if the field cannot be
	 *         found
	 */
	public static FieldDoc getField(ClassDoc klass, String name) {
		// Plain fields are searched before enum constants.
		for (FieldDoc field : klass.fields())
			if (field.name().equals(name))
				return field;
		for (FieldDoc field : klass.enumConstants())
			if (field.name().equals(name))
				return field;
		return null;
	}

	/**
	 * Try to find a field whose name matches a (potentially qualified) name.
	 * 
	 * @param context
	 *            the context in which to find the name
	 * @param name
	 *            the name of the field
	 * @return the matching field, or <code>null</code> if one could not be
	 *         found
	 */
	public static FieldDoc findField(Doc context, String name) {
		FieldDoc tmp = findFieldInternal(context, name);
		if (tmp != null)
			return tmp;

		// On a miss, the lookup retries from the enclosing class, moving outward. The recursion
		// ends once containingClass gives null.
		if (context instanceof ProgramElementDoc) {
			ClassDoc current = ((ProgramElementDoc) context)
					.containingClass();
			return findField(current, name);
		} else
			return null;
	}

	public static FieldDoc findFieldInternal(Doc context, String name) {
		// An empty name refers to the context itself, but only when it is a field.
		if (name.length() == 0) {
			if (context instanceof FieldDoc)
				return (FieldDoc) context;
			else
				return null;
		}

		// Only names containing '#' are handled, as "#field" or "Class#field". A plain name yields
		// null.
		int hashIndex = name.indexOf('#');
		if (hashIndex < 0)
			return null;

		String classPart = name.substring(0, hashIndex);
		String fieldPart = name.substring(hashIndex + 1);

		ClassDoc klass = null;
		if (classPart.length() == 0) {
			/*
			 * The field name is unqualified (by its class). Hopefully it exists
			 * in the current class.
			 */
			if (context instanceof ClassDoc)
				klass = (ClassDoc) context;
		} else {
			/*
			 * The field name is qualified by its class.
			 */
			if (context instanceof ClassDoc)
				klass = ((ClassDoc) context).findClass(classPart);
			else if (context instanceof ProgramElementDoc)
				klass = ((ProgramElementDoc) context).containingClass()
						.findClass(classPart);
		}

		if (klass == null)
			return null;
		return getField(klass, fieldPart);
	}

	private static class DocSorter implements Comparator<Doc> {
		public int compare(Doc left, Doc right) {
			return left.name().compareTo(right.name());
		}

		@Override
		public boolean equals(Object other) {
			return false;
		}
	}

	public static final DocSorter DOCSORTER = new DocSorter();

	public static Tag[] deprecatedTags(Doc doc) {
		return doc.tags("@deprecated");
	}

	public static ContextLevel getContext(Doc context, Doc target) {
		if (context == null)
			return ContextLevel.PACKAGE;
		PackageDoc targetPackage;
		ProgramElementDoc targetElem;
		if (target instanceof ProgramElementDoc) {
			targetElem = (ProgramElementDoc) target;
			targetPackage = targetElem.containingPackage();
		} else if (target instanceof PackageDoc) {
			targetElem = null;
			targetPackage = (PackageDoc) target;
		} else
			return ContextLevel.PACKAGE;

		PackageDoc contextPackage;
		ProgramElementDoc contextElem;
		if (context instanceof ProgramElementDoc) {
			contextElem = (ProgramElementDoc) context;
			contextPackage = contextElem.containingPackage();
		} else if (context instanceof PackageDoc) {
			contextElem = null;
			contextPackage = (PackageDoc) context;
		} else
			return ContextLevel.PACKAGE;

		// Packages are compared by reference. Different packages, or a package as target, need
		// full qualification.
		if (contextPackage != targetPackage || targetElem == null)
			return ContextLevel.PACKAGE;

		// If the context is a package, the target is a class or member in that same package.
		if (contextElem == null)
			return ContextLevel.OUTERCLASS;
		ClassDoc contextClass = contextElem.isClass() ? (ClassDoc) contextElem
				: contextElem.containingClass();

		// A top-level target has no containing class, so it never matches here. A member of
		// another class also resolves to CLASS.
		if (targetElem.containingClass() != contextClass)
			return ContextLevel.CLASS;
		// A member of the context class seen from that class itself is CLASS. Only a sibling
		// member gives MEMBER.
		return contextElem.isClass() ? ContextLevel.CLASS : ContextLevel.MEMBER;
	}

	/**
	 * Only a method has entries beyond the original, and they are methods too, so the list holds
	 * the original's own type.
	 */
	@SuppressWarnings("unchecked")
	public static <D extends Doc> List<D> findOriginal(D original) {
		List<D> ret = new ArrayList<D>();
		ret.add(original);
		if (original.isMethod()) {
			MethodDoc base = (MethodDoc) original;
			MethodDoc over = base.overriddenMethod();
			if (over != null)
				ret.add((D) over);
			// Only interfaces implemented directly by the containing class are searched, matching
			// name and signature. The first entry is always the original.
			for (ClassDoc inter : base.containingClass().interfaces())
				for (MethodDoc meth : inter.methods())
					if (meth.name().equals(base.name())
							&& meth.signature().equals(base.signature()))
						ret.add((D) meth);
		}
		return Collections.unmodifiableList(ret);
	}

	public static void addAllClassMethods(ClassDoc klass,
			List<? super MethodDoc> all) {
		if (!klass.isClass())
			return;

		MethodDoc[] methods = klass.methods();

		/*
		 * Sort out the parent methods.
		 */

		if (klass.superclass() != null) {
			// Recursing first puts superclass methods ahead of this class's methods. Overridden
			// ones are then removed, so each method appears once, in its most derived form.
			addAllClassMethods(klass.superclass(), all);

			/*
			 * Remove the superclass methods that this class overrides.
			 */

			for (MethodDoc meth : methods) {
				MethodDoc base = meth.overriddenMethod();
				// List.remove drops only the first equal element.
				if (base != null)
					all.remove(base);
			}
		}

		/*
		 * Now we can import the locally defined methods. Note that these
		 * appear at the end of the list of methods.
		 */

		all.addAll(Arrays.asList(methods));
	}

	public static void addAllFields(ClassDoc klass, List<? super FieldDoc> all) {
		if (!klass.isClass())
			return;

		// Superclass fields come first, then this class's fields, then its enum constants.
		if (klass.superclass() != null)
			addAllFields(klass.superclass(), all);
		if (klass.isInterface()) {
			for (ClassDoc inter : klass.interfaces())
				addAllFields(inter, all);
		}
		all.addAll(Arrays.asList(klass.fields()));
		all.addAll(Arrays.asList(klass.enumConstants()));
	}

	public static void addAllClasses(ClassDoc klass,
			List<? super ClassDoc> all) {
		if (!klass.isClass())
			return;
		// Only the directly declared nested classes are added, not inherited ones.
		all.addAll(Arrays.asList(klass.innerClasses()));
	}

	public static void addAllInterfaceMethods(ClassDoc inter,
			List<? super MethodDoc> all) {
		if (!inter.isInterface())
			return;
		all.addAll(Arrays.asList(inter.methods()));
		for (ClassDoc superInter : inter.interfaces())
			addAllInterfaceMethods(superInter, all);
	}

	public static void addInheritedInterfaceMethods(ClassDoc inter,
			List<? super MethodDoc> meths) {
		// Superinterfaces are visited first, so inherited methods come before the interface's own.
		// Methods reporting an overridden method are skipped.
		for (ClassDoc superInter : inter.interfaces())
			addInheritedInterfaceMethods(superInter, meths);
		for (MethodDoc meth : inter.methods())
			if (meth.overriddenMethod() == null)
				meths.add(meth);
	}

	public static ClassDoc getOutermostClass(ClassDoc base) {
		ClassDoc outer = base;
		ClassDoc superOuter;
		while ((superOuter = outer.containingClass()) != null)
			outer = superOuter;

		return outer;
	}

	public static enum Escape {
		SQ, DQ, LT, GT
	}

	/**
	 * Accept arguments from the command line to generate a relative URI.
	 */
	public static void main(String[] args) throws Exception {
		URI cur = URI.create(args[0]), abs = URI.create(args[1]);
		// This is a round trip: resolving the relative URI against the base should give back the
		// target exactly.
		URI rel = relativize(cur, abs), bas = cur.resolve(rel);
		System.out.println("Base:\t" + cur);
		System.out.println("Target:\t" + abs);
		System.out.println("Relative:\t" + rel);
		System.out.println("Restored:\t" + bas);
		System.out.println(bas.equals(abs) ? "PASS" : "FAIL");
	}

	/**
	 * Accept lines from the command line, and write them as escaped HTML.
	 */
	public static void main2(String[] args) throws Exception {
		CharsetEncoder enc = Charset.forName("US-ASCII").newEncoder();
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = r.readLine()) != null) {
			System.out.println(escapeHtml(line, enc,
					EnumSet.<Escape> of(Escape.LT)));
		}
	}

	public static String escapeHtml(String orig, CharsetEncoder enc,
			EnumSet<Escape> esc) {
		StringBuilder b = new StringBuilder();
		char[] chars = orig.toCharArray();
		// last marks the start of the run not yet copied. Each escape first flushes
		// chars[last..i), so unchanged text is copied in bulk.
		int last = 0;
		for (int i = 0; i < chars.length; ++i) {
			int cp = Character.codePointAt(chars, i);
			char[] encmap = Character.toChars(cp);
			// Surrogate pairs always become a decimal code-point reference, whatever the encoder
			// or flags. A lone surrogate has length 1 and falls to the default case.
			if (encmap.length > 1) {
				b.append(chars, last, i - last);
				b.append("&#");
				b.append("" + cp);
				b.append(";");
				// A supplementary character takes two chars. Moving i onto the low surrogate lets
				// the loop's ++i step past the pair, and last skips both. For example, U+1F600
				// becomes "&#128512;".
				last = (i += encmap.length - 1) + 1;
			} else
				switch (chars[i]) {
				// Ampersand is always escaped, so existing entity text in the input is escaped
				// again.
				case '&':
					b.append(chars, last, i - last);
					b.append("&amp;");
					last = i + 1;
					break;
				case '\'':
					if (esc.contains(Escape.SQ)) {
						b.append(chars, last, i - last);
						b.append("&apos;");
						last = i + 1;
					}
					break;
				case '\"':
					if (esc.contains(Escape.DQ)) {
						b.append(chars, last, i - last);
						b.append("&quot;");
						last = i + 1;
					}
					break;
				case '<':
					if (esc.contains(Escape.LT)) {
						b.append(chars, last, i - last);
						b.append("&lt;");
						last = i + 1;
					}
					break;
				case '>':
					if (esc.contains(Escape.GT)) {
						b.append(chars, last, i - last);
						b.append("&gt;");
						last = i + 1;
					}
					break;
				default:
					// With a null encoder no numeric escaping happens. Otherwise each char the
					// encoder rejects becomes its decimal value, such as "&#233;" under US-ASCII.
					if (enc != null && !enc.canEncode(chars[i])) {
						b.append(chars, last, i - last);
						b.append("&#");
						b.append("" + ((int) chars[i]));
						b.append(";");
						last = i + 1;
					}
					break;
				}
		}
		// This copies the tail after the last escape, or the whole input if nothing was escaped.
		b.append(chars, last, chars.length - last);
		return b.toString();
	}

	public static String listItemClass(ProgramElementDoc elem) {
		String ret;
		// These are space-separated words, with "package" when no access modifier applies, such as
		// "public static final".
		if (elem.isPrivate())
			ret = "private";
		else if (elem.isPublic())
			ret = "public";
		else if (elem.isProtected())
			ret = "protected";
		else
			ret = "package";

		if (elem.isStatic())
			ret += " static";

		if ((elem.isClass() && ((ClassDoc) elem).isAbstract())
				|| (elem.isMethod() && ((MethodDoc) elem).isAbstract()))
			ret += " abstract";

		if (elem.isFinal())
			ret += " final";

		return ret;
	}

	public static String classLabel(String name, ClassDoc elem) {
		String prefix;
		if (elem.isAnnotationType())
			prefix = "annote";
		else if (elem.isEnum())
			prefix = "enum";
		else if (elem.isInterface())
			prefix = "interface";
		else
			prefix = "class";
		// No separator is added, so "Foo" becomes "classFoo".
		return prefix + name;
	}

	public static String getTypeParamsString(ClassDoc elem) {
		// The type parameter names without bounds, e.g. "<K,V>", for page titles and the sitemap.
		StringBuilder word = new StringBuilder();
		char lead = '<';
		for (TypeVariable var : elem.typeParameters()) {
			word.append(lead);
			lead = ',';
			word.append(var.typeName());
		}
		return lead == '<' ? "" : word.append('>').toString();
	}

	public static enum ModFlag {
		ACCESS, NATURE, FIELD, MARKUP
	};

	public static String listItemModifiersExcept(ProgramElementDoc elem,
			EnumSet<ModFlag> excl) {
		// Every flag not excluded is used, so excluding MARKUP gives plain text.
		return listItemModifiers(elem, EnumSet.complementOf(excl));
	}

	public static String listItemModifiers(ProgramElementDoc elem) {
		return listItemModifiers(elem, EnumSet.allOf(ModFlag.class));
	}

	public static String listItemModifiers(ProgramElementDoc elem,
			EnumSet<ModFlag> fields) {
		String ret = "";
		// Each modifier ends in a space. Package access adds nothing. MARKUP wraps each selected
		// group in its own span.
		if (fields.contains(ModFlag.ACCESS)) {
			if (fields.contains(ModFlag.MARKUP))
				ret += "<span class=\"access\"><!-- -->";
			if (elem.isPrivate())
				ret += "private ";
			else if (elem.isPublic())
				ret += "public ";
			else if (elem.isProtected())
				ret += "protected ";
			if (fields.contains(ModFlag.MARKUP))
				ret += "</span>";
		}

		if (fields.contains(ModFlag.NATURE)) {
			if (fields.contains(ModFlag.MARKUP))
				ret += "<span class=\"nature\"><!-- -->";
			if (elem.isStatic())
				ret += "static ";
			if ((elem.isClass() && ((ClassDoc) elem).isAbstract())
					|| (elem.isMethod() && ((MethodDoc) elem).isAbstract()))
				ret += "abstract ";
			if (elem.isFinal())
				ret += "final ";
			if (fields.contains(ModFlag.MARKUP))
				ret += "</span>";
		}

		if (fields.contains(ModFlag.FIELD)) {
			if (fields.contains(ModFlag.MARKUP))
				ret += "<span class=\"field\"><!-- -->";
			if (elem.isField()) {
				FieldDoc c = (FieldDoc) elem;
				if (c.isTransient())
					ret += "transient ";
				if (c.isVolatile())
					ret += "volatile ";
			}
			if (fields.contains(ModFlag.MARKUP))
				ret += "</span>";
		}
		return ret;
	}

	public static String getFragment(ProgramElementDoc elem) {
		if (elem.isClass())
			return null;
		if (elem.isField() || elem.isEnumConstant())
			return elem.name();
		if (elem.isMethod() || elem.isConstructor()
				|| elem.isAnnotationTypeElement()) {
			Parameter[] params = ((ExecutableMemberDoc) elem).parameters();
			String paramString = "";
			String prefix = "";
			for (Parameter param : params) {
				paramString += prefix;
				prefix = ", ";
				Type type = param.type();
				paramString += type.qualifiedTypeName();
				paramString += type.dimension();
			}
			// For example, "foo(java.lang.String, int[])".
			return elem.name() + "(" + paramString + ")";
		}
		return null;
	}

	public static String getPortableFragment(ProgramElementDoc elem) {
		if (elem.isClass())
			return null;
		if (elem.isField() || elem.isEnumConstant())
			return elem.name();
		if (elem.isMethod() || elem.isConstructor()
				|| elem.isAnnotationTypeElement()) {
			Parameter[] params = ((ExecutableMemberDoc) elem).parameters();
			String paramString = "";
			for (Parameter param : params) {
				Type type = param.type();
				paramString += type.qualifiedTypeName();
				// Each dimension adds "[]" (two chars), so "[][]" gives 2. For example,
				// foo(String[], int) becomes "foo:java.lang.String-1:int:". No parentheses, spaces
				// or brackets are produced, and no parameters give "foo:".
				int dimInt = type.dimension().length() / 2;
				paramString += dimInt > 0 ? "-" + dimInt : "";
				paramString += ':';
			}
			return elem.name() + ":" + paramString;
		}
		return null;
	}

	private static String rawShortName(Set<ClassDoc> imported, Type type) {
		if (type.isPrimitive())
			return type.typeName();

		ClassDoc klass = type.asClassDoc();
		if (klass == null)
			return type.toString();

		ClassDoc outer = getOutermostClass(klass);
		// A type uses its simple name only when its outermost class is in the imported set (the
		// result of eliminateImports), and otherwise its qualified name.
		return imported.contains(outer) ? type.typeName() : type
				.qualifiedTypeName();
	}

	public static void shortName(StringBuilder b, Set<ClassDoc> imported,
			Type type) {
		b.append(rawShortName(imported, type));
		String prefix;
		WildcardType wild = type.asWildcardType();
		if (wild != null) {
			Type[] superBounds = wild.superBounds();
			if (superBounds.length != 0) {
				prefix = " super ";
				for (Type bound : superBounds) {
					b.append(prefix);
					prefix = ", ";
					b.append(shortPName(imported, bound));
				}
			}
			Type[] extendBounds = wild.extendsBounds();
			if (extendBounds.length != 0) {
				prefix = " extends ";
				for (Type bound : extendBounds) {
					b.append(prefix);
					prefix = ", ";
					b.append(shortPName(imported, bound));
				}
			}
		}
		TypeVariable var = type.asTypeVariable();
		if (var != null) {
			Type[] bounds = var.bounds();
			if (bounds.length != 0) {
				prefix = " extends ";
				for (Type bound : bounds) {
					b.append(prefix);
					prefix = ", ";
					b.append(shortPName(imported, bound));
				}
			}
		}
	}

	public static String shortTypeParameters(Set<ClassDoc> imported,
			ClassDoc klass) {
		StringBuilder b = new StringBuilder(100);
		TypeVariable[] types = klass.typeParameters();
		String prefix;
		if (types.length != 0) {
			prefix = "<";
			for (TypeVariable type : types) {
				b.append(prefix);
				prefix = ", ";
				shortName(b, imported, type);
			}
			b.append('>');
		}
		return b.toString();
	}

	public static String shortTypeParameters(Set<ClassDoc> imported,
			ExecutableMemberDoc meth) {
		StringBuilder b = new StringBuilder(100);
		TypeVariable[] types = meth.typeParameters();
		String prefix;
		if (types.length != 0) {
			prefix = "<";
			for (TypeVariable type : types) {
				b.append(prefix);
				prefix = ", ";
				shortName(b, imported, type);
			}
			// Unlike the class version, this adds a trailing space so the list can sit directly
			// before a return type.
			b.append("> ");
		}
		return b.toString();
	}

	private static void shortTypeParameters(StringBuilder b,
			Set<ClassDoc> imported, Type type) {
		ParameterizedType pTyp = type.asParameterizedType();
		if (pTyp == null)
			return;
		String prefix = "<";
		for (Type arg : pTyp.typeArguments()) {
			b.append(prefix);
			prefix = ", ";
			b.append(shortPName(imported, arg));
		}
		b.append('>');
	}

	public static String shortPName(Set<ClassDoc> imported, Type type) {
		// A type variable in use is its name alone; only its declaration (shortName) has bounds.
		if (type.asTypeVariable() != null)
			return rawShortName(imported, type);
		StringBuilder b = new StringBuilder(100);
		shortName(b, imported, type);
		shortTypeParameters(b, imported, type);
		return b.toString();
	}

	/**
	 * Classes are grouped under their outermost class, because rawShortName checks the outermost
	 * class. Bounds and type arguments are added recursively, the bounds of each type variable
	 * once, so a bound that names its own variable ends the walk. Primitives give no ClassDoc and
	 * are skipped.
	 */
	public static void makeImport(Map<ClassDoc, Set<ClassDoc>> imported,
			Type type) {
		makeImport(imported, type, new HashSet<String>());
	}

	private static void makeImport(Map<ClassDoc, Set<ClassDoc>> imported,
			Type type, Set<String> visited) {
		ClassDoc klass = type.asClassDoc();
		if (klass == null)
			return;
		ClassDoc outer = getOutermostClass(klass);
		Set<ClassDoc> classes = imported.get(outer);
		if (classes == null) {
			classes = new HashSet<ClassDoc>();
			imported.put(outer, classes);
		}
		classes.add(klass);
		TypeVariable var = type.asTypeVariable();
		if (var != null && visited.add(var.typeName()))
			for (Type t : var.bounds())
				makeImport(imported, t, visited);
		WildcardType wild = type.asWildcardType();
		if (wild != null) {
			for (Type t : wild.superBounds())
				makeImport(imported, t, visited);
			for (Type t : wild.extendsBounds())
				makeImport(imported, t, visited);
		}
		ParameterizedType pType = type.asParameterizedType();
		if (pType != null) {
			for (Type t : pType.typeArguments())
				makeImport(imported, t, visited);
		}
	}
	public static void makeImports(Map<ClassDoc,Set<ClassDoc>> imported, MethodDoc[] methods) {
		for (MethodDoc meth : methods) {
			makeImport(imported, meth.returnType());
			Parameter[] params = meth.parameters();
			ClassDoc[] excepts = meth.thrownExceptions();
			for (Parameter param : params)
				makeImport(imported, param.type());
			for (ClassDoc except : excepts)
				makeImport(imported, except);
		}

	}

	public static Set<ClassDoc> eliminateImports(
			Map<ClassDoc, Set<ClassDoc>> imported) {
		// This returns the outermost classes whose nested classes can be written by simple name.
		// If two different outer classes contribute a class with the same typeName, both outers
		// are dropped, so both print qualified.
		Set<ClassDoc> shortNames = new HashSet<ClassDoc>(imported.keySet());
		Map<String, ClassDoc> previous = new HashMap<String, ClassDoc>();
		for (Map.Entry<ClassDoc, Set<ClassDoc>> entry : imported.entrySet()) {
			ClassDoc outer = entry.getKey();
			for (ClassDoc inner : entry.getValue()) {
				ClassDoc oldOuter = previous
						.put(inner.typeName(), outer);
				if (oldOuter != null) {
					shortNames.remove(oldOuter);
					shortNames.remove(outer);
				}
			}
		}
		return shortNames;
	}

	public static String tail(String full) {
		int index = full.lastIndexOf('.');
		if (index < 0)
			return full;
		return full.substring(index + 1);
	}

	/**
	 * Insert breaking spaces into a qualified Java package name.
	 * 
	 * @param target
	 *            the name to modify
	 */
	public static void breakPackage(StringBuilder target) {
		for (int i = 0; i < target.length()
				&& (i = target.indexOf(".", i)) > -1; ++i) {
			target.insert(++i, '\u200B');
		}
	}

	public static String breakPackage(CharSequence pack) {
		StringBuilder b = new StringBuilder(pack);
		breakPackage(b);
		return b.toString();
	}

	/**
	 * Insert breaking spaces into a Java class name.
	 * 
	 * @param target
	 *            the name to modify
	 */
	public static void breakName(StringBuilder target) {
		for (int i = 1; i < target.length(); ++i) {
			// A break goes before an uppercase letter that follows a lowercase one ("fooBar" gives
			// "foo|Bar"), or before the last capital of a run that is followed by lowercase
			// ("HTMLParser" gives "HTML|Parser").
			if ((Character.isUpperCase(target.charAt(i)) && Character
					.isLowerCase(target.charAt(i - 1)))
					|| (i + 1 < target.length()
							&& Character.isUpperCase(target.charAt(i))
							&& Character.isUpperCase(target.charAt(i - 1)) && Character
								.isLowerCase(target.charAt(i + 1)))
					) {
				// i++ steps over the inserted char so the same capital is not tested again.
				target.insert(i++, '\u200B');
			}
		}
	}

	public static String breakName(CharSequence pack) {
		StringBuilder b = new StringBuilder(pack);
		breakName(b);
		return b.toString();
	}

	public static Locale getLocale(String pattern) {
		// The hyphen separates language from country, and a dot separates country from variant.
		// For example, "en" gives en, "en-GB" gives en_GB, and "en-GB.x" gives en_GB with variant
		// "x".
		int hyphen = pattern.indexOf('-');
		if (hyphen < 0)
			return new Locale(pattern);
		String lang = pattern.substring(0, hyphen);
		String country = pattern.substring(hyphen + 1);
		hyphen = country.indexOf('.');
		if (hyphen < 0)
			return new Locale(lang, country);
		String region = country.substring(0, hyphen);
		String variant = country.substring(hyphen + 1);
		return new Locale(lang, region, variant);
	}

	public static String toHttpLanguageTag(Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if (country == null || country.equals("")) {
			return language;
		}
		String ret = language + "-" + country;
		String variant = locale.getVariant();
		// Without a country, the method returns early, so any variant is dropped.
		if (variant == null || variant.equals("")) {
			return ret;
		}
		ret += "-" + variant;
		return ret;
	}

	public static boolean isCompatible(Locale locale, Locale master) {
		// Master is the less specific side, and comparison ignores case. An empty master country
		// or variant matches anything, so en_GB is compatible with master en but en is not
		// compatible with master en_GB.
		if (!locale.getLanguage().equalsIgnoreCase(master.getLanguage()))
			return false;
		String country = master.getCountry();
		if (country == null || country.equals("")) {
			return true;
		}
		if (!locale.getCountry().equalsIgnoreCase(country))
			return false;
		String variant = master.getVariant();
		if (variant == null || variant.equals("")) {
			return true;
		}
		return locale.getVariant().equalsIgnoreCase(variant);
	}

	public static String flatten(Tag[] tags) {
		StringBuilder b = new StringBuilder();
		// Only each tag's text() is joined, with no rendering of inline tags.
		for (Tag t : tags)
			b.append(t.text());
		return b.toString();
	}

	public static String getFirstProperty(Properties props, String deflt,
			String... keys) {
		for (String k : keys) {
			// The first key present wins, even if its value is empty. deflt is used only when no
			// key is set.
			String val = props.getProperty(k);
			if (val != null)
				return val;
		}
		return deflt;
	}
	public static <T> List<? extends T> join(List<? extends T>... lists){
		int total = 0;
		for(List<? extends T> list: lists)
			total += list.size();
		// The result is a new mutable list, presized to the combined length.
		List<T> whole = new ArrayList<T>(total);
		for(List<? extends T> list: lists)
			whole.addAll(list);
		return whole;
	}
}
