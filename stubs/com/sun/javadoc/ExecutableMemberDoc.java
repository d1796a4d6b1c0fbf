// Stand-in for the com.sun.javadoc doclet API that javadoc dropped in JDK 13: only what the doclet calls.
package com.sun.javadoc;

public interface ExecutableMemberDoc extends MemberDoc {
  ClassDoc[] thrownExceptions();

  boolean isVarArgs();

  Parameter[] parameters();

  ThrowsTag[] throwsTags();

  ParamTag[] paramTags();

  String signature();

  String flatSignature();

  TypeVariable[] typeParameters();
}
