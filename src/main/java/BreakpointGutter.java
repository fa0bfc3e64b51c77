/*
 * Turns mouse presses in the gutter beside an editor into marker and breakpoint changes for the
 * file in the current editor tab. Each press finds the tab that holds the editor's line buffer,
 * takes that tab's file, converts the press's y coordinate to a line, and then queries and updates
 * the context's breakpoint store. A left press cycles a line from nothing to a marker, from a
 * marker to a breakpoint when the file qualifies, and from a breakpoint back to nothing. Right
 * presses, with or without Ctrl, act on breakpoints only and leave markers alone.
 */
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ToolTipManager;

public class BreakpointGutter extends GutterPanel
{
  private AppContext context;
 
  public BreakpointGutter(final AppContext context, final EditorWithLineNumbers editor) 
  {
    super(editor);
    this.context = context;
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener (new MouseAdapter() 
    {
      public void mousePressed(MouseEvent event)
      {
        if ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) 
        {
          // indexOf gives -1 when no tab holds this editor's buffer, and the press is then
          // ignored; a tab without a file is ignored as well.
          int n = context.editorTabs().indexOf(selectedNode());
          if (n == -1) return;
          File e = context.editorTabs().fileAt(n);
          if (e == null) return;
          // Integer division turns the pixel offset into a zero-based line: a press at y = 37 with
          // a line height of 15 gives 37 / 15 = 2, the third line.
          int line = event.getY() / editor() . getLineHeight ();
          File entry = context.editorTabs().fileAt(n);
          
          if (context.breakpoints().hasBreakpoint(entry, line)) 
          {
        	context.breakpoints().removeBreakpoint(entry, line);
            context.breakpoints().removeMarker(entry, line);
          }
          else if (context.breakpoints().hasMarker(entry, line)) 
          {
            context.breakpoints().removeMarker(entry, line);
            // A marker becomes a breakpoint only for a file ending in .java, compared after
            // upper-casing under Locale.US so the default locale cannot change the test, and only
            // when the class index maps the file to a class; otherwise the marker is just dropped.
            if (entry.getName().toUpperCase(Locale.US).endsWith(".JAVA") &&
                context.getApplication().classIndex().classFor(entry) != null)
            {
              context.breakpoints().toggleBreakpoint(entry, line);
            }
          }
          else
          {
        	context.breakpoints().addMarker(entry, line);
          }          
        }
        else if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0 &&
                (event.getModifiers() & InputEvent.CTRL_MASK) == 0)
        {
          int n = context.editorTabs().indexOf(selectedNode());
          if (n == -1) return;
          File e = context.editorTabs().fileAt(n);
          if (e == null) return;
          
          int line = event.getY() / editor() . getLineHeight ();
          File entry = context.editorTabs().fileAt(n);
          
          if (context.breakpoints().hasBreakpoint(entry, line)) 
          {
            context.breakpoints().toggleBreakpoint(entry, line);
          }
          else if (!context.breakpoints().hasMarker(entry, line) &&
                entry.getName().toUpperCase(Locale.US).endsWith(".JAVA") &&
                context.getApplication().classIndex().classFor(entry) != null)
          {
            context.breakpoints().toggleBreakpoint(entry, line);
          }
        }
        else if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0 &&
                (event.getModifiers() & InputEvent.CTRL_MASK) != 0)
        {
          // With Ctrl, an existing breakpoint is removed through removeBreakpoint instead of going
          // to toggleBreakpoint; otherwise the same qualifying check as the plain right press
          // applies.
          int n = context.editorTabs().indexOf(selectedNode());
          if (n == -1) return;
          File e = context.editorTabs().fileAt(n);
          if (e == null) return;
          
          int line = event.getY() / editor() . getLineHeight ();
          File entry = context.editorTabs().fileAt(n);
          
          if (context.breakpoints().hasBreakpoint(entry, line)) 
          {
        	context.breakpoints().removeBreakpoint(entry, line);
          }
          else if (!context.breakpoints().hasMarker(entry, line) &&
                entry.getName().toUpperCase(Locale.US).endsWith(".JAVA") &&
                context.getApplication().classIndex().classFor(entry) != null)
          {
            context.breakpoints().toggleBreakpoint(entry, line);
          }
        }
      }
    }); 
    ToolTipManager.sharedInstance().registerComponent (this);
  }
  
  public SyntaxTokenizer selectedNode() 
  {
    return (SyntaxTokenizer) editor().getLineBuffer();
  }

  public String getToolTipText(MouseEvent e)
  {
	return null;
  }
}
