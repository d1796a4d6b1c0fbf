// Stand-in for the com.sun.javadoc doclet API that javadoc dropped in JDK 13: only what the doclet calls.
package com.sun.javadoc;

public interface ProgramElementDoc extends Doc {
  ClassDoc containingClass();

  PackageDoc containingPackage();

  String qualifiedName();

  boolean isPublic();

  boolean isProtected();

  boolean isPrivate();

  boolean isPackagePrivate();

  boolean isStatic();

  boolean isFinal();

  AnnotationDesc[] annotations();
}
