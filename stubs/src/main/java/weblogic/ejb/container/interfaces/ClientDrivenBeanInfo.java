package weblogic.ejb.container.interfaces;

/** Stand-in for WebLogic's type of the beans that clients call, all but message-driven ones. */
public interface ClientDrivenBeanInfo extends BeanInfo {
}
