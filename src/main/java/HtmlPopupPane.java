/*
 * Read-only HTML popup pane that styles its content from a CSS resource, filling size placeholders
 * from the tree font, and shows at most one dashed highlight. The constructor loads the stylesheet
 * and installs a highlighter that keeps a single tag: the first add creates it, and later adds or
 * changes only move it. clearHighlights therefore collapses that tag to an empty range instead of
 * removing it. Width tracking and preferred size work together so a parent narrower than the UI
 * minimum still gets that minimum width.
 */
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class HtmlPopupPane extends NotifyingEditorPane
{
   public HtmlPopupPane()
   {
      HTMLEditorKit kitHTML = new HTMLEditorKit();
      StyleSheet style = new StyleSheet();

      // A missing class or a failed read is ignored, and the kit then gets a style sheet with no
      // rules.
      try
      {
         // HACK
         Class _this = Class.forName("CodeGuide");

         StringBuffer buffer = new StringBuffer();

         // Read our CSS file into our buffer
         InputStreamReader reader = new InputStreamReader(
            _this.getResource("popup.css").openStream());

         int i;

         // Reads one char at a time, using the platform default charset, until the end of the
         // stream.
         while ( (i = reader.read()) != -1)
            buffer.append((char) i);

         reader.close();

         // Tree's font may be tiny, so we'll try to get at least 13 from UIManager

         int fontSize = Math.max(UIManager.getFont("Tree.font").getSize(), 13);

         // Example: an 11pt tree font gives a fontSize of 13, so NORMALSIZE becomes 13pt and
         // MONOSIZE becomes 12pt.
         String cssStr = new String(buffer)
            .replaceAll("NORMALSIZE", fontSize + "pt")
            .replaceAll("MONOSIZE", (fontSize - 1) + "pt");

         style.loadRules(new StringReader(cssStr), null);
      }
      catch (IOException e) {}
      catch (ClassNotFoundException e) {}

      kitHTML.setStyleSheet(style);

      DashedHighlightPainter painter = new DashedHighlightPainter();

      // anonymous class implementing resettable highlighter
      setHighlighter(new DefaultHighlighter()
      {
         // The only tag this highlighter hands out; it is null until the first add.
         private Object highlightTag;

         public Object addHighlight(int p0, int p1, HighlightPainter p)
            throws BadLocationException
         {
            if (highlightTag != null)
            {
               changeHighlight(highlightTag, p0, p1);
               return highlightTag;
            }
            else
            {
               // The caller's painter is replaced, so the single highlight is drawn with the
               // dashed painter.
               p = (DefaultHighlighter.DefaultHighlightPainter) painter;
               HtmlPopupPane.this.repaint();
               highlightTag = super.addHighlight(p0, p1, p);
               return highlightTag;
            }
         }

         public void changeHighlight(Object tag, int p0, int p1)
            throws BadLocationException
         {
            // A change before any add creates the highlight instead. The tag argument is ignored,
            // and the stored tag is the one that moves.
            if (highlightTag == null)
               addHighlight(p0, p1, null);
            else
            {
               // A 0..0 range is how clearHighlights hides the highlight, and it skips the repaint
               // that other moves get.
               if (p0 == 0 && p1 == 0)
                  super.changeHighlight(highlightTag, p0, p1);
               else
               {
                  super.changeHighlight(highlightTag, p0, p1);
                  HtmlPopupPane.this.repaint();
               }
            }
         }
      });

      setSelectedTextColor(null);
      setEditable(false);
      setRequestFocusEnabled(false);
      setContentType("text/html");
      setEditorKit(kitHTML);
   }

   /**
    * Tracks the viewport width only while the parent's width lies
    * between the UI's minimum and maximum widths.
    */
   public boolean getScrollableTracksViewportWidth()
   {
      JComponent parent = (JComponent) getParent();

      if (parent == null)
         return false;

      int width = parent.getWidth();

      Dimension min = ui.getMinimumSize(this);
      Dimension max = ui.getMaximumSize(this);

      if ( (width < min.width) || (width > max.width))
         return false;
      else
         return true;
   }

   /**
    * Never takes the focus.
    */
   public boolean isFocusable()
   {
      return false;
   }

   /**
    * Called to clear highlights.
    */
   public void clearHighlights()
   {
      Highlighter.Highlight[] highlights = getHighlighter().getHighlights();

      for (int i = 0; i < highlights.length; i++)
      {
         try
         {
            // Collapsing to 0..0 keeps the tag alive, so the next addHighlight reuses it.
            getHighlighter().changeHighlight(highlights[i], 0, 0);
         }
         catch (BadLocationException bl)
         {
         }
      }
   }

   //{{{ getPreferredSize() method
   public Dimension getPreferredSize()
   {
      Dimension preferredSize = super.getPreferredSize();

      JComponent parent = (JComponent) getParent();

      if (parent == null)
         return preferredSize;

      // Example: with a UI minimum of 200 and a parent width of 150, the preferred width becomes
      // 200.
      if (getScrollableTracksViewportWidth() == false)
      {
         int width = parent.getWidth();

         Dimension min = ui.getMinimumSize(this);

         if (width < min.width)
            preferredSize.width = min.width;
      }

      return preferredSize;
   }
}
