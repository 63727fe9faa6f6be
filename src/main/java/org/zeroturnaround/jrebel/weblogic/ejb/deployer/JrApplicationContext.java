package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/** What the rewritten deployer asks of WebLogic's application context. */
public interface JrApplicationContext {
  // Keeps the state of this moment, the deployer's prepare.
  void rememberState();

  // Puts the kept state back; false when already inside a redeploy or when nothing differs.
  boolean enterRedeploy();

  // Restores the state from before enterRedeploy.
  void exitRedeploy();
}
