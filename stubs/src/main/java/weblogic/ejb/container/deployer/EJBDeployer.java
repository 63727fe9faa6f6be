package weblogic.ejb.container.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.ejb.container.ejbc.EJBCompiler;
import weblogic.ejb.container.injection.EjbComponentCreator;
import weblogic.ejb.spi.EJBC;
import weblogic.utils.classloaders.GenericClassLoader;

/** Stand-in for WebLogic 10's EJB deployer: it deploys one exploded module, and prints each step. */
public class EJBDeployer {
  private String name;
  private File cache;
  private EJBModule ejbModule;
  private DeploymentInfo dinfo;
  private final ApplicationContext appCtx = new ApplicationContext();
  private final Map eBuilderMap = new HashMap();
  private final Map cacheMap = new HashMap();
  private final Map queryCacheMap = new HashMap();
  private final DeployedManagers deployedManagers = new DeployedManagers();
  private final VersionHelper vHelper = new VersionHelper();

  public ClassLoader deploy(File dir) throws Exception {
    Context ctx = new weblogic.jndi.Environment().getInitialContext();
    prepare(dir, dir.getName(), new File(dir.getPath() + ".ejbcache"), ctx);
    compileIfNecessary(dinfo.getVirtualJarFile(), dinfo.getModuleClassLoader());
    EjbComponentCreator creator = new EjbComponentCreator();
    creator.initialize(dinfo, dinfo.getModuleClassLoader());
    setupBeanInfos(dinfo.getEjbDescriptorBean(), ctx, creator);
    for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {
      BeanInfoImpl bi = (BeanInfoImpl) i.next();
      bi.activate(ctx, cacheMap, queryCacheMap, dinfo, ((EnvironmentBuilder) eBuilderMap.get(bi.getEJBName())).getContext());
      deployedManagers.addManager(bi);
    }
    activateEnvironment();
    appCtx.setState("active");
    setIsDeployed(true);
    return dinfo.getModuleClassLoader();
  }

  void prepare(File dir, String moduleName, File compilerCache, Context ctx) throws Exception {
    name = moduleName;
    cache = compilerCache;
    dinfo = new DeploymentInfo(dir, cache);
    ejbModule = new EJBModule(name, dinfo.getEjbDescriptorBean());
    System.out.println("prepared " + name + " with beans " + dinfo.getEjbDescriptorBean().getBeans().keySet());
  }

  File getEJBCompilerCache() {
    return cache;
  }

  // The module's own option, which the stand-in leaves off.
  boolean getForceGeneration() {
    return false;
  }

  void compileIfNecessary(VirtualJarFile jar, GenericClassLoader cl) throws Exception {
    if (getForceGeneration() || !EJBCompiler.isCompiled(getEJBCompilerCache(), ejbModule.getEJBComponent())) {
      compileJar(getEJBCompilerCache(), new ArrayList(), cl, jar);
    }
  }

  void compileJar(File outputDir, List outputs, GenericClassLoader cl, VirtualJarFile jar) throws Exception {
    System.out.println("compiling " + name + " into " + outputDir);
    createEJBC(outputDir).compileEJB(cl, ejbModule.getEJBComponent(), jar, vHelper, true);
  }

  EJBC createEJBC(File outputDir) {
    return new EJBCompiler(outputDir);
  }

  // The stand-in keeps no file hashes.
  Properties getFileHash(VirtualJarFile jar) {
    return null;
  }

  // Each bean gets an instance from the injection creator and a naming environment of its own.
  void setupBeanInfos(EjbDescriptorBean descriptor, Context ctx, EjbComponentCreator creator) throws Exception {
    for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {
      BeanInfoImpl bi = (BeanInfoImpl) i.next();
      creator.newInstance(descriptor.getBeans().get(bi.getEJBName()));
      eBuilderMap.put(bi.getEJBName(), new EnvironmentBuilder(ctx, bi.getEJBName()));
      System.out.println("set up " + bi.getEJBName());
    }
  }

  void activateEnvironment() throws NamingException {
    for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {
      String ejbName = ((BeanInfoImpl) i.next()).getEJBName();
      ((EnvironmentBuilder) eBuilderMap.get(ejbName)).getContext().rebind("ejb-name", ejbName);
      System.out.println("set the environment of " + ejbName);
    }
  }

  void deactivateEnvironment(BeanInfoImpl bi, EnvironmentBuilder eb) throws NamingException {
    eb.getContext().unbind("ejb-name");
    System.out.println("cleared the environment of " + bi.getEJBName());
  }

  void setIsDeployed(boolean deployed) {
    System.out.println("deployed " + name + ": " + deployed);
  }
}
