package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbComponentCreatorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(JrEjbComponentCreator.class.getName()));
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Weblogic-EjbComponentCreator\");",
        ctClass));
    // The creator keeps a constructor per class; once dropped, the next instance of the class is
    // made from what the class is now.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize(Class c) {"
        + "  if (constructors.remove(c) != null) {"
        + "    jrLogger.log(\"forgot the constructor of \" + c.getName());"
        + "  }"
        + "}", ctClass));
  }
}
