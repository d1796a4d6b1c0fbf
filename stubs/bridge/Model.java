// Stand-in for the old-doclet support that javadoc dropped in JDK 13: one com.sun.javadoc object
// per element, the types over javax.lang.model, and the resolution of names in comments.
package bridge;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Type;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ImportTree;
import com.sun.source.util.DocTrees;
import com.sun.source.util.TreePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

import jdk.javadoc.doclet.DocletEnvironment;

/**
 * Builds the com.sun.javadoc view lazily. doc() makes one object per element and caches it in
 * docs, so repeated calls give back the same object. Types are mapped from javax.lang.model
 * mirrors through type(), and resolveClass and resolveMember look up names written in comments.
 */
class Model {
  final DocletEnvironment env;

  final Elements elements;

  final Types types;

  final DocTrees trees;

  /** The included classes, nested ones too. */
  final List<TypeElement> included = new ArrayList<TypeElement>();

  private final Map<Element, Docs.DocImpl> docs =
      new HashMap<Element, Docs.DocImpl>();

  Model(DocletEnvironment env) {
    this.env = env;
    elements = env.getElementUtils();
    types = env.getTypeUtils();
    trees = env.getDocTrees();
    included.addAll(ElementFilter.typesIn(env.getIncludedElements()));
  }

  /** The one doc of an element. */
  Docs.DocImpl doc(Element e) {
    Docs.DocImpl doc = docs.get(e);
    if (doc != null)
      return doc;
    switch (e.getKind()) {
    case PACKAGE:
      doc = new Docs.PackageImpl(this, (PackageElement) e);
      break;
    case ANNOTATION_TYPE:
      doc = new Docs.AnnotationTypeImpl(this, (TypeElement) e);
      break;
    case FIELD:
    case ENUM_CONSTANT:
      doc = new Docs.FieldImpl(this, e);
      break;
    case CONSTRUCTOR:
      doc = new Docs.ConstructorImpl(this, (ExecutableElement) e);
      break;
    case METHOD:
      doc = e.getEnclosingElement().getKind() == ElementKind.ANNOTATION_TYPE
          ? new Docs.AnnotationElementImpl(this, (ExecutableElement) e)
          : new Docs.MethodImpl(this, (ExecutableElement) e);
      break;
    default:
      doc = new Docs.ClassImpl(this, (TypeElement) e);
    }
    docs.put(e, doc);
    return doc;
  }

  ClassDoc cls(Element e) {
    return e instanceof TypeElement ? (ClassDoc) doc(e) : null;
  }

  Type type(TypeMirror t) {
    switch (t.getKind()) {
    case DECLARED:
    case ERROR:
      DeclaredType d = (DeclaredType) t;
      return d.getTypeArguments().isEmpty() ? cls(d.asElement())
          : new TypeImpls.Parameterized(this, d);
    case ARRAY:
      return new TypeImpls.Array(type(((ArrayType) t).getComponentType()));
    case TYPEVAR:
      return new TypeImpls.Variable(this, (javax.lang.model.type.TypeVariable) t);
    case WILDCARD:
      return new TypeImpls.Wildcard(this, (javax.lang.model.type.WildcardType) t);
    default:
      return new TypeImpls.Primitive(t.toString());
    }
  }

