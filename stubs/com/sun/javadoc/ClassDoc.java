// Stand-in for the com.sun.javadoc doclet API that javadoc dropped in JDK 13: only what the doclet calls.
package com.sun.javadoc;

public interface ClassDoc extends ProgramElementDoc, Type {
  boolean isAbstract();

  ClassDoc superclass();

  Type superclassType();

  boolean subclassOf(ClassDoc cd);

  ClassDoc[] interfaces();

  Type[] interfaceTypes();

  TypeVariable[] typeParameters();

  ParamTag[] typeParamTags();

  FieldDoc[] fields();

  FieldDoc[] enumConstants();

  MethodDoc[] methods();

  ConstructorDoc[] constructors();

  ClassDoc[] innerClasses();

  ClassDoc findClass(String className);
}
