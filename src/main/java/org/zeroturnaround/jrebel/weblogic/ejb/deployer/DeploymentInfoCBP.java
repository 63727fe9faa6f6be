/*
 * Adds a jrReinitialize that brings the bean-info list in line with the descriptor object: it
 * gathers the EJB names of the existing infos into a set, then appends a new BeanInfoImpl for each
 * descriptor name missing from it. Infos whose bean left the descriptor stay. With infos A and B
 * and a descriptor of A, B and C, it adds C and returns true; a second call then returns false.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentInfoCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("weblogic.ejb.container.deployer");
    ctClass.addInterface(cp.get(JrDeploymentInfo.class.getName()));
    // Beans that the descriptor lists since deployment get a bean info, which the deployer's
    // jrReinitialize then sets up.
    ctClass.addMethod(CtNewMethod.make("public boolean jrReinitialize() {"
        + "  Set known = new HashSet();"
        + "  for (Iterator i = getBeanInfos().iterator(); i.hasNext(); ) {"
        + "    known.add(((BeanInfoImpl) i.next()).getEJBName());"
        + "  }"
        + "  boolean added = false;"
        + "  for (Iterator i = getEjbDescriptorBean().getBeans().keySet().iterator(); i.hasNext(); ) {"
        + "    String ejbName = (String) i.next();"
        + "    if (!known.contains(ejbName)) {"
        + "      getBeanInfos().add(new BeanInfoImpl(ejbName));"
        + "      added = true;"
        + "    }"
        + "  }"
        + "  return added;"
        + "}", ctClass));
  }
}
