package org.zeroturnaround.javarebel;

/** Stand-in for the agent's SDK: a listener that the reloader tells of each reloaded class. */
public interface ClassEventListener {
  int PRIORITY_DEFAULT = 0;
  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
