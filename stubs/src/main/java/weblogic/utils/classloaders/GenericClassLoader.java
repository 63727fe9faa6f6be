package weblogic.utils.classloaders;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** Stand-in for WebLogic's module class loader: directories, after the application class path. */
public class GenericClassLoader extends URLClassLoader {
  public GenericClassLoader(File[] dirs) throws MalformedURLException {
    super(new URL[0]);
    for (int i = 0; i < dirs.length; i++) {
      // A directory's URL ends with a slash, also before the directory is made.
      addURL(new URL("file", null, dirs[i].getAbsolutePath() + "/"));
    }
  }
}
