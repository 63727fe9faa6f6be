package weblogic.ejb.container.internal;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.naming.Context;

/** Stand-in for WebLogic's EJB runtime utilities: the stack of naming environments of each thread. */
public class EJBRuntimeUtils {
  private static final ThreadLocal<Deque<Context>> environments = ThreadLocal.withInitial(ArrayDeque::new);

  public static void pushEnvironment(Context ctx) {
    environments.get().push(ctx);
  }

  public static void popEnvironment() {
    environments.get().pop();
  }
}