  Type[] types(List<? extends TypeMirror> mirrors) {
    Type[] result = new Type[mirrors.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = type(mirrors.get(i));
    return result;
  }

  /** The members of a class that javadoc includes; for other classes, the public and protected ones. */
  <T extends Doc> List<T> members(TypeElement owner, Set<ElementKind> kinds) {
    List<T> result = new ArrayList<T>();
    boolean local = env.isIncluded(owner);
    for (Element m : owner.getEnclosedElements()) {
      Set<Modifier> mods = m.getModifiers();
      if (kinds.contains(m.getKind()) && (local ? env.isIncluded(m)
          : mods.contains(Modifier.PUBLIC) || mods.contains(Modifier.PROTECTED))) {
        @SuppressWarnings("unchecked")
        T doc = (T) doc(m);
        result.add(doc);
      }
    }
    return result;
  }

  boolean isSubclass(TypeElement t, String superName) {
    TypeElement s = elements.getTypeElement(superName);
    return s != null && types.isSubtype(types.erasure(t.asType()), types.erasure(s.asType()));
  }

  SourcePosition position(Element e) {
    TreePath path = e == null ? null : trees.getPath(e);
    // An element with no source tree gets a position whose text is empty, not null as javadoc's
    // own position() can return.
    if (path == null)
      return new Docs.Position("");
    CompilationUnitTree unit = path.getCompilationUnit();
    long start = trees.getSourcePositions().getStartPosition(unit, path.getLeaf());
    return new Docs.Position(unit.getSourceFile().getName() + ":"
        + unit.getLineMap().getLineNumber(start));
  }

  /* NAME RESOLUTION */

  /** The class that a comment at this place names, or null. */
  TypeElement resolveClass(Element place, String name) {
    name = name.replaceAll("<.*>", "").trim();
    String[] parts = name.split("\\.");
    TypeElement found = null;
    // The class itself, the classes nested in it, and then the enclosing ones.
    for (Element c = place; c != null && found == null; c = c.getEnclosingElement())
      if (c instanceof TypeElement)
        found = c.getSimpleName().contentEquals(parts[0]) ? (TypeElement) c
            : memberType((TypeElement) c, parts[0]);
    TreePath path = place == null ? null : trees.getPath(place);
    if (found == null && path != null)
      for (ImportTree imp : path.getCompilationUnit().getImports()) {
        String q = imp.getQualifiedIdentifier().toString();
        if (!imp.isStatic() && q.endsWith("." + parts[0]))
          found = elements.getTypeElement(q);
        else if (!imp.isStatic() && q.endsWith(".*"))
          found = elements.getTypeElement(q.substring(0, q.length() - 1) + parts[0]);
        if (found != null)
          break;
      }
    if (found == null && place != null) {
      String pkg = elements.getPackageOf(place).getQualifiedName().toString();
      found = elements.getTypeElement(pkg.isEmpty() ? parts[0] : pkg + "." + parts[0]);
    }
    if (found == null)
      found = elements.getTypeElement("java.lang." + parts[0]);
    for (int i = 1; found != null && i < parts.length; i++)
      found = memberType(found, parts[i]);
    return found != null ? found : elements.getTypeElement(name);
  }

  /** A class of that simple name nested in this class or inherited by it. */
  private TypeElement memberType(TypeElement owner, String name) {
    for (TypeElement t : supertypes(owner))
      for (TypeElement inner : ElementFilter.typesIn(t.getEnclosedElements()))
        if (inner.getSimpleName().contentEquals(name))
          return inner;
    return null;
  }

  /** The class, then its superclasses and interfaces. */
  private List<TypeElement> supertypes(TypeElement owner) {
    List<TypeElement> all = new ArrayList<TypeElement>();
    all.add(owner);
    for (int i = 0; i < all.size(); i++)
      for (TypeMirror s : types.directSupertypes(all.get(i).asType())) {
        Element e = types.asElement(s);
        if (e instanceof TypeElement && !all.contains(e))
          all.add((TypeElement) e);
      }
    return all;
  }

  /**
   * The field, enum constant, method or constructor that a reference such as
   * <code>name</code> or <code>name(Type, Type[])</code> names in this class, or null.
   */
  Element resolveMember(TypeElement owner, String spec) {
    int paren = spec.indexOf('(');
    String name = (paren < 0 ? spec : spec.substring(0, paren)).trim();
    String[] params = null;
    if (paren >= 0) {
      String list = spec.substring(paren + 1, Math.max(paren + 1, spec.lastIndexOf(')')));
      params = list.isBlank() ? new String[0] : list.split(",");
    }
    for (TypeElement t : supertypes(owner))
      for (Element m : t.getEnclosedElements())
        if (params == null && (m.getKind() == ElementKind.FIELD
            || m.getKind() == ElementKind.ENUM_CONSTANT)
            && m.getSimpleName().contentEquals(name))
          return m;
    for (TypeElement t : supertypes(owner))
      for (Element m : t.getEnclosedElements()) {
        Element named = m.getKind() == ElementKind.CONSTRUCTOR ? t : m;
        if (m instanceof ExecutableElement && named.getSimpleName().contentEquals(name)
            && (params == null || matches((ExecutableElement) m, params)))
          return m;
      }
    return null;
  }

  private boolean matches(ExecutableElement m, String[] params) {
    if (m.getParameters().size() != params.length)
      return false;
    for (int i = 0; i < params.length; i++) {
      String want = params[i].replaceAll("<.*>", "").replace("...", "[]")
          .replaceAll("\\s+", "");
      String actual =
          types.erasure(m.getParameters().get(i).asType()).toString();
      // Parameter types match by text only: the erased type must equal the written name or end
      // with a dot and that name. So List matches java.util.List, but also any other class with
      // that simple name.
      if (!actual.equals(want) && !actual.endsWith("." + want))
        return false;
    }
    return true;
  }
}
