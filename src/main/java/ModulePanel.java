/*
 * Base panel that stores an application context, an options node and a fixed title; subclasses
 * decide whether they apply to an AntTaskEntry selection and react to its changes and actions.
 */
import javax.swing.JPanel;

public abstract class ModulePanel extends JPanel {
    public AppContext app;
    public OptionsNode settings;
    
    private String title;

    public ModulePanel(AppContext app, OptionsNode settings, String title) {
        this.app = app;
        this.settings = settings;
        this.title = title;
    }
    
    /**
     * get panel title
     */
    public String getTitle() {
        return title;
    }
    
    public abstract void onChange(AntTaskEntry selection);
    
    public abstract boolean isApplicable(AntTaskEntry selection);
    
    public abstract void onAction(AntTaskEntry selection);
}
