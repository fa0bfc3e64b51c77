/*
 * Declares indexed frame access, with a check before fetching, plus registration of
 * IndexPairListener observers.
 */
import java.awt.Image;

public interface ImageSequence {
	
	public boolean hasFrame(int index);
	
	public Image getFrame(int index);
	
	public void addListener(IndexPairListener listener);
	
	public void removeListener(IndexPairListener listener);

}
