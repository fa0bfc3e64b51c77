/*
 * Builds a settings page with two titled groups: build options as checkboxes, and debugger options
 * as checkboxes and text fields. It copies values between those controls and the application's
 * Configuration. The constructor only lays out the controls. load reads each configuration key
 * into its control, and save writes every control back, then asks the session to reanalyze and the
 * UI manager to refresh. The step-exclusion list is kept as a semicolon-joined string in its field
 * and as an array in the configuration.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Control panel for settings in Build & Execution options
 *
 */
public class BuildExecutionOptionsPanel extends SettingsPanel {
	/**
	 * Set once in the constructor; load and save reach the configuration, session and UI manager
	 * only through it.
	 */
	private AppContext host;

	private AntialiasedCheckBox saveBeforeCompileBox; 
	private AntialiasedCheckBox buildBeforeRunBox;
	private AntialiasedCheckBox showVmCommandlineBox;
	private AntialiasedCheckBox showToolCommandlineBox;
	private AntialiasedCheckBox showCompileErrorsWarningBox;
	private AntialiasedCheckBox showReanalyzeDialogBox;

	private AntialiasedCheckBox remoteDebuggingServerBox;
	private CopyCutTextField maxArrayElementsField;
	private CopyCutTextField debuggerPortField;
	private CopyCutTextField stepExclusionField;

