package weblogic.ejb.container.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import weblogic.utils.classloaders.GenericClassLoader;

/** Stand-in for WebLogic's deployment info: a module's files, descriptor, class loader and beans. */
public class DeploymentInfo {
  private final VirtualJarFile jar;
  private final EjbDescriptorBean descriptor;
  private final GenericClassLoader loader;
  private final Collection beanInfos = new ArrayList();

  public DeploymentInfo(File dir, File cache) throws Exception {
    jar = new VirtualJarFile(dir);
    descriptor = new EjbDescriptorBean(new File(dir, "META-INF/ejb-jar.xml"));
    // The compiler cache holds the beans' generated classes.
    loader = new GenericClassLoader(new File[] {dir, cache});
    for (Iterator i = descriptor.getBeans().keySet().iterator(); i.hasNext(); ) {
      beanInfos.add(new BeanInfoImpl((String) i.next()));
    }
  }

  public VirtualJarFile getVirtualJarFile() {
    return jar;
  }

  public EjbDescriptorBean getEjbDescriptorBean() {
    return descriptor;
  }

  public GenericClassLoader getModuleClassLoader() {
    return loader;
  }

  public Collection getBeanInfos() {
    return beanInfos;
  }
}
