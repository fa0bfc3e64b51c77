/*
 * Receives a copy of pending chord keys; empty once abandoned.
 */
import java.util.List;

public interface PendingChordListener
{
	void onPendingChord(List keystrokes);
}
