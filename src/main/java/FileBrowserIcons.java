/*
 * Supplies the error variants of the file browser icons: each override looks up a fixed key in the
 * project's component style, and plain files and Java files share the javaFile-errors key.
 */
import javax.swing.Icon;

/** Icons for files and directories that contain errors. */
public class FileBrowserIcons extends FileBrowser.ActionBase {
    private final FileBrowser browser;
    
    public FileBrowserIcons(FileBrowser browser, AppContext project) {
        // Qualified super call: ActionBase is an inner class of FileBrowser, so the given browser
        // becomes its enclosing instance.
        browser.super(project);
        this.browser = browser;
    }

    @Override
    public Icon getFileIcon() {

        return this.project.getComponentStyle().getIcon(
            "filebrowser-javaFile-errors");
    }

    @Override
    public Icon getJspFileIcon() {

        return this.project.getComponentStyle().getIcon(
            "filebrowser-jspFile-errors");
    } 
    
    @Override
    public Icon getJavaFileIcon() {

        return this.project.getComponentStyle().getIcon(
            "filebrowser-javaFile-errors");
    }

    @Override
    public Icon getDirectoryIcon() {

        return this.project.getComponentStyle().getIcon(
            "filebrowser-directory-errors");
    }
    
    @Override
    public Icon getOpenDirectoryIcon() {

        return this.project.getComponentStyle().getIcon(
            "filebrowser-openDirectory-errors");
    }
}
