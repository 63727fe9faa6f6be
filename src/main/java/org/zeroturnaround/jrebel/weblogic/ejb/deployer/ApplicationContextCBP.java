/*
 * Lets the application context be set back to the state kept by rememberState for the span of a
 * redeploy: enterRedeploy puts the current state aside and sets the kept one, and exitRedeploy
 * restores it. rememberState must come first. exitRedeploy belongs only after enterRedeploy
 * returned true, since after false the saved field may be null or belong to an outer redeploy.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrApplicationContext.class.getName()));
    ctClass.addField(CtField.make("private String jrRememberedState;", ctClass));
    // Set only while inside a redeploy, so a nested enterRedeploy changes nothing.
    ctClass.addField(CtField.make("private String jrStateBeforeRedeploy;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void rememberState() {"
        + "  jrRememberedState = getState();"
        + "}", ctClass));
    // Example with "prepare" kept and "active" current: it stores "active", sets "prepare" and
    // returns true.
    ctClass.addMethod(CtNewMethod.make("public boolean enterRedeploy() {"
        + "  if (jrStateBeforeRedeploy != null || getState().equals(jrRememberedState)) {"
        + "    return false;"
        + "  }"
        + "  jrStateBeforeRedeploy = getState();"
        + "  setState(jrRememberedState);"
        + "  return true;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void exitRedeploy() {"
        + "  setState(jrStateBeforeRedeploy);"
        + "  jrStateBeforeRedeploy = null;"
        + "}", ctClass));
  }
}
