package weblogic.ejb.container.deployer;

import java.io.File;

/** Stand-in for WebLogic's view of a module's files, here those of an exploded module directory. */
public class VirtualJarFile {
  private final File dir;

  public VirtualJarFile(File dir) {
    this.dir = dir;
  }

  public File getEntry(String name) {
    File entry = new File(dir, name);
    return entry.exists() ? entry : null;
  }
}
