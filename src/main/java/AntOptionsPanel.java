/*
 * Edits the Ant build settings of an AntTaskEntry: build file, working directory, build and
 * rebuild targets, Ant and VM options, and extra classpath entries. onAction copies an entry's
 * values into seven text fields, and onChange writes the field contents back, turning path strings
 * into references through the application's classpath manager. Three buttons open the
 * application's file chooser and put the chosen path into a field. The fields sit in two titled
 * groups, "Basic" and "Advanced", stacked in a GridBagLayout.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

public class AntOptionsPanel extends ModulePanel {
	
	/**
	 * Holds all extra classpath entries as one string joined by File.pathSeparator; onAction
	 * builds that string and onChange splits it apart again.
	 */
	private CopyCutTextField 					classpathField				= new CopyCutTextField();
	private CopyCutTextField 					vmOptionsField			= new CopyCutTextField();
	private CopyCutTextField 					workingDirField			= new CopyCutTextField();
	private CopyCutTextField 					buildTargetsField			= new CopyCutTextField();
	private CopyCutTextField 					rebuildTargetsField		= new CopyCutTextField();
	private CopyCutTextField 					antOptionsField			= new CopyCutTextField();
	private CopyCutTextField 					buildFileField				= new CopyCutTextField();
	
	/**
	 * Creates the three chooser buttons, connects them to their handlers, then lays out both
	 * groups. The buttons are locals because only their listeners refer to them afterwards.
	 */
	public AntOptionsPanel(AppContext app, OptionsNode node) 
	{
		super(app, node, "Ant build");
		
		ThemedButton 						workdirButton               = new ThemedButton("Set...");
		ThemedButton 						classpathButton             = new ThemedButton("Add...");
		ThemedButton 						buildfileButton             = new ThemedButton("Set...");
		
		// Each anonymous listener keeps the enclosing panel in its own field, set by an instance
		// initializer, and passes it to a static invoke helper that calls the matching private
		// chooser method.
		workdirButton.addActionListener(new ActionListener() {
			private AntOptionsPanel owner;
			
			public void actionPerformed(ActionEvent e) {
				invokeChooseWorkingDirectory(this.owner);
			}
			
			{
				this.owner = AntOptionsPanel.this;
			}
		});
		classpathButton.addActionListener(new ActionListener() {
			private AntOptionsPanel owner;
			
			public void actionPerformed(ActionEvent e) {
				invokeAddClasspathEntry(this.owner);
			}
			
			{
				this.owner = AntOptionsPanel.this;
			}
		});
		buildfileButton.addActionListener(new ActionListener() {
			private AntOptionsPanel owner;
			
			public void actionPerformed(ActionEvent e) {
				invokeChooseBuildFile(this.owner);
			}
			
			{
				this.owner = AntOptionsPanel.this;
			}
		});
		this.setLayout(new GridBagLayout());
		
		// One constraints object is reused for every add. Each block sets all eight properties
		// again, so no value carries over from the cell before.
		GridBagConstraints 			constraints           		= new java.awt.GridBagConstraints();
		JPanel 										basicgroup 						= new JPanel();
		
		basicgroup.setLayout(new GridBagLayout());
		basicgroup.setBorder(BorderUtil.titledBorder("Basic"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 0, 0);
		// The Basic group goes in row 0 of the panel and stretches horizontally; weighty 0 keeps
		// it at its preferred height.
		this.add(basicgroup, constraints);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		// Label cells use weightx 0 and no fill, so all spare width goes to the text-field column,
		// which has weightx 1.
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		
		basicgroup.add(new NonFocusableLabel("Build file "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		basicgroup.add(this.buildFileField, constraints);
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		// The left inset of 5 separates the button from its field.
		constraints.insets = new java.awt.Insets(0, 5, 5, 0);
		basicgroup.add(buildfileButton, constraints);
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		// The last row of a group gets a bottom inset of 10 rather than 5, which leaves space
		// above the group's border.
		constraints.insets = new java.awt.Insets(0, 0, 10, 0);
		basicgroup.add(new NonFocusableLabel("Working directory "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 10, 0);
		basicgroup.add(this.workingDirField, constraints);
		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 5, 10, 0);
		basicgroup.add(workdirButton, constraints);
		
		JPanel 										advancedgroup 							= new JPanel();
		
		advancedgroup.setLayout(new GridBagLayout());
		advancedgroup.setBorder(BorderUtil.titledBorder("Advanced"));
		constraints.gridx = 0;
		// Rows 4 to 8 are counted inside advancedgroup, not the panel. GridBagLayout gives empty
		// rows no height, so starting at 4 looks the same as starting at 0.
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(new NonFocusableLabel("Build target(s) "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(this.buildTargetsField, constraints);
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(new NonFocusableLabel("Rebuild target(s) "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(this.rebuildTargetsField, constraints);
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(new NonFocusableLabel("Ant options "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 6;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(this.antOptionsField, constraints);
		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(new NonFocusableLabel("VM commandline options "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 7;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 5, 0);
		advancedgroup.add(this.vmOptionsField, constraints);
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 10, 0);
		advancedgroup.add(new NonFocusableLabel("Additional CLASSPATH "), constraints);
		constraints.gridx = 1;
		constraints.gridy = 8;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 0, 10, 0);
		advancedgroup.add(this.classpathField, constraints);
		constraints.gridx = 2;
		constraints.gridy = 8;
		constraints.gridwidth = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new java.awt.Insets(0, 5, 10, 0);
		advancedgroup.add(classpathButton, constraints);
		// The Advanced group takes row 1 with weighty 1.0, so it receives all extra vertical
		// space. The NORTHWEST anchor with horizontal fill only keeps both groups pressed to the
		// top.
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new java.awt.Insets(0, 0, 0, 0);
		this.add(advancedgroup, constraints);
	}
	
	/**
	 * A null result from the chooser leaves the field unchanged; when a selection exists, only its
	 * first node is used.
	 */
	private void chooseWorkingDirectory() {
		NamedNode[] 			sel 		= super.app.getFileChooser().choose("Select working directory", 2, null);
		
		if (sel != null)
			this.workingDirField.setText(sel[0].getQualifiedName());
	}
	
	/**
	 * Static entry point used by the button listener to reach the private method on the given
	 * panel.
	 */
	public static void invokeChooseWorkingDirectory(AntOptionsPanel owner) {
		owner.chooseWorkingDirectory();
	}
	
	/**
	 * Appends the chosen path to the field. The empty check avoids a leading separator: an empty
	 * field becomes "a.jar", and "a.jar" becomes "a.jar" + File.pathSeparator + "b.jar".
	 */
	private void addClasspathEntry() {
		NamedNode[] 			sel 		= super.app.getFileChooser().choose("Add classpath", 1, null);
		
		if (sel != null) {
			if ("".equals(this.classpathField.getText()))
				this.classpathField.setText(sel[0].getQualifiedName());
			else
				this.classpathField.setText(this.classpathField.getText() + File.pathSeparator + sel[0].getQualifiedName());
		}
	}
	
	public static void invokeAddClasspathEntry(AntOptionsPanel owner) {
		owner.addClasspathEntry();
	}
	
	/**
	 * Works like chooseWorkingDirectory but with a different chooser mode and title. Cancelling
	 * leaves the current build-file text as it is.
	 */
	private void chooseBuildFile() {
		NamedNode[] 			sel 		= super.app.getFileChooser().choose("Select build filed", 3, null);
		
		if (sel != null)
			this.buildFileField.setText(sel[0].getQualifiedName());
	}
	
	public static void invokeChooseBuildFile(AntOptionsPanel owner) {
		owner.chooseBuildFile();
	}
	
	/**
	 * Overwrites every field with the entry's values, so nothing from a previously shown entry
	 * remains.
	 */
	public void onAction(AntTaskEntry entry) {
		this.antOptionsField.setText(entry.ant.additionalArguments);
		this.vmOptionsField.setText(entry.ant.additionalVmArguments);
		this.buildTargetsField.setText(entry.ant.buildTargets);
		this.rebuildTargetsField.setText(entry.ant.rebuildTargets);
		this.buildFileField.setText(PathUtils.toPathString(entry.ant.buildFile));
		this.workingDirField.setText(PathUtils.toPathString(entry.ant.workingDirectory));
		
		StringBuffer 				cpbuf 	= new StringBuffer();
		
		// Appends every entry except the last, each followed by a separator, then appends the last
		// one alone. Three entries a, b, c give "a;b;c" where the separator is ";". With zero
		// entries both steps are skipped and the field is cleared.
		for (int i = 0; i < entry.ant.additionalClasspaths.length - 1; i++) {
			cpbuf.append(PathUtils.toPathString(entry.ant.additionalClasspaths[i]));
			cpbuf.append(File.pathSeparator);
		}
		if (entry.ant.additionalClasspaths.length > 0)
			cpbuf.append(PathUtils.toPathString(entry.ant.additionalClasspaths[entry.ant.additionalClasspaths.length - 1]));
		this.classpathField.setText(cpbuf.toString());
	}
	
	/**
	 * Copies the field texts back into the entry. The build file and working directory are passed
	 * through makeRef, while targets and options are stored as raw strings.
	 */
	public void onChange(AntTaskEntry entry) {
		ClasspathManager 		cm 		= super.app.getApplication().getClasspathManager();
		
		entry.ant.additionalArguments = this.antOptionsField.getText();
		entry.ant.additionalVmArguments = this.vmOptionsField.getText();
		entry.ant.buildTargets = this.buildTargetsField.getText();
		entry.ant.rebuildTargets = this.rebuildTargetsField.getText();
		entry.ant.buildFile = cm.makeRef(this.buildFileField.getText());
		entry.ant.workingDirectory = cm.makeRef(this.workingDirField.getText());
		
		// StringTokenizer returns no empty tokens between adjacent separators, and each token is
		// trimmed before makeRef. So " a.jar ::b.jar" gives two references, "a.jar" and "b.jar".
		StringTokenizer 				st 			= new StringTokenizer(this.classpathField.getText(), File.pathSeparator);
		Vector 									v 				= new Vector();
		
		while (st.hasMoreTokens()) {
			String 			tok 		= st.nextToken();
			
			if (!tok.equals(""))
				v.addElement(cm.makeRef(tok.trim()));
		}
		// The array has one slot per collected token and replaces the entry's previous classpath
		// array as a whole.
		final ResourcePath[] copytarget = new ResourcePath[v.size()];
		v.copyInto(copytarget);
		entry.ant.additionalClasspaths = copytarget;
	}
	
	/**
	 * Every Ant task entry is accepted.
	 */
	public boolean isApplicable(AntTaskEntry entry) {
		return true;
	}
}
