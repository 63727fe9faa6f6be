package weblogic.ejb.container.deployer;

import weblogic.ejb.container.interfaces.BeanInfo;

/** Stand-in for WebLogic's manager of one deployed bean. */
public class BeanManager {
  private final BeanInfo beanInfo;

  public BeanManager(BeanInfo beanInfo) {
    this.beanInfo = beanInfo;
  }

  public BeanInfo getBeanInfo() {
    return beanInfo;
  }
}
