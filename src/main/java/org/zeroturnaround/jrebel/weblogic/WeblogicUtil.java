package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;

public class WeblogicUtil {
  // How many redeploys the thread is inside.
  private static final ThreadLocal<int[]> redeployDepth = ThreadLocal.withInitial(() -> new int[1]);

  // Of the two versions, only WebLogic 10 has the EJB injection creator.
  public static boolean isWeblogic10(ClassPool cp) {
    return cp.find("weblogic.ejb.container.injection.EjbComponentCreator") != null;
  }

  public static void enterRedeploy() {
    redeployDepth.get()[0]++;
  }

  public static void exitRedeploy() {
    redeployDepth.get()[0]--;
  }
}
