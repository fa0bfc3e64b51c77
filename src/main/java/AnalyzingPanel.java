/*
 * Builds a Swing panel that shows one fixed "Analyzing. Please wait..." label with the icon passed
 * in, laid out by a single GridBagLayout cell; getDisplayName gives the panel's fixed title.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;

public class AnalyzingPanel
extends NamedComponent
{
	private NonFocusableLabel messageLabel = null;


	public AnalyzingPanel( Icon processingIcon )
	{
		super();

		this.messageLabel = new NonFocusableLabel( "Analyzing. Please wait..." );
		this.messageLabel.setIcon( processingIcon );
		
		setLayout( new GridBagLayout() );
		// Both weights are 1.0, so this one cell takes all the panel's space. With anchor WEST and
		// fill NONE the label keeps its preferred size and sits vertically centred at the left, 60
		// pixels in from the left edge and 30 from the others.
		GridBagConstraints constraints = new GridBagConstraints
			( GridBagConstraints.RELATIVE,
			  GridBagConstraints.RELATIVE,
			  1,
			  1,
			  1.0,
			  1.0,
			  GridBagConstraints.WEST,
			  GridBagConstraints.NONE,
			  new Insets( 30, 60, 30, 30 ),
			  0,
			  0 );
		add( this.messageLabel, constraints );
	}


	public String getDisplayName()
	{
		return "Analyzing...";
	}
}
