/*
 * Builds a "Features" settings page that edits editor options held in the application's
 * configuration. The constructor lays out four titled groups (code completion, popups, parenthesis
 * matching and other) as rows 0 to 3 of an outer GridBagLayout, but leaves every widget empty or
 * unselected. load copies configuration values into the widgets and save writes them back, using
 * -1 for a turned-off delay and 0, 1 or 2 for the parenthesis mode. Three checkbox and field pairs
 * keep the field's enabled state in step with the checkbox, and static getters hand those pairs to
 * outside callers.
 */
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * A SettingsPanel that supplies a title plus a load and save pair; the constructor must have built
 * every widget before either runs, since both read the fields directly.
 */
public class FeaturesOptionsPanel extends SettingsPanel
{
   /**
    * Kept only so load and save can reach the configuration through the application each time they
    * run; the constructor itself never reads configuration.
    */
   private AppContext context;
   private CopyCutTextField listSizeField;
   private AntialiasedCheckBox dotCompletionCheckBox;
   private CopyCutTextField dotCompletionField;
   private AntialiasedCheckBox argumentsInfoCheckBox;
   private CopyCutTextField argumentsInfoField;
   private AntialiasedCheckBox errorInfoCheckBox;
   private CopyCutTextField errorInfoField;
   /**
    * The three parenthesis buttons share one ButtonGroup, so at most one is selected; load and
    * save map them to the stored values 0, 1 and 2.
    */
   private ThemedRadioButton offRadioButton;
   private ThemedRadioButton simpleRadioButton;
   private ThemedRadioButton advancedRadioButton;
   /**
    * Holds the visible margin column; load fills it from configuration and save clamps negatives
    * to 0.
    */
   private CopyCutTextField softMaxWidthField;
   private AntialiasedCheckBox lineNumbersCheckBox;
   private AntialiasedCheckBox caretLineCheckBox;

