/*
 * Registers with the agent's integration factory one bytecode processor per WebLogic EJB class,
 * keyed by its fully qualified dotted name, so the agent runs the matching processor when a class
 * of that name loads. The processors add interfaces and methods to the compiler, application
 * context, module, deployment info, injection creator and bean info, and both deployer versions
 * get the same deployer processor. Two system-property flags are fixed when this class
 * initializes, so changing the properties later has no effect.
 */
package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EJBCompilerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ApplicationContextCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.BeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.DeploymentInfoCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBModuleCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorCBP;

/** The class the agent calls: it registers the processors that rewrite WebLogic's EJB classes. */
public class WeblogicPlugin implements Plugin {
  // The flags are read once, when the agent loads the plugin.
  public static final boolean EXPERIMENTAL = Boolean.getBoolean("weblogic.experimental");
  /**
   * Boolean.getBoolean is true only when the property is set to "true", case ignored; an unset
   * property or any other value gives false.
   */
  public static final boolean FORCE_GENERATION = Boolean.getBoolean("weblogic.force_generation");

  public void preinit() {
    IntegrationFactory integration = IntegrationFactory.getInstance();
    // WebLogic 10 and WebLogic 8 name their deployers differently.
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.EJBDeployer", new EJBDeployerCBP());
    integration.addIntegrationProcessor("weblogic.ejb20.deployer.EJBDeployer", new EJBDeployerCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.EJBCompiler", new EJBCompilerCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.ApplicationContext", new ApplicationContextCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.EJBModule", new EJBModuleCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.DeploymentInfo", new DeploymentInfoCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.injection.EjbComponentCreator", new EjbComponentCreatorCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.BeanInfoImpl", new BeanInfoImplCBP());
  }
}
