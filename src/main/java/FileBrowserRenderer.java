import javax.swing.Icon;

/**
 * A cell-renderer used for TreeOrList structures such as FileBrowser.
 *
 * Source file name : FileBrowserRenderer.java
 *
 * Purpose of FileBrowserRenderer :
 * * Cell-Renderer for the File-Browser.
 *
 * Role of FileBrowserRenderer :
 * * See Purpose.
 *
 * Classes used by FileBrowserRenderer :
 * * Icon :
 *   Used to display the Icon located in the cell as well as the default
 *   folder/leaf icons.
 *
 * @see Icon
 * @see FileBrowser
 */
public class FileBrowserRenderer extends TreeAndListCellRenderer {

    public AppContext application;

    public FileBrowserRenderer(AppContext application) {
        // The superclass is built from the theme's host before the application field is set, since
        // the super call must come first.
        super(application.getApplication().getFileTree());

        this.application = application;

        /*
        Construct the icons that are used in the file-browser.
        */
        final ComponentStyle resourceManager = application.getComponentStyle();

        // Set default File/Plain-Text Icons

        setDefaultIcon(resourceManager.getIcon("filebrowser-defaultFile"));

        // Icons per file type code
        setIconForType(6,
                       resourceManager.getIcon("filebrowser-javaFile"));
        // Type codes are used as given; codes 4 and 7 share the text icon and codes 2 and 3 share
        // the bitmap icon.
        setIconForType(12,
                       resourceManager.getIcon("filebrowser-jspFile"));
        setIconForType(1,
                       resourceManager.getIcon("filebrowser-classFile"));
        setIconForType(5,
                       resourceManager.getIcon("filebrowser-htmlFile"));
        setIconForType(8,
                       resourceManager.getIcon("filebrowser-xmlFile"));
        setIconForType(4,
                       resourceManager.getIcon("filebrowser-textFile"));
        setIconForType(7,
                       resourceManager.getIcon("filebrowser-textFile"));
        setIconForType(3,
                       resourceManager.getIcon("filebrowser-bitmapFile"));
        setIconForType(2,
                       resourceManager.getIcon("filebrowser-bitmapFile"));

        // Set Project Icons

        setIconForType(11,
                       resourceManager.getIcon("project"));

        // Icon that is shown while reading a directory

        setPrefix("Reading directory...");

        // The leaf icon is the busy icon, shown with the prefix text while a directory is being
        // read.
        setLeafIcon(resourceManager.getIcon("filebrowser-busy"));

        Icon openDrive = (resourceManager.getIcon("filebrowser-openDiskDrive"));
        Icon drive = (resourceManager.getIcon("filebrowser-diskDrive"));
        Icon openDir = (resourceManager.getIcon("filebrowser-openDirectory"));
        Icon dir = (resourceManager.getIcon("filebrowser-directory"));
        Icon openZip = (resourceManager.getIcon("filebrowser-openZipFile"));
        Icon zip = (resourceManager.getIcon("filebrowser-zipFile"));

        // Drive icons mark expanded and collapsed nodes, directory icons mark selected and
        // unselected ones, and zip icons mark special nodes in either state.
        setExpandedIcon(openDrive);
        setCollapsedIcon(drive);
        setSelectedIcon(openDir);
        setUnselectedIcon(dir);
        setSelectedSpecialIcon(openZip);
        setSpecialIcon(zip);
	}
}
