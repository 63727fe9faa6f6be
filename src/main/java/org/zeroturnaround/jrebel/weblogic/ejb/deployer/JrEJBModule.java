package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/** What the rewritten deployer asks of WebLogic's EJB module. */
public interface JrEJBModule {
  // Reads the descriptor again if its file changed; true when it did.
  boolean jrReinitialize();
}
