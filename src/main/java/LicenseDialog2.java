/*
 * Builds a dialog that stacks in one column an optional logo, a fixed prefix line, the institute
 * and country in bold, a usage note and a Close button. A single GridBagConstraints object is
 * reused for every row, so each block resets all the fields it depends on before add;
 * GridBagLayout keeps its own copy of the constraints at that moment. Closing, by the window
 * control or by the button, only hides the dialog.
 */
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Dialog that shows to whom the application is licensed.
 */
public class LicenseDialog2 extends ThemedDialog
{
	// constructor
	/**
	 * Setup license dialog
	 */
	public LicenseDialog2(AppContext context, String institute, String country){
		super(context, "License information", true);
	
		getContentPane().setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		// HIDE_ON_CLOSE keeps the dialog and its components after the window is closed, the same
		// as the Close button.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		// setup gui
		
		// put logo
		c.gridx = 0;
		c.gridy = 0;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(2,1,5,1);
	    try {
	    	// An ImageLoadException from the logo is caught and ignored, so row 0 stays empty and
	    	// the other rows still appear.
	    	getContentPane().add(new ImageComponent(context.getComponentStyle().getLogo()), c);
	    } catch(ImageLoadException ile){}
		// "This application is licensed to: "
		NonFocusableLabel prefixLabel = new NonFocusableLabel("This application is licensed to: ");
		c.gridx = 0;
		c.gridy = 1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(4,4,4,4);
	    getContentPane().add(prefixLabel, c);
	    // Institute name.
		NonFocusableLabel instituteLabel = new NonFocusableLabel(institute);
	    // The new font keeps the family and size of the label's current font and changes only the
	    // style to bold; the country label does the same.
	    instituteLabel.setFont(new Font(instituteLabel.getFont().getFamily(), Font.BOLD, instituteLabel.getFont().getSize()));
		c.gridx = 0;
		c.gridy = 2;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(4,4,0,4);
	    getContentPane().add(instituteLabel, c);
		// fill vertical space
		NonFocusableLabel countryLabel = new NonFocusableLabel(country);
	    countryLabel.setFont(new Font(countryLabel.getFont().getFamily(), Font.BOLD, countryLabel.getFont().getSize()));
		c.gridx = 0;
		c.gridy = 3;
	    // Row 3 is the only row with nonzero weights, so it takes all extra width and height when
	    // the dialog grows. With NORTH anchoring and no fill, the country text stays at the top of
	    // that space and the note and button move down.
	    c.weightx = 1;
	    c.weighty = 1;
	    c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(0,4,4,4);
	    getContentPane().add(countryLabel, c);
	    
	    // add a note.
	    NonFocusableLabel nc = new NonFocusableLabel("This license is valid for educational use only.");
	    c.gridx = 0;
		c.gridy = 4;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(4,4,4,4);
	    getContentPane().add(nc, c);
	    
	    // add a close button.
		final ThemedButton closeButton = new ThemedButton("Close");
		closeButton.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	// hide dialog
				setVisible(false);
			}
		});
		getRootPane().setDefaultButton(closeButton);
		// set position for button
		c.gridx = 0;
		c.gridy = 5;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.anchor = GridBagConstraints.CENTER;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(4,4,4,4);
	    getContentPane().add(closeButton, c);
	}
}
