// Stand-in for the old-doclet support that javadoc dropped in JDK 13: the com.sun.javadoc docs
// over javax.lang.model elements.
package bridge;

import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.AnnotationTypeDoc;
import com.sun.javadoc.AnnotationTypeElementDoc;
import com.sun.javadoc.AnnotationValue;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MemberDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Tag;
import com.sun.javadoc.ThrowsTag;
import com.sun.javadoc.Type;
import com.sun.javadoc.TypeVariable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

class Docs {
  private Docs() {
  }

  static class Position implements SourcePosition {
    private final String text;

    Position(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  abstract static class DocImpl implements Doc {
    final Model model;

    /** The element, or null for the root. */
    final Element element;

    private Comments.Comment comment;

    DocImpl(Model model, Element element) {
      this.model = model;
      this.element = element;
    }

    String rawComment() {
      String raw = model.elements.getDocComment(element);
      return raw == null ? "" : raw;
    }

    Comments.Comment comment() {
      if (comment == null)
        comment = new Comments.Comment(this, rawComment());
      return comment;
    }

    /**
     * Only block tags whose kind is exactly the argument match here, so a name given without the
     * leading @, such as "throws", finds nothing in this stub, unlike javadoc, which puts the @ in
     * front before it compares kinds.
     */
    public Tag[] tags(String kind) {
      List<Tag> found = new ArrayList<Tag>();
      for (Tag tag : comment().blocks)
        if (tag.kind().equals(kind))
          found.add(tag);
      return found.toArray(new Tag[0]);
    }

    <T extends Tag> T[] tags(String kind, Class<T> type, Predicate<T> filter, T[] none) {
      List<T> found = new ArrayList<T>();
      for (Tag tag : tags(kind))
        if (type.isInstance(tag) && filter.test(type.cast(tag)))
          found.add(type.cast(tag));
      return found.toArray(none);
    }

    public Tag[] inlineTags() {
      return comment().inline;
    }

    public Tag[] firstSentenceTags() {
      return Comments.firstSentence(this, inlineTags());
    }

    public SeeTag[] seeTags() {
      return tags("@see", SeeTag.class, t -> true, new SeeTag[0]);
    }

    public boolean isField() {
      return false;
    }

    public boolean isEnumConstant() {
      return false;
    }

    public boolean isConstructor() {
      return false;
    }

    public boolean isMethod() {
      return false;
    }

    public boolean isAnnotationTypeElement() {
      return false;
    }

    public boolean isInterface() {
      return false;
    }

    public boolean isException() {
      return false;
    }

    public boolean isError() {
      return false;
    }

    public boolean isEnum() {
      return false;
    }

    public boolean isAnnotationType() {
      return false;
    }

    public boolean isClass() {
      return false;
    }

    public SourcePosition position() {
      return model.position(element);
    }

    public int compareTo(Object other) {
      int c = name().compareTo(((Doc) other).name());
      return c != 0 ? c : toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
      return name();
    }
  }

  static class RootImpl extends DocImpl implements RootDoc {
    private final String[][] options;

    private String overview = null;

    RootImpl(Model model, String[][] options) {
      super(model, null);
      this.options = options;
      for (String[] option : options)
        if (option[0].equals("-overview"))
          overview = option[1];
    }

    /** The body of the -overview file, or nothing. */
    @Override
    String rawComment() {
      if (overview == null)
        return "";
      try {
        String html = new String(Files.readAllBytes(Paths.get(overview)));
        Matcher m = Pattern.compile("(?is)<body[^>]*>(.*?)(</body>|$)").matcher(html);
        return m.find() ? m.group(1) : html;
      } catch (IOException ex) {
        throw new IllegalArgumentException("Cannot read " + overview, ex);
      }
    }

    @Override
    public SourcePosition position() {
      return new Position(overview == null ? "" : overview);
    }

    public String name() {
      return "overview";
    }

    public String[][] options() {
      return options;
    }

    public PackageDoc[] specifiedPackages() {
      List<PackageDoc> result = new ArrayList<PackageDoc>();
      for (Element e : model.env.getSpecifiedElements())
        if (e instanceof PackageElement)
          result.add((PackageDoc) model.doc(e));
      return result.toArray(new PackageDoc[0]);
    }

    public ClassDoc[] classes() {
      List<ClassDoc> result = new ArrayList<ClassDoc>();
      for (TypeElement t : model.included)
        result.add(model.cls(t));
      return result.toArray(new ClassDoc[0]);
    }
  }

  static class PackageImpl extends DocImpl implements PackageDoc {
    PackageImpl(Model model, PackageElement element) {
      super(model, element);
    }

    public String name() {
      return ((PackageElement) element).getQualifiedName().toString();
    }

    private <T extends ClassDoc> T[] classes(Predicate<ClassDoc> filter, T[] none) {
      List<ClassDoc> result = new ArrayList<ClassDoc>();
      for (TypeElement t : model.included)
        if (model.elements.getPackageOf(t) == element && filter.test(model.cls(t)))
          result.add(model.cls(t));
      return result.toArray(none);
    }

    public ClassDoc[] allClasses() {
      return classes(c -> true, new ClassDoc[0]);
    }

    public ClassDoc[] ordinaryClasses() {
      return classes(c -> c.isClass() && !c.isEnum() && !c.isException() && !c.isError(),
          new ClassDoc[0]);
    }

    public ClassDoc[] exceptions() {
      return classes(ClassDoc::isException, new ClassDoc[0]);
    }

    public ClassDoc[] errors() {
      return classes(ClassDoc::isError, new ClassDoc[0]);
    }

    public ClassDoc[] enums() {
      return classes(ClassDoc::isEnum, new ClassDoc[0]);
    }

    public ClassDoc[] interfaces() {
      return classes(ClassDoc::isInterface, new ClassDoc[0]);
    }

    public AnnotationTypeDoc[] annotationTypes() {
      return classes(ClassDoc::isAnnotationType, new AnnotationTypeDoc[0]);
    }
  }

  abstract static class ProgramImpl extends DocImpl implements ProgramElementDoc {
    ProgramImpl(Model model, Element element) {
      super(model, element);
    }

    public ClassDoc containingClass() {
      return model.cls(element.getEnclosingElement());
    }

    public PackageDoc containingPackage() {
      return (PackageDoc) model.doc(model.elements.getPackageOf(element));
    }

    public String qualifiedName() {
      return containingClass().qualifiedName() + "." + name();
    }

    @Override
    public String toString() {
      return qualifiedName();
    }

    boolean is(Modifier modifier) {
      return element.getModifiers().contains(modifier);
    }

    public boolean isPublic() {
      return is(Modifier.PUBLIC);
    }

    public boolean isProtected() {
      return is(Modifier.PROTECTED);
    }

    public boolean isPrivate() {
      return is(Modifier.PRIVATE);
    }

    public boolean isPackagePrivate() {
      return !isPublic() && !isProtected() && !isPrivate();
    }

    public boolean isStatic() {
      return is(Modifier.STATIC);
    }

    public boolean isFinal() {
      return is(Modifier.FINAL);
    }

    /** For classes and methods. */
    public boolean isAbstract() {
      return is(Modifier.ABSTRACT);
    }

    public AnnotationDesc[] annotations() {
      List<? extends AnnotationMirror> mirrors = element.getAnnotationMirrors();
      AnnotationDesc[] result = new AnnotationDesc[mirrors.size()];
      for (int i = 0; i < result.length; i++)
        result[i] = new AnnotationDescImpl(model, mirrors.get(i));
      return result;
    }
  }

  static class ClassImpl extends ProgramImpl implements ClassDoc, TypeImpls.Plain {
    final TypeElement type;

    ClassImpl(Model model, TypeElement type) {
      super(model, type);
      this.type = type;
    }

    /** The name within the package, such as Map.Entry for a nested class. */
    public String name() {
      ClassDoc outer = containingClass();
      return (outer == null ? "" : outer.name() + ".") + type.getSimpleName();
    }

    @Override
    public String qualifiedName() {
      return type.getQualifiedName().toString();
    }

    public String typeName() {
      return name();
    }

    public String qualifiedTypeName() {
      return qualifiedName();
    }

    public String simpleTypeName() {
      return type.getSimpleName().toString();
    }

    public ClassDoc asClassDoc() {
      return this;
    }

    /** Enums, exceptions and errors are classes; interfaces and annotation types are not. */
    @Override
    public boolean isClass() {
      return type.getKind().isClass();
    }

    @Override
    public boolean isInterface() {
      return type.getKind() == ElementKind.INTERFACE;
    }

    @Override
    public boolean isEnum() {
      return type.getKind() == ElementKind.ENUM;
    }

    @Override
    public boolean isAnnotationType() {
      return type.getKind() == ElementKind.ANNOTATION_TYPE;
    }

    @Override
    public boolean isError() {
      return isClass() && model.isSubclass(type, "java.lang.Error");
    }

    @Override
    public boolean isException() {
      return isClass() && model.isSubclass(type, "java.lang.Exception");
    }

    public ClassDoc superclass() {
      Type t = superclassType();
      return t == null ? null : t.asClassDoc();
    }

    public Type superclassType() {
      TypeMirror s = type.getSuperclass();
      return isClass() && s.getKind() != TypeKind.NONE ? model.type(s) : null;
    }

    /** Whether this class is cls or extends it; an interface extends only Object. */
    public boolean subclassOf(ClassDoc cls) {
      if (isInterface())
        return cls.qualifiedName().equals("java.lang.Object");
      for (ClassDoc c = this; c != null; c = c.superclass())
        if (c == cls)
          return true;
      return false;
    }

    public ClassDoc[] interfaces() {
      Type[] types = interfaceTypes();
      ClassDoc[] result = new ClassDoc[types.length];
      for (int i = 0; i < types.length; i++)
        result[i] = types[i].asClassDoc();
      return result;
    }

    public Type[] interfaceTypes() {
      return model.types(type.getInterfaces());
    }

    public TypeVariable[] typeParameters() {
      return typeVariables(model, type.getTypeParameters());
    }

    public ParamTag[] typeParamTags() {
      return tags("@param", ParamTag.class, t -> ((Comments.ParamTagImpl) t).typeParameter,
          new ParamTag[0]);
    }

    public FieldDoc[] fields() {
      return model.<FieldDoc>members(type, EnumSet.of(ElementKind.FIELD)).toArray(new FieldDoc[0]);
    }

    public FieldDoc[] enumConstants() {
      return model.<FieldDoc>members(type, EnumSet.of(ElementKind.ENUM_CONSTANT))
          .toArray(new FieldDoc[0]);
    }

    /** An annotation type's elements are not methods. */
    public MethodDoc[] methods() {
      return isAnnotationType() ? new MethodDoc[0]
          : model.<MethodDoc>members(type, EnumSet.of(ElementKind.METHOD)).toArray(new MethodDoc[0]);
    }

    public ConstructorDoc[] constructors() {
      return model.<ConstructorDoc>members(type, EnumSet.of(ElementKind.CONSTRUCTOR))
          .toArray(new ConstructorDoc[0]);
    }

    public ClassDoc[] innerClasses() {
      return model.<ClassDoc>members(type, EnumSet.of(ElementKind.CLASS, ElementKind.INTERFACE,
          ElementKind.ENUM, ElementKind.ANNOTATION_TYPE, ElementKind.RECORD))
          .toArray(new ClassDoc[0]);
    }

    public ClassDoc findClass(String className) {
      return model.cls(model.resolveClass(type, className));
    }
  }

  static TypeVariable[] typeVariables(Model model, List<? extends Element> params) {
    TypeVariable[] result = new TypeVariable[params.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = (TypeVariable) model.type(params.get(i).asType());
    return result;
  }

  static class AnnotationTypeImpl extends ClassImpl implements AnnotationTypeDoc {
    AnnotationTypeImpl(Model model, TypeElement type) {
      super(model, type);
    }

    public AnnotationTypeElementDoc[] elements() {
      return model.<AnnotationTypeElementDoc>members(type, EnumSet.of(ElementKind.METHOD))
          .toArray(new AnnotationTypeElementDoc[0]);
    }
  }

  abstract static class MemberImpl extends ProgramImpl implements MemberDoc {
    MemberImpl(Model model, Element element) {
      super(model, element);
    }

    public String name() {
      return element.getSimpleName().toString();
    }
  }

  static class FieldImpl extends MemberImpl implements FieldDoc {
    FieldImpl(Model model, Element element) {
      super(model, element);
    }

    /** An enum constant is not a field. */
    @Override
    public boolean isField() {
      return element.getKind() == ElementKind.FIELD;
    }

    @Override
    public boolean isEnumConstant() {
      return element.getKind() == ElementKind.ENUM_CONSTANT;
    }

    public Type type() {
      return model.type(element.asType());
    }

    public boolean isTransient() {
      return is(Modifier.TRANSIENT);
    }

    public boolean isVolatile() {
      return is(Modifier.VOLATILE);
    }

    public Object constantValue() {
      return ((VariableElement) element).getConstantValue();
    }
  }

  abstract static class ExecImpl extends MemberImpl implements ExecutableMemberDoc {
    final ExecutableElement exec;

    ExecImpl(Model model, ExecutableElement exec) {
      super(model, exec);
      this.exec = exec;
    }

    public ClassDoc[] thrownExceptions() {
      List<ClassDoc> result = new ArrayList<ClassDoc>();
      for (Type t : model.types(exec.getThrownTypes()))
        if (t.asClassDoc() != null)
          result.add(t.asClassDoc());
      return result.toArray(new ClassDoc[0]);
    }

    public boolean isVarArgs() {
      return exec.isVarArgs();
    }

    public Parameter[] parameters() {
      List<? extends VariableElement> params = exec.getParameters();
      Parameter[] result = new Parameter[params.size()];
      for (int i = 0; i < result.length; i++) {
        String name = params.get(i).getSimpleName().toString();
        Type type = model.type(params.get(i).asType());
        result[i] = new Parameter() {
          public Type type() {
            return type;
          }

          public String name() {
            return name;
          }
        };
      }
      return result;
    }

    public ThrowsTag[] throwsTags() {
      return tags("@throws", ThrowsTag.class, t -> true, new ThrowsTag[0]);
    }

    public ParamTag[] paramTags() {
      return tags("@param", ParamTag.class, t -> !((Comments.ParamTagImpl) t).typeParameter,
          new ParamTag[0]);
    }

    /** As "(java.lang.String, int[])". */
    public String signature() {
      return signature(false);
    }

    /** As "(String, int[])". */
    public String flatSignature() {
      return signature(true);
    }

    private String signature(boolean flat) {
      StringBuilder b = new StringBuilder("(");
      String sep = "";
      for (Parameter p : parameters()) {
        b.append(sep).append(flat ? p.type().typeName() + p.type().dimension() : p.type());
        sep = ", ";
      }
      return b.append(')').toString();
    }

    public TypeVariable[] typeParameters() {
      return typeVariables(model, exec.getTypeParameters());
    }
  }

  static class ConstructorImpl extends ExecImpl implements ConstructorDoc {
    ConstructorImpl(Model model, ExecutableElement exec) {
      super(model, exec);
    }

    @Override
    public String name() {
      return exec.getEnclosingElement().getSimpleName().toString();
    }

    @Override
    public boolean isConstructor() {
      return true;
    }
  }

  static class MethodImpl extends ExecImpl implements MethodDoc {
    MethodImpl(Model model, ExecutableElement exec) {
      super(model, exec);
    }

    @Override
    public boolean isMethod() {
      return true;
    }

    public Type returnType() {
      return model.type(exec.getReturnType());
    }

    /** The method of a superclass that this one overrides, or null. */
    public MethodDoc overriddenMethod() {
      TypeElement owner = (TypeElement) exec.getEnclosingElement();
      for (ClassDoc c = containingClass().superclass(); c != null; c = c.superclass())
        for (Element m : ((ClassImpl) c).type.getEnclosedElements())
          if (m instanceof ExecutableElement
              && model.elements.overrides(exec, (ExecutableElement) m, owner))
            return (MethodDoc) model.doc(m);
      return null;
    }
  }

  /** An annotation type element is not a method. */
  static class AnnotationElementImpl extends MethodImpl implements AnnotationTypeElementDoc {
    AnnotationElementImpl(Model model, ExecutableElement exec) {
      super(model, exec);
    }

    @Override
    public boolean isMethod() {
      return false;
    }

    @Override
    public boolean isAnnotationTypeElement() {
      return true;
    }

    public AnnotationValue defaultValue() {
      javax.lang.model.element.AnnotationValue value = exec.getDefaultValue();
      return value == null ? null : new AnnotationValueImpl(model, value);
    }
  }

  static class AnnotationDescImpl implements AnnotationDesc {
    private final Model model;

    private final AnnotationMirror mirror;

    AnnotationDescImpl(Model model, AnnotationMirror mirror) {
      this.model = model;
      this.mirror = mirror;
    }

    public AnnotationTypeDoc annotationType() {
      return (AnnotationTypeDoc) model.doc(mirror.getAnnotationType().asElement());
    }

    public ElementValuePair[] elementValues() {
      List<ElementValuePair> result = new ArrayList<ElementValuePair>();
      for (Map.Entry<? extends ExecutableElement, ? extends javax.lang.model.element.AnnotationValue> e : mirror
          .getElementValues().entrySet())
        result.add(new ElementValuePair() {
          public AnnotationTypeElementDoc element() {
            return (AnnotationTypeElementDoc) model.doc(e.getKey());
          }

          public AnnotationValue value() {
            return new AnnotationValueImpl(model, e.getValue());
          }
        });
      return result.toArray(new ElementValuePair[0]);
    }
  }

  static class AnnotationValueImpl implements AnnotationValue {
    private final Model model;

    private final javax.lang.model.element.AnnotationValue value;

    AnnotationValueImpl(Model model, javax.lang.model.element.AnnotationValue value) {
      this.model = model;
      this.value = value;
    }

    public Object value() {
      Object v = value.getValue();
      if (v instanceof TypeMirror)
        return model.type((TypeMirror) v);
      if (v instanceof VariableElement)
        return model.doc((VariableElement) v);
      if (v instanceof AnnotationMirror)
        return new AnnotationDescImpl(model, (AnnotationMirror) v);
      if (v instanceof List) {
        List<?> list = (List<?>) v;
        AnnotationValue[] result = new AnnotationValue[list.size()];
        for (int i = 0; i < result.length; i++)
          result[i] = new AnnotationValueImpl(model,
              (javax.lang.model.element.AnnotationValue) list.get(i));
        return result;
      }
      return v;
    }
  }
}
