/*
 * Builds a settings page with two titled sections, one for the source analysis cache and one for
 * change history, and copies their values between the widgets and the application configuration.
 * load fills each checkbox and field from fixed configuration keys. save writes them back,
 * clamping sizes to at least 1 and keeping the stored value when a size field does not parse. Each
 * section's checkbox listener keeps that section's fields enabled only while the box is selected.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Cache settings panel.
 *
 */
public class CachePreferencesPanel extends SettingsPanel {
	/**
	 * Gives access to the application configuration used by load and save.
	 */
	private AppContext context;

	/**
	 * The widgets are created in the constructor and read back in load and save; the static
	 * accessors below expose them to the anonymous listeners.
	 */
	private AntialiasedCheckBox cacheEnabledBox;
	private CopyCutTextField cacheDirectoryField;
	private CopyCutTextField cacheSizeField;
	private AntialiasedCheckBox historyEnabledBox;
	private CopyCutTextField fileHistorySizeField;
	private CopyCutTextField globalHistorySizeField;
	private CopyCutTextField historyDirectoryField;

    /**
     * Static getters that take the panel as an argument; the change listeners call them with their
     * captured owner.
     */
    public static AntialiasedCheckBox getCacheEnabledBox(CachePreferencesPanel tmp) { return tmp.cacheEnabledBox; }
    public static CopyCutTextField getCacheDirectoryField(CachePreferencesPanel tmp) { return tmp.cacheDirectoryField; }
    public static CopyCutTextField getCacheSizeField(CachePreferencesPanel tmp) { return tmp.cacheSizeField; }
    public static AntialiasedCheckBox getHistoryEnabledBox(CachePreferencesPanel tmp) { return tmp.historyEnabledBox; }
    public static CopyCutTextField getFileHistorySizeField(CachePreferencesPanel tmp) { return tmp.fileHistorySizeField; }
    public static CopyCutTextField getGlobalHistorySizeField(CachePreferencesPanel tmp) { return tmp.globalHistorySizeField; }
    public static CopyCutTextField getHistoryDirectoryField(CachePreferencesPanel tmp) { return tmp.historyDirectoryField; }
	public CachePreferencesPanel(final AppContext context) {
		this.context = context;
		setLayout(new GridBagLayout());

		// One constraints object is reused for every add. GridBagLayout stores a copy at each add,
		// so later changes to the object do not move earlier components.
		GridBagConstraints cacheCons;

		/*
		 * Cache section.
		 */

        // the cache file location field
        cacheCons = new GridBagConstraints();
		cacheDirectoryField = new CopyCutTextField("", 20);
		cacheDirectoryField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		// The cache fields start disabled to match the unselected checkbox, and they become
		// editable only through the listener below.
		cacheDirectoryField.setEnabled(false);

		// The size field is built on a DigitOnlyDocument model with five columns; save still
		// handles text that fails to parse.
		cacheSizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 5);
		cacheSizeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		cacheSizeField.setEnabled(false);

		// the enable cache checkbox
		cacheEnabledBox = new AntialiasedCheckBox("Enable cache");

		// Runs on every change of the button model, not just on selection. Each time it sets both
		// cache fields' enabled state to the checkbox's current selection, so repeated events give
		// the same result.
		cacheEnabledBox.addChangeListener(new ChangeListener() {
            // Holds the enclosing panel, captured once and passed to the static accessors.
            private final CachePreferencesPanel owner = CachePreferencesPanel.this;

			public void stateChanged(ChangeEvent ev) {
				CachePreferencesPanel.getCacheDirectoryField(owner).setEnabled(CachePreferencesPanel.getCacheEnabledBox(owner).isSelected());
				CachePreferencesPanel.getCacheSizeField(owner).setEnabled(CachePreferencesPanel.getCacheEnabledBox(owner).isSelected());
			}
		});

