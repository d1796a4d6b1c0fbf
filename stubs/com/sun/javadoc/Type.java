// Stand-in for the com.sun.javadoc doclet API that javadoc dropped in JDK 13: only what the doclet calls.
package com.sun.javadoc;

public interface Type {
  String typeName();

  String qualifiedTypeName();

  String simpleTypeName();

  /** "[]" for each array level. */
  String dimension();

  String toString();

  boolean isPrimitive();

  ClassDoc asClassDoc();

  ParameterizedType asParameterizedType();

  TypeVariable asTypeVariable();

  WildcardType asWildcardType();
}
