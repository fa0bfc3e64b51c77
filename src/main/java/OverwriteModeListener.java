/**
 * Receives the new overwrite state each time CodeEditor's overwrite mode actually changes.
 */
public interface OverwriteModeListener {

  void onOverwriteModeChanged(boolean overwriteMode);
}
