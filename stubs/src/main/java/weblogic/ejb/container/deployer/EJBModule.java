package weblogic.ejb.container.deployer;

/** Stand-in for WebLogic's EJB module: its name and its descriptor. */
public class EJBModule {
  private final String name;
  private final EjbDescriptorBean descriptor;

  public EJBModule(String name, EjbDescriptorBean descriptor) {
    this.name = name;
    this.descriptor = descriptor;
  }

  public String getName() {
    return name;
  }

  public EjbDescriptorBean getEJBComponent() {
    return descriptor;
  }
}