   /**
    * Builds and places all widgets without reading configuration, so fields show empty text and no
    * radio button is selected until load is called.
    */
   public FeaturesOptionsPanel(AppContext context)
   {
      this.context = context;

      setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();
      dotCompletionCheckBox = new AntialiasedCheckBox("Automatically display completion list after");
      dotCompletionField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
      dotCompletionField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      // Each delay field follows its checkbox through item events, which fire only when the
      // selection actually changes; load also disables the field directly for a stored -1.
      dotCompletionCheckBox.addItemListener(new ItemListener()
      {
         // setEnabled follows the checkbox's current selection, not the event type, so both
         // SELECTED and DESELECTED events leave the field consistent.
         public void itemStateChanged(ItemEvent e)
         {
            dotCompletionField.setEnabled(dotCompletionCheckBox.isSelected());
         }
      });


      // code completion panel
      JPanel completionPanel = new JPanel();
      completionPanel.setBorder(BorderUtil.titledBorder("Code completion"));
      completionPanel.setLayout(new GridBagLayout());

      // number of entries in completion list panel
      JPanel listSizePanel = new JPanel();
      listSizePanel.setLayout(new GridBagLayout());

      // display completion panel
      JPanel displayCompletionPanel = new JPanel();
      displayCompletionPanel.setLayout(new GridBagLayout());

      // Row 0 of the completion group holds the list size row with weightx 1 and fill BOTH; row 1
      // keeps those settings and adds weighty 1, so the checkbox row takes any extra height in
      // this group.
      gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.BOTH;
      completionPanel.add(listSizePanel, gbc);

      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.weighty = 1;
      completionPanel.add(displayCompletionPanel, gbc);

      // A fresh constraints object stops the fill BOTH and weights set above from leaking into the
      // cells of the inner panels.
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(2, 2, 2, 2);
      gbc.gridy = 0;
      gbc.gridx = 0;

      gbc.weightx = 0;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.WEST;
      listSizePanel.add(new NonFocusableLabel("Number of visible entries in list: "), gbc);
      listSizeField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
      listSizeField.setMaximumSize(listSizeField.getPreferredSize());
      listSizeField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      // The field column gets weightx 1 while fill stays NONE and anchor stays WEST, so the spare
      // width lands right of the field and the label and field stay packed on the left.
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.NONE;
      listSizePanel.add(listSizeField, gbc);

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 0;
      gbc.weighty = 1;
      gbc.insets = new Insets(2, 2, 2, 0);
      gbc.fill = GridBagConstraints.NONE;
      displayCompletionPanel.add(dotCompletionCheckBox, gbc);
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.weightx = 0;
      gbc.weighty = 1;
      gbc.insets = new Insets(2, 0, 2, 7);
      gbc.fill = GridBagConstraints.NONE;
      displayCompletionPanel.add(dotCompletionField, gbc);
      // Only the "milliseconds" column has weightx 1, so extra width goes after the label and the
      // checkbox, field and label stay side by side with a 7 pixel gap after the field.
      gbc.gridx = 2;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.insets = new Insets(2, 0, 2, 2);
      gbc.fill = GridBagConstraints.NONE;
      displayCompletionPanel.add(new NonFocusableLabel("milliseconds"), gbc);


      // The shared constraints still carry the last inner cell's insets and weights, so each one
      // used for the outer cell is set again before the completion group goes into row 0, filled
      // horizontally and pinned top-left.
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      add(completionPanel, gbc);

       // popups panel
      JPanel popupsPanel = new JPanel();
      popupsPanel.setBorder(BorderUtil.titledBorder("Popups"));
      popupsPanel.setLayout(new GridBagLayout());


      argumentsInfoCheckBox = new AntialiasedCheckBox("Automatically display method arguments info after");
      argumentsInfoField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
      argumentsInfoField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      argumentsInfoCheckBox.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            argumentsInfoField.setEnabled(argumentsInfoCheckBox.isSelected());
         }
      });

      // The same constraints object is reused here, so every value the next cell depends on is
      // reassigned; leaving one out would inherit it from the completion group's outer cell.
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.insets = new Insets(0, 2, 2, 0);
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.WEST;
      popupsPanel.add(argumentsInfoCheckBox, gbc);

      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.insets = new Insets(0, 0, 2, 7);
      gbc.fill = GridBagConstraints.NONE;
      popupsPanel.add(argumentsInfoField, gbc);

      gbc.gridx = 2;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.insets = new Insets(0, 0, 2, 2);
      gbc.fill = GridBagConstraints.NONE;
      popupsPanel.add(new NonFocusableLabel("milliseconds"), gbc);


      errorInfoCheckBox = new AntialiasedCheckBox("Automatically display error info after");
      errorInfoField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
      errorInfoField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      errorInfoCheckBox.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            errorInfoField.setEnabled(errorInfoCheckBox.isSelected());
         }
      });

      // The second popup row gets weighty 1, so it takes any spare height inside the popups group
      // rather than the first row.
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.weightx = 0;
      gbc.weighty = 1;
      gbc.insets = new Insets(0, 2, 2, 0);
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.WEST;
      popupsPanel.add(errorInfoCheckBox, gbc);

      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.weightx = 0;
      gbc.weighty = 1;
      gbc.insets = new Insets(0, 0, 2, 7);
      gbc.fill = GridBagConstraints.NONE;
      popupsPanel.add(errorInfoField, gbc);

      gbc.gridx = 2;
      gbc.gridy = 1;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.insets = new Insets(0, 0, 2, 2);
      gbc.fill = GridBagConstraints.NONE;
      popupsPanel.add(new NonFocusableLabel("milliseconds"), gbc);

      // The popups group goes into outer row 1, directly under the completion group, with the same
      // horizontal fill and no vertical weight.
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      add(popupsPanel, gbc);


      // parenthesis matching panel
      JPanel parenthesisMatchingPanel = new JPanel();
      // The group enforces single selection among the three buttons, but starts with none
      // selected; load picks one.
      ButtonGroup parenthesisButtonGroup = new ButtonGroup();
      parenthesisMatchingPanel.setBorder(BorderUtil.titledBorder("Parenthesis matching"));
      parenthesisMatchingPanel.setLayout(new BoxLayout(parenthesisMatchingPanel, BoxLayout.Y_AXIS));
      offRadioButton = new ThemedRadioButton("Off");
      parenthesisButtonGroup.add(offRadioButton);
      // Each button sits in a horizontal Box followed by glue, so it stays left-aligned inside the
      // vertical BoxLayout rather than being positioned by its alignment.
      Box offBox = new Box(BoxLayout.X_AXIS);
      offBox.add(offRadioButton);
      offBox.add(Box.createHorizontalGlue());
      simpleRadioButton = new ThemedRadioButton("Simple");
      parenthesisButtonGroup.add(simpleRadioButton);
      Box simpleBox = new Box(BoxLayout.X_AXIS);
      simpleBox.add(simpleRadioButton);
      simpleBox.add(Box.createHorizontalGlue());
      advancedRadioButton = new ThemedRadioButton("Advanced");
      parenthesisButtonGroup.add(advancedRadioButton);
      Box advancedBox = new Box(BoxLayout.X_AXIS);
      advancedBox.add(advancedRadioButton);
      advancedBox.add(Box.createHorizontalGlue());
      parenthesisMatchingPanel.add(offBox);
      parenthesisMatchingPanel.add(simpleBox);
      parenthesisMatchingPanel.add(advancedBox);
      // Vertical glue soaks up leftover height so the buttons stay packed at the top of the group.
      parenthesisMatchingPanel.add(Box.createVerticalGlue());


      // gridwidth is set explicitly because the object may be reused later with a wider span; the
      // group fills row 2 horizontally with no vertical weight.
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.weightx = 1d;
      gbc.weighty = 0d;
      gbc.gridwidth = 1;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      add(parenthesisMatchingPanel, gbc);
      
      // other panel
      JPanel otherPanel = new JPanel();
      otherPanel.setBorder(BorderUtil.titledBorder("Other"));
      otherPanel.setLayout(new GridBagLayout());
      // The "Other" group sits in row 3 and is the only outer cell with weighty 1, so it takes all
      // extra height and the three groups above stay compact at the top.
      add(otherPanel,
                    new GridBagConstraints(0, 3, 1, 1, 1d, 1d, GridBagConstraints.NORTHEAST,
                                           GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      // Inside the "Other" group only rows 2 and 3 are used; empty GridBagLayout rows take no
      // space. The line numbers checkbox spans columns 0 and 1 and carries the horizontal weight.
      lineNumbersCheckBox = new AntialiasedCheckBox("Display line numbers");
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1d;
      gbc.weighty = 0d;
      gbc.insets = new Insets(0, 0, 0, 0);
      otherPanel.add(lineNumbersCheckBox, gbc);

      // The margin label takes column 2 with no weight, and the field in column 3 is pushed 10
      // pixels to its right by its left inset.
      gbc.gridx = 2;
      gbc.gridy = 2;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.gridwidth = 1;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 0, 0);
      otherPanel.add(new NonFocusableLabel("Visible margin"), gbc);

      gbc.gridx = 3;
      gbc.gridy = 2;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 10, 0, 0);
      softMaxWidthField = new CopyCutTextField(new DigitOnlyDocument(), "", 4);
      softMaxWidthField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      otherPanel.add(softMaxWidthField, gbc);

      // The caret line checkbox mirrors the line numbers checkbox one row lower, spanning columns
      // 0 and 1 and leaving columns 2 and 3 empty.
      caretLineCheckBox = new AntialiasedCheckBox("Highlight caret line");
      gbc.gridx = 0;
      gbc.gridy = 3;
      gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1d;
      gbc.weighty = 0d;
      gbc.insets = new Insets(0, 0, 0, 0);
      otherPanel.add(caretLineCheckBox, gbc);

   }

   /**
    * Returns a fixed label used as this page's title.
    */
   public String getTitle()
   {
      return "Features";
   }

   /**
    * Each getValue result is cast to Integer or Boolean, so a stored value of another type throws
    * ClassCastException, and a null result makes the following toString, intValue or booleanValue
    * call throw NullPointerException.
    */
   public void load()
   {
      Configuration config = context.getApplication().getConfiguration();

      // number of visible entries in list

      listSizeField.setText(((Integer)config.getValue("MEMBER_HELPER_LIST_SIZE")).toString());

      // automatically display dot completion list after field and checkbox

      int time = ((Integer)config.getValue("EDITOR_DISPLAY_DOT_COMPLETION_LIST_DELAY")).intValue();
      // -1 means turned off. The field is disabled directly because setSelected(false) on an
      // already unchecked box fires no item event, so the listener alone would leave the field
      // enabled. For example, a stored 500 instead checks the box and shows "500".
      if (time == -1)
      {
         dotCompletionField.setText("");
         dotCompletionCheckBox.setSelected(false);
         dotCompletionField.setEnabled(false);
      }
      else
      {
         dotCompletionCheckBox.setSelected(true);
         dotCompletionField.setText(String.valueOf(time));
      }

      // automatically display method arguments info after field and checkbox

      time = ((Integer)config.getValue("EDITOR_DISPLAY_METHOD_ARGUMENTS_INFO_DELAY")).intValue();
      // The same -1 handling as the completion delay, applied to the method arguments popup pair.
      if (time == -1)
      {
         argumentsInfoField.setText("");
         argumentsInfoCheckBox.setSelected(false);
         argumentsInfoField.setEnabled(false);
      }
      else
      {
         argumentsInfoCheckBox.setSelected(true);
         argumentsInfoField.setText(String.valueOf(time));
      }

      // automatically display error info after field and checkbox

      time = ((Integer)config.getValue("EDITOR_DISPLAY_ERROR_INFO_DELAY")).intValue();
      // The same -1 handling again, for the error info popup pair.
      if (time == -1)
      {
         errorInfoField.setText("");
         errorInfoCheckBox.setSelected(false);
         errorInfoField.setEnabled(false);
      }
      else
      {
         errorInfoCheckBox.setSelected(true);
         errorInfoField.setText(String.valueOf(time));
      }

      // parenthesis matching radio buttons: 0 = off, 1 = simple, anything else = advanced

      switch (((Integer)config.getValue("EDITOR_PARENTHESIS_MATCH_MODE")).intValue())
      {
         case 0:
            offRadioButton.setSelected(true);
            break;
         case 1:
            simpleRadioButton.setSelected(true);
            break;
         // Any value other than 0 or 1 selects Advanced; for example, a stored 7 shows as
         // Advanced, and the next save writes 2.
         default:
            advancedRadioButton.setSelected(true);
            break;
      }
      
      // margin
      String maxWidth = ((Integer)config.getValue("EDITOR_SOFT_MAX_WIDTH_LINE_COLUMN")).toString();
      // The margin is shown exactly as stored, including a negative value, which save would then
      // clamp to 0.
      softMaxWidthField.setText(maxWidth);
      
      // display line numbers
      boolean displayNumbers = ((Boolean) config.getValue("EDITOR_DISPLAY_LINE_NUMBERS")).booleanValue(); 
      lineNumbersCheckBox.setSelected(displayNumbers);
      
      boolean showHighlight = ((Boolean) config.getValue("EDITOR_HIGHLIGHT_CARETLINE")).booleanValue();
      // Highlight and line numbers are plain booleans with no sentinel, so they map directly onto
      // the checkboxes.
      caretLineCheckBox.setSelected(showHighlight);
   }

   /**
    * Writes every widget back to the configuration. Unparsable list size or margin text skips that
    * key and keeps its old value, while a checked delay with bad text is stored as 0.
    */
   public void save()
   {
      Configuration config = context.getApplication().getConfiguration();

      // number of visible entries in list

      try
      {
         // Empty or non-numeric text throws NumberFormatException, which is swallowed so the
         // previous list size stays; there is no clamp here, so "0" is stored as 0.
         config.setValue("MEMBER_HELPER_LIST_SIZE",
                         new Integer(Integer.parseInt(listSizeField.getText())));
      }
      catch (NumberFormatException nfe)
      {
         // skip
      }

      // automatically display dot completion list after

      if (dotCompletionCheckBox.isSelected())
      {
         int time;
         try
         {
            // For example, "250" stores 250, an empty field stores 0, and text too large for an
            // int such as "99999999999" also fails to parse and stores 0.
            time = Integer.parseInt(dotCompletionField.getText());
            if (time < 0)
            {
               time = 0;
            }
         }
         catch (NumberFormatException nfe)
         {
            time = 0;
         }
         config.setValue("EDITOR_DISPLAY_DOT_COMPLETION_LIST_DELAY", new Integer(time));
      }
      else
      {
         // An unchecked box stores -1 whatever the field holds, which is the value load reads back
         // as turned off.
         config.setValue("EDITOR_DISPLAY_DOT_COMPLETION_LIST_DELAY", new Integer(-1));
      }

      // automatically display method arguments info after

      if (argumentsInfoCheckBox.isSelected())
      {
         int time;
         try
         {
            time = Integer.parseInt(argumentsInfoField.getText());
            if (time < 0)
            {
               time = 0;
            }
         }
         catch (NumberFormatException nfe)
         {
            time = 0;
         }
         // The same parse-or-zero rule as the completion delay; a negative number is clamped to 0.
         config.setValue("EDITOR_DISPLAY_METHOD_ARGUMENTS_INFO_DELAY", new Integer(time));
      }
      else
      {
         config.setValue("EDITOR_DISPLAY_METHOD_ARGUMENTS_INFO_DELAY", new Integer(-1));
      }

      // automatically display error info after

      if (errorInfoCheckBox.isSelected())
      {
         int time;
         try
         {
            time = Integer.parseInt(errorInfoField.getText());
            if (time < 0)
            {
               time = 0;
            }
         }
         catch (NumberFormatException nfe)
         {
            time = 0;
         }
         // The same parse-or-zero rule again, for the error info delay.
         config.setValue("EDITOR_DISPLAY_ERROR_INFO_DELAY", new Integer(time));
      }
      else
      {
         config.setValue("EDITOR_DISPLAY_ERROR_INFO_DELAY", new Integer(-1));
      }

      // parenthesis matching radio buttons

      if (offRadioButton.isSelected())
      {
         config.setValue("EDITOR_PARENTHESIS_MATCH_MODE",
                         new Integer(0));
      }
      else if (simpleRadioButton.isSelected())
      {
         config.setValue("EDITOR_PARENTHESIS_MATCH_MODE",
                         new Integer(1));
      }
      else
      {
         config.setValue("EDITOR_PARENTHESIS_MATCH_MODE",
                         new Integer(2));
      }
      
      // Line numbers are saved before the margin, so a failed margin parse does not stop this
      // value being written.
      config.setValue("EDITOR_DISPLAY_LINE_NUMBERS", new Boolean(lineNumbersCheckBox.isSelected()));

      try
      {
         // For example, "-4" is stored as 0 and "80" as 80; text that fails to parse leaves the
         // stored margin unchanged.
         int maxWidth = Integer.parseInt(softMaxWidthField.getText());
         if (maxWidth < 0)
         {
            maxWidth = 0;
         }
         config.setValue("EDITOR_SOFT_MAX_WIDTH_LINE_COLUMN", new Integer(maxWidth));
      }
      catch (NumberFormatException nfe)
      {
         // skip
      }
      
      // Written last and unconditionally, so the caret line setting is saved even when the margin
      // text could not be parsed.
      config.setValue("EDITOR_HIGHLIGHT_CARETLINE", new Boolean(caretLineCheckBox.isSelected()));
   }

   /**
    * Static getters return the given panel's own component instances, not copies, so callers can
    * read or change the completion, arguments and error checkbox and field pairs directly.
    */
   public static AntialiasedCheckBox getDotCompletionCheckBox(FeaturesOptionsPanel panel)
   {
      return panel.dotCompletionCheckBox;
   }

   /**
    * Changing this field's enabled state from outside is not kept in step with the checkbox; only
    * the checkbox's own item events and load set it.
    */
   public static CopyCutTextField getDotCompletionField(FeaturesOptionsPanel panel)
   {
      return panel.dotCompletionField;
   }

   public static AntialiasedCheckBox getArgumentsInfoCheckBox(FeaturesOptionsPanel panel)
   {
      return panel.argumentsInfoCheckBox;
   }

   public static CopyCutTextField getArgumentsInfoField(FeaturesOptionsPanel panel)
   {
      return panel.argumentsInfoField;
   }

   public static AntialiasedCheckBox getErrorInfoCheckBox(FeaturesOptionsPanel panel)
   {
      return panel.errorInfoCheckBox;
   }

   public static CopyCutTextField getErrorInfoField(FeaturesOptionsPanel panel)
   {
      return panel.errorInfoField;
   }

}
