/*
 * Holds one log entry: a fixed rectangle, text, delay and flags, plus a growable list of
 * WarningEntry sub-items. The stream constructor reads the fields in exactly the order write emits
 * them, followed by the sub-item count and each sub-item.
 */
import java.util.Vector;

public class ShapeEntry {
    public final int delay;
    public final int flags;
    public final int left, top, right, bottom;
    public final String text;
    public Vector subItems;
    public ShapeEntry(int L, int T, int R, int B, String txt, int d, int f) {
      delay = d;
      flags = f;
      left = L; top = T; right = R; bottom = B;
      text = txt;
    }
    public ShapeEntry(InflatingFileInput in) throws java.io.IOException {
      delay = in.readInt(); flags = in.readInt();
      left = in.readInt(); top = in.readInt();
      right = in.readInt(); bottom = in.readInt();
      text = in.readUTF();
      int subItems_length = in.readInt();
      // A count of zero leaves subItems null, matching write, which stores a null list as count 0.
      if (subItems_length > 0) {
        subItems = new Vector(subItems_length);
        for (int i = 0; i < subItems_length; i++) {
          subItems.addElement(new WarningEntry(in));
        }
      }
    }
    public void write(DeflatingDataWriter out) throws java.io.IOException {
      out.writeInt(delay); out.writeInt(flags);
      out.writeInt(left); out.writeInt(top);
      out.writeInt(right); out.writeInt(bottom);
      out.writeUTF(text);
      if (subItems != null) {
        out.writeInt(subItems.size());
        for (int i = 0; i < subItems.size(); i++)
          ((WarningEntry)( subItems.elementAt(i) )).write(out);
      } else out.writeInt(0);
    }
}