	public BuildExecutionOptionsPanel (AppContext appContext) {
		host = appContext;
		setLayout(new GridBagLayout());
		JPanel buildExecutionPanel = new JPanel();
		buildExecutionPanel.setLayout(new GridBagLayout());
		buildExecutionPanel.setBorder(BorderUtil.titledBorder("Options"));
		// The options group sits in row 0 and the debugger group in row 2, leaving row 1 empty.
		// The debugger group has weighty 1.0 and takes any extra height, so the options group
		// stays pinned to the top.
		add(buildExecutionPanel, new GridBagConstraints(0,0,1,1, 1.0,0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
		saveBeforeCompileBox = new AntialiasedCheckBox("Save before compile"); 
		buildBeforeRunBox = new AntialiasedCheckBox("Build before run");
		showVmCommandlineBox = new AntialiasedCheckBox("Show javac/Ant/VM commandline");
		showToolCommandlineBox = new AntialiasedCheckBox("Show tool commandline");
		showCompileErrorsWarningBox = new AntialiasedCheckBox("Show a warning dialog if a build is attempted when errors are present");
		showReanalyzeDialogBox = new AntialiasedCheckBox("Show information dialog if a full project analysis is performed");
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		// A gridy of -1 is GridBagConstraints.RELATIVE, so each checkbox added with this shared
		// constraints object lands in the next row of column 0; the layout copies the constraints
		// on each add, so reusing the object is harmless.
		constraints.gridy = -1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridy = -1;
		buildExecutionPanel.add(saveBeforeCompileBox, constraints);
		buildExecutionPanel.add(buildBeforeRunBox, constraints);
		buildExecutionPanel.add(showVmCommandlineBox, constraints);
		buildExecutionPanel.add(showToolCommandlineBox, constraints);
		buildExecutionPanel.add(showCompileErrorsWarningBox, constraints);
		// Only the last checkbox gets vertical weight, so leftover height goes below it and the
		// boxes stay packed at the top, with a 10-pixel bottom gap.
		constraints.weighty = 1;
		constraints.insets = new Insets(0,0,10,0);
		buildExecutionPanel.add(showReanalyzeDialogBox, constraints);
		
		JPanel debugOptionsPanel = new JPanel();
		debugOptionsPanel.setLayout(new GridBagLayout());
		debugOptionsPanel.setBorder(BorderUtil.titledBorder("Debugger"));
		add(debugOptionsPanel, new GridBagConstraints(0,2,1,1, 1.0,1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
		remoteDebuggingServerBox = new AntialiasedCheckBox("Start remote debugging server");
		debuggerPortField = new CopyCutTextField(new DigitOnlyDocument(),"",5);
		debuggerPortField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		maxArrayElementsField = new CopyCutTextField(new DigitOnlyDocument(),"",5);
		maxArrayElementsField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		stepExclusionField = new CopyCutTextField();
		stepExclusionField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// Each debugger row puts a label in column 0 with no horizontal weight and its field in
		// column 1 with weight 1.
		gbc.insets = new Insets(0,0,5,0);
		debugOptionsPanel.add(new NonFocusableLabel("Exclude from stepping "), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		debugOptionsPanel.add(stepExclusionField, gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0,0,5,0);
		debugOptionsPanel.add(new NonFocusableLabel("Split arrays longer than "), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		// fill was reset to NONE at the label above and is not set back, so this field and the
		// port field keep their 5-column preferred width; only the step-exclusion field stretches.
		debugOptionsPanel.add(maxArrayElementsField, gbc);									
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 0;
		gbc.insets = new Insets(0,0,0,0);
		debugOptionsPanel.add(new NonFocusableLabel("Debugger communication port "), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		debugOptionsPanel.add(debuggerPortField, gbc);							
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		// RELATIVE row places the checkbox below the port row in column 0; gridwidth is briefly 2
		// but ends at 1. weighty 1 pushes the rows above it upward.
		gbc.gridy = -1;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		debugOptionsPanel.add(remoteDebuggingServerBox, gbc);		
	}

	public String getTitle () {
		return "Build & Execution";
	}

	/**
	 * Each value is cast to the type stored under its key, so a value of another type throws
	 * ClassCastException, and a null one throws on the unboxing call.
	 */
	public void load () {
		Configuration config = host.getApplication().getConfiguration();
		// Compiler commandline
		boolean vmCommandline = ((Boolean)config.getValue("SHOW_COMPILER_VM_COMMANDLINE")).booleanValue();
		showVmCommandlineBox.setSelected(vmCommandline);

		// Tool commandline
		boolean toolCommandline = ((Boolean)config.getValue("SHOW_TOOL_COMMANDLINE")).booleanValue();
		showToolCommandlineBox.setSelected(toolCommandline);

		// saveBeforeCompile
		boolean saveOnCompile = ((Boolean)config.getValue("SAVE_BEFORE_COMPILE")).booleanValue();
		saveBeforeCompileBox.setSelected(saveOnCompile);
		
		// build before run
		boolean buildBeforeRun = ((Boolean)config.getValue("BUILD_BEFORE_RUN")).booleanValue();
		buildBeforeRunBox.setSelected(buildBeforeRun);

		// Full reanalysis alert
		boolean reanalysisDialog = ((Boolean)config.getValue("SHOW_REANALYZE_DIALOG")).booleanValue();
		showReanalyzeDialogBox.setSelected(reanalysisDialog);

		// Show a warning dialog if the user attempts a build when errors are present 
		boolean compilationWarning = ((Boolean)config.getValue("SHOW_COMPILATION_ERRORS_WARNING")).booleanValue();
		showCompileErrorsWarningBox.setSelected(compilationWarning);
		
		// Remote debugging server
		boolean rdServer = ((Boolean)config.getValue("REMOTE_DEBUGGING_RUN_SERVER")).booleanValue();
		remoteDebuggingServerBox.setSelected(rdServer);
		int rdPort = ((Integer)config.getValue("REMOTE_DEBUGGING_PORT")).intValue();
		debuggerPortField.setText(Integer.toString(rdPort));
		int rdMaxElements = ((Integer)config.getValue("DEBUGGING_MAXIMUM_ARRAY_ELEMENTS")).intValue();
		maxArrayElementsField.setText(Integer.toString(rdMaxElements));

		// Debugging step exclusions
		Object[] excls = (Object[])config.getValue("DEBUGGING_STEP_EXCLUSION_LIST");
		// Joins the array with ";" between elements only: the loop stops before the last element,
		// which is appended without a separator, so ["a","b"] gives "a;b". The length check keeps
		// an empty array from indexing at -1, leaving the field empty.
		StringBuffer contents = new StringBuffer();
		for (int n = 0; n < excls.length - 1; n++) {
			contents.append(excls[n]);
			contents.append(";");
		}
		if (excls.length > 0)
			contents.append(excls[excls.length - 1]);
		stepExclusionField.setText(contents.toString());
	}

	public void save () {
		Configuration config = host.getApplication().getConfiguration();
		// Compiler commandline
		boolean vmCommandline = showVmCommandlineBox.isSelected();
		config.setValue("SHOW_COMPILER_VM_COMMANDLINE", new Boolean(vmCommandline));

		// Tool commandline
		boolean toolCommandline = showToolCommandlineBox.isSelected();
		config.setValue("SHOW_TOOL_COMMANDLINE", new Boolean(toolCommandline));

		// saveBeforeCompile
		boolean saveBeforeCompile = saveBeforeCompileBox.isSelected();
		config.setValue("SAVE_BEFORE_COMPILE", new Boolean(saveBeforeCompile));

		// build before run
		boolean buildBeforeRun = buildBeforeRunBox.isSelected();
		config.setValue("BUILD_BEFORE_RUN", new Boolean(buildBeforeRun));

		// full reanalysis dialog
		boolean reanalysisDialog = showReanalyzeDialogBox.isSelected();
		config.setValue("SHOW_REANALYZE_DIALOG", new Boolean(reanalysisDialog));

		// compile error warning dialog
		boolean compilationWarning = showCompileErrorsWarningBox.isSelected();
		config.setValue("SHOW_COMPILATION_ERRORS_WARNING", new Boolean(compilationWarning));

		// Remote debugger server
		boolean rdServer = remoteDebuggingServerBox.isSelected();
		config.setValue("REMOTE_DEBUGGING_RUN_SERVER", new Boolean(rdServer));
		try {
			// Empty text or a number too large for an int throws NumberFormatException, and the
			// configuration keeps its previous port. Out-of-range values are clamped: "70000" is
			// stored as 65535 and the field is rewritten to match, while a negative value becomes
			// 0 without updating the field.
			int rdPort = Integer.parseInt(debuggerPortField.getText());
			// port is clamped to the range 0..0xFFFF
			if (rdPort < 0)
				rdPort = 0;
			else if (rdPort > 0xFFFF) {
				rdPort = 0xFFFF;
				debuggerPortField.setText(Integer.toString(0xFFFF));
			}
			config.setValue("REMOTE_DEBUGGING_PORT", new Integer(rdPort));
		} catch (NumberFormatException nfe) {} // ignore, keep the original value
		try {
			// A negative count is replaced by 1000; zero is stored as entered. A parse failure
			// leaves the stored value unchanged.
			int maxArrayElems = Integer.parseInt(maxArrayElementsField.getText());
			if (maxArrayElems < 0)
				maxArrayElems = 1000; // defaults to 1000
			config.setValue("DEBUGGING_MAXIMUM_ARRAY_ELEMENTS", new Integer(maxArrayElems));
		} catch (NumberFormatException nfe) {} // ignore, keep the original value
		// Debugging step exclusions
		String excls = stepExclusionField.getText();
		// StringTokenizer never returns empty tokens, so "a;;b;" yields "a" and "b". Whitespace is
		// not trimmed, so "a; b" keeps " b" with its leading space.
		StringTokenizer tokens = new StringTokenizer(excls, ";");
		Vector newExclusions = new Vector(); 
		while (tokens.hasMoreTokens()) { 
			String entry = tokens.nextToken();
			if (entry.length() > 0)
				newExclusions.addElement(entry); 
		}
		// Copies the entries into a String array, which load later reads back as Object[] and
		// joins again.
		String[] excl = new String[newExclusions.size()];
		newExclusions.copyInto(excl);
		// Runs even when a numeric field failed to parse. The reanalyze and refresh calls that
		// follow always happen, so every save triggers a full reanalysis.
		config.setValue("DEBUGGING_STEP_EXCLUSION_LIST", excl); 
		// reanalyze
		host.getSession().reanalyze();
		// refresh displays
		host.getUiManager().refresh();
	} 

}
