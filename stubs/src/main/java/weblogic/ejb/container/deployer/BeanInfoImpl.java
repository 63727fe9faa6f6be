package weblogic.ejb.container.deployer;

import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.ejb.container.interfaces.ClientDrivenBeanInfo;

/** Stand-in for WebLogic's bean info; the stand-in's beans are all session beans, which clients call. */
public class BeanInfoImpl implements ClientDrivenBeanInfo {
  private final String ejbName;

  public BeanInfoImpl(String ejbName) {
    this.ejbName = ejbName;
  }

  public String getEJBName() {
    return ejbName;
  }

  // Binds the bean under its name in the server's naming tree.
  public void activate(Context initialCtx, Map cacheMap, Map queryCacheMap, DeploymentInfo dinfo, Context envCtx)
      throws NamingException {
    initialCtx.rebind(ejbName, this);
    System.out.println("activated " + ejbName);
  }
}