		JPanel cachePnl = new JPanel();
		cachePnl.setBorder(BorderUtil.titledBorder("Source code analysis cache"));
		{
			cachePnl.setLayout(new GridBagLayout());
			cacheCons = new GridBagConstraints();
			{
				cacheCons.gridx = 0;
				cacheCons.gridy = 0;
				cacheCons.weightx = 1.0;
				cacheCons.weighty = 0;
				cacheCons.gridwidth = 1;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 0, 0);
				cacheCons.fill = GridBagConstraints.HORIZONTAL;
				cacheCons.anchor = GridBagConstraints.NORTHWEST;
				// The cache section fills row 0 of the outer grid horizontally and takes all extra
				// width through weightx 1.0.
				add(cachePnl, cacheCons);
			}
			{
				cacheCons.gridx = 0;
				cacheCons.gridy = 0;
				cacheCons.weightx = 0;
				cacheCons.weighty = 0;
				cacheCons.gridwidth = 2;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 10, 0);
				cacheCons.fill = GridBagConstraints.NONE;
				cacheCons.anchor = GridBagConstraints.WEST;
				// The checkbox spans both columns of the section, and its 10-pixel bottom inset
				// separates it from the rows below.
				cachePnl.add(cacheEnabledBox, cacheCons);
			}
			{
				cacheCons.gridx = 0;
				cacheCons.gridy = 1;
				cacheCons.weightx = 0;
				cacheCons.weighty = 0;
				cacheCons.gridwidth = 1;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 10, 5);
				cacheCons.fill = GridBagConstraints.NONE;
				cacheCons.anchor = GridBagConstraints.WEST;
				// Labels sit in column 0, with a 5-pixel right inset as the gap before their field
				// in column 1.
				cachePnl.add(new NonFocusableLabel("Cache directory"), cacheCons);
			}
			{
				cacheCons.gridx = 1;
				cacheCons.gridy = 1;
				cacheCons.weightx = 0;
				cacheCons.weighty = 1.0;
				cacheCons.gridwidth = 1;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 10, 0);
				cacheCons.fill = GridBagConstraints.HORIZONTAL;
				cacheCons.anchor = GridBagConstraints.WEST;
				// The directory field stretches across column 1, and its weighty 1.0 makes this
				// row take any spare height inside the section.
				cachePnl.add(cacheDirectoryField, cacheCons);
			}
			{
				cacheCons.gridx = 0;
				cacheCons.gridy = 2;
				cacheCons.weightx = 0;
				cacheCons.weighty = 0;
				cacheCons.gridwidth = 1;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 10, 5);
				cacheCons.fill = GridBagConstraints.NONE;
				cacheCons.anchor = GridBagConstraints.WEST;
				cachePnl.add(new NonFocusableLabel("Cache size (MB)"), cacheCons);
			}
			{
				cacheCons.gridx = 1;
				cacheCons.gridy = 2;
				cacheCons.weightx = 1;
				cacheCons.weighty = 0;
				cacheCons.gridwidth = 1;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 10, 0);
                cacheCons.fill = GridBagConstraints.NONE;
				cacheCons.anchor = GridBagConstraints.WEST;
				// The size field keeps its preferred width because fill is NONE, even though
				// weightx 1 gives its cell the spare width.
				cachePnl.add(cacheSizeField, cacheCons);
			}
		}

		/*
		 * History section.
		 */

		JPanel historyPnl = new JPanel();
		historyPnl.setBorder(BorderUtil.titledBorder("Change history"));
		{
			historyPnl.setLayout(new GridBagLayout());
			cacheCons = new GridBagConstraints();
			{
				cacheCons.gridx = 0;
				cacheCons.gridy = 1;
				cacheCons.weightx = 1.0;
				cacheCons.weighty = 1.0;
				cacheCons.gridwidth = 1;
				cacheCons.gridheight = 1;
				cacheCons.insets = new Insets(0, 0, 0, 0);
				cacheCons.fill = GridBagConstraints.HORIZONTAL;
				cacheCons.anchor = GridBagConstraints.NORTHWEST;
				// The history section takes row 1 of the outer grid. Its weighty 1.0 hands the
				// page's spare height to this row, and NORTHWEST anchoring keeps the section
				// directly under the cache section.
				add(historyPnl, cacheCons);
			}
		}

		// the enable history checkbox
		historyEnabledBox = new AntialiasedCheckBox("Enable change history");

		// Uses the same scheme as the cache checkbox: all three history fields follow the
		// checkbox's selection on every model change.
		historyEnabledBox.addChangeListener(new ChangeListener() {
            private final CachePreferencesPanel owner = CachePreferencesPanel.this;

			public void stateChanged(ChangeEvent ev) {
				CachePreferencesPanel.getHistoryDirectoryField(owner).setEnabled(CachePreferencesPanel.getHistoryEnabledBox(owner).isSelected());
				CachePreferencesPanel.getGlobalHistorySizeField(owner).setEnabled(CachePreferencesPanel.getHistoryEnabledBox(owner).isSelected());
				CachePreferencesPanel.getFileHistorySizeField(owner).setEnabled(CachePreferencesPanel.getHistoryEnabledBox(owner).isSelected());
			}
		});

		historyDirectoryField = new CopyCutTextField("", 20);
		historyDirectoryField.setMaximumSize(historyDirectoryField.getPreferredSize());
		historyDirectoryField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		globalHistorySizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 5);
		globalHistorySizeField.setMaximumSize(globalHistorySizeField.getPreferredSize());
		globalHistorySizeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		fileHistorySizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 5);
		fileHistorySizeField.setMaximumSize(fileHistorySizeField.getPreferredSize());
		fileHistorySizeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		// The history fields also start disabled and are enabled only through the listener,
		// including when load selects the checkbox.
		historyDirectoryField.setEnabled(false);
		globalHistorySizeField.setEnabled(false);
		fileHistorySizeField.setEnabled(false);

		cacheCons = new GridBagConstraints();
		{
			cacheCons.gridx = 0;
			cacheCons.gridy = 0;
			cacheCons.weightx = 0;
			cacheCons.weighty = 0;
			cacheCons.gridwidth = 2;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 10, 0);
			cacheCons.fill = GridBagConstraints.NONE;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			// The checkbox spans both columns of the history grid, above the label and field rows.
			historyPnl.add(historyEnabledBox, cacheCons);
		}
		{
			cacheCons.gridx = 0;
			cacheCons.gridy = 1;
			cacheCons.weightx = 0;
			cacheCons.weighty = 0;
			cacheCons.gridwidth = 1;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 10, 5);
            cacheCons.fill = GridBagConstraints.NONE;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			historyPnl.add(new NonFocusableLabel("History directory"), cacheCons);
		}
		{
			cacheCons.gridx = 1;
			cacheCons.gridy = 1;
			cacheCons.weightx = 1.0;
			cacheCons.weighty = 0;
			cacheCons.gridwidth = 1;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 10, 0);
			cacheCons.fill = GridBagConstraints.HORIZONTAL;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			historyPnl.add(historyDirectoryField, cacheCons);
		}
		{
			cacheCons.gridx = 0;
			cacheCons.gridy = 2;
			cacheCons.weightx = 0.0;
			cacheCons.weighty = 0.0;
			cacheCons.gridwidth = 1;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 5, 5);
			cacheCons.fill = GridBagConstraints.NONE;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			// The smaller 5-pixel bottom inset on row 2 keeps the two size rows closer together
			// than the rows above them.
			historyPnl.add(new NonFocusableLabel("Global history size"), cacheCons);
		}
		{
			cacheCons.gridx = 1;
			cacheCons.gridy = 2;
			cacheCons.weightx = 1.0;
			cacheCons.weighty = 0.0;
			cacheCons.gridwidth = 1;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 5, 0);
			cacheCons.fill = GridBagConstraints.NONE;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			historyPnl.add(globalHistorySizeField, cacheCons);
		}

		{
			cacheCons.gridx = 0;
			cacheCons.gridy = 3;
			cacheCons.weightx = 0;
			cacheCons.weighty = 1.0;
			cacheCons.gridwidth = 1;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 0, 5);
			cacheCons.fill = GridBagConstraints.NONE;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			// The last row carries weighty 1.0, so any spare height in the section falls below the
			// final field, and NORTHWEST anchoring keeps the field at the top of its cell.
			historyPnl.add(new NonFocusableLabel("File history size"), cacheCons);
		}
		{
			cacheCons.gridx = 1;
			cacheCons.gridy = 3;
			cacheCons.weightx = 1.0;
			cacheCons.weighty = 1.0;
			cacheCons.gridwidth = 1;
			cacheCons.gridheight = 1;
			cacheCons.insets = new Insets(0, 0, 10, 0);
			cacheCons.fill = GridBagConstraints.NONE;
			cacheCons.anchor = GridBagConstraints.NORTHWEST;
			historyPnl.add(fileHistorySizeField, cacheCons);
		}

	}

	public String getTitle() {
		return "Caches";
	}

	/**
	 * Selecting a checkbox here fires its change listener when the state differs, which enables or
	 * disables that section's fields to match. The casts assume that Boolean, Integer and String
	 * values are stored under these keys.
	 */
	public void load() {
		Configuration config = context.getApplication().getConfiguration();

		boolean enableCache = ((Boolean) config.getValue("SOURCE_ANALYSIS_ENABLE_PERSISTENCE")).booleanValue();
		cacheEnabledBox.setSelected(enableCache);

		int cacheSize = ((Integer) config.getValue("SOURCE_ANALYSIS_PERSISTENCE_DIRECTORY_SIZE")).intValue();
		cacheSizeField.setText(Integer.toString(cacheSize));
		String cacheDirectory = (String) config.getValue("SOURCE_ANALYSIS_PERSISTENCE_DIRECTORY");
		cacheDirectoryField.setText(cacheDirectory);

		boolean enableHistory = ((Boolean) config.getValue("ENABLE_CHANGE_HISTORY")).booleanValue();
		historyEnabledBox.setSelected(enableHistory);

		int fileHistorySize = ((Integer) config.getValue("CHANGE_FILE_HISTORY_SIZE")).intValue();
		fileHistorySizeField.setText(Integer.toString(fileHistorySize));
		int globalHistorySize = ((Integer) config.getValue("CHANGE_GLOBAL_HISTORY_SIZE")).intValue();
		globalHistorySizeField.setText(Integer.toString(globalHistorySize));
		String historyDirectory = (String) config.getValue("CHANGE_HISTORY_DIRECTORY");
		historyDirectoryField.setText(historyDirectory);
	}

	/**
	 * Checkbox states and directory paths are always written, but each size is written only when
	 * its text parses as an int.
	 */
	public void save() {
		Configuration config = context.getApplication().getConfiguration();

		config.setValue("SOURCE_ANALYSIS_ENABLE_PERSISTENCE", new Boolean(cacheEnabledBox.isSelected()));
		try {
			// Sizes below 1 become 1, so "0" saves 1. Empty text, or a number too large for int
			// such as "3000000000", throws NumberFormatException, and the stored size stays as it
			// was.
			int size = Integer.parseInt(cacheSizeField.getText());
			if (size < 1) {
				size = 1;
			}
			config.setValue("SOURCE_ANALYSIS_PERSISTENCE_DIRECTORY_SIZE", new Integer(size));
		} catch(NumberFormatException e) {
			/* Ignore. Retain old value. */
		}
		// The directory text is saved as typed, even while its field is disabled.
		config.setValue("SOURCE_ANALYSIS_PERSISTENCE_DIRECTORY", (Object) cacheDirectoryField.getText());
		config.setValue("ENABLE_CHANGE_HISTORY", new Boolean(historyEnabledBox.isSelected()));
		try {
			int size = Integer.parseInt(fileHistorySizeField.getText());
			if (size < 1) {
				size = 1;
			}
			config.setValue("CHANGE_FILE_HISTORY_SIZE", new Integer(size));
		} catch(NumberFormatException e) {
			/* Ignore. Retain old value. */
		}
		try {
			int size = Integer.parseInt(globalHistorySizeField.getText());
			if (size < 1) {
				size = 1;
			}
			config.setValue("CHANGE_GLOBAL_HISTORY_SIZE", new Integer(size));
		} catch(NumberFormatException e) {
			/* Ignore. Retain old value. */
		}
		config.setValue("CHANGE_HISTORY_DIRECTORY", (Object) historyDirectoryField.getText());
	}

}
