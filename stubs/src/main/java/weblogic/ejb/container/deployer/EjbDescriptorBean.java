package weblogic.ejb.container.deployer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Stand-in for WebLogic's ejb-jar descriptor: the name and class of each bean that the file lists. */
public class EjbDescriptorBean {
  private final File file;
  private final Map<String, String> beans = new LinkedHashMap<>();
  private long readTime;

  public EjbDescriptorBean(File file) throws Exception {
    this.file = file;
    read();
  }

  public void read() throws Exception {
    readTime = file.lastModified();
    beans.clear();
    if (!file.exists()) return;
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    NodeList names = doc.getElementsByTagName("ejb-name");
    NodeList classes = doc.getElementsByTagName("ejb-class");
    for (int i = 0; i < names.getLength(); i++) {
      beans.put(names.item(i).getTextContent().trim(), classes.item(i).getTextContent().trim());
    }
  }

  public File getFile() {
    return file;
  }

  public long getReadTime() {
    return readTime;
  }

  public Map<String, String> getBeans() {
    return beans;
  }
}
