package weblogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Stand-in for the WebLogic server: it deploys one exploded EJB module (-Dweblogic8=true picks the
 * WebLogic 8 deployer), then has the agent announce each class named on standard input as reloaded.
 */
public class Server {
  // Held strongly, as the agent keeps its listeners weakly.
  static Object deployer;

  public static void main(String[] args) throws Exception {
    File dir = new File(args[0]);
    ClassLoader loader;
    if (Boolean.getBoolean("weblogic8")) {
      weblogic.ejb20.deployer.EJBDeployer wl8 = new weblogic.ejb20.deployer.EJBDeployer();
      deployer = wl8;
      loader = wl8.deploy(dir);
    } else {
      weblogic.ejb.container.deployer.EJBDeployer wl10 = new weblogic.ejb.container.deployer.EJBDeployer();
      deployer = wl10;
      loader = wl10.deploy(dir);
    }
    System.out.println("server: running");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) continue;
      try {
        // The module's loader asks the application class path first.
        ReloaderFactory.getInstance().reloaded(Class.forName(line.trim(), false, loader));
      } catch (ClassNotFoundException e) {
        System.out.println("server: no class " + line.trim());
      }
    }
  }
}
