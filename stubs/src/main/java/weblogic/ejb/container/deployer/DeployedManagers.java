package weblogic.ejb.container.deployer;

import java.util.ArrayList;
import java.util.Collection;

import weblogic.ejb.container.interfaces.BeanInfo;

/** Stand-in for WebLogic's deployed bean managers; the stand-in has no message-driven beans. */
public class DeployedManagers {
  private final Collection managers = new ArrayList();

  public Collection getNoneMdbManagers() {
    return managers;
  }

  public void addManager(BeanInfo bi) {
    managers.add(new BeanManager(bi));
    System.out.println("deployed bean " + bi.getEJBName());
  }
}
