package org.zeroturnaround.javarebel;

/** Stand-in for the agent's plugin type: the agent finds each through java.util.ServiceLoader. */
public interface Plugin {
  void preinit();
}
