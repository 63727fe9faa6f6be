package weblogic.ejb.container.interfaces;

/** Stand-in for WebLogic's bean info type. */
public interface BeanInfo {
  String getEJBName();
}
