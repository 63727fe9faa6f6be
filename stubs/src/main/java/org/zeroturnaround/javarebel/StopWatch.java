package org.zeroturnaround.javarebel;

/** Stand-in for the agent's stop watch. */
public interface StopWatch {
  void stop();
}
