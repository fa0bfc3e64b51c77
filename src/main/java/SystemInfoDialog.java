import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The memory the program uses and the virtual machine it runs on. OK only hides the dialog.
 */
public class SystemInfoDialog extends ThemedDialog {
    private final MemoryPanel memoryPanel;

    public SystemInfoDialog(AppContext ctx) {
        super(ctx, "System information", true);
        memoryPanel = new MemoryPanel(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(memoryPanel, BorderLayout.NORTH);
        getContentPane().add(new VmInfoPanel(this), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        ThemedButton okButton = new ThemedButton("OK");
        okButton.addActionListener(new HideOnClickListener(this));
        buttons.add(okButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Reads the memory in use each time the dialog opens.
     */
    public void show() {
        memoryPanel.refresh();
        pack();
        setLocationRelativeTo(getOwner());
        super.show();
    }
}
