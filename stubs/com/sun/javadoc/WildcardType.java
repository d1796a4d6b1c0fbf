// Stand-in for the com.sun.javadoc doclet API that javadoc dropped in JDK 13: only what the doclet calls.
package com.sun.javadoc;

public interface WildcardType extends Type {
  Type[] extendsBounds();

  Type[] superBounds();
}
