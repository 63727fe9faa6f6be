package org.zeroturnaround.javarebel.integration.util;

/** Stand-in for the agent's utilities. */
public class MiscUtil {
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
