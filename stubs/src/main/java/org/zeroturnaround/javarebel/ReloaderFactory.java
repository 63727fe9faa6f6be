package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the agent's reloader: it keeps listeners weakly and tells the live ones of a reloaded class. */
public class ReloaderFactory {
  private static final ReloaderFactory instance = new ReloaderFactory();

  private final List<WeakReference> listeners = new ArrayList<>();

  public static ReloaderFactory getInstance() {
    return instance;
  }

  public synchronized void addClassReloadListener(WeakReference listener) {
    listeners.add(listener);
  }

  public void reloaded(Class klass) {
    System.out.println("agent: reloaded " + klass.getName());
    List<ClassEventListener> live = new ArrayList<>();
    synchronized (this) {
      for (Iterator<WeakReference> i = listeners.iterator(); i.hasNext(); ) {
        ClassEventListener listener = (ClassEventListener) i.next().get();
        if (listener == null) i.remove(); else live.add(listener);
      }
    }
    for (ClassEventListener listener : live) {
      try {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
