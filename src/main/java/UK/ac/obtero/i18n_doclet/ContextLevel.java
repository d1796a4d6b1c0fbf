/*
 * Enumerates four context levels, declared in order from package down to member.
 */
package UK.ac.obtero.i18n_doclet;

public enum ContextLevel {
  PACKAGE, OUTERCLASS, CLASS, MEMBER
}
