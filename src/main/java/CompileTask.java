import java.util.ArrayList;
import java.util.List;

/**
 * What FileTreeScanner.createTask found: the source and class roots whose files sit in the
 * folders their packages name, the files under them, and the class files of the other roots.
 */
public class CompileTask {
  public List sourceRootList = new ArrayList();
  public List sourceFileList = new ArrayList();
  public List classRootList = new ArrayList();
  public List classFileList = new ArrayList();
  public List allFileList = new ArrayList();
}
