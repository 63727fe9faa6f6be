package weblogic.ejb.container.injection;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import weblogic.ejb.container.deployer.DeploymentInfo;

/** Stand-in for WebLogic's injection creator: it makes bean instances, keeping each class's constructor. */
public class EjbComponentCreator {
  private final Map<Class, Constructor> constructors = new HashMap<>();
  private ClassLoader loader;

  public void initialize(DeploymentInfo dinfo, ClassLoader loader) {
    this.loader = loader;
  }

  public Object newInstance(String className) throws Exception {
    Class c = loader.loadClass(className);
    Constructor constructor = constructors.get(c);
    if (constructor == null) constructors.put(c, constructor = c.getConstructor());
    return constructor.newInstance();
  }
}
