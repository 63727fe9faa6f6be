package weblogic.ejb.container.deployer;

import javax.naming.Context;
import javax.naming.NamingException;

/** Stand-in for WebLogic's builder of a bean's naming environment, a context of its own. */
public class EnvironmentBuilder {
  private final Context context;

  public EnvironmentBuilder(Context root, String ejbName) throws NamingException {
    context = root.createSubcontext("env-" + ejbName);
  }

  public Context getContext() {
    return context;
  }
}
