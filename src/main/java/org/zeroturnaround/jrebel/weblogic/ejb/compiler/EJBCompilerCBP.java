/*
 * Makes WebLogic's EJB compiler record, at the start of each generate call, the EJB name and bean
 * class in a per-instance LinkedHashMap, which the two added methods read to find the beans
 * related to a class.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBCompilerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrEJBCompiler.class.getName()));

    // The per-bean step records each bean class by its EJB name, so a changed class can be traced
    // back to the beans it concerns.
    ctClass.addField(CtField.make("private Map jrBeans = new LinkedHashMap();", ctClass));
    ctClass.getDeclaredMethod("generate").insertBefore("jrBeans.put($1, $2);");

    // With beans A and B, B extending Base: Base.class regenerates only B, and A.class regenerates
    // A, since isAssignableFrom holds for the class itself. Regenerating puts a name that is
    // already there, which keeps the iterator valid.
    ctClass.addMethod(CtNewMethod.make("public void jrClassChanged(Class klass) {"
        + "  for (Iterator i = jrBeans.keySet().iterator(); i.hasNext(); ) {"
        + "    String ejbName = (String) i.next();"
        + "    Class bean = (Class) jrBeans.get(ejbName);"
        + "    if (klass.isAssignableFrom(bean)) {"
        + "      generate(ejbName, bean);"
        + "    }"
        + "  }"
        + "}", ctClass));
    // Leaves out the bean that is klass itself, so the same beans give 1 for Base and 0 for B.
    ctClass.addMethod(CtNewMethod.make("public int jrIsBeansParentClass(Class klass) {"
        + "  int count = 0;"
        + "  for (Iterator i = jrBeans.values().iterator(); i.hasNext(); ) {"
        + "    Class bean = (Class) i.next();"
        + "    if (bean != klass && klass.isAssignableFrom(bean)) {"
        + "      count++;"
        + "    }"
        + "  }"
        + "  return count;"
        + "}", ctClass));
  }
}
