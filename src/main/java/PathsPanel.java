/*
 * A settings page with four stacked sections, each made of a label, a text field and a "Set..."
 * button that fills the field with the qualified name of the chosen node. load copies four
 * configuration values into the fields, and save writes the field text back under the same keys.
 * Nothing reaches the configuration until save is called.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class PathsPanel extends SettingsPanel
{
    /**
     * Supplies the file chooser for the buttons and the application configuration for load and
     * save.
     */
    private AppContext context;
    private CopyCutTextField antDirField;
    private CopyCutTextField junitDirField;
    private CopyCutTextField tomcatDirField;
    private CopyCutTextField jsr14DirField;

    public PathsPanel (AppContext context)
    {
	JPanel panel;

	this.context = context;
	setLayout (new GridBagLayout());

	// The ant support panel.

	antDirField = new CopyCutTextField();
	panel = new JPanel();
        panel.setLayout (new GridBagLayout());
	panel.setBorder (BorderUtil.titledBorder ("Ant support"));
	// Within a section, column 0 holds the label at its natural width, column 1's weightx of 1.0
	// gives the field all spare width, and column 2 holds the button.
	panel.add (new NonFocusableLabel ("Ant directory"), new GridBagConstraints
	    (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	panel.add (antDirField, new GridBagConstraints
	    (1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 5, 10, 5), 0, 0));
	ThemedButton button;
	button = new ThemedButton ("Set...");
	button.addActionListener (new AbstractAction()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		// A null result leaves the field unchanged; otherwise only the first chosen node is used.
		NamedNode[] modified = context.getFileChooser().choose
		    ("Choose Ant installation directory",
		     2, null);

		if (modified != null)
		    antDirField.setText (modified[0].getQualifiedName());
	    }
	});
	panel.add (button, new GridBagConstraints
	    (2, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	// The sections fill rows 0 to 3 of a single column and stretch horizontally only.
	add (panel, new GridBagConstraints
	    (0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
	     GridBagConstraints.HORIZONTAL,
	     new Insets (0, 0, 0, 0), 0, 0));

	// The junit support panel.

	junitDirField = new CopyCutTextField();
	panel = new JPanel();
        panel.setLayout (new GridBagLayout());
	panel.setBorder (BorderUtil.titledBorder ("JUnit support"));
	panel.add (new NonFocusableLabel ("JUnit directory"), new GridBagConstraints
	    (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	panel.add (junitDirField, new GridBagConstraints
	    (1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 5, 10, 5), 0, 0));
	button = new ThemedButton ("Set...");
	button.addActionListener (new AbstractAction()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		NamedNode[] modified = context.getFileChooser().choose
		    ("Choose JUnit installation directory",
		     2, null);

		if (modified != null)
		    junitDirField.setText (modified[0].getQualifiedName());
	    }
	});
	panel.add (button, new GridBagConstraints
	    (2, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	add (panel, new GridBagConstraints
	    (0, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
	     GridBagConstraints.HORIZONTAL,
	     new Insets (0, 0, 0, 0), 0, 0));

	// The Tomcat support panel.

	tomcatDirField = new CopyCutTextField();
	panel = new JPanel();
        panel.setLayout (new GridBagLayout());
	panel.setBorder (BorderUtil.titledBorder ("Tomcat 4.x support"));
	panel.add (new NonFocusableLabel ("Tomcat directory"), new GridBagConstraints
	    (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	panel.add (tomcatDirField, new GridBagConstraints
	    (1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 5, 10, 5), 0, 0));
	button = new ThemedButton ("Set...");
	button.addActionListener (new AbstractAction()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		NamedNode[] modified = context.getFileChooser().choose
		    ("Choose Tomcat installation directory",
		     2, null);

		if (modified != null)
		    tomcatDirField.setText (modified[0].getQualifiedName());
	    }
	});
	panel.add (button, new GridBagConstraints
	    (2, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	add (panel, new GridBagConstraints
	    (0, 2, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
	     GridBagConstraints.HORIZONTAL,
	     new Insets (0, 0, 0, 0), 0, 0));

	// The JSR14 support panel.

	jsr14DirField = new CopyCutTextField();
	panel = new JPanel();
        panel.setLayout (new GridBagLayout());
	panel.setBorder (BorderUtil.titledBorder ("Generic Java support"));
	panel.add (new NonFocusableLabel ("JSR 14 v2.2 directory"), new GridBagConstraints
	    (0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	panel.add (jsr14DirField, new GridBagConstraints
	    (1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 5, 10, 5), 0, 0));
	button = new ThemedButton ("Set...");
	button.addActionListener (new AbstractAction()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		// This chooser passes 1 as its second argument, while the other three pass 2.
		NamedNode[] modified = context.getFileChooser().choose
		    ("Choose JSR 14 v2.2 directory", 1, null);

		if (modified != null)
		    jsr14DirField.setText (modified[0].getQualifiedName());
	    }
	});
	panel.add (button, new GridBagConstraints
	    (2, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST,
	     GridBagConstraints.BOTH,
	     new Insets (2, 0, 10, 0), 0, 0));
	// Only this last section has weighty 1.0, so it takes all spare height. Its NORTHWEST anchor
	// and horizontal fill then keep every section packed at the top.
	add (panel, new GridBagConstraints
	    (0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
	     GridBagConstraints.HORIZONTAL,
	     new Insets (0, 0, 0, 0), 0, 0));
    }

    public String getTitle() { return ("Paths"); }

    public void load()
    {
	// Each value is cast to String, so a stored value of another type throws ClassCastException
	// here.
	junitDirField.setText ((String)context.getApplication().getConfiguration().
	    getValue ("JUNIT_HOME_PATH"));

	antDirField.setText ((String)context.getApplication().getConfiguration().
	    getValue ("ANT_HOME_PATH"));

	tomcatDirField.setText ((String)context.getApplication().getConfiguration().
	    getValue ("TOMCAT_HOME_PATH"));

	jsr14DirField.setText ((String)context.getApplication().getConfiguration().
	    getValue ("GJ_HOME_PATH"));
    }

    /**
     * Writes each field's current text, empty text included, under the key that load reads it
     * from.
     */
    public void save()
    {
	context.getApplication().getConfiguration().setValue ("GJ_HOME_PATH",
	    (Object)jsr14DirField.getText());

	context.getApplication().getConfiguration().setValue ("ANT_HOME_PATH",
	    (Object)antDirField.getText());

	context.getApplication().getConfiguration().setValue ("JUNIT_HOME_PATH",
	    (Object)junitDirField.getText());

	context.getApplication().getConfiguration().setValue ("TOMCAT_HOME_PATH",
	    (Object)tomcatDirField.getText());
    }
}
