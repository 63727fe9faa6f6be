/*
 * Adds a jrReinitialize that reads the module's descriptor again when its file's modification time
 * differs from the time of the last read. The test is inequality, so an older time also triggers a
 * read. A missing file, for which File.lastModified gives 0, does too, unless the read time is 0.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBModuleCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("weblogic.ejb.container.deployer");
    ctClass.addInterface(cp.get(JrEJBModule.class.getName()));
    // The descriptor's file time at its last reading tells whether the file changed since.
    ctClass.addMethod(CtNewMethod.make("public boolean jrReinitialize() {"
        + "  EjbDescriptorBean descriptor = getEJBComponent();"
        + "  if (descriptor.getFile().lastModified() == descriptor.getReadTime()) {"
        + "    return false;"
        + "  }"
        + "  descriptor.read();"
        + "  return true;"
        + "}", ctClass));
  }
}
