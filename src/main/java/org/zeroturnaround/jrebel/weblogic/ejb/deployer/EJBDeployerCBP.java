/*
 * Patches WebLogic's EJB deployer class with Javassist so that a deployed EJB module reacts to
 * class reloads. process adds a logger and a flag that forces a compile pass when WebLogic skips
 * one, and captures the EJB compiler instance. On WebLogic 10 with the experimental switch it also
 * remembers the naming context and component creator, and generates a jrReinitialize that
 * activates newly added beans. Last, the class becomes a ClassEventListener whose onClassEvent
 * recompiles changed classes of the module. Members are added before the injected source that
 * refers to them, because Javassist compiles each source string when it is added.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler;

/**
 * Bytecode processor whose process method receives the class pool, the loader and the deployer
 * class to rewrite, and edits that class in place.
 */
public class EJBDeployerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Gives BeanInfoImpl an empty jrReinitialize so the generated deployer jrReinitialize can call
   * bi.jrReinitialize() and compile; it therefore runs before that method is built.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass beanInfoImplClass = cp.get("weblogic.ejb.container.deployer.BeanInfoImpl");
    beanInfoImplClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", beanInfoImplClass));
  }

  /**
   * Steps run in a fixed order: compile tracking, compiler capture, WebLogic 10 extras, then
   * listener wiring, since later source strings use fields and methods made by earlier steps.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use unqualified names such as Logger, File,
    // ArrayList, Context and BeanInfoImpl.
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("javax.naming");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.ejb.container.deployer");
    cp.importPackage("weblogic.ejb.container.interfaces");

    // The WebLogic 8 deployer's compileIfNecessary takes an extra argument, so the dummy compile
    // below shifts its argument indexes ($2 and $3 instead of none and $2).
    boolean isWeblogic8 = "weblogic.ejb20.deployer.EJBDeployer".equals(ctClass.getName());
    boolean isWeblogic10 = WeblogicUtil.isWeblogic10(cp);

    if (WeblogicPlugin.EXPERIMENTAL && isWeblogic10) {
      cp.importPackage("weblogic.ejb.container.deployer");
      prepareDependencies(cp, cl);
    }

    // Static logger shared by every piece of injected code in the deployer.
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Weblogic-EJBDeployer\");",
        ctClass));
    // This is 'dummy' compile call processor. In apps with no EJBs weblogic doesn't call compile() method
    // force this behaviour to get deployment descriptor JSE safely.
    ctClass.addField(CtField.make("private volatile boolean __compilerCalled;", ctClass));
    // compileJar marks that a real compile ran, so the check appended to compileIfNecessary can
    // tell whether WebLogic skipped compilation.
    ctClass.getDeclaredMethod("compileJar").insertBefore("__compilerCalled = true;");
    CtMethod cin = ctClass.getDeclaredMethod("compileIfNecessary");

    // When enabled, the module passed as the first argument is checked for a rebel.xml entry; if
    // it has one, a false result from getForceGeneration is turned into true and logged. A module
    // with rebel.xml whose descriptor gives false is therefore always regenerated.
    if (WeblogicPlugin.FORCE_GENERATION) {
      cin.addLocalVariable("__rebelXmlExists", CtClass.booleanType);
      cin.insertBefore("__rebelXmlExists = $1.getEntry(\"rebel.xml\") != null;");
      cin.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getForceGeneration".equals(m.getMethodName())) {
            m.replace("{"
                + "  $_ = $proceed($$);"
                + "  if (__rebelXmlExists && !$_) {"
                + "    if (jrLogger.isEnabled()) "
                + "      jrLogger.log(\"Enabling EJB Classes ForceGeneration, original = \" + $_);"
                + "    $_ = true;"
                + "  }"
                + "}");
          }
        }
      });
    }

    // Resetting per call keeps a compileJar from an earlier deployment from suppressing the dummy
    // pass for this one.
    cin.insertBefore("__compilerCalled = false;"); // this is after ForceGeneration detection to have variable initialised

    // Runs on normal return: if no compile happened, it takes the compiler cache directory and
    // returns without compiling if that path is a file or cannot be created. Otherwise it calls
    // compileJar with an empty list and the method's own arguments. Any Throwable is only logged,
    // so deployment goes on even if the dummy compile fails.
    cin.insertAfter("{"
        + "  if (!__compilerCalled) {"
        + "    try {"
        + "      jrLogger.log(\"Weblogic-EJB: Executing dummy EJB compilation\");"
        + "      File cache = getEJBCompilerCache(" + (isWeblogic8 ? "$2" : "") + ");"
        + "      if (cache.exists()) {"
        + "        if (!cache.isDirectory()) return;"
        + "      } else {"
        + "        if (!cache.mkdirs()) return;"
        + "      }"
        + "      compileJar(cache, new ArrayList(), " + (isWeblogic8 ? "$3" : "$2") + ", $1);"
        + "    } catch (Throwable t) {"
        + "      jrLogger.errorEcho(t);"
        + "    }"
        + "  }"
        + "}");

    // Must precede the listener methods, whose jrRecompile and jrIsBeansParent read the jrCompiler
    // field added here.
    rememberCompiler(ctClass);

    // The generated jrReinitialize skips modules with no dinfo or an empty eBuilderMap. Otherwise
    // it finds client-driven beans in dinfo that are not yet deployed. For those it recompiles
    // inside the application context's redeploy mode, reinitializes the component creator, and
    // runs __setupBeanInfos on just those beans. It then activates each bean in its own
    // environment context, registers its manager and marks the module deployed. After that every
    // bean's environment is deactivated and re-activated, with failures logged per bean. The else
    // branch adds a no-op so the method exists either way.
    if (WeblogicPlugin.EXPERIMENTAL && isWeblogic10) {
      cp.importPackage("weblogic.utils.classloaders");
      cp.importPackage("weblogic.ejb.spi");

      rememberNamingContext(ctClass);
      rememberEjbComponentCreator(cp, ctClass);
      // The copied method must exist before jrReinitialize is compiled, since that body calls
      // __setupBeanInfos.
      genSetupBeanInfoMethod(cp, ctClass);

      // reinitializeBeanInfos:
      ctClass.addMethod(CtNewMethod.make(""
          + "public void jrReinitialize() {"
          + "  jrLogger.log(\"reloading deployment: \" + ejbModule.getName());"

          + "  if (dinfo == null || eBuilderMap.isEmpty()) {"
          + "    jrLogger.log(\"skipping dead module\");"
          + "  } else {"
          + "    Collection existingBeans = new HashSet();"
          + "    for (Iterator i = this.deployedManagers.getNoneMdbManagers().iterator(); i.hasNext(); ) {"
          + "      BeanInfo bi = ((BeanManager) i.next()).getBeanInfo();"
          + "      if (bi instanceof ClientDrivenBeanInfo) {"
          + "        existingBeans.add(bi.getEJBName());"
          + "      }"
          + "    }"
          + "    List newBeans = new ArrayList();"
          + "    for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {"
          + "      BeanInfoImpl bi = (BeanInfoImpl) i.next();"
          + "      if (bi instanceof ClientDrivenBeanInfo && !existingBeans.contains(bi.getEJBName())) {"
          + "        newBeans.add(bi);"
          + "      }"
          + "    }"

          + "    if (!newBeans.isEmpty()) {"
          + "      boolean enteredRedeploy = (("
          + JrApplicationContext.class.getName()
          + ")appCtx).enterRedeploy();"
          + "      try {"
          + "        Properties props = getFileHash(dinfo.getVirtualJarFile());"
          + "        if (props != null) {"
          + "          this.vHelper.removeCompilerOptions(props);"
          + "        }"
          + "        ((EJBC)jrCompiler).compileEJB((GenericClassLoader)dinfo.getModuleClassLoader(), this.ejbModule.getEJBComponent(), "
          + "            dinfo.getVirtualJarFile(), this.vHelper, this.vHelper.needsRecompile(props));"
          + "        jrEjbComponentCreator.initialize(dinfo, dinfo.getModuleClassLoader());"
          + "        __setupBeanInfos(dinfo.getEjbDescriptorBean(), jrContext, jrEjbComponentCreator, newBeans);"
          + "      }"
          + "      finally {"
          + "        if (enteredRedeploy) {"
          + "          (("
          + JrApplicationContext.class.getName()
          + ")appCtx).exitRedeploy();"
          + "        }"
          + "      }"
          + "      for (Iterator i = newBeans.iterator(); i.hasNext(); ) {"
          + "        BeanInfoImpl bi = (BeanInfoImpl) i.next();"
          + "        String ejbName = bi.getEJBName();"
          + "        weblogic.jndi.Environment env = new weblogic.jndi.Environment();"
          + "        env.setCreateIntermediateContexts(true);"
          + "        Context initialCtx = env.getInitialContext();"
          + "        EnvironmentBuilder envBuilder = (EnvironmentBuilder)this.eBuilderMap.get(ejbName);"
          + "        Context ctx = envBuilder.getContext();"
          + "        try {"
          + "          weblogic.ejb.container.internal.EJBRuntimeUtils.pushEnvironment(ctx);"
          + "          bi.activate(initialCtx, this.cacheMap, this.queryCacheMap, this.dinfo, ctx);"
          + "          this.deployedManagers.addManager(bi);"
          + "        }"
          + "        finally {"
          + "          weblogic.ejb.container.internal.EJBRuntimeUtils.popEnvironment();"
          + "        }"
          + "      }"
          + "      setIsDeployed(true);"
          + "    }"

          + "    jrLogger.log(\"clearing JNDI references\");"
          + "    Iterator i = dinfo.getBeanInfos().iterator();"
          + "    while (i.hasNext()) {"
          + "      BeanInfoImpl bi = (BeanInfoImpl) i.next();"
          + "      jrLogger.log(\"BeanInfo: \" + bi.getEJBName());"
          + "      EnvironmentBuilder eb = (EnvironmentBuilder) eBuilderMap.get(bi.getEJBName());"
          + "      jrLogger.log(\"EnvironmentBuilder: \" + eb);"
          + "      try {"
          + "        deactivateEnvironment(bi, eb);"
          + "        bi.jrReinitialize();"
          + "      } catch (Throwable t) {"
          + "        jrLogger.errorEcho(t);"
          + "      }"
          + "    }"
          + "    jrLogger.log(\"resetting JNDI references\");"
          + "    try {"
          + "      activateEnvironment();"
          + "    } catch (Throwable t) {"
          + "      jrLogger.errorEcho(t);"
          + "    }"

          + "    jrLogger.log(\"reloading deployment done for: \" + ejbModule.getName());"
          + "  }"
          + "}", ctClass));
    } else {
      // reinitializeBeanInfos:
      ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ctClass));
    }

    // The flag chooses the fuller onClassEvent body that rescans the module and activates new
    // beans.
    implementClassEventListener(cp, ctClass, (WeblogicPlugin.EXPERIMENTAL && isWeblogic10));
  }

  /**
   * Wraps each createEJBC call and keeps its result only when it is a JrEJBCompiler; any other
   * result leaves jrCompiler null, which jrRecompile and jrIsBeansParent check for. The two
   * methods are tried separately, so one being absent does not stop the other.
   */
  private void rememberCompiler(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private " + JrEJBCompiler.class.getName() + " jrCompiler;"
        , ctClass));
    try {
      ctClass.getDeclaredMethod("runEJBC").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createEJBC".equals(m.getMethodName())) {
            m.replace("{  $_ = $proceed($$);  if ($_ instanceof " + JrEJBCompiler.class.getName() + ") {"
                + "    jrCompiler = (" + JrEJBCompiler.class.getName() + ") $_;"
                + "  }"
                + "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present in this version
    }
    try {
      ctClass.getDeclaredMethod("compileJar").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createEJBC".equals(m.getMethodName())) {
            m.replace("{  $_ = $proceed($$);  if ($_ instanceof " + JrEJBCompiler.class.getName() + ") {"
                + "    jrCompiler = (" + JrEJBCompiler.class.getName() + ") $_;"
                + "  }"
                + "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present in this version
    }
  }

  /**
   * Stores the fourth argument of prepare for later use by __setupBeanInfos, and has the
   * application context record its state before preparation starts.
   */
  private void rememberNamingContext(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private javax.naming.Context jrContext;", ctClass));
    ctClass.getDeclaredMethod("prepare").insertBefore("{"
        + "  jrContext = $4;"
        + "  ((" + JrApplicationContext.class.getName() + ")appCtx).rememberState();"
        + "}");
  }

  /**
   * Captures the third argument of setupBeanInfos so jrReinitialize and onClassEvent can reuse the
   * creator after deployment.
   */
  private void rememberEjbComponentCreator(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("weblogic.ejb.container.injection");
    ctClass.addField(CtField.make("private EjbComponentCreator jrEjbComponentCreator;", ctClass));
    ctClass.getDeclaredMethod("setupBeanInfos").insertBefore("jrEjbComponentCreator = $3;");
  }

  /**
   * Copies setupBeanInfos as __setupBeanInfos with one extra Collection parameter, and redirects
   * every getBeanInfos call in the copy to that collection, so setup runs only over the given
   * beans.
   */
  private void genSetupBeanInfoMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod copy = CtNewMethod.copy(ctClass.getDeclaredMethod("setupBeanInfos"), "__setupBeanInfos", ctClass, null);
    copy.addParameter(cp.get(Collection.class.getName()));
    // Javassist numbers parameters from 1, so the count after adding is the index of the new one:
    // an original with three parameters gives $4.
    int lastIndex = copy.getParameterTypes().length;
    copy.addLocalVariable("beanInfos", cp.get(Collection.class.getName()));
    copy.insertBefore("beanInfos = $" + lastIndex + ";");
    copy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getBeanInfos".equals(m.getMethodName())) {
          m.replace("{  $_ = beanInfos;}");
        }
      }
    });
    ctClass.addMethod(copy);
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass, boolean ejb3Supported) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    {
      // Only constructors that call super get the registration, so a constructor delegating
      // through this(...) does not register the instance twice. The weak reference keeps the
      // registration from holding the deployer in memory.
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
        if (constructors[i].callsSuper()) {
          constructors[i].insertAfter("{"
              + "  ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));"
              + (ejb3Supported
                  ? "jrLogger.trace(\"Creating new module \" + name + \" (\" + ejbModule + \") as listener \" + MiscUtil.identityToString($0));"
                  : "jrLogger.trace(\"Creating new module as listener \" + MiscUtil.identityToString($0));"
                )
              + "}");
        }
      }
      // The priority is set 100 above the default.
      ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 100;}", ctClass));
      // Passes a changed class to the captured compiler; without one it does nothing.
      ctClass.addMethod(CtNewMethod.make("public void jrRecompile(Class klass) {"
          + "  if (jrCompiler != null) {"
          + "    jrCompiler.jrClassChanged(klass);"
          + "  }"
          + "}", ctClass));
      // Returns true only when the compiler reports a positive count for the class; a null class
      // or a missing compiler gives false.
      ctClass.addMethod(CtNewMethod.make("public boolean jrIsBeansParent(Class klass) {"
          + "  if (jrCompiler != null && klass != null) {"
          + "    return (jrCompiler.jrIsBeansParentClass(klass) > 0);"
          + "  }"
          + "  return false;"
          + "}", ctClass));

      // jrActivated follows setIsDeployed, so events are ignored until the module is deployed.
      ctClass.addField(CtField.make("private volatile boolean jrActivated = false;", ctClass));
      // Starts at construction time, so the first rescan waits one check interval. With a 1000 ms
      // interval, an event 500 ms after construction skips the scan, and one at 1500 ms rescans
      // and resets the time.
      ctClass.addField(CtField.make("private volatile long jrLastScanTime;", ctClass), "System.currentTimeMillis();");

      // stack of jr classes waiting for reinitialization, as reinitialization can be run during reinitialization... :)
      ctClass.addField(CtField.make("private ThreadLocal jrChangedClasses;", ctClass), "new ThreadLocal();");

      // Returns early when dinfo is null, or when the module is not activated. It also returns
      // when the class comes from another loader and is not a bean's parent class, because &&
      // binds tighter than ||. The first event on a thread creates the queue. A nested event finds
      // that queue, appends its class and returns, and the outer loop drains it. The outer call
      // switches the context loader to the module loader and recompiles each queued class. In EJB3
      // mode it also rescans the module and deployment info, calls jrReinitialize on a change, and
      // reinitializes the component creator per processed class. finally restores the loader,
      // clears the queue and leaves redeploy mode.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {"
          + "  if (dinfo == null) {"
          + (ejb3Supported
              ? "jrLogger.log(\"dinfo is null in \" + MiscUtil.identityToString($0) + \" for \" + MiscUtil.identityToString(klass) + \" and module \" + ejbModule);"
              : "jrLogger.log(\"dinfo is null in \" + MiscUtil.identityToString($0) + \" for \" + MiscUtil.identityToString(klass));"
            )
          + "    return;"
          + "  }"
          + "  if (!jrActivated || klass.getClassLoader() != dinfo.getModuleClassLoader() && !jrIsBeansParent(klass)) {"
          + "    if (jrLogger.isTraceEnabled()) {"
          + "      boolean b1 = !jrActivated;"
          + "      boolean b2 = klass.getClassLoader() != dinfo.getModuleClassLoader();"
          + "      boolean b3 = !jrIsBeansParent(klass);"
          + "      jrLogger.trace(\"Reasons for skipping \" + MiscUtil.identityToString(klass) + \" -> \" + b1 + \" or \" + b2 + \" and \" + b3);"
          + "    }"
          + "    return;" // sometimes is called before initialized... weird
          + "  }"
          + "  LinkedList changedClasses = (LinkedList) jrChangedClasses.get();"
          + "  if (changedClasses != null) {"
          + "    jrLogger.log(\"skipping recursive reinitialization\");"
          + "    changedClasses.add(klass);"
          + "  }"
          + "  else {"
          + "    changedClasses = new LinkedList();"
          + "    jrChangedClasses.set(changedClasses);"
          + "    changedClasses.add(klass);"
          + "    StopWatch sw = jrLogger.createStopWatch(\"ReinitializeEJB\");"
          + "    " + WeblogicUtil.class.getName() + ".enterRedeploy();"
          + "    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();"
          + "    Thread.currentThread().setContextClassLoader(dinfo.getModuleClassLoader());"
          + "    try {"

          + (ejb3Supported
              ? ""
                  + "      boolean rescan = jrLastScanTime + ConfigurationFactory.getInstance().getCheckInterval() < System.currentTimeMillis();"
                  + "      boolean changed = false;"
                  + "      if (rescan) {"
                  + "        jrLastScanTime = System.currentTimeMillis();"
                  + "        StopWatch swInner = jrLogger.createStopWatch(\"ReinitializeEJBScanBeans\");"
                  + "        try {"
                  + "          if (ejbModule instanceof " + JrEJBModule.class.getName() + ") {"
                  + "            changed |= ((" + JrEJBModule.class.getName() + ") ejbModule).jrReinitialize();"
                  + "          }"
                  + "          if (dinfo instanceof " + JrDeploymentInfo.class.getName() + ") {"
                  + "            changed |= ((" + JrDeploymentInfo.class.getName() + ") dinfo).jrReinitialize();"
                  + "          }"
                  + "        } finally {"
                  + "          if (swInner != null) {"
                  + "            swInner.stop();"
                  + "          }"
                  + "        }"
                  + "      }"
              : ""
                )
          + "      LinkedList processedClasses = new LinkedList();"
          + "      while (!changedClasses.isEmpty()) {"
          + "        Class c = (Class) changedClasses.removeFirst();"
          + "        jrRecompile(c);"
          + "        processedClasses.add(c);"
          + "      }"
          + (ejb3Supported
              ? ""
                  + "      if (changed) {"
                  + "        StopWatch swInner = jrLogger.createStopWatch(\"ReinitializeEJBNewBeans\");"
                  + "        try {"
                  + "          jrReinitialize();"
                  + "        } finally {"
                  + "          if (swInner != null) {"
                  + "            swInner.stop();"
                  + "          }"
                  + "        }"
                  + "      }"
                  + "      if (jrEjbComponentCreator instanceof " + JrEjbComponentCreator.class.getName() + ") {"
                  + "        for (Iterator i = processedClasses.iterator(); i.hasNext(); ) {"
                  + "          Class c = (Class) i.next();"
                  + "          ((" + JrEjbComponentCreator.class.getName() + ") jrEjbComponentCreator).jrReinitialize(c);"
                  + "        }"
                  + "      }"
              : ""
              )
          + "    }"
          + "    finally {"
          + "      Thread.currentThread().setContextClassLoader(oldCl);"
          + "      jrChangedClasses.set(null);"
          + "      " + WeblogicUtil.class.getName() + ".exitRedeploy();"
          + "      if (sw != null) {"
          + "        sw.stop();"
          + "      }"
          + "    }"
          + "  }"
          + "}", ctClass));

      // Copies the argument of setIsDeployed before its body runs, so passing false stops event
      // handling and jrReinitialize's own setIsDeployed(true) turns it on.
      ctClass.getDeclaredMethod("setIsDeployed").insertBefore("jrActivated = $1;");
    }
  }
}
