package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/** What the rewritten deployer asks of WebLogic's injection creator. */
public interface JrEjbComponentCreator {
  // Drops what the creator holds for the class.
  void jrReinitialize(Class c);
}
