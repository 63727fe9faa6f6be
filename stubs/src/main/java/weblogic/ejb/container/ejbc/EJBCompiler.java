package weblogic.ejb.container.ejbc;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ReloaderFactory;
import weblogic.ejb.container.deployer.EjbDescriptorBean;
import weblogic.ejb.container.deployer.VersionHelper;
import weblogic.ejb.container.deployer.VirtualJarFile;
import weblogic.ejb.spi.EJBC;
import weblogic.utils.classloaders.GenericClassLoader;

/** Stand-in for WebLogic's EJB compiler: it generates a class for each bean into the compiler cache. */
public class EJBCompiler implements EJBC {
  private final File outputDir;
  private GenericClassLoader loader;

  public EJBCompiler(File outputDir) {
    this.outputDir = outputDir;
  }

  // A module is compiled when the cache holds the generated class of each of its beans.
  public static boolean isCompiled(File outputDir, EjbDescriptorBean component) {
    for (Iterator i = component.getBeans().values().iterator(); i.hasNext(); ) {
      if (!output(outputDir, (String) i.next()).exists()) return false;
    }
    return true;
  }

  private static File output(File outputDir, String beanClass) {
    return new File(outputDir, beanClass.replace('.', '/') + "_Impl.class");
  }

  public void compileEJB(GenericClassLoader cl, EjbDescriptorBean component, VirtualJarFile jar, VersionHelper vHelper,
      boolean recompile) throws Exception {
    loader = cl;
    for (Iterator i = component.getBeans().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry bean = (Map.Entry) i.next();
      if (recompile || !output(outputDir, (String) bean.getValue()).exists()) {
        generate((String) bean.getKey(), cl.loadClass((String) bean.getValue()));
      }
    }
  }

  // The step for one bean: its generated subclass goes into the cache, which the module's loader
  // sees. The agent redefines a class that is generated again, so the class is announced.
  void generate(String ejbName, Class beanClass) throws Exception {
    ClassPool pool = new ClassPool(true);
    pool.appendClassPath(new LoaderClassPath(loader));
    CtClass impl = pool.makeClass(beanClass.getName() + "_Impl", pool.get(beanClass.getName()));
    impl.writeFile(outputDir.getPath());
    System.out.println("EJBC: generated " + impl.getName() + " for " + ejbName);
    ReloaderFactory.getInstance().reloaded(loader.loadClass(impl.getName()));
  }
}
