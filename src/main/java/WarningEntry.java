/**
 * Describes one sub-item of a ShapeEntry: kind selects the CodeEmitter call in ScreenLog.dispatch,
 * and each constructor fills only the fields that kind uses, leaving the rest at their defaults.
 * The stream constructor and write move every field, used or not, in one fixed order, with the two
 * arrays last as a presence flag, a length and interleaved pairs.
 */
public class WarningEntry {
  // selects the finder call in ScreenLog.dispatch
  public int kind;
  public String text, altText = "";
  public int x,y,w,h;
  public int x2, w2, y2, h2;
  public int[] xs, ys;
  public int color, style, mode, alpha;
  // kind 0
  public WarningEntry(int kind, int x, int y, int w, int h, String altText, String text) {
    this.kind = kind;
    this.text = text;
    this.x = x; this.y = y;
    this.w = w; this.h = h;
    this.altText = altText;
  }
  // kind 7
  public WarningEntry(int kind, int x, int y, int w, int h, int c, int style, int mode, int alpha, String text) {
    this.kind = kind;
    this.text = text;
    this.x = x; this.y = y;
    this.w = w; this.h = h;
    this.color = c; this.style = style; this.mode = mode; this.alpha = alpha;
  }
  // kind 10
  public WarningEntry(int msgType, String text) {
    this.kind = msgType;
    this.text = text;
  }
  // kinds 2 and 6
  public WarningEntry(int msgType, int x, String msg) {
    this.kind = msgType;
    this.text = msg;
    this.x2 = x;
  }
  // kinds 1, 8 and 9
  public WarningEntry(int msgType, int x, int y, String msg) {
    this.kind = msgType;
    this.text = msg;
    this.x = x; this.y = y;
  }
  // kind 3
  public WarningEntry(int msgType, int x1, int y1, int y2, int x2, String msg) {
    this.kind = msgType;
    this.text = msg;
    this.x = x1; this.y = y1;
    this.x2 = x2; this.y2 = y2;
  }
  // kind 5
  public WarningEntry(int msgType, int w, int x1, int y1, int w2, int h2, int p2, int[] line, int[] until, String msg) {
    this.kind = msgType;
    this.text = msg;
    this.w2 = w; this.x = x1; this.y = y1;
    // Arguments move to other fields: w into w2, w2 into h2, h2 into y2, p2 into x2. dispatch
    // reads w2, x, y, h2, y2, x2, which restores the caller's order.
    this.x2 = p2; this.y2 = h2; this.h2 = w2;
    this.xs = line; this.ys = until;
  }
  // kind 4
  public WarningEntry(int msgType, int w, int x, int y, int w2, int h2, int p2, String msg) {
    this.kind = msgType;
    this.text = msg;
    this.w2 = w; this.x = x; this.y = y;
    // Same field mapping as the kind 5 constructor, without the arrays.
    this.x2 = p2; this.y2 = h2; this.h2 = w2;
  }
  // constructor for stream
  public WarningEntry(InflatingFileInput in) throws java.io.IOException {
    this.kind = in.readInt();
    this.text = in.readUTF();
    this.x = in.readInt(); this.y = in.readInt();
    this.w = in.readInt(); this.h = in.readInt();
    this.color = in.readInt(); this.style = in.readInt(); this.mode = in.readInt(); this.alpha = in.readInt();
    this.altText = in.readUTF();
    this.x2 = in.readInt(); this.y2 = in.readInt();
    this.w2 = in.readInt(); this.h2 = in.readInt();
    // A true flag means both arrays follow with one shared length, read as x, y pairs; false
    // leaves xs and ys null.
    if (in.readBoolean()) {
      int xs_length = in.readInt();
      xs = new int[xs_length]; ys = new int[xs_length];
      for (int i = 0; i < xs_length; i++) {
        this.xs[i] = in.readInt(); this.ys[i] = in.readInt();
      }
    }
  }
  public void write(DeflatingDataWriter out) throws java.io.IOException {
    out.writeInt(kind); out.writeUTF(text);
    out.writeInt(x); out.writeInt(y);
    out.writeInt(w); out.writeInt(h);
    out.writeInt(color); out.writeInt(style); out.writeInt(mode); out.writeInt(alpha);
    out.writeUTF(altText);
    out.writeInt(x2); out.writeInt(y2);
    out.writeInt(w2); out.writeInt(h2);
    // Only xs is checked, and ys is read at every index of xs, so ys must be non-null and at least
    // as long whenever xs is set.
    out.writeBoolean(xs != null);
    if (xs != null) {
      out.writeInt(xs.length);
      for (int i = 0; i < xs.length; i++) {
        out.writeInt(xs[i]); out.writeInt(ys[i]);
      }
    }
  }
}
