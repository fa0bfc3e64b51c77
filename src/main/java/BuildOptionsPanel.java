/*
 * Shows a "Build" options page with two radio buttons that choose between the internal incremental
 * compiler and Ant, stored as config.ant.useAnt. onAction copies the flag into the buttons and
 * onChange copies the Ant button's state back, so the flag and the selection stay in step.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class BuildOptionsPanel extends ModulePanel
{
    private ThemedRadioButton internalCompilerButton;
    private ThemedRadioButton antButton;

	public BuildOptionsPanel(AppContext owner, OptionsNode options)
	{
        super(owner, options, "Build");

        setLayout(new GridBagLayout());

        this.internalCompilerButton = new ThemedRadioButton(
                "Use internal incremental compiler");

        this.antButton = new ThemedRadioButton("Use Ant");

        // Putting both buttons in one group leaves at most one selected, and after onAction
        // exactly one is, so onChange can read the flag from the Ant button alone.
        ButtonGroup group = new ButtonGroup();
        group.add(this.internalCompilerButton);
        group.add(this.antButton);

        JPanel group2 = new JPanel();
        group2.setBorder(BorderUtil.titledBorder("Build system"));
        group2.setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = GridBagConstraints.RELATIVE;
        gc.weightx = 1;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.NORTHWEST;

        gc.gridy = GridBagConstraints.RELATIVE;
 	    gc.insets = new Insets(0, 5, 0, 0);
        group2.add(this.internalCompilerButton, gc);

        // Only the last button takes extra height, so both buttons sit at the top of the bordered
        // box.
        gc.weighty = 1;
        group2.add(this.antButton, gc);

        add(group2,
            new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
	}

    public void onAction(AntTaskEntry config)
    {
        if (config.ant.useAnt)
            this.antButton.setSelected(true);
        else
            this.internalCompilerButton.setSelected(true);
    }

    public void onChange(AntTaskEntry config)
    {
        config.ant.useAnt = this.antButton.isSelected();
    }

    public boolean isApplicable(AntTaskEntry config)
    {
        return true;
    }
}
