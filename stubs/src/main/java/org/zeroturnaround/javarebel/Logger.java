package org.zeroturnaround.javarebel;

/** Stand-in for the agent's logger: it prints to the console, and traces with -Dagent.trace=true. */
public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public boolean isEnabled() {
    return true;
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("agent.trace");
  }

  public void log(String message) {
    System.out.println("[" + prefix + "] " + message);
  }

  public void trace(String message) {
    if (isTraceEnabled()) log(message);
  }

  public void errorEcho(Throwable t) {
    System.out.print("[" + prefix + "] ERROR ");
    t.printStackTrace(System.out);
  }

  // No stop watch is made unless tracing, so callers check for null.
  public StopWatch createStopWatch(final String name) {
    if (!isTraceEnabled()) return null;
    final long start = System.currentTimeMillis();
    return () -> trace(name + " took " + (System.currentTimeMillis() - start) + " ms");
  }
}
