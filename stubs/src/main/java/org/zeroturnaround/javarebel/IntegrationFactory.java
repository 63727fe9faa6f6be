package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stand-in for the agent's registry of the processor to run on each class. */
public class IntegrationFactory {
  private static final IntegrationFactory instance = new IntegrationFactory();

  final Map<String, JavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<>();

  public static IntegrationFactory getInstance() {
    return instance;
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }
}
