package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

/** What the rewritten deployer asks of WebLogic's EJB compiler. */
public interface JrEJBCompiler {
  // Regenerates the EJB code of each compiled bean whose class is, extends or implements klass.
  void jrClassChanged(Class klass);

  // How many compiled beans' classes klass is a proper supertype of.
  int jrIsBeansParentClass(Class klass);
}
