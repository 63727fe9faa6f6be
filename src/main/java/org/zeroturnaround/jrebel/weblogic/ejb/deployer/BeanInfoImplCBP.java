package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The loaded class needs the empty method that EJBDeployerCBP adds only to the pool it
    // compiles the deployer with, since the deployer calls it for each bean on reinitialization.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ctClass));
  }
}
