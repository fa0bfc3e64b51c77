/*
 * Shows one labelled check box for each inspection switch and copies the boxes to and from the
 * application's InspectionOptions by reflection. Each row of SWITCHES pairs the name of a public
 * boolean field with its label, and the box at the same index stands for that field. load sets
 * every box from its field, and save writes every box back into its field.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Field;

/**
 * The preferences page of the inspections: a check box for each switch of InspectionOptions. The
 * next project analysis reads them.
 */
public class InspectionSettingsPanel extends SettingsPanel {
  /**
   * The order sets both the box index and its grid place: entry i goes in column i % 2, row i / 2.
   * Each first string must name a public boolean field of InspectionOptions, or load and save
   * fail.
   */
  private static final String[][] SWITCHES = {
    {"deprecated", "Use of deprecated names"}, {"uncheckedCast", "Unchecked cast"},
    {"fallthrough", "Fall-through in switch"}, {"unusedVariable", "Unused variable"},
    {"unusedParameter", "Unused parameter"}, {"unusedReturn", "Unused return value"},
    {"redundantCast", "Redundant cast"}, {"redundantAssignment", "Redundant assignment"},
    {"redundantThrows", "Redundant throws"}, {"emptyStatement", "Empty statement"},
    {"identicalIfElse", "Identical if and else branches"}, {"staticAccess", "Static member through an instance"},
    {"unreachedCode", "Code unreachable from the entry points"}, {"unreachedClass", "Class unreachable from the entry points"},
    {"canBePrivateCode", "Member can be private"}, {"canBePrivateClass", "Class can be private"},
    {"globalReachability", "Analyze reachability over the project"}, {"unsafeUpcast", "Unsafe upcast"},
    {"redundantSuppression", "Redundant warning suppression"}};

  private final AppContext context;
  private final AntialiasedCheckBox[] boxes = new AntialiasedCheckBox[SWITCHES.length];

  public InspectionSettingsPanel(AppContext context) {
    this.context = context;
    setLayout(new GridBagLayout());
    for (int i = 0; i < SWITCHES.length; i++) {
      boxes[i] = new AntialiasedCheckBox(SWITCHES[i][1]);
      // Only the last box gets a vertical weight of 1, so spare height collects below it and the
      // grid stays at the top.
      add(boxes[i], new GridBagConstraints(i % 2, i / 2, 1, 1, 1.0, i == SWITCHES.length - 1 ? 1.0 : 0.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 0), 0, 0));
    }
  }

  public String getTitle() {
    return "Inspections";
  }

  private static Field field(int i) throws NoSuchFieldException {
    return InspectionOptions.class.getField(SWITCHES[i][0]);
  }

  public void load() {
    InspectionOptions options = context.getApplication().getConfiguration().getInspectionOptions();
    try {
      for (int i = 0; i < boxes.length; i++) boxes[i].setSelected(field(i).getBoolean(options));
    } catch (Exception e) {
      // A reflection failure, such as a field name that does not match, turns into an unchecked
      // exception.
      throw new IllegalStateException(e.toString());
    }
  }

  public void save() {
    InspectionOptions options = context.getApplication().getConfiguration().getInspectionOptions();
    try {
      for (int i = 0; i < boxes.length; i++) field(i).setBoolean(options, boxes[i].isSelected());
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
