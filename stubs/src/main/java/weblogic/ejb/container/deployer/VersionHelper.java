package weblogic.ejb.container.deployer;

import java.util.Properties;

/** Stand-in for WebLogic's compiler version check: it keeps no options, so nothing needs a recompile. */
public class VersionHelper {
  public void removeCompilerOptions(Properties props) {
  }

  public boolean needsRecompile(Properties props) {
    return false;
  }
}
