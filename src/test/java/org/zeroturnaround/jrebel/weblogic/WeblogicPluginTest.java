/*
 * Runs end-to-end checks of the plugin. Each test compiles small classes into a temporary folder
 * and writes an ejb-jar.xml naming them. It then starts weblogic.Server in a child JVM with the
 * agent jar and the plugin classes, types class names into it once it prints "server: running",
 * and asserts on everything it printed. The agent jar and class path are relative to the working
 * directory, so the tests need to run from the project folder after both are built.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test starts the server stand-in under the agent stand-in, as README does. */
public class WeblogicPluginTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // Compiles each class, "Name" or "Name extends Parent", into the folder.
  private File compile(String folder, String... classes) throws Exception {
    File dir = new File(tmp.getRoot(), folder);
    for (String c : classes) {
      // Each source goes in a fresh folder and is named after the part before the first space,
      // since javac needs a public class's file to carry its name: "B extends Base" becomes
      // B.java.
      File source = new File(tmp.newFolder(), c.split(" ")[0] + ".java");
      Files.write(source.toPath(), ("public class " + c + " {}").getBytes());
      // The app folder is on javac's class path, so a parent must be compiled there first, as
      // module does with Base.
      String cp = new File(tmp.getRoot(), "app").getPath();
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), source.getPath()));
    }
    return dir;
  }

  /**
   * Writes the descriptor anew each time, each name being both the session bean's ejb-name and its
   * class, so adding a bean means listing all of them again.
   */
  private void describe(File module, String... beans) throws Exception {
    StringBuilder xml = new StringBuilder("<ejb-jar><enterprise-beans>");
    for (String bean : beans) {
      xml.append("<session><ejb-name>" + bean + "</ejb-name><ejb-class>" + bean + "</ejb-class></session>");
    }
    new File(module, "META-INF").mkdirs();
    Files.write(new File(module, "META-INF/ejb-jar.xml").toPath(), xml.append("</enterprise-beans></ejb-jar>").toString().getBytes());
  }

  // Beans A and B, where B extends Base of the application class path.
  private File module(String name) throws Exception {
    compile("app", "Base", "Unrelated");
    File module = compile(name, "A", "B extends Base");
    describe(module, "A", "B");
    return module;
  }

  // Once the server runs, adds bean C to the module if asked, then types the input; returns all
  // that the server printed.
  private String run(File module, boolean addBeanC, String input, String... options) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-javaagent:stubs/target/agent.jar"));
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList("-cp", "target/classes" + File.pathSeparator + new File(tmp.getRoot(), "app"),
        "weblogic.Server", module.getPath()));
    Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
    StringBuilder out = new StringBuilder();
    BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
    for (String line; (line = lines.readLine()) != null; ) {
      out.append(line).append('\n');
      if (line.equals("server: running")) {
        if (addBeanC) {
          // Compiles C into the same module folder after deployment has finished, so C is new
          // since the deploy.
          compile(module.getName(), "C");
          describe(module, "A", "B", "C");
        }
        server.getOutputStream().write(input.getBytes());
        // Closing standard input ends the server's read loop after the last line, which lets the
        // process exit and this readLine loop end.
        server.getOutputStream().close();
      }
    }
    server.waitFor();
    assertFalse(out.toString(), out.toString().contains("processor failed") || out.toString().contains("ERROR"));
    return out.toString();
  }

  private static String running(String out) {
    // Drops all that was printed while deploying; output without the marker makes indexOf give -1
    // and substring throw.
    return out.substring(out.indexOf("server: running"));
  }

  private static int count(String out, String text) {
    // Limit -1 keeps trailing empty pieces, so an occurrence at the very end still counts: "xAyA"
    // split on "A" gives three pieces, so the count is 2. Pattern.quote makes the text literal.
    return out.split(Pattern.quote(text), -1).length - 1;
  }

  @Test
  public void pluginRewritesBothDeployers() throws Exception {
    for (String weblogic8 : new String[] {"false", "true"}) {
      String out = run(module("m" + weblogic8), false, "", "-Dweblogic8=" + weblogic8);
      assertTrue(out, out.contains(".deployer.EJBDeployer\n") && out.contains("generated B_Impl for B"));
    }
  }

  @Test
  public void upToDateModuleGetsTheDummyCompilationAndKeepsItsCompiler() throws Exception {
    File module = module("m");
    run(module, false, "");
    for (String weblogic8 : new String[] {"false", "true"}) {
      String out = run(module, false, "A\n", "-Dweblogic8=" + weblogic8);
      assertTrue(out, out.contains("Executing dummy EJB compilation"));
      assertEquals(out, 1, count(running(out), "generated A_Impl for A"));
    }
  }

  @Test
  public void dummyCompilationMakesTheCacheAndSkipsAPlainFile() throws Exception {
    File module = tmp.newFolder("empty");
    File cache = new File(module.getPath() + ".ejbcache");
    // A plain file where the cache folder belongs gets the dummy compilation; once the file is
    // gone, the module compiles and the cache becomes a folder.
    cache.createNewFile();
    String out = run(module, false, "");
    assertTrue(out, out.contains("Executing dummy EJB compilation") && !out.contains("compiling"));
    cache.delete();
    out = run(module, false, "");
    assertTrue(out, out.contains("compiling") && cache.isDirectory());
  }

  @Test
  public void forceGenerationCompilesOnlyAModuleWithRebelXml() throws Exception {
    File module = module("m");
    run(module, false, "");
    String out = run(module, false, "", "-Dweblogic.force_generation=true");
    // Without rebel.xml the flag changes nothing; with it, the printed original option is false
    // and no dummy compilation runs.
    assertTrue(out, out.contains("Executing dummy EJB compilation") && !out.contains("Enabling"));
    new File(module, "rebel.xml").createNewFile();
    out = run(module, false, "", "-Dweblogic.force_generation=true");
    assertTrue(out, out.contains("ForceGeneration, original = false") && !out.contains("dummy"));
  }

  @Test
  public void classEventRegeneratesTheBeanOfTheClass() throws Exception {
    String out = running(run(module("m"), false, "A\n"));
    assertEquals(out, 1, count(out, "generated A_Impl for A"));
    assertEquals(out, 0, count(out, "generated B_Impl"));
  }

  @Test
  public void classEventsOfParentsCountAndOthersAreSkipped() throws Exception {
    String out = run(module("m"), false, "Base\nUnrelated\n", "-Dagent.trace=true");
    // The generated classes announced while deploying come before setIsDeployed(true).
    assertEquals(out, 2, count(out.substring(0, out.indexOf("server: running")), "-> true or"));
    out = running(out);
    // With (?s), .* crosses lines, and the four lines must follow each other: reloading Base
    // regenerates B, and the reload of B_Impl that follows prints a skipped recursive
    // reinitialization.
    assertTrue(out, out.matches("(?s).*reloaded Base\nEJBC: generated B_Impl for B\nagent: reloaded B_Impl\n"
        + "\\S+ skipping recursive reinitialization\n.*"));
    assertEquals(out, 1, count(out, "EJBC: generated"));
    assertEquals(out, 1, count(out, "-> false or true and true"));
  }

  @Test
  public void experimentalDeploysABeanAddedToTheModule() throws Exception {
    String out = running(run(module("m"), true, "A\n", "-Dweblogic.experimental=true", "-Dagent.check_interval=0"));
    // Typing A after C was added redeploys: the state goes back to prepare, C is generated and set
    // up, the state returns to active, and C is activated and deployed.
    assertTrue(out, out.matches("(?s).*application: prepare\nEJBC: generated C_Impl for C\n.*set up C\n"
        + "application: active\nactivated C\ndeployed bean C\ndeployed m: true\n.*"));
    for (String bean : new String[] {"A", "B", "C"}) {
      assertTrue(out, out.matches("(?s).*cleared the environment of " + bean + "\n.*set the environment of " + bean + "\n.*"));
    }
    assertTrue(out, out.contains("forgot the constructor of A"));
  }

  @Test
  public void experimentalRescansOnlyOnceTheIntervalPassedAndAddsABeanOnce() throws Exception {
    String out = running(run(module("m"), true, "A\nA\n", "-Dweblogic.experimental=true", "-Dagent.check_interval=0"));
    assertEquals(out, 1, count(out, "deployed bean C"));
    assertEquals(out, 1, count(out, "reloading deployment:"));
    // A 60-second interval does not pass within the run, and without the experimental flag no
    // rescan happens.
    out = running(run(module("later"), true, "A\n", "-Dweblogic.experimental=true", "-Dagent.check_interval=60000"));
    assertFalse(out, out.contains("deployed bean C"));
    out = running(run(module("off"), true, "A\n", "-Dagent.check_interval=0"));
    assertFalse(out, out.contains("deployed bean C"));
  }
}
