package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/** What the rewritten deployer asks of WebLogic's deployment info. */
public interface JrDeploymentInfo {
  // Adds a bean info for each bean of the descriptor that has none; true when it added any.
  boolean jrReinitialize();
}
