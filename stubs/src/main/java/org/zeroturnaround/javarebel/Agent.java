package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ServiceLoader;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stand-in for the agent's start: it calls each plugin, then runs the registered processors as classes load. */
public class Agent {
  public static void premain(String args, Instrumentation inst) {
    for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
      plugin.preinit();
    }
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader cl, String name, Class c, ProtectionDomain pd, byte[] bytecode) {
        String className = name == null ? "" : name.replace('/', '.');
        JavassistClassBytecodeProcessor processor = IntegrationFactory.getInstance().processors.get(className);
        if (processor == null) return null;
        try {
          bytecode = processor.process(cl, bytecode);
          System.out.println("agent: processed " + className);
          return bytecode;
        } catch (Throwable t) {
          // The JVM would swallow the failure and load the class as it was.
          System.out.print("agent: processor failed on " + className + ": ");
          t.printStackTrace(System.out);
          return null;
        }
      }
    });
  }
}
