/*
 * Each constructor forwards owner, title and modality to JDialog.
 */
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that uses a {@link CustomRootPane}.
 *
 */
public class ThemedDialog extends JDialog
{
   public ThemedDialog(Frame owner, boolean modal)
   {
      super(owner, modal);
      // The root pane is replaced right after super, before any content is added to the dialog.
      setRootPane(new CustomRootPane());
   }

   public ThemedDialog(Frame owner, String title)
   {
      super(owner, title);
      setRootPane(new CustomRootPane());
   }

   public ThemedDialog(Frame owner, String title, boolean modal)
   {
      super(owner, title, modal);
      setRootPane(new CustomRootPane());
   }
}
