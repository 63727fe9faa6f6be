package org.zeroturnaround.javarebel;

/** Stand-in for the agent's configuration: the check interval, -Dagent.check_interval in ms. */
public class ConfigurationFactory {
  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  public long getCheckInterval() {
    return Long.getLong("agent.check_interval", 3000);
  }
}
