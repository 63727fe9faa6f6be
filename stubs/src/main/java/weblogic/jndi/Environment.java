package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** Stand-in for WebLogic's naming environment: one in-memory naming tree that the whole server shares. */
public class Environment {
  private final Hashtable env = new Hashtable();

  public Environment() {
    env.put(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
    env.put("org.osjava.sj.jndi.shared", "true");
  }

  public void setCreateIntermediateContexts(boolean create) {
    env.put("weblogic.jndi.createIntermediateContexts", String.valueOf(create));
  }

  public Context getInitialContext() throws NamingException {
    return new InitialContext(env);
  }
}
