package org.zeroturnaround.javarebel;

/** Stand-in for the agent's logger factory. */
public class LoggerFactory {
  private static final LoggerFactory instance = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return instance;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }
}
