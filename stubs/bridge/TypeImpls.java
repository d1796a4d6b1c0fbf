// Stand-in for the old-doclet support that javadoc dropped in JDK 13: the com.sun.javadoc types
// that are not classes.
package bridge;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.Type;
import com.sun.javadoc.TypeVariable;
import com.sun.javadoc.WildcardType;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;

/**
 * Wraps javax.lang.model type mirrors as com.sun.javadoc Type objects. Primitive holds a fixed
 * name, and Array flattens nested arrays into one element type plus a "[]" per level, so wrapping
 * int twice gives component int and dimension "[][]". Parameterized, Variable and Wildcard keep
 * their mirror and a Model, and resolve names, type arguments, bounds and classes through that
 * Model on each call. Plain and Base supply the answers of a type that is none of these kinds, so
 * each kind overrides only the answers that differ.
 */
class TypeImpls {
  private TypeImpls() {
  }

  /** The answers of a type that is not an array, a parameterized type, a variable or a wildcard. */
  interface Plain extends Type {
    default String dimension() {
      return "";
    }

    default boolean isPrimitive() {
      return false;
    }

    default ParameterizedType asParameterizedType() {
      return null;
    }

    default TypeVariable asTypeVariable() {
      return null;
    }

    default WildcardType asWildcardType() {
      return null;
    }
  }

  abstract static class Base implements Plain {
    public String qualifiedTypeName() {
      return typeName();
    }

    public String simpleTypeName() {
      return typeName();
    }

    @Override
    public String toString() {
      return qualifiedTypeName();
    }

    public ClassDoc asClassDoc() {
      return null;
    }
  }

  static class Primitive extends Base {
    private final String name;

    Primitive(String name) {
      this.name = name;
    }

    public String typeName() {
      return name;
    }

    @Override
    public boolean isPrimitive() {
      return true;
    }
  }

  /** An array is its element type with a dimension, as the old API gave it. */
  static class Array implements Type {
    private final Type component;

    private final String dimension;

    Array(Type component) {
      this.component = component instanceof Array ? ((Array) component).component : component;
      this.dimension = component.dimension() + "[]";
    }

    public String typeName() {
      return component.typeName();
    }

    public String qualifiedTypeName() {
      return component.qualifiedTypeName();
    }

    public String simpleTypeName() {
      return component.simpleTypeName();
    }

    public String dimension() {
      return dimension;
    }

    @Override
    public String toString() {
      return component + dimension;
    }

    public boolean isPrimitive() {
      return component.isPrimitive();
    }

    public ClassDoc asClassDoc() {
      return component.asClassDoc();
    }

    public ParameterizedType asParameterizedType() {
      return component.asParameterizedType();
    }

    public TypeVariable asTypeVariable() {
      return component.asTypeVariable();
    }

    public WildcardType asWildcardType() {
      return component.asWildcardType();
    }
  }

  static class Parameterized extends Base implements ParameterizedType {
    private final Model model;

    private final DeclaredType type;

    Parameterized(Model model, DeclaredType type) {
      this.model = model;
      this.type = type;
    }

    public String typeName() {
      return asClassDoc().typeName();
    }

    @Override
    public String qualifiedTypeName() {
      return asClassDoc().qualifiedTypeName();
    }

    @Override
    public String simpleTypeName() {
      return asClassDoc().simpleTypeName();
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(qualifiedTypeName());
      String sep = "<";
      for (Type arg : typeArguments()) {
        b.append(sep).append(arg);
        sep = ",";
      }
      return b.append('>').toString();
    }

    @Override
    public ClassDoc asClassDoc() {
      return model.cls(type.asElement());
    }

    @Override
    public ParameterizedType asParameterizedType() {
      return this;
    }

    public Type[] typeArguments() {
      return model.types(type.getTypeArguments());
    }
  }

  static class Variable extends Base implements TypeVariable {
    private final Model model;

    private final javax.lang.model.type.TypeVariable type;

    Variable(Model model, javax.lang.model.type.TypeVariable type) {
      this.model = model;
      this.type = type;
    }

    public String typeName() {
      return type.asElement().getSimpleName().toString();
    }

    /** The declared bounds, none when the only bound is Object. */
    public Type[] bounds() {
      List<TypeMirror> bounds = new ArrayList<TypeMirror>(
          ((TypeParameterElement) type.asElement()).getBounds());
      bounds.removeIf(b -> b.toString().equals("java.lang.Object"));
      return model.types(bounds);
    }

    /** The class of the erasure, as the old API gave it. */
    @Override
    public ClassDoc asClassDoc() {
      return model.type(model.types.erasure(type)).asClassDoc();
    }

    @Override
    public TypeVariable asTypeVariable() {
      return this;
    }
  }

  static class Wildcard extends Base implements WildcardType {
    private final Model model;

    private final javax.lang.model.type.WildcardType type;

    Wildcard(Model model, javax.lang.model.type.WildcardType type) {
      this.model = model;
      this.type = type;
    }

    public String typeName() {
      return "?";
    }

    @Override
    public String toString() {
      return type.toString();
    }

    public Type[] extendsBounds() {
      return bound(type.getExtendsBound());
    }

    public Type[] superBounds() {
      return bound(type.getSuperBound());
    }

    private Type[] bound(TypeMirror bound) {
      return bound == null ? new Type[0] : new Type[] { model.type(bound) };
    }

    /** The class of the upper bound, as the old API gave it. */
    @Override
    public ClassDoc asClassDoc() {
      TypeMirror bound = type.getExtendsBound();
      return bound != null ? model.type(bound).asClassDoc()
          : model.cls(model.elements.getTypeElement("java.lang.Object"));
    }

    @Override
    public WildcardType asWildcardType() {
      return this;
    }
  }
}
