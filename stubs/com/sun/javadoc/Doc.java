// Stand-in for the com.sun.javadoc doclet API that javadoc dropped in JDK 13: only what the doclet calls.
package com.sun.javadoc;

public interface Doc extends Comparable<Object> {
  String name();

  Tag[] tags(String kind);

  Tag[] inlineTags();

  Tag[] firstSentenceTags();

  SeeTag[] seeTags();

  boolean isField();

  boolean isEnumConstant();

  boolean isConstructor();

  boolean isMethod();

  boolean isAnnotationTypeElement();

  boolean isInterface();

  boolean isException();

  boolean isError();

  boolean isEnum();

  boolean isAnnotationType();

  boolean isClass();

  SourcePosition position();
}
