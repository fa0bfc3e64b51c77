/**
 * Callback receiving a selection's start and end indices on change.
 */
public interface IndexPairListener
{
	public void onChange( int selectionStart, int selectionEnd ) ;
}
