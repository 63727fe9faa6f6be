package weblogic.ejb20.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import weblogic.ejb.container.deployer.DeploymentInfo;
import weblogic.ejb.container.deployer.VersionHelper;
import weblogic.ejb.container.deployer.VirtualJarFile;
import weblogic.ejb.container.ejbc.EJBCompiler;
import weblogic.ejb.spi.EJBC;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Stand-in for WebLogic 8's EJB deployer: its compile methods take their arguments one place later
 * than WebLogic 10's, and the compiler runs in runEJBC.
 */
public class EJBDeployer {
  private DeploymentInfo dinfo;

  public ClassLoader deploy(File dir) throws Exception {
    dinfo = new DeploymentInfo(dir, getEJBCompilerCache(dir.getPath()));
    compileIfNecessary(dinfo.getVirtualJarFile(), dir.getPath(), dinfo.getModuleClassLoader());
    setIsDeployed(true);
    return dinfo.getModuleClassLoader();
  }

  File getEJBCompilerCache(String uri) {
    return new File(uri + ".ejbcache");
  }

  // The module's own option, which the stand-in leaves off.
  boolean getForceGeneration() {
    return false;
  }

  void compileIfNecessary(VirtualJarFile jar, String uri, GenericClassLoader cl) throws Exception {
    if (getForceGeneration() || !EJBCompiler.isCompiled(getEJBCompilerCache(uri), dinfo.getEjbDescriptorBean())) {
      compileJar(getEJBCompilerCache(uri), new ArrayList(), cl, jar);
    }
  }

  void compileJar(File outputDir, List outputs, GenericClassLoader cl, VirtualJarFile jar) throws Exception {
    System.out.println("compiling into " + outputDir);
    runEJBC(outputDir, cl, jar);
  }

  void runEJBC(File outputDir, GenericClassLoader cl, VirtualJarFile jar) throws Exception {
    createEJBC(outputDir).compileEJB(cl, dinfo.getEjbDescriptorBean(), jar, new VersionHelper(), true);
  }

  EJBC createEJBC(File outputDir) {
    return new EJBCompiler(outputDir);
  }

  void setIsDeployed(boolean deployed) {
    System.out.println("deployed: " + deployed);
  }
}
