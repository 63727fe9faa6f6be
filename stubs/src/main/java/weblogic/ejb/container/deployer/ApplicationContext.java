package weblogic.ejb.container.deployer;

/** Stand-in for WebLogic's application context: the state of the application's deployment. */
public class ApplicationContext {
  private String state = "prepare";

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
    System.out.println("application: " + state);
  }
}
