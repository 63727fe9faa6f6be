package weblogic.ejb.spi;

import weblogic.ejb.container.deployer.EjbDescriptorBean;
import weblogic.ejb.container.deployer.VersionHelper;
import weblogic.ejb.container.deployer.VirtualJarFile;
import weblogic.utils.classloaders.GenericClassLoader;

/** Stand-in for WebLogic's EJB compiler type. */
public interface EJBC {
  void compileEJB(GenericClassLoader cl, EjbDescriptorBean component, VirtualJarFile jar, VersionHelper vHelper,
      boolean recompile) throws Exception;
}
